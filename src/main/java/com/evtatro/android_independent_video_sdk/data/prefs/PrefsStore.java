/*
 * Process-wide string store over one private SharedPreferences file; getInstance builds it once
 * and every later caller shares that instance.
 */
package com.evtatro.android_independent_video_sdk.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text values kept in the SDK's own SharedPreferences file.
 */
public class PrefsStore {

    private static PrefsStore instance;
    private SharedPreferences preferences;

    private PrefsStore(Context context) {
        // Taken from the application context, so an Activity passed to the first getInstance call
        // is not held.
        preferences = context.getApplicationContext().getSharedPreferences("independent_video_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but a getString right after already sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
