package vn.lanlevia.utils;

import android.util.Log;

/**
 * Writes to the Android log under the given tag.
 */
public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
