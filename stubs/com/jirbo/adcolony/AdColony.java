/* Stand-in for the AdColony SDK: no real videos; only an ad set ready for tests is shown. */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
	/** Reward amount of the ready ad, by zone id. */
	static final Map<String, Integer> readyAds = new LinkedHashMap<String, Integer>();
	static final List<AdColonyV4VCListener> listeners = new ArrayList<AdColonyV4VCListener>();

	/**
	 * Empty here; the SDK's configure sets up these zones.
	 */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		listeners.add(listener);
	}

	public static String statusForZone(String zoneId) {
		return readyAds.containsKey(zoneId) ? "active" : "off";
	}

	/** For tests: makes an ad ready in the zone, with the reward it gives. */
	public static void setAdReady(String zoneId, int rewardAmount) {
		readyAds.put(zoneId, rewardAmount);
	}
}
