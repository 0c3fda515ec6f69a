/*
 * Turns the system's close-system-dialogs broadcast into two callbacks by reading the broadcast's
 * reason extra. startWatch and stopWatch register and unregister the single receiver with the
 * context given to the constructor. The listener field is read on each broadcast, so it can be set
 * or replaced before or after startWatch.
 */
package com.torneren.V3.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home key through the system's "close system dialogs" broadcast: reason "homekey"
 * is a Home press, "recentapps" a long press (recent apps).
 */
public class HomeListener {

    private static final String KEY_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(KEY_REASON);
            // A broadcast is dropped when no listener is set or it has no reason. A reason other
            // than the two above is dropped as well.
            if (listener == null || reason == null) {
                return;
            }
            if (REASON_HOME_KEY.equals(reason)) {
                listener.onHomePressed();
            } else if (REASON_RECENT_APPS.equals(reason)) {
                listener.onHomeLongPressed();
            }
        }
    };

    public HomeListener(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    /**
     * Starts watching; each startWatch is matched by one stopWatch.
     */
    public void startWatch() {
        context.registerReceiver(receiver, filter);
    }

    public void stopWatch() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, which is why each call must be paired with a startWatch.
        context.unregisterReceiver(receiver);
    }
}
