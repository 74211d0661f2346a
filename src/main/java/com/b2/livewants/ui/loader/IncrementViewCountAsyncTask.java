/*
 * Sends a view-count increment for one want to the server in the background, with no loading
 * dialog and nothing to update on success.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.Want;

public class IncrementViewCountAsyncTask extends DataLoaderAsyncTask {

	private Context mCtx;
	private Want mWant;
	
	public IncrementViewCountAsyncTask(Context ctx, Want want) {
		super(ctx);
		mCtx = ctx;
		mWant = want;
	}

	@Override
	protected void doInSaveBackground() throws Exception {
		LiveWantsServer.getInstance(mCtx).incrementWantViews(mWant);
	}

	@Override
	protected void onNoExceptionPostExecute() {
	}

}
