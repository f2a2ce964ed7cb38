/*
 * A button that represents one launchpad pad. It loads 16-bit little-endian PCM from a raw
 * resource or a file into a short array, draws group and sound labels, and paints a looping
 * progress bar. togglePad moves the pad between idle, preparing (queued, flickering), looped, and
 * ending (finishing the current pass) states, and reports each move to the owning MainActivity's
 * looped, flickering and ending lists. Progress advances in onDraw from elapsed uptime, and a
 * Handler re-posts invalidate every onePixelTime ms, so the bar moves about one pixel per redraw.
 * onMeasure and loadSample may run in either order; whichever runs second computes the timing
 * values.
 */
package com.renmeza;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ProgressBar;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pad extends Button {
	private int sampleId = 0;
	private int sampleRawId = 0;
	private String samplePath;	
	/**
	 * Interleaved 16-bit samples, reduced to mono by loadSample when channelsNum is 1; an empty
	 * array after a failed load and null after resetSample.
	 */
	short[] soundStream;
	
	private int sampleRate;
	private int channelsNum;
	
	private int streamId;
	private byte group;
	String groupName;
	String soundName;
	private Paint padGroupPaint;
	private Paint padNamePaint;
			
	private int padNum;
	
	private ObjectAnimator animator;
	private boolean animatorEnabled;
	
	private Paint progressbarBgColor;
	private Paint progressbarColor;
	private boolean isLooped = false;
	private float pitchFloat = 1.0f;
	private float progress = -1;
	private float prevProgress = -1;
	/**
	 * 2 lies past the 0..1 progress range, so no end point is armed.
	 */
	private float endAt = 2f;
	
	private RectF progressbarRect;
	
	private ProgressBar progressBar;
	
	/**
	 * Milliseconds of audio per pixel of bar width; also the delay between redraws.
	 */
	int onePixelTime; 
	
	private int loopTime;
	private long nextStartTick;
	
	private Handler progressHandler;
	private Runnable progressRunnable;
	
	// label coordinates
	float padGroupLabelX;
	float padNameLabelX;
	float padGroupLabelY;
	float padNameLabelY;
	
	
	MainActivity mainActivity;
	/**
	 * Fraction of full progress that one pixel represents, i.e. 1 / bar width.
	 */
	float onePixelProgress;
	
	// last progress update time. This makes animation smooth and independent from screen FPS
	long lastProgressTime = 1;
	private long startAt;
	

	// constructors
	public Pad(Context context) {
		super(context);
		initialize(context);
	}
	public Pad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	public Pad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * Outside edit mode the context must be a MainActivity or the cast fails; drawing, measuring
	 * and toggling all call into mainActivity.
	 */
	private void initialize(Context context) {
		setTextSize(25);
		setTextColor(Color.WHITE);
		
		if (!isInEditMode()) {
			mainActivity = (MainActivity)context;
		}
		
		progressbarBgColor = new Paint();
		progressbarColor = new Paint ();
				
		padGroupPaint = new Paint();
		padNamePaint = new Paint();
		
		// The runnable only invalidates; onDraw does the progress arithmetic and re-posts it.
		progressHandler = new Handler();
		progressRunnable = new Runnable() {
			public void run() {
				invalidate();
			}
		};
	}
	
	/**
	 * Only colors 0 to 3 set the bar and name colors; any other value leaves whatever colors the
	 * paints already had.
	 */
	public void setColor(byte color) {
		Resources res = mainActivity.getResources();
		padGroupPaint.setColor(res.getColor(R.color.bg_medium));
		padGroupPaint.setTextAlign(Paint.Align.CENTER);
		padGroupPaint.setTextSize(res.getDimension(R.dimen.pad_group_name_text_size));
		padGroupPaint.setTypeface(Typeface.SANS_SERIF);	
		padGroupPaint.setAntiAlias(true);
		padNamePaint.setTextAlign(Paint.Align.CENTER);
		padNamePaint.setTextSize(res.getDimension(R.dimen.pad_name_text_size));
		padNamePaint.setTypeface(Typeface.SANS_SERIF);
		padNamePaint.setAntiAlias(true);
		
		switch (color) {
		case 0:
			progressbarColor.setColor(res.getColor(R.color.pad_blue_progressbar)); 
			progressbarBgColor.setColor(res.getColor(R.color.pad_blue_progressbar_bg));
			padNamePaint.setColor(res.getColor(R.color.pad_blue_name_color));
			break;
		case 1:
			progressbarColor.setColor(res.getColor(R.color.pad_purple_progressbar));
			progressbarBgColor.setColor(res.getColor(R.color.pad_purple_progressbar_bg));
			padNamePaint.setColor(res.getColor(R.color.pad_purple_name_color));
			
			break;
		case 2:
			progressbarColor.setColor(res.getColor(R.color.pad_green_progressbar));
			progressbarBgColor.setColor(res.getColor(R.color.pad_green_progressbar_bg));
			padNamePaint.setColor(res.getColor(R.color.pad_green_name_color));
			break;
		case 3:
			progressbarColor.setColor(res.getColor(R.color.pad_orange_progressbar));
			progressbarBgColor.setColor(res.getColor(R.color.pad_orange_progressbar_bg));
			padNamePaint.setColor(res.getColor(R.color.pad_orange_name_color));
			break;
		}
	}
	
	public void setGroupName(String name) {
		groupName = name;
	}
	
	public void setSoundName(String name) {
		soundName = name;
	}	
	
	public int setSample(Context context, int soundRawId, int channelsNum, int sampleRate) {
		InputStream is = context.getResources().openRawResource(soundRawId);
		return loadSample(context, is, channelsNum, sampleRate);
	}

	public int setSample(Context context, String soundPath, int channelsNum, int sampleRate) {
		try {
			InputStream is = new FileInputStream(soundPath);
			return loadSample(context, is, channelsNum, sampleRate);
		} catch (FileNotFoundException e) {
			return -1;
		}
	}
	
	/**
	 * Returns 1 on success, -1 on a read failure or missing file, and a separate code on
	 * OutOfMemoryError; both failure paths leave soundStream as an empty array.
	 */
	private int loadSample(Context context, InputStream is, int channelsNum, int sampleRate) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buff = new byte[100 * 1024];
			int rd;
			// skip the WAV header
			is.skip(44);
			while ((rd = is.read(buff)) > 0) {
				baos.write(buff, 0, rd);
			}
			
			baos.close();
			is.close();
		
			this.channelsNum = channelsNum;
			this.sampleRate = sampleRate;
			
			// Two bytes per sample; an odd trailing byte is dropped.
			soundStream = new short[baos.size()/2];
			
			ByteBuffer.wrap(baos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(soundStream);			
			
			// let's convert the sample into mono playing if it is stereo from
			if (channelsNum==1) {

				// Each consecutive pair is averaged, e.g. 100 and 200 give 150; with an odd count,
				// the last value is dropped.
				short[] monoSoundStream = new short[soundStream.length/2];
				for (int i=0; i<soundStream.length-1; i=i+2) {
					monoSoundStream[i/2] = (short)((soundStream[i] + soundStream[i+1]) / 2f);
				}
				soundStream = monoSoundStream;
			}

			// progressbarRect stays null until onMeasure runs, and onMeasure then calls
			// initProgressbarValues itself.
			if ((progressbarRect!=null) && (!initProgressbarValues())) {
				return 1;
			}
		} catch (IOException exp) {
			soundStream = new short[0];
			return -1;
		} catch (OutOfMemoryError e) {
			soundStream = new short[0];
			return 84375;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return 1;
	}
	
	private boolean initProgressbarValues() {
		try {
			// Length in ms is samples / channels / rate * 1000: 88200 samples, 1 channel and 44100
			// Hz give 2000 ms, which over a 200 px bar is 10 ms and 0.005 progress per pixel.
			int soundLength = Math.round(((float)soundStream.length / channelsNum / sampleRate) * 1000);
			this.onePixelTime = Math.round(soundLength / progressbarRect.width());
			this.onePixelProgress = 1f / progressbarRect.width();
		} catch (NullPointerException e) {
			// Reached when progressbarRect or soundStream is still null.
			return false;
		}
		return true;
	}
	
	public void playbackWillStartAtTick(long startAt) {
		// Removing first keeps only one redraw pending; resetting lastProgressTime makes the first
		// onDraw measure elapsed time from now.
		progressHandler.removeCallbacks(progressRunnable);
		progressHandler.postDelayed(progressRunnable, this.onePixelTime);
		this.startAt = startAt;
		lastProgressTime = SystemClock.uptimeMillis();
	}
	
	public long getStartTick() {
		return startAt;
	}
	
	public void setProgress(float progress) {
		prevProgress = this.progress;
		lastProgressTime = SystemClock.uptimeMillis();
		// Negative input wraps into 0..1, e.g. -0.25 becomes 0.75; prevProgress keeps the old
		// value for the end-point crossing check in onDraw.
		this.progress = (progress<0) ? progress+1f : progress;
		invalidate();
	}
	
	public float getProgress() {
		return progress;
	}
	
	public void resetSample() {
		soundStream = null;
	}
	
	public int getSample() {
		return sampleId;
	}
	
	public int getRawSampleId() {
		return sampleRawId;
	}
	
	public String getSamplePath() {
		return samplePath;
	}
	
	public int getStreamId() {
		return streamId;
	}
	
	public void setPadNum(int padNum) {
		this.padNum = padNum;
	}
	
	public int getPadNum() {
		return padNum;
	}
	
	public float getPitchFloat() {
		return pitchFloat;
	}
	
	public void setPadGroup(byte group) {
		this.group = group;
	}
	
	public byte getPadGroup() {
		return group;
	}
	
	public void actionDown() {
		setPressed(true);
	}	
	
	public void actionUp() {
		togglePad();
	}
	
	public boolean getPreparing() {
		return this.preparing;
	}
	
	public void setPreparing(boolean value) {
		this.preparing = value;
	}
	
	boolean preparing = false;
	boolean ending = false;
	Pad pad = this;
	public void togglePad() {
		// A running loop moves to ending and flickers until its end point; a loop still preparing
		// is stopped at once through forceStopPad.
		if (isLooped) {
			isLooped = false;
			mainActivity.removeLoopedPad(this);
			if (!preparing) {
				mainActivity.addFlickeringPad(this);
				mainActivity.addEndingPad(this);
				ending = true;
			} else {
				preparing = false;
				mainActivity.removeFlickeringPad(this);
				mainActivity.forceStopPad(padNum);
			}
		} else {
			isLooped = true;
			// Pressed again while ending, the loop resumes: nextStartTick is saved before
			// addLoopedPad and written back if it is still in the future, keeping its start;
			// otherwise the pad waits as preparing and flickers.
			if (ending) {
				// stop ending and continue loop.
				// start loop in equal sync with already started audio track
				mainActivity.removeFlickeringPad(this);
				mainActivity.removeEndingPad(pad);
				long oldNextTick = nextStartTick;
				mainActivity.addLoopedPad(this);
				ending = false;
				
				if (oldNextTick>mainActivity.getCurrentTick()) {
					nextStartTick = oldNextTick;
				} else {
					mainActivity.addFlickeringPad(this);
					preparing = true;
				}
			} else {
				mainActivity.addLoopedPad(this);
				mainActivity.addFlickeringPad(this);
				preparing = true;
			}
		}
		
		// While preparing or ending, the pressed state follows tick parity, pressed on even ticks,
		// which produces the flicker.
		if (preparing || ending) {
			boolean flickState = (mainActivity.getCurrentTick() % 2 == 0);
			setPressed(flickState);
		} else {
			if (isLooped) {
				setPressed(true);				
			} else {
				setPressed(false);
			}
		}
		invalidate();
		
	}


	public void setEndPosition(float endPosition) {
		this.endAt = endPosition;
	}
	
	public short[] getSoundArray() {
		return soundStream;
	}
	
	public boolean getEnding() {
		return ending;
	}
	
	public void setEnding(boolean ending) {
		this.ending = ending;
	}	
	
	public int getLoopTime() {
		return loopTime;
	}
	
	
	public boolean getLooped() {
		return isLooped;
	}	
	
	/**
	 * Clears all three state flags and any pending redraw without touching mainActivity's lists.
	 */
	public void resetStats() {
		isLooped = false;
		preparing = false;
		ending = false;
		progressHandler.removeCallbacks(progressRunnable);
		setPressed(false);
		invalidate();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!isInEditMode()) {
			final int viewW = MeasureSpec.getSize(widthMeasureSpec);
			final int viewH = MeasureSpec.getSize(heightMeasureSpec);
			
			
			Resources res = mainActivity.getResources();
			final float padBorder = res.getDimension(R.dimen.pad_border);
			final float padBottomLine = res.getDimension(R.dimen.pad_bottom_line) - padBorder;
			
			// The bar spans 80% of the width and 7% of the height, centered in the area above the
			// bottom line; a 200x200 view with a 10 px line gives left 20, top 88, width 160 and
			// height 14.
			final float pgWidth = 0.8f * viewW;
			final float pgHeight = 0.07f * viewH;  
			final float pgx = (viewW - pgWidth) / 2;
			final float pgy = (viewH - padBottomLine - pgHeight) / 2;

			float pgx2 = pgx+pgWidth;
			float pgy2 = pgy+pgHeight;

			progressbarRect = new RectF(pgx, pgy, pgx2, pgy2);
			if (soundStream!=null) {
				initProgressbarValues();
			}

			padGroupLabelX = viewW / 2;
			padGroupLabelY = viewH * 0.2f;
			padNameLabelX = padGroupLabelX;
			// The group label sits at 20% of the height and the name at 80%, both horizontally
			// centered because the paints align to center.
			padNameLabelY = viewH - (viewH * 0.2f);
		}
	}	
	

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isInEditMode()) {
			// Progress is advanced and drawn only while a loop plays or finishes.
			if ((isLooped && (!preparing)) || (ending)) {
				long currentTime = SystemClock.uptimeMillis();
				prevProgress = progress;
				// The step scales with elapsed time, so bar speed does not depend on frame rate:
				// 20 ms elapsed at 10 ms per pixel adds 2 × 0.005 = 0.01.
				progress+= onePixelProgress * ((float)(currentTime-lastProgressTime) / onePixelTime);
				if (progress>1) progress -= 1.0f;
				lastProgressTime = currentTime;
				// This parses as (ending and progress crossed an endAt below 1) or (endAt is
				// exactly 1 and progress wrapped); on a stop, endAt is reset to 2 and no further
				// redraw is posted.
				if ((ending) && (((endAt<1f) && ((progress>=endAt) && (prevProgress<=endAt))) || ((endAt==1f) && (progress<prevProgress)))) {
					endAt = 2f;
					ending = false;
					progressHandler.removeCallbacks(progressRunnable);
					setPressed(false);
					mainActivity.removeFlickeringPad(pad);
				} else {
					// Each drawn frame schedules the next, which keeps the animation running.
					progressHandler.postDelayed(progressRunnable, this.onePixelTime);	
					canvas.drawRect(progressbarRect, progressbarBgColor);
					canvas.drawRect(progressbarRect.left, progressbarRect.top, progressbarRect.left + progressbarRect.width()*progress, progressbarRect.bottom, progressbarColor);
					
				}
			}			
			// groupName and soundName must be set before the first draw, since drawText does not
			// accept null text.
			canvas.drawText(groupName, padGroupLabelX, padGroupLabelY, padGroupPaint);
			canvas.drawText(soundName, padNameLabelX, padNameLabelY, padNamePaint);
		}
	}
	
	public void setNextLoopTimeTick(int tick) {
		this.nextStartTick = tick;
	}	
	
	public long getNextLoopTimeTick() {
		return nextStartTick;
	}
	public void setLoopTime(int loopTime) {
		this.loopTime = loopTime;
	}	
	
}
