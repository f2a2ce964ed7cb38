/*
 * Fetches a zipped sample preset on a background thread, unpacks it into saveDir, and reports
 * progress to a bar and percent label on the UI thread. doInBackground downloads preset.zip
 * through downloadPreset unless a preset_need_to_extract marker is already present. It then
 * extracts each entry, writes a preset_downloaded marker, and writes a version file holding
 * presetVersion. Progress values 0 to 100 are percentages, and -1 switches the label to the
 * extracting phase. onPostExecute stores the preset id on the application and returns to
 * MainActivity on success, or shows a toast and finishes the activity on failure. onCancelled
 * deletes a zip that has no extract marker and finishes the activity.
 */
package com.renmeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PresetDownloaderTask extends AsyncTask<Void, Integer, Void> {
	
	private String[] fileLinks = null;
	private String  presetVersion = "";
	private Activity activity = null;
	
	/**
	 * These are fields rather than locals so that onCancelled can reach the last download's output
	 * stream and the zip path.
	 */
	private InputStream input = null;
	 private OutputStream output = null;
	 private File saveFile = null;
	 private File saveDir = null;
	 private String presetId = null;
	 private ProgressBar progressBar = null;
	 private TextView percent = null;
	 private TextView label = null;
	 /**
	  * Starts true and is cleared only when every link fails or extraction throws an IOException;
	  * onPostExecute branches on it.
	  */
	 private boolean downloadedSuccessfully = true;
	 
	 PresetDownloaderTask downloaderTask = null;
	
	public PresetDownloaderTask(Activity activity, String[] fileLinks, File saveDir, String presetId, String presetVersion, ProgressBar progressBar, TextView percent, TextView label){
		this.fileLinks = fileLinks;
		this.saveDir = saveDir;
		this.presetVersion = presetVersion;
		this.activity = activity;
		downloaderTask = this;
		this.presetId = presetId;
		this.progressBar = progressBar;
		this.percent = percent;
		this.label = label;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();       
    }
	
	@Override
	protected Void doInBackground(Void... params) {
		
		boolean presetDownloaded = true;
		
		// Both paths sit directly in saveDir. saveFile is a field so that downloadPreset writes
		// the same zip that extraction and onCancelled use.
		File extractMark = new File(saveDir.getAbsolutePath() + "/" + "preset_need_to_extract");
		saveFile = new File(saveDir.getAbsolutePath() + "/preset.zip");
		
		// When the marker exists, the download is skipped and the zip left by an earlier run is
		// extracted again.
		if (!extractMark.exists()){
		//download preset from server
				
			presetDownloaded = false;
			// Links are tried in order, and the first one that returns the full content length
			// wins. If every link fails, the task ends with downloadedSuccessfully set to false.
			for (int linkNum = 0; linkNum < fileLinks.length; linkNum++){
				presetDownloaded = downloadPreset(fileLinks[linkNum]);
				// Cancellation is checked after each attempt, so a cancelled task neither tries
				// the next link nor starts extraction.
				if (isCancelled())
					return null;
				if (presetDownloaded)
					break;			
			}
			
			if (!presetDownloaded){
				downloadedSuccessfully = false;
				return null;
			}
		}
			
		//now we need to unzip .zip preset file		
		//we just found out, next time we will be running the extraction
		publishProgress(-1);
		try {
			// A failure to create the marker is ignored, and extraction still proceeds from the
			// zip.
			extractMark.createNewFile();
		} catch (IOException e) {
		}
				
		// The extract marker is made on this thread, so the deletion below always follows it. That
		// marker only records that a complete zip exists.
		try {
			InputStream is = new FileInputStream(saveFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			int extractedSamples = 0;
			
			while ((ze = zis.getNextEntry()) != null) {
				// A cancel here returns before the cleanup below, so preset.zip and the marker
				// both stay on disk and onCancelled keeps the zip.
				if (isCancelled()){
					zis.closeEntry();
					zis.close();
		        	return null;
		        }
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] buffer = new byte[1024];
		        int count;
		 
		        String filename = ze.getName();
		 
		        File outFile = new File(saveDir.getAbsolutePath() + "/" +  filename);
		        // Entries whose canonical path falls outside saveDir, such as a name starting with
		        // ../, are skipped without writing anything.
		        if (!isInsideDir(saveDir, outFile)){
		        	zis.closeEntry();
		        	continue;
		        }
		 
		        FileOutputStream fout = new FileOutputStream(outFile);
		 
		        // reading and writing
		        while ((count = zis.read(buffer)) != -1) {		        	
		            baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
		            fout.write(bytes);             
		            // The buffer is reset after each chunk so it never holds more than one read of
		            // up to 1024 bytes.
		            baos.reset();
		        }		 
		        fout.close();
		        zis.closeEntry();
		        extractedSamples++;
		        // Progress assumes 24 entries. After 6 entries it reports (6 / 24) * 100 = 25.
		        publishProgress((int) ((extractedSamples / 24f) * 100));
			}
		 
	        zis.close();
	        
	        //if all samples extracted, then mark the preset as success-fully downloaded
	        File doneMark = new File(saveDir.getAbsolutePath() + "/" + "preset_downloaded");
	        // This is reached only when every entry was read and written without an IOException.
	        doneMark.createNewFile();
				
		} catch (IOException e1) {	
			// After an exception, control still falls through to the cleanup and version-file
			// steps below.
			downloadedSuccessfully = false; 
		}
        
        //we need to delete preset.zip and preset_need_to_extract temp file		
		saveFile.delete();
		// Both files are removed whatever the extraction outcome, so a later run with no marker
		// starts again from a download.
		extractMark.delete();
        //and finally create a version file
		File versionFile = new File(saveDir.getAbsolutePath() + "/" + "version");
		if (!versionFile.exists()){
			try {
				versionFile.createNewFile();
			} catch (IOException e) {
				Log.e(activity.getPackageName(), "IOException while creating preset version file");
			}
		}
		BufferedWriter bw;
		try {
			// Passing false for append replaces any earlier contents with presetVersion.
			bw = new BufferedWriter(new FileWriter(versionFile, false));
			bw.write(presetVersion);
			bw.close();
		} catch (IOException e) {
			Log.e(activity.getPackageName(), "IOException while writing preset version file");
		}
		return null;
		
	}
	
	 /**
	  * Canonical paths resolve .. segments, so a file named ../../x resolves outside dir and the
	  * method returns false. The trailing separator stops a sibling such as /data/presets2 from
	  * matching the base /data/presets.
	  */
	 private static boolean isInsideDir(File dir, File file) throws IOException {
		 String base = dir.getCanonicalPath();
		 if (!base.endsWith(File.separator))
			 base = base + File.separator;
		 return file.getCanonicalPath().startsWith(base);
	 }
	
	 /**
	  * Returns true only when the bytes read equal the reported content length. When
	  * getContentLength gives -1 (unknown) or 0, the link fails without any read, and any URL or
	  * IO error also yields false. Each attempt overwrites saveFile.
	  */
	 private boolean downloadPreset(String link){
        try {
            URL url = new URL(link);
            URLConnection connection = url.openConnection();
            
           if (isCancelled())
           		return false;
            connection.connect();
           
            if (isCancelled())
             	return false;
            
            int lengthOfFile = connection.getContentLength();

            if (lengthOfFile > 0 && !isCancelled()){
            	
                input = new BufferedInputStream(url.openStream());
                
                if (isCancelled()){
                	input.close();
                	return false;
                }

                // Creates saveDir and any missing parents before the zip is opened for writing.
                saveDir.mkdirs();
                output = new FileOutputStream(saveFile);
                byte data[] = new byte[10240];
                long total = 0;
                int count;
                
                
                //load full preset file (.zip archive)                
                while ((count = input.read(data)) != -1) {
                    total += count;
                    //publish loading progress in percents
                    publishProgress((int) ((float) total / lengthOfFile * 100));
                    output.write(data, 0, count);

                	// A cancel stops the loop after the current chunk is written. The size check
                	// below then returns false, and the partial zip is left for onCancelled to
                	// delete.
                	if (isCancelled())
                		break;
                }

                output.flush();
                output.close();
                input.close();
                
                boolean expectedPresetSize = total == lengthOfFile;
                if (isCancelled() || !expectedPresetSize)
                	return false;
                return true; 
            }

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
		return false;
    }
	
	 @Override
	 protected void onProgressUpdate(Integer... progress) {
		 if (progress[0] == -1){
			 label.setText(R.string.extracting_preset);
			 progressBar.setProgress(0);
			 percent.setText("0%");
		 }
		 else
			if (progressBar.getProgress() != progress[0]){
				progressBar.setProgress(progress[0]);
				percent.setText(Integer.toString(progress[0]) + "%");
			}
	}
	 
	  @Override
	  protected void onPostExecute(Void params){
		 
		  // Both come from the constructor, and a null in either skips all UI follow-up.
		  if (presetId != null && activity != null){ 
			  if (downloadedSuccessfully){
				  // The application object must be a ThisApplication. The new id is stored there
				  // before MainActivity is brought forward.
				  ThisApplication app = (ThisApplication) activity.getApplicationContext();
				  app.setNewPresetId(presetId);		
				  
				  Intent intent = new Intent(activity, MainActivity.class);
				  // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task
				  // and closes the activities above it, instead of stacking a new one.
				  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
					         Intent.FLAG_ACTIVITY_SINGLE_TOP);
				  activity.startActivity(intent);
			  }
			  else
			  {					  
				  ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				  NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				  
				 // No active network selects the no-connection message. Otherwise the failure is
				 // reported as a download problem.
				 if (activeNetwork == null){
					 Toast toast = Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG);
					 toast.show();
				 }
				 else
				 {
					 Toast toast = Toast.makeText(activity, R.string.problem_during_download, Toast.LENGTH_LONG);
					 toast.show();
				 }
				  activity.finish();
			  }
		  }
	 }

	 @Override
	  protected void onCancelled(Void params){
		 File extractMark = new File(saveDir.getAbsolutePath() + "/" + "preset_need_to_extract");
		 // Only a zip without an extract marker is deleted. A cancel during extraction keeps both,
		 // so a later run extracts without downloading.
		 if (!extractMark.exists() && saveFile != null)
			 saveFile.delete();
        // output holds the stream of the last download, if any. Flush and close errors are
        // ignored.
        if (output != null){
        	try {
				output.flush();
				output.close();
			} catch (IOException e) {
			}
        } 
        if (activity != null)
        	activity.finish();
	 }
}
