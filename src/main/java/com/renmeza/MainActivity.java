/*
 * Runs the launchpad screen: it gathers the pads from the layout's rows, loads a preset's samples
 * and labels into them, and builds a Player whose tick lasts 60000/BPM ms. The Player calls tick()
 * each beat. tick() works through three shared lists (looped, ending and flickering pads), which
 * the pads fill and empty through the add/remove methods. It writes a pad's sound to the Player on
 * a sync or loop boundary. The preset must be loaded before createPlayer(), which reads its BPM
 * and sync time. onPause stops the Player, onResume restarts it, and onNewIntent rebuilds it when
 * the preset or tempo changed.
 */
package com.renmeza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jirbo.adcolony.AdColony;
import com.paullipnyagov.dubsteplaunchpad24.R;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launchpad screen: 20 pads that start their loops on sync boundaries of the Player's ticks.
 */
public class MainActivity extends Activity {

	public static String ADCOLONY_ZONE_ID = "vz00000000000000000000";
	private static final String ADCOLONY_APP_ID = "app0000000000000000000";
	private static final String TAPJOY_APP_ID = "00000000-0000-0000-0000-000000000000";
	private static final String TAPJOY_SECRET_KEY = "00000000000000000000";

	/**
	 * Passed both to each pad's setSample and to the Player, so the decoded samples and the output
	 * use one channel count and rate.
	 */
	private static final byte CHANNELS = 2;
	private static final int SAMPLE_RATE = 44100;

	/**
	 * Layout order: a pad's index here is also its preset slot and the pad number set in
	 * loadPreset.
	 */
	private ArrayList<Pad> pads = new ArrayList<Pad>();
	/**
	 * Holds both pads waiting for the next sync boundary (getPreparing true) and pads already
	 * looping; tick() tells them apart.
	 */
	private ArrayList<Pad> loopedPads = new ArrayList<Pad>();
	/**
	 * Pads whose pressed look blinks while they wait: tick() shows them pressed on even global
	 * ticks only.
	 */
	private ArrayList<Pad> flickeringPads = new ArrayList<Pad>();
	/**
	 * Pads told to stop: they keep sounding until their next loop tick, when tick() drops and
	 * resets them.
	 */
	private ArrayList<Pad> endingPads = new ArrayList<Pad>();

	private DrumpadLayout drumpadLayout;
	private LaunchpadPreset preset;
	private Player player;
	/**
	 * Tick length the current Player was built with; onNewIntent compares it to detect a tempo
	 * change.
	 */
	private float tickMillis;
	private long currentTick = 0;
	/**
	 * Guards drumpadLayout.appReady(true) so it runs once per activity, even across Player
	 * rebuilds.
	 */
	private boolean playerReady = false;
	/**
	 * Set by onPause so onResume restarts the Player only when it was stopped here.
	 */
	private boolean playerStopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ThisApplication app = (ThisApplication) getApplication();
		// the listener is kept by the application, so the SDKs are set up once per process
		if (app.getAdColonyListener() == null) {
			AdColony.configure(this, "version:1.0,store:google", ADCOLONY_APP_ID, ADCOLONY_ZONE_ID);
			ExtAdColonyV4VCListener listener = new ExtAdColonyV4VCListener();
			app.setAdColonyListener(listener);
			AdColony.addV4VCListener(listener);
			TapjoyConnect.requestTapjoyConnect(getApplicationContext(), TAPJOY_APP_ID, TAPJOY_SECRET_KEY);
		}
		if (Tools.isNetworkConnected(this))
			new DownloadPresetsConfigTask(getApplicationContext()).execute();

		// the pads are the children of the layout's five rows, in reading order
		drumpadLayout = (DrumpadLayout) findViewById(R.id.drumpadLayout);
		for (int row = 0; row < drumpadLayout.getChildCount(); row++) {
			ViewGroup rowView = (ViewGroup) drumpadLayout.getChildAt(row);
			for (int column = 0; column < rowView.getChildCount(); column++)
				pads.add((Pad) rowView.getChildAt(column));
		}
		drumpadLayout.setPads(pads);

