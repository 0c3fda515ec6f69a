/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent, written from the app's callers. Plain:
 * nothing is sent; the events are kept in memory, in order, for tests (getEvents).
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

    private static final List<String> events = new ArrayList<String>();

    /** Each event given so far, as "event" or "event:label". */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void openActivityDurationTrack(boolean track) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static synchronized void onEvent(Context context, String event) {
        events.add(event);
    }

    public static synchronized void onEvent(Context context, String event, String label) {
        events.add(event + ":" + label);
    }

    public static void onKillProcess(Context context) {
    }
}
