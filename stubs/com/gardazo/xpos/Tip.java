// Stand-in for the QPOS vendor SDK's logger (com.gardazo.xpos.Tip): its lines go to Android's log
// under the tag "Tip".
package com.gardazo.xpos;

import android.util.Log;

public class Tip {
    private static final String TAG = "Tip";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
