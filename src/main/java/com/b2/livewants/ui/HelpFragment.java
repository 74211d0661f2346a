/*
 * Shows a help page in a WebView with wide viewport, overview mode, JavaScript and zoom enabled,
 * loading a fixed FAQ address at 100 percent initial scale and keeping every followed link inside
 * the same view.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.b2.livewants.R;

public class HelpFragment extends BaseFragment {
	
	private WebView helpWebView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated fresh on each call; the base class's stored view is not used here.
		View helpView = inflater.inflate(R.layout.help_fragment, null);
		
		helpWebView = (WebView) helpView.findViewById(R.id.helpWebView);
		
		helpWebView.getSettings().setUseWideViewPort(true);
		helpWebView.getSettings().setLoadWithOverviewMode(true);
		helpWebView.getSettings().setJavaScriptEnabled(true);
		helpWebView.getSettings().setSupportZoom(true);
		helpWebView.getSettings().setBuiltInZoomControls(true);
		helpWebView.setWebViewClient(new WebViewClient() { 
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		helpWebView.loadUrl("http://www.wishfeed.example/faq");
		helpWebView.setInitialScale(100);
		
		return helpView;
	}
}
