/*
 * Connects a WebView page to native code in both directions. Methods marked @JavascriptInterface
 * can be called from page script, and most of them hand the work to AppController, the host
 * activity or fragment, or a ViewPageContainer stored as the WebView's tag. Native-to-page calls
 * go through excuteJS, which runs script by loading a javascript: URL that calls functions on a
 * page-side BApp object; payloads are mostly Base64-encoded JSON placed in a single-quoted script
 * literal. Two public fields hold shared state: a queued script that checkExecutePendingJS runs
 * once, and a switch that gates forwarding of WebSocket events.
 */
package vn.lanlevia.android.ui;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.utils.Logger;

public class BWebAppBridge {

    private static final String TAG = BWebAppBridge.class.getSimpleName();

    private BaseActivity mHostActivity;
    private BaseFragment mHostFragment;
    private AppController mAppController;
    private WebView mWebview;

    /**
     * Queued script; checkExecutePendingJS runs it once and then clears it.
     */
    public String mWaitExecution = null;
    /**
     * While false, every onWebSocket* method does nothing.
     */
    public boolean mDeliverWebSocketEvents = false;

    /* Instantiate the interface and set the context */
    public BWebAppBridge(BaseActivity activity
            , BaseFragment fragment
            , AppController controller
            , WebView web) {
        mHostActivity = activity;
        mHostFragment = fragment;
        mAppController = controller;
        mWebview = web;
    }

    @JavascriptInterface
    public void onPageInit() {
        Logger.e(TAG, "onPageInit");
        Object tag = mWebview.getTag();

        // Only a ViewPageContainer tag is notified; any other tag, or none, is ignored.
        if (tag != null && tag instanceof ViewPageContainer) {
            ((ViewPageContainer) tag).onBridgeConnected();
        }
    }

    @JavascriptInterface
    public void dump(String data) {
        Logger.e(TAG, "Client dump");
    }

    @JavascriptInterface
    public String getDeviceOS() {
        Logger.e(TAG, "getDeviceOS");
        return "android";
    }

    @JavascriptInterface
    public void setUserId(String userId) {
        Logger.e(TAG, "setUserId:" + userId);
        mAppController.setUserId(mWebview, userId);
    }

    @JavascriptInterface
    public void executeCommand(String data) {
        Logger.e(TAG, "executeCommand:" + data);

        // Splits at the first colon only. Example: "open:a:b" gives type "open" and data "a:b"; a
        // string with no colon, or one starting with a colon, is ignored.
        int delim = data.indexOf(':');
        if (delim > 0) {
            String type = data.substring(0, delim);
            String dataLeft = data.substring(delim + 1);
            Logger.e(TAG, "executeCommand:" + type + " -> " + dataLeft);
            mAppController.executeJsCommand(mHostActivity, mHostFragment, mWebview, this, type, dataLeft);
        }
    }

    @JavascriptInterface
    public void onNotifCountChanged(String datas) {
        Logger.e(TAG, "onNotifCountChanged:" + datas);
        mAppController.onNotifCountChanged(datas);
    }

    /**
     * Returns true for any key.
     */
    @JavascriptInterface
    public boolean getBooleanConfig(String key) {
        return true;
    }

    /**
     * Returns an empty string for any key.
     */
    @JavascriptInterface
    public String getStringConfig(String key) {
        return "";
    }

    @JavascriptInterface
    public void doRetry() {
        Logger.e(TAG, "doRetry:");

        // Retry handlers are tried in order, fragment then activity then the ViewPageContainer
        // tag; the first one that returns true ends the chain.
        if (null != mHostFragment
                && mHostFragment.onRetryLoadPage()) {
            return;
        }

        if (null != mHostActivity
                && mHostActivity.onRetryLoadPage()) {
            return;
        }

        Object tag = mWebview.getTag();

        if (tag != null && tag instanceof ViewPageContainer) {
            ((ViewPageContainer) tag).retry();
        }
    }

    @JavascriptInterface
    public void pickAndUpload(String uploadUrl, String paramName, String jsCallback) {
        Logger.e(TAG, uploadUrl + ":" + paramName + ":" + jsCallback);
        mHostActivity.pickAndUpload(uploadUrl, paramName, jsCallback, this);
    }

    public void excuteJS(String data) {
        Logger.e(TAG, "Execute: " + data);
        if (mWebview != null) {
            // Does nothing when there is no WebView.
            mWebview.loadUrl("javascript:" + data);
        }
    }

    public boolean checkExecutePendingJS() {
        Logger.e(TAG, "checkExecutePendingJS: ");
        if (mWaitExecution != null && mWebview != null) {
            mWebview.loadUrl("javascript:" + mWaitExecution);
            mWaitExecution = null;
            return true;
        } else {
            return false;
        }
    }

