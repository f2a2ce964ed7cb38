/*
 * Runs the app's activities against a local AppServer that is started for each test on a temporary
 * folder and stored in the "server_url" preference. One test checks that MainActivity's start
 * copies the served presets description into the app's files and keeps that copy once the file is
 * gone. The other drives the promo-code flow from MenuActivity to EnterPromoCodeActivity and back:
 * success, each server status, an unreachable server, no network, and an answer from a throwaway
 * HttpServer. Background work is awaited by startMain, which queues an empty task behind
 * MainActivity's, and by send, which waits on the activity's requesting flag.
 */
package com.renmeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.EditText;

import com.paullipnyagov.dubsteplaunchpad24.R;
import com.renmeza.server.AppServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** What the app gets from its server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * Gives each test an empty root folder, which the server serves from.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppServer server;
	private Context ctx = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, so the URL is read from the server after start.
		server = new AppServer(tmp.getRoot(), 0, EnterPromoCodeActivity.INNER_TOKEN);
		server.start();
		// commit writes at once, so the URL is in place before any activity is built.
		prefs.edit().putString("server_url", server.getBaseUrl()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// MainActivity's start fetches the presets description; a failed fetch keeps the old one
	@Test
	public void startRefreshesPresetsDescription() throws Exception {
		// newFolder creates the nested folders, so the file is served under
		// presets/launchpad_android/launchpad_presets.txt.
		File served = new File(tmp.newFolder("presets", "launchpad_android"), "launchpad_presets.txt");
		// The fixture path is relative to the working directory the tests run in.
		Files.copy(new File("stubs/server_files/presets/launchpad_android/launchpad_presets.txt").toPath(), served.toPath());
		File local = new File(ctx.getFilesDir(), "presets_config");
		startMain();
		String text = Files.readString(served.toPath());
		// The local presets_config must match the served text exactly.
		assertEquals(text, Files.readString(local.toPath()));
		assertEquals("Test Tones", Tools.getJSONPresets(ctx).getJSONObject("2").getString("name"));
		// The same start is repeated after the delete, and it must leave the earlier local copy as
		// it was.
		served.delete(); // now a 404
		startMain();
		assertEquals(text, Files.readString(local.toPath()));
	}

	/** Starts MainActivity and waits for its fetch, which runs on AsyncTask's serial executor. */
	private static void startMain() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The serial executor runs its tasks one at a time in order, so this empty task finishes
		// only after the fetch queued before it.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		// Throws a TimeoutException if the fetch takes longer than 10 seconds.
		after.get(10, TimeUnit.SECONDS);
	}

	// The code reaches the server, a good answer adds the coins; each error status and a bad hash say so
	@Test
	public void promoCodeAddsCoinsAndShowsErrors() throws Exception {
		server.addPromoCode("GIFT", 150, true, 5, false);
		server.addPromoCode("GONE", 10, false, 0, false);
		server.addPromoCode("FANS", 10, false, 5, true);
		// The user starts with 20 coins, so the 150 from GIFT gives 170.
		prefs.edit().putInt("coins", 20).commit();
		// a device answers Settings.System's ANDROID_ID from Settings.Secure; Robolectric has none
		Settings.System.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.enterPromoCode();
		IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals("device1", request.intent.getStringExtra("userId"));
		// The promo activity is built from the intent MenuActivity started, so it has the userId
		// extra.
		EnterPromoCodeActivity promo = Robolectric.buildActivity(EnterPromoCodeActivity.class, request.intent).setup().get();
		send(promo, "GIFT");
		assertEquals(Activity.RESULT_OK, shadowOf(promo).getResultCode());
		Intent result = shadowOf(promo).getResultIntent();
		assertEquals(150, result.getIntExtra("coinsAmount", 0));
		assertEquals("1", result.getStringExtra("removeAds"));
		// Hands the result back to MenuActivity as its activity result, which is what adds the
		// coins and the ads flag.
		shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals(170, prefs.getInt("coins", 0));
		assertTrue(prefs.getBoolean("ads_removed", false));

		// A fresh activity on the same intent is used for the error cases.
		promo = Robolectric.buildActivity(EnterPromoCodeActivity.class, request.intent).setup().get();
		// toasts and codes are parallel arrays: a second GIFT has already been used by this user,
		// GONE is fully used and NONE was never added.
		int[] toasts = { R.string.STATUS_PROMO_CODE_WAS_USED_BY_USER, R.string.STATUS_PROMO_CODE_IS_FULLY_USED, R.string.STATUS_PROMO_CODE_DOESNT_EXIST };
		String[] codes = { "GIFT", "GONE", "NONE" };
		for (int i = 0; i < 3; i++) {
			send(promo, codes[i]);
			// The code is the assertion message, so a failure names the code that failed.
			assertEquals(codes[i], ctx.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		send(promo, "FANS");
		// FANS gives no toast: it starts another activity with the message as an extra.
		assertEquals(ctx.getString(R.string.STATUS_PROMO_CODE_FOR_LOGGED_IN_USER), shadowOf(promo).getNextStartedActivity().getStringExtra("message"));
		// no answer, then no connection
		prefs.edit().putString("server_url", "http://127.0.0.1:1/").commit();
		// Nothing normally listens on port 1, so the connection fails.
		send(promo, "GIFT");
		assertEquals(ctx.getString(R.string.can_not_communicate_with_server), ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, the click must not start a request at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		// performClick is used here rather than send, because send expects requesting to become
		// true.
		promo.findViewById(R.id.buttonEnterCode).performClick();
		assertFalse(promo.requesting);
		assertEquals(ctx.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		// Restores the network so later steps can reach the fake server.
		shadowOf(cm).setActiveNetworkInfo(net);
		// an answer whose hash is not the server's
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", ex -> {
			byte[] body = "0##500##1##0123456789abcdef0123456789abcdef".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		fake.start();
		prefs.edit().putString("server_url", "http://127.0.0.1:" + fake.getAddress().getPort() + "/").commit();
		// The finally stops the fake server even when send fails or times out.
		try {
			send(promo, "GIFT");
		} finally {
			fake.stop(0);
		}
		assertEquals(ctx.getString(R.string.can_not_communicate_with_server), ShadowToast.getTextOfLatestToast());
		// A rejected answer leaves the result canceled and the activity open, so the user can try
		// again.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(promo).getResultCode());
		assertFalse(promo.isFinishing());
	}

	/**
	 * Asserts that the click started a request, then waits through PresetDownloadTest.waitFor
	 * until the request is over.
	 */
	private static void send(EnterPromoCodeActivity promo, String code) throws Exception {
		((EditText) promo.findViewById(R.id.editTextPromoCode)).setText(code);
		promo.findViewById(R.id.buttonEnterCode).performClick();
		assertTrue(promo.requesting);
		PresetDownloadTest.waitFor(() -> !promo.requesting);
	}
}
