// Stand-in for Crashlytics (Google's crash-report service, not reachable here): exceptions are
// written to android.util.Log instead of being sent.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException: " + throwable, throwable);
    }
}
