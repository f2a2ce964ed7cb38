/*
 * Shows a tempo read from the private "prefs" file (default 120) and lets plus and minus buttons
 * change it in steps of 10 within 10 to 200. setBPM saves each value back under "BPM" and shows it
 * in the text view. goToMain returns to an existing MainActivity.
 */
package com.renmeza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.paullipnyagov.dubsteplaunchpad24.R;

public class TempoPickerFragment extends Fragment {

	private static final byte BPMStep = 10;
	private static final int maxBPM = 200;
	private static final byte minBPM = 10;
	
	int BPM;
	Context context = null;
	View mainView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.tempo_picker, container,
				false);
		
		context = getActivity();
		
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		BPM = prefs.getInt("BPM", 120);
		setBPM();
		
        Button btnIncrBPM = (Button) mainView.findViewById(R.id.buttonTempoPlus);
        btnIncrBPM.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Clamped at maxBPM, so 195 becomes min(200, 205) = 200.
        		BPM = Math.min(maxBPM, BPM + BPMStep);
        		setBPM();
			}
		});
		
		Button btnDecrBPM = (Button) mainView.findViewById(R.id.buttonTempoMinus);
		btnDecrBPM.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Clamped at minBPM, so the tempo never drops below 10; from 10 it stays at 10.
				BPM = Math.max(minBPM, BPM - BPMStep);
				setBPM();
			}
		});
		
		return mainView;
    }
	
	public void goToMain(){
		// Reuses an existing MainActivity and closes the activities above it.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				        Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	/**
	 * Runs once on creation and after each button press. commit writes synchronously, so the
	 * stored value matches the shown text once this returns.
	 */
	private void setBPM(){
		//save new BPM
	    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt("BPM", BPM);
	    editor.commit();
		
		//change text
		TextView editTextBPM = (TextView) mainView.findViewById(R.id.editTextBPM);
		editTextBPM.setText(Integer.toString(BPM));
	}
}
