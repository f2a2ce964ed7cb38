/* Stand-in for Tapjoy's TapjoySpendPointsNotifier: told whether points were spent. */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int leftPoints);

	void getSpendPointsResponseFailed(String error);
}
