// Stand-in for the Facebook SDK's AppEventsLogger (an analytics service, not rebuilt here):
// nothing is sent anywhere; each event is written as one android.util.Log line instead.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp");
    }

    /**
     * The context is ignored here, while the Facebook SDK's newLogger uses it to create its
     * logger.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i(TAG, "event=" + AppEventsConstants.EVENT_NAME_PURCHASED + " amount=" + amount
                + " currency=" + currency + " parameters=" + describe(parameters));
    }

    public void logEvent(String name, double valueToSum, Bundle parameters) {
        Log.i(TAG, "event=" + name + " valueToSum=" + valueToSum + " parameters=" + describe(parameters));
    }

    public void logEvent(String name, Bundle parameters) {
        Log.i(TAG, "event=" + name + " parameters=" + describe(parameters));
    }

    // "{key=value, ...}" in key order, "{}" for none.
    @SuppressWarnings("deprecation")
    static String describe(Bundle bundle) {
        Map<String, Object> sorted = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sorted.put(key, bundle.get(key));
            }
        }
        return sorted.toString();
    }
}
