/*
 * Stand-in for the recorder (dash cam) SDK downloader's status listener, written from the app's
 * callers.
 */
package com.meltelin.un.tool.download;

public interface UNDLRunnableListener {
    /**
     * @param status 100 finished, 101 stopped, 102 failed, 103 started, 104 progress
     */
    void downloadRtn(int status, UNDLRunnable task);
}
