// Stand-in for the Facebook SDK's SessionState: the states the stand-in Session passes through.
package com.facebook;

public enum SessionState {
	/**
	 * No OPENING or CLOSED_LOGIN_FAILED, unlike the SDK.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
