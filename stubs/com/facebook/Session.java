// Stand-in for the Facebook SDK's Session: signing in to the stand-in Facebook account. Opening
// stands for the user approving the login: the session opens at once with the permissions asked
// and a new access token; its callbacks are called afterwards on the main thread, as after a login
// screen.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	private static Session sActiveSession;

	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private final List<String> mPermissions = new ArrayList<String>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	/**
	 * The context is ignored: unlike the SDK, no cached token is loaded, so a new session always
	 * starts CREATED.
	 */
	public Session(Context ctx) {
	}

	public static synchronized Session getActiveSession() {
		return sActiveSession;
	}

	public static synchronized void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		if (request.mCallback != null) {
			addCallback(request.mCallback);
		}
		mPermissions.addAll(request.mPermissions);
		mAccessToken = UUID.randomUUID().toString();
		setState(SessionState.OPENED);
	}

	/**
	 * Unlike the SDK, no dialog is shown and every permission asked for is granted at once.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		grant(request.mPermissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request.mPermissions);
	}

	private void grant(List<String> permissions) {
		for (String p : permissions) {
			if (!mPermissions.contains(p)) {
				mPermissions.add(p);
			}
		}
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		// the login has no screen of its own here, so there is no result to take
	}

	public void closeAndClearTokenInformation() {
		mPermissions.clear();
		mAccessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(final SessionState state) {
		mState = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				List<StatusCallback> callbacks;
				synchronized (Session.this) {
					callbacks = new ArrayList<StatusCallback>(mCallbacks);
				}
				for (StatusCallback c : callbacks) {
					c.call(Session.this, state, null);
				}
			}
		});
	}

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback mCallback;
		private List<String> mPermissions = new ArrayList<String>();

		public OpenRequest(Fragment fragment) {
		}

		public void setCallback(StatusCallback callback) {
			mCallback = callback;
		}

		public void setPermissions(List<String> permissions) {
			mPermissions = permissions;
		}

		/**
		 * The request code is ignored.
		 */
		public void setRequestCode(int requestCode) {
		}
	}

	public static class NewPermissionsRequest {

		private final List<String> mPermissions;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			mPermissions = permissions;
		}

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}
}
