/*
 * Stand-in for the Umeng share SDK's Config, written from the app's callers.
 */
package com.umeng.socialize;

import android.app.Dialog;

public class Config {
    /** Whether the SDK shows its own toasts (the stand-in shows none). */
    public static boolean IsToastTip = true;
    /** The progress dialog the app hands to the SDK for its work. */
    public static Dialog dialog;
}
