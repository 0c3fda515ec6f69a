package com.torneren.V3.util;

import android.graphics.Bitmap;

import com.torneren.V3.util.common.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saving bitmaps and copying files and streams.
 */
public class BitmapSaver {

    private BitmapSaver() {
    }

    /**
     * Writes the bitmap to path as a JPEG, creating the folder if needed.
     */
    public static void save(Bitmap bitmap, String path) {
        File file = new File(path);
        // The mkdirs result is ignored. If the folder is still missing, opening the stream throws
        // and the error is only printed.
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100. JPEG keeps no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not compress succeeded.
            IoUtils.close(out, true);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * The text after the last dot of the path, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // "a/b.jpg" gives "jpg" and "name." gives "". Any dot counts, so "a.b/c" gives "b/c".
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    /**
     * Copies src to dst, creating dst's folder if needed.
     */
    public static void copyFile(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        // Opened before the try, so a missing source throws with nothing to close. If dst fails to
        // open, the finally still closes in.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            copyStream(in, out);
        } finally {
            IoUtils.close(in, true);
            IoUtils.close(out, true);
        }
    }

    /**
     * Copies everything left in the input to the output; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read may fill only part of the buffer, so only count bytes are written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Everything left in the input; the stream is not closed.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    /**
     * Everything left in the input as UTF-8 text; the stream is not closed.
     */
    public static String readText(InputStream in) throws IOException {
        // Decoded only after the whole read, so multi-byte characters split across buffers stay
        // intact.
        return new String(readAll(in), "UTF-8");
    }
}
