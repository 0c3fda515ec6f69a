/*
 * Bound Android service that hands clients a Binder whose methods forward to the shared
 * FileDownManager, which owns the download queue and worker thread. onCreate fetches that manager
 * with cache name share_video, and onBind returns the same binder to every client. Clients
 * register a DownloadCallback through the binder and call startDownload, and results come back
 * through that callback.
 */
package com.torneren.V3.social.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class FileDownService extends Service {
    public static final String ACTION_START = "file_down_action_start";
    public static final String ACTION_STOP = "file_down_action_stop";
    public static final String EXTRA_URL = "file_down_url";
    private static final String TAG = "FileDownService";
    private DownloadBinder binder;
    private FileDownManager downManager;


    public class DownloadBinder extends Binder{
        public void startDownload(String url){
            downManager.startDownload(url);
        }

        /**
         * Returns 0 while the url is active or queued and -1 otherwise.
         */
        public int getStatus(String url){
            return downManager.queryStatus(url);
        }

        public String getCachePath(String url){
            return downManager.getCachePath(url);
        }
        public void addListener(DownloadCallback listener){
            downManager.addListener(listener);
        }
        public void removeListener(DownloadCallback listener){
            downManager.removeListener(listener);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downManager = FileDownManager.getInstance(this,"share_video");
        binder = new DownloadBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Download events keyed by url. onQueued runs on the thread that called startDownload; the
     * other four run on the download thread, so UI code has to hand results back to its own
     * thread. onLength may receive -1. onProgress receives bytes read over total times 100.
     * onError covers cancels, non-200 responses and exceptions.
     */
    public interface DownloadCallback{
        public void onQueued(String url);
        public void onLength(String url,long length);
        public void onProgress(String url,int current);
        public void onFinished(String url,String filePath);
        public void onError(String url);
    }
}
