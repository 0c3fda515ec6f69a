package com.torneren.V3.recorder.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.model.X1WiFi;
import com.torneren.V3.recorder.RecorderFragment;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.torneren.V3.widget.dialog.PwdInputDialog;
import com.meltelin.un.tool.util.CCGlobal;

import java.util.List;

/**
 * Page 1 of the recorder tab, opened from the offline view: shows the phone's current Wi-Fi and
 * the recorder Wi-Fi networks around, and joins the one the user picks. Once the phone is on it,
 * the app goes online and the recorder page searches for the device.
 */
public class WifiSelectFragment extends BaseFragment implements View.OnClickListener,
		ExpandableListView.OnChildClickListener {
	private static final String TAG = "WifiSelectFragment";

	private static final int MSG_CHECK_CONNECT = 1;
	/**
	 * One check a second, so about 30 s of waiting for the chosen Wi-Fi.
	 */
	private static final int MAX_CHECK_COUNT = 30;

	private ExpandableListView wifiListView;
	private List<X1WiFi> wifiList;
	private WifiSelectAdapter adapter;
	private WifiHelper wifiHelper;
	private PwdInputDialog pwdDialog;
	private ConfirmLoadingDialog loadingDialog;
	private String connectingSsid;
	private int checkCount = 0;

	/**
	 * Created on the main thread, so every check runs there and may touch the views and dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CHECK_CONNECT) {
				checkConnection();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifi_select, container, false);
		TornerenHeadView headView = ViewUtils.findView(view, R.id.head_view);
		headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.wifi_select_title);
		headView.setLeftClickListener(this);
		wifiListView = ViewUtils.findView(view, R.id.wifi_select_list);
		wifiListView.setOnChildClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Until this runs wifiHelper is null, which setUserVisibleHint checks before refreshing.
		wifiHelper = WifiHelper.getInstance(getContext());
		refresh();
	}

	/**
	 * The list is scanned again each time the page is shown.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before the fragment is attached, and refresh needs the list view and
		// wifiHelper.
		if (isVisibleToUser && isAdded() && wifiHelper != null) {
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		// Pending checks are dropped so none runs against a destroyed page.
		handler.removeMessages(MSG_CHECK_CONNECT);
		super.onDestroy();
	}

	@Override
	protected String getPageName() {
		return TAG;
	}

	private void refresh() {
		// Only the recorders' networks are offered.
		wifiList = ListFactory.newArrayList();
		for (X1WiFi wifi : wifiHelper.scanWifi()) {
			if (CCGlobal.isWifiAvailable(wifi.getName())) {
				wifiList.add(wifi);
			}
		}
		// The current and saved names let the adapter mark those networks.
		adapter = new WifiSelectAdapter(getContext(), wifiHelper.getConnectedSsid(), wifiList,
				DeviceInfoPrefs.getWifiSsid(getContext()));
		wifiListView.setAdapter(adapter);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			wifiListView.expandGroup(i);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.head_left_button) {
			backToRecorder(false);
		}
	}

	/**
	 * Group 1 holds the searched networks; the row after them is the saved recorder out of range,
	 * which cannot be joined.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Clicks in group 0 and on the out-of-range row are consumed and do nothing.
		if (groupPosition == 1 && childPosition < wifiList.size()) {
			X1WiFi wifi = wifiList.get(childPosition);
			// Already on this network: no new join, only the wait for the connection.
			if (wifi.getName().equals(wifiHelper.getConnectedSsid())) {
				waitForConnection(wifi.getName());
			} else if (wifi.isSaved() && wifiHelper.isDeviceWifiSaved(getContext())) {
				// The saved recorder is joined as WPA with the saved password, without asking.
				connect(wifi.getName(), DeviceInfoPrefs.getPassword(getContext()), 3);
			} else if (wifi.isSecured()) {
				showPwdDialog(wifi.getName());
			} else {
				// Open network: type 1, and the password is not used.
				connect(wifi.getName(), "", 1);
			}
		}
		return true;
	}

	private void showPwdDialog(final String ssid) {
		if (pwdDialog == null) {
			pwdDialog = new PwdInputDialog(getActivity());
		}
		pwdDialog.show();
		pwdDialog.setSsid(ssid);
		// Set again on each call, so the reused dialog joins the network of this click.
		pwdDialog.setConnectListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid password keeps the dialog open.
				if (pwdDialog.isPasswordValid()) {
					pwdDialog.dismiss();
					connect(ssid, pwdDialog.getPassword(), 3);
				}
			}
		});
	}

	private void connect(String ssid, String password, int type) {
		wifiHelper.connectWifi(ssid, password, type);
		waitForConnection(ssid);
	}

	private void waitForConnection(String ssid) {
		connectingSsid = ssid;
		// Reset so each attempt gets the full number of checks.
		checkCount = 0;
		if (loadingDialog == null) {
			loadingDialog = new ConfirmLoadingDialog(getActivity());
		}
		// Not cancelable: the wait ends only on success or when the checks run out.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		loadingDialog.setMessage(R.string.wifi_connecting);
		// The first check runs at once, the later ones a second apart.
		handler.sendEmptyMessage(MSG_CHECK_CONNECT);
	}

	/**
	 * Polled once a second until the phone is connected on the chosen Wi-Fi or the wait runs out.
	 */
	private void checkConnection() {
		checkCount++;
		// A matching name is not enough; a network must also be reported connected.
		if (wifiHelper.isNetworkConnected(getContext()) && connectingSsid.equals(wifiHelper.getConnectedSsid())) {
			loadingDialog.dismiss();
			CCGlobal.isOffLineMode = false;
			backToRecorder(true);
		} else if (checkCount < MAX_CHECK_COUNT) {
			// Example: checks at 0 to 29 s, 30 in all, then the wait fails.
			handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, 1000);
		} else {
			loadingDialog.dismiss();
			TopToast.showRes(R.string.wifi_connect_fail, false);
			// The list then marks whatever Wi-Fi the phone ended up on.
			adapter.setConnectedName(wifiHelper.getConnectedSsid());
		}
	}

	/**
	 * Returns to the recorder page; with online true it also searches for the device.
	 */
	private void backToRecorder(boolean online) {
		// This page must be a child of RecorderFragment; with no parent nothing happens.
		RecorderFragment parent = (RecorderFragment) getParentFragment();
		if (parent != null) {
			parent.showRecorderPage(online);
		}
	}
}
