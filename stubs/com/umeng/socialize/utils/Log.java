/*
 * Stand-in for the Umeng share SDK's log switch, written from the app's callers.
 */
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = true;
}
