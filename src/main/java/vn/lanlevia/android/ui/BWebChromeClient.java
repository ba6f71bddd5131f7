/*
 * Connects a page's WebView to its activity and container: load progress goes to the container,
 * and file inputs become a chooser intent that is handed to the activity along with the WebView's
 * callback.
 */
package vn.lanlevia.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import vn.lanlevia.android.ui.view.ViewPageContainer;

/**
 * Passes a page's load progress to its container and opens the activity's file chooser for
 * <input type=file>.
 */
public class BWebChromeClient extends WebChromeClient {

    private BaseActivity mHostActivity;
    private ViewPageContainer mViewPageContainer;

    public BWebChromeClient(BaseActivity activity, ViewPageContainer viewPageContainer) {
        mHostActivity = activity;
        mViewPageContainer = viewPageContainer;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The container is told first, and the default handling runs after it.
        mViewPageContainer.onPageLoadProgress(view, newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mHostActivity.onOpenFileChooserLollipop(filePathCallback, fileChooserParams.createIntent());
        // Returning true tells the WebView that the app will answer through filePathCallback,
        // which goes to the activity with the intent.
        return true;
    }

    /**
     * Called by the WebViews before Lollipop, which have no onShowFileChooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // GET_CONTENT with CATEGORY_OPENABLE asks only for content that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType == null || acceptType.length() == 0 ? "*/*" : acceptType);
        mHostActivity.onOpenFileChooser(uploadMsg, intent);
    }
}
