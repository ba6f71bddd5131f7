package vn.lanlevia.android.ui;

/**
 * The login page: it opens from the bottom (BaseActivity.startLoginActivity) and closes to the
 * bottom (askFinish), and its loads carry the app-info headers (ViewPageContainer.loadUrl).
 */
public class ActivityLogin extends ActivitySinglePage {
}
