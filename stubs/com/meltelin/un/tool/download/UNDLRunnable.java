/*
 * Stand-in for the recorder (dash cam) SDK's download task, written from the app's callers. It
 * really downloads over HTTP with HttpURLConnection (which follows the JVM proxy settings) into
 * <saveDir>/<fileName>_DLTMP and renames it to <fileName> on success. Statuses reach the listener
 * on the main thread: 103 started, 104 progress (at most once a second), 100 finished, 101 stopped, 102 failed. The
 * _DLTMP file of a stopped or failed download is left for the caller.
 */
package com.meltelin.un.tool.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.meltelin.un.tool.util.UNLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UNDLRunnable implements Runnable {
    private static final String TAG = "UNDLRunnable";
    public static final int STATUS_FINISHED = 100;
    public static final int STATUS_STOPPED = 101;
    public static final int STATUS_FAILED = 102;
    public static final int STATUS_STARTED = 103;
    public static final int STATUS_PROGRESS = 104;

    private final UNDLFile dlFile;
    private final UNDLRunnableListener listener;
    private volatile boolean cancelled;

    public UNDLRunnable(UNDLFile dlFile, UNDLRunnableListener listener) {
        this.dlFile = dlFile;
        this.listener = listener;
    }

    public UNDLFile getDlFile() {
        return dlFile;
    }

    /**
     * Stops the download; the listener gets 101.
     */
    public void cancelDownload() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) {
            report(STATUS_STOPPED);
            return;
        }
        report(STATUS_STARTED);
        File dir = new File(dlFile.saveDir);
        File tmpFile = new File(dir, dlFile.fileName + "_DLTMP");
        File file = new File(dir, dlFile.fileName);
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(dlFile.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                UNLog.debug_print(3, TAG, dlFile.url + " -> HTTP " + connection.getResponseCode());
                report(STATUS_FAILED);
                return;
            }
            long length = connection.getContentLengthLong();
            if (length <= 0) {
                length = dlFile.size;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                int reported = 0;
                long reportedAt = SystemClock.uptimeMillis();
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    if (length > 0) {
                        dlFile.setProgress(Math.min(1f, (float) done / length));
                        // A progress report each second, when a whole percent was gained.
                        int percent = (int) (dlFile.getProgress() * 100);
                        if (percent > reported && SystemClock.uptimeMillis() - reportedAt >= 1000) {
                            reported = percent;
                            reportedAt = SystemClock.uptimeMillis();
                            report(STATUS_PROGRESS);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                report(STATUS_STOPPED);
                return;
            }
            if (file.exists()) {
                file.delete();
            }
            if (!tmpFile.renameTo(file)) {
                report(STATUS_FAILED);
                return;
            }
            dlFile.setProgress(1f);
            report(STATUS_FINISHED);
        } catch (IOException e) {
            UNLog.debug_print(3, TAG, dlFile.url + " -> " + e);
            report(cancelled ? STATUS_STOPPED : STATUS_FAILED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void report(final int status) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.downloadRtn(status, UNDLRunnable.this);
            }
        });
    }
}
