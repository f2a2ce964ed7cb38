/* Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that send nothing. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker();
	}
}
