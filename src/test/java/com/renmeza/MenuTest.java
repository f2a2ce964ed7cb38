package com.renmeza;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static com.renmeza.PresetDownloadTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.Billing;
import com.facebook.Session;
import com.jirbo.adcolony.AdColony;
import com.paullipnyagov.dubsteplaunchpad24.R;
import com.renmeza.server.AppServer;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The menu screens: main menu, presets list, buying presets, store, account and popups. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The preset's previewPath in writePresets is this URL. buyPreset registers media info under
	 * the same data source, so the shadow player can prepare it without fetching anything.
	 */
	private static final String PREVIEW = "http://127.0.0.1/preview.mp3";
	private AppServer server;
	private SharedPreferences prefs;
	private IntentForResult req;
	private ActivityController<BuyPresetActivity> buy;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The app is pointed at getBaseUrl() rather than at a fixed address.
		server = new AppServer(new File("stubs/server_files"), 0, EnterPromoCodeActivity.INNER_TOKEN);
		server.start();
		prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// commit() rather than apply(), so the URL is stored before any activity reads it.
		prefs.edit().putString("server_url", server.getBaseUrl()).commit();
		reset();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		reset();
	}

	/** The stand-ins' static state: no sign-in, unpaid purchases, no ad listener or ready ad. */
	private static void reset() throws Exception {
		Billing.setPurchasesPaid(false);
		Session.setSignInUser(null);
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		// One of these fields is a List and the other a Map. Each must be non-null: a null one
		// falls through to the Map cast and fails on clear().
		for (String name : new String[] { "listeners", "readyAds" }) {
			Object o = ReflectionHelpers.getStaticField(AdColony.class, name);
			if (o instanceof List)
				((List<?>) o).clear();
			else
				((Map<?, ?>) o).clear();
		}
	}

	// The main menu's seven rows, each starting its own action
	@Test
	public void mainMenu() {
		MenuActivity a = menu(0);
		assertEquals(7, list(a).getAdapter().getCount());
		// Rows 0 to 3 reopen MenuActivity with these types. 5 is the store and 7 the account
		// screen, as menu(5) and menu(7) use below. The -1 default catches a missing extra.
		byte[] types = { 1, 5, 7, 2 };
		for (int i = 0; i < 4; i++) {
			Intent in = click(a, i);
			assertEquals(MenuActivity.class.getName(), in.getComponent().getClassName());
			assertEquals(types[i], in.getByteExtra("type", (byte) -1));
		}
		Intent in = click(a, 4);
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals("market", in.getData().getScheme());
		in = click(a, 5);
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertTrue(in.getDataString().contains("facebook.com"));
		in = click(a, 6);
		assertEquals(Intent.ACTION_SENDTO, in.getAction());
		assertEquals("mailto", in.getData().getScheme());
		// From here, intents that resolve to no activity are not started. The market link of row 4
		// then finds no store.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app store: a popup says so
		assertEquals(a.getString(R.string.please_install_app_store), click(a, 4).getStringExtra("message"));
	}

	// Presets ordered by orderBy descending (a later tie first, none = 0), new and price indicators, a locked one opens the buy dialog
	@Test
	public void presetsList() throws Exception {
		writePresets();
		// Marks only Top as seen, so every row except the first shows NEW.
		prefs.edit().putBoolean("opened Top", true).commit();
		MenuActivity a = menu(1);
		// Order by orderBy: Top 200, then Tie and Future Dubstep at 100, Tie's later key first,
		// then Paid 50 and Last with no orderBy (0).
		String[] names = { "Top", "Tie", "Future Dubstep", "Paid", "Last" };
		assertEquals(5, list(a).getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			View row = row(a, i);
			assertEquals(names[i], text(row, R.id.name));
			assertEquals(i > 0, row.findViewById(R.id.newIndicator).getVisibility() == View.VISIBLE);
			assertEquals(i == 3, row.findViewById(R.id.priceIndicator).getVisibility() == View.VISIBLE);
		}
		assertEquals("300", text(row(a, 3), R.id.priceIndicator));
		click(a, 2); // opened, a preset shows NEW no more
		assertNotEquals(View.VISIBLE, row(menu(1), 2).findViewById(R.id.newIndicator).getVisibility());
		buyDialog(a);
		Intent in = req.intent;
		assertEquals("Paid", in.getStringExtra("name"));
		assertEquals("300", in.getStringExtra("cost"));
		// The buy dialog gets the paid id 3 from paidPresetId, not the preset id 5.
		assertEquals(3, in.getShortExtra("presetPaidId", (short) -1));
	}

	// The buy dialog previews the preset (no connection says so, a second tap while it prepares cancels); buying with enough coins takes the price and unlocks it in the list
	@Test
	public void buyPreset() throws Exception {
		writePresets();
		prefs.edit().putInt("coins", 500).commit();
		MenuActivity a = menu(1);
		BuyPresetActivity b = buyDialog(a);
		assertEquals("PAID PRESET", text(b, R.id.header));
		assertEquals("Buy for 300 coins", text(b, R.id.buttonOK));
		// Duration 1000 ms, preparation delay 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PREVIEW), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ProgressBar progress = (ProgressBar) b.findViewById(R.id.progressBarPreview);
		ImageView play = (ImageView) b.findViewById(R.id.playIcon);
		ConnectivityManager cm = b.getSystemService(ConnectivityManager.class);
		// Kept so the connection can be restored after the no-connection check.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		play.performClick();
		assertEquals(a.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(net);
		// Tap 1 starts preparing, tap 2 cancels it, tap 3 starts again. Idling completes the
		// preparation, and tap 4 stops playback, showing the play icon again.
		play.performClick();
		play.performClick(); // a tap while it prepares cancels it
		assertFalse(progress.isIndeterminate());
		play.performClick();
		assertTrue(progress.isIndeterminate());
		idle();
		assertFalse(progress.isIndeterminate());
		play.performClick();
		assertSame(b.getDrawable(R.drawable.icon_play).getConstantState(), play.getDrawable().getConstantState());
		play.performClick(); // still playing when the dialog closes: its progress timer stops, the player is released
		b.findViewById(R.id.buttonOK).performClick();
		// Timer.schedule throws IllegalStateException once the timer is cancelled. That proves
		// pausing the dialog stopped it.
		buy.pause();
		Timer timer = ReflectionHelpers.getField(b, "timer");
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
		buy.stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ReflectionHelpers.<MediaPlayer>getField(b, "mediaPlayer")).getState());
		// 500 coins minus the 300 price leaves 200. The unlock key uses the paid id 3.
		result(a, req.intent, b);
		assertEquals(200, prefs.getInt("coins", 0));
		assertTrue(prefs.getBoolean("local_info_paid_id_unlocked_3", false));
		assertEquals(View.GONE, row(a, 3).findViewById(R.id.priceIndicator).getVisibility());
	}

	// Too few coins: a popup says so, nothing is unlocked, and its OK (Get coins) opens the store
	@Test
	public void notEnoughCoins() throws Exception {
		writePresets();
		prefs.edit().putInt("coins", 100).commit();
		MenuActivity a = menu(1);
		BuyPresetActivity b = buyDialog(a);
		b.findViewById(R.id.buttonOK).performClick();
		result(a, req.intent, b);
		IntentForResult pop = shadowOf(a).getNextStartedActivityForResult();
		PopupMessage p = popup(pop.intent);
		assertEquals(a.getString(R.string.not_enough_coins), text(p, R.id.message));
		assertEquals(100, prefs.getInt("coins", 0));
		assertFalse(prefs.getBoolean("local_info_paid_id_unlocked_3", false));
		p.findViewById(R.id.buttonOK).performClick();
		result(a, pop.intent, p);
		// The popup's OK opens the store, type 5.
		assertEquals(5, shadowOf(a).getNextStartedActivity().getByteExtra("type", (byte) -1));
	}

	// No network: no purchase; the four coin packs from billing; an unpaid purchase adds nothing, a paid one adds the pack's coins
	@Test
	public void storePacks() {
		MenuActivity a = menu(5);
		ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Without a connection, tapping a pack starts nothing.
		assertNull(click(a, 0));
		assertEquals(a.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(net);
		String[] packs = { "200 coins", "450 coins", "1000 coins", "2200 coins" };
		for (int i = 0; i < 4; i++)
			assertEquals(packs[i], text(row(a, i), R.id.name));
		assertEquals("$7.99", text(row(a, 3), R.id.inAppPrice));
		// With purchases unpaid, the popup says so and the coins stay at 0.
		assertEquals(a.getString(R.string.purchase_not_completed), click(a, 1).getStringExtra("message"));
		assertEquals(0, prefs.getInt("coins", 0));
		Billing.setPurchasesPaid(true);
		assertEquals(a.getString(R.string.coins_added, 1000), click(a, 2).getStringExtra("message"));
		assertEquals(1000, prefs.getInt("coins", 0));
		assertEquals("Coins: 1000", text(a, R.id.coinsLabel));
	}

	// Offerwall points become coins, a ready video's reward adds coins with a congrats popup, the promo code row
	@Test
	public void storeEarnRows() {
		TapjoyConnect.requestTapjoyConnect(app, "a", "b");
		ExtAdColonyV4VCListener listener = new ExtAdColonyV4VCListener();
		((ThisApplication) app).setAdColonyListener(listener);
		AdColony.addV4VCListener(listener);
		// Android reads android_id through Settings.System from Secure; Robolectric keeps them apart
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		MenuActivity a = menu(5);
		// Clicked without idling, so the points set next arrive while the offerwall is open.
		list(a).performItemClick(row(a, 4), 4, 4);
		// points earned while the offerwall is open
		TapjoyConnect.getTapjoyConnectInstance().setTapPoints(40);
		idle();
		assertEquals(40, prefs.getInt("coins", 0));
		assertEquals(a.getString(R.string.coins_added, 40), shadowOf(a).getNextStartedActivity().getStringExtra("message"));
		// points waiting when the offerwall opens
		TapjoyConnect.getTapjoyConnectInstance().setTapPoints(25);
		// Coins so far: 40 from the offerwall, 25 waiting, then a 25-coin video, 90 in all.
		assertEquals(a.getString(R.string.coins_added, 25), click(a, 4).getStringExtra("message"));
		assertEquals(a.getString(R.string.no_available_ads), click(a, 5).getStringExtra("message"));
		AdColony.setAdReady(MainActivity.ADCOLONY_ZONE_ID, 25);
		assertEquals(a.getString(R.string.video_reward, 25), click(a, 5).getStringExtra("message"));
		assertEquals(90, prefs.getInt("coins", 0));
		Intent in = click(a, 7);
		assertEquals(EnterPromoCodeActivity.class.getName(), in.getComponent().getClassName());
		// Signed out, the promo code screen gets the android_id set above as the user id.
		assertEquals("dev1", in.getStringExtra("userId"));
	}

	// Signed out, the sign-in prompt (a failed sign-in says so); signing in fetches the personal data: the server's id and coins are shown
	@Test
	public void account() throws Exception {
		server.putUser("fb1", 120, 300, "");
		MenuActivity a = menu(7);
		// The account coins view only exists once signed in.
		assertNull(a.findViewById(R.id.accountCoins));
		a.findViewById(R.id.signInButton).performClick();
		Intent prompt = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(prompt.getBooleanExtra("facebookPrompt", false));
		// RESULT_OK from the prompt with no session user ends in a failed sign-in.
		shadowOf(a).receiveResult(prompt, RESULT_OK, null);
		assertEquals(a.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
		Session.setSignInUser("fb1");
		a.findViewById(R.id.signInButton).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK, null);
		// The personal data is fetched off the main thread. The idle afterwards runs the UI update
		// posted back.
		waitFor(() -> a.getServerUserId() != null);
		idle();
		// Index 0 of a server user is its id, 1 its coins and 3 its unlocked paid ids, as
		// buySignedIn reads them.
		assertEquals(server.user("fb1")[0], a.getServerUserId());
		assertEquals("Coins: 120", text(a, R.id.coinsLabel));
		assertEquals("120", text(a, R.id.accountCoins));
	}

	// Signing in from the buy dialog loads the server's data; a purchase made before it comes waits for it, then is sent back to the server
	@Test
	public void buySignedIn() throws Exception {
		writePresets();
		server.putUser("fb1", 400, 400, "");
		Session.setSignInUser("fb1");
		MenuActivity a = menu(1);
		BuyPresetActivity signIn = buyDialog(a);
		Intent signInRequest = req.intent;
		// A second dialog is opened before signing in, so its purchase is handed back before the
		// personal data has arrived.
		BuyPresetActivity b = buyDialog(a);
		signIn.findViewById(R.id.textViewSignIn).performClick();
		result(a, signInRequest, signIn);
		b.findViewById(R.id.buttonOK).performClick();
		result(a, req.intent, b);
		// The server's 400 coins minus the 300 price leaves 100, and paid id 3 is recorded there.
		waitFor(() -> "100".equals(server.user("fb1")[1]));
		assertEquals("3", server.user("fb1")[3]);
		assertEquals("Coins: 100", text(a, R.id.coinsLabel));
		assertEquals(View.GONE, row(a, 3).findViewById(R.id.priceIndicator).getVisibility());
	}

	// Signed in, a coin pack and the promo code row chosen before the personal data comes run after it, with the server's user id
	@Test
	public void storeActionsWaitForPersonalData() throws Exception {
		server.putUser("fb1", 0, 0, "");
		Session.setSignInUser("fb1");
		Billing.setPurchasesPaid(true);
		MenuActivity a = menu(5);
		// Rows 0 (200 coins) and 7 (promo code) are tapped without idling, so both are pending
		// before the fetch ends.
		a.startFacebookLogin(true);
		for (int pos : new int[] { 0, 7 })
			list(a).performItemClick(row(a, pos), pos, pos);
		assertNull(shadowOf(a).getNextStartedActivity());
		waitFor(() -> a.getServerUserId() != null);
		// the last started comes first
		assertEquals(server.user("fb1")[0], shadowOf(a).getNextStartedActivity().getStringExtra("userId"));
		// Pack 0 adds 200 coins, which are then written to the server's count of 0.
		assertEquals(a.getString(R.string.coins_added, 200), shadowOf(a).getNextStartedActivity().getStringExtra("message"));
		waitFor(() -> "200".equals(server.user("fb1")[1]));
	}

	// Personal data that can't be had (no server) says so and leaves the local coins; a coin pack
	// tapped then asks for it again, and when that fails too, the sync dialog closes and the purchase is dropped
	@Test
	public void storeServerDown() throws Exception {
		// Nothing answers at port 1, so every request fails. The 7 local coins must survive.
		prefs.edit().putString("server_url", "http://127.0.0.1:1/").putInt("coins", 7).commit();
		Session.setSignInUser("fb1");
		MenuActivity a = menu(5);
		a.startFacebookLogin(true);
		waitFor(() -> a.getString(R.string.can_not_communicate_with_server).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(a.getServerUserId());
		assertEquals("Coins: 7", text(a, R.id.coinsLabel));
		// Cleared so the next wait only sees a toast raised after this point.
		ShadowToast.reset();
		list(a).performItemClick(row(a, 1), 1, 1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.putUser("fb1", 0, 0, "");
		prefs.edit().putString("server_url", server.getBaseUrl()).commit();
		a.startFacebookLogin(true);
		waitFor(() -> a.getServerUserId() != null);
		// The dropped purchase is not replayed after a later successful sign-in.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// Without a presets description (first run) or with a broken one the list holds only the built-in preset;
	// a two-byte letter across the reader's 1 KiB pieces comes out whole
	@Test
	public void presetsFallback() throws Exception {
		assertEquals(1, list(menu(1)).getAdapter().getCount());
		String name = "x".repeat(984) + "\u00c9t\u00e9";
		write("{'presets': {'1': {'id': '1', 'name': '" + name + "'}}}"); // the \u00c9 at bytes 1023 and 1024
		assertEquals(name, text(row(menu(1), 0), R.id.name));
		write("broken");
		MenuActivity a = menu(1);
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Future Dubstep", text(row(a, 0), R.id.name));
	}

	// Message popup (header, message, clarification, cancel only when asked) and the sign-in prompt
	@Test
	public void popups() {
		MenuActivity a = menu(0);
		// Request code -1 starts the popup without a result; 9 below starts it for a result.
		Tools.showPopupMessage(a, "H", "M", "C", null, null, false, -1);
		View v = popup(shadowOf(a).getNextStartedActivity()).getWindow().getDecorView();
		assertEquals("H", text(v, R.id.header));
		assertEquals("M", text(v, R.id.message));
		assertEquals("C", text(v, R.id.clarificationMessage));
		assertEquals("OK", text(v, R.id.buttonOK));
		assertNull(v.findViewById(R.id.buttonCancel));
		Tools.showPopupMessage(a, "H", "M", null, "Yes", "No", true, 9);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(9, r.requestCode);
		PopupMessage p = popup(r.intent);
		assertNull(p.findViewById(R.id.clarificationMessage));
		assertEquals("No", text(p, R.id.buttonCancel));
		p.findViewById(R.id.buttonCancel).performClick();
		assertEquals(RESULT_CANCELED, shadowOf(p).getResultCode());
		Tools.showFacebookLoginPrompt(a, 102);
		p = popup(shadowOf(a).getNextStartedActivityForResult().intent);
		Spanned msg = (Spanned) ((TextView) p.findViewById(R.id.message)).getText();
		StyleSpan bold = msg.getSpans(0, msg.length(), StyleSpan.class)[0];
		// The bold span begins at "50 coins".
		assertEquals(msg.toString().indexOf("50 coins"), msg.getSpanStart(bold));
		p.findViewById(R.id.authButton).performClick();
		assertTrue(p.isFinishing());
		assertEquals(RESULT_OK, shadowOf(p).getResultCode());
	}

	private MenuActivity menu(int type) {
		Intent in = new Intent(app, MenuActivity.class).putExtra("type", (byte) type);
		// setup() runs create, start and resume. The idle then runs work they posted to the main
		// looper.
		MenuActivity a = Robolectric.buildActivity(MenuActivity.class, in).setup().get();
		idle();
		return a;
	}

	/** Opens the buy dialog of the paid preset (row 3); its request is left in req. */
	private BuyPresetActivity buyDialog(MenuActivity a) {
		click(a, 3);
		req = shadowOf(a).getNextStartedActivityForResult();
		// The controller is kept so buyPreset can pause, stop and destroy the dialog. Each call
		// replaces req and buy.
		buy = Robolectric.buildActivity(BuyPresetActivity.class, req.intent).setup();
		return buy.get();
	}

	/** Hands the result of the finished activity done back to a, which started it with request. */
	private static void result(Activity a, Intent request, Activity done) {
		// Delivers whatever code and data the finished activity set, including RESULT_CANCELED
		// with no data.
		shadowOf(a).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static PopupMessage popup(Intent in) {
		return Robolectric.buildActivity(PopupMessage.class, in).setup().get();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	private static View row(Activity a, int pos) {
		ListView l = list(a);
		// A null convertView builds a fresh row, so it reflects the adapter's current state.
		return l.getAdapter().getView(pos, null, l);
	}

	/** Clicks a row and returns the activity it started (null if none). */
	private static Intent click(Activity a, int pos) {
		list(a).performItemClick(row(a, pos), pos, pos);
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** A presets description with a paid preset (paid id 3, price 300), written where Tools.getJSONPresets reads it. */
	private void writePresets() throws Exception {
		// Keys, ids and paid ids differ on purpose: key '2' has id 5 and paid id 3.
		write("{'presets': {'1': {'id': '1', 'name': 'Future Dubstep', 'orderBy': '100'},"
				+ " '2': {'id': '5', 'name': 'Paid', 'orderBy': '50', 'paidPresetId': '3', 'price': '300', 'previewPath': '" + PREVIEW + "'},"
				+ " '3': {'id': '6', 'name': 'Top', 'orderBy': '200'}, '4': {'id': '7', 'name': 'Tie', 'orderBy': '100'}, '5': {'id': '8', 'name': 'Last'}}}");
	}

	private void write(String presets) throws Exception {
		// Replaces any earlier presets_config, so each write stands alone.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "presets_config"))) {
			out.write(presets.getBytes("UTF-8"));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
