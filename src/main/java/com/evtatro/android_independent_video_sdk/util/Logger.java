/*
 * Error-level logcat output, under the SDK's tag by default or under a tag the caller chooses.
 */
package com.evtatro.android_independent_video_sdk.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "IndependentVideoSDK";

    public static void e(String text) {
        e(TAG, text);
    }

    public static void e(String tag, String text) {
        Log.e(tag, text);
    }
}
