package com.torneren.V3.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.R;
import com.torneren.V3.TornerenWebActivity;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.widget.SettingItemView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Steps of the settings tab tests, as a user takes them: the app is started on the recorder's Wi-Fi (or on another
 * network), the recorder tab connects to the stand-in recorder, and the settings tab's pages are tapped.
 */
public abstract class SettingTabHost {

	/**
	 * This network name makes openSettings reach the recorder. "HomeWifi" leaves the app without
	 * it.
	 */
	public static final String RECORDER_SSID = "TORNEREN_X1";

	protected final AppHost host = new AppHost();
	protected StandInServer server;
	protected FragmentActivity main;
	protected SettingContentFragment settings;

	@Before
	public void setUp() {
		// Each test starts the server with no failure code and a saved login whose nickname,
		// "Driver", the home page shows.
		server = StandInServer.start();
		server.failCode = null;
		UserSession.saveLogin(host.app(), JSON.parseObject(
				"{\"code\":0,\"data\":{\"uin\":\"10001\",\"nick\":\"Driver\",\"phone\":\"13800138000\"}}",
				HttpResult.class));
	}

	/** The phone's Wi-Fi joins the named network. */
	protected void wifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// A completed supplicant state makes the shadow report a finished association, not just a
		// name.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) host.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Starts the app. With a recorder, the phone is on its Wi-Fi, the recorder tab connects, and recording is
	 * stopped there (the settings refuse changes while recording). Then the settings tab is opened.
	 */
	protected void openSettings(boolean recorder) {
		wifi(recorder ? RECORDER_SSID : "HomeWifi");
		host.launch();
		main = (FragmentActivity) host.run(5000);
		if (recorder) {
			tab(1);
			host.run(4000);
			// The recorder tab gets 4 s to connect before recording is stopped.
			assertTrue("recorder connected", CCGlobal.isInitDevice && !CCGlobal.isOffLineMode);
			main.findViewById(R.id.video_por_record).performClick();
			host.run(500);
			// The record button toggles, so this proves the tap left recording stopped rather than
			// started.
			assertEquals(0, UNTool.getInstance().getConfig().record_switch);
		}
		tab(4);
		// JUnit makes a new instance per test, so settings is null until found. If none matches,
		// the assertion below fails.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SettingContentFragment) {
				settings = (SettingContentFragment) fragment;
			}
		}
		assertNotNull(settings);
	}

	/**
	 * Child index of the bottom RadioGroup. The tests use 1 for the recorder tab and 4 for
	 * settings.
	 */
	protected void tab(int index) {
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(index).performClick();
		host.run(300);
	}

	/** The settings page now shown. */
	protected Fragment page() {
		// Pages behind the current one may stay added but hidden, so only a visible page counts.
		// The first in list order is returned.
		for (Fragment fragment : settings.getChildFragmentManager().getFragments()) {
			if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
				return fragment;
			}
		}
		throw new AssertionError("no settings page shown");
	}

	protected <T extends View> T view(int id) {
		T view = page().getView().findViewById(id);
		assertNotNull(view);
		return view;
	}

	protected void tap(int id) {
		view(id).performClick();
		// Each tap waits 500 ms, so its toasts, dialogs and recorder replies have arrived before
		// the next step.
		host.run(500);
	}

	protected String value(int id) {
		return ((SettingItemView) view(id)).getSettingItemValue();
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Only the text is set. Nothing is submitted until the confirm button is tapped.
	 */
	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	protected Dialog dialog() {
		// The latest dialog may already be dismissed. dialog() then fails, while dialogShown()
		// returns false.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	protected boolean dialogShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	/** Picks a row of the option list now shown. */
	protected void pick(int position) {
		ListView list = dialog().findViewById(R.id.por_set_list);
		// No row view is passed. The position also serves as the row id.
		list.performItemClick(null, position, position);
		host.run(500);
	}

	protected void confirm() {
		dialog().findViewById(R.id.dialog_button_confirm).performClick();
		host.run(500);
	}

	/** Runs the main looper (and background threads) without starting the activities asked for. */
	protected void idle(long millis) {
		// 100 ms steps each pause 20 ms of real time for background threads, so 1000 ms idles 10
		// steps and waits 200 ms.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AppHost.pauseRealTime(20);
		}
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id) {
		return host.app().getString(id);
	}

	/** The commands of the given type the recorder received. */
	protected static List<IOCtrlMessage> received(int type) {
		// Keeps the recorder's received order, filtered to one type.
		List<IOCtrlMessage> list = new ArrayList<>();
		for (IOCtrlMessage message : UNTool.getInstance().getReceived()) {
			if (message.getIOCTRLType() == type) {
				list.add(message);
			}
		}
		return list;
	}

	protected static UNIOCtrlDefs.AW_cdr_net_config_cdr recorder() {
		return UNTool.getInstance().getConfig();
	}

	protected Intent nextStarted() {
		return shadowOf(host.app()).getNextStartedActivity();
	}

	protected static File cardFile(String name, int bytes) throws Exception {
		File file = new File(UNTool.getCardDir(), name);
		// Missing folders are created. The file is zero-filled to the given size.
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), new byte[bytes]);
		return file;
	}

	protected void assertWebPage(Intent intent, int title, String url) {
		assertNotNull(intent);
		assertEquals(TornerenWebActivity.class.getName(), intent.getComponent().getClassName());
		// The title is a string resource id, read with 0 as default.
		assertEquals(title, intent.getIntExtra("TornerenWebActivity.web.title", 0));
		assertEquals(url, intent.getStringExtra("TornerenWebActivity.web.url"));
	}

	protected static void assertNoneSent(int type) {
		assertTrue(received(type).isEmpty());
	}
}
