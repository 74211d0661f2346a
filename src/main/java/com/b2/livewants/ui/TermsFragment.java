/*
 * Shows the terms by loading a fixed web page into a WebView scaled to fit the screen width; the
 * Facebook authorization callback does nothing here.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.b2.livewants.R;
import com.b2.livewants.domain.User;

public class TermsFragment extends FacebookAuthorizeFragment {

    private WebView termsWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View termsView = inflater.inflate(R.layout.terms_fragment, null);
        
        termsWebView = (WebView)termsView.findViewById(R.id.termsWebView);
        // Wide viewport together with overview mode lets the page lay out at its own width and
        // then zoom out to fit the screen.
        termsWebView.getSettings().setUseWideViewPort(true);
        termsWebView.getSettings().setLoadWithOverviewMode(true);
        termsWebView.setWebViewClient(new WebViewClient() {
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {
	             view.loadUrl(url);
	             return false;
	        }
	    });
        
        termsWebView.loadUrl("http://www.wishboard.example/terms");
        // Sets the initial zoom to 125 percent.
        termsWebView.setInitialScale(125);

        return termsView;
    }

    @Override
    void onFacebookAuthorized(User u, String fbToken) {
    }

}
