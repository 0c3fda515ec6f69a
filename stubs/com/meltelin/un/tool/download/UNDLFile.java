/*
 * Stand-in for the recorder (dash cam) SDK downloader's file description, written from the app's
 * callers: one HTTP download of <url> into <saveDir>/<fileName>.
 */
package com.meltelin.un.tool.download;

public class UNDLFile {
    final String fileName;
    final String url;
    final String saveDir;
    /** Expected size in bytes, used when the server does not send a length; 0 if unknown. */
    final long size;
    private volatile float progress;

    public UNDLFile(String fileName, String url, String saveDir) {
        this(fileName, url, saveDir, 0);
    }

    public UNDLFile(String fileName, String url, String saveDir, long size) {
        this.fileName = fileName;
        this.url = url;
        this.saveDir = saveDir;
        this.size = size;
    }

    /**
     * Part downloaded, 0..1.
     */
    public float getProgress() {
        return progress;
    }

    void setProgress(float progress) {
        this.progress = progress;
    }
}
