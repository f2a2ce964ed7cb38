/*
 * Robolectric tests of downloading a preset from the presets list, checking it and opening it on
 * the launchpad. A local AppServer serves a copy of the stub zip from a temporary folder. setUp
 * rewrites the stub presets description so each mirror list holds a path the server lacks, then
 * the live server, and so the version is 3. It writes that description both on the server and in
 * the app's files, points the "server_url" preference at the server, mounts external storage and
 * starts the MainActivity that firstPad later feeds intents to. clickTestTones builds a fresh menu
 * on every call, so each click sees the current files and storage state, and waitFor is shared
 * with the menu tests.
 */
package com.renmeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.paullipnyagov.dubsteplaunchpad24.R;
import com.renmeza.server.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A downloadable preset ("Test Tones", id 2, version 3) from the presets list. */
@RunWith(RobolectricTestRunner.class)
public class PresetDownloadTest {
	/**
	 * Each test gets its own server root, so deleting preset2.zip in one test leaves the others'
	 * copy in place.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppServer server;
	private Context ctx = RuntimeEnvironment.getApplication();
	private File samplesDir;
	/**
	 * Kept as a controller so firstPad can hand intents to this same running launchpad.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		// dir copies the stub's folder layout under the temporary root, and only preset2.zip is
		// copied into it, so the served tree holds the zip and the description written below.
		File dir = tmp.newFolder("presets", "launchpad_android"), stub = new File("stubs/server_files/presets/launchpad_android");
		Files.copy(new File(stub, "preset2.zip").toPath(), new File(dir, "preset2.zip").toPath());
		server = new AppServer(tmp.getRoot(), 0, EnterPromoCodeActivity.INNER_TOKEN);
		server.start();
		// The first replace puts a mirror at "none/preset2.zip", a path the server has no file
		// for, in front of every URL on the stub's fixed host and port, and moves those URLs to
		// the live server; the second replace turns version 1 into 3.
		String url = server.getBaseUrl(), json = Files.readString(new File(stub, "launchpad_presets.txt").toPath())
				.replace("\"http://127.0.0.1:18024/", "\"" + url + "none/preset2.zip\", \"" + url).replace("\"version\": \"1\"", "\"version\": \"3\"");
		// the same description on the server and in the app, so MainActivity's refresh changes nothing
		Files.writeString(new File(dir, "launchpad_presets.txt").toPath(), json);
		Files.writeString(new File(ctx.getFilesDir(), "presets_config").toPath(), json);
		ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every marker, version and wav check in the tests goes through this folder for preset
		// "2".
		samplesDir = new File(Tools.getSamplesDirectoryPath(ctx, "2"));
		main = Robolectric.buildActivity(MainActivity.class).setup(); // the launchpad under the menu
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// The 404 mirror is skipped, the zip of the second is extracted, versioned, marked, and the preset opens
	@Test
	public void downloadsFromFirstWorkingMirrorAndOpensPreset() throws Exception {
		Intent started = clickTestTones();
		assertEquals(LoadingPresetPopup.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getStringArrayExtra("presetUrl").length);
		LoadingPresetPopup popup = Robolectric.buildActivity(LoadingPresetPopup.class, started).setup().get();
		Intent[] next = new Intent[1];
		// A one-element array lets the lambda keep the intent it polled; the loop ends once the
		// popup, after downloading and extracting, starts MainActivity.
		waitFor(() -> (next[0] = shadowOf(popup).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(20, samplesDir.list((d, n) -> n.endsWith(".wav")).length);
		// One file's exact length shows the sample arrived whole, not cut short.
		assertEquals(44144, new File(samplesDir, "test_lead_04.wav").length());
		assertTrue(new File(samplesDir, "preset_downloaded").exists() && !new File(samplesDir, "preset.zip").exists());
		assertEquals("3", Files.readString(new File(samplesDir, "version").toPath()));
		assertEquals("Tone Drums 01", firstPad(next[0]).soundName);
	}

	// All files there opens the preset; a missing file removes the marker and downloads again
	@Test
	public void opensCheckedPresetAndRedownloadsBrokenOne() throws Exception {
		samplesDir.mkdirs();
		// The file names come from the description the app itself reads, so one 48-byte file for
		// each of the 20 entries makes the folder complete without a download.
		JSONArray files = Tools.getJSONPresets(ctx).getJSONObject("2").getJSONArray("files");
		for (int i = 0; i < 20; i++)
			Files.write(new File(samplesDir, files.getJSONObject(i).getString("filename")).toPath(), new byte[48]);
		Path version = new File(samplesDir, "version").toPath();
		// Version "2" is older than the description's 3, so the click still goes to the loader and
		// passes presetVersion 3.
		Files.writeString(version, "2");
		Intent outdated = clickTestTones();
		assertEquals(LoadingPresetPopup.class.getName(), outdated.getComponent().getClassName());
		assertEquals("3", outdated.getStringExtra("presetVersion"));
		// With the version matching and the marker present, the click opens MainActivity directly
		// and stores "2" as the current preset.
		Files.writeString(version, "3");
		File marker = new File(samplesDir, "preset_downloaded");
		marker.createNewFile();
		Intent started = clickTestTones();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("2", ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("cur_preset_id", null));
		Pad pad = firstPad(started);
		assertEquals("DRUMS", pad.groupName);
		assertEquals("Tone Drums 01", pad.soundName);

		// a file lost later: the next start shows an error and the built-in preset
		new File(samplesDir, "test_bass_03.wav").delete();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ctx.getString(R.string.preset_load_error), shadowOf(next).getNextStartedActivity().getStringExtra("message"));
		assertEquals("FDS Drum 01", ((Pad) ((ViewGroup) ((ViewGroup) next.findViewById(R.id.drumpadLayout)).getChildAt(0)).getChildAt(0)).soundName);
		started = clickTestTones();
		assertEquals(LoadingPresetPopup.class.getName(), started.getComponent().getClassName());
		assertFalse(marker.exists());
		assertEquals(ctx.getString(R.string.preset_corrupted_redownloading), ShadowToast.getTextOfLatestToast());
		// on read-only storage a dialog over the list says it can't be downloaded again
		marker.createNewFile();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertNull(clickTestTones());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's context is a wrapper, and unwrapping it shows the dialog was raised on the
		// menu.
		assertTrue(((ContextWrapper) dialog.getContext()).getBaseContext() instanceof MenuActivity);
		assertEquals(ctx.getString(R.string.preset_corrupted_sd_cart_not_writable), shadowOf(dialog).getMessage().toString());
		// With storage removed, no dialog is raised: only a toast, and nothing is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(clickTestTones());
		assertEquals(ctx.getString(R.string.sd_card_not_available), ShadowToast.getTextOfLatestToast());
	}

	// A whole zip left by an interrupted run is extracted without a download, skipping
	// entries that point outside the folder; when no mirror gives the zip, a toast says so
	@Test
	public void resumesExtractionAndReportsFailedMirrors() throws Exception {
		samplesDir.mkdirs();
		// One ordinary entry and one whose name climbs out with "../"; together with the
		// preset_need_to_extract marker this looks like a run that stopped after the download.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(samplesDir, "preset.zip")))) {
			for (String name : new String[] { "a.wav", "../outside.wav" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(new byte[48]);
			}
		}
		File extractMark = new File(samplesDir, "preset_need_to_extract");
		extractMark.createNewFile();
		LoadingPresetPopup popup = Robolectric.buildActivity(LoadingPresetPopup.class, clickTestTones()).setup().get();
		waitFor(() -> shadowOf(popup).getNextStartedActivity() != null);
		assertArrayEquals(new String[] { "a.wav" }, samplesDir.list((d, n) -> n.endsWith(".wav")));
		// The "../" entry must not land beside the samples folder.
		assertFalse(new File(samplesDir.getParentFile(), "outside.wav").exists());
		assertTrue(new File(samplesDir, "preset_downloaded").exists() && !extractMark.exists());

		// With the served zip gone, both mirrors fail for the next download.
		new File(tmp.getRoot(), "presets/launchpad_android/preset2.zip").delete();
		LoadingPresetPopup failed = Robolectric.buildActivity(LoadingPresetPopup.class, clickTestTones()).setup().get();
		// On failure the popup finishes itself; the toast and the missing partial preset.zip are
		// then checked.
		waitFor(failed::isFinishing);
		assertEquals(ctx.getString(R.string.problem_during_download), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(samplesDir, "preset.zip").exists());
	}

	/** Clicks "Test Tones" in a fresh presets list and returns the activity it started. */
	private Intent clickTestTones() {
		ListView list = menuList((byte) 1);
		// Checking the name first makes a reordered description fail here rather than click
		// another preset.
		assertEquals("Test Tones", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The cast holds because the list was inflated inside the menu activity, so its context is
		// that activity.
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	/** The list of a fresh MenuActivity of that type. */
	static ListView menuList(byte type) {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("type", type)).setup().get();
		// Idling first lets the fragment fill its list before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListLoadFragment) menu.getSupportFragmentManager().findFragmentById(R.id.menuContainer)).getListView();
	}

	/** Hands the intent to the running launchpad, as its single-top start does, and returns its first pad. */
	private Pad firstPad(Intent intent) {
		// The launchpad reads the preset from the new intent; the first pad is the first child of
		// the first row in drumpadLayout.
		main.newIntent(intent);
		return (Pad) ((ViewGroup) ((ViewGroup) main.get().findViewById(R.id.drumpadLayout)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * Polls the condition every 10 ms for up to 10 seconds and fails with "timed out" after that;
	 * each round idles the main looper so callbacks posted by background work run before the next
	 * check.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
