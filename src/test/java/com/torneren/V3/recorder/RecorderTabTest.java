/*
 * Drives the main screen's recorder tab under Robolectric against the recorder behind UNTool and
 * the phone Wi-Fi modelled by PhoneWifi, asserting both the UI and the commands the recorder
 * received. setUp starts StandInServer and saves a logged-in session. Each test then sets the
 * networks and recorder state, calls openRecorderTab or connect, and advances time through run,
 * which steps the phone's Wi-Fi and the app together in 100 ms slices. Commands are compared as
 * strings built by received(): a type number, optionally followed by '=' and a set value. tearDown
 * deletes the test's card files and resets UNTool, which tests change through static calls.
 */
package com.torneren.V3.recorder;

import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSON;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.AppConfig;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.host.PhoneWifi;
import com.torneren.V3.media.view.ShowPhotosActivity;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.provider.dao.ManufacturerVersionDao;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.recorder.wifi.WifiSelectFragment;
import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.setting.SettingRecorderFragment;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.widget.dialog.PwdInputDialog;
import com.torneren.V3.widget.dialog.VideoLanOptDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The recorder tab of the main screen against the stand-in recorder (UNTool) and the host's Wi-Fi (PhoneWifi). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderTabTest {

	/**
	 * This clip is put on the card before connecting and is expected under CCGlobal.WONDERFUL_DIR
	 * with the same name.
	 */
	private static final String WON_CLIP = "20170601110000_WON.mp4";

	private final AppHost host = new AppHost();
	/**
	 * phone wraps the same application object that host runs, so Wi-Fi changes made through it are
	 * what the app sees.
	 */
	private final PhoneWifi phone = new PhoneWifi(host.app());
	/**
	 * Each file a test writes into UNTool's card directory is added here so tearDown can delete it
	 * after the test.
	 */
	private final List<File> cardFiles = new ArrayList<>();
	/**
	 * main and show are set by openRecorderTab and are null before it, so view(), recorderTab()
	 * and tap() need it to have run first.
	 */
	private FragmentActivity main;
	private RecorderShowFragment show;

	@Before
	public void setUp() throws Exception {
		// The server is started before any activity launches. The saved login lets launching reach
		// the main screen, which openRecorderTab asserts is V3MainActivity.
		StandInServer.start();
		UserSession.saveLogin(host.app(), JSON.parseObject(
				"{\"code\":0,\"data\":{\"uin\":\"10001\",\"nick\":\"Driver\",\"phone\":\"13800138000\"}}",
				HttpResult.class));
	}

	@After
	public void tearDown() {
		for (File file : cardFiles) {
			file.delete();
		}
		// Called after every test because the tests change UNTool through its static setters, such
		// as setDeviceOn, setCardIn and setRefusal.
		UNTool.reset();
	}

	/** Logs in from the launcher to the main screen and opens the recorder tab. */
	private void openRecorderTab() {
		host.launch();
		// run returns the host's current activity after 5 s, which must by then be the main
		// screen.
		main = (FragmentActivity) run(5000);
		assertTrue(main instanceof V3MainActivity);
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(1).performClick();
		run(300);
		// The last RecorderShowFragment among the tab's children is kept. If there is none, the
		// assertion below fails the test.
		for (Fragment fragment : recorderTab().getChildFragmentManager().getFragments()) {
			if (fragment instanceof RecorderShowFragment) {
				show = (RecorderShowFragment) fragment;
			}
		}
		assertNotNull(show);
	}

	/** The phone is on the recorder's Wi-Fi; the tab connects to the recorder. */
	private void connect() {
		// The phone has already joined the recorder's network before the tab opens, so no Wi-Fi
		// page is involved. The extra 3 s gives the session and live stream time to start.
		phone.inRange(PhoneWifi.RECORDER_SSID, null).joined(PhoneWifi.RECORDER_SSID);
		openRecorderTab();
		run(3000);
		assertTrue(UNTool.getInstance().getSessionId() != 0);
		assertTrue(UNTool.getInstance().isStreaming());
	}

	private RecorderFragment recorderTab() {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof RecorderFragment) {
				return (RecorderFragment) fragment;
			}
		}
		// Throws instead of returning null so that a missing tab fails at the lookup itself.
		throw new AssertionError("no recorder tab");
	}

	/** Runs the app for that long while the phone's Wi-Fi does its part. */
	private Activity run(long millis) {
		// Each 100 ms slice first calls phone.follow so the phone can act on what the app asked of
		// its Wi-Fi. The loop rounds up to whole slices: a millis of 250 runs slices at t = 0, 100
		// and 200, so 300 ms in total.
		for (long t = 0; t < millis; t += 100) {
			phone.follow();
			host.run(100);
		}
		return host.activity();
	}

	private View view(int id) {
		// Ids are resolved inside the RecorderShowFragment's view, not the whole activity.
		return show.getView().findViewById(id);
	}

	private void tap(int id) {
		// performClick must report that a listener handled the click. The 300 ms run lets the app
		// process the result before the caller asserts.
		assertTrue(view(id).performClick());
		run(300);
	}

	private String text(int res) {
		return host.app().getString(res);
	}

	/** Types of the commands the recorder received, with the set value where the command carries one. */
	private static List<String> received() {
		List<String> list = new ArrayList<>();
		for (IOCtrlMessage msg : UNTool.getInstance().getReceived()) {
			// A message whose size equals AW_cdr_set_cmd's total size is decoded as a set command
			// and its value appended, giving entries like "41018=0". Any other message is its type
			// alone, like "41014".
			list.add(msg.getIOCTRLType() + (msg.getSize() == UNIOCtrlDefs.AW_cdr_set_cmd.getTotalSize()
					? "=" + new UNIOCtrlDefs.AW_cdr_set_cmd(msg.getData()).value : ""));
		}
		return list;
	}

	private void assertOffline(String toast) throws Exception {
		// Offline means the background cover and the empty layout are both visible, the global
		// offline flag is set, and the given text is the top toast.
		assertEquals(View.VISIBLE, view(R.id.video_parentview_bg).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layout_empty).getVisibility());
		assertTrue(CCGlobal.isOffLineMode);
		assertEquals(toast, topToast());
	}

	private File cardFile(String name, int size) throws Exception {
		// Any subdirectories in name are created. The file is filled with size zero bytes and then
		// recorded for deletion.
		File file = new File(UNTool.getCardDir(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		cardFiles.add(file);
		return file;
	}

	@Test
	public void joinsSavedRecorderWifiAndOpensTheSession() throws Exception {
		// The SSID and password are saved beforehand. noNetwork starts the phone with no
		// connection, so joining the recorder's network is left to the app once that network comes
		// in range.
		DeviceInfoPrefs.saveSsid(host.app(), PhoneWifi.RECORDER_SSID);
		DeviceInfoPrefs.setWifiPassword(host.app(), "12345678");
		phone.noNetwork();
		openRecorderTab();
		// the recorder is switched on: its Wi-Fi comes in range and the phone joins the network the app enabled
		phone.inRange(PhoneWifi.RECORDER_SSID, null);
		run(4000);

		UNTool recorder = UNTool.getInstance();
		assertTrue(recorder.getSessionId() != 0);
		assertFalse(CCGlobal.isOffLineMode);
		assertTrue(CCGlobal.isInitDevice);
		// Only the presence of these entries is checked, not their order or count.
		assertTrue(received().containsAll(java.util.Arrays.asList("41022=1", "41012", "41002=1")));
		assertTrue(received().contains("40977"));
		// The recorder's clock must begin with today's date in yyyy-MM-dd form, so the app set the
		// clock during the connection.
		assertTrue(recorder.getClock().startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
		assertEquals(1, recorder.getAppState());
		assertEquals("SN20170601000001", DeviceInfoPrefs.getSnCode(host.app()));
		// The OTA version is the model and version joined by a dash, matching the X1 / V1.0.0 row
		// looked for in ManufacturerVersionDao below.
		assertEquals("X1-V1.0.0", DeviceInfoPrefs.getOtaVersion(host.app()));
		assertEquals(PhoneWifi.RECORDER_SSID, DeviceInfoPrefs.getWifiSsid(host.app()));
		assertEquals("12345678", DeviceInfoPrefs.getPassword(host.app()));
		assertEquals(UNTool.CARD_TOTAL_MB, CCGlobal.device.getTotal());
		assertEquals("X1-V1.0.0", CCGlobal.device.getOtaVersion());
		boolean versionRecorded = false;
		// The flag is ORed over all rows, so row order and any other rows do not affect the
		// result.
		for (ManufacturerVersionEntity entity : new ManufacturerVersionDao(host.app()).findAll()) {
			versionRecorded |= "standin".equals(entity.getManufacturer()) && "X1".equals(entity.getModel())
					&& "V1.0.0".equals(entity.getVersion());
		}
		assertTrue(versionRecorded);
		// live view on, recording indicator as the recorder reports (recording)
		assertTrue(recorder.isStreaming());
		assertEquals(View.VISIBLE, view(R.id.video_parentview).getVisibility());
		assertEquals(View.GONE, view(R.id.video_parentview_bg).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.recoding_view).getVisibility());
		host.screenshot(main.getWindow().getDecorView(), "recorder-connected");
	}

	@Test
	public void noDeviceFoundShowsTheOfflineView() throws Exception {
		// The device is on only for the single search reply and off again before run. The tab sees
		// an answer but cannot open a session, and after 12 s it must have given up with the
		// connect-overtime toast.
		UNTool.setDeviceOn(false);
		phone.inRange(PhoneWifi.RECORDER_SSID, null).joined(PhoneWifi.RECORDER_SSID);
		openRecorderTab();
		// the recorder answers a search and is off before the app connects: the tab searches on
		UNTool.setDeviceOn(true);
		UNTool.getInstance().sendSearchDevice();
		UNTool.setDeviceOn(false);
		run(12000);
		assertEquals(0, UNTool.getInstance().getSessionId());
		assertOffline(text(R.string.device_connect_overtime));
	}

	@Test
	public void retryChoosesTheRecorderWifiWithItsPassword() throws Exception {
		// The phone stays on HomeNet with the recorder's network only in range, so the tab opens
		// offline and the empty layout leads to the Wi-Fi page.
		phone.inRange("HomeNet", "home-pass").inRange(PhoneWifi.RECORDER_SSID, null).joined("HomeNet");
		openRecorderTab();
		assertEquals(View.VISIBLE, view(R.id.layout_empty).getVisibility());
		tap(R.id.layout_empty);
		assertEquals(RecorderFragment.PAGE_WIFI, currentPage());
		WifiSelectFragment select = (WifiSelectFragment) visibleChild();
		ExpandableListView list = (ExpandableListView) select.getView().findViewById(R.id.wifi_select_list);
		// group 1: the recorders' networks only
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		// The packed group/child position is converted to the flat list position that
		// performItemClick expects.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		list.performItemClick(null, position, 0);
		run(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PwdInputDialog && dialog.isShowing());
		EditText pwd = (EditText) dialog.findViewById(R.id.pwdinput_pwd);
		// An empty field keeps the dialog open and shows the not-null hint. Four characters then
		// give the too-short hint.
		dialog.findViewById(R.id.pwdinput_connect).performClick();
		assertEquals(text(R.string.wifi_not_null), pwd.getHint().toString());
		pwd.setText("1234");
		dialog.findViewById(R.id.pwdinput_connect).performClick();
		assertEquals(text(R.string.wifi_length_short), pwd.getHint().toString());
		assertTrue(dialog.isShowing());
		// a wrong key leaves the phone on its network
		pwd.setText("wrongpass9");
		dialog.findViewById(R.id.pwdinput_connect).performClick();
		// 31 s lets the failed attempt finish. WifiInfo reports the SSID in quotes, hence
		// "\"HomeNet\"".
		run(31000);
		assertEquals(text(R.string.wifi_connect_fail), topToast());
		assertEquals(RecorderFragment.PAGE_WIFI, currentPage());
		assertEquals("\"HomeNet\"", host.app().getSystemService(android.net.wifi.WifiManager.class).getConnectionInfo().getSSID());
		list.performItemClick(null, position, 0);
		run(300);
		pwd.setText("12345678");
		dialog.findViewById(R.id.pwdinput_connect).performClick();
		// With the right key the dialog closes at once. 5 s later the tab is back on the recorder
		// page, the phone is on the recorder's network, and a session is open.
		assertFalse(dialog.isShowing());
		run(5000);
		assertEquals(RecorderFragment.PAGE_RECORDER, currentPage());
		assertEquals("\"" + PhoneWifi.RECORDER_SSID + "\"", host.app().getSystemService(android.net.wifi.WifiManager.class)
				.getConnectionInfo().getSSID());
		assertFalse(CCGlobal.isOffLineMode);
		assertTrue(UNTool.getInstance().getSessionId() != 0);
	}

	private int currentPage() {
		// The recorder page is reported when the tab says so. Otherwise a visible
		// WifiSelectFragment means the Wi-Fi page, and anything else counts as settings, including
		// no visible child.
		return recorderTab().isOnRecordPage() ? RecorderFragment.PAGE_RECORDER
				: visibleChild() instanceof WifiSelectFragment ? RecorderFragment.PAGE_WIFI : RecorderFragment.PAGE_SETTINGS;
	}

	private Fragment visibleChild() {
		for (Fragment fragment : recorderTab().getChildFragmentManager().getFragments()) {
			// Returns the first added, non-hidden child in fragment-manager order, or null when
			// there is none.
			if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
				return fragment;
			}
		}
		return null;
	}

	@Test
	public void liveViewFollowsTheTabPansAndTurnsToLandscape() throws Exception {
		connect();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.bottom_tab_container);
		// Leaving the tab for tab 0 must stop the stream, and returning to tab 1 must restart it.
		tabs.getChildAt(0).performClick();
		run(500);
		assertFalse(UNTool.getInstance().isStreaming());
		tabs.getChildAt(1).performClick();
		run(1000);
		assertTrue(UNTool.getInstance().isStreaming());

		// pan: a tap at the left end of the seek bar
		SeekBar seekBar = (SeekBar) view(R.id.video_slide_seekbar);
		// The tap lands at the left padding, so the seek bar's progress is 0.
		float x = seekBar.getPaddingLeft();
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals(0, seekBar.getProgress());
		View container = view(R.id.video_container);
		// The int width difference is halved with integer division before becoming a float. For
		// example, a 1440 px container on a 1080 px screen gives a pan of 180: the container
		// shifts +180 and the option bar -180, each within 1 px.
		float pan = (container.getWidth() - main.getResources().getDisplayMetrics().widthPixels) / 2;
		assertTrue(pan > 0);
		assertEquals(pan, container.getTranslationX(), 1f);
		assertEquals(-pan, view(R.id.video_opt_layout).getTranslationX(), 1f);

		// The button only requests landscape. rotate then applies the landscape qualifiers and
		// delivers the configuration change.
		tap(R.id.video_change_orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		rotate("+land");
		run(1500);
		assertFalse(RecorderShowFragment.portrait);
		assertEquals(View.GONE, view(R.id.head_view).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof VideoLanOptDialog && dialog.isShowing());
		// The landscape dialog's record-sound switch must send a set command. Only the last
		// received entry is checked, so earlier commands do not count.
		dialog.findViewById(R.id.video_lan_opt_record_sound).performClick();
		run(500);
		assertEquals("40973=1", received().get(received().size() - 1));
		assertEquals(text(R.string.set_success), ShadowToast.getTextOfLatestToast());
		host.screenshot(main.getWindow().getDecorView(), "recorder-landscape");

		// In landscape, Back requests portrait instead of leaving. After rotating back, the header
		// returns and the landscape dialog is closed.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		rotate("+port");
		run(1500);
		assertTrue(RecorderShowFragment.portrait);
		assertEquals(View.VISIBLE, view(R.id.head_view).getVisibility());
		assertFalse(dialog.isShowing());
	}

	/** The host's part of a rotation: the phone turns and the activity gets the new configuration. */
	private void rotate(String qualifiers) {
		// The qualifiers are set first so the copied configuration passed to the activity already
		// carries the new orientation.
		RuntimeEnvironment.setQualifiers(qualifiers);
		host.current().configurationChange(new Configuration(host.app().getResources().getConfiguration()));
	}

	@Test
	public void soundAndRecordingSwitchOnTheRecorder() throws Exception {
		connect();
		// Each tap toggles the setting. The first sets the recorder's mute and the app's
		// record_sound to 1, and the second sets mute back to 0.
		tap(R.id.video_sound_switch);
		assertEquals(1, UNTool.getInstance().getConfig().mute);
		assertEquals(1, CCGlobal.device.getRecord_sound());
		assertEquals(text(R.string.set_success), topToast());
		tap(R.id.video_sound_switch);
		assertEquals(0, UNTool.getInstance().getConfig().mute);

		// While recording, the record tap sends 41018 with value 0, turns the recorder's
		// record_switch off and hides the indicator. A second tap turns both back on.
		tap(R.id.video_por_record);
		assertTrue(received().contains("41018=0"));
		assertEquals(0, UNTool.getInstance().getConfig().record_switch);
		assertEquals(View.GONE, view(R.id.recoding_view).getVisibility());
		tap(R.id.video_por_record);
		assertEquals(1, UNTool.getInstance().getConfig().record_switch);
		assertEquals(View.VISIBLE, view(R.id.recoding_view).getVisibility());
	}

	@Test
	public void recordingIsRefusedWithNoCardOrAFullCard() throws Exception {
		// With no card, the record tap must show the no-card toast and send nothing, checked by
		// the received count staying the same.
		UNTool.setCardIn(false);
		connect();
		int sent = received().size();
		tap(R.id.video_por_record);
		assertEquals(text(R.string.dev_has_no_card), topToast());
		assertEquals(sent, received().size());

		// a card with 5 MB left (a sparse file fills the rest)
		File filler = new File(UNTool.getCardDir(), "filler.bin");
		cardFiles.add(filler);
		// setLength sizes the file without writing data, leaving 5 MB free. The 1024L makes the
		// product a long, so a large card total cannot overflow int.
		try (RandomAccessFile file = new RandomAccessFile(filler, "rw")) {
			file.setLength((UNTool.CARD_TOTAL_MB - 5) * 1024L * 1024L);
		}
		UNTool.setCardIn(true);
		run(500);
		assertEquals(5L, CCGlobal.device.getRemain());
		sent = received().size();
		tap(R.id.video_por_record);
		assertEquals(text(R.string.dev_storage_limit), topToast());
		assertEquals(sent, received().size());
	}

	@Test
	public void refusedRepliesLeaveTheStateAsItWas() throws Exception {
		connect();
		// With refusal set, the commands still reach the recorder, but the app's record-sound,
		// record-switch and camera values must stay as before, each with its failure toast.
		UNTool.setRefusal(-1);
		tap(R.id.video_sound_switch);
		assertTrue(received().contains("40973=1"));
		assertEquals(0, CCGlobal.device.getRecord_sound());
		assertEquals(text(R.string.set_fail), topToast());
		tap(R.id.video_por_record);
		assertTrue(received().contains("41018=0"));
		assertEquals(1, CCGlobal.device.getRecord_switch());
		assertEquals(View.VISIBLE, view(R.id.recoding_view).getVisibility());
		tap(R.id.video_change_camera);
		assertEquals(text(R.string.tips_device_change_cam_fail), topToast());
		assertEquals(0, UNTool.getInstance().getCamera());
	}

	@Test
	public void takesAPhotoAndOpensIt() throws Exception {
		connect();
		// Photo names already present are recorded first so the new photo can be found by
		// difference. A missing directory lists as null and is treated as empty.
		String[] names = new File(CCGlobal.PHOTO_DIR).list();
		List<String> before = names == null ? new ArrayList<String>() : java.util.Arrays.asList(names);
		View preview = view(R.id.video_shotcut);
		capture(preview);
		assertTrue(received().contains("41016=1"));
		File photo = null;
		// Keeps the last listed file whose name is new. listFiles gives no defined order, so this
		// depends on exactly one new file.
		for (File file : new File(CCGlobal.PHOTO_DIR).listFiles()) {
			photo = before.contains(file.getName()) ? photo : file;
		}
		assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);
		run(4000);
		assertEquals(View.GONE, preview.getVisibility());

		// the next preview is not squashed
		capture(preview);
		// The second preview's X and Y scales must be exactly equal.
		assertEquals(preview.getScaleX(), preview.getScaleY(), 0f);
		assertTrue(preview.performClick());
		assertTrue(run(500) instanceof ShowPhotosActivity);
		assertEquals(1, AppConfig.x1Files.size());
		assertTrue(new File(AppConfig.x1Files.get(0).getLocation()).isFile());
		// Files found in the card's photo folder are added for cleanup.
		cardFiles.addAll(java.util.Arrays.asList(new File(UNTool.getCardDir(), "photo").listFiles()));
	}

	/** Taps the capture button and steps the main looper frame by frame until the preview can be tapped. */
	private void capture(View preview) {
		assertTrue(view(R.id.video_por_capture).performClick());
		// Steps the main looper one task at a time for at most 100 tasks, rather than by time. It
		// stops as soon as the preview is visible and clickable.
		for (int i = 0; i < 100 && !(preview.getVisibility() == View.VISIBLE && preview.isClickable()); i++) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		assertEquals(View.VISIBLE, preview.getVisibility());
	}

	@Test
	public void switchesCameraCalibratesAdasAndOpensSettings() throws Exception {
		connect();
		// The camera index goes from 0 to 1. After 600 ms the button's Y rotation must be exactly
		// 360.
		tap(R.id.video_change_camera);
		assertTrue(received().contains("41014"));
		assertEquals(1, UNTool.getInstance().getCamera());
		run(600);
		assertEquals(360f, view(R.id.video_change_camera).getRotationY(), 0f);

		// The first tap opens the calibration dialog and shows the base line. Confirming closes
		// the dialog, and a second tap hides the line.
		tap(R.id.video_regulate_adas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RecorderAdasDialog && dialog.isShowing());
		assertEquals(View.VISIBLE, view(R.id.video_base_line).getVisibility());
		dialog.findViewById(R.id.adas_dialog_confirm).performClick();
		assertFalse(dialog.isShowing());
		tap(R.id.video_regulate_adas);
		assertEquals(View.GONE, view(R.id.video_base_line).getVisibility());

		// Settings open as a visible child of the recorder tab, with the bottom tabs hidden.
		tap(R.id.video_setting);
		assertTrue(visibleChild() instanceof SettingRecorderFragment);
		assertEquals(View.GONE, main.findViewById(R.id.bottom_tab_container).getVisibility());
	}

	@Test
	public void followsTheRecordersEvents() throws Exception {
		// Auto-download is turned on before connecting so the short-recorded clip is fetched to
		// WONDERFUL_DIR. The later poll waits up to 50 × 200 ms, which is 10 s.
		SettingPreferences.setWifiAutoDownload(host.app(), true);
		connect();
		UNTool.pressRecordButton(false);
		run(300);
		assertEquals(View.GONE, view(R.id.recoding_view).getVisibility());
		UNTool.pressRecordButton(true);
		run(300);
		assertEquals(View.VISIBLE, view(R.id.recoding_view).getVisibility());

		// Removing the card zeroes the total and reinserting it restores CARD_TOTAL_MB, each with
		// its own toast.
		UNTool.setCardIn(false);
		run(300);
		assertEquals(text(R.string.tfcard_removed), topToast());
		assertEquals(0, CCGlobal.device.getTotal());
		UNTool.setCardIn(true);
		run(300);
		assertEquals(text(R.string.tfcard_inserted), topToast());
		assertEquals(UNTool.CARD_TOTAL_MB, CCGlobal.device.getTotal());

		String clip = "20170601120500_WON.mp4";
		cardFiles.add(new File(UNTool.getCardDir(), clip));
		UNTool.shortRecord(clip);
		run(300);
		assertEquals(text(R.string.short_begin_resp), topToast());
		File downloaded = new File(CCGlobal.WONDERFUL_DIR, clip);
		for (int i = 0; i < 50 && !downloaded.isFile(); i++) {
			run(200);
		}
		assertTrue(downloaded.isFile());

		// Powering the recorder off while connected must lead to the offline view with the
		// power-off toast.
		UNTool.setDeviceOn(false);
		run(300);
		assertOffline(text(R.string.device_power_off_soon));
	}

	@Test
	public void downloadsTheAdasDatabaseAndNewClipsAfter15Seconds() throws Exception {
		SettingPreferences.setWifiAutoDownload(host.app(), true);
		// A 2048-byte .db file and a 4096-byte clip are on the card before connecting.
		File db = cardFile(".db", 2048);
		cardFile(WON_CLIP, 4096);
		connect();
		run(10000);
		// No "41070=1" entry may appear in the first 10 s after connecting. The loop then waits up
		// to 60 × 200 ms, which is 12 s, for both that entry and the clip.
		assertFalse(received().contains("41070=1"));
		File adas = new File(CCGlobal.ADAS_DIR, FileUtils.getAdasFileName());
		File clip = new File(CCGlobal.WONDERFUL_DIR, WON_CLIP);
		for (int i = 0; i < 60 && !(received().contains("41070=1") && clip.isFile()); i++) {
			run(200);
		}
		assertTrue(received().contains("41070=1"));
		assertEquals(2048, adas.length());
		// The card's .db file is gone, while the ADAS copy keeps all 2048 bytes.
		assertFalse(db.exists());
		assertTrue(clip.isFile());
	}
}
