/*
 * Keeps setting values in the private preferences file torneren_recorder_info: the Wi-Fi
 * auto-download flag, the last app update info as a JSON string, and the date of the last ADAS
 * file download. Writes use commit, so each one is saved before the call returns.
 */
package com.torneren.V3.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.common.StringUtils;
import com.alibaba.fastjson.JSON;

/**
 * preferences for setting configurations.
 */
public class SettingPreferences {

	private static final String PREFS_NAME = "torneren_recorder_info";
	private static final String KEY_WIFI_AUTO_DOWNLOAD = "recorder_wifi_auto_download";
	private static final String KEY_APP_UPDATE_INFO = "recorder_app_update_info";
	private static final String KEY_ADAS_DOWNLOAD_TIME = "down_load_adas_file_time";
	
	/**
	 * Cached on first use with that call's context and reused for every later call.
	 */
	private static SharedPreferences sharedPrefs = null;
	
	private static SharedPreferences getPrefs(Context context) {
		if (null == sharedPrefs) {
			sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return sharedPrefs;
	}
	
	public static boolean isWifiAutoDownload(Context context) {
		// Auto-download is off until it has been set.
		return getPrefs(context).getBoolean(KEY_WIFI_AUTO_DOWNLOAD, false);
	}
	
	public static void setWifiAutoDownload(Context context, boolean download) {
		SharedPreferences sharedPrefs = SettingPreferences.getPrefs(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(KEY_WIFI_AUTO_DOWNLOAD, download);
		editor.commit();
	}
	
	public static String getUpdateInfo(Context context) {
		return getPrefs(context).getString(KEY_APP_UPDATE_INFO, "");
	}
	
	public static void saveUpdateInfo(Context context, UpdateInfoEntity.UpdateInfo info) {
		SharedPreferences sharedPrefs = SettingPreferences.getPrefs(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// A null info is stored as an empty string, which is also what getUpdateInfo returns when
		// nothing was ever saved.
		String value = "";
		if (null != info) {
			value = JSON.toJSONString(info);
		}
		editor.putString(KEY_APP_UPDATE_INFO, value);
		editor.commit();
	}
	
	public static boolean isAdasFileToday(Context context) {
		String oldTime = getPrefs(context).getString(KEY_ADAS_DOWNLOAD_TIME, "");
		String currentTime = FileUtils.getCurrentDate();
		// Compares date strings from FileUtils.getCurrentDate; a missing or empty stored date
		// never counts as today.
		return !StringUtils.isEmpty(oldTime) && oldTime.equals(currentTime);
	}
	
	public static void markAdasFileToday(Context context) {
		SharedPreferences sharedPrefs = SettingPreferences.getPrefs(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(KEY_ADAS_DOWNLOAD_TIME, FileUtils.getCurrentDate());
		editor.commit();
	}
}
