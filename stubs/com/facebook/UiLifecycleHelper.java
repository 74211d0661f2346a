// Stand-in for the Facebook SDK's UiLifecycleHelper: gives the activity an active Session and lets
// its StatusCallback hear the session's changes while it is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(mActivity));
		}
	}

	public void onResume() {
		Session.getActiveSession().addCallback(mCallback);
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(mCallback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
	}

	/**
	 * Saves nothing, unlike the SDK, which saves the session here.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
