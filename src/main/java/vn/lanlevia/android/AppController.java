/*
 * Routes the links that pages open and runs the commands that pages send through the bridge, while
 * keeping the state that screens share. onPageRequest sorts a URL four ways: load in place, hand
 * to another app, open the video player, or open a new ActivitySinglePage whose intent carries the
 * opener's step. executeJsCommand moves to the UI thread, and runJsCommand then dispatches by type
 * to the fragment, the activity, the page container or a background service. onNotifCountChanged
 * fills mIndicatorValue, which showButton reads when a header button names an indicator.
 */
package vn.lanlevia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanlevia.android.model.StepInfo;
import vn.lanlevia.android.model.StepPool;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityLogin;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.ActivitySinglePageNoTitle;
import vn.lanlevia.android.ui.ActivitySingletonPage;
import vn.lanlevia.android.ui.ActivityVideoPlayer;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.android.ui.BaseFragment;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHomeTabInfo;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.network.WebSocket;
import vn.lanlevia.network.WebSocketListener;
import vn.lanlevia.utils.Logger;

/**
 * Decides where a page's link goes, runs the commands that pages send through the bridge and
 * holds the state that the app's screens share: the pool of open pages and the indicator values.
 */
public class AppController {
    private static final String TAG = AppController.class.getSimpleName();

    /**
     * Only the goHome command sets this here, and ActivityHome clears it in onResume; it is public
     * so other screens can read it.
     */
    public boolean mIsWantedToGoHome = false;
    /**
     * Maps an indicator type to its current value; a cleared indicator has its key removed rather
     * than a null value, since Hashtable rejects null values.
     */
    public Hashtable<String, String> mIndicatorValue = new Hashtable<>();

    private final BApplication mApp;
    /**
     * Each page activity adds its step in onCreate and pops it in onDestroy, so the pool holds the
     * pages that are open.
     */
    private final StepPool mStepPool = new StepPool();
    /**
     * Keyed by page info, so registering a second WebView for the same page replaces the first
     * one.
     */
    private final Hashtable<BHostPageInfo, WebView> mViewPagerHolders = new Hashtable<>();

    public AppController(BApplication app) {
        mApp = app;
    }

    public StepPool getStepPool() {
        return mStepPool;
    }

    public void registerViewPagerHolder(WebView webView, BHostPageInfo pageInfo) {
        mViewPagerHolders.put(pageInfo, webView);
    }

    public void unregisterViewPagerHolder(BHostPageInfo pageInfo) {
        mViewPagerHolders.remove(pageInfo);
    }

    /**
     * Returns false when the WebView is to load the URL in place, true when it was handled here
     * (another app, the video player or a new page) or there is nothing to load.
     */
    public boolean onPageRequest(BaseActivity activity, BaseFragment fragment, WebView webView, ViewPageContainer vpc, String url) {
        // A null or blank URL returns true, so the WebView does not navigate at all.
        if (url == null || url.trim().length() == 0) {
            return true;
        }
        // Trimmed so that the scheme and host tests below see the URL without leading spaces.
        url = url.trim();
        // These schemes stay in the WebView; they are tested before the host check so that they
        // are never handed to another app.
        if (url.startsWith("javascript:") || url.startsWith("about:") || url.startsWith("file:")) {
            return false;
        }
        // Any URL that is not on the host goes to ACTION_VIEW, and the WebView never loads it
        // itself.
        if (!BHost.isHostUrl(url)) {
            // tel:, mailto:, sms:, market: or another site: whatever app handles it
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Throwable e) {
                Logger.e(TAG, "onPageRequest: no app for " + url);
            }
            return true;
        }
        // Only the path is tested, so "/live/a.m3u8?t=1" counts as a stream while "/live/a.M3U8"
        // does not.
        String path = Uri.parse(url).getPath();
        if (path != null && path.endsWith(".m3u8")) {
            Intent intent = new Intent(activity, ActivityVideoPlayer.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
            return true;
        }
        // A link to a tab or to the current page reloads in the same WebView instead of stacking a
        // new page.
        if (isInPlaceUrl(webView, url)) {
            return false;
        }
        // Any other host URL opens a new page; addStepInfo puts the opener's step on the intent,
        // and ActivitySinglePage reads it back as mPrevStepId.
        Intent intent = new Intent(activity, ActivitySinglePage.class);
        intent.putExtra("url", url);
        StepPool.addStepInfo(intent, webView);
        activity.startActivity(intent);
        return true;
    }

