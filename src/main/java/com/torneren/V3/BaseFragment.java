/*
 * Base for the tab fragments: it keeps a visible flag, a refresh flag and a device-online flag for
 * subclasses to read, and reports page start and end to MobclickAgent under getPageName. The
 * connected flag is recomputed from CCGlobal on every visibility change and every resume, so it is
 * only as current as the last of those calls.
 */
package com.torneren.V3;

import android.support.v4.app.Fragment;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.umeng.analytics.MobclickAgent;

/**
 * 基础Fragment：(1)接收V3MainActivity转发的设备消息，(2)页面统计，(3)可见状态与设备连接状态
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * 页面是否对用户可见，取最近一次setUserVisibleHint的值；与Fragment默认的可见提示一样初始为true
	 */
	protected boolean visibleToUser = true;

	/**
	 * 设备是否在线且已初始化，在页面显示（setUserVisibleHint、onResume）时更新
	 */
	protected boolean connected;

	/**
	 * onResume时是否需要刷新：页面可见时为true，隐藏的页面随Activity恢复时不刷新
	 */
	protected boolean needRefresh = true;

	/**
	 * 设备消息回调，由V3MainActivity分发给各tab；默认不处理
	 */
	public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
	}

	/**
	 * 页面统计使用的页面名称
	 */
	protected String getPageName() {
		return getClass().getSimpleName();
	}

	/**
	 * 启动Activity并接收结果的Fragment；嵌套的Fragment也由自己接收onActivityResult
	 */
	protected Fragment getResultHost() {
		return this;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		visibleToUser = isVisibleToUser;
		// A page hidden by the hint keeps needRefresh false until it is shown again.
		needRefresh = isVisibleToUser;
		updateConnected();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateConnected();
		// Activity自带的页面统计已关闭（V3InitActivity），页面统计由Fragment完成
		MobclickAgent.onPageStart(getPageName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getPageName());
	}

	private void updateConnected() {
		connected = !CCGlobal.isOffLineMode && CCGlobal.isInitDevice;
	}
}
