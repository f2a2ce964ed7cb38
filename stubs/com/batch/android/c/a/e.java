/* Stand-in for part of the Batch SDK, which isn't served: the base of its server answers, reading the parts they share. */
package com.batch.android.c.a;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class e {
	private final Context context;
	private final com.batch.android.c.e type;
	private final JSONObject json;

	protected e(Context context, com.batch.android.c.e type, JSONObject json) {
		this.context = context;
		this.type = type;
		this.json = json;
	}

	/** The error info of an answer: its "error" object, or null when it has none. */
	protected CodeErrorInfo b(JSONObject json) throws JSONException {
		if (!json.has("error") || json.isNull("error")) {
			return null;
		}
		JSONObject error = json.getJSONObject("error");
		return new CodeErrorInfo(error.getString("type"), error.optString("message", null));
	}

	/** An offer object: its reference and the resources (name to quantity) it gives. */
	protected Offer a(JSONObject offer) throws JSONException {
		Offer result = new Offer(offer.getString("ref"));
		JSONObject resources = offer.optJSONObject("resources");
		if (resources != null) {
			JSONArray names = resources.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				String name = names.getString(i);
				result.getResources().put(name, resources.getInt(name));
			}
		}
		return result;
	}

	/** One condition per element of the array. */
	protected List<com.batch.android.a.d> a(JSONArray conditions) throws JSONException {
		List<com.batch.android.a.d> result = new ArrayList<com.batch.android.a.d>(conditions.length());
		for (int i = 0; i < conditions.length(); i++) {
			JSONObject condition = conditions.getJSONObject(i);
			result.add(new com.batch.android.a.d(condition.getString("type"), condition.optString("value", null)));
		}
		return result;
	}
}
