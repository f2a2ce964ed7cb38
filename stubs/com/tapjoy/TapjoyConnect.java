/* Stand-in for Tapjoy's offerwall SDK: no web calls; a points balance that only a test's own call sets. */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect {
	static final String CURRENCY = "points";
	private static TapjoyConnect instance;
	private int points;
	private TapjoyViewNotifier viewNotifier;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The appId and secretKey are ignored in this stub, unlike Tapjoy, which uses them to connect
	 * to its service.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	/** For tests: the points the user has earned on the offerwall. */
	public void setTapPoints(int points) {
		this.points = points;
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	public void getTapPoints(final TapjoyNotifier notifier) {
		final int total = points;
		handler.post(new Runnable() {
			public void run() {
				notifier.getUpdatePoints(CURRENCY, total);
			}
		});
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
		final boolean enough = amount <= points;
		if (enough) {
			points -= amount;
		}
		final int left = points;
		handler.post(new Runnable() {
			public void run() {
				if (enough) {
					notifier.getSpendPointsResponse(CURRENCY, left);
				} else {
					notifier.getSpendPointsResponseFailed("not enough points");
				}
			}
		});
	}

	/** The offerwall opens and, as nothing can be done on it here, closes at once. */
	public void showOffers() {
		final TapjoyViewNotifier notifier = viewNotifier;
		if (notifier == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				notifier.viewWillOpen(0);
				notifier.viewDidOpen(0);
				notifier.viewWillClose(0);
				notifier.viewDidClose(0);
			}
		});
	}
}
