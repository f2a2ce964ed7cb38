/* Stand-in for AdColony's AdColonyV4VCAd: showing uses up a ready ad and hands its reward to the listeners. */
package com.jirbo.adcolony;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class AdColonyV4VCAd {
	public AdColonyV4VCAd() {
	}

	public void show() {
		Iterator<Map.Entry<String, Integer>> ads = AdColony.readyAds.entrySet().iterator();
		if (!ads.hasNext()) {
			return;
		}
		AdColonyV4VCReward reward = new AdColonyV4VCReward(true, ads.next().getValue());
		ads.remove();
		for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(AdColony.listeners)) {
			listener.onAdColonyV4VCReward(reward);
		}
	}
}
