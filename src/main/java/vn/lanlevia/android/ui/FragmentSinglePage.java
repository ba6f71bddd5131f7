/*
 * Shows one configured web page inside a pager tab. onCreate resolves its BHostPageInfo from the
 * index in its arguments through ActivityHome, and onCreateView builds the page container and
 * native header from that info. onResume and onPause register and unregister the fragment as a
 * WebSocket listener. Socket events are forwarded on the UI thread to the page's web bridge. The
 * header methods required by BaseFragment delegate to ViewHeaderContainer and do nothing before
 * the view exists.
 */
package vn.lanlevia.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import vn.lanlevia.android.R;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.WebSocket;
import vn.lanlevia.network.WebSocketListener;
import vn.lanlevia.utils.Logger;

public class FragmentSinglePage extends BaseFragment implements BWebClientListener, WebSocketListener {

    public static final String TAG = FragmentSinglePage.class.getSimpleName();

    /**
     * Argument key for the position of this page in the host's page list;
     * SimpleFragmentPagerAdapter stores the pager position under it.
     */
    public static final String KEY_PAGEINFO_INDEX = "pageinfo_index";

    protected ViewPageContainer   mViewPageContainer;

    protected ViewHeaderContainer mViewHeaderContainer;
    protected BHostPageInfo mPageInfo;

