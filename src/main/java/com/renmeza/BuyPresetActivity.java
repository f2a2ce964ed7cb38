/*
 * Dialog-style activity that shows a preset's name and price, streams a looping audio preview with
 * a progress bar, and returns the paid preset id when the buy button is pressed. The preview runs
 * through a three-state machine held in state, alongside mediaPlayer and timer, which
 * togglePresetPreview, the prepared callback, onPause and onDestroy all read or change. The result
 * stays canceled unless buyPreset or the sign-in link replaces it.
 */
package com.renmeza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BuyPresetActivity extends Activity {

	/**
	 * IDLE means no data source is set, PREPARING means prepareAsync is pending, and PREPARED
	 * means start() can resume playback without preparing again.
	 */
	private static final int STATE_IDLE=0;
	private static final int STATE_PREPARING=1;
	private static final int STATE_PREPARED=2;
	
	private MediaPlayer mediaPlayer;
	private String previewPath="";
	private ProgressBar progressBar;
	private Timer timer;
	private short presetPaidId;
	private int state = STATE_IDLE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_preset);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		
		// Fixes the window width at 320 dp converted to pixels, for example 640 px at density 2.0,
		// and lets the height wrap its content.
		params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;		
		
		getWindow().setLayout(params.width, params.height);
		
		progressBar = (ProgressBar)findViewById(R.id.progressBarPreview);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_bar_indeterminate_drawable));
		
		TextView signInTW = (TextView)findViewById(R.id.textViewSignIn);
		// Callers that are signed in get the sign-in link removed; otherwise the link is
		// underlined and finishes with RESULT_CODE_NEED_SIGN_IN.
		if(getIntent().getBooleanExtra("isSignedIn", false))
			((ViewGroup)findViewById(R.id.previewPresetRootView)).removeView(signInTW);
		else{
			signInTW.setPaintFlags(signInTW.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);				
			signInTW.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					setResult(ListLoadFragment.RESULT_CODE_NEED_SIGN_IN);
					finish();
				}
			});
		}
				
		String presetName = getIntent().getStringExtra("name");
		String presetCost = getIntent().getStringExtra("cost");
		presetPaidId = getIntent().getShortExtra("presetPaidId", (short)-1);
		previewPath = getIntent().getStringExtra("previewPath");
		
		TextView headerTW = (TextView)this.findViewById(R.id.header);
		TextView promoTW = (TextView)this.findViewById(R.id.message);
		Button buyBtn = (Button)this.findViewById(R.id.buttonOK);
		
		headerTW.setText((presetName + " " + getResources().getString(R.string.preset)).toUpperCase());
		promoTW.append(" \"" + presetName + "\" " + getResources().getString(R.string.preset));
		buyBtn.append(" " + presetCost + " " + getResources().getString(R.string.coins));
		
		// Canceled is the default result, so leaving by any path other than buyPreset or the
		// sign-in link reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a recreation the dialog simply closes instead of rebuilding the preview state.
        finish();
	}
	
	public void buyPreset(View v) {
		Intent returnIntent = new Intent();		
		returnIntent.putExtra("presetPaidId", presetPaidId);
        setResult(RESULT_OK, returnIntent);
        
        finish();
	}

	public void togglePresetPreview(View v){
		
		if(!"".equals(previewPath)){
			ImageView playIcon = (ImageView)findViewById(R.id.playIcon);
			
			if(mediaPlayer == null)
				mediaPlayer = new MediaPlayer();			
			
			// A playing preview is stopped and rewound, and state stays PREPARED so the next tap
			// resumes through start(). A pending prepare is abandoned with reset, which returns
			// the player to IDLE. Only after both checks does the network check gate a new start.
			if(mediaPlayer.isPlaying()){
				playIcon.setImageResource(R.drawable.icon_play);
				
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
				
				progressBar.setProgress(0);
				progressBar.invalidate();
				
				timer.cancel();
				timer.purge();
			}			
			else if(state == STATE_PREPARING){
				mediaPlayer.reset();
				playIcon.setImageResource(R.drawable.icon_play);
				
				progressBar.setIndeterminate(false);
				progressBar.invalidate();
				
				state = STATE_IDLE;
			}						
			else if(!Tools.isNetworkConnected(this)){
				Toast toast = Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG);
				toast.show();
			}
			else{
				try {
					playIcon.setImageResource(R.drawable.icon_pause);
					
					switch (state) {
					
						case STATE_IDLE:							
							progressBar.setIndeterminate(true);
							progressBar.invalidate();
							
							mediaPlayer.setDataSource(previewPath);
							// state becomes PREPARING before prepareAsync, so a tap during
							// buffering takes the reset branch.
							state = STATE_PREPARING;
							mediaPlayer.prepareAsync();
							
							mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {									
									progressBar.setIndeterminate(false);
									state = STATE_PREPARED;								
									// With looping on, playback ends only through a toggle or
									// onPause.
									mp.setLooping(true);							
									mp.start();
									
									BuyPresetActivity.this.scheduleProgressUpdaterTimer();
								}
							});
							break;
						
						case STATE_PREPARED:
							mediaPlayer.start();
							scheduleProgressUpdaterTimer();
							break;
					}
				} catch (IOException e) {					 
					// state is still IDLE here because it is set only after setDataSource
					// succeeds, so the next tap retries from the start.
					Log.e(getPackageName(), "IOException while preparing preset preview");
					playIcon.setImageResource(R.drawable.icon_play);
					progressBar.setIndeterminate(false);
				}
			}
		}	
	}
	
	private void scheduleProgressUpdaterTimer(){
		// A new Timer is created each time playback starts, and the stop paths cancel it. Every
		// 500 ms it maps the position to a percentage; for example, 3000 of 12000 ms gives 25.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int curPos = mediaPlayer.getCurrentPosition();
				int maxPos = mediaPlayer.getDuration();				
				int progress = Math.round(((float)curPos / maxPos) * 100);				
				progressBar.setProgress(progress);
			}
		}, 500, 500);
	}
	
	public void cancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onPause(){		
		super.onPause();
		
		// Leaving the screen stops and rewinds a playing preview, or discards a pending prepare
		// with reset.
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
				timer.cancel();
			}
			else if(state == STATE_PREPARING)
				mediaPlayer.reset();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// The player exists only after the first preview tap, which is why it is checked for null.
		if(mediaPlayer != null)
			mediaPlayer.release();
	}
}
