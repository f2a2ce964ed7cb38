/* Stand-in for the Facebook SDK's SessionState: the states the stand-in Session reports. */
package com.facebook;

public enum SessionState {
	OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
