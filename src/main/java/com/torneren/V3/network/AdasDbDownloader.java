/*
 * Downloads the ADAS database file from the recorder into CCGlobal.ADAS_DIR through the shared
 * DownloadQueue and reacts to the status of the download. startDownload queues a UNDLRunnable that
 * reports back to downloadRtn on this same singleton. Status 100 records today's fetch in
 * SettingPreferences and calls the registered callback, while status 101 or 102 deletes the
 * partial file.
 */
package com.torneren.V3.network;

import android.content.Context;

import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.util.DownloadQueue;
import com.torneren.V3.util.FileUtils;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;

public class AdasDbDownloader implements UNDLRunnableListener {
    private static final String DB_URL = "http://192.168.100.1:80/mnt/extsd/.db";
    private static AdasDbDownloader instance;
    private DownloadCallback listener;
    private Context context;
    private AdasDbDownloader(Context context) {
        this.context = context;
    }
    /**
     * Only the first call creates the instance, so any Context passed later is ignored and the
     * first one is kept for the preference writes.
     */
    public static AdasDbDownloader getInstance(Context context) {
        if (instance != null) return instance;
        synchronized (AdasDbDownloader.class) {
            if (instance == null) instance = new AdasDbDownloader(context);
        }
        return instance;
    }

    /**
     * Only one callback is held: a later call replaces the earlier one, and passing null stops the
     * notifications.
     */
    public void setCallback(DownloadCallback callback) {
        listener = callback;
    }

    public void startDownload() {
        String filename = FileUtils.getAdasFileName();
        UNDLFile undlFile = new UNDLFile(filename, DB_URL, CCGlobal.ADAS_DIR);
        UNDLRunnable request = new UNDLRunnable(undlFile, this);
        DownloadQueue.execute(request);
    }

    /**
     * When isFinished is false, the _DLTMP suffix is added so that the in-progress file is removed
     * rather than the finished one.
     */
    private void deleteTempFile(boolean isFinished) {
        String filePath = FileUtils.buildPath(CCGlobal.ADAS_DIR, FileUtils.getAdasFileName());
        if (!isFinished) filePath += "_DLTMP";
        File file = new File(filePath);
        if (file.exists()) file.delete();
    }

    @Override
    public void downloadRtn(int status, UNDLRunnable request) {
        // Any status other than 100, 101 or 102 is ignored, and the callback is not invoked.
        switch (status) {
            case 100:
                SettingPreferences.markAdasFileToday(context);
                if (listener != null) listener.onSuccess();
                break;
            case 101:
            case 102:
                deleteTempFile(false);
                break;
            default:
                break;
        }
    }

    public interface DownloadCallback {
        void onSuccess();
    }
}
