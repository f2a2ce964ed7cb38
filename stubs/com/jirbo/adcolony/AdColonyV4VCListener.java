/* Stand-in for AdColony's AdColonyV4VCListener: told of each reward. */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
