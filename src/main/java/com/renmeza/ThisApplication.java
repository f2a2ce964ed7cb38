/*
 * Holds app-wide state on the Application object so every activity reads the same values. These
 * are a financial-data string array, the id of a newly downloaded preset, a report-sending flag, a
 * listener, and lazily built tables for the single bundled preset. financialData slots are indexed
 * by the FIN_INFO constants, with slot 2 holding a semicolon-separated list of unlocked preset
 * ids. initSamples fills the name, id and sample tables on first use by any getter, and
 * createInternalPreset pairs those samples with fixed pad layouts.
 */
package com.renmeza;

import android.app.Application;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.util.HashMap;

public class ThisApplication extends Application {
	
	 private ExtAdColonyV4VCListener adColonyListener;
	 
	 private String[] financialData;
	 private String[] presetsNames = null;
	 private String[] presetsIds = null;
	 private String newPresetId = null;
	 
	 private HashMap<String, int[]> samplesLists= null;
	 
	 private boolean sendingManyCoinsReport = false;
	 
	 /**
	  * These are indexes into financialData. Slots 10 to 99 are reserved for preset unlock state,
	  * which this class does not read.
	  */
	 public static final int FIN_INFO_COINS_START = 0;
	 public static final int FIN_INFO_COINS_END = 1;
	 public static final int FIN_INFO_PRESETS_UNLOCK_STATE_START = 10;
	 public static final int FIN_INFO_PRESETS_UNLOCK_STATE_END = 99;
	 
	 
	//called only on cold app start (not when it is already started but returned from standby, unlike onCreate in Activity)
	 @Override
	 public void onCreate(){
		 super.onCreate();
	
		 
	 }
	  
	public boolean manyCoinsReportIsSending(){
		return sendingManyCoinsReport;
	}
	
	public void setSendingManyCoinsReport(boolean value){
		sendingManyCoinsReport = value;
	}
	 
	
	public void setFinancialData(String[] params){
		financialData = params;
	}
	 
	public String[] getFinancialData(){
		return financialData;
	}
	
	/**
	 * The setters do nothing until an array has been set. They write into the array given to
	 * setFinancialData, so its holder sees each change.
	 */
	public void setCurrentCoins(String value){
		if (financialData != null)
			financialData[FIN_INFO_COINS_START] = value;		
	}
	
	/**
	 * Returns 0 when no data is set or slot 0 is null or not a whole number, such as "12a".
	 */
	public int getCurrentCoins(){
		int coins = 0;
		if (financialData != null)
		{
			try {
				coins = Integer.parseInt(financialData[FIN_INFO_COINS_START]);
			}
			catch (NumberFormatException  e) {
				
			}
		}
		return coins;
	}
	
	public void setTotalCoins(String value){
		if (financialData != null)
			financialData[FIN_INFO_COINS_END] = value;		
	}
	
	public void setPresetsIds(String value){
		if (financialData != null)
			financialData[2] = value;		
	}
	
	/**
	 * Only whole ids match. With slot 2 set to "3;12", id 1 is not found but 12 is.
	 */
	public boolean isPresetUnlocked(int presetId){
		if (financialData != null)
		{
			String[] paidPresetsIds = financialData[2].split(";");
			String lookForPreset = Integer.toString(presetId);
			for (int i = 0;i<paidPresetsIds.length;i++){
				if (paidPresetsIds[i].equals(lookForPreset))
					return true;
			}
			
		}
		return false;
	}
	
	public String[] getPresetNames(){
		if (presetsNames == null)
			initSamples();
		
		return presetsNames;		
	}
	
	public String[] getPresetIds(){
		if (presetsIds == null)
			initSamples();
		
		return presetsIds;
	}
	
	public void setNewPresetId (String value){
		newPresetId = value;
	}
	
	public String getNewPresetId(){
		return newPresetId;
	}
	
	/**
	 * Returns null for any id other than "1", the only key initSamples adds.
	 */
	public int[] getSamplesIds(String presetId){
		if (samplesLists == null)
			initSamples();
		return samplesLists.get(presetId);
	}
	
