/*
 * Keeps app-wide state for the process: on start it loads the stored user id, flags a first launch
 * or a changed version code, sets up analytics, Crashlytics crash reporting, the Facebook SDK and
 * cookie handling, then watches activity lifecycle events. Each resume records the activity, so
 * later calls such as onInstallationToken can pass data to whatever page is on screen. The user id
 * and the messaging token are written through SimpleStorage, and the tracking helpers send page
 * views and events to Firebase Analytics and exceptions to Crashlytics.
 */
package vn.lanlevia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.CookieHandler;
import java.net.CookiePolicy;

import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.utils.Logger;
import vn.lanlevia.utils.MyExceptionParser;
import vn.lanlevia.utils.WebkitCookieManagerProxy;

public class BApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set on every resume and not cleared on pause or destroy, so it holds the activity that
     * resumed most recently.
     */
    private Activity mCurrentShowingActivity;
    public SimpleStorage mSimpleStorage;
    public String mUserId = "";
    /**
     * True when the stored version code differs from APP_CODE_BASE at this launch.
     */
    private boolean mNewInstallOrUpgrade = false;
    public static final int APP_CODE_BASE = 69;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Any failure in this block is printed and startup goes on, so mSimpleStorage or mUserId
        // can be left unset.
        try {
            mSimpleStorage = new SimpleStorage(this);

            mUserId = mSimpleStorage.getStringVal("user_id");

            // The field has no initializer, so this creates the controller here; getAppController
            // also creates it lazily if this step did not run.
            if (mAppController == null) {
                mAppController = new AppController(this);
            }

            // Example: on a fresh install the key is missing, so 0 is read; 0 != 69 sets the flag
            // and stores 69, and the next launch reads 69 and leaves the flag false.
            int checkInt = mSimpleStorage.getIntVal("app_vercode", 0);

            if (checkInt != APP_CODE_BASE) {
                mNewInstallOrUpgrade = true;
                mSimpleStorage.setIntVal("app_vercode", APP_CODE_BASE);
            }
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
        // Errors from analytics setup or the crash handler are swallowed so the later setup steps
        // still run.
        try {
            AnalyticsTrackers.initialize(this);
            setupUnhandledExceptionHandler(getApplicationContext());
        }
        catch (Throwable th) {

        }

        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        }
        catch (Throwable th) {

        }

        // Below Lollipop the sync manager must exist before CookieManager is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            CookieSyncManager.createInstance(getApplicationContext());
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Installs a process-wide default CookieHandler with an accept-all policy and a null first
        // argument, so java.net connections go through the proxy for cookies.
        CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));

        // Registered last, so mCurrentShowingActivity is updated only from this point on.
        registerActivityLifecycleCallbacks(this);
    }

    private AppController mAppController;

    /**
     * Not synchronized, so two threads that both see null could each create a controller.
     */
    public AppController getAppController()
    {
        if (mAppController == null) {
            mAppController = new AppController(this);
        }

        return mAppController;
    }

    public String getCurrentUserId()
    {
        return mUserId;
    }

    /**
     * A null id is treated as empty, and the comparison is made before trimming. Example: stored
     * "abc" and input " abc " differ, so "abc" is written back to storage.
     */
    public void setUserId(String userId)
    {
        if (userId == null) {
            userId = "";
        }
        if (mUserId == null) {
            mUserId = "";
        }
        if (userId.equals(mUserId)) {
            return;
        }

        mUserId = userId.trim();

        mSimpleStorage.setStringVal("user_id", mUserId);
    }

    public boolean isNewInstallOrUpgrade() {
        return mNewInstallOrUpgrade;
    }

    /**
     * Stores the token, then passes the instance id and the token to the current activity only if
     * it is a BaseActivity.
     */
    public void onInstallationToken(String token) {
        mSimpleStorage.setStringVal("firebase_token", token);

        // The page that is showing gets the new token at once.
        Activity showing = mCurrentShowingActivity;
        if (showing instanceof BaseActivity) {
            ((BaseActivity) showing).onInstallationIdAvailable(getInstallationInfo()[0], token);
        }
    }

    public Activity getCurrentShowingActivity() {
        return mCurrentShowingActivity;
    }

    /**
     * Index 0 is the Firebase instance id and index 1 is the last token saved by
     * onInstallationToken.
     */
    public String[] getInstallationInfo() {
        return new String[] { FirebaseInstanceId.getInstance().getId(), mSimpleStorage.getStringVal("firebase_token")};
    }

    public void createInstallationId()
    {
        Logger.e("BApplication", "Ask for installation id");
    }

    /**
     * Locks on the application object, and its body only writes a log line.
     */
    public void checkSaveParseInstallation()
    {
        synchronized (this) {
            try {
                Logger.e("ActivityMain", "Requested to check with UserId = " + mUserId.trim());
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        // DO nothing
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentShowingActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // DO nothing
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // DO nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // DO nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // DO nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // DO nothing
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Must run after the previous handler is read, so that the handler is chained and not lost.
     */
    private void setupUnhandledExceptionHandler(Context appContext)
    {
        // The crash is described and tracked, then handed to the handler that was there before.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        final MyExceptionParser parser = new MyExceptionParser(this);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String description = parser.getDescription(thread.getName(), ex);
                // A Throwable that is not an Exception, such as an Error, is wrapped in a new
                // Exception because trackException takes an Exception.
                trackException(ex instanceof Exception ? (Exception) ex : new Exception(ex), description);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Synchronized so that concurrent callers share one FirebaseAnalytics instance.
     */
    synchronized public FirebaseAnalytics getFirebaseAnalytics()
    {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    public void trackScreenView(Activity appcompatActivity, String screenNameParam)
    {
        // Names that are null or blank after normalizing are not logged; any other name is sent as
        // a "page_view" event with the name under "page".
        screenNameParam = normalizeScreenName(screenNameParam);

        if (screenNameParam != null && screenNameParam.trim().length() > 0) {
            Logger.e("Screen", screenNameParam);

            Bundle bundle = new Bundle();
            bundle.putString("page", screenNameParam);
            getFirebaseAnalytics().logEvent("page_view", bundle);
        }
    }

    public void trackTiming(String nameCategory, String nameVariable, String nameLabel, long timeEllapsedInMili)
    {
        nameLabel = normalizeScreenName(nameLabel);
        if (nameLabel != null && nameLabel.trim().length() > 0) {
            int queryIndex = nameLabel.indexOf('?');

            // Only a positive index cuts the label, so "Home?x=1" becomes "Home" while a leading
            // "?" is kept.
            if (queryIndex > 0) {
                nameLabel = nameLabel.substring(0, queryIndex);
            }


        }
    }

    /**
     * Returns null for null or blank input. Otherwise the package prefix is stripped, then an http
     * prefix, then an https prefix. Example: "vn.lanlevia.android.ui.ActivityMain" becomes
     * "ActivityMain".
     */
    private String normalizeScreenName(String screnNameOri)
    {
        if (screnNameOri == null || screnNameOri.trim().length() <= 0) {
            return null;
        }

        if (screnNameOri.startsWith("vn.lanlevia.android.ui.")) {
            screnNameOri = screnNameOri.substring("vn.lanlevia.android.ui.".length());
        }

        // The prefixes are checked one after another, each on the result of the step before, and
        // the returned string itself is not trimmed.
        if (screnNameOri.startsWith("http://app-host.example/")) {
            screnNameOri = screnNameOri.substring("http://app-host.example/".length());
        }

        if (screnNameOri.startsWith("https://app-host.example/")) {
            screnNameOri = screnNameOri.substring("https://app-host.example/".length());
        }
        return screnNameOri;
    }

    public void trackException(Exception exceptionParam, String exDescription)
    {
        // A null exception is not reported.
        if (exceptionParam != null) {
            // log to crashlytics
            Crashlytics.logException(exceptionParam);
        }
    }

    /* Values: What the activity did (e.g: play video) */
    public void trackCustomEvent(String actionName, String labelName)
    {
        // The action name becomes the event name, and the label is sent under "event_value".
        Bundle bundle = new Bundle();
        bundle.putString("event_value", labelName);
        getFirebaseAnalytics().logEvent(actionName, bundle);
    }
}
