/*
 * Builds file lists for four tabs by fetching the database file from DATABASE_URL into
 * CCGlobal.DATABASE_DIR and querying that local copy. loadTab records the tab and starts at most
 * one database download. The runnable reports back through downloadRtn, which on code 100 reads
 * the copy once per recorded tab, setting mTab before each read because buildWhereClause and the
 * listener callback use it. Each read also collects "_WON" files missing from WONDERFUL_DIR and,
 * when Wi-Fi auto-download is on, queues them on MediaDownloadManager. On codes 101 and 102 the
 * recorded tabs are dropped without any listener being called, and the temporary file is deleted.
 */
package com.torneren.V3.media.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torneren.V3.AppConfig;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.model.X1File;
import com.torneren.V3.provider.SelectionBuilder;
import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.DownloadQueue;
import com.torneren.V3.util.common.CursorUtil;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.MapFactory;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

public class MediaFileLoader implements UNDLRunnableListener {

    /**
     * Tab ids; buildWhereClause treats every id below TAB_PHOTO as a video tab.
     */
    public static final int TAB_VIDEO = 0;
    public static final int TAB_WONDERFUL = 1;
    public static final int TAB_LOCK = 2;
    public static final int TAB_PHOTO = 3;

    private static final String DATABASE_URL = "http://192.168.100.1:80/data/sunxi.db";
    private static final String DATABASE_FILE_NAME = "file_database.db";
    private static final String TABLE_NAME = "CdrFile";
    private static final String VIDEO_TYPE = "video";
    private static final String WONDERFUL_INFO = "wonderful";
    private static final String LOCK_INFO = "lock";
    private static final String PHOTO_TYPE = "photo";

    /**
     * File names must start with eight digits; other rows are skipped.
     */
    private static final String DATE_PREFIX_REGEX = "^\\d{8}.*";
    private static MediaFileLoader sInstance = null;

    /**
     * The tab being read; downloadRtn sets it before each loadFromDatabase.
     */
    private int mTab = TAB_VIDEO;
    /**
     * True while a database download is pending; it is read and changed together with mTabs under
     * this object's lock.
     */
    private boolean mLoading = false;
    /**
     * Insertion-ordered and free of duplicates, so asking twice for one tab during a download
     * still gives a single read.
     */
    private Set<Integer> mTabs = new LinkedHashSet<>();
    private Map<String, MediaListListener> mListeners = MapFactory.newHashMap();
    private Pattern mDatePattern = Pattern.compile(DATE_PREFIX_REGEX, Pattern.COMMENTS);

    private MediaFileLoader() {

    }

    public static MediaFileLoader getInstance() {
        // Fast path without locking; the class lock guards creation.
        if (null != sInstance) {
            return sInstance;
        }
        synchronized (MediaFileLoader.class) {
            if (null == sInstance) {
                sInstance = new MediaFileLoader();
            }
        }
        return sInstance;
    }

    public void addListener(String key, MediaListListener listener) {
        if (null == mListeners) {
            mListeners = MapFactory.newHashMap();
        }
        mListeners.put(key, listener);
    }

    /**
     * Each tab asked for before the download callback arrives is read and reported once it does.
     */
    public synchronized void loadTab(int tab) {
        mTabs.add(tab);
        // One download of the database at a time, as each writes the same file; the running one
        // answers every tab asked for meanwhile.
        if (mLoading) {
            return;
        }
        // Set before queueing the download, so a call arriving meanwhile only records its tab.
        mLoading = true;
        UNDLFile databaseFile = new UNDLFile(DATABASE_FILE_NAME, DATABASE_URL, CCGlobal.DATABASE_DIR);
        DownloadQueue.execute(new UNDLRunnable(databaseFile, this));
    }

    private void deleteTempDatabase() {
        // Removes the leftover DATABASE_FILE_NAME plus "_DLTMP" file after a download ends on code
        // 101 or 102.
        String dbTmpPath = FileUtils.buildPath(CCGlobal.DATABASE_DIR, DATABASE_FILE_NAME + "_DLTMP");
        File dbTmpFile = new File(dbTmpPath);
        if (dbTmpFile.exists()) {
            dbTmpFile.delete();
        }
    }

