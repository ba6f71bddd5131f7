package vn.lanlevia.android.model;

import vn.lanlevia.android.ui.view.ViewPageContainer;

/**
 * One page in the pool of open pages; its id links a page to the page that opened it.
 */
public class StepInfo {
    public long mStepId;
    public ViewPageContainer mViewPageContainer;
}
