/*
 * Logs out of the app server and Facebook in the background under a loading dialog, then returns
 * to the start screen.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.b2.livewants.data.FacebookClient;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.ui.MainScreenActivity;
import com.b2.livewants.ui.StartActivity;

public class LogoutAsyncTask extends DataLoaderAsyncTask {

	public LogoutAsyncTask(Context ctx) {
		super(ctx, "Logging out", "Please wait");
	}

	@Override
	protected void doInSaveBackground() throws Exception {
		LiveWantsServer.getInstance(getContext()).logout();
		FacebookClient.getInstance(getContext()).logout();
	}

	@Override
	protected void onPostExecute(Void result) {
		// The superclass runs onNoExceptionPostExecute first, so preferences are reset before
		// navigating; navigation happens on success and on failure alike, including when
		// onPreExecute found no connection.
		super.onPostExecute(result);
		Context ctx = getContext();
		ctx.startActivity(new Intent(ctx, StartActivity.class));
		MainScreenActivity.getInstance().finish();
	}
	
	@Override
	protected void onNoExceptionPostExecute() {
		// reset the saved variables
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// commit writes synchronously on the UI thread.
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("HOMEFEED_VIEW_COUNT", 0);
		ed.putInt("POST_WANT_VIEW_COUNT", 0);
		ed.putInt("POST_WANT_VIEW_FLAG", 0);
		ed.putBoolean("NEW_SIGNUP", false);
		ed.putBoolean("FIRST_SUCCESSFUL_POST", false);
		ed.commit();
	}

}
