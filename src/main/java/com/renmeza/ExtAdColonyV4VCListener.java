/*
 * Credits coins to the menu activity when a rewarded ad reports success and shows a congratulation
 * for the same amount; setMenuActivity must be called before any reward arrives.
 */
package com.renmeza;

import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

public class ExtAdColonyV4VCListener implements AdColonyV4VCListener {
	
	private MenuActivity menuActivity;
	
	public void setMenuActivity(MenuActivity menuActivity){
		this.menuActivity = menuActivity;
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		if (reward.success()) {
			menuActivity.addCoins(reward.amount(), false, false);
			menuActivity.showCoinsRewardCongrats(reward.amount());
		}
	}

}
