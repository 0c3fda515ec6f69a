package com.torneren.V3.recorder.wifi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torneren.V3.model.X1WiFi;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.StringUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.util.List;

/**
 * Wi-Fi helper for the recorder: joins, leaves and lists Wi-Fi networks and tells whether the
 * phone is on a recorder's Wi-Fi (CCGlobal.isWifiAvailable).
 */
public class WifiHelper {

	private static WifiHelper instance;

	private WifiManager wifiManager;

	private WifiHelper(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Synchronized so two threads calling at once cannot build two instances.
	 */
	public static synchronized WifiHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton never holds on to an Activity.
			instance = new WifiHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Run at start: on a recorder's Wi-Fi the app goes online at once. With no network at all the
	 * saved recorder Wi-Fi is joined, and the recorder page waits for that connection.
	 */
	public void connectDeviceWifi(Activity activity) {
		// Both checks are needed: the name alone can match while the phone still has no working
		// connection.
		if (isCurrentWifiAvailable() && isNetworkConnected(activity)) {
			CCGlobal.isOffLineMode = false;
		} else if (isDeviceWifiSaved(activity) && !isNetworkConnected(activity) && !isConnected()) {
			// Joined only when nothing is connected and Wi-Fi has not joined anything, so an
			// active mobile or Wi-Fi link is never taken over. Type 3 means WPA.
			connectWifi(DeviceInfoPrefs.getWifiSsid(activity), DeviceInfoPrefs.getPassword(activity), 3);
		}
	}

	/**
	 * Name of the Wi-Fi the phone is on, without the quotes Android puts around it; null when
	 * Android reports none.
	 */
	public String getConnectedSsid() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		// Every quote is removed, e.g. "\"abc\"" becomes abc.
		return info.getSSID().replace("\"", "");
	}

	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}

	/**
	 * Whether any network (Wi-Fi or mobile) is connected.
	 */
	public boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Whether Wi-Fi has joined a network, also while it is still getting its address.
	 */
	public boolean isConnected() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
	}

	/**
	 * Whether the phone is on a recorder's Wi-Fi.
	 */
	public boolean isCurrentWifiAvailable() {
		return CCGlobal.isWifiAvailable(getConnectedSsid());
	}

	/**
	 * A recorder Wi-Fi with its password is saved, so it can be joined without asking.
	 */
	public boolean isDeviceWifiSaved(Context context) {
		// An open network saved with no password counts as not saved.
		return !StringUtils.isEmpty(DeviceInfoPrefs.getWifiSsid(context))
				&& !StringUtils.isEmpty(DeviceInfoPrefs.getPassword(context));
	}

	/**
	 * Joins a Wi-Fi network. Type 1 is an open network; any other type is a WPA network joined with
	 * the password. An earlier entry of the same name is replaced, so a changed password is used.
	 */
	public void connectWifi(String ssid, String password, int type) {
		removeSavedNetwork(ssid);
		WifiConfiguration config = new WifiConfiguration();
		// Android reads a quoted SSID and key as text; without quotes they are read as hex.
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
		}
		int networkId = wifiManager.addNetwork(config);
		// true makes the phone switch to this network and leave the others for now.
		wifiManager.enableNetwork(networkId, true);
		wifiManager.reconnect();
	}

	/**
	 * Forgets the saved network of that name, so the phone stops joining it.
	 */
	public void removeSavedNetwork(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Saved names carry quotes, so the name is wrapped before comparing; every
				// matching entry is removed.
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					wifiManager.removeNetwork(config.networkId);
				}
			}
		}
	}

	/**
	 * Leaves the recorder's Wi-Fi for the first saved network that is not a recorder's, such as the
	 * home Wi-Fi. With none saved the Wi-Fi is only dropped, and mobile data takes over.
	 */
	public void reconnectSavedNetwork(Context context) {
		// Disconnected first, so the recorder link is dropped even when no other network is found.
		wifiManager.disconnect();
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// The first match in the saved list is taken, not the strongest or the last used
				// one.
				if (!CCGlobal.isWifiAvailable(config.SSID.replace("\"", ""))) {
					wifiManager.enableNetwork(config.networkId, true);
					wifiManager.reconnect();
					return;
				}
			}
		}
	}

	/**
	 * Starts a new scan and returns the networks of the latest finished scan. The signal strength
	 * is a level from 0 to 3.
	 */
	public List<X1WiFi> scanWifi() {
		// The scan runs in the background; the list below comes from an earlier scan, so the first
		// call after start can be empty.
		wifiManager.startScan();
		List<X1WiFi> list = ListFactory.newArrayList();
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// Hidden networks report an empty name and are skipped.
				if (!StringUtils.isEmpty(result.SSID)) {
					String caps = result.capabilities;
					// Example: "[WPA2-PSK-CCMP][ESS]" counts as secured, "[ESS]" as open.
					boolean secured = caps.contains("WEP") || caps.contains("PSK") || caps.contains("EAP");
					// Example: -100 dBm or weaker gives 0, -55 dBm or stronger gives 3.
					list.add(new X1WiFi(result.SSID, WifiManager.calculateSignalLevel(result.level, 4), secured));
				}
			}
		}
		return list;
	}
}
