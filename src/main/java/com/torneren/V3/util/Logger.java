/*
 * Sends every debug message to Android's log under the single tag TornerenV3.
 */
package com.torneren.V3.util;

import android.util.Log;

/**
 * The app's debug log.
 */
public class Logger {

    private static final String TAG = "TornerenV3";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