    private void loadFromDatabase() {
        String localPath = FileUtils.buildPath(CCGlobal.DATABASE_DIR, DATABASE_FILE_NAME);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(localPath, null);
        List<X1File> infoList = ListFactory.newArrayList();
        List<X1File> wonderfulFiles = ListFactory.newArrayList();
        if (null != database) {
            // Newest first, filtered by the type/info clause for mTab.
            Cursor cursor = database.query(TABLE_NAME, null, buildWhereClause(), null, null, null, "time DESC");
            if (!CursorUtil.isEmpty(cursor)) {
                cursor.moveToFirst();
                // Sections number the distinct creation dates from 1 in order of first appearance,
                // e.g. dates D1, D1, D2, D1 give sections 1, 1, 2, 1.
                int section = 1;
                Map<String, Integer> sectionMap = MapFactory.newHashMap();
                while (!cursor.isAfterLast()) {
                    String filename = CursorUtil.getString(cursor, "file");
                    X1File info = new X1File(filename);
                    String name = info.getName();
                    // Rows whose name lacks the date prefix are skipped; the moveToNext here is
                    // needed or the loop would never end.
                    if (!mDatePattern.matcher(name).find()) {
                        cursor.moveToNext();
                        continue;
                    }
                    String date = FileUtils.parseCreateTime(name);
                    // filesize is read only if the column exists; otherwise the size stays as
                    // X1File set it.
                    if (-1 != cursor.getColumnIndex("filesize")) {
                        info.setSize(CursorUtil.getLong(cursor, "filesize"));
                    }
                    // The download URL is DEVICE_BASE_URL plus the stored file path, and the
                    // thumbnail URL is derived from it.
                    String url = AppConfig.DEVICE_BASE_URL + filename;
                    info.setUrl(url);
                    info.setThumbUrl(CCGlobal.getFileThumbUrl(url));
                    info.setCreateTime(date);
                    if (!sectionMap.containsKey(date)) {
                        info.setSection(section);
                        sectionMap.put(date, section);
                        section += 1;
                    } else {
                        info.setSection(sectionMap.get(date));
                    }
                    infoList.add(info);
                    // A "_WON" file not yet present in WONDERFUL_DIR is a candidate for automatic
                    // download.
                    if (filename.contains("_WON") && !this.isInWonderful(info)) {
                        wonderfulFiles.add(info);
                    }
                    cursor.moveToNext();
                }
                sectionMap.clear();
            }
            CursorUtil.close(cursor);
            database.close();
        }
        // Queued only when the Wi-Fi auto-download setting is on; addFiles skips files already
        // queued.
        if (SettingPreferences.isWifiAutoDownload(TornerenApplication.getAppContext()) && !CollectionUtils.isEmpty(wonderfulFiles)) {
            MediaDownloadManager.getInstance().addFiles(wonderfulFiles);
        }
        if (null != mListeners) {
            Set<Entry<String, MediaListListener>> entries = mListeners.entrySet();
            for (Entry<String, MediaListListener> entry : entries) {
                // Every listener gets the list for mTab, which is empty if no rows matched.
                entry.getValue().onListLoaded(mTab, infoList);
            }
        }
    }

    private String buildWhereClause() {
        // Tabs below TAB_PHOTO query video rows, and the wonderful and lock tabs add an info
        // condition, e.g. TAB_LOCK gives type video and info lock.
        String fileType = (mTab < TAB_PHOTO) ? VIDEO_TYPE : PHOTO_TYPE;
        SelectionBuilder selectionBuilder = new SelectionBuilder("type", fileType);
        if (mTab == TAB_WONDERFUL) {
            selectionBuilder.and("info", WONDERFUL_INFO);
        } else if (mTab == TAB_LOCK) {
            selectionBuilder.and("info", LOCK_INFO);
        }
        return selectionBuilder.toString();
    }

    private boolean isInWonderful(X1File info) {
        String path = FileUtils.buildPath(CCGlobal.WONDERFUL_DIR, info.getName());
        File wonderfulFile = new File(path);
        return wonderfulFile.exists();
    }

    @Override
    public void downloadRtn(int what, UNDLRunnable runnable) {
        switch (what) {
        case 100:
            // Each tab recorded while the download ran is read in the order asked; endLoad also
            // clears mLoading, so a later loadTab starts a new download.
            for (Integer tab : endLoad()) {
                mTab = tab;
                loadFromDatabase();
            }
            break;
        case 101:
        // Pending tabs are discarded and listeners get no callback.
        case 102:
            endLoad();
            deleteTempDatabase();
            break;
        default:
            break;
        }
    }

    /**
     * Ends the running load and hands back the tabs asked for while it ran, in the order asked.
     */
    private synchronized List<Integer> endLoad() {
        mLoading = false;
        List<Integer> tabs = ListFactory.newArrayList(mTabs);
        mTabs.clear();
        return tabs;
    }

    /**
     * Receives each loaded list together with the tab it belongs to.
     */
    public static interface MediaListListener {
        public void onListLoaded(int tab, List<X1File> fileInfos);
    }
}
