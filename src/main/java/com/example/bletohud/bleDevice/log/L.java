/*
 * Sends error logs to android.util.Log under one fixed tag; the Throwable form also logs the stack
 * trace.
 */
package com.example.bletohud.bleDevice.log;

import android.util.Log;

public class L {

    private static final String TAG = "bletohud";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
