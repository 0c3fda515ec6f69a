/*
 * Static get and save methods over one private SharedPreferences file, one string per key. Each
 * getter falls back to an empty string when its key was never written, and every save commits on
 * the calling thread, so the value is on disk when the call returns. Saving null removes the key,
 * so its getter then returns the empty string again.
 */
package com.torneren.V3.recorder.wifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * preferences of the last connected recorder: its Wi-Fi, identity and the server urls that go
 * with it.
 */
public class DeviceInfoPrefs {

	/**
	 * Renaming the file or any key leaves earlier saved values behind under the old names.
	 */
	private static final String PREFS_NAME = "torneren_device_info";
	private static final String KEY_WIFI_SSID = "device_wifi_ssid";
	private static final String KEY_WIFI_PASSWORD = "device_wifi_password";
	private static final String KEY_SN_CODE = "device_sn_code";
	private static final String KEY_MAC_ADDRESS = "device_mac_address";
	private static final String KEY_CPU_ID = "device_cpu_id";
	private static final String KEY_OTA_VERSION = "device_ota_version";
	private static final String KEY_ZHONGAN_URL = "device_zhongan_url";
	private static final String KEY_ADAS_URL = "device_adas_url";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void save(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static String getWifiSsid(Context context) {
		return getPrefs(context).getString(KEY_WIFI_SSID, "");
	}

	/**
	 * WifiHelper treats the recorder Wi-Fi as saved only when both this ssid and the password are
	 * non-empty.
	 */
	public static void saveSsid(Context context, String ssid) {
		save(context, KEY_WIFI_SSID, ssid);
	}

	public static String getPassword(Context context) {
		return getPrefs(context).getString(KEY_WIFI_PASSWORD, "");
	}

	/**
	 * Named set rather than save, but stores through the same commit path.
	 */
	public static void setWifiPassword(Context context, String password) {
		save(context, KEY_WIFI_PASSWORD, password);
	}

	public static String getSnCode(Context context) {
		return getPrefs(context).getString(KEY_SN_CODE, "");
	}

	public static void saveSn(Context context, String sn) {
		save(context, KEY_SN_CODE, sn);
	}

	public static String getMacAddress(Context context) {
		return getPrefs(context).getString(KEY_MAC_ADDRESS, "");
	}

	public static void saveMac(Context context, String mac) {
		save(context, KEY_MAC_ADDRESS, mac);
	}

	public static String getCpuId(Context context) {
		return getPrefs(context).getString(KEY_CPU_ID, "");
	}

	public static void saveCpuId(Context context, String cpuId) {
		save(context, KEY_CPU_ID, cpuId);
	}

	public static String getOtaVersion(Context context) {
		return getPrefs(context).getString(KEY_OTA_VERSION, "");
	}

	public static void saveOtaVersion(Context context, String otaVersion) {
		save(context, KEY_OTA_VERSION, otaVersion);
	}

	/**
	 * The url is stored as given, with no format check.
	 */
	public static void setZhongAnUrl(Context context, String url) {
		save(context, KEY_ZHONGAN_URL, url);
	}

	public static void setAdasUrl(Context context, String url) {
		save(context, KEY_ADAS_URL, url);
	}
}
