package com.torneren.V3.util;

import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.util.common.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File names, paths, sizes and checksums.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * dir + "/" + name.
     */
    public static String buildPath(String dir, String name) {
        // Separators are not normalized, so a dir ending in "/" gives "//".
        return dir + "/" + name;
    }

    /**
     * Today's date as yyyyMMdd.
     */
    public static String getCurrentDate() {
        // A new formatter on each call, so it can be used from several threads. Uses the device
        // time zone.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * The name of today's ADAS database copied from the recorder, e.g. "adas_20170512.db".
     */
    public static String getAdasFileName() {
        return "adas_" + getCurrentDate() + ".db";
    }

    /**
     * A new snapshot path in CCGlobal.PHOTO_DIR named after the current time,
     * e.g. ".../photo/20170512_103000.jpg".
     */
    public static String newPhotoPath() {
        // One-second resolution: two calls within the same second return the same path.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        return buildPath(CCGlobal.PHOTO_DIR, name);
    }

    /**
     * The date a media file was made, from a name that starts with yyyyMMdd, as yyyy-MM-dd;
     * "" for other names.
     */
    public static String parseCreateTime(String name) {
        // Only checks that the first 8 characters are digits, not that they form a valid date.
        if (name == null || !name.matches("^\\d{8}.*")) {
            return "";
        }
        // For example, "12345678.mp4" gives "1234-56-78".
        return name.substring(0, 4) + "-" + name.substring(4, 6) + "-" + name.substring(6, 8);
    }

    /**
     * A byte count as text: "512B", "1.50KB", "20.00MB", "1.20GB".
     */
    public static String formatSize(long size) {
        // Uses the default locale's symbols, so some locales print "1,50".
        DecimalFormat format = new DecimalFormat("0.00");
        // 1024-based limits. For example, 1023 gives "1023B" and 1536 gives "1.50KB".
        if (size < 1024L) {
            return size + "B";
        } else if (size < 1024L * 1024L) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024L * 1024L) {
            return format.format(size / (1024.0 * 1024.0)) + "MB";
        }
        return format.format(size / (1024.0 * 1024.0 * 1024.0)) + "GB";
    }

    /**
     * MD5 of the file's content in lower-case hex; null if reading fails part way.
     *
     * @throws FileNotFoundException if the file does not exist or is a folder
     */
    public static String getFileMd5(File file) throws FileNotFoundException {
        // Opened outside the try, so FileNotFoundException reaches the caller. The finally closes
        // the stream on every other path.
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff turns -1 into 255, printed as "ff". 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.close(in, true);
        }
    }
}
