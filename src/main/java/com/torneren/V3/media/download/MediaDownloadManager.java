/*
 * Keeps one shared queue of X1File downloads and feeds them one at a time to UNDLTool, whose
 * callbacks it receives as the tool's callback listener. The head of mDownloadList is started only
 * when no file is current; mCurrentFile is set once the tool reports the start. Each success,
 * failure or cancel removes that file from the queue and starts the next. startDownload may skip
 * an entry (outside its directory, already on disk, or too little free space) and then tries the
 * new head. List changes, progress with a derived speed, and low-storage events go to each
 * listener registered by key.
 */
package com.torneren.V3.media.download;

import com.torneren.V3.model.X1File;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.MapFactory;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLTool;
import com.meltelin.un.tool.download.UNDLToolCallbackListener;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MediaDownloadManager implements UNDLToolCallbackListener {

    /**
     * Free-space threshold in MB; at or below it a file is dropped instead of downloaded.
     */
    private static final int MIN_FREE_SPACE_MB = 100;
    private static MediaDownloadManager sInstance = null;
    private List<X1File> mDownloadList;
    private X1File mCurrentFile;
    /**
     * Last reported progress fraction of the current file; computeSpeed measures each new report
     * against it.
     */
    private float mProgress = 0f;
    private Map<String, DownloadListener> mListeners = null;

    private MediaDownloadManager() {
        resetList();
        // Registering here is how this single instance receives the tool's download callbacks.
        UNDLTool.getInstance().setCallbackListener(this);
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public synchronized static MediaDownloadManager getInstance() {
        if (null == sInstance) {
            sInstance = new MediaDownloadManager();
        }
        return sInstance;
    }

    public void addListener(String key, DownloadListener listener) {
        if (null == mListeners) {
            mListeners = MapFactory.newHashMap();
        }
        mListeners.put(key, listener);
    }

    public void removeListener(String key) {
        if (null != mListeners) {
            mListeners.remove(key);
        }
    }

    public X1File getCurrentFile() {
        return mCurrentFile;
    }

    public void resetList() {
        if (null != mDownloadList) {
            mDownloadList.clear();
        } else {
            mDownloadList = ListFactory.newArrayList();
        }
    }

    /**
     * Returns the field itself, so callers such as the activity set flags on the queued items
     * directly.
     */
    public List<X1File> getDownloadList() {
        return mDownloadList;
    }

    public boolean hasDownloads() {
        return !CollectionUtils.isEmpty(mDownloadList);
    }

    public synchronized void addFile(X1File info) {
        if (null == mDownloadList) {
            mDownloadList = ListFactory.newArrayList();
        }
        if (null != info) {
            mDownloadList.add(info);
        }
        startNextDownload();
    }

    public synchronized void addFiles(List<X1File> files) {
        if (null == mDownloadList) {
            mDownloadList = ListFactory.newArrayList();
        }
        if (!CollectionUtils.isEmpty(files)) {
            // Removes from the caller's list any file already queued (by equals), so no duplicates
            // are added; the passed list is changed.
            files.removeAll(mDownloadList);
            mDownloadList.addAll(files);
        }
        startNextDownload();
    }

    public synchronized void removeFiles(List<X1File> files) {
        if (null == mDownloadList) {
            mDownloadList = ListFactory.newArrayList();
        }
        if (!CollectionUtils.isEmpty(files)) {
            // If the running file is among those removed, the tool is told to exit that download
            // before the queue shrinks.
            if (mCurrentFile != null && files.contains(mCurrentFile)) {
                UNDLTool.getInstance().exitDownload();
            }
            mDownloadList.removeAll(files);
            notifyListChanged();
        }
    }

    public void startNextDownload() {
        // Starts the queue head only while no file is current; mCurrentFile is set by
        // downloadStartRtn, not here.
        if (!CollectionUtils.isEmpty(mDownloadList) && mCurrentFile == null) {
            startDownload(mDownloadList.get(0));
        }
    }

    public void stopAll() {
        UNDLTool.getInstance().exitDownload();
        mCurrentFile = null;
        if (null != mDownloadList) {
            mDownloadList.clear();
        }
    }

    private void startDownload(X1File info) {
        if (null == info) {
            return;
        }
        String filename = info.getName();
        String baseDir;
        // Photos go to PHOTO_DIR; other files are sorted by name, with "_SOS" checked before
        // "_WON", so a name holding both goes to SOS_DIR.
        if (info.getType() == X1File.TYPE_PHOTO) {
            baseDir = CCGlobal.PHOTO_DIR;
        } else {
            if (filename.contains("_SOS")) {
                baseDir = CCGlobal.SOS_DIR;
            } else if (filename.contains("_WON")) {
                baseDir = CCGlobal.WONDERFUL_DIR;
            } else {
                baseDir = CCGlobal.VIDEO_DIR;
            }
        }
        String targetPath = FileUtils.buildPath(baseDir, filename);
        // The canonical target must lie inside baseDir; otherwise the entry is dropped, listeners
        // are told, and the next one is tried.
        if (!isInsideDir(baseDir, targetPath)) {
            removeFile(info);
            startNextDownload();
            return;
        }
        File file = new File(targetPath);
        // A file already on disk is dropped from the queue and the next one is tried.
        if (file.exists()) {
            mDownloadList.remove(info);
            startNextDownload();
            return;
        }
        // Bytes to whole MB, e.g. 104857600 bytes gives 100, which equals the threshold and counts
        // as too little.
        int freeSpace = (int) (CollectionUtils.getPhoneAvailBytes() / 1024 / 1024);
        if (freeSpace <= MIN_FREE_SPACE_MB) {
            removeFile(info);
            notifyStorageInsufficient();
            startNextDownload();
        } else {
            // The tool gets the target's directory, the part before the last "/".
            String filePath = targetPath.substring(0, targetPath.lastIndexOf("/"));
            UNDLFile undlFile = new UNDLFile(info.getName(), info.getUrl(), filePath, info.getSize());
            UNDLTool.getInstance().downloadFile(undlFile);
        }
    }

    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so a sibling such as /data/videos2/a does not pass for the
            // base /data/videos.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first entry with that name and skips null entries; name itself must not be null.
     */
    private X1File findFileByName(String name) {
        if (!CollectionUtils.isEmpty(mDownloadList)) {
            for (X1File info : mDownloadList) {
                if (null != info && name.equals(info.getName())) {
                    return info;
                }
            }
        }
        return null;
    }

    private void removeFile(X1File file) {
        if (file != null) {
            mDownloadList.remove(file);
            notifyListChanged();
        }
    }

    private void notifyListChanged() {
        if (null != mListeners) {
            Set<Entry<String, DownloadListener>> entries = mListeners.entrySet();
            for (Entry<String, DownloadListener> entry : entries) {
                entry.getValue().onListChanged(mDownloadList);
            }
        }
    }

    private void notifyProgress(String filename, float progress, float speed) {
        if (null != mListeners) {
            Set<Entry<String, DownloadListener>> entries = mListeners.entrySet();
            for (Entry<String, DownloadListener> entry : entries) {
                entry.getValue().onProgressChanged(filename, progress, speed);
            }
        }
    }

    private void notifyStorageInsufficient() {
        if (null != mListeners) {
            Set<Entry<String, DownloadListener>> entries = mListeners.entrySet();
            for (Entry<String, DownloadListener> entry : entries) {
                entry.getValue().onStorageInsufficient();
            }
        }
    }

    private void onDownloadFinished(String filename) {
        // Success, failure and cancel all end here: the file leaves the queue and the next one
        // starts.
        mProgress = 0.0f;
        mCurrentFile = null;
        // A name not in the queue gives null, which removeFile ignores.
        removeFile(findFileByName(filename));
        startNextDownload();
    }

    @Override
    public void downloadSuccessRtn(String filename) {
        onDownloadFinished(filename);
    }

    @Override
    public void downloadFailRtn(String filename) {
        onDownloadFinished(filename);
    }

    @Override
    public void downloadCancelRtn(String filename) {
        onDownloadFinished(filename);
    }

    @Override
    public void downloadProgressRtn(String filename, float progress) {
        // Speed is computed before mProgress is updated, because it is the difference from the
        // previous report.
        notifyProgress(filename, progress, computeSpeed(filename, progress));
        mProgress = progress;
    }

    @Override
    public void downloadStartRtn(String filename) {
        // The current file is the queued entry with the reported name, or null if there is none.
        mCurrentFile = findFileByName(filename);
        mProgress = 0.0f;
    }

    @Override
    public void downloadallSuccess(String filename) {
        // Clears the current file without removing anything from the queue or starting the next.
        mCurrentFile = null;
        mProgress = 0.0f;
    }

    private float computeSpeed(String filename, float progress) {
        float speed = 0f;
        X1File info = findFileByName(filename);
        if (null != info && progress > mProgress) {
            // Progress rise times size over 1024, e.g. going from 0.10 to 0.15 of 2048000 gives
            // 100; no rise gives 0.
            speed = (progress - mProgress) * info.getSize() / 1024;
        }
        return speed;
    }

    /**
     * Implemented by the activity to receive queue changes, progress with its derived speed, and
     * low-storage events.
     */
    public interface DownloadListener {

        void onProgressChanged(String fileName, float progress, float speed);

        void onListChanged(List<X1File> list);

        void onStorageInsufficient();
    }
}
