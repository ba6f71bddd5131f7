// Stand-in for Firebase Analytics (Google's analytics service, not reachable here): events are
// written to android.util.Log instead of being sent, and not at all once collection is disabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private volatile boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (!mCollectionEnabled) {
            return;
        }
        Log.i(TAG, "event=" + name + " params=" + describe(params));
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    // "{key=value, ...}" in key order, "{}" for none.
    @SuppressWarnings("deprecation")
    private static String describe(Bundle bundle) {
        Map<String, Object> sorted = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sorted.put(key, bundle.get(key));
            }
        }
        return sorted.toString();
    }
}
