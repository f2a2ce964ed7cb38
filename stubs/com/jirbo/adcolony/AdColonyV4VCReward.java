/* Stand-in for AdColony's AdColonyV4VCReward: whether the video was watched and its reward. */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
	private final boolean success;
	private final int amount;

	public AdColonyV4VCReward(boolean success, int amount) {
		this.success = success;
		this.amount = amount;
	}

	public boolean success() {
		return success;
	}

	public int amount() {
		return amount;
	}
}
