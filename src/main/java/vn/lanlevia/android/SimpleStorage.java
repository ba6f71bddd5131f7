/*
 * Wraps one private SharedPreferences file named by PREFS_NAME. Each setter writes a single key
 * through its own apply, and each getter returns its default when the key is absent.
 */
package vn.lanlevia.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Key-value storage in one SharedPreferences file, the same for every Context of the app.
 */
public class SimpleStorage {
    public static final String PREFS_NAME = "lanlevia_storage";

    private final SharedPreferences mPrefs;

    public SimpleStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent.
     */
    public String getStringVal(String key) {
        return mPrefs.getString(key, null);
    }

    public void setStringVal(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // this already sees the value.
        mPrefs.edit().putString(key, value).apply();
    }

    public int getIntVal(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void setIntVal(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLongVal(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public void setLongVal(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public Map<String, ?> listAll() {
        // getAll returns every key with its stored type, so int, long and String values all
        // appear.
        return mPrefs.getAll();
    }

    public void removeKey(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
