package com.albelor.xpos;

import android.util.Log;

/**
 * The SDK's log: every line goes to the Android log under one tag, at the level of the method
 * called. trace is the finest level, as verbose.
 */
public class MposLog {
    /**
     * Every level logs under this one tag, so filtering the Android log on it shows all SDK lines.
     */
    private static final String TAG = "MPOS";

    /**
     * Same Android level as verbose; the two differ only in name.
     */
    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
