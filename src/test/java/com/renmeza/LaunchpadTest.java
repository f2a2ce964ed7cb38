package com.renmeza;

import static org.junit.Assert.*;
import static com.renmeza.PresetDownloadTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.paullipnyagov.dubsteplaunchpad24.R;
import com.renmeza.server.AppServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchpadTest {

	private AppServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server_files"), 0, EnterPromoCodeActivity.INNER_TOKEN);
		server.start();
		// written before setup(), so everything the activity starts sees the local server's
		// address
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("server_url", server.getBaseUrl()).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// The built-in preset's 20 pads, named by group and sound, coloured by column, samples loaded
	@Test
	public void launchpadShowsBuiltInPreset() {
		String[] groups = { "DRUMS", "PERC", "BASS", "CHORD", "LEAD" };
		int[] colors = { R.color.pad_blue_name_color, R.color.pad_green_name_color, R.color.pad_orange_name_color,
				R.color.pad_purple_name_color };
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			Pad pad = pad(i);
			final List<Object> drawn = new ArrayList<Object>();
			// captures each drawText call as text then colour: [0] group, [2] sound name, [3] that
			// name's colour
			pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					drawn.add(text);
					drawn.add(paint.getColor());
				}
			});
			// pad i sits in row i / 4, whose group it shows, and column i % 4, which sets its
			// colour
			assertEquals(groups[i / 4], drawn.get(0));
			assertEquals(main.getResources().getColor(colors[i % 4]), drawn.get(3));
			texts.add((String) drawn.get(2));
			assertTrue(pad.getSoundArray().length > 0);
		}
		assertEquals("FDS Drum 01", texts.get(0));
		assertEquals("FDS Chords 02", texts.get(13));
		assertEquals("FDS Vocal", texts.get(19));
		main.findViewById(R.id.buttonMenu).performClick();
		assertEquals(MenuActivity.TYPE_MAIN_MENU, shadowOf(main).getNextStartedActivity().getByteExtra("type", (byte) -1));
	}

	// Taps wait for the player, start on the next sync boundary flickering until then,
	// multi-touch, one loop per pad group, a second tap ends the loop at its end
	@Test
	public void padsStartOnSyncAndEndAtLoopEnd() throws Exception {
		Pad drums1 = pad(0), drums2 = pad(1), perc = pad(4);
		// the Player's per-slot sample arrays, slot = pad number
		short[][] mix = player().sampleArrays;
		// samples as long as their loops, so the Player still holds each one when its loop ends
		for (Pad pad : new Pad[] { drums1, drums2, perc })
			pad.soundStream = new short[pad.getLoopTime() * player().writeShorts];
		// before the first tick the player isn't ready, so this tap does nothing
		tap(drums1);
		assertFalse(drums1.getLooped());
		tick(1); // global 1, sync 1: the player is ready
		tap(drums1);
		tick(1); // global 2, sync 2
		// waiting pads blink: lit on even global ticks, dark on odd ones
		assertTrue(drums1.getPreparing() && drums1.isPressed());
		tick(1);
		assertTrue(drums1.getPreparing() && !drums1.isPressed());
		// the built-in sync is 4 ticks, so boundaries fall at global 1, 5, 9, ...
		tick(2); // global 5, sync 1
		assertFalse(drums1.getPreparing());
		assertTrue(drums1.isPressed());
		assertEquals(5, drums1.getStartTick());
		assertSame(drums1.getSoundArray(), mix[0]);
		// two fingers at once: another drums pad and a perc pad
		touch(MotionEvent.ACTION_DOWN, drums2);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, drums2, perc);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, drums2, perc);
		touch(MotionEvent.ACTION_UP, drums2);
		assertTrue(drums2.getPreparing() && perc.getPreparing());
		tick(4); // global 9, sync 1
		assertEquals(9, drums2.getStartTick());
		assertEquals(9, perc.getStartTick());
		// drums2 starting stopped drums1, which is in the same group
		assertNull(mix[0]);
		assertFalse(drums1.getLooped() || drums1.isPressed());
		tap(drums2); // drums2 loops 8 ticks: it ends at global 17
		tick(7);
		assertTrue(drums2.getEnding());
		assertSame(drums2.getSoundArray(), mix[1]);
		tick(1);
		assertFalse(drums2.getEnding() || drums2.isPressed());
		assertNull(mix[1]);
		tick(8); // global 25: perc (16 ticks) loops again, the stopped pads don't
		assertEquals(25, perc.getStartTick());
		assertTrue(perc.isPressed());
		assertEquals(5, drums1.getStartTick());
		assertEquals(9, drums2.getStartTick());
		tick(16);
		// 25 + 16 = 41
		assertEquals(41, perc.getStartTick());
		// a pad of the group starting stops the group's ending pad at once
		tap(drums2);
		tick(4); // global 45: drums2 loops
		// drums2 becomes ending, due at 45 + 8 = 53, but drums1 starts at 49 and stops it first
		tap(drums2);
		tap(drums1);
		tick(4);
		assertFalse(drums2.getEnding());
		assertNull(mix[1]);
	}

	// A tap on a waiting pad cancels it, a tap on an ending pad keeps it looping on its
	// boundary; a finger slid onto another pad toggles both, two fingers on one pad toggle it once
	@Test
	public void touchesCancelResumeSlideAndShare() throws Exception {
		Pad drums = pad(1), perc = pad(4);
		drums.soundStream = new short[drums.getLoopTime() * player().writeShorts];
		tick(1);
		tap(drums);
		// a second tap before the boundary cancels the wait
		tap(drums);
		assertFalse(drums.getPreparing() || drums.isPressed());
		tick(4); // global 5, sync 1
		assertNull(player().sampleArrays[1]);
		touch(MotionEvent.ACTION_DOWN, drums);
		// sliding onto perc toggles perc as well as drums
		touch(MotionEvent.ACTION_MOVE, perc);
		touch(MotionEvent.ACTION_UP, perc);
		assertTrue(drums.getPreparing() && perc.getPreparing());
		tick(4); // global 9: both start, the drums loop ends at 17
		tap(drums);
		assertTrue(drums.getEnding());
		// tapping an ending pad keeps it looping, so it repeats at 17
		tap(drums);
		assertFalse(drums.getEnding() || drums.getPreparing());
		tick(8);
		assertEquals(17, drums.getStartTick());
		assertTrue(drums.isPressed());
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, perc);
		// both pointers on perc toggle it once: looping becomes ending
		touch(MotionEvent.ACTION_POINTER_DOWN | second, perc, perc);
		touch(MotionEvent.ACTION_POINTER_UP | second, perc, perc);
		touch(MotionEvent.ACTION_UP, perc);
		assertTrue(perc.getEnding());
	}

	// When the audio device stops calling back for a whole check, the player is rebuilt
	// and the pads stop
	@Test
	public void silentAudioDeviceRebuildsPlayer() throws Exception {
		Pad drums = pad(0);
		tick(1);
		tap(drums);
		tick(4);
		assertTrue(drums.isPressed());
		Player old = player();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // checks at 1 s (ticks came) and 2 s
		// no ticks came between the 1 s and 2 s checks, so the player was rebuilt and the pads
		// stopped
		assertNotSame(old, player());
		assertFalse(drums.isPressed() || drums.getLooped());
	}

	// Each tick mixes the playing pads, a pad that runs out falls silent, the gain drops
	// instead of clipping and climbs back by 0.03 per tick (seen in what the track got, recorded)
	@Test
	public void playerMixesWithoutClipping() throws Exception {
		File record = storage(10000);
		main.findViewById(R.id.buttonRecord).performClick();
		Player player = player();
		final int n = player.writeShorts;
		// slot 0 holds two ticks of 20000, slot 1 half a tick, so the first half of tick one sums
		// to 40000
		short[] loud = new short[2 * n];
		Arrays.fill(loud, (short) 20000);
		player.write(loud, 0);
		player.write(Arrays.copyOf(loud, n / 2), 1);
		tick(1);
		// a 44-byte WAV header, then 2 bytes per short, one tick at a time
		waitFor(() -> record.length() == 44 + 2 * n);
		tick(1);
		waitFor(() -> record.length() == 44 + 4 * n);
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(record.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 40000 scaled to full range: 20000 * 0.8192 ≈ 16384, and on the next tick 20000 * 0.8492
		// ≈ 16984
		float gain = 32767f / 40000;
		assertEquals(32767, data.getShort(44), 1);
		assertEquals(32767, data.getShort(44 + n - 2), 1);
		assertEquals(20000 * gain, data.getShort(44 + n), 1);
		assertEquals(20000 * gain, data.getShort(44 + 2 * n - 2), 1);
		assertEquals(20000 * (gain + 0.03f), data.getShort(44 + 2 * n), 1);
		// slot 1 ran out and was cleared
		assertNull(player.sampleArrays[1]);
		// a tick while a portion is being written queues behind it: one thread writes them in turn
		AudioTrack device = player.outputTrack;
		CountDownLatch done = new CountDownLatch(1);
		Set<Thread> writers = ConcurrentHashMap.newKeySet();
		// replaces the track: each write blocks until the latch opens and notes its thread
		player.outputTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, player.trackSize, AudioTrack.MODE_STREAM) {
			@Override
			public int write(short[] data, int offset, int size) {
				writers.add(Thread.currentThread());
				try {
					done.await();
				} catch (InterruptedException e) {
				}
				return size;
			}
		};
		notification(device);
		waitFor(() -> !writers.isEmpty());
		// sent while the first write blocks; a single writer thread shows it queued behind
		notification(device);
		done.countDown();
		waitFor(LaunchpadTest::threadsDone);
		assertEquals(1, writers.size());
	}

	// Record, stop, name the take (filtered) in the save dialog: a WAV file in the records folder
	@Test
	public void recordingIsSavedAsWav() throws Exception {
		File record = storage(10000);
		Button button = (Button) main.findViewById(R.id.buttonRecord);
		button.performClick();
		assertEquals(main.getString(R.string.stop_recording), button.getText().toString());
		final int bytes = player().writeShorts * 2;
		tick(1);
		waitFor(() -> record.length() == 44 + bytes);
		button.performClick();
		assertEquals(main.getString(R.string.record), button.getText().toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("My take #1!");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// the filter drops "#" and "!" from the typed name
		File wav = new File(record.getParent(), "My take 1.wav");
		assertFalse(record.exists());
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + bytes, data.capacity());
		assertEquals("RIFF", new String(data.array(), 0, 4));
		// standard WAV header: RIFF size 36 + data, channels at 22, sample rate at 24, data size
		// at 40
		assertEquals(36 + bytes, data.getInt(4));
		assertEquals(2, data.getShort(22));
		assertEquals(44100, data.getInt(24));
		assertEquals(bytes, data.getInt(40));
	}

	// No storage and no space refuse to record; running out of space or reaching the WAV
	// size limit stops the take and offers to save it
	@Test
	public void recordingStopsOnStorageLimits() throws Exception {
		Button button = (Button) main.findViewById(R.id.buttonRecord);
		button.performClick();
		assertFalse(player().isRecording());
		assertMessage(R.string.ext_storage_not_available);
		// one free block is too little to start a take
		storage(1);
		button.performClick();
		assertFalse(player().isRecording());
		assertMessage(R.string.no_space);

		storage(10000);
		button.performClick();
		// space runs out after the take has started
		storage(0);
		tick(1);
		waitFor(() -> !player().isRecording());
		assertEquals(main.getString(R.string.record), button.getText().toString());
		assertEquals(main.getString(R.string.out_of_free_space), title());

		// a second limit report, from a portion queued before the first stop was handled, is ignored
		storage(10000);
		button.performClick();
		// two reports; the second is ignored, so the take stays stopped
		player().emergencyRecordStopHandler.sendEmptyMessage(Player.RECORD_EVENT_OUT_OF_SPACE);
		player().emergencyRecordStopHandler.sendEmptyMessage(Player.RECORD_EVENT_OUT_OF_SPACE);
		idle();
		assertFalse(player().isRecording());

		button.performClick();
		// the next portion passes the WAV size limit
		ReflectionHelpers.setField(player(), "recordedBytes", Integer.MAX_VALUE - 100);
		tick(1);
		waitFor(() -> !player().isRecording());
		assertEquals(main.getString(R.string.record_max_size_reached), title());

		// leaving the launchpad stops the take; dismissing the dialog drops it
		File record = storage(10000);
		button.performClick();
		controller.pause();
		assertFalse(player().isRecording());
		assertEquals(main.getString(R.string.record), button.getText().toString());
		assertEquals(main.getString(R.string.save_record_question), title());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		assertFalse(record.exists());

		// a take whose file can't be made doesn't start, and says so
		new File(record, "in the way").mkdirs();
		// the directory just made where the take's file goes makes creating that file fail
		button.performClick();
		assertFalse(player().isRecording());
		assertMessage(R.string.sd_card_not_writable);
	}

	// The tempo screen opens at the tempo played, steps BPM by 10 within 10..200 and saves it;
	// back on the launchpad the player, started once, ticks at 60000/BPM ms
	@Test
	public void tempoIsSteppedAndPlayed() throws Exception {
		main.findViewById(R.id.buttonTempo).performClick();
		controller.pause().stop();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView bpm = (TextView) menu.findViewById(R.id.editTextBPM);
		// the tempo played on a fresh launchpad
		assertEquals("140", bpm.getText().toString());
		menu.findViewById(R.id.buttonTempoMinus).performClick();
		assertEquals("130", bpm.getText().toString());
		// 130 - 13 * 10 would be 0; it stops at 10
		for (int i = 0; i < 13; i++)
			menu.findViewById(R.id.buttonTempoMinus).performClick();
		assertEquals("10", bpm.getText().toString());
		// 10 + 20 * 10 would be 210; it stops at 200
		for (int i = 0; i < 20; i++)
			menu.findViewById(R.id.buttonTempoPlus).performClick();
		assertEquals("200", bpm.getText().toString());
		assertEquals(200, menu.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", 0));
		menu.onBackPressed();
		Intent back = shadowOf(menu).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		Player old = player();
		// the changed tempo makes onNewIntent build a new Player, which starts itself
		controller.restart().newIntent(back);
		ShadowAudioTrack.enableIllegalStateOnPlay(true); // a second start would play the track again
		controller.resume();
		assertNotSame(old, player());
		assertEquals(13230, player().tickLengthFrames); // 300 ms at 44100 Hz
	}

	private Pad pad(int i) {
		DrumpadLayout layout = (DrumpadLayout) main.findViewById(R.id.drumpadLayout);
		return (Pad) ((ViewGroup) layout.getChildAt(i / 4)).getChildAt(i % 4);
	}

	private Player player() {
		return ReflectionHelpers.getField(main, "player");
	}

	// the audio device's periodic notification, once per tick, once the player's output and record
	// threads are done
	private void tick(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// each notification waits until the previous one's work is done
			waitFor(LaunchpadTest::threadsDone);
			notification(player().outputTrack);
		}
	}

	private static boolean threadsDone() {
		// the Player's threads are told apart by frames of its inner classes
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("Player$"));
	}

	private static void notification(AudioTrack track) throws Exception {
		Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class,
				int.class, Object.class);
		post.setAccessible(true);
		// called through reflection the way a native event is delivered; idle() then runs what it
		// posted
		post.invoke(null, new WeakReference<AudioTrack>(track), 4, 0, 0, null);
		idle();
	}

	private void tap(Pad pad) {
		touch(MotionEvent.ACTION_DOWN, pad);
		touch(MotionEvent.ACTION_UP, pad);
	}

	// one pointer per pad, at its centre
	private void touch(int action, Pad... pads) {
		View layout = main.findViewById(R.id.drumpadLayout);
		int[] origin = new int[2], at = new int[2];
		layout.getLocationOnScreen(origin);
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pads.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pads.length];
		for (int i = 0; i < pads.length; i++) {
			pads[i].getLocationOnScreen(at);
			props[i] = new MotionEvent.PointerProperties();
			// ids equal indices, so index 1 in an ACTION_POINTER_* action is pads[1]
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] - origin[0] + pads[i].getWidth() / 2;
			coords[i].y = at[1] - origin[1] + pads[i].getHeight() / 2;
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pads.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// mounted external storage with this many free 4 KiB blocks; returns the take's temporary file
	private static File storage(int blocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 10000 blocks in all, with the given count free and available
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, blocks, blocks);
		return new File(Environment.getExternalStoragePublicDirectory(Player.RECORDS_FOLDER), "record");
	}

	private void assertMessage(int message) {
		assertEquals(main.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
