/*
 * Hosts the setting pages as child fragments switched by a FragmentTabController; the PAGE_
 * constants match the order in which the pages are added. Pages move between each other through
 * showPage, which also shows or hides the activity's tab bar. Visibility changes and device
 * replies are passed on to whichever page is current. Until onActivityCreated builds the
 * controller, showPage and onIOCtrlReturn do nothing and isPageStackEmpty returns true.
 */
package com.torneren.V3.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.BaseFragment;
import com.torneren.V3.FragmentTabController;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.setting.update.SettingUpdateFragment;
import com.torneren.V3.util.common.ListFactory;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;

import java.util.List;

/**
 * setting page container.
 */
public class SettingContentFragment extends BaseFragment {

	/**
	 * Indexes into the page list built in onActivityCreated; if the order of the list changes,
	 * these values must change with it.
	 */
	public static final int PAGE_MAIN = 0;
	public static final int PAGE_WIFI_PASSWORD = 1;
	public static final int PAGE_RECORDER = 2;
	public static final int PAGE_SAFETY = 3;
	public static final int PAGE_UPDATE = 4;
	public static final int PAGE_STORAGE = 5;
	public static final int PAGE_ABOUT = 6;
	
	private FragmentTabController pageAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_container, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		List<BaseFragment> list = ListFactory.newArrayList();
		list.add(new SettingMainFragment());
		list.add(new WifiPasswordFragment());
		list.add(new SettingRecorderFragment());
		list.add(new SafetySettingFragment());
		list.add(new SettingUpdateFragment());
		list.add(new StorageSettingFragment());
		list.add(new AboutFragment());
		
		pageAdapter = new FragmentTabController(getChildFragmentManager(), list, R.id.fragments_container, 0);
	}
	
	public void showPage(int index) {
		if(pageAdapter != null){
			pageAdapter.switchTo(index);
			// The bottom tab bar is shown only on the main page, index 0.
			updateActivityChrome(index <= 0);
		}
	}
	
	private void updateActivityChrome(boolean value) {
		// The cast requires the host to be V3MainActivity; with no activity, as after detach, the
		// animation is skipped.
		V3MainActivity activity = (V3MainActivity)getActivity();
		if (null != activity) {
			activity.animateTabBar(value);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The current child page gets the same hint, so its own refresh-when-visible logic runs.
		if(pageAdapter != null){
			BaseFragment curFragment = pageAdapter.getCurrentItem();
			if(curFragment != null){
				curFragment.setUserVisibleHint(isVisibleToUser);
			}
		}
	}

	@Override
	protected String getPageName() {
		return "SettingContentFragment";
	}
	
	public boolean isPageStackEmpty() {
		// True on the main page or before setup, meaning there is no sub-page to go back from.
		return null == pageAdapter || pageAdapter.getCurrentIndex() <= 0;
	}
	
	public void goBack() {
		showPage(PAGE_MAIN);
	}

	@Override
	public void onIOCtrlReturn(IOCtrlReturnMsg returnMsg) {
		if (null != pageAdapter) {
			// Only the page on screen receives the reply; hidden pages never see it.
			BaseFragment curFragment = pageAdapter.getCurrentItem();
			if (null != curFragment) {
				curFragment.onIOCtrlReturn(returnMsg);
			}
		}
	}
}
