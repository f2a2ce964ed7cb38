/*
 * Builds objects of class a from JSON texts with a Robolectric application context. It asserts
 * what their accessors return, and that three malformed texts make the constructor throw
 * JSONException.
 */
package com.batch.android.c.a;

import static org.junit.Assert.*;

import android.content.Context;

import com.batch.android.a.c;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Batch code answer, com.batch.android.c.a.a. */
@RunWith(RobolectricTestRunner.class)
public class CodeAnswerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	// A success carries its offer, a conditional answer its conditions, any answer its error info
	@Test
	public void readsOfferConditionsAndError() throws Exception {
		// org.json reads these texts leniently, accepting unquoted keys and single-quoted strings.
		a ok = new a(ctx, new JSONObject("{code: 'C1', status: 'SUCCESS', offer: {ref: 'pack', resources: {coins: 50}}}"));
		assertEquals("C1", ok.a());
		assertEquals(c.SUCCESS, ok.b());
		assertTrue(ok.f() && !ok.h() && !ok.c());
		assertEquals("pack", ok.e().getReference());
		assertEquals(Integer.valueOf(50), ok.e().getResources().get("coins"));

		// The status here is lowercase, yet CONDITIONAL is expected.
		a cond = new a(ctx, new JSONObject("{code: 'C2', status: 'conditional', conds: [{type: 'level', value: '3'}]}"));
		assertEquals(c.CONDITIONAL, cond.b());
		assertTrue(cond.h() && !cond.f());
		assertEquals("level", cond.g().get(0).getType());
		assertEquals("3", cond.g().get(0).getValue());

		a bad = new a(ctx, new JSONObject("{code: 'C3', status: 'EXPIRED', error: {type: 'expired', message: 'too late'}}"));
		assertEquals(c.EXPIRED, bad.b());
		assertTrue(bad.c() && !bad.f() && !bad.h());
		assertEquals("expired", bad.d().getType());
		assertEquals("too late", bad.d().getMessage());
	}

	// An answer without a code or with an unknown status is refused
	@Test
	public void refusesMissingCodeOrUnknownStatus() throws Exception {
		// The texts have no code, a JSON null code, and a status that is none of the expected
		// ones.
		for (String json : new String[] { "{status: 'SUCCESS', offer: {ref: 'p'}}", "{code: null, status: 'SUCCESS', offer: {ref: 'p'}}", "{code: 'C4', status: 'LOST'}" }) {
			try {
				new a(ctx, new JSONObject(json));
				fail(json);
			} catch (JSONException expected) {
			}
		}
	}
}
