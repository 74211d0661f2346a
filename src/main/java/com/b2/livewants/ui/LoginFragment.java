/*
 * Shows a login form that signs the user in with a username and password or through Facebook, then
 * tells the hosting StartActivity that login is done. Both paths end in LoginAsyncTask. It calls
 * the server's password or Facebook login in the background and stores the returned User in
 * DataStore. Only if no exception occurred does it call onLoginDone on the activity. onAttach must
 * run before any login completes, because the success step and the Facebook path both use the
 * activity saved there.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.flurry.android.FlurryAgent;

/**
 * Displays Login screen. Displays facebook login and user/password login.
 * 
 * 
 */
public class LoginFragment extends FacebookAuthorizeFragment implements View.OnClickListener {
  private EditText mUsernameText;
  private EditText mPasswordText;
  private TextView mErrorText;
  private StartActivity mParentActivity;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View loginView = inflater.inflate(R.layout.login_screen, null);
    loginView.findViewById(R.id.login).setOnClickListener(this);
    loginView.findViewById(R.id.login_fb).setOnClickListener(this);
    mUsernameText = (EditText) loginView.findViewById(R.id.username);
    mPasswordText = (EditText) loginView.findViewById(R.id.password);
    mErrorText = (TextView) loginView.findViewById(R.id.error);
    return loginView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast means only a StartActivity can host this fragment; any other host throws
    // ClassCastException.
    mParentActivity = (StartActivity)activity;
  }

  private void login() {
    String username = mUsernameText.getText().toString().trim();
    String password = mPasswordText.getText().toString().trim();

    // The username must match the regular expression in the username_format string resource. The
    // checks run in order, so only the first failing one is shown.
    if (!username.matches(getString(R.string.username_format))) {
      setErrorMessage(getString(R.string.username_format_error));
    }
    else if (password.length() == 0) {
      setErrorMessage("Please provide a password");
    }
    else {
      // Passing false for isFacebookUser makes the task call the password login.
      new LoginAsyncTask(getActivity(), username, password, false).execute();
    }
  }

  private void setErrorMessage(String error) {
    mErrorText.setText(error);
    mErrorText.setVisibility(View.VISIBLE);
  }

  /**
   * Holds either a username and password or a Facebook uid and token; isFacebookUser picks which
   * server call receives the two values.
   */
  private class LoginAsyncTask extends DataLoaderAsyncTask {

    private String id;
    private String secret;
    private boolean isFacebookUser;
    private Context mCtx; 

    public LoginAsyncTask(Context ctx, String id, String secret, boolean isFacebookUser) {
      super(ctx, "Logging in", "Please wait..");
      mCtx = ctx;
      this.id = id;
      this.secret = secret;
      this.isFacebookUser = isFacebookUser;
    }

    @Override
    protected void doInSaveBackground() throws Exception {
      LiveWantsServer server = LiveWantsServer.getInstance(mCtx);
      DataStore dataStore = DataStore.getInstance(mCtx);
      User u;
      
      if(isFacebookUser) {
        u = server.loginFb(id, secret);  
      } else {
        u = server.login(id, secret);
      }
      
      // Reached only if the login call returns without throwing. MainScreenActivity later reads
      // this stored user.
      dataStore.saveUser(u);
      
    }

    @Override
    protected void onNoExceptionPostExecute() {
      mParentActivity.onLoginDone();
    }

  }
  

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.login:
      login();
      
      // The event is logged whether or not validation in login passed.
      FlurryAgent.logEvent("login_click");
      break;
    case R.id.login_fb:  
      FlurryAgent.logEvent("login_clickFacebook");
      authorizeFacebook();
      break;
    }

  }

  @Override
  public void onFacebookAuthorized(final User u, final String fbToken) {
    // Posted to the UI thread so the AsyncTask is created and executed there, whichever thread
    // delivers this callback.
    mParentActivity.runOnUiThread(new Runnable() {
      
      @Override
      public void run() {
        
        // The Facebook uid goes in as the id and the token as the secret, with true selecting the
        // Facebook login call.
        new LoginAsyncTask(mParentActivity ,u.getFbUid(), fbToken, true).execute();
        
      }
    });
    
  }
    
    
  }
