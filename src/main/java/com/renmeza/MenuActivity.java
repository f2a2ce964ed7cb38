/*
 * Shows one menu fragment, chosen by the "type" extra, and keeps the user's coins and unlocked
 * paid presets. Without a signed-in session holding loaded data, both live in the "prefs"
 * preferences. With one, they live in the application's financial data array (coins, total coins,
 * presets), which is sent to the server with "set". Loading takes a Facebook "me" request for the
 * user id, then a background POST of "get". The MD5-checked answer is posted back to the main
 * thread and handled in personalDataReceived. That method stores the data, refreshes the screen
 * and runs any action queued through the setNeedTo... methods while loading.
 */
package com.renmeza;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.Billing;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu screens, chosen by the byte extra "type": 0 main menu, 1 presets list, 2 records list,
 * 4 tempo, 5 store, 7 account. Keeps the user's coins and unlocked presets, locally or, for a
 * signed-in user, on the app's server.
 */
public class MenuActivity extends FragmentActivity {

	/**
	 * Values of the "type" extra; any value other than account and tempo shows a list fragment of
	 * that type.
	 */
	static final byte TYPE_MAIN_MENU = 0;
	static final byte TYPE_PRESETS = 1;
	static final byte TYPE_TEMPO = 4;
	static final byte TYPE_STORE = 5;
	static final byte TYPE_ACCOUNT = 7;

	/**
	 * Request codes that onActivityResult uses to tell results apart; the purchase code goes to
	 * the billing flow.
	 */
	private static final int REQ_CODE_PROMO_CODE = 101;
	private static final int REQ_CODE_SIGN_IN = 102;
	private static final int REQ_CODE_NOT_ENOUGH_COINS = 103;
	private static final int REQ_CODE_PURCHASE = 104;

	private static final String[] PRODUCT_IDS = { "launchpad24.buy200coins", "launchpad24.buy450coins",
			"launchpad24.buy1000coins", "launchpad24.buy2200coins" };
	/**
	 * Matched to PRODUCT_IDS by index, so "launchpad24.buy450coins" at index 1 yields 450 coins;
	 * the two arrays must stay in the same order.
	 */
	private static final int[] PRODUCT_COINS = { 200, 450, 1000, 2200 };
	private static final String DEVELOPERS_EMAIL = "support@example.com";

	private byte type;
	private ListLoadFragment listFragment;
	private TempoPickerFragment tempoPicker;
	private Billing billing;
	private ProgressDialog syncDialog;
	private SharedPreferences prefs;
	private ThisApplication app;

