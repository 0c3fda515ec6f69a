package com.torneren.V3.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Empty checks for collections and arrays, number parsing, and the phone's storage figures.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Needed because byte[] is not an Object[].
     */
    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Parses a decimal int; null or text that is not a number gives defaultValue.
     */
    public static int toInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Spaces are trimmed, so " 42 " gives 42. Values outside int range, such as
            // "3000000000", also give defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A build time given in seconds since 1970 as yyyyMMdd; other text is returned as it is.
     */
    public static String formatTime(String buildtime) {
        if (buildtime == null) {
            return null;
        }
        try {
            long seconds = Long.parseLong(buildtime.trim());
            // Seconds times 1000L as milliseconds, formatted in the device's time zone.
            return new SimpleDateFormat("yyyyMMdd").format(new Date(seconds * 1000L));
        } catch (NumberFormatException e) {
            // Non-numeric text such as "v1.2" is returned unchanged.
            return buildtime;
        }
    }

    /**
     * Size of the phone storage that holds the app's folders, in bytes.
     */
    public static long getPhoneTotalBytes() {
        // Primary external storage, not the app's internal data folder. It is 0 if that path names
        // no partition.
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    /**
     * Free space of the phone storage that holds the app's folders, in bytes.
     */
    public static long getPhoneAvailBytes() {
        // Usable space, which can be less than the free space.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * getPhoneTotalBytes as text such as "29.79 GB".
     */
    public static String formatPhoneTotal(Context context) {
        // Units and rounding follow the platform Formatter.
        return Formatter.formatFileSize(context, getPhoneTotalBytes());
    }

    /**
     * getPhoneAvailBytes as text such as "12.04 GB".
     */
    public static String formatPhoneAvail(Context context) {
        return Formatter.formatFileSize(context, getPhoneAvailBytes());
    }
}
