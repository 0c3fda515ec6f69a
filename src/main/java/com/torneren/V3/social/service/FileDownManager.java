/*
 * Downloads URLs one at a time on a single background thread into a DiskCache entry and reports
 * each stage to registered DownloadCallback listeners. One shared instance owns a worker thread
 * that holds a first-in, first-out queue. startDownload enqueues a URL and starts a worker if none
 * is alive. The worker drains the queue, then exits and clears its own reference, so the next
 * request starts a fresh thread. currentUrl and isCancelled are shared between callers and the
 * worker: cancelDownload raises the flag for the active URL or drops a queued one, and queryStatus
 * reads both.
 */
package com.torneren.V3.social.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torneren.V3.social.util.DiskCache;
import com.jakewharton.disklrucache.DiskLruCache;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileDownManager {
    private static final String TAG = "FileDownTask";
    /**
     * Single shared instance; the context and cache name from the first getInstance call are kept,
     * and arguments passed to later calls are ignored.
     */
    private static FileDownManager instance;
    private List<FileDownService.DownloadCallback> listeners;

    private static final int CONNECT_TIMEOUT_MS = 10000;    // 连接请求超时为10秒
    private static final int READ_TIMEOUT_MS = 10000;    // 读取服务器的数据超时为10秒
    public static final String ACTION_UPDATE = "file_down_action_update";

    private boolean isRunning = false;
    /**
     * Set by cancelDownload and polled by the worker before each byte it writes; volatile so the
     * worker sees the write without taking the lock. It is reset before each download and after
     * every error callback.
     */
    private volatile boolean isCancelled = false;

    /**
     * Null when no worker is alive; the worker sets it back to null itself when it finds its queue
     * empty.
     */
    private DownloadThread downloadThread;
    /**
     * URL being downloaded now, or null between downloads; callbacks report it, and isPending
     * treats it as already pending.
     */
    private String currentUrl;
    private Context context;
    private String cacheName;
    private DiskCache cache;
    private Intent intent;

    private FileDownManager(Context context, String name) {
        this.context = context;
        this.cacheName = name;
        cache = DiskCache.getInstance(context,cacheName);
    }
    public static FileDownManager getInstance(Context context, String name){
        if (instance == null){
            instance = new FileDownManager(context,name);
        }
        return instance;
    }

    /**
     * Listeners are kept until removed. A listener already present by equals is not added twice.
     */
    public void addListener(FileDownService.DownloadCallback listener){
        if (listeners  == null){
            // The worker iterates the listeners while clients add and remove theirs.
            listeners = new CopyOnWriteArrayList<>();
        }
        if (!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public void removeListener(FileDownService.DownloadCallback listener){
        if (listeners != null){
            listeners.remove(listener);
        }
    }

    /**
     * Delegates to DiskCache under the fixed name share_video, the same call the worker uses to
     * build the path it passes to onFinished.
     */
    public String getCachePath(String url) {
        return cache.getCachedFilePath(context,url,"share_video");
    }
    /**
     * Returns 0 while url is downloading or waiting in the queue and -1 otherwise, so finished,
     * failed, cancelled and never-requested urls all give -1.
     */
    public synchronized int queryStatus(String url){
        if (downloadThread != null && downloadThread.isPending(url)){
            return 0;
        }
        return -1;
    }

    /**
     * Holding the lock, this either creates and starts a worker with url as its first entry or
     * adds url to the live worker's queue; a url that is already current or queued is ignored.
     * onQueued listeners run on the caller's thread before this returns.
     */
    public synchronized void startDownload(String url) {
        if (downloadThread == null){
            downloadThread = new DownloadThread();
            downloadThread.enqueue(url);
            downloadThread.start();
        }else {
            downloadThread.enqueue(url);
        }
    }

    /**
     * For the active url this only raises the flag; the worker then stops before its next byte,
     * aborts the cache entry and sends onError. A queued url is removed without any callback, and
     * an unknown url changes nothing.
     */
    public synchronized void cancelDownload(String url) {
        if (url.equals(currentUrl)){
            isCancelled = true;
            isRunning = false;
        }else if (downloadThread != null){
            downloadThread.removeFromQueue(url);
        }
    }

    public class DownloadRecord{
        private String url;
        private String path;
    }
    private class DownloadThread extends Thread{

        /**
         * Pending urls in request order, head taken first; every shown access to it holds the
         * manager's lock.
         */
        private LinkedList<String> queue;

        public DownloadThread(){
            queue = new LinkedList<String>();
        }

        public void removeFromQueue(String path){
            queue.remove(path);
        }

        public void enqueue(String url) {
            if (!isPending(url)){
                queue.add(url);
                notifyQueued(url);
            }
        }

        /**
         * A url counts as pending when it is the active one or still queued, compared with
         * String.equals.
         */
        private boolean isPending(String url){

            return url.equals(currentUrl) || queue.contains(url);
        }
        private void notifyQueued(String url){
            if (listeners != null){
                for (FileDownService.DownloadCallback listener : listeners){
                    listener.onQueued(url);
                }
            }
        }
        private void notifyLength(long length){
            if (listeners != null){
                for (FileDownService.DownloadCallback listener : listeners){
                    listener.onLength(currentUrl,length);
                }
            }
        }

        private void notifyProgress(int progress){
            if (listeners != null){
                for (FileDownService.DownloadCallback listener : listeners){
                    listener.onProgress(currentUrl,progress);
                }
            }
        }

        private void notifyFinished(String path){
            if (listeners != null){
                for (FileDownService.DownloadCallback listener : listeners){
                    listener.onFinished(currentUrl,path);
                }
            }
        }

        /**
         * Clearing the flag here keeps a cancel of this download from carrying over into the next
         * one.
         */
        private void notifyError(){
            if (listeners != null){
                for (FileDownService.DownloadCallback listener : listeners){
                    listener.onError(currentUrl);
                }
            }
            isCancelled = false;
        }

        @Override
        public void run() {
            Log.i(TAG, "CacheThread run");
            // The thread ends as soon as the queue is empty. The check and the clearing of
            // downloadThread hold the lock startDownload takes, so no url is enqueued in between.
            while (true) {
                synchronized (FileDownManager.this) {
                    if (queue.size() == 0) {
                        currentUrl = null;
                        downloadThread = null;
                        break;
                    }
                    // Each download starts uncancelled, so a flag still set from a cancel of the
                    // previous url is dropped.
                    isCancelled = false;
                    currentUrl = queue.removeFirst();
                }
                URL url;
                DiskLruCache.Editor editor = null;
                HttpURLConnection connection = null;
                BufferedInputStream input = null;
                BufferedOutputStream output = null;
                try {
                    editor = cache.openEditor(currentUrl);

                    url = new URL(currentUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setDoInput(true);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    // Bytes written so far, used with total to compute the percentage.
                    long current = 0;
                    long lastProgressTime = System.currentTimeMillis();
                    input = new BufferedInputStream(connection.getInputStream(), 8192);
                    // A fixed file under CCGlobal.CACHE_DIR is deleted before each download; the
                    // body itself goes to the cache editor's stream, not to this file.
                    File cacheFile = new File(CCGlobal.CACHE_DIR, "social_video.cache");
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                    // Stream 0 of the cache entry receives the body; nothing is kept unless the
                    // commit below runs.
                    output = new BufferedOutputStream(editor.newOutputStream(0), 8192);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // getContentLength returns -1 when the server sends no length; that value
                        // still goes to onLength, and progress is then never reported.
                        long total = connection.getContentLength();
                        notifyLength(total);
                        /*
                         * 从HttpURLConnection的getInputStream()方法中读取数据流，就是从服务器取回来的数据。
                         */
                        int b;
                        // Reads one byte per call from the 8192-byte buffer and checks the cancel
                        // flag before each write, so a cancel takes effect within one byte.
                        while ((b = input.read()) != -1) {
                            if (isCancelled) {
                                throw new IOException("cancelled: " + currentUrl);
                            }
                            current++;
                            output.write(b);
                            // Progress goes out at most about once per second and only when the
                            // length is known. Example: total 2,000,000 and current 500,000 give
                            // 500000 / 2000000.0 * 100 = 25.
                            if (System.currentTimeMillis() - lastProgressTime > 1000 && total > 0) {
                                lastProgressTime = System.currentTimeMillis();
                                notifyProgress((int)(current / (total * 1.0) * 100));
                            }
                        }
                        output.flush();
                        // Commit publishes the entry; editor is then set to null so the finally
                        // block does not abort it.
                        editor.commit();
                        editor = null;
                        notifyFinished(cache.getCachedFilePath(context,currentUrl,"share_video"));
                    } else {
                        // Any status other than 200 discards the entry and reports an error.
                        editor.abort();
                        editor = null;
                        notifyError();
                    }
                } catch (MalformedURLException e) {
                    notifyError();
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    notifyError();
                    e.printStackTrace();

                } catch (IOException e) {
                    notifyError();
                    e.printStackTrace();
                } catch (Exception e) {
                    notifyError();
                    e.printStackTrace();
                } finally {
                    // Cleared only after all callbacks for this url have run, so listeners still
                    // received it; from here on isPending no longer reports it.
                    currentUrl = null;
                    try {
                        if (editor != null){
                            editor.abort();
                        }
                        connection.disconnect();
                        input.close();
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
