/*
 * Start screen that sends the user on to the main screen or to login. Each resume clears a stale
 * update-info cache, asks WifiHelper to connect to the device Wi-Fi, and schedules a delayed
 * handler message. When the screen was not left with Home, it first syncs and uploads firmware
 * version info and starts AdasUploader. onPause cancels pending messages, so navigation fires only
 * while the screen stays resumed, and the next resume schedules it again.
 */
package com.torneren.V3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.network.AdasUploader;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.setting.CacheCleaner;
import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.user.UserLoginActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.common.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.umeng.analytics.MobclickAgent;

/**
 * V3 首页控制
 * 
 */
public class V3InitActivity extends TornerenBaseActivity {

	/** Handler消息 **/
	private static final int MSG_GO_MAIN = 4097;
	/**
	 * The two message codes only need to differ, because the handler picks the target screen from
	 * them.
	 */
	private static final int MSG_GO_LOGIN = MSG_GO_MAIN + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.setDebugMode(false);
		// 关闭Activity自带的页面统计
		MobclickAgent.openActivityDurationTrack(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		clearExpiredUpdateInfo();

		WifiHelper.getInstance(this).connectDeviceWifi(V3InitActivity.this);

		// 延迟跳转
		if (disconnected) {
			// After a return from Home, the uploads are skipped and navigation waits 2000 ms
			// instead of 4000 ms.
			scheduleNavigation(true, 2000);
		} else {
			FirmwareVersionChecker.getInstance(this).syncPendingVersions();
			FirmwareVersionChecker.getInstance(this).uploadVersionInfo();
			AdasUploader.getInstance(this).startUpload();

			scheduleNavigation(true, 4000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both codes are removed because either one may be pending, depending on the user id when
		// it was scheduled.
		handler.removeMessages(MSG_GO_MAIN);
		handler.removeMessages(MSG_GO_LOGIN);
	}

	/**
	 * 延迟跳转
	 * 
	 * @param autoLogin
	 *            是否自动登录
	 * @param delay
	 *            延迟时长
	 */
	private void scheduleNavigation(boolean autoLogin, int delay) {
		// An empty stored user id sends the message that opens login; any other id goes to the
		// main screen. The target is fixed when the message is scheduled, not when it arrives.
		int what = UserSession.getUserId(this).equals("") ? MSG_GO_LOGIN : MSG_GO_MAIN;
		Message message = handler.obtainMessage();
		message.what = what;
		message.obj = autoLogin;
		handler.sendMessageDelayed(message, delay);
	}

	/**
	 * 跳转页面
	 * 
	 * @param target
	 */
	private void navigateTo(Class target) {
		Intent intent = new Intent();
		intent.setClass(V3InitActivity.this, target);
		// CLEAR_TOP together with finish keeps this start screen out of the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * 清除已过期的更新信息缓存
	 */
	private void clearExpiredUpdateInfo() {
		String versionStr = SettingPreferences.getUpdateInfo(this);
		if (!StringUtils.isEmpty(versionStr)) {

			try {
				UpdateInfoEntity.UpdateInfo info = JSON.parseObject(
						versionStr, UpdateInfoEntity.UpdateInfo.class);

				if (info != null) {
					// Example: a cached version_code of 12 is cleared when the installed version
					// code is 12 or 13, and kept when it is 11.
					int code = CollectionUtils.toInt(info
							.getVersion_code(), 0);
					int currentCode = ScreenUtils.getVersionCode(this);

					// 当前版本号不低于缓存的更新版本号时清除缓存
					if (currentCode >= code) {
						SettingPreferences.saveUpdateInfo(this, null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs whenever a cached string existed, even if parsing it threw.
			CacheCleaner.clean(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is reported as unhandled without calling the superclass, so no key press gets
		// the default handling while navigation is pending.
		return false;
	}

	/** 跳转到主页或登录页 **/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GO_MAIN:
				navigateTo(V3MainActivity.class);
				break;
			case MSG_GO_LOGIN:
				navigateTo(UserLoginActivity.class);
				break;
			default:
				break;
			}
		}
	};

}
