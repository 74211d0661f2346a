/*
 * Entry screen that sends a logged-in user straight to MainScreenActivity, and otherwise hosts the
 * start, login, register and terms fragments in one container. onCreate first records content
 * shared into the app through ACTION_SEND, either an image URI or text, so that openHomeScreen can
 * pass it on as an extra. Fragments are stacked on the back stack, and onBackPressed finishes the
 * activity once only the first fragment is left. The fragments call back into showLoginScreen,
 * showRegisterScreen, onLoginDone and userUserDataDone, and the last two re-run the logged-in
 * check. Lifecycle calls are forwarded to the Facebook UiLifecycleHelper, and onStart and onStop
 * bracket a Flurry session.
 */
package com.b2.livewants.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.utils.Helper;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;

public class StartActivity extends FragmentActivity implements RegisterFragment.UserDataParent, Session.StatusCallback {

    private static final String TAG = StartActivity.class.getSimpleName();

    /**
     * Source of the stored User that openHomeScreenOnUserOk checks.
     */
    private DataStore mDataStore;
    /**
     * Receives every lifecycle callback below; it is built with this activity as its status
     * callback, so session changes arrive in call().
     */
    private UiLifecycleHelper mUiHelper;

    /**
     * Shared content from the launching intent. It is null when the intent was not an image or
     * text share, and openHomeScreen forwards at most one of the two values.
     */
    private Uri mImageUri;
    private String mStartData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataStore = DataStore.getInstance(this);
        mUiHelper = new UiLifecycleHelper(this, this);
        mUiHelper.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The type null check guards startsWith. Shares of any other type leave both fields null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                mImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else if (type.startsWith("text/")) {
                mStartData = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        // The layout is inflated only when staying here, since a logged-in user leaves for the
        // home screen and this activity finishes. Saved state brings its fragments back itself.
        if (!openHomeScreenOnUserOk()) {  // Go directly to the home screen if the user is already logged in
            setContentView(R.layout.simple_fragment_layout);
            if (savedInstanceState == null) {
                StartScreenFragment f = new StartScreenFragment();
                showFragment(f);
            }
        }
    }

    public void showFragment(Fragment fr) {
        Log.i(TAG, "Show fragment " + fr.toString());
        // add, not replace, keeps the earlier fragment underneath. Each call adds exactly one back
        // stack entry, which onBackPressed counts.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment, fr).addToBackStack(null).commit();
    }

    public void popTopFragment() {
        Log.i(TAG, "Pop fragment");
        // The pop runs synchronously, so the top fragment is gone by the time this returns.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onResume() {
        super.onResume();

        mUiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mUiHelper.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mUiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mUiHelper.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session with the key from Helper and counts this screen as a page
        // view; onStop ends the session.
        FlurryAgent.onStartSession(this, Helper.getFlurryKey(this));
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Returns true if the stored user is logged in and the home screen is opened.
     */
    private boolean openHomeScreenOnUserOk() {
        boolean res = false;
        // Returns false when there is no stored user or the user is not logged in. In that case
        // nothing happens and the caller stays on its current fragment.
        User user = mDataStore.getUser();
        if (user != null && user.isLoggenIn()) {
            // The user is handed to the LiveWantsServer singleton before leaving, so requests made
            // from the home screen carry it.
            LiveWantsServer.getInstance(this).setUser(user);
            openHomeScreen();
            res = true;
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // The start fragment is the first entry on the back stack. A count of 2 (start plus login)
        // pops back to the start screen, while a count of 1 finishes the activity instead of
        // leaving an empty container.
        if (fm.getBackStackEntryCount() > 1) {
            popTopFragment();
        } else {
            finish();
        }
    }

    private void openHomeScreen() {
        Intent intent = new Intent(this, MainScreenActivity.class);
        // A shared image takes precedence over shared text.
        if (mImageUri != null) {
            intent.putExtra(MainScreenActivity.EXTRA_IMAGE_URI, mImageUri);
        } else if (mStartData != null) {
            intent.putExtra(MainScreenActivity.EXTRA_START_DATA, mStartData);
        }
        startActivity(intent);
        // Finishing here keeps Back on the home screen from returning to this activity.
        finish();
    }

    public void onLoginDone() {
        // The result is ignored: if login did not leave a logged-in user, the current fragment
        // stays on screen.
        openHomeScreenOnUserOk();
    }

    public void showLoginScreen() {
        LoginFragment f = new LoginFragment();
        showFragment(f);
    }

    public void showRegisterScreen() {
        RegisterFragment f = new RegisterFragment();
        showFragment(f);
    }

    @Override
    public void userUserDataDone() {
        try {
            // Removes the top fragment before the logged-in check, so a user who is still not
            // logged in lands on the fragment beneath it.
            getSupportFragmentManager().popBackStackImmediate();
            openHomeScreenOnUserOk();
        } catch (IllegalStateException ex) {
            // Activity already destroyed
            Log.e(TAG, "Activity seems to be closed already", ex);
            // A fragment transaction throws IllegalStateException once the activity's state has
            // been saved, so the activity is closed instead.
            finish();
        }
    }

    @Override
    public void showTermsFragment(Fragment f) {
        showFragment(f);
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // State changes are only logged; no screen reacts to them here.
        if (exception == null) {
            Log.e(TAG, "Facebook status changes to " + state);
        } else {
            Log.e(TAG, "Facebook status changes to " + state, exception);
        }
    }
}
