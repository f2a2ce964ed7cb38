/*
 * Fetches the presets configuration text from the server with one GET in the background and stores
 * it as presets_config in the app's files directory. It returns nothing, and failures are only
 * logged.
 */
package com.renmeza;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadPresetsConfigTask extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	
	public DownloadPresetsConfigTask(Context context){
		this.context = context;		
	}
	
	@Override
	protected Void doInBackground(Void... v) {
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
			HttpGet httpGet = new HttpGet(Tools.getServerUrl(context) + "presets/launchpad_android/launchpad_presets.txt");						
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only a 200 status replaces the file. Any other status just closes the body stream,
			// which leaves the existing config untouched.
			if (statusCode == 200) {				
				
				// The body goes to a temporary file, and presets_config is replaced only after the
				// write completes. An IOException during the write skips the delete and rename, so
				// presets_config keeps its previous contents.
				File presetsConfigFileTmp = new File(context.getFilesDir() + "/presets_config_tmp");
				FileOutputStream os = new FileOutputStream(presetsConfigFileTmp);								
				try {
					response.getEntity().writeTo(os);
				} finally {
					os.close();
				}
				
				File presetsConfigFile = new File(context.getFilesDir() + "/presets_config");
				if(presetsConfigFile.exists())
					presetsConfigFile.delete();
				
				presetsConfigFileTmp.renameTo(presetsConfigFile);
			} else{												
				InputStream content = response.getEntity().getContent();
				content.close();
			}
		} catch (ClientProtocolException e) {
			Log.e("launchpad24", "ClientProtocolException while downloading presets config");
			return null;			
		} catch (IOException e) {			
			Log.e("launchpad24", "IOException while downloading presets config");
			return null;
		}
		
		return null;
	}
}
