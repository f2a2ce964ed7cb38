/* Stand-in for the store's in-app billing: product details from products.json beside it; every purchase is unpaid unless a test's own call says otherwise. */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Billing {
	private static boolean purchasesPaid;

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(String productId, boolean paid);
	}

	public Billing(Context context) {
	}

	/** For tests: whether the purchases that follow are paid. */
	public static void setPurchasesPaid(boolean paid) {
		purchasesPaid = paid;
	}

	/** The details (productId, description, price) as JSON strings of the products asked for that the store knows. */
	public ArrayList<String> getSkuDetails(ArrayList<String> productIds) {
		ArrayList<String> details = new ArrayList<String>();
		try (InputStream in = Billing.class.getResourceAsStream("products.json")) {
			JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				if (productIds.contains(product.getString("productId"))) {
					details.add(product.toString());
				}
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		return details;
	}

	public void launchPurchaseFlow(Activity activity, String productId, int requestCode, OnPurchaseFinishedListener listener) {
		listener.onPurchaseFinished(productId, purchasesPaid);
	}
}
