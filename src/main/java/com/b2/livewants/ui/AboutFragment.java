/*
 * Fragment that inflates the about layout, sets up its WebView to fit the page to the screen width
 * and loads one fixed about address.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.b2.livewants.R;

public class AboutFragment extends BaseFragment {

	/**
	 * Shows the about page in a WebView that stays inside the app.
	 */
	private WebView aboutWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the layout's root layout_* attributes are not applied here;
		// the fragment manager attaches the returned view.
		View aboutView = inflater.inflate(R.layout.about_fragment, null);

		aboutWebView = (WebView) aboutView.findViewById(R.id.aboutWebView);

		// A wide viewport together with overview mode starts the page zoomed out until its full
		// width fits the view.
		aboutWebView.getSettings().setUseWideViewPort(true);
		aboutWebView.getSettings().setLoadWithOverviewMode(true);
		aboutWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL in the same view tells the WebView the
				// navigation was handled, so no other app is asked to open the link.
				view.loadUrl(url);
				return true;
			}
		});
		aboutWebView.loadUrl("http://www.wishfeed.example/about");

		return aboutView;
	}
}
