/*
 * Stand-in for the recorder (dash cam) SDK's logger, written from the app's callers.
 */
package com.meltelin.un.tool.util;

import android.util.Log;

public class UNLog {

    /**
     * @param level 0 info, 1 debug, 2 warning, 3 error
     */
    public static void debug_print(int level, String tag, String msg) {
        switch (level) {
            case 3:
                Log.e(tag, msg);
                break;
            case 2:
                Log.w(tag, msg);
                break;
            case 1:
                Log.d(tag, msg);
                break;
            default:
                Log.i(tag, msg);
                break;
        }
    }
}