		// createPlayer reads the preset's BPM and sync time, so the preset has to be in place
		// first.
		loadPendingPreset();
		createPlayer();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Pads and lists are cleared before any rebuild, so no pad refers to a sound of the old
		// Player.
		stopAllPads();
		// A pending preset id means a preset was chosen in the menu or downloaded while this
		// screen was away.
		boolean presetChanged = ((ThisApplication) getApplication()).getNewPresetId() != null;
		if (presetChanged)
			loadPendingPreset();
		// A new tempo shows up as a different tick length: a stored BPM of 200 gives 300 ms
		// against 428.57 ms at 140, so the Player is rebuilt.
		if (presetChanged || 60000f / getBPM() != tickMillis) {
			player.release();
			createPlayer();
			// the new Player has started itself
			playerStopped = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (playerStopped) {
			player.start();
			playerStopped = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// An ongoing take is ended as interrupted, and the record button label reset, before the
		// Player stops.
		if (player.isRecording()) {
			player.toggleRecord(Player.RECORD_EVENT_INTERRUPTED);
			recordStopped();
		}
		player.stop();
		playerStopped = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.release();
	}

	/**
	 * Loads the preset chosen in the menu or after a download, else the last opened one. A preset
	 * whose samples can't be loaded is replaced by the built-in one.
	 */
	private void loadPendingPreset() {
		ThisApplication app = (ThisApplication) getApplication();
		// A pending id is consumed here, so later calls fall back to the stored "cur_preset_id"
		// (default "1").
		String presetId = app.getNewPresetId();
		if (presetId != null)
			app.setNewPresetId(null);
		else
			presetId = getSharedPreferences("prefs", MODE_PRIVATE).getString("cur_preset_id", "1");

		if (!loadPreset(presetId)) {
			Tools.showPopupMessage(this, R.string.info, R.string.preset_load_error, -1, R.string.ok, -1, false, -1);
			loadPreset("1");
		}
	}

	private boolean loadPreset(String presetId) {
		// A null preset returns false before any pad is touched.
		preset = Tools.isPresetInternal(presetId) ? ((ThisApplication) getApplication()).createInternalPreset() : createDownloadedPreset(presetId);
		if (preset == null)
			return false;

		// Pad i takes preset slot i; a sample failure partway returns false with the earlier pads
		// already holding the new preset's data.
		for (int i = 0; i < pads.size(); i++) {
			Pad pad = pads.get(i);
			int result;
			if (preset.isUsingInternalSamples())
				result = pad.setSample(this, preset.getSample(i), CHANNELS, SAMPLE_RATE);
			else
				result = pad.setSample(this, preset.getSamplePath(i), CHANNELS, SAMPLE_RATE);
			if (result == -1 || result == 84375)
				return false;

			// The pad number is the channel index the Player uses in write and forceStopSound.
			pad.setPadNum(i);
			pad.setColor(preset.getColor(i));
			pad.setGroupName(preset.getSampleGroup(i));
			pad.setSoundName(preset.getSampleName(i));
			pad.setPadGroup(preset.getPadGroup(i));
			pad.setLoopTime(preset.getSampleLoopTime(i));
			pad.invalidate();
		}
		return true;
	}

	/**
	 * Builds a downloaded preset from its entry in the presets description; null when the entry
	 * is missing or incomplete.
	 */
	private LaunchpadPreset createDownloadedPreset(String presetId) {
		try {
			JSONObject jPresets = Tools.getJSONPresets(this);
			JSONObject jPreset = null;
			// Every entry is scanned; if two share the id, the last one wins.
			for (Iterator<String> keys = jPresets.keys(); keys.hasNext();) {
				JSONObject candidate = jPresets.getJSONObject(keys.next());
				if (presetId.equals(candidate.optString("id")))
					jPreset = candidate;
			}
			if (jPreset == null)
				return null;

			// The array needs an entry per pad: with fewer entries getJSONObject throws
			// JSONException, and the method returns null.
			JSONArray jFiles = jPreset.getJSONArray("files");
			int count = pads.size();
			String samplesDir = Tools.getSamplesDirectoryPath(this, presetId);
			String[] samplePaths = new String[count];
			byte[] colors = new byte[count];
			int[] loopTimes = new int[count];
			String[] groupNames = new String[count];
			String[] soundNames = new String[count];
			byte[] padGroups = new byte[count];
			for (int i = 0; i < count; i++) {
				JSONObject jFile = jFiles.getJSONObject(i);
				samplePaths[i] = samplesDir + jFile.getString("filename");
				colors[i] = Tools.getColorCode(jFile.getString("color"));
				loopTimes[i] = jFile.getInt("loopTime");
				groupNames[i] = jFile.getString("groupName");
				soundNames[i] = jFile.getString("soundName");
				// Group and BPM are narrowed by cast, to byte here and to short below.
				padGroups[i] = (byte) jFile.getInt("padGroup");
			}
			return new LaunchpadPreset(jPreset.getString("name"), samplePaths, colors, loopTimes, groupNames, soundNames,
					padGroups, jPreset.getInt("syncTime"), (short) jPreset.getInt("BPM"));
		} catch (JSONException e) {
			return null;
		} catch (NullPointerException e) {
			//no presets description
			return null;
		}
	}

	private int getBPM() {
		// A stored "BPM" preference overrides the preset; the preset's tempo is only the default,
		// e.g. 140 when nothing is stored.
		return getSharedPreferences("prefs", MODE_PRIVATE).getInt("BPM", preset.getBPM());
	}

	// one tick is one beat
	private void createPlayer() {
		// At 140 BPM a tick is 60000/140 ≈ 428.57 ms; at 200 BPM it is 300 ms.
		tickMillis = 60000f / getBPM();
		player = new Player(pads.size(), tickMillis, this, preset.getPresetSyncTime(), CHANNELS, SAMPLE_RATE);
	}

	/**
	 * After this, all pads are reset and silenced and all three lists are empty, so tick() has
	 * nothing to write.
	 */
	private void stopAllPads() {
		for (Pad pad : pads) {
			pad.resetStats();
			player.forceStopSound(pad.getPadNum());
		}
		loopedPads.clear();
		flickeringPads.clear();
		endingPads.clear();
	}

	/**
	 * Called by the Player each tick. syncTick counts 1..syncTime, and looped pads start only when
	 * it is 1.
	 */
	public void tick(int globalTick, int syncTick) {
		currentTick = globalTick;

		// The loop runs over a copy because starting a pad removes other pads of its group from
		// loopedPads. The contains check skips pads removed earlier in the same tick.
		for (Pad pad : new ArrayList<Pad>(loopedPads)) {
			if (!loopedPads.contains(pad))
				continue;
			if (pad.getPreparing()) {
				if (syncTick != 1)
					continue;
				// one loop plays per pad group: the group's playing and ending pads stop
				ArrayList<Pad> sounding = new ArrayList<Pad>(loopedPads);
				sounding.addAll(endingPads);
				for (Pad other : sounding) {
					// Other waiting pads of the same group are left alone: only playing or ending
					// ones stop.
					if (other != pad && !other.getPreparing() && other.getPadGroup() == pad.getPadGroup()) {
						player.forceStopSound(other.getPadNum());
						other.resetStats();
						loopedPads.remove(other);
						endingPads.remove(other);
						flickeringPads.remove(other);
					}
				}
				// The loop's end is counted from the start tick: starting at global 5 with loop
				// time 8 gives the next write at 13.
				player.write(pad.getSoundArray(), pad.getPadNum());
				pad.setPreparing(false);
				flickeringPads.remove(pad);
				pad.setNextLoopTimeTick(globalTick + pad.getLoopTime());
				pad.setPressed(true);
			} else if (pad.getNextLoopTimeTick() <= globalTick) {
				player.write(pad.getSoundArray(), pad.getPadNum());
				// Advancing from the previous loop tick rather than from globalTick keeps the pad
				// on its grid: 5, 13, 21.
				pad.setNextLoopTimeTick((int) pad.getNextLoopTimeTick() + pad.getLoopTime());
			}
		}

		// an ending pad stops at its loop end
		for (Pad pad : new ArrayList<Pad>(endingPads)) {
			// An ending pad is in endingPads, not loopedPads, so it is no longer rewritten and
			// just falls off here.
			if (pad.getNextLoopTimeTick() <= globalTick) {
				endingPads.remove(pad);
				flickeringPads.remove(pad);
				pad.resetStats();
			}
		}

		for (Pad pad : flickeringPads)
			pad.setPressed(globalTick % 2 == 0);
	}

	public void startPadAtTick(int padNum, int tick) {
		Pad pad = pads.get(padNum);
		// Only marks the pad's start tick and resets its progress bar to 0.
		pad.playbackWillStartAtTick(tick);
		pad.setProgress(0);
	}

	public void forceStopPad(int padNum) {
		player.forceStopSound(padNum);
	}

	public long getCurrentTick() {
		return currentTick;
	}

	public void playerInitialized() {
		if (!playerReady) {
			playerReady = true;
			drumpadLayout.appReady(true);
		}
	}

	// the Player's watchdog calls this when the audio device stopped answering
	public void reinitializePlayer() {
		// The old Player is released and a new one built from the current BPM before stopAllPads,
		// so forceStopSound goes to the new Player and the pads match its empty state.
		player.release();
		createPlayer();
		stopAllPads();
	}

	public void recordStopped() {
		((Button) findViewById(R.id.buttonRecord)).setText(R.string.record);
	}

	public void addLoopedPad(Pad pad) {
		loopedPads.add(pad);
	}

	public void removeLoopedPad(Pad pad) {
		loopedPads.remove(pad);
	}

	public void addFlickeringPad(Pad pad) {
		flickeringPads.add(pad);
	}

	public void removeFlickeringPad(Pad pad) {
		flickeringPads.remove(pad);
	}

	public void addEndingPad(Pad pad) {
		endingPads.add(pad);
	}

	public void removeEndingPad(Pad pad) {
		endingPads.remove(pad);
	}

	public void openMenu(View view) {
		openMenuScreen(MenuActivity.TYPE_MAIN_MENU);
	}

	// the tempo screen opens at the tempo played
	public void openTempo(View view) {
		// Stores the tempo being played, possibly the preset's default, so the tempo screen starts
		// from it.
		getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt("BPM", getBPM()).commit();
		openMenuScreen(MenuActivity.TYPE_TEMPO);
	}

	private void openMenuScreen(byte type) {
		Intent intent = new Intent(this, MenuActivity.class);
		// MenuActivity reads this byte extra to choose its screen.
		intent.putExtra("type", type);
		startActivity(intent);
	}

	public void toggleRecord(View view) {
		// The label follows isRecording after the toggle, so a take that fails to start leaves it
		// reading "record".
		player.toggleRecord(Player.RECORD_EVENT_NO_EVENT);
		((Button) view).setText(player.isRecording() ? R.string.stop_recording : R.string.record);
	}
}