    public void onInstallationId(String installId, String deviceToken) {
        // Only tokens that are not blank are reported.
        if (deviceToken != null && deviceToken.trim().length() > 0) {
            String strSavedToken = mHostActivity.mSimpleStorage.getStringVal("saved_token");
            String strSavedId = mHostActivity.mSimpleStorage.getStringVal("saved_id");
            long longSavedTime = mHostActivity.mSimpleStorage.getLongVal("saved_time", 0);
            // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
            long aHourBefore = System.currentTimeMillis() - 60 * 60 * 1000;

            // If changed or last sent more than an hour ago
            if (strSavedToken == null
                    || !deviceToken.equals(strSavedToken)
                    || strSavedId == null
                    || !installId.equals(strSavedId)
                    || longSavedTime < aHourBefore) {

                HashMap<String, String> map = new HashMap<>();
                map.put("installId", installId);
                map.put("deviceToken", deviceToken);
                // The provider is always sent as the string "1".
                map.put("provider", "1");

                // Failures are swallowed, and the saved values below are updated whether or not
                // the page call succeeded.
                try {
                    onAppCallbackBase64Json("onInstallationId", map);
                } catch (Throwable th) {
                }

                mHostActivity.mSimpleStorage.setStringVal("saved_token", deviceToken);
                mHostActivity.mSimpleStorage.setStringVal("saved_id", installId);
                // Saving the current time restarts the one-hour window.
                mHostActivity.mSimpleStorage.setLongVal("saved_time", System.currentTimeMillis());
            }
        }
    }

    public void onWebSocketMsg(String msg) {

        if (mDeliverWebSocketEvents) {
            try {
                Logger.e(TAG, "onWebSocketMsg:" + msg);

                // Base64 with NO_WRAP yields one line with no quotes, so the message fits inside
                // the single-quoted JS string.
                String data = "BApp.onWebSocketMsg('" + Base64.encodeToString(msg.getBytes("UTF-8"), Base64.NO_WRAP) + "');";
                excuteJS(data);
            } catch (Throwable th) {
            }
        }
    }

    public void onWebSocketError() {
        if (mDeliverWebSocketEvents) {
            try {
                Logger.e(TAG, "onWebSocketError:");
                excuteJS("BApp.onWebSocketError();");
            } catch (Throwable th) {
            }
        }
    }

    public void onWebSocketBroken() {
        if (mDeliverWebSocketEvents) {
            try {
                Logger.e(TAG, "onWebSocketBroken:");
                excuteJS("BApp.onWebSocketBroken();");
            } catch (Throwable th) {
            }
        }
    }

    public void onWebSocketLive() {
        if (mDeliverWebSocketEvents) {
            try {
                Logger.e(TAG, "onWebSocketLive:");
                excuteJS("BApp.onWebSocketLive();");
            } catch (Throwable th) {
            }
        }
    }

    // ---------------------------------------------------------

    public void onSendSmsSuccess(String receiver, String content) {
        __onSendSmsEvent("success", receiver, content, "");
    }

    public void onSendSmsCancel(String receiver, String content) {
        __onSendSmsEvent("cancel", receiver, content, "");
    }

    public void onSendSmsManual(String receiver, String content) {
        __onSendSmsEvent("manual", receiver, content, "");
    }

    public void onSendSmsFailed(String receiver, String content, String ref) {
        __onSendSmsEvent("failed", receiver, content, ref);
    }

    private void __onSendSmsEvent(String event, String receiver, String content, String desc) {
        // Fallback JSON carrying only the event, used if building the full object fails.
        String json = "{\"event\":\"" + event + "\"}";
        try {
            JSONObject obj = new JSONObject();
            obj.put("event", event);
            obj.put("receiver", receiver);
            obj.put("content", content);
            obj.put("desc", desc);
            json = obj.toString();
        } catch (Throwable th) {
        }

        try {
            // Delivered under callback id "sms" as Base64-encoded JSON.
            onAppCallback("sms", Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (Throwable th) {
        }
    }

    // ---------------------------------------------------------

    public void onAppCallback(String id, String data) {
        try {
            Logger.e(TAG, "onAppCallback:" + id + ": " + data);

            // id and data are inserted unescaped between single quotes; callers in this class pass
            // fixed ids and Base64 data.
            String json = "BApp.onAppCallback('" + id + "','" + data + "');";
            excuteJS(json);
        } catch (Throwable th) {
        }
    }

    /**
     * Copies each map entry into a JSON object and hands it to the JSONObject overload; a
     * JSONException drops the call silently.
     */
    public void onAppCallbackBase64Json(String id, HashMap<String, String> map) {
        try {
            JSONObject obj = new JSONObject();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                obj.put(key, map.get(key));
            }

            onAppCallbackBase64Json(id, obj);
        } catch (JSONException e) {
        }
    }

    public void onAppCallbackBase64Json(String id, JSONObject obj) {
        try {
            String encoded = Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            Logger.e(TAG, "onAppCallbackBase64Json:" + id + ": " + encoded);

            String json = "BApp.onAppCallbackBase64Json('" + id + "','" + encoded + "');";
            excuteJS(json);
        } catch (Throwable th) {
        }
    }
}
