// Stand-in for the Facebook SDK's AppLinkData (a deferred deep-link service, not rebuilt here):
// there is no Facebook service to ask, so the answer is always "no deferred link" (null).
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {
    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        if (completionHandler != null) {
            completionHandler.onDeferredAppLinkDataFetched(null);
        }
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
