package com.torneren.V3.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of the phone's Wi-Fi under Robolectric (Android's WifiManager and ConnectivityManager): the
 * access points in range, and the phone joining the network the app enables once it is in range and the key
 * matches. The recorder's access point (RECORDER_SSID) takes the recorder's current Wi-Fi password.
 */
public class PhoneWifi {

	public static final String RECORDER_SSID = "CDR_STANDIN";

	private final WifiManager wifi;
	private final ConnectivityManager connectivity;
	/** Access points in range: name → password (null for a recorder's, whose password the recorder holds). */
	private final Map<String, String> inRange = new LinkedHashMap<>();
	/** The phone's network as the host keeps it (Robolectric resets it when a ConnectivityManager is made). */
	private NetworkInfo network;
	private String joinedSsid;

	public PhoneWifi(Context context) {
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Puts an access point in range (password null: the recorder's). */
	public PhoneWifi inRange(String ssid, String password) {
		inRange.put(ssid, password);
		// setScanResults replaces the whole list, so every point in range is listed again.
		List<ScanResult> results = new ArrayList<>();
		for (String name : inRange.keySet()) {
			ScanResult result = new ScanResult();
			result.SSID = name;
			// Every access point is listed as WPA2-PSK at -50 dBm.
			result.capabilities = "[WPA2-PSK-CCMP][ESS]";
			result.level = -50;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
		return this;
	}

	/** No network at all (no Wi-Fi joined, mobile data off). */
	public PhoneWifi noNetwork() {
		network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE,
				0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		return this;
	}

	/** The phone is on that Wi-Fi. */
	public PhoneWifi joined(String ssid) {
		joinedSsid = ssid;
		// The connection info is set before the network is marked as connected.
		shadowOf(wifi).setConnectionInfo(connectionInfo());
		network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		return this;
	}

	/**
	 * Joins the network the app last enabled when it is in range and its key is right, and keeps the phone's
	 * state as it is (Robolectric puts an enabled network's name into the connection info at once); returns
	 * whether the phone joined now.
	 */
	public boolean follow() {
		Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
		WifiConfiguration config = enabled == null ? null : shadowOf(wifi).getWifiConfiguration(enabled.first);
		// Android keeps SSIDs in double quotes; they are stripped before comparing with the names
		// in range.
		String ssid = config == null ? null : config.SSID.replace("\"", "");
		// A network already joined or not in range is never joined here.
		if (ssid != null && !ssid.equals(joinedSsid) && inRange.containsKey(ssid)) {
			String password = inRange.get(ssid) != null ? inRange.get(ssid)
					: UNIOCtrlDefs.toText(UNTool.getInstance().getConfig().wifiPsd);
			// An ASCII pre-shared key is stored in double quotes, so the password is quoted before
			// comparing.
			if (("\"" + password + "\"").equals(config.preSharedKey)) {
				joined(ssid);
				return true;
			}
		}
		// Set again on every call, because Robolectric rewrites the connection info and resets the
		// network state.
		shadowOf(wifi).setConnectionInfo(connectionInfo());
		// While no network was set, the state Robolectric gives is left alone.
		if (network != null) {
			shadowOf(connectivity).setActiveNetworkInfo(network);
		}
		return false;
	}

	/** A new connection info for the network joined: Robolectric rewrites the one it was handed when a network is enabled. */
	private WifiInfo connectionInfo() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// With nothing joined the info has no SSID and no completed supplicant state.
		if (joinedSsid != null) {
			shadowOf(info).setSSID(joinedSsid);
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		}
		return info;
	}
}
