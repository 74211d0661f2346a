/*
 * Sends a rewant request, which pairs one want with a want list, through the shared
 * LiveWantsServer instance while a "Rewanting" progress title is shown. If the request completes
 * without an exception, it logs a "want_rewant" analytics event through FlurryAgent.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.flurry.android.FlurryAgent;

public class RewantAsyncTask extends DataLoaderAsyncTask {

	private LiveWantsServer mServer;
	
	private Want mWant;
	private WantList mWantList;

	public RewantAsyncTask(Context ctx, Want w, WantList wl){
		super(ctx, "Rewanting", "Please wait");
		mWant = w;		
		mWantList = wl;
		mServer = LiveWantsServer.getInstance(ctx);
	}	
	
	@Override
	protected void doInSaveBackground() throws Exception {
		// This runs in the background hook, so the network call stays off the main thread. An
		// exception thrown here skips the analytics event below.
		mServer.rewant(mWant, mWantList);
	}
	
	@Override
	protected void onNoExceptionPostExecute() {
		FlurryAgent.logEvent("want_rewant");
	}

}
