/*
 * Mixes short PCM pad samples into one 16-bit stream and plays it through a streaming AudioTrack,
 * using the track's position notifications as a tick clock that drives both the activity's beat
 * callbacks and the writing of each next portion. Each mixed portion goes to a play queue drained
 * by a worker thread; while recording, the same portions pass to a second queue whose thread
 * appends them to a WAV file. A main-thread watchdog asks the activity to rebuild the player when
 * notifications stop, and a second Handler turns out-of-space or size-limit events from the record
 * thread into a stop and a save dialog. A take must be started by toggleRecord before it is
 * stopped, since stopping shows the dialog that patches the header and renames the file.
 */
package com.renmeza;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class Player
{
	/**
	 * Reasons a take ends, sent as Message.what from the record thread and passed to toggleRecord
	 * to pick the save dialog's title; RECORD_EVENT_NO_EVENT sets no title.
	 */
	public static final int RECORD_EVENT_NO_EVENT = 0;
	public static final int RECORD_EVENT_INTERRUPTED = 1;
	public static final int RECORD_EVENT_OUT_OF_SPACE = 2;
	public static final int RECORD_EVENT_MAX_SIZE_REACHED = 3;

	/**
	 * Public external-storage folder that holds the unsaved take, a file named record, and the
	 * saved .wav files.
	 */
	public static String RECORDS_FOLDER = "Loop Pads 24 records";

	/**
	 * Heartbeat flag: both track callbacks set it and the watchdog clears it, reinitializing the
	 * player if it finds it still false.
	 */
	boolean playing = false;
	/**
	 * Mix gain, lowered in writeDataPortion when a sum would clip and raised back toward 1.0 after
	 * each portion.
	 */
	private float volume = 1.0f;
	AudioTrack outputTrack;
	final MainActivity mainActivity;
	/**
	 * One sample per pad, or null when the pad is silent; playbackPos uses the same pad index and
	 * counts interleaved shorts already mixed.
	 */
	short[][] sampleArrays;
	int[] playbackPos;
	final int syncTicks;
	/**
	 * curTick cycles from 1 to syncTicks while curTickGlobal only grows; both advance once per
	 * periodic notification.
	 */
	int curTick;
	int curTickGlobal;
	/**
	 * Shorts in one tick-long portion: frames times channels.
	 */
	int writeShorts;
	int trackSize;
	int notificationPeriod;
	int globalTick;
	int tickLengthFrames;
	byte channels;
	int sampleRate;
	int channelConfig;
	byte bitsPerSample = 16;
	final int checkInterval;
	final Handler playChecker;
	final Runnable checkerRunnable;
	private ArrayList<short[]> playQueue;
	private ArrayList<short[]> recordQueue;
	private FileOutputStream outputRecordFile;
	private boolean recording = false;
	
	/**
	 * Derives tick length, portion size and track buffer from the sample rate, then creates and
	 * starts the track; both Handlers bind to the Looper of the constructing thread, so it must
	 * have one.
	 */
	@SuppressLint("NewApi")
	public Player(int tracksCount, float tickMillis, MainActivity mainActivity, int syncTicks, byte channels, int sampleRate)
	{
		this.channels = channels;
		this.channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		this.sampleRate = sampleRate;
		bytesInSecond = sampleRate*channels*(bitsPerSample/8);
		this.mainActivity = mainActivity;
		this.syncTicks = syncTicks;
		// Example: 44100 Hz and 10 ms ticks give ceil(441.0) = 441 frames per tick, so stereo
		// writeShorts is 882.
		this.tickLengthFrames = (int) (Math.ceil(sampleRate/1000.0f*tickMillis));
		curTick = 0;
		curTickGlobal = 0;
		sampleArrays = new short[tracksCount][];
		playbackPos = new int[tracksCount];
		
		for(int i = 0; i < tracksCount; i++)
		{
			sampleArrays[i] = null;
		}
		
		writeShorts = tickLengthFrames*channels;
		int nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		int minLen = AudioTrack.getMinBufferSize(nativeSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// Bytes for two portions (2 bytes per short), rounded down to a multiple of minLen and
		// raised one multiple if that fell short; e.g. 882 shorts give 3528 bytes, which with
		// minLen 3000 rounds to 3000, too small, so 6000.
		trackSize = writeShorts*2*2;

		trackSize = (trackSize/minLen)*minLen;
		if (trackSize <  writeShorts*2*2)
		{
			trackSize += minLen;
		}
		
		notificationPeriod = tickLengthFrames;
		// The watchdog period is two ticks in milliseconds: 882 frames at 44100 Hz give 20 ms.
		int checkIntervalInFrames = Math.round(tickLengthFrames*2);
		checkInterval = Math.round(((float)checkIntervalInFrames/sampleRate*1000.0f));
		playChecker = new Handler();

		// A period with no notification means the track stalled, so the activity rebuilds the
		// player and this chain is not reposted.
		checkerRunnable = new Runnable()
		{
			public void run()
			{
				if(!playing)
				{
					Player.this.mainActivity.reinitializePlayer();
				}
				else
				{
					playing = false;
					Player.this.playChecker.postDelayed(Player.this.checkerRunnable, checkInterval);
				}
			}
		};

		createAudioTrack();
		playQueue = new ArrayList<short[]>(2);
		recordQueue = new ArrayList<short[]>(2);
		// Runs record-thread events on the constructing thread, where the save dialog is shown.
		emergencyRecordStopHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Portions queued before the first stop is handled can report the limit again; only a
				// take that is still recording is stopped.
				if(recording)
				{
					mainActivity.recordStopped();
					toggleRecord(msg.what);
				}
			}
		};
	}

	/**
	 * The marker one tick in switches on periodic notifications, and from then on each period
	 * mixes and writes one more portion after start() primes the buffer.
	 */
	private void createAudioTrack()
	{
		outputTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, trackSize, AudioTrack.MODE_STREAM);
		outputTrack.setPlaybackPositionUpdateListener
		(
			new AudioTrack.OnPlaybackPositionUpdateListener()
			{
				public void onPeriodicNotification(AudioTrack track)
				{
					playing = true;
					curTick++;
					// Example with syncTicks 4: curTick runs 1, 2, 3, 4, 1, ...; restartTicks sets
					// it to 0 so the next notification yields 1.
					if(curTick > syncTicks)
					{
						curTick = 1;
					}

					curTickGlobal++;
					mainActivity.playerInitialized();
					mainActivity.tick(curTickGlobal, curTick);
					writeDataPortion();
				}

				// Fires once after the first tick of audio plays; only then do periodic
				// notifications begin.
				public void onMarkerReached(AudioTrack track)
				{
					outputTrack.setPositionNotificationPeriod(notificationPeriod);
					playing = true;
					writeDataPortion();
				}
			}
		);
		outputTrack.setNotificationMarkerPosition(notificationPeriod);
		start();
		playChecker.postDelayed(checkerRunnable, checkInterval);
	}

	public void restartTicks() 
	{
		curTick = 0;
	}
	
	public void start()
	{
		// Primes the buffer with two portions of silence, the minimum trackSize holds, before
		// play().
		if(outputTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			outputTrack.write(new short[writeShorts*2], 0, writeShorts*2);
			outputTrack.play();
		}
	}

	/**
	 * Sums the next tick of every active pad into a new portion, advances the pads and queues the
	 * portion for the drain thread.
	 */
	private void writeDataPortion()
	{
		if(outputTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			int mixedValue;
			short[] stream = new short[writeShorts];

			for(int w = 0; w < writeShorts; w++)
			{
				mixedValue = 0;
				for(int i = 0; i < sampleArrays.length; i++)
				{
					if(sampleArrays[i] != null)
					{
						// A pad whose data runs out inside the portion is cleared, so its
						// remaining positions add nothing and it is not advanced below.
						if(playbackPos[i]+w < sampleArrays[i].length)
						{
							mixedValue += sampleArrays[i][w+playbackPos[i]];
						}
						else
						{
							sampleArrays[i] = null;
						}
					}
				}
				
				// The gain drops just enough to fit this sum: 40000 at gain 1.0 gives 32767/40000
				// ≈ 0.82 and outputs 32767; for -50000 the gain becomes -32768/-50000 ≈ 0.66.
				if(mixedValue*volume > 32767.0f)
				{
					this.volume = Math.min(this.volume, 32767.0f/mixedValue);
				}
				else if(mixedValue*volume < -32768.0f)
				{
					this.volume = Math.min(this.volume, -32768.0f/mixedValue);
				}

				stream[w] = (short)(mixedValue*volume);
			}
			
			for(int i = 0; i < sampleArrays.length; i++)
			{
				if(sampleArrays[i] != null)
				{
					// A position of 0 marks the pad's first portion, so the activity learns the
					// global tick it started on.
					if(playbackPos[i] == 0)
					{
						mainActivity.startPadAtTick(i, curTickGlobal);
					}
					playbackPos[i] += writeShorts;
				}
			}
			
			addStreamToPlayQueue(stream);
			
			// The gain recovers by 0.03 per portion, so from 0.82 it is back at 1.0 after about
			// six portions.
			if(this.volume < 1.0f)
			{
				this.volume += 0.03;
				if(this.volume > 1.0f)
				{
					this.volume = 1.0f;
				}
			}
		}
	}

	/**
	 * The drain thread writes portions to the track in queue order, each write blocking while the
	 * stream buffer is full.
	 */
	private synchronized void addStreamToPlayQueue(short[] stream)
	{
		playQueue.add(stream);
		
		// Only the first item starts a drain thread; later items are taken by that thread while it
		// runs. The queues are shared between threads under the Player's lock.
		if(playQueue.size() == 1)
		{
			Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						android.os.Process.setThreadPriority(-20);

						while(true)
						{
							short[] portion;
							synchronized(Player.this)
							{
								portion = playQueue.get(0);
							}
							
							try
							{
								outputTrack.write(portion, 0, portion.length);
							}
							catch(IllegalStateException | NullPointerException e2)
							{
								return;
							}
							
							// Portions are recorded only after their write to the track returned,
							// so the take follows what was played.
							if(recording)
							{
								addStreamToRecordQueue(portion);
							}

							// The portion is removed only after it is written, so while the thread
							// works, size stays at least 1 and no second thread starts.
							synchronized(Player.this)
							{
								playQueue.remove(0);
								if(playQueue.isEmpty())
								{
									return;
								}
							}
						}
					}
				});
			thread.start();
		}
	}

	/**
	 * Same single-worker scheme as the play queue: the first item starts a thread that appends
	 * portions to the open take until the queue empties or a limit is hit.
	 */
	private synchronized void addStreamToRecordQueue(short[] stream)
	{
		recordQueue.add(stream);
		Thread thread;
		
		if(recordQueue.size() == 1)
		{
			thread = new Thread(new Runnable()
				{
					public void run()
					{
						while(true)
						{
							short[] portion;
							synchronized(Player.this)
							{
								portion = recordQueue.get(0);
							}
							
							// Each portion needs two bytes per short; if they don't fit, pending
							// portions are dropped and the handler stops the take.
							if(getAvailableSpace() < portion.length * 2)
							{
								synchronized(Player.this)
								{
									recordQueue.clear();
								}
								Message msg = Message.obtain();
								msg.what = RECORD_EVENT_OUT_OF_SPACE;
								emergencyRecordStopHandler.sendMessage(msg);
								break;
							}
							else if((long) recordedBytes + portion.length * 2 > Integer.MAX_VALUE)
							{
								synchronized(Player.this)
								{
									recordQueue.clear();
								}
								Message msg = Message.obtain();
								msg.what = RECORD_EVENT_MAX_SIZE_REACHED;
								emergencyRecordStopHandler.sendMessage(msg);
								break;
							}
							else
							{
								// WAV data is little-endian, so each short is laid out low byte
								// first.
								ShortBuffer shortBuffer = ShortBuffer.wrap(portion);
								ByteBuffer byteBuffer = ByteBuffer.allocate(shortBuffer.capacity() * 2);
								byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
								byteBuffer.asShortBuffer().put(shortBuffer);
								if(outputRecordFile != null)
								{
									try
									{
										outputRecordFile.write(byteBuffer.array());
										// Counted only after a successful write; a failed write
										// drops the portion and is logged.
										recordedBytes += byteBuffer.capacity();
									}
									catch(IOException e1)
									{
										Log.e(mainActivity.getPackageName(), "IOException while recording audio. " + e1.getMessage());
									}
								}

								synchronized(Player.this)
								{
									recordQueue.remove(0);
									if(recordQueue.isEmpty())
									{
										break;
									}
								}
							}
						}
					}
				});
			thread.start();
		}
	}
	
	/**
	 * The pad restarts from its beginning on the next portion; the array is stored, not copied.
	 */
	public void write(short[] samples, int sampleNum)
	{
		sampleArrays[sampleNum] = samples;
		playbackPos[sampleNum] = 0;
	}
	
	public void forceStopSound(int sampleNum)
	{
		sampleArrays[sampleNum] = null;
	}
	
	/**
	 * Pause then flush discards buffered audio; the watchdog is removed so a stopped player is not
	 * reinitialized.
	 */
	public void stop()
	{
		if(outputTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			outputTrack.pause();
			outputTrack.flush();
		}
		playChecker.removeCallbacks(checkerRunnable);
	}
	
	public void release()
	{
		stop();
		outputTrack.release();
	}

	
	public int getChannelsCount()
	{
		return ((outputTrack.getChannelConfiguration() == AudioFormat.CHANNEL_OUT_STEREO) ? 2 : 1);
	}

	@SuppressLint("NewApi")
	private long getAvailableSpace() 
	{
		StatFs sdState = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? sdState.getAvailableBlocksLong() * sdState.getBlockSizeLong() : (long) sdState.getAvailableBlocks() * sdState.getBlockSize();
	}
	
	/**
	 * Removes an unsaved take left from before.
	 */
	public void deleteRecordCache()
	{
		File wavFile = new File(Environment.getExternalStoragePublicDirectory(RECORDS_FOLDER).getPath(), "record");
		wavFile.delete();
	}
	
	final Handler emergencyRecordStopHandler;
	private int recordedBytes;
	private int bytesInSecond;
	
	/**
	 * On start, checks storage, writes a 44-byte WAV header with blank size fields and opens the
	 * stream; on stop, shows the save dialog titled by event. Any failed check on start turns
	 * recording back off and shows a message.
	 */
	public void toggleRecord(int event)
	{
		recording = !recording;
		ByteBuffer wavChunkSize = ByteBuffer.allocate(4);
		File recordsDir = new File(Environment.getExternalStoragePublicDirectory(RECORDS_FOLDER).getPath());
		
		if(recording)
		{
			String state = Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(state))
			{
				recording = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setMessage(R.string.ext_storage_not_available).setPositiveButton(R.string.ok, null);
				builder.show();
			}
			else if(getAvailableSpace() < (bytesInSecond * 30) + 44)
			{
				recording = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setMessage(R.string.no_space).setPositiveButton(R.string.ok, null);
				builder.show();
			}
			else
			{
				deleteRecordCache();
				final byte wavHeader[] = 
				{
					82, 73, 70, 70,  //'R', 'I', 'F', 'F'
					0,  0,  0,  0,   //Размер всего файла минус 8 байт, дописывается при сохранении
					87, 65, 86, 69,  //'W', 'A', 'V', 'E'
					102,109,116, 32, //'f','m','t',' '
					16, 0,  0,  0,   //Размер блока fmt, для PCM равен 16
					1,  0,           //Формат звука, 1 - PCM
					0,  0,           //Кол-во каналов, заполняется ниже
					0,  0,  0,  0,   //sample_rate, заполняется ниже
					0,  0,  0,  0,   //Байтрейт = sample_rate * num_channels * bit_depth/8, заполняется ниже
					0,  0,           //num_channels * bit_depth/8, заполняется ниже
					16,  0,          //Бит на сэмпл
					100, 97, 116, 97,//'d', 'a', 't', 'a'
					0,  0,  0,  0    //Размер данных, дописывается при сохранении
				};

				// Offset 22 takes the channel count, 24 to 27 the sample rate, 28 to 31 the byte
				// rate and 32 the bytes per frame.
				wavHeader[22] = channels;
				wavChunkSize.clear();
				// ByteBuffer writes big-endian, so bytes 3 down to 0 are copied to store the value
				// low byte first; e.g. 44100 is 0x0000AC44 and lands as 44 AC 00 00.
				wavChunkSize.putInt(sampleRate);
				wavHeader[24] = wavChunkSize.get(3);
				wavHeader[25] = wavChunkSize.get(2);
				wavHeader[26] = wavChunkSize.get(1);
				wavHeader[27] = wavChunkSize.get(0);
				wavChunkSize.clear();
				wavChunkSize.putInt(sampleRate * channels * bitsPerSample / 8);
				wavHeader[28] = wavChunkSize.get(3);
				wavHeader[29] = wavChunkSize.get(2);
				wavHeader[30] = wavChunkSize.get(1);
				wavHeader[31] = wavChunkSize.get(0);
				wavHeader[32] = (byte) (channels * bitsPerSample / 8);

				try
				{
					recordsDir.mkdirs();
					recordsDir.createNewFile();
					outputRecordFile = new FileOutputStream(recordsDir.getPath()+"/record");
					outputRecordFile.write(wavHeader);
					// The count restarts per take and later fills the header's size fields.
					recordedBytes = 0;
				}
				catch(FileNotFoundException e)
				{
					Log.e(mainActivity.getPackageName(), "FileNotFoundException while creating record file");
					recording = false;
					new AlertDialog.Builder(mainActivity).setMessage(R.string.sd_card_not_writable).setPositiveButton(R.string.ok, null).show();
				}
				catch(IOException e)
				{
					Log.e(mainActivity.getPackageName(), "IOException while creating record file");
					recording = false;
					new AlertDialog.Builder(mainActivity).setMessage(R.string.sd_card_not_writable).setPositiveButton(R.string.ok, null).show();
				}
			}
		}
		else
		{
			final AlertDialog saveDialog = createSaveDialog();
			
			// RECORD_EVENT_NO_EVENT matches no case and leaves the title unset.
			switch(event)
			{
				case RECORD_EVENT_INTERRUPTED:
				saveDialog.setTitle(R.string.save_record_question);
				break;

				case RECORD_EVENT_OUT_OF_SPACE:
				saveDialog.setTitle(R.string.out_of_free_space);
				break;
				
				case RECORD_EVENT_MAX_SIZE_REACHED:
				saveDialog.setTitle(R.string.record_max_size_reached);
				break;
			}

			saveDialog.show();
		}
	}
	
	public boolean isRecording()
	{
		return recording;
	}
	
	/**
	 * Builds the dialog that names and finalizes the take; the record stream stays open until a
	 * button or dismissal closes it.
	 */
	private AlertDialog createSaveDialog()
	{
		final String recordsDir = Environment.getExternalStoragePublicDirectory(RECORDS_FOLDER).getPath();
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setMessage(R.string.enter_record_name);

		final EditText input = new EditText(mainActivity);
		// Keeps only letters, digits and spaces, and caps the whole name at 50 characters.
		InputFilter filter = new InputFilter()
		{
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				SpannableStringBuilder sourceAsSpannableBuilder;
				if(source instanceof SpannableStringBuilder)
				{
					sourceAsSpannableBuilder = (SpannableStringBuilder) source;
				}
				else
				{
					StringBuilder filteredStringBuilder = new StringBuilder();
					// Plain input is rebuilt as a new string holding no more characters than the
					// 50 - dest.length() still free; with 48 present, only two are kept.
					for(int i = 0; i < Math.min(end, (50 - dest.length())); i++)
					{
						char currentChar = source.charAt(i);
						if(Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar))
							filteredStringBuilder.append(currentChar);
					}

					return filteredStringBuilder.toString();
				}

				// Editable input is trimmed in place from the end backwards, so a deletion never
				// shifts indices still to be checked; positions at or past the remaining room are
				// removed too.
				for(int i = end - 1; i >= start; i--)
				{
					char currentChar = source.charAt(i);
					if(!(Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar)) || i >= 50 - dest.length())
						sourceAsSpannableBuilder.delete(i, i + 1);
				}

				return source;
			}

		};

		input.setFilters(new InputFilter[]{ filter });

		builder.setView(input);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					outputRecordFile.close();
					// The header is patched in place: data size at offset 40 and RIFF size, data
					// plus 36, at offset 4, both little-endian; 1000 recorded bytes give 1000 and
					// 1036.
					RandomAccessFile raFile = new RandomAccessFile(recordsDir+"/record", "rw");
					ByteBuffer wavChunkSize = ByteBuffer.allocate(4);
					wavChunkSize.order(ByteOrder.LITTLE_ENDIAN);
					wavChunkSize.clear();
					wavChunkSize.putInt(recordedBytes);
					raFile.seek(40);
					raFile.write(wavChunkSize.array(), 0, 4);
					wavChunkSize.clear();
					wavChunkSize.putInt(recordedBytes+36);
					raFile.seek(4);
					raFile.write(wavChunkSize.array(), 0, 4);

					raFile.close();
					File wavFile = new File(recordsDir, "record");
					// The entered text plus .wav becomes the file name; an empty entry gives .wav.
					wavFile.renameTo(new File(recordsDir, input.getText().toString()+".wav"));
				}
				catch(FileNotFoundException e)
				{
					Log.e(mainActivity.getPackageName(), "FileNotFoundException while finishing record.");
				}
				catch(IllegalArgumentException e)
				{
					Log.e(mainActivity.getPackageName(), "IllegalArgumentException while finishing record.");
				}
				catch(IOException e)
				{
					Log.e(mainActivity.getPackageName(), "IOException while closing recorded audio.");
				}
				catch(NullPointerException e)
				{
					Log.e(mainActivity.getPackageName(), "NullPointerException while closing recorded audio.");
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{}
		});

		final AlertDialog dialog = builder.create();

		// Runs after either button or a back press; a saved take was already renamed, so the
		// delete removes only an unsaved one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialogInterface)
			{
				// a cancelled take's stream is closed too, before its file is deleted
				try
				{
					outputRecordFile.close();
				}
				catch(IOException e)
				{
				}
				File wavFile = new File(recordsDir, "record");
				wavFile.delete();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		// The keyboard appears with the dialog and is hidden again on dismissal.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}
}