	private String facebookUserId;
	private String serverUserId;
	private String needToBuyInApp;
	/**
	 * Actions waiting for personal data; a needToBuyPreset of -1 means no preset purchase is
	 * waiting.
	 */
	private boolean needToEnterPromoCode;
	private short needToBuyPreset = -1;
	/**
	 * True while a load runs, so awaitPersonalData does not start a second one.
	 */
	private boolean loadingPersonalData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		app = (ThisApplication) getApplication();
		billing = new Billing(this);
		// Without the extra the main menu is shown.
		type = getIntent().getByteExtra("type", TYPE_MAIN_MENU);
		showScreen();
		// A session already open at start loads the personal data at once.
		if (isSignedIn()) {
			loadPersonalData();
		}
	}

	private void showScreen() {
		Fragment fragment;
		if (type == TYPE_ACCOUNT) {
			fragment = new AccountInfoFragment();
		} else if (type == TYPE_TEMPO) {
			// tempoPicker is set only for the tempo screen, which is how onBackPressed tells it
			// apart.
			fragment = tempoPicker = new TempoPickerFragment();
		} else {
			listFragment = new ListLoadFragment();
			listFragment.setType(type);
			fragment = listFragment;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.menuContainer, fragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (app.getAdColonyListener() != null) {
			// The application's ad listener, when one was set up, gets this activity so it can act
			// on it.
			app.getAdColonyListener().setMenuActivity(this);
		}
		if (type == TYPE_STORE) {
			// The store screen asks billing for the products' details on each resume.
			listFragment.setPurchasesList(billing.getSkuDetails(new ArrayList<String>(Arrays.asList(PRODUCT_IDS))));
			listFragment.setAdapter();
		}
		updateCoinsLabel();
	}

	@Override
	public void onBackPressed() {
		if (tempoPicker != null) {
			tempoPicker.goToMain();
		} else {
			super.onBackPressed();
		}
	}

	private int getCoins() {
		return hasPersonalData() ? app.getCurrentCoins() : prefs.getInt("coins", 0);
	}

	private boolean hasPersonalData() {
		// Signed in but with the data not yet received still counts as none, so the local coins
		// and unlocks are used meanwhile.
		return isSignedIn() && app.getFinancialData() != null;
	}

	private void updateCoinsLabel() {
		((TextView) findViewById(R.id.coinsLabel)).setText(getString(R.string.coins_label, getCoins()));
		TextView accountCoins = (TextView) findViewById(R.id.accountCoins);
		// Null unless the account fragment is showing.
		if (accountCoins != null) {
			accountCoins.setText(Integer.toString(getCoins()));
		}
	}

	/** Stores the user's coins, on the server too for a signed-in user (with totalCoinsAdded). */
	private void setCoins(int coins, int totalCoinsAdded) {
		if (hasPersonalData()) {
			app.setCurrentCoins(Integer.toString(coins));
			// The total only grows by totalCoinsAdded: buying 450 coins with 100 held gives coins
			// 550 and a total 450 higher; spending passes 0.
			app.setTotalCoins(Integer.toString(Integer.parseInt(app.getFinancialData()[ThisApplication.FIN_INFO_COINS_END]) + totalCoinsAdded));
			requestPersonalData("set");
		} else {
			prefs.edit().putInt("coins", coins).commit();
		}
		updateCoinsLabel();
	}

	public void addCoins(int amount, boolean removeAds, boolean notify) {
		// The amount added counts toward the lifetime total too.
		setCoins(getCoins() + amount, amount);
		if (removeAds) {
			prefs.edit().putBoolean("ads_removed", true).commit();
		}
		hideSyncDialog();
		if (notify) {
			Tools.showPopupMessage(this, getString(R.string.congratulations), getString(R.string.coins_added, amount),
					null, getString(R.string.ok), null, false, -1);
		}
	}

	public void showCoinsRewardCongrats(int amount) {
		Tools.showPopupMessage(this, getString(R.string.congratulations), getString(R.string.video_reward, amount),
				null, getString(R.string.ok), null, false, -1);
	}

	public void buyPreset(short paidId) {
		int price = getPresetPrice(paidId);
		if (getCoins() < price) {
			Tools.showPopupMessage(this, R.string.info, R.string.not_enough_coins, -1, R.string.get_coins, R.string.cancel,
					true, REQ_CODE_NOT_ENOUGH_COINS);
			return;
		}
		// The unlock is always stored locally, even when signed in. The highest unlocked id is
		// kept so lockAllPresets knows how far to clear.
		String id = Short.toString(paidId);
		prefs.edit().putBoolean("local_info_paid_id_unlocked_" + id, true)
				.putInt("local_info_max_unlocked_paid_id", Math.max(paidId, prefs.getInt("local_info_max_unlocked_paid_id", -1)))
				.commit();
		if (hasPersonalData()) {
			String presets = app.getFinancialData()[2];
			// The ";"-separated list grows from "3;5" to "3;5;7", or from "" to "7". It is updated
			// before setCoins so the "set" request carries it.
			app.setPresetsIds(presets.length() == 0 ? id : presets + ";" + id);
		}
		setCoins(getCoins() - price, 0);
		if (type == TYPE_PRESETS) {
			listFragment.setUnlockedPresetsList(getUnlockedPresets());
		}
	}

	/** The "price" of the preset whose "paidPresetId" is paidId, 0 when there is none. */
	private int getPresetPrice(short paidId) {
		JSONObject presets = Tools.getJSONPresets(this);
		// Keys "1", "2", ... are read in order, and the first missing key ends the search; a match
		// without "price" costs 0.
		for (int i = 1; presets != null && presets.has(Integer.toString(i)); i++) {
			JSONObject preset = presets.optJSONObject(Integer.toString(i));
			if (Short.toString(paidId).equals(preset.optString("paidPresetId"))) {
				try {
					return Integer.parseInt(preset.getString("price"));
				} catch (JSONException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	private HashMap<Short, Boolean> getUnlockedPresets() {
		if (!hasPersonalData()) {
			return ListLoadFragment.getLocallyUnlockedPresets(prefs);
		}
		HashMap<Short, Boolean> unlocked = new HashMap<Short, Boolean>();
		// An empty list splits into one empty string, which the length check skips.
		for (String id : app.getFinancialData()[2].split(";")) {
			if (id.length() > 0) {
				unlocked.put(Short.parseShort(id), true);
			}
		}
		return unlocked;
	}

	public void lockAllPresets() {
		SharedPreferences.Editor editor = prefs.edit();
		// Clears ids max down to 0 and then the max itself, so later purchases start from -1
		// again; coins and server data are untouched.
		for (int i = prefs.getInt("local_info_max_unlocked_paid_id", -1); i > -1; i--) {
			editor.remove("local_info_paid_id_unlocked_" + Integer.toString(i));
		}
		editor.remove("local_info_max_unlocked_paid_id").commit();
	}

	public void openStore() {
		Intent intent = new Intent(this, MenuActivity.class);
		intent.putExtra("type", TYPE_STORE);
		startActivity(intent);
	}

	public void makePurchase(String productId) {
		billing.launchPurchaseFlow(this, productId, REQ_CODE_PURCHASE, new Billing.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(String productId, boolean paid) {
				if (paid) {
					// Any paid purchase also removes ads.
					addCoins(PRODUCT_COINS[Arrays.asList(PRODUCT_IDS).indexOf(productId)], true, true);
				} else {
					hideSyncDialog();
					Tools.showPopupMessage(MenuActivity.this, R.string.info, R.string.purchase_not_completed, -1, R.string.ok,
							-1, false, -1);
				}
			}
		});
	}

	public void enterPromoCode() {
		Intent intent = new Intent(this, EnterPromoCodeActivity.class);
		// The promo code screen gets the server user id when signed in, else the device id.
		intent.putExtra("userId", isSignedIn() ? getServerUserId() : Tools.getDeviceId(this));
		startActivityForResult(intent, REQ_CODE_PROMO_CODE);
	}

	public boolean isSignedIn() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public void signIn(View view) {
		Tools.showFacebookLoginPrompt(this, REQ_CODE_SIGN_IN);
	}

	public void startFacebookLogin(boolean allowLoginUI) {
		Session.openActiveSession(this, allowLoginUI, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only an opened session starts the sync dialog and the load; a failed login shows
				// a toast, and other states do nothing.
				if (session.isOpened()) {
					showSyncDialog(false);
					loadPersonalData();
				} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					Toast.makeText(MenuActivity.this, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/** Learns the signed-in user's id, then fetches the user's personal data. */
	private void loadPersonalData() {
		// Set before the request starts, so actions queued meanwhile wait for this load.
		loadingPersonalData = true;
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user) {
				// A missing user is handled as a failed load.
				if (user == null) {
					personalDataReceived(null);
					return;
				}
				facebookUserId = user.getId();
				requestPersonalData("get");
			}
		}).executeAsync();
	}

	/**
	 * Asks the app's server for the personal data ("get") or sends the changed data ("set"). The
	 * answer to "get" is "0##userId##coins##totalCoins##presets##hash".
	 */
	private void requestPersonalData(final String action) {
		final String userId = facebookUserId;
		// "get" sends empty coin and preset fields; "set" sends the current array in the order
		// coins, total coins, presets.
		String[] data = action.equals("set") ? app.getFinancialData() : new String[] { "", "", "" };
		final String coins = data[0], totalCoins = data[1], presets = data[2];
		// The hash covers every field sent plus the token shared with the promo code screen.
		final String hash = Tools.generateMD5(action + "|" + userId + "|" + coins + "|" + totalCoins + "|" + presets + "|"
				+ EnterPromoCodeActivity.INNER_TOKEN);
		final String url = Tools.getServerUrl(this) + "server/lp24_userdata.php";
		// Created on the calling (main) thread, so the posted result runs there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] answer = null;
				try {
					HttpPost httpPost = new HttpPost(url);
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("userId", userId));
					parameters.add(new BasicNameValuePair("action", action));
					parameters.add(new BasicNameValuePair("coins", coins));
					parameters.add(new BasicNameValuePair("totalCoins", totalCoins));
					parameters.add(new BasicNameValuePair("presets", presets));
					parameters.add(new BasicNameValuePair("hash", hash));
					parameters.add(new BasicNameValuePair("from", "android"));
					httpPost.setEntity(new UrlEncodedFormEntity(parameters));
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
					// The -1 limit keeps trailing empty fields: "0##u##10##10####h" gives 6 parts
					// with an empty presets field.
					String[] parts = EntityUtils.toString(httpResponse.getEntity()).split("##", -1);
					// An answer is kept only with status "0" and a hash over its four data fields
					// followed by the id that was sent; otherwise it stays null.
					if (parts.length == 6 && parts[0].equals("0") && parts[5].equals(Tools.generateMD5("0|" + parts[1] + "|"
							+ parts[2] + "|" + parts[3] + "|" + parts[4] + "|" + userId + "|" + EnterPromoCodeActivity.INNER_TOKEN))) {
						answer = parts;
					}
				} catch (IOException e) {
					Log.e("MenuActivity", "personal data request failed", e);
				}
				final String[] result = answer;
				// A "set" request has no follow-up, whatever its outcome.
				if (action.equals("get")) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							personalDataReceived(result);
						}
					});
				}
			}
		}).start();
	}

	private void personalDataReceived(String[] answer) {
		hideSyncDialog();
		loadingPersonalData = false;
		if (answer == null) {
			// the actions that waited for the data are dropped
			needToBuyInApp = null;
			needToEnterPromoCode = false;
			needToBuyPreset = -1;
			Toast.makeText(this, R.string.can_not_communicate_with_server, Toast.LENGTH_LONG).show();
			return;
		}
		// answer[1] is the server's user id; answer[2..4] become coins, total coins and presets.
		serverUserId = answer[1];
		app.setFinancialData(new String[] { answer[2], answer[3], answer[4] });
		updateCoinsLabel();
		if (type == TYPE_PRESETS) {
			listFragment.setUnlockedPresetsList(getUnlockedPresets());
		} else if (type == TYPE_ACCOUNT) {
			// The account screen is rebuilt to show the data. Pending transactions run so its
			// coins view exists before the label update.
			showScreen();
			getSupportFragmentManager().executePendingTransactions();
			updateCoinsLabel();
		}
		if (needToBuyInApp != null) {
			// Each pending action is cleared before it runs, in the order purchase, promo code,
			// preset.
			String productId = needToBuyInApp;
			needToBuyInApp = null;
			makePurchase(productId);
		}
		if (needToEnterPromoCode) {
			needToEnterPromoCode = false;
			enterPromoCode();
		}
		if (needToBuyPreset != -1) {
			short paidId = needToBuyPreset;
			needToBuyPreset = -1;
			buyPreset(paidId);
		}
	}

	public String getServerUserId() {
		return serverUserId;
	}

	public void showSyncDialog(boolean cancelable) {
		// Only one dialog at a time: a call while one is showing does nothing.
		if (syncDialog == null) {
			syncDialog = ProgressDialog.show(this, null, getString(R.string.syncing), true, cancelable);
		}
	}

	public void hideSyncDialog() {
		if (syncDialog != null) {
			syncDialog.dismiss();
			syncDialog = null;
		}
	}

	public void setNeedToBuyInApp(String productId) {
		needToBuyInApp = productId;
		awaitPersonalData();
	}

	public void setNeedToEnterPromoCode(boolean need) {
		needToEnterPromoCode = need;
		awaitPersonalData();
	}

	public void setNeedToBuyPreset(short paidId) {
		needToBuyPreset = paidId;
		awaitPersonalData();
	}

	/** An action waits for the personal data: it is asked for again unless a request is under way. */
	private void awaitPersonalData() {
		// During a load, the new action is picked up when that load's answer arrives.
		if (!loadingPersonalData) {
			loadPersonalData();
		}
	}

	public void sendEmailToDevs() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + DEVELOPERS_EMAIL));
		Tools.startActivityOrShowInstallMessage(this, intent, R.string.please_install_email_app);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			// The session sees every result first, so the login flow can finish.
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		// Cancelled results stop here, after the session has seen them.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQ_CODE_PROMO_CODE) {
			// The "removeAds" extra counts by presence alone; a missing coin amount adds 0.
			addCoins(data.getIntExtra("coinsAmount", 0), data.hasExtra("removeAds"), true);
		} else if (requestCode == REQ_CODE_SIGN_IN) {
			startFacebookLogin(true);
		} else if (requestCode == REQ_CODE_NOT_ENOUGH_COINS) {
			openStore();
		}
	}
}
