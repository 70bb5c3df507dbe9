/*
 * Sends debug-level messages to logcat under the SDK's fixed tag.
 */
package com.evtatro.android_independent_video_sdk.util;

import android.util.Log;

public class DebugLog {

    public static void log(String text) {
        Log.d("IndependentVideoSDK", text);
    }
}
