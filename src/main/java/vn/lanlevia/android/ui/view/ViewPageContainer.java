/*
 * Wraps one WebView page with its client, chrome client, JavaScript bridge, swipe-to-refresh
 * layout and first-load spinner, and routes page events to the owning fragment, or to the activity
 * when there is no fragment. Loads start through loadUrl, requestLoadUrl or onRefresh, which show
 * a loading indicator and stamp the start time; onPageFinished and onReceivedError hide it again.
 * Two timers run side by side: mStartLoadTime feeds analytics timings, and the perf pair reports a
 * GET to a perf queue URL only when the finished URL equals the one the load started with. When
 * host page info is given, the WebView is registered with the app controller, and finish must be
 * called to unregister it.
 */
package vn.lanlevia.android.ui.view;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.concurrent.TimeUnit;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.R;
import vn.lanlevia.android.model.StepInfo;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityLogin;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.android.ui.BWebChromeClient;
import vn.lanlevia.android.ui.BWebViewClient;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.android.ui.BaseFragment;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.CustomStringRequest;
import vn.lanlevia.utils.Logger;

public class ViewPageContainer implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = ViewPageContainer.class.getSimpleName();
    protected BApplication mApp;
    protected AppController mAppController;

    protected BHostPageInfo mHostPageInfo;
    protected BaseActivity mActivity;
    protected BaseFragment mFragment;

    protected String mUrl;
    /**
     * Set only in onPageFinished, so it can lag behind mUrl while a load is running or after an
     * error.
     */
    protected String mLastFinishedUrl;
    protected View mParentView;
    protected View mRootView;
    public WebView mWebView;

    public boolean mRefreshOnVisible = false;

    protected BWebViewClient mWebViewClient;
    public BWebAppBridge mWebAppBridge;
    protected BWebChromeClient mWebChromeClient;
    /**
     * Set true when an error page is shown and cleared at the start of every new load, refresh or
     * page request.
     */
    protected boolean mOnShowingError = false;

    protected ProgressBar mFirstLoadIndicator;
    protected SwipeRefreshLayout mSwipeRefresher;

    public StepInfo mStepInfo = null;
    public long mPrevStepId  = 0;
    public boolean mPageHasData = false;
    /**
     * Zero until the first load starts; the timing reports are skipped while it is zero.
     */
    private long mStartLoadTime = 0;

    /**
     * These two fields hold one pending perf measurement; both are reset together, and a start
     * time of zero means nothing is pending.
     */
    private long mPerfStartTime = 0;
    private String mPerfStartUrl = null;

    public ViewPageContainer(BaseActivity act, BaseFragment fragment, BHostPageInfo hostPageInfo) {
        this(act, fragment, hostPageInfo, hostPageInfo.mUrl, null);
    }

    public ViewPageContainer(BaseActivity act, BaseFragment fragment, String url) {
        this(act, fragment, null, url, null);
    }

    public ViewPageContainer(BaseActivity act, BaseFragment fragment, String url, View container) {
        this(act, fragment, null, url, container);
    }

    /**
     * A supplied container becomes the root view and is not inflated, so it must itself contain
     * R.id.webView; otherwise the fragment or single-page layout is inflated.
     */
    public ViewPageContainer(BaseActivity act, BaseFragment fragment, BHostPageInfo hostPageInfo, String url, View container) {
        mHostPageInfo = hostPageInfo;
        mUrl = url;
        mActivity = act;
        mFragment = fragment;

        mApp = (BApplication) mActivity.getApplication();
        mAppController = mApp.getAppController();

        if (container != null) {
            mParentView = container;
            mRootView = mParentView;
        } else {
            if (fragment != null)
                mRootView = act.getLayoutInflater().inflate(R.layout.fragment_webview, null);
            else
                mRootView = act.getLayoutInflater().inflate(R.layout.singlepage_webview, null);
        }

        mWebView = mRootView.findViewById(R.id.webView);
        mWebViewClient = new BWebViewClient(act, this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebAppBridge = new BWebAppBridge(act, fragment, mAppController, mWebView);
        // Page scripts reach the bridge as the global object MobileAppBridge, which only works
        // because JavaScript is enabled on the next line.
        mWebView.addJavascriptInterface(mWebAppBridge, "MobileAppBridge");

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // Tagging the WebView with this container lets code that holds only the WebView get back
        // to it.
        mWebView.setTag(this);

        mWebChromeClient = new BWebChromeClient(act, this);
        mWebView.setWebChromeClient(mWebChromeClient);

        // The refresher and the first-load indicator are optional in the layout; both stay null
        // when absent, and the loading methods check for that.
        View refresher = mRootView.findViewById(R.id.swipe_container);
        if (refresher != null) {
            mSwipeRefresher = (SwipeRefreshLayout) refresher;
            mSwipeRefresher.setOnRefreshListener(this);
            mSwipeRefresher.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                    android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }

        // Registration happens only with host page info, and finish undoes it under the same
        // condition.
        if (mHostPageInfo != null)
            mAppController.registerViewPagerHolder(mWebView, mHostPageInfo);

        View indicator = mRootView.findViewById(R.id.firstLoadIndicator);
        if (indicator != null) {
            mFirstLoadIndicator = (ProgressBar) indicator;
        }
    }

    public void finish() {
        if (mHostPageInfo != null)
            mAppController.unregisterViewPagerHolder(mHostPageInfo);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLastFinishedUrl() {
        return mLastFinishedUrl;
    }

    public void setExecutionOnVisible(String js) {
        mWebAppBridge.mWaitExecution = js;
    }

    /**
     * A WebView that has never loaded gets mUrl; a pending refresh request reloads; otherwise
     * queued bridge JavaScript is run and the page is told it became visible.
     */
    public void onGoVisible() {
        // Any pending perf measurement is discarded, so time spent while the page was hidden is
        // not reported.
        perfCancel();
        String url = mWebView.getUrl();
        Logger.e(TAG, "onGoVisible: url = " + url + " mUrl = " + mUrl + " mRefreshOnVisible = " + mRefreshOnVisible);
        if (url == null || url.trim().length() == 0) {
            mRefreshOnVisible = false;
            loadUrl(mUrl);
        } else if (mRefreshOnVisible) {
            mRefreshOnVisible = false;
            onRefresh();
        } else {
            mWebAppBridge.checkExecutePendingJS();
            if (mWebView.getUrl() != null)
                mWebAppBridge.excuteJS("BApp.onPageLoadedAndVisible();");
        }
    }

    public void onGoInvisible() {
        perfCancel();
        if (mWebView.getUrl() != null)
            mWebAppBridge.excuteJS("BApp.onPageGoInvisible();");
    }

    public View getView() {
        return mRootView;
    }

    public void showLoading() {
        Logger.e(TAG, "ShowLoading ...");
        String currentUrl = mWebView.getUrl();
        // if first load
        if (currentUrl == null || currentUrl.trim().length() == 0 || currentUrl.startsWith("file://")) {
            if (mFirstLoadIndicator != null) {
                mFirstLoadIndicator.setVisibility(View.VISIBLE);
                return;
            }
        }
        // While the first-load spinner is visible, the swipe spinner is not started as well.
        if (mFirstLoadIndicator != null && mFirstLoadIndicator.getVisibility() == View.VISIBLE) return;
        if (mSwipeRefresher != null) mSwipeRefresher.setRefreshing(true);
        else if (mFirstLoadIndicator != null) mFirstLoadIndicator.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (mFirstLoadIndicator != null && mFirstLoadIndicator.getVisibility() == View.VISIBLE)
            mFirstLoadIndicator.setVisibility(View.GONE);
        if (mSwipeRefresher != null) mSwipeRefresher.setRefreshing(false);
    }

    /**
     * The fragment is asked first, then the activity; if either returns true it has handled the
     * URL and nothing is loaded here.
     */
    public void requestLoadUrl(WebView webView, String url) {
        Logger.e(TAG, "requestLoadUrl: " + url + " act: " + mActivity + " current: " + webView.getUrl());

        if (mFragment != null && mFragment.onPageRequest(webView, this, url)) return;
        if (mActivity != null && mActivity.onPageRequest(webView, this, url)) return;

        mOnShowingError = false;

        showLoading();
        mStartLoadTime = System.currentTimeMillis();
        loadUrl(url);
    }

    /**
     * Unlike requestLoadUrl, the activity is consulted only when there is no fragment, and the
     * fragment's answer is returned as is.
     */
    public boolean onPageRequest(WebView webView, String url) {
        Logger.e(TAG, "onPageRequest: " + url + " act: " + mActivity + " current: " + webView.getUrl());
        mOnShowingError = false;
        if (mFragment != null) {
            boolean processed = mFragment.onPageRequest(webView, this, url);
            if (!processed) {
                showLoading();
                mApp.trackScreenView(mActivity, url);
                mStartLoadTime = System.currentTimeMillis();
            }
            return processed;
        }
        if (mActivity != null) {
            boolean processed = mActivity.onPageRequest(webView, this, url);
            if (!processed) {
                showLoading();
                mApp.trackScreenView(mActivity, url);
                mStartLoadTime = System.currentTimeMillis();
            }
            return processed;
        }
        showLoading();
        mApp.trackScreenView(mActivity, url);
        mStartLoadTime = System.currentTimeMillis();
        return false;
    }

    public void onPageFinished(WebView webView, String url) {
        Logger.e(TAG, "onPageFinished: " + url);
        hideLoading();
        if (mFragment != null)
            mFragment.onPageFinished(webView, this, url);
        else if (mActivity != null)
            mActivity.onPageFinished(webView, this, url);
        // mStepInfo starts as null and is read here without a check.
        Logger.e(TAG, "onPageFinished: nowid = " + mStepInfo.mStepId + " prev = " + mPrevStepId);

        mPageHasData = true;
        mLastFinishedUrl = url;

        // The load time is measured from the last stamp set by loadUrl, onRefresh or a page
        // request.
        long longTime = System.currentTimeMillis();
        if (mStartLoadTime > 0) {
            mApp.trackTiming("LoadTime", "pageFinish", url, longTime - mStartLoadTime);
        }

        perfEndLoad(url);
    }

    public void onPageLoadProgress(WebView webView, int newProgress) {
    }

    /**
     * Both installation ids are read on the UI thread; if either is non-empty they are passed to
     * the page, otherwise a new installation id is requested instead.
     */
    public void onBridgeConnected() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                String[] idInfo = mApp.getInstallationInfo();
                if ((idInfo[0] != null && !idInfo[0].equals("")) || (idInfo[1] != null && !idInfo[1].equals("")))
                    mWebAppBridge.onInstallationId(idInfo[0], idInfo[1]);
                else
                    mApp.createInstallationId();
            }
        });

        long longTime = System.currentTimeMillis();
        if (mStartLoadTime > 0) {
            mApp.trackTiming("LoadTime", "bridgeConnected", getUrl(), longTime - mStartLoadTime);
        }
    }

    /**
     *  Swipe Refresh
     */
    public void onRefresh() {
        if (mWebView != null) {
            mOnShowingError = false;
            if (mWebView.getUrl() != null && !mWebView.getUrl().startsWith("file://")) {
                showLoading();
                mWebView.reload();
                mStartLoadTime = System.currentTimeMillis();
                perfStartLoad(mUrl);
            } else {
                loadUrl(mUrl);
            }
        }
    }

    public void loadUrl(String url) {
        Logger.e(TAG, "load: " + url);
        // mUrl is stored before the null checks, so a null url clears it even though nothing
        // loads.
        mUrl = url;

        if (mWebView == null || url == null) return;

        showLoading();
        mOnShowingError = false;
        mApp.trackScreenView(mActivity, url);
        mStartLoadTime = System.currentTimeMillis();

        perfStartLoad(url);

        // Only the home and login activities send the app-info headers with the request.
        if (mActivity != null &&
                (mActivity instanceof ActivityHome || mActivity instanceof ActivityLogin)) {
            mWebView.loadUrl(url, BHost.getAppInfoHeaderParams(mActivity));
        } else {
            mWebView.loadUrl(url);
        }
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Logger.e(TAG, "onReceivedError: " + failingUrl);
        mOnShowingError = true;
        hideLoading();
        mApp.trackCustomEvent("LoadFailed", failingUrl);
        mWebView.loadUrl("file:///android_asset/error.html");
        perfCancel();
    }

    public void retry() {
        // Posting to the UI thread lets callers on any thread trigger a refresh.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                onRefresh();
            }
        });
    }

    @Override
    public void onClick(View v) {
        onRefresh();
    }

    /**
     * Zoom controller
     */
    public void controlZoom(final boolean zoomable) {
        // Both zoom setters post to the UI thread before changing the WebView settings.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.getSettings().setBuiltInZoomControls(zoomable);
            }
        });
    }

    public void controlZoomUI(final boolean zoomable) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.getSettings().setDisplayZoomControls(zoomable);
            }
        });
    }


    /**
     * Perf util
     *
     */
    private void perfCancel() {
        mPerfStartTime = 0;
        mPerfStartUrl = null;
    }

    private void perfStartLoad(String url) {
        // A measurement still pending is closed first against the new URL, so it is reported only
        // if the same URL is being reloaded.
        if (mPerfStartTime > 0) perfEndLoad(url);

        mPerfStartUrl = url;
        mPerfStartTime = System.currentTimeMillis();
    }

    /**
     * The pending state is cleared before any check, so each start is reported at most once: a
     * start at 1000 ms for page A finishing at 1850 ms for A reports 850 ms, while a finish for
     * page B reports nothing.
     */
    private void perfEndLoad(String url) {
        long startTime = mPerfStartTime;
        String startUrl = mPerfStartUrl;

        mPerfStartTime = 0;
        mPerfStartUrl = null;

        long endTime = System.currentTimeMillis();

        if (startTime <= 0 || endTime <= startTime || startUrl == null) return;

        if (url.equals(startUrl)) {
            try {
                String perfUrl = BHost.buildPerfQueueUrl(0, "OTHER", url, 0, endTime - startTime, "OTHER");
                if (perfUrl != null) {
                    CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, perfUrl, null, null, null);
                    // Each perf request gets a 15-second timeout, one retry and a backoff
                    // multiplier of 1.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(15), 1, 1));
                    mActivity.addNetworkTask(stringRequest);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
