/*
 * Opens the settings tab through SettingTabHost's inherited helpers and checks each page against
 * the recorder behind UNTool and the server's app-version fields. Each test reaches a page with
 * tap, changes values with pick, type or confirm, and then checks the recorder's config
 * (recorder()), CCGlobal.device, the page's texts and the toasts. The later tests cover offline,
 * refused and mid-connection cases. tearDown restores the server's app version after every test.
 */
package com.torneren.V3.setting;

import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.R;
import com.torneren.V3.recorder.RecorderFragment;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.user.UserActivity;
import com.torneren.V3.user.UserLoginActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.widget.SettingItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The settings tab's pages against the stand-in recorder and server, one test per job, then the error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingPagesTest extends SettingTabHost {

	@After
	public void tearDown() {
		// Some tests raise the server's app version. Resetting it to 10003 / 1.0.3 keeps the about
		// page's expected "1.0.3" true for whichever test runs next.
		server.appVersionCode = 10003;
		server.appVersionName = "1.0.3";
	}

	@Test
	public void homeShowsUserRecorderWifiUpdateBadgeAndOpensHelp() {
		// A server version one step above 1.0.3 makes the update row show the check-success text.
		server.appVersionCode = 10004;
		server.appVersionName = "1.0.4";
		openSettings(true);
		host.screenshot(main.getWindow().getDecorView(), "settings-home");
		assertEquals("Driver", text(R.id.id_userNickname));
		assertEquals(RECORDER_SSID, value(R.id.setting_wifi_ssid_item));
		assertEquals("12345678", value(R.id.setting_wifi_pwd_item));
		assertEquals(string(R.string.setting_update_check_success), value(R.id.setting_version_update_item));

		view(R.id.setting_help_item).performClick();
		assertWebPage(nextStarted(), R.string.setting_group_help, "file:///android_asset/torneren_help.html");
		view(R.id.click_userCenter).performClick();
		assertEquals(UserActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The auto-download row is checked as a toggle against whatever value it had before, not a
		// fixed value.
		boolean auto = SettingPreferences.isWifiAutoDownload(host.app());
		view(R.id.setting_auto_loading_item).performClick();
		assertEquals(!auto, SettingPreferences.isWifiAutoDownload(host.app()));
	}

	@Test
	public void wifiPasswordIsCheckedAndChangedOnRecorder() {
		openSettings(true);
		tap(R.id.setting_wifi_pwd_item);
		assertTrue(page() instanceof WifiPasswordFragment);
		// Three invalid cases are tried in turn: a wrong old password, a confirmation that
		// differs, and a new password that fails the rule. None of them may send 41009.
		type(R.id.wifi_old_pwd, "00000000");
		type(R.id.wifi_new_pwd, "newpass_99");
		type(R.id.wifi_confirm_pwd, "newpass_99");
		tap(R.id.head_right_tv);
		assertEquals(string(R.string.wifi_oldwifi_error), topToast());
		type(R.id.wifi_old_pwd, "12345678");
		type(R.id.wifi_confirm_pwd, "newpass_98");
		tap(R.id.head_right_tv);
		assertEquals(string(R.string.wifi_not_equal), topToast());
		type(R.id.wifi_new_pwd, "short");
		type(R.id.wifi_confirm_pwd, "short");
		tap(R.id.head_right_tv);
		assertEquals(string(R.string.wifi_new_password) + string(R.string.wifi_wrong_regx), topToast());
		assertNoneSent(41009);

		type(R.id.wifi_new_pwd, "newpass_99");
		type(R.id.wifi_confirm_pwd, "newpass_99");
		tap(R.id.head_right_tv);
		// The recorder holds the new password right after the tap. The success toast, the return
		// to the main page and the saved password are checked only after 5 s.
		assertEquals("newpass_99", UNIOCtrlDefs.toText(recorder().wifiPsd));
		host.run(5000);
		assertEquals(string(R.string.setting_wifi_password_success), topToast());
		assertTrue(page() instanceof SettingMainFragment);
		assertEquals("newpass_99", value(R.id.setting_wifi_pwd_item));
		assertEquals("newpass_99", DeviceInfoPrefs.getPassword(host.app()));
		assertFalse(WifiPasswordFragment.wifiSettingPending);
	}

	@Test
	public void recorderSettingsReachRecorderAndFactoryResetEnds() {
		openSettings(true);
		tap(R.id.setting_recorder_item);
		assertTrue(page() instanceof SettingRecorderFragment);
		assertEquals(View.GONE, main.findViewById(R.id.bottom_tab_container).getVisibility());
		// The index given to pick is what lands in the recorder's config field. For example,
		// pick(1) on resolution gives record_quality 1, shown as "720P", and pick(2) on duration
		// gives 2, shown as "5 minutes". Tapping the watermark and related rows turns both fields
		// to 0.
		assertEquals("1080P", value(R.id.setting_recorder_resolution_item));
		tap(R.id.setting_recorder_resolution_item);
		pick(1);
		assertEquals(string(R.string.set_success), toast());
		tap(R.id.setting_recorder_durtion_item);
		pick(2);
		tap(R.id.setting_recorder_white_balance_item);
		pick(3);
		tap(R.id.setting_recorder_exposure_item);
		pick(4);
		tap(R.id.setting_recorder_watermark_item);
		tap(R.id.setting_recorder_related_item);
		UNIOCtrlDefs.AW_cdr_net_config_cdr config = recorder();
		assertEquals(1, config.record_quality);
		assertEquals(2, config.record_duration);
		assertEquals(3, config.white_balance);
		assertEquals(4, config.exposure);
		assertEquals(0, config.watermark);
		assertEquals(0, config.shotRecord);
		assertEquals(0, CCGlobal.device.getWatermark());
		assertEquals(0, CCGlobal.device.getShort_record());
		assertEquals("720P", value(R.id.setting_recorder_resolution_item));
		assertEquals("5 minutes", value(R.id.setting_recorder_durtion_item));
		assertEquals(string(R.string.set_success), toast());

		// The saved password is changed first so the test can see the reset restore "12345678".
		// resetting is true right after confirm with record_quality back at 0, and false after 5
		// s.
		DeviceInfoPrefs.setWifiPassword(host.app(), "changed_1");
		tap(R.id.setting_recorder_factory_item);
		confirm();
		assertEquals(1, received(41044).size());
		assertTrue(SettingRecorderFragment.resetting);
		assertEquals(0, recorder().record_quality);
		host.run(5000);
		assertFalse(SettingRecorderFragment.resetting);
		assertEquals("12345678", DeviceInfoPrefs.getPassword(host.app()));
		// Going back from the recorder page shows the bottom tabs again.
		tap(R.id.head_left_button);
		assertTrue(page() instanceof SettingMainFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_tab_container).getVisibility());
	}

	@Test
	public void recorderSettingsFromRecorderTab() {
		openSettings(true);
		// Tab 1 is the recorder tab. Its settings page is the last non-hidden
		// SettingRecorderFragment among the recorder tab's children, not the one on the settings
		// tab.
		tab(1);
		main.findViewById(R.id.video_setting).performClick();
		host.run(500);
		RecorderFragment recorderTab = null;
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			recorderTab = fragment instanceof RecorderFragment ? (RecorderFragment) fragment : recorderTab;
		}
		View page = null;
		for (Fragment fragment : recorderTab.getChildFragmentManager().getFragments()) {
			page = fragment instanceof SettingRecorderFragment && !fragment.isHidden() ? fragment.getView() : page;
		}
		page.findViewById(R.id.setting_recorder_watermark_item).performClick();
		host.run(500);
		assertEquals(0, recorder().watermark);
		assertEquals(0, CCGlobal.device.getWatermark());
		assertEquals(string(R.string.set_success), toast());

		// The same page on the settings tab then shows and changes the same value.
		tab(4);
		tap(R.id.setting_recorder_item);
		// The settings tab's toggle reads unchecked, matching the 0 written from the recorder tab,
		// and one tap sets 1 on both the recorder and the app.
		assertFalse(((SettingItemView) view(R.id.setting_recorder_watermark_item)).isToggleChecked());
		tap(R.id.setting_recorder_watermark_item);
		assertEquals(1, recorder().watermark);
		assertEquals(1, CCGlobal.device.getWatermark());
	}

	@Test
	public void safetySettingsReachRecorderAndVideoPageOpens() {
		openSettings(true);
		tap(R.id.setting_safety_item);
		assertTrue(page() instanceof SafetySettingFragment);
		// The pick index is again stored as is: 1, 2 and 3 go to the three safety fields, and 3
		// shows as "High" for collision warning.
		tap(R.id.setting_safety_avatar_item);
		pick(1);
		tap(R.id.setting_safety_gravity_item);
		pick(2);
		tap(R.id.setting_safety_collision_warning_item);
		pick(3);
		assertEquals(string(R.string.set_success), toast());
		UNIOCtrlDefs.AW_cdr_net_config_cdr config = recorder();
		assertEquals(1, config.smart_detect);
		assertEquals(2, config.impact_sensitivity);
		assertEquals(3, config.frontcar_crash_sensitivity);
		assertEquals("High", value(R.id.setting_safety_collision_warning_item));

		view(R.id.setting_safety_video_play_item).performClick();
		assertWebPage(nextStarted(), R.string.setting_safety_video, "http://192.168.100.1:80");
	}

	@Test
	public void storageShowsCardFormatsItAndClearsCache() throws Exception {
		// A 3 MB card file and a 2 KB cache file give known sizes: available card space must read
		// total minus 3 MB, and the cache row must not read zero.
		cardFile("video/front.mp4", 3 * 1024 * 1024);
		File cached = new File(host.app().getCacheDir(), "page.cache");
		java.nio.file.Files.write(cached.toPath(), new byte[2048]);
		openSettings(true);
		tap(R.id.setting_storage_item);
		host.run(500);
		assertTrue(page() instanceof StorageSettingFragment);
		int total = UNTool.CARD_TOTAL_MB;
		assertEquals(host.app().getString(R.string.setting_storage_sd_total, CCGlobal.getFileSizeInM2G(total)),
				text(R.id.sd_storage_total_text));
		assertEquals(host.app().getString(R.string.setting_storage_avail, CCGlobal.getFileSizeInM2G(total - 3)),
				text(R.id.sd_storage_avail_text));
		assertFalse(text(R.id.phone_storage_total_text).isEmpty());
		assertFalse(text(R.id.phone_storage_avail_text).isEmpty());
		assertNotEquals(FileUtils.formatSize(0), value(R.id.cache_item_view));

		tap(R.id.setting_storage_format_item);
		confirm();
		// Confirming format empties the card directory at once. After 1 s the dialog is gone and
		// remain equals total.
		assertEquals(0, UNTool.getCardDir().listFiles().length);
		host.run(1000);
		assertFalse(dialogShown());
		assertEquals(CCGlobal.device.getTotal(), CCGlobal.device.getRemain());

		tap(R.id.cache_item_view);
		host.run(1000);
		// Tapping the cache row must delete the cache file and show the cleared toast.
		assertFalse(cached.exists());
		assertEquals(string(R.string.setting_storage_clear_cache_success), topToast());
	}

	@Test
	public void formatEndsWhenRecorderConnectedAfterStorageOpened() {
		// The storage page is opened while the recorder tab is still connecting to the (not recording) recorder.
		UNTool.pressRecordButton(false);
		wifi(RECORDER_SSID);
		host.launch();
		main = (FragmentActivity) host.run(5000);
		tab(1);
		tab(4);
		// settings is set by hand here because this test does not go through openSettings.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			settings = fragment instanceof SettingContentFragment ? (SettingContentFragment) fragment : settings;
		}
		tap(R.id.setting_storage_item);
		// The 4 s on the storage page lets the connection finish. Format must then send 40991
		// exactly once and close its dialog.
		host.run(4000);
		tap(R.id.setting_storage_format_item);
		confirm();
		host.run(1500);
		assertEquals(1, received(40991).size());
		assertFalse("format dialog closed", dialogShown());
	}

	@Test
	public void aboutShowsVersionAndOpensLinks() {
		// The page is opened with false, and the version shown is the 1.0.3 that tearDown
		// restores.
		openSettings(false);
		tap(R.id.setting_about_item);
		assertEquals("1.0.3", text(R.id.about_app_version));
		view(R.id.about_web_site).performClick();
		assertWebPage(nextStarted(), R.string.setting_about_official_website,
				"http://" + string(R.string.setting_about_official_website_value));
		view(R.id.about_ServiceTel).performClick();
		// The service row starts a dial intent carrying a tel: URI, not a call.
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + string(R.string.setting_about_ServiceTel_value), dial.getDataString());
	}

	@Test
	public void offlineRecorderPagesRefuse() {
		openSettings(false);
		// Without the recorder the password row is empty. After logout, the user row opens login
		// with "from" set to 1.
		assertEquals("", value(R.id.setting_wifi_pwd_item));
		UserSession.logout(host.app());
		view(R.id.click_userCenter).performClick();
		Intent login = nextStarted();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("from", 0));
		// Offline, the recorder pages refuse: the password and format rows show the offline toast,
		// the recorder row stays on the main page, and storage shows 0.00GB available. No command
		// may reach the recorder.
		tap(R.id.setting_wifi_pwd_item);
		assertEquals(string(R.string.device_offline), topToast());
		tap(R.id.setting_recorder_item);
		assertTrue(page() instanceof SettingMainFragment);
		tap(R.id.setting_storage_item);
		assertEquals(host.app().getString(R.string.setting_storage_avail, "0.00GB"), text(R.id.sd_storage_avail_text));
		tap(R.id.setting_storage_format_item);
		assertEquals(string(R.string.device_offline), topToast());
		assertTrue(UNTool.getInstance().getReceived().isEmpty());
	}

	@Test
	public void refusedSettingAndFormatAreShownAsFailures() throws Exception {
		File video = cardFile("video/kept.mp4", 1024);
		openSettings(true);
		// With refusal set, the watermark tap fails and both the recorder and the app keep 1.
		UNTool.setRefusal(-1);
		tap(R.id.setting_recorder_item);
		tap(R.id.setting_recorder_watermark_item);
		assertEquals(string(R.string.set_fail), toast());
		assertEquals(1, recorder().watermark);
		assertEquals(1, CCGlobal.device.getWatermark());
		tap(R.id.head_left_button);

		tap(R.id.setting_storage_item);
		long remain = CCGlobal.device.getRemain();
		// A refused format leaves the card file in place, still closes the dialog and keeps remain
		// unchanged.
		tap(R.id.setting_storage_format_item);
		confirm();
		host.run(1000);
		assertTrue(video.exists());
		assertFalse("format dialog closed", dialogShown());
		assertEquals(remain, CCGlobal.device.getRemain());
	}
}
