/*
 * Abstract fragment that runs a two-stage Facebook sign-in for subclasses. authorizeFacebook asks
 * the shared client to authorize under request code 123, and the activity result comes back
 * through onActivityResult into the client's authorizeCallback. On success the authorize listener
 * shows a loading dialog and asks the client to fill a fresh User. When that load finishes, the
 * dialog is dismissed and the subclass's onFacebookAuthorized receives the user and the client's
 * token. Failures at either stage are logged and shown as short toasts, and the two listeners
 * share mLoadingDialog: the first sets it and the second dismisses and clears it.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.b2.livewants.data.FacebookClient;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.util.UiHelper;
import com.flurry.android.FlurryAgent;

public abstract class FacebookAuthorizeFragment extends Fragment {

	private static final String TAG = FacebookAuthorizeFragment.class.getSimpleName();
	private Activity mActivity;
	private ProgressDialog mLoadingDialog;
	private FacebookClient mFacebookClient;

	private static final int REQUEST_FB_AUTHORIZE = 123;

	/**
	 * Lazily fetched from mActivity, so it must not be called before onAttach has stored the
	 * activity, or the client gets a null context.
	 */
	private FacebookClient getFacebookClient() {
		if (mFacebookClient == null) {
			mFacebookClient = FacebookClient.getInstance(mActivity);
		}
		return mFacebookClient;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start logs a page view and an event named after the concrete subclass, not this
		// base class.
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	/**
	 * Fires up an authorization request to Facebook.
	 * {@link #onFacebookAuthorized(User, String)} gets called when User has
	 * been successfully loaded.
	 */
	public void authorizeFacebook() {
		getFacebookClient().authorize(this, REQUEST_FB_AUTHORIZE, new OnFacebookAuthorizeListener(mActivity));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results carrying this fragment's own request code reach the client, so a
		// cancelled or failed authorization never reaches its callback from here.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_FB_AUTHORIZE) {
			getFacebookClient().authorizeCallback(mActivity, requestCode, resultCode, data);
		}
	}

	/**
	 * Called from onUserLoaded after the loading dialog is gone, with whatever token the client
	 * holds at that moment; it is package-private, so subclasses must live in this package.
	 */
	abstract void onFacebookAuthorized(User user, String fbToken);

	private class OnFacebookAuthorizeListener implements FacebookClient.OnAuthorizeListener {
		private Activity mParentActivity;

		public OnFacebookAuthorizeListener(Activity parentActivity) {
			mParentActivity = parentActivity;
		}

		@Override
		public void onAuthorizeSuccess() {
			// logged in to Facebook
			// now load the user's info
			mLoadingDialog = UiHelper.createProgressDialog(mParentActivity, "Loading userdata", "Please wait...");
			// Kept in the shared field so the user-load listener can dismiss it when loading ends,
			// whether it succeeds or fails.
			mLoadingDialog.show();
			// An empty User is handed to the client to fill, and the filled user is what
			// onUserLoaded receives.
			User tmpUser = new User();
			getFacebookClient().loadUserInfo(tmpUser, new OnFacebookUserLoadedListener(mParentActivity));
		}

		@Override
		public void onAuthorizeFacebookError(final Exception e) {
			Log.e(TAG, "OnFacebookAuthorizeListener ... onAuthorizeFacebookError()", e);
			// Posted through runOnUiThread so the toast is shown on the UI thread whatever thread
			// delivers the callback.
			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mParentActivity, "Facebook Error:\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onAuthorizeError(final Throwable error) {
			Log.e(TAG, "OnFacebookAuthorizeListener ... onAuthorizeError()", error);
			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mParentActivity, "Error:\n" + error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onAuthorizeCancelled() {
			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Cancellation only shows a toast and, unlike the error callbacks, logs
					// nothing.
					Toast.makeText(mParentActivity, "Cancelled", Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	private class OnFacebookUserLoadedListener implements FacebookClient.OnUserLoadedListener {

		private Activity mParentActivity;

		public OnFacebookUserLoadedListener(Activity mParentActivity) {
			this.mParentActivity = mParentActivity;
		}

		@Override
		public void onUserLoaded(User user) {
			// A failed dismiss is caught and logged so that the field is still cleared and the
			// subclass is still notified.
			try {
				mLoadingDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Could not dismiss dialog.", e);
			}
			mLoadingDialog = null;
			onFacebookAuthorized(user, getFacebookClient().getToken());
		}

		@Override
		public void onUserLoadError(final Exception exception) {
			Log.e(TAG, "OnFacebookUserLoadedListener ... onUserLoadError()", exception);
			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The error paths dismiss and clear the dialog on the UI thread before showing
					// the exception message.
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
					Toast.makeText(mParentActivity, exception.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});

		}

		@Override
		public void onUserLoadFacebookError(final Exception exception) {
			Log.e(TAG, "OnFacebookUserLoadedListener ... onUserLoadFacebookError()", exception);
			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
					Toast.makeText(mParentActivity, exception.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

	}
}
