/*
 * Static helpers shared across the app. They load the preset configuration JSON from internal
 * storage, reseeding it from a raw resource when loading fails, and map config values to codes.
 * They also build sample and server paths, check the network, read a preset version file, hash
 * strings with MD5, open the popup activity, and read the device id and network time. Tools is
 * abstract and keeps no state, and each method takes its context or inputs as arguments.
 */
package com.renmeza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.net.time.TimeTCPClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Tools {
	
	/**
	 * Returns the "presets" object of the stored config, or null. On a missing file, a read error
	 * or bad JSON, it copies the bundled config over the stored one and retries; if the copy
	 * fails, it returns null.
	 */
	public static JSONObject getJSONPresets(Context context){	
		ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
		try {
			FileInputStream fis = new FileInputStream(new File(context.getFilesDir() + "/" + "presets_config"));
			byte[] buffer = new byte[1024];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				// only the bytes read; the text is decoded once, so no UTF-8 letter is split
				jsonBytes.write(buffer, 0, read);
			}
			if (fis != null) {
				fis.close();
			}
	
			// getJSONObject throws JSONException when the top-level object has no "presets" key,
			// which also triggers the reseed below.
			return (new JSONObject(jsonBytes.toString("UTF-8"))).getJSONObject("presets");
		}
		catch (FileNotFoundException e) {
			//probably this is first run, so we need to copy presets config file to internal storage
			if (copyPresetsConfigFromRawResources(context))
				return getJSONPresets(context);
		} catch (IOException e) {
			//probably this is first run, so we need to copy presets config file to internal storage
			if (copyPresetsConfigFromRawResources(context))
				return getJSONPresets(context);
		} catch (JSONException e) {
			//probably this is first run, so we need to copy presets config file to internal storage
			if (copyPresetsConfigFromRawResources(context))
				return getJSONPresets(context);
		}

		return null;
	}
	
	/**
	 * Overwrites presets_config in the files directory with the raw resource. Returns true only
	 * after every byte is copied, and the loop ends when read returns -1.
	 */
	private static boolean copyPresetsConfigFromRawResources(Context context){
		InputStream in = context.getResources().openRawResource(R.raw.launchpad_presets);
	    FileOutputStream out = null;	

		try {
		    out = new FileOutputStream(context.getFilesDir() + "/" + "presets_config" );
		    byte[] buff = new byte[1024];
		    int read = 0;

		    while ((read = in.read(buff)) > 0) {
		        out.write(buff, 0, read);
		    }
		    in.close();
		    if (out != null){
			    out.close();
			}
		    
		    return true;
		} catch (FileNotFoundException e1) {
			return false;
		} catch (IOException e2) {
			return false;
	    }
	}
	
	/**
	 * Any unknown name falls back to 0, the same code as padBlue.
	 */
	public static byte getColorCode(String shortColorName){
		if (shortColorName.equals("padBlue"))
			return 0;
		if (shortColorName.equals("padGreen"))
			return 2;
		if (shortColorName.equals("padOrange"))
			return 3;
		if (shortColorName.equals("padPurple"))
			return 1;
		
		return 0;
	}
	
	/**
	 * Only the exact string "1" gives true; "true" or " 1" give false.
	 */
	public static boolean getStopOnReleaseByPlayWhenTouchedOnly(String JSONValue){
		if (JSONValue.equals("1"))
			return true;
		
		return false;
	}
	
	/**
	 * Only preset "1" is bundled, with its samples kept as raw resources.
	 */
	public static boolean isPresetInternal(String presetId) {
		if (presetId.equals("1")){
			return true;
		}
		return false;
	}
	
	@SuppressLint("NewApi")
	public static String getSamplesDirectoryPath(Context context, String presetId){
		String path = null;
		
		// getExternalFilesDir arrived in API 8 and returns null when external storage is
		// unavailable. Below API 8 the same layout is built by hand, so presetId "5" gives a path
		// ending in /files/Download/5/.
		if (Build.VERSION.SDK_INT >= 8)
		{
			File exStore = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (exStore == null)
				path = null;
			else
				path = exStore.getAbsolutePath() + "/" + presetId + "/";
		}
		else
		{
			//"/Android/data/" + packageName + "/files/Download/" + presetId + "/"
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/Download/" + presetId + "/";
		}
		
		return path;
	}
	
	/** The app's server, from the "server_url" setting. */
	public static String getServerUrl(Context context) {
		// Falls back to a fixed default address when no setting is stored.
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("server_url", "http://203.0.113.10/");
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		// An active network of any type counts as connected; null means there is none.
		return (ni != null);
	}
	
	/**
	 * Returns 1 when the file is missing, unreadable, empty, or its first line is not an integer.
	 * A first line of "3" gives 3, and "v3" gives 1.
	 */
	public static int getPresetVersion(File versionFile){
		String version = null;
		int versionValue = 1;
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(versionFile));
			version = br.readLine();
			br.close();
	
			try{
				versionValue = Integer.parseInt(version);
			}
			catch (NumberFormatException e)
			{
				assert(true);
			}
			
		} catch (IOException e) {
			assert(true);
		}
		return versionValue;
	}
	
	public static String generateMD5(String toEncrypt) {
	        try {
	            // Create MD5 Hash
	            MessageDigest digest = java.security.MessageDigest
	                    .getInstance("MD5");
	            digest.update(toEncrypt.getBytes(),0,toEncrypt.length());
	            // A signum of 1 treats the 16 digest bytes as a positive number, and toString
	            // drops leading zeros. A hash whose first byte is 0x0a prints as "a..." and needs
	            // one "0" prepended to reach 32 characters.
	            String result = new BigInteger(1, digest.digest()).toString(16);
	            
	            //if result isn't 128 bit, add 0 before result string
	            while (result.length() < 32)
	            {
	            	result = "0" + result;
	            }
	            return result;
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        // An empty string is returned only when the MD5 algorithm is unavailable.
	        return "";
	}
	
	public static void showPopupMessage(Activity context, int messageHeaderId, int messageId, int textClarificationId, int okTextId, int cancelTextId, boolean showCancelButton, int requestCode)
	{
		String header = context.getResources().getString(messageHeaderId);
		String message = context.getResources().getString(messageId);
		String clarificationMessage = null;
		// Both 0 and -1 mean no text, which leaves that extra out of the intent.
		if (textClarificationId != 0 && textClarificationId!=-1)
			clarificationMessage = context.getResources().getString(textClarificationId);
		String okText = null;
		if (okTextId != 0 && okTextId!=-1)
			okText = context.getResources().getString(okTextId);
		String cancelText = null;
		if (cancelTextId != 0 && cancelTextId!=-1)
			cancelText = context.getResources().getString(cancelTextId);
		showPopupMessage(context, header, message, clarificationMessage, okText, cancelText, showCancelButton, requestCode);
	}
	
	public static void showPopupMessage(Activity context, String messageHeader, String message, String textClarification, String okText, String cancelText, boolean showCancelButton, int requestCode)
	{
		Intent intent = new Intent(context, PopupMessage.class);
		intent.putExtra("header", messageHeader);
		intent.putExtra("message", message);
		if (textClarification!=null)
			intent.putExtra("clarificationMessage", textClarification);
		
		if (okText!=null)
			intent.putExtra("okButtonText", okText);
		if (cancelText!=null)
			intent.putExtra("cancelButtonText", cancelText);
		
		intent.putExtra("showCancelButton", showCancelButton);
		// A request code of -1 starts the popup without waiting for a result.
		if (requestCode!=-1)
			context.startActivityForResult(intent, requestCode);
		else
			context.startActivity(intent);
	}
	
	/** Starts the intent; when no app can handle it, a popup asks for the app that installMessageId names. */
	public static void startActivityOrShowInstallMessage(Activity activity, Intent intent, int installMessageId)
	{
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showPopupMessage(activity, R.string.info, installMessageId, -1, R.string.ok, -1, false, -1);
		}
	}
	
	public static void showFacebookLoginPrompt(Activity context, int requestCode){
		Intent intent = new Intent(context, PopupMessage.class);
		intent.putExtra("facebookPrompt", true);		
		// With -1, no activity is started at all, unlike in showPopupMessage.
		if (requestCode!=-1)
			context.startActivityForResult(intent, requestCode);
	}
	
	public static String getDeviceId(Context context){
		return Settings.System.getString(context.getContentResolver(),
			    Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Always returns a calendar in the given zone, and an unknown zone id falls back to GMT. On
	 * success it holds the server's time; when the connection or read fails, it keeps the local
	 * clock's current time. The call blocks for up to the 30000 ms default timeout.
	 */
	public static Calendar getTime(String timeZoneId) {
	    Calendar newCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
	 
	    try {
	        TimeTCPClient client = new TimeTCPClient();
	        client.setDefaultTimeout(30000);
	            client.connect("nist.time.nosc.us");
	            Date time = client.getDate();   	
	            newCal.setTime(time);
	 
	    } catch (IOException e) {
	    	Log.e("drum pads 24", "IOException while retrieving internet time");
	    }
	    return newCal;
	}
}
