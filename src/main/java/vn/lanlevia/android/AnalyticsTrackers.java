package vn.lanlevia.android;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTrackers {

    /**
     * Turns on the collection of screen views and events for this process.
     */
    public static void initialize(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }
}
