/* Stand-in for Tapjoy's TapjoyNotifier: told of the points balance. */
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
