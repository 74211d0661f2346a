/*
 * Shows a want's link in a WebView. The want is looked up in DataCache by the id from the saved
 * state or the arguments, and its link is loaded when the view is created. JavaScript and zoom
 * controls are enabled, and links tapped inside the page open in the same WebView.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.domain.Want;

public class WantLinkFragment extends BaseFragment {

	private static final String TAG = WantLinkFragment.class.getSimpleName();

	/**
	 * The key string is the same as the one in WantDetailFragment and serves both the arguments
	 * and the saved state.
	 */
	public static final String ARGUMENT_WANT_ID = "arg_want_id";

	private Want mWant;
	private WebView linkWebView;


	public static WantLinkFragment create(Want w) {

		WantLinkFragment fr = new WantLinkFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENT_WANT_ID, w.getId());
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments; onSaveInstanceState writes the id under the same
		// key.
		Bundle args = savedInstanceState;
		if (args == null) {
			Log.d(TAG, "Using arguments for parameters");
			args = getArguments();
		} else
			Log.d(TAG, "Using savededInstanceState for parameters");

		String wid = args.getString(ARGUMENT_WANT_ID);
		mWant = DataCache.getInstance().getWant(wid);
	}



	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View linkView = inflater.inflate(R.layout.link_fragment, container, false);
		linkWebView = (WebView) linkView.findViewById(R.id.linkWebView);
		linkWebView.getSettings().setJavaScriptEnabled(true);
		linkWebView.getSettings().setSupportZoom(true);
		linkWebView.getSettings().setBuiltInZoomControls(true);
		
		linkWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        return true;
		    }
		});
		
		linkWebView.loadUrl(mWant.getLink());
		return linkView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARGUMENT_WANT_ID, mWant.getId());
	}

	

}
