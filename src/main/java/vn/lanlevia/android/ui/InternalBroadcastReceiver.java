/*
 * Turns an internal broadcast carrying a "url" extra into navigation for the activity it was
 * created with. The URL is either loaded in the current single page or opened in a new
 * ActivitySinglePage.
 */
package vn.lanlevia.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import vn.lanlevia.configs.BHost;
import vn.lanlevia.utils.Logger;

public class InternalBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = InternalBroadcastReceiver.class.getName();

    private BaseActivity mActivity;

    public InternalBroadcastReceiver(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e(TAG, "onReceive: " + mActivity.getClass().getSimpleName());

        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            String deepUrl = bundle.getString("url", null);
            Logger.e(TAG, deepUrl);
            if(deepUrl != null) {
                // Any broadcast with a URL is consumed here, so in an ordered broadcast
                // lower-priority receivers do not get it.
                abortBroadcast();

                // These three activity types skip the in-place check below and fall through to
                // opening a new ActivitySinglePage.
                if (mActivity instanceof ActivityLogin ||
                    mActivity instanceof ActivitySinglePageNoTitle ||
                    mActivity instanceof ActivitySingletonPage)
                {
                    // DO NOTHING
                }
                else if(mActivity instanceof ActivitySinglePage)
                {
                    ActivitySinglePage activitySinglePage = (ActivitySinglePage) mActivity;
                    // An ActivitySinglePage whose current URL passes BHost.isQuestionShow loads
                    // the deep URL in its existing container and returns without starting an
                    // activity.
                    if(BHost.isQuestionShow(activitySinglePage.mViewPageContainer.getUrl())) {
                        activitySinglePage.mViewPageContainer.loadUrl(deepUrl);
                        return;
                    }
                }

                // Every other case starts a new ActivitySinglePage with the URL under the same
                // "url" key.
                Intent newIntent = new Intent(context, ActivitySinglePage.class);
                newIntent.putExtra("url", deepUrl);
                mActivity.startActivity(newIntent);
            }
        }
    }
}
