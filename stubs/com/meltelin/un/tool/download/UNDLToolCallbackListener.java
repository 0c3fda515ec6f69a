/*
 * Stand-in for the recorder (dash cam) SDK download queue's listener, written from the app's
 * callers. Called on the main thread, by file name.
 */
package com.meltelin.un.tool.download;

public interface UNDLToolCallbackListener {
    void downloadSuccessRtn(String fileName);

    void downloadFailRtn(String fileName);

    void downloadCancelRtn(String fileName);

    /**
     * @param progress 0..1
     */
    void downloadProgressRtn(String fileName, float progress);

    void downloadStartRtn(String fileName);

    /** The last queued file has been downloaded and the queue is empty. */
    void downloadallSuccess(String fileName);
}