	public LaunchpadPreset createInternalPreset (){
		if (samplesLists == null)
			initSamples();
		
		// Each of the twenty-entry arrays lines up with the twenty samples in order, in five rows
		// of four: drums, percussion, bass, chords, lead. These values use the codes from
		// Tools.getColorCode (0 blue, 1 purple, 2 green, 3 orange), one per column.
		byte[] grouping = new byte[] {0,2,3,1,
									 0,2,3,1,
									 0,2,3,1,
									 0,2,3,1,
									 0,2,3,1};

		int[] loop = new int[] {16,8,4,4,
				16,8,8,8,
				16,16,8,8,
				16,16,8,16,
				16,8,8,8};	
		
		String[] loopDescription = new String[] {"DRUMS","DRUMS","DRUMS","DRUMS",
				                                  "PERC","PERC","PERC","PERC",
				                                  "BASS","BASS","BASS","BASS",
				                                  "CHORD","CHORD","CHORD","CHORD",
				                                  "LEAD","LEAD","LEAD","LEAD"};	
		
		String[] padDescription = new String[] {"FDS Drum 01","FDS Drum 02", "FDS Drum 03", "FDS Drum 04",
											 "FDS Perc 01","FDS Perc 02", "FDS Perc 03", "FDS Perc 04",
											 "FDS Bass 01","FDS Bass 02", "FDS Bass 03", "FDS Bass 04",
											 "FDS Chords 01","FDS Chords 02", "FDS Chords 03", "FDS Chords 04",
											 "FDS Lead 01","FDS Lead 02", "FDS Lead 03", "FDS Vocal"};
		
		// Numbers each row of four pads as one group, from 0 to 4.
		byte[] trackGroupNumber = new byte[] {0,0,0,0,
											  1,1,1,1,
											  2,2,2,2,
											  3,3,3,3,
											  4,4,4,4};
		
		
		
		int syncTime =4;
		short BPM = 140;
		
		// presetsNames[0] and the "1" sample list were filled by initSamples above.
		return new LaunchpadPreset(presetsNames[0], samplesLists.get("1"), grouping,loop,loopDescription, padDescription, trackGroupNumber, syncTime, BPM); 
	}
	
	public void initSamples(){
		// The null check makes repeated calls do nothing, so every getter can call this freely.
		if (samplesLists == null){
			samplesLists = new HashMap<String,int[]>(1);
			
			//set sample resources for preset 1
			int[] s1 = new int[] {
					R.raw.fd_01_drums_01,
					R.raw.fd_01_drums_02,
					R.raw.fd_01_drums_03,
					R.raw.fd_01_drums_04,				
					
					R.raw.fd_01_perc_01,
					R.raw.fd_01_perc_02,
					R.raw.fd_01_perc_03,
					R.raw.fd_01_perc_04,
					
					R.raw.fd_01_bass_01,
					R.raw.fd_01_bass_02,
					R.raw.fd_01_bass_03,
					R.raw.fd_01_bass_04,
					
					R.raw.fd_01_chords_01,
					R.raw.fd_01_chords_02,
					R.raw.fd_01_chords_03,
					R.raw.fd_01_chords_04,	
					
					R.raw.fd_01_lead_01,
					R.raw.fd_01_lead_02,
					R.raw.fd_01_lead_03,
					R.raw.fd_01_lead_04};

			samplesLists.put("1", s1.clone());
			
			presetsNames = new String[1];
			// The name comes from string resources, so it follows the device locale.
			presetsNames[0] = this.getResources().getString(R.string.preset01);
			presetsIds = new String[1];
			presetsIds[0] = "1";
		}
	}
	
	public void setAdColonyListener(ExtAdColonyV4VCListener listener){
		adColonyListener = listener;
	}
	
	public ExtAdColonyV4VCListener getAdColonyListener(){
		return adColonyListener;
	}
}