    /**
     * True for the URL of a tab or sub-header tab, or the WebView's current URL.
     */
    private boolean isInPlaceUrl(WebView webView, String url) {
        // A null webView skips this test, so only the tab URLs can match.
        if (webView != null && url.equals(webView.getUrl())) {
            return true;
        }
        // When no tab info is set, or it has no sub-tabs, only the current-URL test can return
        // true.
        BHomeTabInfo tabInfo = BHost.sTabInfo;
        if (tabInfo != null && tabInfo.mSubTabs != null) {
            for (BHostPageInfo tab : tabInfo.mSubTabs) {
                if (url.equals(tab.mUrl)) {
                    return true;
                }
                if (tab.mSubHeaderTab != null) {
                    for (BHostPageInfo subTab : tab.mSubHeaderTab) {
                        if (url.equals(subTab.mUrl)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the WebView's cookies to storage, so java.net requests and the next start see them.
     */
    public void onPageFinished(BaseActivity activity, BaseFragment fragment, WebView webView, String url) {
        // flush exists from Lollipop on; older versions use CookieSyncManager.sync for the same
        // write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public void setUserId(WebView webView, String userId) {
        mApp.setUserId(userId);
        mApp.checkSaveParseInstallation();
    }

    /**
     * Stores each indicator of a JSON object such as {"notif":"3"} and shows it on the activity
     * that is showing. "", "0" or null clears an indicator.
     */
    public void onNotifCountChanged(String datas) {
        JSONObject values;
        // Data that is not a JSON object is logged and changes nothing.
        try {
            values = new JSONObject(datas);
        } catch (Throwable e) {
            Logger.e(TAG, "onNotifCountChanged: not a JSON object: " + datas);
            return;
        }
        // Read once before the loop, so every key in this call goes to the same activity.
        Activity showing = mApp.getCurrentShowingActivity();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            final String type = keys.next();
            // isNull is tested first because optString would turn a JSON null into the text
            // "null", which would then show as a value.
            String value = values.isNull(type) ? null : values.optString(type);
            // For {"notif":"0","msg":"5"}, notif is removed and sent as null (which hides it), and
            // msg is stored and sent as "5".
            if (value == null || value.length() == 0 || value.equals("0")) {
                value = null;
                mIndicatorValue.remove(type);
            } else {
                mIndicatorValue.put(type, value);
            }
            if (showing instanceof BaseActivity) {
                final BaseActivity activity = (BaseActivity) showing;
                // Copied into a final local because the Runnable below needs a final value.
                final String msg = value;
                // Posted so that the view update runs on the UI thread whichever thread this
                // method runs on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onIndicatorChanged(type, msg);
                    }
                });
            }
        }
    }

    /**
     * Runs a command that a page sent as "type:data", on the UI thread. An unknown type, or data
     * that is not the JSON the command needs, is logged and ignored.
     */
    public void executeJsCommand(final BaseActivity activity, final BaseFragment fragment, final WebView webView,
                                 final BWebAppBridge bridge, final String type, final String data) {
        // Every command runs on the UI thread. A JSONException from one command is caught here, so
        // a bad payload ends only that command.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    runJsCommand(activity, fragment, webView, bridge, type, data);
                } catch (JSONException e) {
                    Logger.e(TAG, "executeJsCommand: bad data for " + type + ": " + data);
                }
            }
        });
    }

    private void runJsCommand(BaseActivity activity, BaseFragment fragment, WebView webView,
                              BWebAppBridge bridge, String type, String data) throws JSONException {
        // The WebView's tag holds its page container; zoom, share and invite use it.
        ViewPageContainer vpc = (ViewPageContainer) webView.getTag();
        JSONObject json;
        Intent intent;
        StepInfo prevStep;
        switch (type) {
            case "header":
                // When a fragment is present it gets the call, otherwise the activity does; only
                // the exact data "show" shows, and any other value hides.
                if (fragment != null) fragment.controlHeader("show".equals(data));
                else activity.controlHeader("show".equals(data));
                break;
            case "title":
                if (fragment != null) fragment.setTitle(data);
                else activity.setTitle(data);
                break;
            case "leftButton":
            case "rightButton":
                // Both button commands share showButton, and the type picks the side.
                showButton(activity, fragment, type.equals("leftButton"), data);
                break;
            case "zoom":
                // Only "1" turns zoom on; any other data turns it off.
                vpc.controlZoom("1".equals(data));
                break;
            case "zoomUI":
                vpc.controlZoomUI("1".equals(data));
                break;
            case "keyboard":
                if ("show".equals(data)) activity.showKeyboard(fragment);
                else activity.hideKeyboard(fragment);
                break;
            case "share":
                json = new JSONObject(data);
                activity.shareViaFacebook(vpc, json.optString("url"), json.optString("title"),
                        json.optString("description"), json.optString("package"));
                break;
            case "invite":
                json = new JSONObject(data);
                activity.inviteViaFacebook(vpc, json.optString("app_link_url"), json.optString("description"),
                        json.optString("preview_image_url"), json.optString("package"));
                break;
            case "fbLogin":
                json = new JSONObject(data);
                ArrayList<String> permissions = new ArrayList<>();
                JSONArray perms = json.optJSONArray("permissions");
                // A missing permissions array leaves the list empty instead of failing.
                for (int i = 0; perms != null && i < perms.length(); i++) {
                    permissions.add(perms.getString(i));
                }
                activity.askFacebookPermission(json.optBoolean("publish", false), permissions, bridge, json.optString("callback"));
                break;
            case "fbEvent":
                activity.logFacebookEvent(new JSONObject(data));
                break;
            case "sms":
                json = new JSONObject(data);
                activity.sendSms(json.optString("phone"), json.optString("body"), json.optString("ref"), null, bridge);
                break;
            case "upgrade":
                activity.askUpgradeApp(new JSONObject(data));
                break;
            case "tabs":
                activity.checkUpgradeTabs(new JSONObject(data));
                break;
            case "cron":
                json = new JSONObject(data);
                // optLong gives 0 for a missing interval or finish.
                UniversalPushManager.startCronJob(activity, json.optString("url"), json.optLong("interval"), json.optLong("finish"));
                break;
            case "logger":
                // For logger, the data is the URL as plain text, not JSON.
                intent = new Intent(activity, BBackgroundService.class);
                intent.putExtra(BBackgroundService.INTENT_KEY_ACTION, "logger");
                intent.putExtra(BBackgroundService.INTENT_KEY_URL, data);
                activity.startService(intent);
                break;
            case "push":
                json = new JSONObject(data);
                intent = new Intent(activity, BBackgroundService.class);
                // optString with a null default, so a missing field reaches the service as a null
                // extra rather than "".
                intent.putExtra(BBackgroundService.INTENT_KEY_URL, json.optString("image", null));
                intent.putExtra(BBackgroundService.INTENT_KEY_CALLBACK, json.optString("callback", null));
                intent.putExtra(BBackgroundService.INTENT_KEY_DATA, json.optString("data", null));
                activity.startService(intent);
                break;
            case "websocket":
                // The flag is set even when the fragment is not a WebSocketListener; the server
                // URL is set only when it is one.
                bridge.mDeliverWebSocketEvents = true;
                if (fragment instanceof WebSocketListener) {
                    WebSocket.getInstance().setWebSocketServerUrl((WebSocketListener) fragment, data);
                }
                break;
            case "wsSend":
                WebSocket.getInstance().sendMessage(data);
                break;
            case "video":
                json = new JSONObject(data);
                intent = new Intent(activity, ActivityVideoPlayer.class);
                intent.putExtra("url", json.optString("url"));
                // A missing start gives 0.
                intent.putExtra("firstStartAt", json.optInt("start"));
                activity.startActivity(intent);
                break;
            case "open":
                json = new JSONObject(data);
                // singleton wins over title; title defaults to true. For example
                // {"url":"...","title":false} opens ActivitySinglePageNoTitle.
                intent = new Intent(activity, json.optBoolean("singleton", false) ? ActivitySingletonPage.class
                        : json.optBoolean("title", true) ? ActivitySinglePage.class : ActivitySinglePageNoTitle.class);
                intent.putExtra("url", json.optString("url"));
                StepPool.addStepInfo(intent, webView);
                activity.startActivity(intent);
                break;
            case "login":
                intent = new Intent(activity, ActivityLogin.class);
                // For login, the data is the URL as plain text.
                intent.putExtra("url", data);
                activity.startLoginActivity(intent);
                break;
            case "goHome":
                // sent from a page above the home: every such page finishes as it resumes; ActivityHome resets the flag
                if (!(activity instanceof ActivityHome)) {
                    mIsWantedToGoHome = true;
                    activity.askFinish();
                }
                break;
            case "refreshPrev":
                // Null when the page has no previous step, for example a home tab, and then
                // nothing happens.
                prevStep = mStepPool.getPrevStepInfoFromWebView(webView);
                if (prevStep != null) {
                    // The opener does not reload now; it is marked to reload when it becomes
                    // visible again.
                    prevStep.mViewPageContainer.mRefreshOnVisible = true;
                }
                break;
            case "execPrev":
                prevStep = mStepPool.getPrevStepInfoFromWebView(webView);
                if (prevStep != null) {
                    // The data is stored to run when the opener becomes visible again.
                    prevStep.mViewPageContainer.setExecutionOnVisible(data);
                }
                break;
            default:
                // An unknown type is only logged; no exception leaves this method.
                Logger.e(TAG, "executeJsCommand: unknown command " + type);
        }
    }

    /**
     * Shows the left or right header button that the JSON describes, with the stored value of its
     * indicator; empty data or a button that ButtonInfo rejects hides it.
     */
    private void showButton(BaseActivity activity, BaseFragment fragment, boolean left, String data) throws JSONException {
        ButtonInfo info = null;
        // Empty or blank data hides the button; other data must be a JSON object, or the
        // JSONException goes up to executeJsCommand.
        if (data.trim().length() > 0) {
            info = ButtonInfo.getNormalButton(ResourceHelper.getImageCacheManager(activity), activity, new JSONObject(data));
        }
        // The stored value is copied in, so a button created after the count arrived still shows
        // it.
        if (info != null && info.mIndicator != null) {
            info.mIndicatorValue = mIndicatorValue.get(info.mIndicator);
        }
        // The fragment, when there is one, takes the call instead of the activity, as in
        // runJsCommand.
        if (fragment != null) {
            if (info == null) {
                if (left) fragment.hideLeftButton();
                else fragment.hideRightButton();
            } else if (left) {
                fragment.showLeftButton(info);
            } else {
                fragment.showRightButton(info);
            }
        } else if (info == null) {
            if (left) activity.hideLeftButton();
            else activity.hideRightButton();
        } else if (left) {
            activity.showLeftButton(info);
        } else {
            activity.showRightButton(info);
        }
    }
}
