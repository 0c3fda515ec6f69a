/*
 * Robolectric tests of the account flows: phone and WeChat login, binding a phone, password reset,
 * nickname and avatar editing, logout and logging back in. setUp starts a StandInServer, clears
 * its failure code and page reply, marks external storage mounted and registers MediaStoreHost
 * under the media store authority. Tests drive screens through click and type, advance app time
 * with host.run, which returns an Activity, and then check server.log, server.overTls and
 * UserSession. The avatar test answers the app's camera, gallery and crop requests itself: it
 * writes the files those apps would write and feeds RESULT_OK back.
 */
package com.torneren.V3.user;

import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.user.account.UserSession;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Accounts: phone and WeChat login from the splash, the profile reached from Settings > user card, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserAccountTest {

	private final AppHost host = new AppHost();
	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
		// No forced failure and no HTML page reply; tests set page to make the server answer with
		// a page instead of JSON.
		server.failCode = null;
		server.page = null;
		// Avatar saving needs mounted storage; the avatar test unmounts it for its final case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaStoreHost answers calls to MediaStore.AUTHORITY, which the camera case relies on.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
	}

	@Test
	public void phoneLoginFromSplashOpensMainScreen() {
		host.launch();
		// 5000 ms takes the app from launch through the splash to the login screen.
		Activity login = host.run(5000);
		assertTrue(login instanceof UserLoginActivity);
		click(login, R.id.click_bottomBtn); // log in with phone number
		// An empty phone must set a field error and send no request, so the log size stays the
		// same.
		int requests = server.log.size();
		click(login, R.id.click_submit);
		assertNotNull(((EditText) login.findViewById(R.id.id_inputPhone)).getError());
		assertEquals(requests, server.log.size());

		type(login, R.id.id_inputPhone, "13800138000");
		type(login, R.id.id_inputPassword, "wrong");
		click(login, R.id.click_submit);
		host.run(2000);
		assertEquals("Wrong phone number or password", topToast());

		type(login, R.id.id_inputPassword, "12345678");
		String port = System.getProperty("https.proxyPort");
		// Setting https.proxyPort sends HTTPS through port 1; the finally block restores it so
		// later requests are unaffected.
		System.setProperty("https.proxyPort", "1"); // nothing listens there: the server is unreachable
		try {
			click(login, R.id.click_submit);
			host.run(2000);
		} finally {
			System.setProperty("https.proxyPort", port);
		}
		assertEquals(login.getString(R.string.net_work_unavailable), topToast());
		// On failure the app stays on the same login activity.
		assertSame(login, host.activity());

		click(login, R.id.click_submit);
		assertTrue(host.run(3000) instanceof V3MainActivity);
		assertTrue(server.log.contains("POST api.vendor.example/user/login"));
		// The login must appear in overTls as well as in the plain log.
		assertTrue(server.overTls.contains("POST api.vendor.example/user/login"));
		assertEquals(server.usersByPhone.get("13800138000").getString("uin"), UserSession.getUserId(host.app()));
	}

	@Test
	public void wechatLoginOfUnboundAccountBindsPhoneThenLogsIn() {
		// With no unionid on any user, the WeChat identity matches no account, so the app must ask
		// for a phone to bind.
		for (JSONObject user : server.usersByPhone.values()) {
			user.remove("unionid");
		}
		host.launch();
		click(host.run(5000), R.id.click_submit); // log in with WeChat
		Activity bind = host.run(2000);
		assertTrue(bind instanceof RegisterAndResetActivity);
		int requests = server.log.size();
		click(bind, R.id.click_getSecurityCode);
		assertNotNull(((EditText) bind.findViewById(R.id.input_phone)).getError());
		assertEquals(requests, server.log.size());

		type(bind, R.id.input_phone, "13900000006");
		click(bind, R.id.click_getSecurityCode);
		host.run(2000);
		// smsCodes keys are phone:type; type 2 matches type=2 in the check_verify request checked
		// below.
		String code = server.smsCodes.get("13900000006:2");
		assertNotNull(code);
		type(bind, R.id.input_password, "secret6");
		// Picks a code that surely differs from the real one: 111111 if the real one is 000000,
		// else 000000.
		type(bind, R.id.input_securityCode, code.equals("000000") ? "111111" : "000000");
		click(bind, R.id.click_submit_wechat);
		host.run(2000);
		assertEquals("Wrong verification code", topToast());
		assertSame(bind, host.activity());

		type(bind, R.id.input_securityCode, code);
		click(bind, R.id.click_submit_wechat);
		assertTrue(host.run(4000) instanceof V3MainActivity);
		JSONObject user = server.usersByPhone.get("13900000006");
		assertEquals(UMShareAPI.STANDIN_UNIONID, user.getString("unionid"));
		assertEquals(user.getString("uin"), UserSession.getUserId(host.app()));
		assertEquals(UMShareAPI.STANDIN_NICKNAME, UserSession.getNickname(host.app()));
		assertTrue(overTls("GET api.service.example/user/check_verify?phone=13900000006&type=2&code=" + code));
		// The trailing & lets the prefix match whatever parameters follow.
		assertTrue(overTls("GET api.service.example/wechat/weiXinLogin?phone=13900000006&passwd=secret6&"));
	}

	@Test
	public void passwordResetSendsCodeAndNewPassword() {
		JSONObject user = newServerUser("13900000046", "Reset Six");
		// The screen is started directly with the phone extra, skipping login.
		host.start(new Intent(host.app(), RegisterAndResetActivity.class).putExtra("phone", "13900000046"), 0);
		Activity reset = host.activity();
		// The server answers with an HTML page instead of JSON, and the app is expected to report
		// the network as unavailable.
		server.page = "<html><body>Sign in to this Wi-Fi</body></html>";
		click(reset, R.id.click_getSecurityCode);
		// await does not fail on timeout, so the assert below does the checking.
		await(() -> topToast() != null);
		assertEquals(reset.getString(R.string.net_work_unavailable), topToast());

		server.page = null;
		click(reset, R.id.click_getSecurityCode);
		// Type 1 is the reset code's key, unlike type 2 for binding.
		await(() -> server.smsCodes.containsKey("13900000046:1"));
		type(reset, R.id.input_password, "new secret");
		type(reset, R.id.input_securityCode, server.smsCodes.get("13900000046:1"));
		click(reset, R.id.click_submit_wechat);
		// The wait is on the server's user record, so it ends when the new password is stored.
		await(() -> "new secret".equals(user.getString("passwd")));
		assertEquals("new secret", user.getString("passwd"));
		assertTrue(overTls("GET api.service.example/user/edit_passwd?code="));
	}

	@Test
	public void wechatLoginOfBoundAccountOpensMainScreen() {
		for (JSONObject user : server.usersByPhone.values()) {
			user.remove("unionid");
		}
		// Once the others are cleared, only this user carries STANDIN_UNIONID, so the login must
		// resolve to it.
		JSONObject user = newServerUser("13900000016", "Bound Six");
		user.put("unionid", UMShareAPI.STANDIN_UNIONID);
		host.launch();
		click(host.run(5000), R.id.click_submit);
		assertTrue(host.run(3000) instanceof V3MainActivity);
		assertTrue(server.log.contains("GET api.vendor.example/wechat/checkIsBindMobile?unionid="
				+ UMShareAPI.STANDIN_UNIONID));
		assertEquals(user.getString("uin"), UserSession.getUserId(host.app()));
	}

	@Test
	public void profileEditsNicknameAndChangesAvatarFromGalleryAndCamera() throws Exception {
		JSONObject user = newServerUser("13900000026", "Profile Six");
		saveLogin(user);
		Activity profile = openUserCard();
		assertTrue(profile instanceof UserActivity);
		assertEquals("Profile Six", text(profile, R.id.id_userNickname));

		click(profile, R.id.click_editNickname);
		Activity edit = host.run(300);
		assertTrue(edit instanceof ModificationActivity);
		// An empty nickname is refused with a toast and the edit screen stays.
		type(edit, R.id.et_input_modification, "");
		click(edit, R.id.head_right_tv);
		assertEquals(edit.getString(R.string.user_tip_inputNotNull), topToast());
		type(edit, R.id.et_input_modification, "Nick Six");
		click(edit, R.id.head_right_tv);
		// Saving returns to the same profile instance, whose label must show the new name.
		assertSame(profile, host.run(2000));
		assertEquals("Nick Six", user.getString("nick"));
		assertEquals("Nick Six", text(profile, R.id.id_userNickname));

		byte[] picked = "gallery picture".getBytes("UTF-8");
		// The gallery picture is a file in the cache dir, answered as a file Uri.
		File gallery = new File(host.app().getCacheDir(), "picked.jpg");
		Files.write(gallery.toPath(), picked);
		Intent chooser = chooseAvatarSource(profile, R.id.operate_textBottom);
		// The app sends a chooser whose EXTRA_INTENT holds the ACTION_PICK request.
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		answer(profile, chooser, new Intent().setData(Uri.fromFile(gallery)));
		cropAndUpload(profile, picked, user);

		Intent camera = chooseAvatarSource(profile, R.id.operate_textTop);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		byte[] shot = "camera picture".getBytes("UTF-8");
		// The camera writes to the request's EXTRA_OUTPUT, and its result has no data, so answer
		// gets null.
		write(camera, shot);
		answer(profile, camera, null);
		cropAndUpload(profile, shot, user);

		// With storage unmounted, a gallery pick must toast and start no crop.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		answer(profile, chooseAvatarSource(profile, R.id.operate_textBottom), new Intent().setData(Uri.fromFile(gallery)));
		assertEquals(profile.getString(R.string.user_tip_saveImageFail), topToast());
		assertNull(shadowOf(profile).getNextStartedActivityForResult()); // no crop without a place for its picture
	}

	@Test
	public void nicknameLongerThanTheLimitIsEditedAndSaveSurvivesAPageReply() {
		String nick = "A nickname well past the thirty-unit limit";
		saveLogin(newServerUser("13900000056", nick));
		click(openUserCard(), R.id.click_editNickname);
		Activity edit = host.run(300);
		EditText input = (EditText) edit.findViewById(R.id.et_input_modification);
		// Deleting index 3 ('i') leaves 41 of the 42 characters; the watcher then also removes "A
		// n" before the cursor, leaving the 38 characters from 'c' on.
		input.setSelection(4);
		input.getText().delete(3, 4); // the watcher trims before the cursor, down to the start
		assertEquals(nick.substring(4), input.getText().toString());

		// An HTML page reply to the save must toast and keep the edit screen open.
		server.page = "<html><body>Sign in to this Wi-Fi</body></html>";
		click(edit, R.id.head_right_tv);
		await(() -> topToast() != null);
		assertEquals(edit.getString(R.string.net_work_unavailable), topToast());
		assertSame(edit, host.activity());
	}

	@Test
	public void logoutThenLoginFromSettingsReturnsToSettings() {
		saveLogin(newServerUser("13900000036", "Leaving Six"));
		Activity profile = openUserCard();
		click(profile, R.id.click_logout);
		Activity main = host.run(500);
		assertTrue(main instanceof V3MainActivity);
		// Logout clears the user id to an empty string, and the card shows the click-to-login
		// text.
		assertEquals("", UserSession.getUserId(host.app()));
		assertEquals(main.getString(R.string.user_clickToLogin), text(main, R.id.id_userNickname));

		click(main, R.id.click_userCenter);
		Activity login = host.run(300);
		assertTrue(login instanceof UserLoginActivity);
		click(login, R.id.click_bottomBtn);
		type(login, R.id.id_inputPhone, "13900000036");
		type(login, R.id.id_inputPassword, "pw");
		click(login, R.id.click_submit);
		// Logging in from Settings returns to the same main instance, not a new one.
		assertSame(main, host.run(3000));
		assertEquals("Leaving Six", text(main, R.id.id_userNickname));
	}

	/** Runs the app until the condition holds (at most 10 s of app time). */
	private void await(BooleanSupplier condition) {
		// Runs at most 100 steps of 100 ms and returns quietly on timeout; callers assert
		// afterward.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			host.run(100);
		}
	}

	private boolean overTls(String start) {
		synchronized (server.overTls) {
			// A prefix match lets callers leave out trailing parameters they can't predict;
			// iteration holds the list's lock.
			return server.overTls.stream().anyMatch(line -> line.startsWith(start));
		}
	}

	/** Picks the avatar source in the profile's dialog; returns the app's request to the host's camera or gallery. */
	private Intent chooseAvatarSource(Activity profile, int item) {
		click(profile, R.id.click_editUserHeadPhoto);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		// The dialog's choice leads to a started activity for result, which request reads.
		return request(profile);
	}

	/** The host's crop app writes the picture where asked; then the app uploads it and shows the new avatar. */
	private void cropAndUpload(Activity profile, byte[] picture, JSONObject user) throws Exception {
		Intent crop = request(profile);
		// Each picture must next go through the system crop action before upload.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		write(crop, picture);
		String before = user.getString("head_photo");
		answer(profile, crop, null);
		host.run(3000);
		String url = user.getString("head_photo");
		// head_photo on the server must change, and the session must hold the same URL.
		assertNotEquals(before, url);
		assertEquals(url, UserSession.getAvatarUrl(host.app()));
		// The stored upload under files/ must equal the written bytes exactly.
		assertArrayEquals(picture, Files.readAllBytes(new File(server.root, "files/"
				+ url.substring(url.lastIndexOf('/') + 1)).toPath()));
		// A GET of the new URL, logged without its scheme, shows the app loaded the new avatar.
		assertTrue(server.log.contains("GET " + url.substring("http://".length()))); // the new avatar is shown
	}

	/** The app's last request to an app of the host (camera, gallery, crop). */
	private Intent request(Activity activity) {
		// Takes the next started activity off the application's queue, then reads the request from
		// the activity's for-result queue, which receiveResult matches against.
		shadowOf(host.app()).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** That app writes its picture where the request asks. */
	private static void write(Intent request, byte[] picture) throws Exception {
		Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A file Uri is written directly; a content Uri is mapped back to a file through
		// MediaStoreHost.
		Files.write(("file".equals(uri.getScheme()) ? new File(uri.getPath()) : MediaStoreHost.file(uri)).toPath(), picture);
	}

	/**
	 * The host's media store. For an app targeting SDK < 30, Android hands the camera a content Uri that the media
	 * store gives the file named in EXTRA_OUTPUT; the camera writes that file.
	 */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Static, so paths recorded by call stay available to file(); the Uri's last segment is
		 * the 1-based index here.
		 */
		private static final List<File> files = new ArrayList<>();

		static File file(Uri uri) {
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Each call records the path and answers with a Uri ending in the new list size, so
			// the first call gives media/1.
			files.add(new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** That app answers with RESULT_OK. */
	private void answer(Activity activity, Intent request, Intent result) {
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		// Idling the main looper runs the work onActivityResult posts before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONObject newServerUser(String phone, String nick) {
		// Every such user gets password "pw", which the logout test then logs in with.
		JSONObject user = server.newUser(phone, "pw", nick);
		server.usersByPhone.put(phone, user);
		return user;
	}

	private void saveLogin(JSONObject user) {
		// A code-0 reply with the user as data, turned into JSON text and parsed into HttpResult
		// as the app's own login reply would be.
		JSONObject reply = StandInServer.reply(0, "", user);
		UserSession.saveLogin(host.app(), JSON.parseObject(reply.toJSONString(), HttpResult.class));
	}

	/** From the splash to the main screen, the "More" tab, then its user card. */
	private Activity openUserCard() {
		host.launch();
		// 5000 ms takes a saved login from launch to the main screen.
		Activity main = host.run(5000);
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(4).performClick();
		host.run(500);
		click(main, R.id.click_userCenter);
		return host.run(500);
	}

	private static void click(Activity activity, int id) {
		// performClick returns true only if a click listener ran, so a view with no handler fails
		// the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Field field(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}
}
