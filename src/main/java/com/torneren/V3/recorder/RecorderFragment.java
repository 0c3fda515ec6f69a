/*
 * Hosts three child pages in one container: the recorder view, Wi-Fi selection and recorder
 * settings. A FragmentTabController, created in onActivityCreated, switches between them. Device
 * IO-control replies go to the recorder and settings pages, and the visibility hint goes to
 * whichever child is current. The methods called from outside check for a null controller or child
 * first, because they can run before onActivityCreated. Switching tabs also tells the host
 * V3MainActivity to show or hide its tab bar.
 */
package com.torneren.V3.recorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.BaseFragment;
import com.torneren.V3.FragmentTabController;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.recorder.wifi.WifiSelectFragment;
import com.torneren.V3.setting.SettingRecorderFragment;
import com.torneren.V3.util.common.ListFactory;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;

import java.util.List;

public class RecorderFragment extends BaseFragment {
	private static final String TAG = "RecorderContentFragment";

	public static final int PAGE_RECORDER = 0;
	public static final int PAGE_WIFI = 1;
	public static final int PAGE_SETTINGS = 2;

	private RecorderShowFragment recorderFragment;
	private SettingRecorderFragment settingFragment;

	private FragmentTabController pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_container, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		List<BaseFragment> fragments = ListFactory.newArrayList();
		fragments.add(recorderFragment = new RecorderShowFragment());
		fragments.add(new WifiSelectFragment());
		fragments.add(settingFragment = new SettingRecorderFragment());

		// The pages are added in the order of the PAGE_ constants, so PAGE_RECORDER, PAGE_WIFI
		// and PAGE_SETTINGS index into this list.
		pagerAdapter = new FragmentTabController(getChildFragmentManager(), fragments, R.id.fragments_container, PAGE_RECORDER);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (pagerAdapter != null) {
			// Only the current child gets the hint, so pages that are not showing are not told
			// they are visible.
			Fragment fragment = pagerAdapter.getCurrentItem();
			if (fragment != null) {
				fragment.setUserVisibleHint(isVisibleToUser);
			}
		}
	}

	@Override
	protected String getPageName() {
		return TAG;
	}

	// 接受设备消息
	@Override
	public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
		// Only the recorder and settings pages are kept in fields, so they are the only pages that
		// receive device replies; the Wi-Fi page gets none.
		if (recorderFragment != null) {
			recorderFragment.onIOCtrlReturn(msg);
		}
		if (settingFragment != null) {
			settingFragment.onIOCtrlReturn(msg);
		}
	}

	public boolean isRecordingAvailable() {
		// True only when the recorder page is current, the app is not in offline mode and the
		// device is initialized; any one failing gives false.
		return pagerAdapter != null && pagerAdapter.getCurrentIndex() == PAGE_RECORDER && !CCGlobal.isOffLineMode && CCGlobal.isInitDevice;
	}

	public void requestRecordConfig() {
		if (recorderFragment != null) {
			recorderFragment.requestRecordConfig();
		}
	}

	public void goOffline() {
		if (recorderFragment != null) {
			// Resets the recorder state and hides the device controls, while the current page
			// stays as it is.
			recorderFragment.resetRecordState();
			recorderFragment.hideDeviceControls();
		}
	}

	public void showRecorderPage(boolean reconnect) {
		// This always returns to the recorder page, which also updates the tab bar
		// through selectTab.
		selectTab(PAGE_RECORDER);
		if (recorderFragment != null && reconnect) {
			// Reconnection is attempted only when asked for.
			recorderFragment.reconnect(false);
		}
	}

	public boolean isOnRecordPage() {
		return pagerAdapter != null && pagerAdapter.getCurrentIndex() == PAGE_RECORDER;
	}

	public void selectTab(int index) {
		if (pagerAdapter != null) {
			pagerAdapter.switchTo(index);
			// The activity tab bar is animated shown on the recorder page and hidden on every
			// other page.
			showTabBar(index <= PAGE_RECORDER);
		}
	}

	private void showTabBar(boolean show) {
		// The cast assumes the host is V3MainActivity. getActivity returns null once the fragment
		// is detached, hence the check.
		V3MainActivity activity = (V3MainActivity) getActivity();
		if (activity != null) {
			activity.animateTabBar(show);
		}
	}
}
