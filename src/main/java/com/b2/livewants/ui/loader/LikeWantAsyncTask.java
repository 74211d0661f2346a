/*
 * Sends a like or unlike for a want to the server without a loading dialog.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.Want;
import com.flurry.android.FlurryAgent;

public class LikeWantAsyncTask extends DataLoaderAsyncTask {

	private Context mCtx;
	private Want mWant;
	private boolean mLike;
	
	public LikeWantAsyncTask(Context ctx, Want want, boolean like) {
		super(ctx);
		mCtx = ctx;
		mWant = want;
		mLike = like;
	}

	@Override
	protected void doInSaveBackground() throws Exception {
		LiveWantsServer.getInstance(mCtx).likeWant(mWant, mLike);
	}

	@Override
	protected void onNoExceptionPostExecute() {
		// The analytics event is logged only after the server call succeeded, for likes and
		// unlikes alike.
		FlurryAgent.logEvent("want_like");
	}

}
