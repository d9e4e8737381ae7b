/*
 * Writes debug and error lines to the Android log under one shared tag, so all app output can be
 * filtered together.
 */
package com.dravatro.fakegpslocation;

import android.util.Log;

public class AppLog {

    private static final String TAG = "FakeGpsLocation";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
