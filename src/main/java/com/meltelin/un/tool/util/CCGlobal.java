/*
 * Keeps app-wide static state for talking to a recorder device: storage directory paths, offline
 * and device flags, and small helpers. initDirs creates each media directory through checkDir.
 * sendConnectState only sends once the app is online and a device is set. The other helpers format
 * file sizes and extensions, match Wi-Fi names against a pattern from resources, and build
 * thumbnail paths.
 */
package com.meltelin.un.tool.util;

import android.os.Environment;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.R;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.common.StringUtils;
import com.meltelin.un.tool.domain.IOCtrlMessage;

import java.io.File;
import java.util.regex.Pattern;

public class CCGlobal {
    public static final String TAG = "CCGlobal";
    public static String MAIN_DIR = Environment.getExternalStorageDirectory() + "/CDR_CDD";
    /**
     * Each sub-path is built from MAIN_DIR once, when the class loads, so assigning MAIN_DIR later
     * does not move these paths.
     */
    public static String VIDEO_DIR = MAIN_DIR + "/video";
    public static String THUMB_DIR = MAIN_DIR + "/.thumb";
    public static String DOWNLOAD_DIR = MAIN_DIR + "/download";
    public static String SOS_DIR = MAIN_DIR + "/sos";
    public static String WONDERFUL_DIR = MAIN_DIR + "/wonderful";
    public static String ADAS_DIR = MAIN_DIR + "/adas";
    public static String DATABASE_DIR = MAIN_DIR + "/database";
    public static String PHOTO_DIR = MAIN_DIR + "/photo";
    public static String CACHE_DIR = MAIN_DIR + "/cache";
    public static String CACHE_DIR_PHOTO = CACHE_DIR + "/i";
    public static String SOCIAL_DIR = MAIN_DIR + "/social";

    /**
     * sendConnectState reads this flag and device, and does nothing while this is true or device
     * is null.
     */
    public static boolean isOffLineMode = true;
    public static boolean isInitDevice = false;
    public static X1Device device;

    public static void initDirs() {
        UNLog.debug_print(0, TAG, "initDirs()");
        // mkdirs also creates missing parents, so the first call creates MAIN_DIR. CACHE_DIR,
        // CACHE_DIR_PHOTO and SOCIAL_DIR are not created here.
        checkDir(VIDEO_DIR);
        checkDir(THUMB_DIR);
        checkDir(DOWNLOAD_DIR);
        checkDir(SOS_DIR);
        checkDir(WONDERFUL_DIR);
        checkDir(ADAS_DIR);
        checkDir(DATABASE_DIR);
        checkDir(PHOTO_DIR);
    }

    public static void checkDir(String filePath) {
        // Empty or null paths are logged and skipped rather than passed to File.
        if (StringUtils.isEmpty(filePath)) {
            UNLog.debug_print(3, TAG, "checkDir() filePath == null!");
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            if (file.mkdirs())
                UNLog.debug_print(0, TAG, filePath + " (create success)");
            else
                UNLog.debug_print(3, TAG, filePath + " (create fail)");
        } else {
            UNLog.debug_print(0, TAG, filePath + " (has been created)");
        }
    }

    public final static String DEFAULT_WIFI_PWD = "12345678";
    private static String WIFI_SSID_MATCHER;

    /*------------------------ Methods -------------------------*/
    public static int getOppValue(int value) {
        // Maps 0 to 1 and every other value to 0, so 2 also gives 0.
        return value == 0 ? 1 : 0;
    }

    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // The dot must exist and must not be the last character: "a.mp4" gives "mp4", while
            // "abc" and "abc." come back whole.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
            return filename;
        }
        return "";
    }

    public static String getFileSize(long size) {
        float fileSize = size / (float) 1024;
        float fileSizeInM = fileSize / (float) 1024;
        // Bytes go to KB, then MB; above 1024 MB the result is shown in G. For example, 1610612736
        // bytes is 1536 MB, giving "1.5G".
        if (fileSizeInM > 1024) {
            float temp = fileSizeInM / (float) 1024;
            // Math.round on value*100, then dividing by 100, keeps two decimals.
            temp = (float) Math.round(temp * 100) / 100;
            return temp + "G";
        }
        fileSizeInM = (float) Math.round(fileSizeInM * 100) / 100;
        return fileSizeInM + "M";
    }

    public static String getFileSizeInByte2M(long size) {
        double fileSize = size / 1024.0;
        float fileSizeInM = (float) (fileSize / 1024);
        fileSizeInM = (float) Math.round(fileSizeInM * 100) / 100;
        return fileSizeInM + "M";
    }

    /**
     * @param size:megabyte
     * @return :String of size to labeled by GB or MB
     */
    public static String getFileSizeInM2G(long size) {
        // Input is already in MB: 512 gives "512MB", 1536 gives "1.5GB".
        if (size < 1024) {
            return size + "MB";
        }
        float fileSize = (float) (size / 1024.0);
        float fileSizeInM = (float) Math.round(fileSize * 100) / 100;
        return fileSizeInM + "GB";
    }

    /**
     * send connect state
     */
    public static void sendConnectState(int value) {
        if (isOffLineMode || device == null)
            return;

        // The message carries the device sid and the payload and size that AW_cdr_set_cmd builds
        // from value.
        IOCtrlMessage msg = new IOCtrlMessage(device.getSid(),
                41022,
                UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(value),
                UNIOCtrlDefs.AW_cdr_set_cmd.getTotalSize());
        UNTool.getInstance().sendIOCtrlMsg(msg);

        Logger.debug(TAG + "--->sendConnectState--->value = " + value);
    }

    public static boolean isWifiAvailable(String ssid) {
        // The pattern string is loaded from resources on first use and cached in the static field.
        if (StringUtils.isEmpty(WIFI_SSID_MATCHER))
            WIFI_SSID_MATCHER = TornerenApplication.getAppContext().getString(R.string.device_wifi_matcher);
        // COMMENTS lets the pattern use spaces and # comments. find() accepts a match anywhere in
        // the SSID.
        Pattern pattern = Pattern.compile(WIFI_SSID_MATCHER, Pattern.COMMENTS);
        return !StringUtils.isEmpty(ssid) && pattern.matcher(ssid).find();
    }

    /**
     * 获取缩略图在不同画面下对应的加载url
     *
     * @param filePath 视频文件路径，如：/1000010/video/2015-06-15/20150615163518_20150615163550B.mp4
     */
    public static String getFileThumbUrl(String filePath) {
        if (StringUtils.isEmpty(filePath))
            return "";
        int i = filePath.lastIndexOf("/");
        int j = filePath.lastIndexOf(".");
        StringBuilder stringBuilder = new StringBuilder(filePath);
        // The extension is cut before the insert, because inserting first would move the text that
        // j points at. For the sample path the result is
        // /1000010/video/2015-06-15/.thumb/20150615163518_20150615163550B_net.jpg.
        stringBuilder.delete(j, filePath.length());
        stringBuilder.insert(i + 1, ".thumb/");
        stringBuilder.append("_net.jpg");
        return stringBuilder.toString();
    }
}
