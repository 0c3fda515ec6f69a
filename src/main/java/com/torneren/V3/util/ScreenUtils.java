package com.torneren.V3.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.util.common.StringUtils;

/**
 * Screen metrics, this app's package and manifest values, and facts about the phone.
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        // The width in the current orientation, so width and height swap after rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Pixels per density-independent pixel.
     */
    public static float getDensity(Context context) {
        // For example, 3.0 on a 480 dpi screen, where 16 dp is 48 px.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * A text meta-data value of the application element in the manifest; null when missing.
     */
    public static String getMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? null : metaData.getString(key);
    }

    /**
     * A numeric meta-data value of the application element (stored as a number by the build),
     * as text; null when missing.
     */
    public static String getMetaDataNumber(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // A manifest value such as 12345 is stored as an Integer, and getString would return null
        // for it; get plus String.valueOf gives "12345".
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData itself is null when the application element has no meta-data entries.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and reported as missing meta-data, not thrown.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * versionName of the installed app; null if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * versionCode of the installed app; 0 if the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True while an app update found by the update check is stored (cleared once installed).
     */
    public static boolean hasUpdate(Context context) {
        // Both null and an empty string mean no update; clearing the offer stores an empty string.
        return !StringUtils.isEmpty(SettingPreferences.getUpdateInfo(context));
    }

    /**
     * The key that identifies this phone to the servers: the Android id.
     */
    public static String getClientKey(Context context) {
        // The value changes after a factory reset, so the servers then see a new client.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "wifi", "mobile", or "none" when no network is connected.
     */
    public static String getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; a network that is still connecting also counts as
        // "none".
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Every connected type that is not Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * The system version, e.g. "android_7.1.1".
     */
    public static String getSystemVersionInfo() {
        // RELEASE is the user-visible version string, not the API level.
        return "android_" + Build.VERSION.RELEASE;
    }
}
