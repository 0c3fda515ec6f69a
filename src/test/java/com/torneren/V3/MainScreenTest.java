/*
 * Drives the real main activity under Robolectric and checks its behaviour through side effects:
 * the shown fragment, toasts, dialogs, broadcasts, the requested orientation, UNTool's state and
 * received messages, and whether the process was killed. setUp starts StandInServer, puts the
 * phone on an ordinary Wi-Fi named HomeNet, adds an accelerometer and saves a login, so every test
 * starts logged in and offline. Tests reach their states through the helpers at the bottom. main()
 * launches the app, connected() first switches to the recorder's Wi-Fi, and tab, back, tilt and
 * rotate feed input, each ending by draining the main looper.
 */
package com.torneren.V3;

import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.host.PhoneWifi;
import com.torneren.V3.media.MediaFileContentFragment;
import com.torneren.V3.model.X1File;
import com.torneren.V3.recorder.RecorderFragment;
import com.torneren.V3.recorder.RecorderShowFragment;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.setting.SettingContentFragment;
import com.torneren.V3.social.SocialFeedFragment;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.MediaOpener;
import com.torneren.V3.widget.TopToast;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The main screen: tabs, back key, exit, Home key, rotation, Wi-Fi change and device messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/**
	 * One AppHost per test. It launches the app, gives the app context, and gives the current
	 * activity controller used for pause, stop and resume.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void setUp() {
		StandInServer.start();
		// Set before launch because the SSID decides whether the app starts offline or on the
		// recorder. HomeNet is not the recorder's network.
		phoneOnWifi("HomeNet");
		// the phone's accelerometer, read by the main screen's rotation listener
		SensorManager sensors = (SensorManager) host.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Saving a login also rebuilds the request headers, so the app's requests carry this user
		// from the first launch.
		UserSession.saveLogin(host.app(), JSON.parseObject(
				"{\"code\":0,\"data\":{\"uin\":\"10001\",\"nick\":\"Driver\",\"phone\":\"13800138000\"}}",
				HttpResult.class));
	}

	@After
	public void tearDown() {
		// TopToast is static, so it is hidden here to keep one test's message out of the next
		// test's topToast() check.
		TopToast.hide();
	}

	@Test
	public void tabsSwitchAndReportEachTab() {
		V3MainActivity main = main();
		Class<?>[] tabs = { RecorderFragment.class, MediaFileContentFragment.class, MediaFileContentFragment.class,
				SettingContentFragment.class, SocialFeedFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			// Clicks buttons 1, 2, 3, 4 and then 0, because (i + 1) % 5 wraps the last step. So
			// button 0 is the social tab, and buttons 2 and 3 both show MediaFileContentFragment.
			assertEquals(tabs[i], tab(main, (i + 1) % 5).getClass());
		}
		List<String> tabEvents = new ArrayList<>();
		for (String event : MobclickAgent.getEvents()) {
			if (event.startsWith("click_main_tab_event:")) {
				tabEvents.add(event.substring(event.indexOf(':') + 1));
			}
		}
		// Only the last six events are compared. The first expected Social comes before the five
		// clicks, so it must come from the launch; the clicks follow in click order.
		assertEquals(java.util.Arrays.asList("Social", "Recorder", "Videos", "Photos", "More", "Social"),
				tabEvents.subList(tabEvents.size() - 6, tabEvents.size()));
	}

	@Test
	public void backLeavesSubPagesInOrder() throws IOException {
		// A file named in the yyyyMMdd form, so the photo tab has an item to list and select.
		File photo = new File(CCGlobal.PHOTO_DIR, "20170601120000.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		}
		V3MainActivity main = main();
		View bar = main.findViewById(R.id.bottom_tab_container);

		// recorder tab, offline: the offline panel's retry opens the Wi-Fi page; back returns
		RecorderFragment recorder = (RecorderFragment) tab(main, 1);
		// The retry target sits inside the video area's empty layout, hence the two lookups.
		recorder.getView().findViewById(R.id.video_parentview_bg).findViewById(R.id.layout_empty).performClick();
		host.run(500);
		assertFalse(recorder.isOnRecordPage());
		// The bottom tab bar is hidden while a sub-page is open and shown again once back returns
		// to the tab's root.
		assertEquals(View.GONE, bar.getVisibility());
		back(main);
		assertTrue(recorder.isOnRecordPage());
		assertEquals(View.VISIBLE, bar.getVisibility());

		// photo tab: "select" enters select mode; back leaves it
		MediaFileContentFragment photos = (MediaFileContentFragment) tab(main, 3);
		photos.getView().findViewById(R.id.head_right_tv).performClick();
		host.run(300);
		assertTrue(photos.isSelectMode());
		back(main);
		assertFalse(photos.isSelectMode());

		// settings tab: "About" opens a page; back returns to the settings list
		SettingContentFragment settings = (SettingContentFragment) tab(main, 4);
		settings.getView().findViewById(R.id.setting_about_item).performClick();
		host.run(500);
		assertFalse(settings.isPageStackEmpty());
		back(main);
		host.run(500);
		assertTrue(settings.isPageStackEmpty());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Backs that leave sub-pages never count toward exit: after three backs the process is
		// still alive.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void doubleBackExitsOfflineByEndingTheProcess() {
		V3MainActivity main = main();
		back(main);
		// On a tab root, the first back only warns. Offline, the warning talks about exiting.
		assertEquals("Press back again to exit", topToast());
		// The second-press window is shorter than 1600 ms, so the next back counts as a first
		// press again.
		host.run(1600); // too late: the count starts again
		back(main);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		back(main);
		// Two backs inside the window kill the process rather than finish the activity. The
		// recorded kills are cleared so later tests start clean.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void doubleBackOnlineTellsTheRecorderAndGoesHome() {
		V3MainActivity main = connected();
		back(main);
		assertEquals("Press back again to return to the home screen", topToast());
		back(main);
		// Online, the second back sets UNTool's app state to 0 and then starts the home screen.
		// The home-key test shows the state returning to 1 after a restart.
		assertEquals(0, UNTool.getInstance().getAppState());
		Intent home = shadowOf(host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void homeKeyTellsTheRecorderAndComingBackReconnects() {
		connected();
		// A Home press arrives as the broadcast HomeListener watches, with the reason homekey.
		host.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertEquals(0, UNTool.getInstance().getAppState());
		host.current().pause().stop();
		// Messages recorded before the restart are counted, so only those sent on return are
		// checked.
		int sent = UNTool.getInstance().getReceived().size();
		host.current().restart().resume();
		idle();
		assertEquals(1, UNTool.getInstance().getAppState());
		List<Integer> types = new ArrayList<>();
		for (IOCtrlMessage msg : UNTool.getInstance().getReceived().subList(sent, UNTool.getInstance().getReceived().size())) {
			types.add(msg.getIOCTRLType());
		}
		// Returning must send a message of type 41012 among those recorded after the restart.
		assertTrue("the live view asks for the settings again: " + types, types.contains(41012));
	}

	@Test
	public void rotatingTheRecorderTabGoesFullScreenAndBackReturnsToPortrait() {
		V3MainActivity main = connected();
		View bar = main.findViewById(R.id.bottom_tab_container);
		// Gravity along x with none along y means the phone is on its side. The app requests
		// landscape, but the screen only turns once rotate() applies the configuration.
		tilt(9.8f, 0f); // phone turned on its side (270 degrees)
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		rotate("land");
		assertEquals(View.GONE, bar.getVisibility());
		// A static flag on RecorderShowFragment that tracks which layout is shown.
		assertFalse(RecorderShowFragment.portrait);

		// Back in full screen returns to portrait instead of counting toward exit: no kill, no
		// finish and no home-screen start.
		back(main);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		rotate("port");
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(RecorderShowFragment.portrait);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(main.isFinishing());
		assertEquals(null, shadowOf(host.app()).getNextStartedActivity());
	}

	@Test
	public void leavingTheRecorderWifiResetsAndAsksToRestart() {
		connected();
		// Back to HomeNet while connected. The connectivity broadcast is what makes the app notice
		// that it left the recorder's network.
		phoneOnWifi("HomeNet");
		host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(CCGlobal.isInitDevice);
		assertTrue(CCGlobal.isOffLineMode);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(AppHost.texts(dialog.getWindow().getDecorView())
				.contains("The Wi-Fi network has changed. Please restart the app."));
		// The restart dialog's confirm button only closes the dialog.
		dialog.findViewById(R.id.midtips_confirm).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deviceMessagesReachTheTabsAndTheViewers() {
		connected();
		assertEquals(1, CCGlobal.device.getRecord_switch());
		UNTool.setCardIn(false); // the recorder reports 41069: card removed
		idle();
		IOCtrlReturnMsg relayed = null;
		// The activity relays each device message as an ACTION_TURN_MSG broadcast carrying the
		// message under EXTRA_IOCTRL_MSG. The last such broadcast is kept.
		for (Intent intent : shadowOf(host.app()).getBroadcastIntents()) {
			if (V3MainActivity.ACTION_TURN_MSG.equals(intent.getAction())) {
				relayed = (IOCtrlReturnMsg) intent.getSerializableExtra(V3MainActivity.EXTRA_IOCTRL_MSG);
			}
		}
		assertNotNull(relayed);
		assertEquals(41069, relayed.getIOCTRLType());
		// Record switch went from 1 at connect to 0, so the recorder tab handled the relayed
		// message.
		assertEquals(0, CCGlobal.device.getRecord_switch()); // the recorder tab took it
		assertEquals("TF card removed", topToast());
	}

	@Test
	public void wifiWatchIsHeldWhileTheScreenIsShownAndLowMemoryLetsItGoOnce() {
		V3MainActivity main = main();
		// Counts the receivers registered for ACTION_RESET_RECORDER: one after launch, none after
		// pause, one again after resume.
		assertEquals(1, wifiWatches());
		host.current().pause();
		assertEquals(0, wifiWatches());
		host.current().resume();
		assertEquals(1, wifiWatches());
		// Two low-memory calls in a row must not throw, and the pause after them still ends with
		// no receiver left.
		main.onLowMemory();
		main.onLowMemory();
		host.current().pause();
		assertEquals(0, wifiWatches());
	}

	@Test
	public void shareWaitingForANetworkEndsWhenBackCancelsIt() throws IOException {
		V3MainActivity main = connected();
		File photo = new File(CCGlobal.PHOTO_DIR, "20170601120000.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 8x8 JPEG, so the share window has an image it can decode.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MediaOpener.open(main, main.findViewById(R.id.bottom_tab_container), new X1File(photo));
		// MediaOpener keeps its window in a private static field, which is read by reflection to
		// reach the share buttons.
		PopupWindow window = ReflectionHelpers.getStaticField(MediaOpener.class, "shareWindow");
		window.getContentView().findViewById(R.id.wechat).performClick();
		// The phone leaves the recorder's Wi-Fi with no other network to join, so the share has to
		// wait.
		PhoneWifi wifi = new PhoneWifi(host.app()).noNetwork(); // off the recorder's Wi-Fi, no other network
		// Confirming this dialog starts the wait. After 3000 ms the latest dialog is the waiting
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
		host.run(3000);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		// Back cancels the wait. A network that appears afterwards must not resume the share, so
		// no "Shared to" toast appears. String.valueOf covers a null toast.
		waiting.onBackPressed();
		assertFalse(waiting.isShowing());
		wifi.joined("HomeNet");
		host.run(2000);
		assertFalse(String.valueOf(topToast()).startsWith("Shared to"));
	}

	/* ------------------------------------------------------------------ */

	private int wifiWatches() {
		// Robolectric's list of receivers that match the intent, so its size is how many Wi-Fi
		// watches are registered right now.
		return shadowOf(host.app()).getReceiversForIntent(new Intent(V3MainActivity.ACTION_RESET_RECORDER)).size();
	}

	private V3MainActivity main() {
		host.launch();
		// 5000 ms lets the splash screen finish, so the activity returned is the main screen.
		return (V3MainActivity) host.run(5000);
	}

	/** The phone on the recorder's Wi-Fi: the splash finds it, the recorder tab connects. */
	private V3MainActivity connected() {
		phoneOnWifi("TORNEREN_X1");
		V3MainActivity main = main();
		// The recorder tab is what connects, so it is opened and given 3000 ms before the
		// connection is asserted.
		tab(main, 1);
		host.run(3000);
		assertTrue(CCGlobal.isInitDevice);
		assertFalse(CCGlobal.isOffLineMode);
		return main;
	}

	private void phoneOnWifi(String ssid) {
		// Sets the SSID on the WifiInfo that WifiHelper returns, which the app reads when it
		// checks which network the phone is on.
		shadowOf(WifiHelper.getInstance(host.app()).getConnectionInfo()).setSSID(ssid);
	}

	private Fragment tab(V3MainActivity main, int index) {
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(index).performClick();
		host.run(300);
		return visibleTab(main);
	}

	private static Fragment visibleTab(V3MainActivity main) {
		// Tabs not on screen are hidden, so the first added fragment that is not hidden is the
		// shown tab. Null means no tab is shown.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
				return fragment;
			}
		}
		return null;
	}

	private void back(V3MainActivity main) {
		// A full press, key down then key up, as the system delivers it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void tilt(float x, float y) {
		SensorManager sensors = (SensorManager) host.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, 0f }).build());
		idle();
	}

	/** What the phone does after the app asks for an orientation: the screen turns. */
	private void rotate(String orientation) {
		// A qualifier starting with "+" is added to the current ones, so only the orientation
		// changes.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		host.current().configurationChange(host.app().getResources().getConfiguration());
		idle();
	}

	private static void idle() {
		// Runs every task already queued on the main looper, so broadcasts and posted work from
		// the previous step take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
