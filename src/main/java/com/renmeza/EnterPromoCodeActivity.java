/*
 * Sends a typed promo code to the server and, on a verified success reply, returns the granted
 * coin amount and an optional remove-ads flag. enterCode disables the buttons and posts the code,
 * user id and an MD5 signature from a worker thread, then hands the raw reply text to
 * ServerResponseHandler. The handler parses the reply, checks its signature, shows a status
 * message and re-enables the buttons. The static promoCode and userId fields are shared between
 * the request and the handler's hash check.
 */
package com.renmeza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EnterPromoCodeActivity extends Activity {

	/**
	 * These codes start the server reply, and any other integer status falls through the switch
	 * without a message.
	 */
	private final static int STATUS_OK=0;
	private final static int STATUS_PROMO_CODE_IS_FULLY_USED=100;
	private final static int STATUS_PROMO_CODE_WAS_USED_BY_USER=200;
	private final static int STATUS_PROMO_CODE_DOESNT_EXIST=400;
	private final static int STATUS_PROMO_CODE_FOR_LOGGED_IN_USER=800;
	final static String INNER_TOKEN="INNER_TOKEN_PLACEHOLDER";
	
	private static String promoCode="";
	private static String userId ="";
	
	public boolean requesting=false;
	
	private final ServerResponseHandler serverResponseHandler = new ServerResponseHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_promo_code);
		
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        finish();
	}
	
	public void enterCode(View view){
		
		if (!Tools.isNetworkConnected(getApplicationContext())){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG);
			toast.show();
		} else{
			// requesting and the disabled buttons block back, cancel and a second submit until the
			// handler has processed the reply.
			requesting = true;
			Button btnEnterCode = (Button)findViewById(R.id.buttonEnterCode);
			btnEnterCode.setEnabled(false);
			Button btnCancel = (Button)findViewById(R.id.buttonCancel);
			btnCancel.setEnabled(false);
			
			EditText promoEditText = (EditText)findViewById(R.id.editTextPromoCode);
			promoCode = promoEditText.getText().toString();
			
			userId = getIntent().getStringExtra("userId");
			
			// The request signature is the MD5 of the code, user id and INNER_TOKEN joined by "|".
			final String md5 = Tools.generateMD5(promoCode + "|" + userId + "|" + INNER_TOKEN);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(Tools.getServerUrl(EnterPromoCodeActivity.this) + "server/lp24_promov2.php");
						
															
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("userId", userId));
					parameters.add(new BasicNameValuePair("hash", md5));									
					parameters.add(new BasicNameValuePair("promoCode", promoCode));
					parameters.add(new BasicNameValuePair("from", "android"));
					
					Message msg = new Message();
					Bundle bundle = new Bundle();
					// response stays empty on a non-200 status or an I/O failure. An empty string
					// splits to a single empty field, and parsing it as an integer throws
					// NumberFormatException, so the user sees the communication error.
					String response = "";
					
					HttpResponse httpResponse;
					try {
					
						httpPost.setEntity(new UrlEncodedFormEntity(parameters));
						httpResponse = httpClient.execute(httpPost);
												
						int statusCode = httpResponse.getStatusLine().getStatusCode();
			
						if(statusCode == 200)
							response = EntityUtils.toString(httpResponse.getEntity());						
						else{
							InputStream content = httpResponse.getEntity().getContent();
							content.close();
						}                    
					} catch (UnsupportedEncodingException e) {						
						
					} catch (IOException e) {						
						 					
					}
					
					
					bundle.putString("response", response);
					msg.setData(bundle);							
					
					// The handler was created on the activity's main thread, so handleMessage runs
					// there and may touch views.
					serverResponseHandler.sendMessage(msg);
				}
			}).start();			
		}
	}
	
	public void cancel(View view){
		finish();
	}
	
	@Override
	public void onBackPressed(){
		if(!requesting)
			finish();
	}
	
	private static class ServerResponseHandler extends Handler {
		
		/**
		 * A weak reference lets the activity be collected while a request is in flight; if it is
		 * gone, the reply is dropped.
		 */
		private final WeakReference<EnterPromoCodeActivity> refActivity; 
		
		public ServerResponseHandler(EnterPromoCodeActivity activity){
			refActivity = new WeakReference<EnterPromoCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EnterPromoCodeActivity activity = refActivity.get();
			
			if(activity != null){
				String response = msg.getData().getString("response");	
				// The reply is made of fields separated by "##": the status first, then on success
				// the coins, the remove-ads flag and the hash, for example 0##50##1## followed by
				// the hash.
				String[] answerArray = response.split("##");				
				
				String answerStatus = answerArray[0];
			
				try{
					
					switch (Integer.parseInt(answerStatus)) {
					
					case STATUS_OK:
						String answerCoins = answerArray[1];
						String answerRemoveAds = answerArray[2];
						String answerHash = answerArray[3];
						
						// The expected hash is the MD5 of status, promo code, coins, user id and
						// INNER_TOKEN joined by "|". On a mismatch nothing is granted and the
						// communication error is shown.
						String md5 = Tools.generateMD5(answerStatus + "|" + promoCode + "|" + answerCoins + "|" + userId + "|" + INNER_TOKEN);
						
						if(md5.equals(answerHash)){
							Intent returnIntent = new Intent();
							returnIntent.putExtra("coinsAmount", Integer.parseInt(answerCoins));
							// The remove-ads extra is added only when the flag is exactly "1".
							if(answerRemoveAds.equals("1"))
								returnIntent.putExtra("removeAds", answerRemoveAds);
							activity.setResult(RESULT_OK, returnIntent);
							
							activity.finish();
						}else{
							Toast toast = Toast.makeText(activity, R.string.can_not_communicate_with_server, Toast.LENGTH_LONG);
							toast.show();
						}
						
						break;
						
					case STATUS_PROMO_CODE_IS_FULLY_USED:
						Toast toastPCFU = Toast.makeText(activity, R.string.STATUS_PROMO_CODE_IS_FULLY_USED, Toast.LENGTH_LONG);
						toastPCFU.show();
						
						break;
						
					case STATUS_PROMO_CODE_WAS_USED_BY_USER:
						Toast toastPCWUS = Toast.makeText(activity, R.string.STATUS_PROMO_CODE_WAS_USED_BY_USER, Toast.LENGTH_LONG);
						toastPCWUS.show();
						
						break;
						
					case STATUS_PROMO_CODE_DOESNT_EXIST:
						Toast toastPCDE = Toast.makeText(activity, R.string.STATUS_PROMO_CODE_DOESNT_EXIST, Toast.LENGTH_LONG);
						toastPCDE.show();
						
						break;
						
					case STATUS_PROMO_CODE_FOR_LOGGED_IN_USER:
						Tools.showPopupMessage(activity, R.string.info, R.string.STATUS_PROMO_CODE_FOR_LOGGED_IN_USER, -1, R.string.ok, -1, false, -1);
						
						break;				
					}
				}
				catch(NumberFormatException ex){
					// This runs when the status or the coins field is not an integer, including an
					// empty reply.
					Toast toast = Toast.makeText(activity, R.string.can_not_communicate_with_server, Toast.LENGTH_LONG);
					toast.show();
				}
				
				// The buttons and requesting are reset after every handled reply, whatever its
				// outcome.
				Button btnEnterCode = (Button)activity.findViewById(R.id.buttonEnterCode);
				btnEnterCode.setEnabled(true);
				
				Button btnCancel = (Button)activity.findViewById(R.id.buttonCancel);
				btnCancel.setEnabled(true);									
				
				activity.requesting = false;
			}
			
			
		}		
	}
	
}
