/*
 * Parses a JSON reply into a code, a status and an optional error info, then reads either an offer
 * or a list of conditions depending on the status. All parsing happens in the constructor, and the
 * getters and has-checks only read what it filled in.
 */
package com.batch.android.c.a;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class a extends e {
	private String a;
	private com.batch.android.a.c b;
	private CodeErrorInfo c;
	private Offer d;
	private List<com.batch.android.a.d> e = new ArrayList<com.batch.android.a.d>(0);
	
	public a(Context context, JSONObject json) throws JSONException {
		super(context, com.batch.android.c.e.CODE, json);
		
		// A missing or JSON-null code is rejected before any other field is read.
		if (!json.has("code") || json.isNull("code")) {
			throw new JSONException("code is missing");
		}
		
		this.a = json.getString("code");		
		this.b = com.batch.android.a.c.a(json.getString("status"));
		this.c = b(json);
		
		// This check must come before the switch, because switching on a null enum throws
		// NullPointerException.
		if (b == null) {
			throw new JSONException("Unable to retrieve status value from json");
		}
		
		// Only SUCCESS reads an offer and only CONDITIONAL reads conditions; other statuses leave
		// the offer null and the list empty.
		switch (b) {
			case SUCCESS:
				this.c(json);
				break;
				
			case CONDITIONAL:
				this.d(json);
				break;
		}
	}
	
	public String a() {
		return a;
	}
	
	public com.batch.android.a.c b() {
		return b;
	}
	
	public boolean c() {
		return c != null;
	}
	
	public CodeErrorInfo d() {
		return c;
	}
	
	public Offer e() {
		return d;
	}
	
	public boolean f() {
		return d != null;
	}
	
	public List<com.batch.android.a.d> g() {
		return e;
	}
	
	public boolean h() {
		return !e.isEmpty();
	}
	
	private void c(JSONObject json) throws JSONException {
		d = a(json.getJSONObject("offer"));
	}
	
	private void d(JSONObject json) throws JSONException {
		List<com.batch.android.a.d> conds = a(json.getJSONArray("conds"));
		e.addAll(conds);
	}
}
