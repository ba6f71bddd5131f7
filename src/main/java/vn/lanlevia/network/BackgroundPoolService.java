/*
 * Runs as the target of the one-shot alarm armed by UniversalPushManager. It fetches the URL from
 * the intent, sending the cookies the WebView holds for that URL, and reads the whole body as one
 * string. It then parses that string as JSON with an "isOk" flag and a "data" array, and hands
 * each item to handlePush, which validates it and requests a notification. Each run prunes old
 * notification records first and ends by re-arming the alarm while the stored polling job is
 * active, so every run schedules the next. IntentService handles intents one at a time on a worker
 * thread.
 */
package vn.lanlevia.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanlevia.utils.Logger;

public class BackgroundPoolService extends IntentService {
    public static final String INTENT_KEY_URL    = "KEY_URL";
    public static final String INTENT_KEY_ACTION = "KEY_ACTION";
    private static final String TAG              = BackgroundPoolService.class.getName();

    public BackgroundPoolService() {
        super("BackgroundPoolService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.e(TAG, "onHandleIntent");
        Bundle bundle = intent.getExtras();

        // An intent with no extras does nothing at all, not even the re-arming at the end, so the
        // polling chain stops there.
        if(bundle != null) {
            String url = bundle.getString(INTENT_KEY_URL, null);
            StringBuffer response = new StringBuffer();

            if(url != null && url.trim().length() > 0) {
                url = url.trim();
                HttpURLConnection conn = null;
                BufferedReader rd = null;
                // Cookies come from the WebView's CookieManager, so the request carries whatever
                // cookies pages loaded in the app have set for this URL.
                String cookies = CookieManager.getInstance().getCookie(url);

                // Any failure in connecting or reading is swallowed; response keeps whatever lines
                // were read before it, possibly none, and the JSON parse below then decides.
                try {
                    conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                    // Read timeout is 10 seconds and connect timeout 15 seconds.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);

                    if(cookies != null) {
                        conn.setRequestProperty("Cookie", cookies);
                    }

                    InputStream responseInputStream = new BufferedInputStream(conn.getInputStream());
                    rd = new BufferedReader(new InputStreamReader(responseInputStream));
                    String line;

                    // readLine drops line breaks, so the lines are joined with no separator, which
                    // JSON parsing tolerates.
                    while((line = rd.readLine()) != null) {
                        response.append(line);
                    }

                } catch(Throwable ignored) {

                } finally {
                    // Disconnect and close sit in separate try blocks so a failure in one does not
                    // skip the other.
                    try {
                        if(conn != null) {
                            conn.disconnect();
                        }
                    } catch(Throwable ignored) {}

                    try {
                        if(rd != null) {
                            rd.close();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            String parseData = response.toString();

            Logger.e(TAG, "onHandleIntent: parseData = " + parseData);
            Logger.e(TAG, "onHandleIntent: url = " + url);
            // Cleanup runs on every run with extras, even when the fetch returned nothing.
            UniversalPushManager.cleanupNotificationCache(getApplicationContext());

            if(parseData != null && parseData.length() > 0) {
                try {
                    JSONObject jobject = new JSONObject(parseData);
                    int isOk = jobject.optInt("isOk", 0);
                    JSONArray items = jobject.optJSONArray("data");

                    // Items are processed only when "isOk" is exactly 1 and "data" is a non-empty
                    // array, for example {"isOk":1,"data":[{"type":"push",...}]}.
                    if(isOk == 1 && items != null && items.length() > 0) {
                        for(int i = 0; i < items.length(); i++) {
                            // An array element that is not an object throws here, and the catch
                            // below then skips the remaining items.
                            JSONObject next = items.getJSONObject(i);
                            BackgroundPoolService.handlePush(getApplicationContext(), next);
                        }
                    }
                } catch(Throwable ignored) {
                }
            }
            // This sits outside the parse try, so the next alarm is armed whether or not parsing
            // succeeded.
            UniversalPushManager.onAlarmCheckIssueNext(getApplicationContext());
        }
    }

    /**
     * Shows one push item and returns true only when a notification was requested. module,
     * item_id, text and url must all be present; title falls back to "Lanlevia".
     */
    public static boolean handlePush(Context ctx, JSONObject jobject) {
        try {
            Logger.e(TAG, "handPush: " + jobject.toString());
            // Only type "push" is handled; a missing type becomes "" and, like any other value, is
            // logged and yields false.
            String type = jobject.optString("type", "");

            if(type.equals("push")) {
                String module = jobject.optString("module", null);
                String item = jobject.optString("item_id", null);
                String title = jobject.optString("title", "Lanlevia");
                // When "text" is absent, "alert" is used, and when both are absent, text stays
                // null and validation fails.
                String text = jobject.optString("text", jobject.optString("alert", null));
                String url = jobject.optString("url", null);
                Logger.e(TAG, "module = " + module + " item = " + item + " title = " + title + " text = " + text + " url = " + url);

                if(module != null && item != null && title != null && text != null && url != null) {
                    // A true result means the manager was asked to notify, but it may still skip a
                    // module and item pair it has already stored.
                    UniversalPushManager.createAndSendNotification(ctx, module, item, url, title, text);
                    return true;
                }else{
                    Logger.e(TAG, "Validate failed");
                }
            }else{
                Logger.e(TAG, "type is " + type);
            }

        } catch(Throwable e) {
            Logger.e(TAG, "Parse data failed");
            e.printStackTrace();
        }

        return false;
    }

}
