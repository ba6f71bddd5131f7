package vn.lanlevia.android.ui;

import android.content.Intent;

/**
 * A single page of which one instance runs (launchMode singleTask); a new intent loads its "url"
 * in that page.
 */
public class ActivitySingletonPage extends ActivitySinglePage {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String url = intent.getStringExtra("url");
        if (url != null) {
            mViewPageContainer.loadUrl(url);
        }
    }
}
