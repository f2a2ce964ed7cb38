/*
 * Shows a fixed-width, untitled popup that reads preset download parameters from its launching
 * Intent. It hands them, together with its progress bar and two text views, to a
 * PresetDownloaderTask started in onCreate. The task is cancelled with interruption when the
 * activity is destroyed. Touches outside the window are consumed rather than passed to the base
 * Activity handling.
 */
package com.renmeza;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.File;

public class LoadingPresetPopup extends Activity {
	private PresetDownloaderTask downloader;
	
	public static final String EXTRA_PRESET_URLS = "presetUrl";
	public static final String EXTRA_SAMPLES_DIR = "samplesDir";
	public static final String EXTRA_PRESET_ID = "presetId";
	public static final String EXTRA_PRESET_VERSION = "presetVersion";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading_preset_popup);
		
		// Converts 320 dp to pixels for the current screen density, e.g. 640 px at density 2.
		final int wInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
		getWindow().setLayout(wInPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		// FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and
		// FLAG_WATCH_OUTSIDE_TOUCH also reports them here as ACTION_OUTSIDE, which onTouchEvent
		// consumes.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		
		
		String[] presetUrls = getIntent().getStringArrayExtra(EXTRA_PRESET_URLS);
		// EXTRA_SAMPLES_DIR must be present in the Intent; new File(null) throws
		// NullPointerException.
		File samplesDir = new File(getIntent().getStringExtra(EXTRA_SAMPLES_DIR));
		String presetId = getIntent().getStringExtra(EXTRA_PRESET_ID);
		String presetVersion = getIntent().getStringExtra(EXTRA_PRESET_VERSION);
		
		ProgressBar downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		TextView percent = (TextView)findViewById(R.id.percent);
		TextView label = (TextView)findViewById(R.id.label);
		// A maximum of 100 means the bar is driven in percent.
		downloadProgressBar.setMax(100);
		
		downloader = new PresetDownloaderTask(this, presetUrls, samplesDir, presetId, presetVersion, downloadProgressBar, percent, label);
		downloader.execute();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing true interrupts the task's thread if it is running.
		downloader.cancel(true);
	}
	
	// disable touches outside the popup area
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if(MotionEvent.ACTION_OUTSIDE == e.getAction()) {
			return true;
		} else {
			return super.onTouchEvent(e);
		}
	}
}
