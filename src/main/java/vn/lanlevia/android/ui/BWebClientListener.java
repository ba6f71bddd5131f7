package vn.lanlevia.android.ui;

import android.webkit.WebView;

import vn.lanlevia.android.ui.view.ViewPageContainer;

/**
 * What a page's web client passes on to the fragment or activity that shows the page.
 */
public interface BWebClientListener {
    boolean onPageRequest(WebView webView, ViewPageContainer vpContainer, String url);

    void onPageFinished(WebView webView, ViewPageContainer vpContainer, String url);

    void onPageLoadProgress(WebView webView, ViewPageContainer vpContainer, int newProgress);

    void onReceivedError(WebView webView, ViewPageContainer vpContainer, int errorCode, String description, String failingUrl);
}
