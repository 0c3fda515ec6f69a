/*
 * Stand-in for the recorder (dash cam) SDK's download queue, written from the app's callers. Files
 * are downloaded one at a time by UNDLRunnable on a worker thread; the results reach the
 * UNDLToolCallbackListener on the main thread.
 */
package com.meltelin.un.tool.download;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UNDLTool {
    private static UNDLTool instance;

    private final LinkedList<UNDLFile> queue = new LinkedList<UNDLFile>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "UNDLTool");
            thread.setDaemon(true);
            return thread;
        }
    });
    private UNDLToolCallbackListener callbackListener;
    private UNDLRunnable current;

    public static synchronized UNDLTool getInstance() {
        if (instance == null) {
            instance = new UNDLTool();
        }
        return instance;
    }

    public synchronized void setCallbackListener(UNDLToolCallbackListener listener) {
        this.callbackListener = listener;
    }

    /**
     * Queues a file; it starts when no other download is running.
     */
    public synchronized void downloadFile(UNDLFile file) {
        queue.add(file);
        onResumeDownload();
    }

    /**
     * Starts the next queued file if no download is running.
     */
    public synchronized void onResumeDownload() {
        if (current == null && !queue.isEmpty()) {
            current = new UNDLRunnable(queue.removeFirst(), runnableListener);
            worker.execute(current);
        }
    }

    /**
     * Drops the queue and stops the running download (reported by downloadCancelRtn).
     */
    public synchronized void exitDownload() {
        queue.clear();
        if (current != null) {
            current.cancelDownload();
        }
    }

    private final UNDLRunnableListener runnableListener = new UNDLRunnableListener() {
        @Override
        public void downloadRtn(int status, UNDLRunnable task) {
            UNDLToolCallbackListener listener;
            synchronized (UNDLTool.this) {
                listener = callbackListener;
                if (status == UNDLRunnable.STATUS_FINISHED || status == UNDLRunnable.STATUS_STOPPED
                        || status == UNDLRunnable.STATUS_FAILED) {
                    current = null;
                }
            }
            String name = task.getDlFile().fileName;
            if (listener != null) {
                switch (status) {
                    case UNDLRunnable.STATUS_STARTED:
                        listener.downloadStartRtn(name);
                        break;
                    case UNDLRunnable.STATUS_PROGRESS:
                        listener.downloadProgressRtn(name, task.getDlFile().getProgress());
                        break;
                    case UNDLRunnable.STATUS_FINISHED:
                        listener.downloadSuccessRtn(name);
                        break;
                    case UNDLRunnable.STATUS_STOPPED:
                        listener.downloadCancelRtn(name);
                        break;
                    case UNDLRunnable.STATUS_FAILED:
                        listener.downloadFailRtn(name);
                        break;
                    default:
                        break;
                }
            }
            if (status == UNDLRunnable.STATUS_FINISHED || status == UNDLRunnable.STATUS_STOPPED
                    || status == UNDLRunnable.STATUS_FAILED) {
                boolean allDone;
                synchronized (UNDLTool.this) {
                    onResumeDownload();
                    allDone = status == UNDLRunnable.STATUS_FINISHED && current == null;
                }
                if (allDone && listener != null) {
                    listener.downloadallSuccess(name);
                }
            }
        }
    };
}
