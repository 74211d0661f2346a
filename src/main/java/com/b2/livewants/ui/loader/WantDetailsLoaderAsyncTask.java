/*
 * Fetches the server's current version of a want in the background and hands it to a listener. The
 * listener is called without a null check, so the constructor must receive a non-null one. Only a
 * ServerStatusException with HTTP 410 reaches the listener, as onWantDeleted. Any other failure is
 * not reported to it.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.domain.Want;

import org.apache.http.HttpStatus;

public class WantDetailsLoaderAsyncTask extends DataLoaderAsyncTask {

	private LiveWantsServer mServer;
	
	private Want mWant;
	
	private OnWantDetailsLoadedListener mListener; 
		
	public WantDetailsLoaderAsyncTask(Context ctx, Want want, OnWantDetailsLoadedListener l){
		super(ctx, "Loading Want", "Please wait");
		mServer = LiveWantsServer.getInstance(ctx);	
		mWant = want;
		mListener = l;
	}
	
	
	@Override
	protected void doInSaveBackground() throws Exception {		
		// mWant is replaced by the server's result, so the listener receives the fetched object
		// rather than the one passed in.
		mWant = mServer.getWant(mWant);
	}
	
	@Override
	protected void onNoExceptionPostExecute() {		
		mListener.onWantDetailsLoaded(mWant);
	}

	@Override
	protected void onExceptionPostExecute(Exception exp) {
		// Exceptions other than a ServerStatusException, and status codes other than 410, fall
		// through silently.
		if(exp instanceof ServerStatusException){
			ServerStatusException sse = (ServerStatusException)exp;
			// the want was deleted on the server
			if(sse.getCode() == HttpStatus.SC_GONE) mListener.onWantDeleted();
		}		
	}
	
	public interface OnWantDetailsLoadedListener {
		void onWantDetailsLoaded(Want w);
		void onWantDeleted();
	}
		
	
}
