/* Stand-in for the Facebook SDK's Request: answers the "me" request from the stand-in Session, no web call. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	/**
	 * Unlike the SDK's callback, which also gets the Response, this one gets only the user.
	 */
	public interface GraphUserCallback {
		void onCompleted(GraphUser user);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		final String id = session != null && session.isOpened() ? session.userId : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GraphUser user = null;
				if (id != null) {
					user = new GraphUser() {
						public String getId() {
							return id;
						}
					};
				}
				callback.onCompleted(user);
			}
		});
	}
}
