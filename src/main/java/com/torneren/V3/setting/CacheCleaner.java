/*
 * Measures and clears cached app data: the cache, databases and webview folders under the app's
 * data directory, the folder at CCGlobal.DATABASE_DIR, and, unless old downloads are kept, files
 * ending in _DLTMP under CCGlobal.MAIN_DIR. The size walk and the delete walk follow the same
 * rules: protected names are skipped and directories are kept. Clearing also wipes the stored
 * Wi-Fi password. clean is separate: it deletes downloaded APKs whose version code is not newer
 * than the installed one.
 */
package com.torneren.V3.setting;

import android.content.Context;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.common.StringUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;

/**
 * application cache cleaner.
 */
public class CacheCleaner {

	/**
	 * With persistOld true, the _DLTMP files are left out of the total; FileUtils.formatSize turns
	 * the byte sum into text.
	 */
	public static String getCacheSize(boolean persistOld) {
		Context context = TornerenApplication.getAppContext();
		long size = sizeOfCache(getAppCacheDir(context));
		size += sizeOfCache(getDatabaseDir(context));
		size += sizeOfCache(getWebViewDir(context));
		size += sizeOfCache(new File(CCGlobal.DATABASE_DIR));
		if (!persistOld) {
			size += sizeOfDownloadTemp(new File(CCGlobal.MAIN_DIR));	
		}
		return FileUtils.formatSize(size);
	}
	
	/**
	 * Returns false if any step throws; deletions already done stay done.
	 */
	public static boolean clearCache(boolean persistOld) {
		boolean success = false;
		try {
			Context context = TornerenApplication.getAppContext();
			deleteCache(getAppCacheDir(context));
			deleteCache(getDatabaseDir(context));
			deleteCache(getWebViewDir(context));
			deleteCache(new File(CCGlobal.DATABASE_DIR));
			clearWifiPassword(context);
			if (!persistOld) {
				deleteDownloadTemp(new File(CCGlobal.MAIN_DIR));	
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	private static File getAppCacheDir(Context context) {
		return context.getCacheDir();
	}

	private static File getDatabaseDir(Context context) {
		// These paths are built from the package name under /data/data instead of being asked from
		// the context.
		return new File("/data/data/" + context.getPackageName() + "/databases");
	}

	private static File getSharedPrefsDir(Context context) {
		return new File("/data/data/" + context.getPackageName() + "/shared_prefs");
	}
	
	private static File getWebViewDir(Context context) {
		return new File("/data/data/" + context.getPackageName() + "/app_webview");
	}

	/**
	 * Protected file names are skipped here so the size shown matches what deleteCache removes.
	 */
	private static long sizeOfCache(File file) {
		long size = 0;
		if (null != file) {
			File[] children = file.listFiles();
			if (file.isDirectory() && null != children) {
				for (File child : children) {
					// Directories are always walked, even when their own name is protected; only
					// protected files are left out of the sum.
					if (child.isDirectory() || !isProtectedFile(child.getName())) {
						if (child.isFile()) {
							size += child.length();
						} else if (child.isDirectory()) {
							size += sizeOfCache(child);
						}
					}
				}
			}
		}
		return size;
	}

	private static long sizeOfDownloadTemp(File file) {
		long size = 0;
		if (null != file) {
			File[] children = file.listFiles();
			if (file.isDirectory() && null != children) {
				for (File child : children) {
					if (child.isFile()) {
						// Only temporary download files count, at any depth of the tree.
						if (child.getName().endsWith("_DLTMP")) {
							size += child.length();
						}
					} else if (child.isDirectory()) {
						size += sizeOfDownloadTemp(child);
					}
				}
			}
		}
		return size;
	}

	private static boolean isProtectedFile(String fileName) {
		// Matching is by substring, so any name containing one of these parts is kept, for example
		// the prefs file torneren_recorder_info.xml.
		return null != fileName && (fileName.contains("torneren_data") 
											 || fileName.contains("torneren_recorder_info")
											 || fileName.contains("com.android.opengl.shaders_cache")
											 || fileName.contains(".apk"));
	}

	/**
	 * Deletes files only; directories are emptied but left in place.
	 */
	private static void deleteCache(File file) {
		if (null != file && file.exists()) {
			if (file.isFile()) {
				if (!isProtectedFile(file.getName())) {
					file.delete();
				}
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (!CollectionUtils.isEmpty(files)) {
					for (int i = 0; i < files.length; i++) {
						deleteCache(files[i]);
					}
				}
			}
		}
	}

	private static void deleteDownloadTemp(File file) {
		if (null != file && file.exists()) {
			if (file.isFile()) {
				if (file.getName().endsWith("_DLTMP")) {
					file.delete();
				}
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (!CollectionUtils.isEmpty(files)) {
					for (int i = 0; i < files.length; i++) {
						deleteDownloadTemp(files[i]);
					}
				}
			}
		}
	}
	
	public static void clean(Context context) {
		// Example: CDR_V3_120.apk becomes 120; with an installed version code of 121 the file is
		// deleted, and with 119 it is kept as a newer build.
		File dir = new File(CCGlobal.DOWNLOAD_DIR);
		File[] apks = null;
		if (dir.exists()) {
			apks = dir.listFiles();
		}
		if (!CollectionUtils.isEmpty(apks)) {
			for (File apk : apks) {
				String fileName = apk.getName();
				if (!StringUtils.isEmpty(fileName) && fileName.contains(".apk")) {
					String namePrefix = "CDR_V3_";
					String nameSuffix = ".apk";
					fileName = fileName.replace(namePrefix, "");
					fileName = fileName.replace(nameSuffix, "");
					// If toInt gives back the default 0, the file is deleted, because any
					// installed version code is at least 0.
					int localApkCode = CollectionUtils.toInt(fileName, 0);
					int installedVersion = ScreenUtils.getVersionCode(context);
					if (installedVersion >= localApkCode) {
						apk.delete();
					}
				}
			}
		}
	}
	
	private static void clearWifiPassword(Context context) {
		// Overwrites the saved Wi-Fi password with an empty string.
		DeviceInfoPrefs.setWifiPassword(context, "");
	}
}
