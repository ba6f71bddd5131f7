/*
 * Builds one page: onCreate creates a container for the intent's url, links it into the step pool
 * and adds a header with the default back button, and onDestroy undoes these steps. Header, title
 * and button calls go straight to its own header container, and any fragment counts as visible.
 */
package vn.lanlevia.android.ui;

import android.os.Bundle;

import vn.lanlevia.android.model.StepPool;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;

/**
 * Shows the page of its intent's "url" under a plain header with a back button. Its step links it
 * to the page that opened it.
 */
public class ActivitySinglePage extends BaseActivity {

    public ViewPageContainer mViewPageContainer;
    protected ViewHeaderContainer mViewHeaderContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewPageContainer = new ViewPageContainer(this, null, getIntent().getStringExtra("url"));
        setContentView(mViewPageContainer.getView());
        // Reads the opener's step id, which StepPool.addStepInfo put on the intent in
        // AppController.
        mViewPageContainer.mPrevStepId = StepPool.getStepInfoId(getIntent().getExtras());
        // The step returned here gives the id used for the receiver's priority and for
        // popStepWithId in onDestroy.
        mViewPageContainer.mStepInfo = mAppController.getStepPool().addStep(mViewPageContainer);

        mViewHeaderContainer = new ViewHeaderContainer(this, mViewPageContainer, mViewPageContainer.getView());
        mViewHeaderContainer.showLeftButton(ButtonInfo.getDefaultBackButton());

        // Later pages have higher step ids, so the topmost page gets a deep link first.
        registerInternalBroadcastReceiver((int) mViewPageContainer.mStepInfo.mStepId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so marks left by a later page's refreshPrev or execPrev can act
        // when this page returns to the top.
        mViewPageContainer.onGoVisible();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver and pops this page's step, so the pool and the deep-link broadcasts
        // no longer reach this page, then finishes the container.
        unregisterInternalBroadcastReceiver();
        mAppController.getStepPool().popStepWithId(mViewPageContainer.mStepInfo.mStepId);
        mViewPageContainer.finish();
        super.onDestroy();
    }

    @Override
    public void controlHeader(boolean show) {
        if (show) mViewHeaderContainer.showHeader();
        else mViewHeaderContainer.hideHeader();
    }

    @Override
    public void setTitle(String title) {
        mViewHeaderContainer.setTitle(title);
    }

    @Override
    public void showLeftButton(ButtonInfo info) {
        mViewHeaderContainer.showLeftButton(info);
    }

    @Override
    public void showRightButton(ButtonInfo info) {
        mViewHeaderContainer.showRightButton(info);
    }

    @Override
    public void hideLeftButton() {
        mViewHeaderContainer.hideLeftButton();
    }

    @Override
    public void hideRightButton() {
        mViewHeaderContainer.hideRightButton();
    }

    @Override
    public ViewHeaderContainer getViewHeader() {
        return mViewHeaderContainer;
    }

    @Override
    public boolean isCurrentVisibleFragment(BaseFragment bF, int position) {
        // A single page has one fragment slot, so any fragment counts as visible.
        return true;
    }

    @Override
    public void onInstallationIdAvailable(final String installId, final String deviceToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPageContainer.mWebAppBridge.onInstallationId(installId, deviceToken);
            }
        });
    }

    @Override
    public boolean onRetryLoadPage() {
        return false;
    }

    @Override
    public void onIndicatorChanged(String type, String msg) {
        if (shouldUpdateIndicatorUI(type, msg)) {
            mViewHeaderContainer.onIndicatorChanged(type, msg);
        }
    }
}
