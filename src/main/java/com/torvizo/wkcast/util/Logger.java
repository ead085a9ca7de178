/*
 * Writes debug and info messages to logcat under the single tag "wkcast".
 */
package com.torvizo.wkcast.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "wkcast";

    private Logger() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
