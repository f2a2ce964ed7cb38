/* Stand-in for the Facebook SDK's Session: no real sign-in; only a user set for tests signs in. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
	private static String signInUser;
	private static Session activeSession;
	private boolean opened;
	String userId;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** For tests: the user who signs in on the next openActiveSession; null makes sign-in fail. */
	public static void setSignInUser(String userId) {
		signInUser = userId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		if (signInUser != null) {
			session.userId = signInUser;
			session.opened = true;
			activeSession = session;
			callback.call(session, SessionState.OPENED, null);
		} else {
			callback.call(session, SessionState.CLOSED_LOGIN_FAILED, new Exception("sign-in is not available"));
		}
		return session;
	}

	public boolean isOpened() {
		return opened;
	}

	public void closeAndClearTokenInformation() {
		opened = false;
		userId = null;
		activeSession = null;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
