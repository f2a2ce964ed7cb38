package com.renmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.paullipnyagov.dubsteplaunchpad24.R;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind every menu list screen. The "type" byte picks the content: 0 is the main menu, 1
 * is the presets list, 2 is the records list and 5 is the in-app purchases list. Click handling
 * switches on the same value, so both switches must stay in step.
 */
public class ListLoadFragment extends ListFragment {
	Context context;
	byte type;
	File recordsDirectory;
	SimpleAdapter adapter;
	private HashMap<String, JSONObject> presetsMap;
	private final static int REQ_CODE_BUY_PRESET = 7520;
	private String[] purchasesIds;//this string used only for in_app purchases list
	public static final int RESULT_CODE_NEED_SIGN_IN = 58286;
	/**
	 * Holds -1 until setPendingPreset stores a list position.
	 */
	private int openPendingPreset = -1;
	private boolean showHeyzapWhenAvailable = false;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup parentView;

		parentView = (ViewGroup) inflater.inflate(R.layout.load_list, container, false);
		context = getActivity().getApplicationContext();
		
		// type must be set with setType before the view is created. Any value without a case
		// leaves adapter as it was, which is null on a fresh fragment.
		switch(type){
		case 0:
			//this is a main menu
			
			//populate a simple adapter for list View
			String[] menuItems;
			menuItems = new String[]{ 
					context.getString(R.string.open_preset), 
					context.getString(R.string.store), 
					context.getString(R.string.account), 
					context.getString(R.string.records), 
					context.getString(R.string.download_drumpads24), 
					context.getString(R.string.facebook), 
					context.getString(R.string.contact_us) };
			List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
			// Row order here is the order of the position cases in onListItemClick; reordering
			// menuItems changes which action each row starts.
			for (int i = 0; i < menuItems.length; i++) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("name", menuItems[i]);
				aList.add(hm);
			}
			String[] from = { "name" };
			int[] to = { R.id.name };
			adapter = new MenuSimpleAdapter(context, aList, R.layout.listview_item, from, to, MenuSimpleAdapter.MENU_TYPE_MAIN);
			break;
		case 1:
			//open preset
			adapter = createAdapterForPresetsList();
			break;
		case 2:
			//records
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				//can not work with external storage at all
				//show text: external storage is not available
				adapter = createEmptyAdapter(context.getResources().getString(R.string.ext_storage_not_available));
			} else {
				// getExternalStoragePublicDirectory only exists from API level 8. Older devices
				// list the storage root instead of the records folder.
				if (Build.VERSION.SDK_INT >= 8) {
					recordsDirectory = new File(Environment.getExternalStoragePublicDirectory(Player.RECORDS_FOLDER).getPath());
				} else {
					recordsDirectory = new File(
							Environment.getExternalStorageDirectory().getPath());
				}
				
				if (!recordsDirectory.exists()) {
					adapter = createEmptyAdapter(context.getResources().getString(R.string.no_records));
				} else {
					String[] files = recordsDirectory.list();
					
					// list() returns null when the path is not a readable directory, so null and
					// empty both fall back to the single "no records" row.
					if (files == null || files.length == 0){
						adapter = createEmptyAdapter(context.getResources().getString(R.string.no_records));
					} else {
						//populate a simple adapter for list View
						List<HashMap<String, String>> aList1 = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < files.length; i++) {
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put("name", files[i]);
							aList1.add(hm);
						}
						String[] from1 = { "name" };
						int[] to1 = { R.id.name };
						adapter = new SimpleAdapter(context, aList1, R.layout.listview_item, from1, to1);
					}
				}
			}
			break;
		default:
			break;
		}
		setListAdapter(adapter);
		return parentView;
	}
	
	/**
	 * Builds the store list but does not attach it; the caller must call setAdapter afterwards.
	 * The first totalItems rows are purchases and four fixed rows follow, so onListItemClick
	 * derives the action rows from purchasesIds.length.
	 */
	public void setPurchasesList(ArrayList<String> purchasesList){//call this function after init or when a new success purchase made
		//now let's parse it and show in List View

		//first let's define what is our size of list (how many items will have precedence)
		int totalItems = 4;
		
		try{
			String purchasesNames[] = new String[totalItems];
			String purchasesPrices[] = new String[totalItems];
			this.purchasesIds = new String[totalItems];
		
			// num is not reset per item, so a product id outside the four known ones writes into
			// the slot of the previous item, or slot 0 if it comes first. A known id missing from
			// the input leaves its slot null.
			int num = 0;
			for (String thisPurchase : purchasesList){
				JSONObject jPurchase = new JSONObject(thisPurchase);
	            String id = jPurchase.getString("productId");
	            if (id.equals("launchpad24.buy200coins")){
	            	num = 0;
	            } else if (id.equals("launchpad24.buy450coins")){
	            	num = 1;
	            } else if (id.equals("launchpad24.buy1000coins")){
	            	num = 2;
	            } else if (id.equals("launchpad24.buy2200coins")){
	            	num = 3;
	            }
	            // Missing "description" or "price" throws JSONException, which shows the error
	            // toast and keeps the previous adapter.
	            purchasesNames[num] = jPurchase.getString("description");
	            purchasesPrices[num] = jPurchase.getString("price");
	            this.purchasesIds[num] = id;
			}
			
			ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < totalItems; i++) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("name", purchasesNames[i]);
				hm.put("price", purchasesPrices[i]);
				aList.add(hm);
			}
			
			//four extra rows at the end of list
			//row1
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("name", context.getResources().getString(R.string.earn_coins));
			hm.put("price", "");
			aList.add(hm);
			//row2
			HashMap<String, String> hm1 = new HashMap<String, String>();
			hm1.put("name", context.getResources().getString(R.string.watch_video_and_earn_coins));
			hm1.put("price", "");
			aList.add(hm1);
			//row3
			HashMap<String, String> hm2 = new HashMap<String, String>();
			hm2.put("name", context.getResources().getString(R.string.any_purchase_will_remove_ads));
			hm2.put("price", "");
			aList.add(hm2);
			//row4
			HashMap<String, String> hm3 = new HashMap<String, String>();
			hm3.put("name", context.getResources().getString(R.string.enter_promo_code));
			hm3.put("price", "");
			aList.add(hm3);
			
			String[] from = { "name", "price" };
			int[] to = { R.id.name, R.id.inAppPrice };
			
			// The fragment can be detached by the time the purchase list arrives; the adapter
			// needs an Activity, so the update is dropped.
			if (getActivity() == null){
				return;
			}
			
			adapter = new MenuSimpleAdapter(getActivity(), aList, R.layout.listview_item, from, to, MenuSimpleAdapter.MENU_TYPE_STORE);
		
		} catch (JSONException e) {
			
			Toast.makeText(getActivity(), "Play Store reported error", Toast.LENGTH_SHORT).show();

            Log.e(getActivity().getPackageName(), "JSONException while parsing of purchases list from Play Store");
        }
	}
	
	/**
	 * Builds the presets list from the presets JSON, ordered by "orderBy" descending. openedState,
	 * prices and paidIds are parallel to the rows: index i describes row i, and the adapter reads
	 * them by click position.
	 */
	private MenuSimpleAdapter createAdapterForPresetsList(){
		short paidId = -1;
		short presetPrice = 0;
		ArrayList<JSONObject> presetsByOrder = new ArrayList<JSONObject>();

		JSONObject jPresets = Tools.getJSONPresets(context);
		ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		int curNum;
		JSONObject jPreset;
		String[] from;
		int[] to;
		ArrayList<Boolean> openedState = new ArrayList<Boolean>();
		ArrayList<Short> prices = new ArrayList<Short>();
		ArrayList<Short> paidIds = new ArrayList<Short>();
		
		presetsMap = new HashMap<String, JSONObject>();
		
		// getActivity() must be non-null here, so this is only valid while the fragment is
		// attached.
		SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		try{
			//put all presets into an arrayList of JSONObjects with our specified order (orderBy)
			curNum = 1;
			String curNumStr = Integer.toString(curNum);
			// Presets are keyed "1", "2", "3"... and reading stops at the first missing number, so
			// a gap hides every preset after it.
			while (jPresets.has(curNumStr)){
				jPreset = jPresets.getJSONObject(curNumStr);
				// A preset without "orderBy" sorts as 0.
				int orderBy = 0;
				try{
					orderBy = Integer.parseInt(jPreset.getString("orderBy"));
				} catch (JSONException e1){}
				boolean isPlacedInArray = false;
				for (int arrPos = 0; arrPos < presetsByOrder.size(); arrPos++){
					JSONObject potentialInsert = presetsByOrder.get(arrPos);
					int compareTo = 0;
					try{
						compareTo = Integer.parseInt(potentialInsert.getString("orderBy"));
					} catch (JSONException e1){}
					// Insertion sort, largest orderBy first. Using >= places a later preset ahead
					// of an earlier one with the same value. Example: A=5, B=3, C=5 gives C, A, B.
					if (orderBy >= compareTo){
						presetsByOrder.add(arrPos, jPreset);
						isPlacedInArray = true;
						break;
					}
				}
				if (!isPlacedInArray){
					presetsByOrder.add(jPreset);
				}
				curNum++;
				curNumStr = Integer.toString(curNum);
			}
			int listPos = 0;
			while (listPos < presetsByOrder.size()){
				jPreset = presetsByOrder.get(listPos);
				HashMap<String, String> hm = new HashMap<String, String>();
				String presetName = jPreset.getString("name");
				// Clicks look presets up by their displayed name, so names must be unique; a
				// duplicate name replaces the earlier entry in this map.
				presetsMap.put(presetName, jPreset);
				hm.put("name", presetName);
				aList.add(hm);
				boolean isOpenedBefore = prefs.getBoolean("opened " + presetName, false);
				openedState.add(isOpenedBefore);
				
				// -1 means a free preset. Its price stays 0, and "price" is read only for paid
				// presets.
				paidId = -1;
				try{
					paidId = Short.parseShort(jPreset.getString("paidPresetId"));
				} catch (JSONException e1){}
				presetPrice = 0;
				if (paidId != -1){
					try{
						presetPrice = Short.parseShort(jPreset.getString("price"));
					} catch (JSONException e1){}
				}
				paidIds.add(paidId);
				prices.add(presetPrice);
				
				listPos++;
			}
			
		} catch (NullPointerException f){
			//presets description is not available, fall back to the internal presets
			aList = generateInternalPresetsList();
		} catch (JSONException e) {
			aList = generateInternalPresetsList();
		}
		
		from = new String[] { "name" };
		to = new int[] { R.id.name };
		MenuSimpleAdapter adapter = new MenuSimpleAdapter(context, aList, R.layout.listview_item, from, to, MenuSimpleAdapter.MENU_TYPE_OPEN_PRESET);
		adapter.setOpenedStates(openedState);
		adapter.setPrices(prices);
		adapter.setPaidIds(paidIds);
		
		//check, does user use signed in version?
		if (!((MenuActivity)getActivity()).isSignedIn()){
			//user does not signed in
			//only if any preset was unlocked when user signed in, we should show him this preset also
			adapter.setUnlockedPresets(getLocallyUnlockedPresets(prefs));
		}
		return adapter;
	}

	/**
	 * The paid ids unlocked in the local data of the "prefs" SharedPreferences.
	 */
	static HashMap<Short, Boolean> getLocallyUnlockedPresets(SharedPreferences prefs){
		HashMap<Short, Boolean> unlockedPresets = new HashMap<Short, Boolean>();
		// Counts down from the highest unlocked paid id to 0 and collects each id flagged
		// unlocked. The default -1 means no loop passes and an empty map.
		short presetPaidId = (short) prefs.getInt("local_info_max_unlocked_paid_id", -1);
		for (short i = presetPaidId; i > -1; i--){
			if (prefs.getBoolean("local_info_paid_id_unlocked_" + Short.toString(i), false)){
				unlockedPresets.put(i, true);
			}
		}
		return unlockedPresets;
	}

	/**
	 * Fallback list of built-in preset names only. No prices, paid ids or opened states are added
	 * for these rows.
	 */
	private ArrayList<HashMap<String, String>> generateInternalPresetsList(){
		// open common internal presets
		ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		String[] presets = ((ThisApplication) context).getPresetNames();
		for (int i = 0; i < presets.length; i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("name", presets[i]);
			aList.add(hm);
		}
		return aList;
	}
	
	/**
	 * Single non-clickable row used to show a message such as "no records" in place of a list.
	 */
	private MenuSimpleAdapter createEmptyAdapter(String emptyLabel) {
		String[] from;
		int[] to;
		ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("name", emptyLabel);
		aList.add(hm);
		from = new String[] { "name" };
		to = new int[] { R.id.itemName };
		MenuSimpleAdapter adapter = new MenuSimpleAdapter(context, aList, R.layout.list_inactive_item, from, to, MenuSimpleAdapter.MENU_TYPE_RECORDS);
		adapter.setClickable(false);
		return adapter;
	}
	
	/**
	 * Attaches whatever adapter is currently stored; this is needed after setPurchasesList.
	 */
	public void setAdapter(){
		setListAdapter(adapter);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent;
		final MenuActivity menuActivity = ((MenuActivity)getActivity());
		
		switch(type){
		case 0:
			//main menu
			switch (position){
			case 0:
				//open preset
				intent = new Intent(context, MenuActivity.class);
				intent.putExtra("type", MenuActivity.TYPE_PRESETS);
				startActivity(intent);
				break;
			case 1:
				//store
				menuActivity.openStore();
				break;
			case 2:
				//account
				intent = new Intent(context, MenuActivity.class);
				intent.putExtra("type", MenuActivity.TYPE_ACCOUNT);
				startActivity(intent);
				break;
			case 3:
				intent = new Intent(context, MenuActivity.class);
				intent.putExtra("type", (byte)2);
				startActivity(intent);
				break;
			case 4:
					//download drumpads24
					FlurryAgent.logEvent("download_drumpads_24");
					GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getActivity() /* Context */);
					Tracker tracker = gaInstance.getTracker("UA-XXXXXXXX-X");
					tracker.sendEvent("user_action", "download_drumpads_24", "from_menu", (long) 0);
					
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.example.drumpads24"));
					Tools.startActivityOrShowInstallMessage(getActivity(), intent, R.string.please_install_app_store);
				break;
			case 5:
				//go to facebook
				FlurryAgent.logEvent("go_to_facebook");
				GoogleAnalytics gaInst = GoogleAnalytics.getInstance(getActivity() /* Context */);
				Tracker tracker1 = gaInst.getTracker("UA-XXXXXXXX-X");
				tracker1.sendEvent("user_action", "user_go_to_facebook", "from_menu", (long) 0);
				
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.facebook.com/example.page"));
				Tools.startActivityOrShowInstallMessage(getActivity(), intent, R.string.please_install_web_browser_or_facebook_app);
				break;
			case 6:
				//contact with us
				menuActivity.sendEmailToDevs();
				break;
			case 7:
				//Lock all packs !!!
				menuActivity.lockAllPresets();
				break;
			case 8:
				//sign out of account
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
				}
				break;
			}
			break;
			
		case 1:
			//open preset
			
			//find out is it a big pack or internal pack
			
			//parse preset name to read names fields
			TextView presetNameTW = (TextView) v.findViewById(R.id.name);
			// The key is the text of the clicked row. A name with no entry gives a null preset,
			// and the NullPointerException catch below then opens the first built-in preset.
			JSONObject preset = presetsMap.get(presetNameTW.getText());
			
			String presetId, presetName;
			
			try{
				presetId = preset.getString("id");
				presetName = preset.getString("name");
			
				// Built-in presets open at once. Others need an unlock check, then a download or a
				// validity check.
				if (Tools.isPresetInternal(presetId)){
					//this is an internal pack -> just open it
					openPreset(presetId, presetName);
				
				} else{
					//this is a big pack, need to download it from internet or it is already downloaded
					
					if(!((MenuSimpleAdapter)adapter).isPresetUnlocked(position)){
						// Price, paid id and unlocked state are read by list position from the
						// parallel lists.
						short price = ((MenuSimpleAdapter)adapter).getPresetPrice(position);
						
						//pack is locked
						//need to create and initialize string variable "previewPath"
						String previewPath = "";
						if (preset.has("previewPath")){
							previewPath = preset.getString("previewPath");
						}
						
						intent = new Intent(getActivity(), BuyPresetActivity.class);
						intent.putExtra("isSignedIn", ((MenuActivity)getActivity()).isSignedIn());
						intent.putExtra("name", presetName);
						intent.putExtra("cost", Short.toString(price));
						intent.putExtra("previewPath", previewPath);
						intent.putExtra("presetPaidId", ((MenuSimpleAdapter)adapter).getPresetPaidId(position));
						// The result arrives in onActivityResult with REQ_CODE_BUY_PRESET.
						startActivityForResult(intent, REQ_CODE_BUY_PRESET);
					} else{
						//pack is unlocked
						
						//download it, open it, or just nothing because downloading of preset is in progress
						
						
						String state = Environment.getExternalStorageState();
						boolean mExternalStorageAvailable = false;
						boolean mExternalStorageWriteable = false;
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							// We can read and write the media
							mExternalStorageAvailable = mExternalStorageWriteable = true;
						} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
							// We can only read the media
							mExternalStorageAvailable = true;
							mExternalStorageWriteable = false;
						} else {
							// Something else is wrong. It may be one of many other states, but all we need
							// to know is we can neither read nor write
							mExternalStorageAvailable = mExternalStorageWriteable = false;
						}
						
						if (mExternalStorageAvailable){
							//sd card is here
							File samplesDir = new File(
									Tools.getSamplesDirectoryPath(context, presetId));
							
							//check here presets version !!!
							int lastPresetVersion = 1;
							try{
								lastPresetVersion = Integer.parseInt(preset.getString("version"));
							} catch (JSONException e){
								//aha, it is not presented then
							} catch (NumberFormatException e){
								//version is not a number, keep the default
							}
							int presetInstalledVersion = Tools.getPresetVersion(new File(samplesDir, "version"));
							
							// A remote version above the installed one forces a fresh download,
							// even when the files are already present.
							if (lastPresetVersion > presetInstalledVersion){
								//the preset is obviously new, we need to redownload it
								
								JSONArray jURLs = preset.getJSONArray("path");
								String[] presetURLs = new String[jURLs.length()];
								for (int i = 0; i < jURLs.length(); i++) {
									presetURLs[i] = jURLs.getString(i);
								}
								
								downloadPreset(presetURLs, samplesDir, presetId, Integer.toString(lastPresetVersion));
								
							} else {
								//just work with it
							
								//let's check, is it yet downloaded or just in progress of downloading
								File presetMarker = new File(samplesDir, "preset_downloaded");
								// The marker file means a finished download. Without it the preset
								// is treated as not downloaded yet.
								if (presetMarker.exists()){
									
									//validate this preset: check if all files are here
									JSONArray jFiles = preset.getJSONArray("files");
									boolean presetIsFine = true;
									// Exactly the first 20 entries of "files" are checked. Fewer
									// entries throw JSONException, which opens the fallback
									// built-in preset.
									for (int i = 0; i < 20; i++) {
										JSONObject jFile = jFiles.getJSONObject(i);
										
										File sampleFile = new File(samplesDir, jFile.getString("filename"));
										if (!sampleFile.exists()){
											//obviously the preset is not correct, lets re download it
											presetIsFine = false;
											break;
											
										}
									}
									
									if (presetIsFine){
										//OK, let's open the pack
										openPreset(presetId, presetName);
									} else {
										//remove a mark of downloaded preset
										presetMarker.delete();
										
										//redownload the preset, check here first - is sd card writable
										if (!mExternalStorageWriteable){
											new AlertDialog.Builder(getActivity())
											.setMessage(R.string.preset_corrupted_sd_cart_not_writable)
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													//nothing
												}
											  })
											 .show();
										} else {
											Toast.makeText(context, R.string.preset_corrupted_redownloading, Toast.LENGTH_LONG).show();
										
											JSONArray jURLs = preset.getJSONArray("path");
											String[] presetURLs = new String[jURLs.length()];
											
											// Here the raw "version" string is passed on as given.
											// The numeric check above is not repeated.
											String presetVersion = "1";
											try{
												presetVersion = preset.getString("version");
											} catch (JSONException e){
												//aha, it is not presented then
												//do nothin
											}
											
											for (int i = 0; i < jURLs.length(); i++) {
												presetURLs[i] = jURLs.getString(i);
											}
											
											downloadPreset(presetURLs, samplesDir, presetId, presetVersion);
										}
									}
									
								} else{
									//this preset was not downloaded yet, download now
	
									//test if it is possible to write to sd card
									if (!mExternalStorageWriteable){
										//do not download, just show a Toast with SD card not writable
										Toast.makeText(getActivity(), R.string.sd_card_not_writable, Toast.LENGTH_LONG).show();
									} else {
									
										JSONArray jURLs = preset.getJSONArray("path");
										String[] presetURLs = new String[jURLs.length()];
										
										String presetVersion = "1";
										try{
											presetVersion = preset.getString("version");
										} catch (JSONException e){
											//aha, it is not presented then
											//do nothin
										}
										
										for (int i = 0; i < jURLs.length(); i++) {
											presetURLs[i] = jURLs.getString(i);
										}
										
										downloadPreset(presetURLs, samplesDir, presetId, presetVersion);
									}
								}
							}
						} else {
							//show notification that sd card is not available
							Toast.makeText(getActivity(), R.string.sd_card_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} catch (JSONException e) {
				//open common internal presets
				presetName = ((ThisApplication) context.getApplicationContext()).getPresetNames()[0];
				presetId = ((ThisApplication) context.getApplicationContext()).getPresetIds()[0];
				//check is presetId internal
				if (!Tools.isPresetInternal(presetId)){
					presetId = "1";
				}
				openPreset(presetId, presetName);
			} catch (NullPointerException e) {
				//open common internal presets
				presetName = ((ThisApplication) context.getApplicationContext()).getPresetNames()[0];
				presetId = ((ThisApplication) context.getApplicationContext()).getPresetIds()[0];
				//check is presetId internal
				if (!Tools.isPresetInternal(presetId)){
					presetId = "1";
				}
				openPreset(presetId, presetName);
			}
			break;
		case 2:
			//records
			Intent intent1 = new Intent();
			intent1.setAction(android.content.Intent.ACTION_VIEW);

			// The record path is rebuilt from the directory chosen in onCreateView and the clicked
			// row's file name.
			String path = recordsDirectory.getPath() + "/" + ((HashMap<String, String>) adapter.getItem(position)).get("name");
			File file = new File(path);
			intent1.setDataAndType(Uri.fromFile(file), "audio/*");
			Tools.startActivityOrShowInstallMessage(getActivity(), intent1, R.string.please_install_player);
			break;
		case 5:
			//in app purchases

			//check internet connection
			if (!Tools.isNetworkConnected(getActivity())){
				//no connection
				Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
			} else {
				//search amongst our 4 purchase variants
				if (position < purchasesIds.length){//purchase Id
					
					//check if user signed in
					if (menuActivity.isSignedIn()){
						//user signed in
						
						//check if his personal data is already downloaded
						if (menuActivity.getServerUserId() != null){
							//yes, user already has personal data on our server
							//we can easily execute a purchase
							menuActivity.makePurchase(purchasesIds[position]);
							
						} else {
							//show sync dialog
							menuActivity.showSyncDialog(false);
							//set the need to buy this in in-app purchase
							menuActivity.setNeedToBuyInApp(purchasesIds[position]);
						}
					} else {
						//user does not signed in, just execute a purchase
						menuActivity.makePurchase(purchasesIds[position]);
					}
					
				} else {
					// Positions of the action rows added after the products in setPurchasesList.
					// purchasesIds.length + 2 is the information row and has no case.
					int tapjoyPos = purchasesIds.length;
					int watchVideoPos = purchasesIds.length + 1;
					int enterPromoPos = purchasesIds.length + 3;
					
					if (position == tapjoyPos){
						//offerwall
						menuActivity.showSyncDialog(false);
						
						// The Handler is created on the UI thread, so coins are added there even
						// when the callback runs on another thread. msg.what carries the number of
						// points.
						Handler tapjoyCoinsAddedHandler = new Handler(){
							@Override
							public void handleMessage(Message msg){

								MenuActivity ma = (MenuActivity)getActivity();
								//add the coins and show notification
								ma.addCoins(msg.what, false, true);
							}
						};
						
						//show tapjoy offerwall
						TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new TapjoyViewNotifier() {
							
							@Override
							public void viewWillOpen(int viewType) {
							}
							
							@Override
							public void viewWillClose(int viewType) {
							}
							
							@Override
							public void viewDidOpen(int viewType) {
							}
							
							@Override
							public void viewDidClose(int viewType) {
								//now need to add points to the coins...
								
								// Getting the user's points balance.
								TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
								   @Override
								   public void getUpdatePoints(String currencyName, final int pointTotal) {
									   
								      // You can put that points on balance
								      if (pointTotal != 0) {
								
								         // Spending the user's points.
								         //after successful transaction TJCs will call handler that will add coins and show message.
								         TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, new TapjoySpendPointsNotifier() {
								            @Override
								            public void getSpendPointsResponse(String currencyName, int leftPoints) {
								            	// This will be called upon a successful web call. 
								               // parameter leftPoints is a total amount of remaining points.
								               tapjoyCoinsAddedHandler.sendEmptyMessage(pointTotal);
								               
								            }
								            @Override
								            public void getSpendPointsResponseFailed(String error) {
								               // This will be called upon an error in a web call.
								        	   ((MenuActivity)getActivity()).hideSyncDialog();
								               Tools.showPopupMessage(getActivity(), 
								            		   R.string.tapjoy_error, 
								            		   R.string.tapjoy_returned_error, 
								            		   -1, 
								            		   R.string.ok, -1, false, -1);
								            }
								         });
								      } else {
								    	  menuActivity.hideSyncDialog();
								      }
								   }
								
								   @Override
								   public void getUpdatePointsFailed(String error) {
									   menuActivity.hideSyncDialog();
								   }
								});
								
								
							}
						});
						
						//this is just points check from Tap Joy Server
						TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
						   @Override
						   public void getUpdatePoints(String currencyName, final int pointTotal) {
							   
						      // You can put that points on balance
						      if (pointTotal > 0) {
						         // Spending the user's points.
						         // hideSyncDialog will be called after the Tapjoy offerwall is closed
						         TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, new TapjoySpendPointsNotifier() {
						            @Override
						            public void getSpendPointsResponse(String currencyName, int leftPoints) {
						               // This will be called upon a successful web call. 
						               // The points spent become coins too.
						               tapjoyCoinsAddedHandler.sendEmptyMessage(pointTotal);
						        	   TapjoyConnect.getTapjoyConnectInstance().showOffers();
						            }
						            @Override
						            public void getSpendPointsResponseFailed(String error) {
						               // This will be called upon an error in a web call.
						        	   ((MenuActivity)getActivity()).hideSyncDialog();
						               Tools.showPopupMessage(getActivity(), 
						            		   R.string.tapjoy_error, 
						            		   R.string.tapjoy_returned_error, 
						            		   -1, 
						            		   R.string.ok, -1, false, -1);
						            }
						         });
						      } else {
						         // No points to spend, simply show offers.
						         TapjoyConnect.getTapjoyConnectInstance().showOffers();
						      }
						   }
						
						   @Override
						   public void getUpdatePointsFailed(String error) {
						      // Failure actions such as disabling currency viewing
					    	  ((MenuActivity)getActivity()).hideSyncDialog();
				               Tools.showPopupMessage(getActivity(), 
				            		   R.string.tapjoy_error, 
				            		   R.string.tapjoy_returned_error, 
				            		   -1, 
				            		   R.string.ok, -1, false, -1);
						   }
						});
						
					} else if (position == watchVideoPos){
						//watch video
						
						showAdColonyVideo();
						
					} else if (position == enterPromoPos){
						//enter the promo code !!! 
						
						//check if user signed in
						if (menuActivity.isSignedIn()){
							//user signed in
							
							//check if his personal data is already downloaded
							if (menuActivity.getServerUserId() != null){
								//yes, user already has personal data on our server
								//we can easily enter the promo code now
								menuActivity.enterPromoCode();
								
							} else {
								menuActivity.setNeedToEnterPromoCode(true);
								menuActivity.showSyncDialog(false);
							}
						} else {
							//user does not signed in, just offer him to enter the promo code
							menuActivity.enterPromoCode();
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void showAdColonyVideo(){
    	// The video is shown only when the zone reports "active"; otherwise the sync dialog is
    	// hidden and a message is shown.
    	if (AdColony.statusForZone(MainActivity.ADCOLONY_ZONE_ID).equals("active")) {
    		AdColonyV4VCAd ad = new AdColonyV4VCAd();
    		ad.show();
    	} else {
    		// No ads are currently available
    		((MenuActivity)getActivity()).hideSyncDialog();
    		Tools.showPopupMessage(getActivity(), 
            		   R.string.info, 
            		   R.string.no_available_ads, 
            		   0, 
            		   R.string.ok, -1, false, -1);
    	}
	}
	
	private void hideSyncDialog() {
		((MenuActivity)getActivity()).hideSyncDialog();
	}
	
	/**
	 * LoadingPresetPopup receives every mirror URL, the target directory, the preset id and the
	 * version to record.
	 */
	private void downloadPreset(String[] presetURLs, File samplesDir, String presetId, String presetVersion){
		Intent intent;
		intent = new Intent(getActivity(), LoadingPresetPopup.class);
		intent.putExtra(LoadingPresetPopup.EXTRA_PRESET_URLS, presetURLs);
		intent.putExtra(LoadingPresetPopup.EXTRA_SAMPLES_DIR, samplesDir.getAbsolutePath());
		intent.putExtra(LoadingPresetPopup.EXTRA_PRESET_ID, presetId);
		intent.putExtra(LoadingPresetPopup.EXTRA_PRESET_VERSION, presetVersion);
		startActivity(intent);
	}

	public int getPendingPreset(){
		return openPendingPreset;
	}
	
	public void setPendingPreset(int pos){
		this.openPendingPreset  = pos;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from BuyPresetActivity are handled.
		if (requestCode == REQ_CODE_BUY_PRESET){
			MenuActivity activity = ((MenuActivity)getActivity());
			switch (resultCode){
			case Activity.RESULT_OK:
				
				//happens if user bought a paid preset 
				short presetPaidId = data.getShortExtra("presetPaidId", (short)-1);
			
				//check if user signed in
				if (activity.isSignedIn()){
					//user signed in
					
					//check if his financial data is already downloaded
					if (((ThisApplication)activity.getApplicationContext()).getFinancialData() != null){
						//yes, user already has personal data on our server
						//we can easily execute a purchase
						activity.buyPreset(presetPaidId);
						
					} else {
						//show sync dialog
						activity.showSyncDialog(false);
						//set the need to buy this preset
						activity.setNeedToBuyPreset(presetPaidId);
					}
				} else {
					//user does not signed in, just execute a purchase
					activity.buyPreset(presetPaidId);
				}
				
				
				break;
			case RESULT_CODE_NEED_SIGN_IN:
				activity.startFacebookLogin(true);
				break;
			}
		}
	}
	
	
	
	/**
	 * Rebuilds the presets adapter, applies the given unlocked map and attaches the new adapter.
	 */
	public void setUnlockedPresetsList(HashMap<Short, Boolean> unlockedPresets){//call this fucntion after init financial data
		//rebuild the list of presets in our list view
		
		adapter = createAdapterForPresetsList();
		((MenuSimpleAdapter)adapter).setUnlockedPresets(unlockedPresets);
		
        setListAdapter(adapter);
	}

    /**
     * Stores the chosen preset before MainActivity starts, so it can read cur_preset_id.
     */
    private void openPreset(String presetId, String presetName){
    	//save chosen preset for MainActivity
    	SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("cur_preset_id", presetId);
	    // the list shows NEW only on presets never opened
	    editor.putBoolean("opened " + presetName, true);
	    // commit() writes synchronously, so the value is saved before the activity launches.
	    editor.commit();
	    
	    ((ThisApplication)context).setNewPresetId(presetId);
	    
	    //open main activity
	    Intent intent = new Intent(context, MainActivity.class);
	    // Adding the two flags equals OR-ing them because they are distinct bits. An existing
	    // MainActivity is reused and the activities above it are cleared.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(intent);
	}

	public void setType(byte type){
		this.type = type;
	}
}
