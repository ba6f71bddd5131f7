/*
 * Forwards a WebView's URL-loading, page-finished and error callbacks to a ViewPageContainer when
 * one is set, otherwise to the host activity. When the activity is called, the listener argument
 * it receives is always null, because that branch runs only when the listener field is null.
 */
package vn.lanlevia.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.utils.Logger;

public class BWebViewClient extends WebViewClient {
    private static final String TAG = BWebViewClient.class.getSimpleName();

    public BaseActivity mHostActivity;
    public ViewPageContainer mWebClientListener;

    public BWebViewClient(BaseActivity hostActivity, ViewPageContainer webClientListener) {
        mHostActivity = hostActivity;
        mWebClientListener = webClientListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;

        Logger.d(TAG, "shouldOverrideUrlLoading:" + url);

        // A true result stops the WebView from loading the URL itself; false, which is also the
        // result when both targets are null, lets it load normally.
        if (mWebClientListener != null) {
            result = mWebClientListener.onPageRequest(view, url);
        } else if (mHostActivity != null) {
            result = mHostActivity.onPageRequest(view, mWebClientListener, url);
        }

        Logger.d(TAG, "shouldOverrideUrlLoading:" + url + " -> " + result);

        return result;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.d(TAG, "onPageFinished:" + url);

        if (mWebClientListener != null) {
            mWebClientListener.onPageFinished(view, url);
        } else if (mHostActivity != null) {
            mHostActivity.onPageFinished(view, mWebClientListener, url);
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.e(TAG, "onReceivedError: " + errorCode + " msg: " + description + " url: " + failingUrl);

        if (mWebClientListener != null) {
            mWebClientListener.onReceivedError(view, errorCode, description, failingUrl);
        } else if (mHostActivity != null) {
            mHostActivity.onReceivedError(view, mWebClientListener, errorCode, description, failingUrl);
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
