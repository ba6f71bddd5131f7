/*
 * Base for fragments hosted by a BaseActivity. On attach it caches the host activity, the
 * application cast to BApplication, and that application's AppController for subclasses to use. It
 * answers each web-page callback by logging it and passing it up to the host activity. Subclasses
 * supply the header and page operations declared abstract here, so the activity can drive any
 * fragment through this type.
 */
package vn.lanlevia.android.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.utils.Logger;

public abstract class BaseFragment extends Fragment implements BWebClientListener {

    public static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Set in onAttach, where the cast means the host must be a BaseActivity or attaching fails
     * with ClassCastException.
     */
    protected BaseActivity        mActivity;
    protected AppController       mAppController;
    protected BApplication mApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (BaseActivity) activity;
        this.mApp = (BApplication) mActivity.getApplication();
        this.mAppController = mApp.getAppController();
    }

    /**
     * Reads the host through getActivity() rather than the context argument and fills the same
     * three fields as the Activity overload, so either attach path leaves them set before
     * onCreate.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.mActivity = (BaseActivity) getActivity();
        this.mApp = (BApplication) mActivity.getApplication();
        this.mAppController = mApp.getAppController();
    }

    @Override
    public boolean onPageRequest(WebView webView, ViewPageContainer vpContainer, String url) {
        Logger.e(TAG, "onPageRequest: " + url);
        // With no attached activity the request is reported as not handled (false); otherwise the
        // activity decides, with this fragment passed as the source.
        return mActivity != null ? mActivity.onPageRequest(this, webView, vpContainer, url) : false;
    }

    @Override
    public void onPageFinished(WebView webView, ViewPageContainer vpContainer, String url) {
        Logger.e(TAG, "onPageFinished: " + url);
        if (mActivity != null) mActivity.onPageFinished(webView, vpContainer, url);
    }

    @Override
    public void onPageLoadProgress(WebView webView, ViewPageContainer vpContainer, int newProgress) {
        Logger.e(TAG, "onPageLoadProgress: ");
        if (mActivity != null) mActivity.onPageLoadProgress(webView, vpContainer, newProgress);
    }

    @Override
    public void onReceivedError(WebView webView, ViewPageContainer vpContainer, int errorCode, String description, String failingUrl) {
        Logger.e(TAG, "onReceivedError: ");
        if (mActivity != null) mActivity.onReceivedError(webView, vpContainer, errorCode, description, failingUrl);
    }

    /**
     * Operations every subclass must implement so the host can control the page container and
     * header.
     */
    public abstract ViewPageContainer getViewHolder();

    public abstract void controlHeader(boolean show);

    public abstract void hideRightButton();

    public abstract void showRightButton(ButtonInfo buttonInfo);

    public abstract void hideLeftButton();

    public abstract void showLeftButton(ButtonInfo buttonInfo);

    public abstract void setTitle(String title);

    public abstract boolean onRetryLoadPage();
}
