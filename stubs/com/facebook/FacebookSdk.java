// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt here): there is
// no Facebook app or SDK on this build, so initializing only writes a log line.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.i(TAG, "sdkInitialize: no Facebook app is present; login, share and invite will report errors");
    }
}
