package com.taobao.weex.utils;

import android.util.Log;

/**
 * Stand-in for the Weex runtime's logger: writes to android.util.Log under the tag "weex".
 */
public class WXLogUtils {
    private static final String TAG = "weex";

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
