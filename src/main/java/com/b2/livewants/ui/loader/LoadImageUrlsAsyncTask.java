/*
 * Asks the server for the image URLs found at a given page URL while a loading dialog is shown,
 * then passes them to a listener.
 */
package com.b2.livewants.ui.loader;

import android.app.Activity;

import com.b2.livewants.data.LiveWantsServer;

import java.util.List;

public class LoadImageUrlsAsyncTask extends DataLoaderAsyncTask {

	private LiveWantsServer mServer;
	private OnUrlsLoadedListener mListener;
	private String mUrl;
	private List<String> mUrlList;

	public LoadImageUrlsAsyncTask(Activity act, String url, OnUrlsLoadedListener listener) {
		super(act, "Getting images from URL", "Please wait...");
		mUrl = url;
		mListener = listener;
		mServer = LiveWantsServer.getInstance(act);
	}

	@Override
	protected void doInSaveBackground() throws Exception {
		mUrlList = mServer.getImagesFromUrl(mUrl);
	}

	@Override
	protected void onNoExceptionPostExecute() {
		// The listener is called only on success, on the UI thread, with the requested URL
		// alongside the result.
		mListener.onUrlsLoaded(mUrl, mUrlList);
	}

	public interface OnUrlsLoadedListener {
		void onUrlsLoaded(String url, List<String> urlList);
	}
}