    /**
     * Stays -1 when the argument is missing, which leaves mPageInfo null.
     */
    protected int mPageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // The -1 default skips the lookup when the key is absent. mActivity is already set
            // because onAttach runs before onCreate, and page info is looked up only when the host
            // is an ActivityHome; for example, index 2 reads getPageInfoAtIndex(2).
            mPageIndex = bundle.getInt(KEY_PAGEINFO_INDEX, -1);
            if(mPageIndex >= 0 && mActivity != null && mActivity instanceof ActivityHome)
            {
                mPageInfo = ((ActivityHome) mActivity).getPageInfoAtIndex(mPageIndex);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        try
        {
            String urlFirst = "";
            // With sub-header tabs, the first load is the first tab's URL, matching
            // setSelectTabUI(0) below; otherwise it is the page's own URL, or an empty string when
            // there is no page info.
            if(mPageInfo != null) urlFirst = mPageInfo.mSubHeaderTab != null && mPageInfo.mSubHeaderTab.length > 0 ? mPageInfo.mSubHeaderTab[0].mUrl : mPageInfo.mUrl;
            mViewPageContainer = new ViewPageContainer(mActivity, this, urlFirst, view);
            // The container is marked as having no previous step before it is registered in the
            // app controller's step pool, and the step info that the pool returns is kept on the
            // container.
            mViewPageContainer.mPrevStepId = 0;
            mViewPageContainer.mStepInfo   = mAppController.getStepPool().addStep(mViewPageContainer);

            mViewHeaderContainer = new ViewHeaderContainer(mActivity, mViewPageContainer, view);
            {
                String title = mPageInfo.mTitleText;
                // Explicit title text wins; the resource id is used only when positive, and
                // whichever title results is shown in upper case.
                if(title == null && mPageInfo.mTitleTextId > 0) title = getResources().getString(mPageInfo.mTitleTextId);
                if(title != null) mViewHeaderContainer.setTitle(title.toUpperCase());
            }

            if(mPageInfo.mRightButtonInfo != null) mViewHeaderContainer.showRightButton(mPageInfo.mRightButtonInfo);
            if(mPageInfo.mLeftButtonInfo != null) mViewHeaderContainer.showLeftButton(mPageInfo.mLeftButtonInfo);

            mViewHeaderContainer.overrideSearchBox(mPageInfo.mSearchBox);

            if(mPageInfo.mSubHeaderTab != null && mPageInfo.mSubHeaderTab.length > 0 ) {
                mViewHeaderContainer.showSubHeaderTab(mPageInfo.mSubHeaderTab);
                mViewHeaderContainer.setSelectTabUI(0);
            }

            // Pages configured without a native header still build the header views but hide them.
            if(!mPageInfo.mNativeHeader) {
                mViewHeaderContainer.hideHeader();
            }

        }catch (Exception e)
        {
            // Any setup failure is printed and reported to the application, and the inflated view
            // is still returned, possibly with the header only partly configured.
            e.printStackTrace();
            if(mApp != null) mApp.trackException(e, "fragment.createview");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.e(TAG, "onSaveInstanceState");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        try
        {
            if(mPageInfo != null) Logger.e(TAG, "onResume: " + mPageInfo.mUrl);
            else Logger.e(TAG, "onResume: PageInfo not found !");

            // Only when the activity reports this fragment as the current one for its index does
            // it run onGoVisible; a page resumed off-screen just dismisses the keyboard.
            if(mActivity.isCurrentVisibleFragment(this, mPageIndex)) {
                onGoVisible();
            } else {
                mActivity.hideKeyboard(this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(mApp != null) mApp.trackException(e, "fragment.resume");
        }

        // Registered outside the try block with the current user id, so it happens even if the
        // visibility step throws; onPause removes it, keeping the listener active only while the
        // fragment is resumed.
        WebSocket.getInstance().addWebSocketListener(this, mApp.getCurrentUserId());
    }

    @Override
    public void onPause() {

        // Removed before super.onPause, as the counterpart of the registration in onResume.
        WebSocket.getInstance().removeWebSocketListener(this);

        super.onPause();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // A pager hides off-screen pages by passing false here; only that case is handled, by
        // telling the page container it is no longer visible.
        if (!menuVisible) {
            if (mViewPageContainer != null) mViewPageContainer.onGoInvisible();
        }
    }

    @Override
    public void onPageFinished(WebView webView, ViewPageContainer vpContainer, String url) {
        super.onPageFinished(webView, vpContainer, url);
    }

    /**
     * Runs when this page becomes the visible one: it hides the keyboard, then lets the page
     * container and the header adjust, skipping each step whose target is null.
     */
    public void onGoVisible(){
        if(mActivity != null) mActivity.hideKeyboard(this);
        if(mViewPageContainer != null) mViewPageContainer.onGoVisible();
        if(mViewHeaderContainer != null) mViewHeaderContainer.ajustButtonLayout();
    }

    public ViewPageContainer getViewHolder() {
        return mViewPageContainer;
    }

    public ViewHeaderContainer getViewHeader() {
        return mViewHeaderContainer;
    }

    public void controlHeader(boolean show){
        if(mViewHeaderContainer != null){
            if(show){
                mViewHeaderContainer.showHeader();
            } else {
                mViewHeaderContainer.hideHeader();
            }
        }
    }

    public boolean hasPagePreDefinedInfo() {
        return mPageInfo != null;
    }

    public void hideRightButton(){
        if(mViewHeaderContainer != null)
            mViewHeaderContainer.hideRightButton();
    }

    public void showRightButton(ButtonInfo buttonInfo){
        if(mViewHeaderContainer != null)
            mViewHeaderContainer.showRightButton(buttonInfo);
    }

    public void hideLeftButton(){
        if(mViewHeaderContainer != null)
            mViewHeaderContainer.hideLeftButton();
    }

    public void showLeftButton(ButtonInfo buttonInfo){
        if(mViewHeaderContainer != null)
            mViewHeaderContainer.showLeftButton(buttonInfo);
    }

    public void setTitle(String title){
        if(mViewHeaderContainer != null)
            mViewHeaderContainer.setTitle(title);
    }

    @Override
    public void onWebSocketMessage(final String msg) {
        // Socket callbacks may arrive off the main thread, so each one is posted to the UI thread,
        // and the container and bridge are checked for null only when it runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketMsg(msg);
            }
        });
    }

    @Override
    public void onWebSocketLive() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketLive();
            }
        });
    }

    @Override
    public void onWebSocketError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketError();
            }
        });
    }

    @Override
    public void onWebSocketBroken() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketBroken();
            }
        });
    }

    @Override
    public boolean onRetryLoadPage() {
        // This page has no retry action of its own, so it always reports false.
        return false;
    }
}
