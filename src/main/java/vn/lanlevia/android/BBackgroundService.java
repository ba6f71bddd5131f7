/*
 * Runs queued intents one at a time on a worker thread. An intent with action "logger" only
 * requests a URL. Other intents first download and cache the notification image unless it is an
 * asset path or already cached, then request the tracking URL once. They then clear the old
 * notification cache and pass the parsed JSON data to BackgroundPoolService.handlePush. Network
 * and parse errors are swallowed, so later steps still run after a failed download or request.
 */
package vn.lanlevia.android;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import vn.lanlevia.network.BackgroundPoolService;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.utils.Logger;

public class BBackgroundService extends IntentService {

    private static final String TAG = BBackgroundService.class.getName();
    public static final String INTENT_KEY_CALLBACK = "KEY_CALLBACK_URL";
    public static final String INTENT_KEY_URL = "KEY_URL";
    public static final String INTENT_KEY_DATA = "KEY_DATA";
    public static final String INTENT_KEY_PROCESSED = "KEY_PROCESSED";
    public static final String INTENT_KEY_ACTION = "KEY_ACTION";

    public BBackgroundService() {
        // The name passed here becomes the name of the IntentService worker thread.
        super("DownloadService");
    }

    // Will be called asynchronously by Android
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.e(TAG, "onHandleIntent");
        // An intent with no extras is ignored completely.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            String action = extras.getString(INTENT_KEY_ACTION, null);
            String urlString = extras.getString(INTENT_KEY_URL, null);

            // The "logger" action needs a URL; without one the intent falls through to the push
            // handling.
            if (action != null && "logger".equals(action) && urlString != null) {
                logger(urlString);
                return;
            }

            String urlTracking = extras.getString(INTENT_KEY_CALLBACK, null);
            String parseData = extras.getString(INTENT_KEY_DATA, null);
            ImageCacheManager cacheManager = ResourceHelper.getImageCacheManager(getApplicationContext());

            // first check to load the image
            if (urlString != null && !urlString.startsWith("/assets") && !cacheManager.hasBitmap(urlString)) {
                // download image first for the push notification
                InputStream in = null;
                // Any failure while connecting or decoding is swallowed, so no bitmap is cached
                // and push handling still goes on.
                try {
                    URL url = new URL(urlString);
                    URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    in = urlConnection.getInputStream();

                    // decodeStream returns null for data it cannot decode, and in that case
                    // nothing is cached.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);

                    if (bitmap != null) {
                        cacheManager.putBitmap(urlString, bitmap);
                    }
                } catch (Throwable e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The break at the end makes this loop run at most once, so it acts as an if that
            // skips blank callback URLs.
            while(urlTracking != null && urlTracking.trim().length() > 0) {
                urlTracking = urlTracking.trim();
                InputStream in = null;
                try {
                    URL url = new URL(urlTracking);
                    URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    in = urlConnection.getInputStream();
                    // just reading the data
                    byte[] readByte = new byte[1024];
                    int read;

                    // The body is read to the end and thrown away so that the request completes.
                    while ((read = in.read(readByte)) > 0) {
                    }
                }
                catch (Throwable ex) {
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }

            Logger.e(TAG, "onHandleIntent: parseData = " + parseData);
            Logger.e(TAG, "onHandleIntent: url = " + urlString);
            // clean cache / old files
            UniversalPushManager.cleanupNotificationCache(getApplicationContext());
            try {
                // Malformed data makes the constructor throw, and the catch below then skips
                // handlePush without any message.
                JSONObject jsonObjectPush = new JSONObject(parseData);
                BackgroundPoolService.handlePush(getApplicationContext(), jsonObjectPush);
            } catch (Throwable th) {
                // ignored
            }
        }
    }

    /**
     * Requests the URL, reads the body to the end and discards it, and swallows any error.
     */
    protected void logger(String urlString) {
        InputStream in = null;
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            in = urlConnection.getInputStream();
            // just reading the data
            byte[] readByte = new byte[1024];
            int read;

            while ((read = in.read(readByte)) > 0) {
            }
        }
        catch (Throwable ex) {
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
