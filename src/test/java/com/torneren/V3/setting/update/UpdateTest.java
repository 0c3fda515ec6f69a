package com.torneren.V3.setting.update;

import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.R;
import com.torneren.V3.recorder.VersionRecorder;
import com.torneren.V3.setting.SettingTabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Version update from the settings tab: the app's package to the installer, the firmware image to the recorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest extends SettingTabHost {

	@After
	public void tearDown() {
		// Restores the server's app offer and empties its firmware table, so a raised version or a
		// firmware entry from one test never carries into the next.
		server.appVersionCode = 10003;
		server.appVersionName = "1.0.3";
		server.firmware.clear();
	}

	/** Opens the update page's app row or first recorder row and returns the update screen's button. */
	private Button openUpdate(boolean app) {
		// Leaving the update screen returns to the update page, so the page is opened only when it
		// is not already showing.
		if (!(page() instanceof SettingUpdateFragment)) {
			tap(R.id.setting_version_update_item);
		}
		if (app) {
			view(R.id.setting_update_verdion_app).performClick();
		} else {
			ListView list = view(R.id.setting_devices_list);
			// Position 0 is the first recorder row; the row's view is passed as null, so the item
			// click must work from the position alone.
			list.performItemClick(null, 0, 0);
		}
		// Gives the update screen time to start before it is checked.
		host.run(500);
		assertTrue(host.activity() instanceof UpdateInfoActivity);
		return (Button) host.activity().findViewById(R.id.download_package_btn);
	}

	/**
	 * On the recorder's Wi-Fi, offers firmware V1.0.1 for the recorder's V1.0.0 and taps download; the app first asks to
	 * switch to the internet and the user agrees. Returns the update screen's button.
	 */
	private Button agreeToFirmwareDownload() {
		// The key X1 matches the model in the recorded version X1-V1.0.0, and V1.0.1 is the newer
		// version on offer.
		server.firmware.put("X1", new String[] { "V1.0.1", "1514764800" });
		VersionRecorder.recordVersion(host.app(), "standin", "X1-V1.0.0", "1496318400");
		// true puts the phone on the recorder's Wi-Fi, so the download first asks to switch
		// networks.
		openSettings(true);
		Button button = openUpdate(false);
		button.performClick();
		host.run(300);
		confirm();
		return button;
	}

	private byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File(server.root, "files/" + name).toPath());
	}

	@Test
	public void appUpdateIsDownloadedAndHandedToInstaller() throws Exception {
		server.appVersionCode = 10004;
		server.appVersionName = "1.0.4";
		openSettings(false);
		tap(R.id.setting_version_update_item);
		View appRow = view(R.id.setting_update_verdion_app);
		assertEquals("1.0.4", ((TextView) appRow.findViewById(R.id.new_version)).getText().toString());
		Button button = openUpdate(true);
		button.performClick();
		idle(3000);
		// The saved name is built from the version code, CDR_V3_10004.apk, not from the server's
		// file name app-10004.apk.
		File apk = new File(CCGlobal.DOWNLOAD_DIR, "CDR_V3_10004.apk");
		assertArrayEquals(served("app-10004.apk"), Files.readAllBytes(apk.toPath()));
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals(string(R.string.update_info_install_app), button.getText().toString());
	}

	@Test
	public void firmwareIsDownloadedAndSentToRecorder() throws Exception {
		Button button = agreeToFirmwareDownload();
		// the phone then joins the home Wi-Fi
		wifi("HomeWifi");
		// The download waits for the home Wi-Fi, so it runs only after the switch above.
		host.run(3000);
		byte[] image = served("X1-V1.0.1.fex");
		// The image goes into a folder named from the recorded device and its current version,
		// always as full_img.fex.
		assertArrayEquals(image, Files.readAllBytes(new File(CCGlobal.DOWNLOAD_DIR, "standin_X1-V1.0.0/full_img.fex").toPath()));
		assertEquals(string(R.string.update_info_update_device), button.getText().toString());

		// The upload goes over the recorder's Wi-Fi, so the phone joins it again before tapping.
		wifi(RECORDER_SSID);
		button.performClick();
		host.run(300);
		confirm();
		// Polls for up to 50 × 100 ms = 5 s; getOtaBytes stays negative until the recorder has
		// taken the image.
		for (int i = 0; i < 50 && UNTool.getInstance().getOtaBytes() < 0; i++) {
			host.run(100);
		}
		assertEquals(image.length, UNTool.getInstance().getOtaBytes());
		host.run(300);
		assertEquals(string(R.string.update_info_ota_upload_success), topToast());
	}

	@Test
	public void leftFirmwareScreenStopsWaitingAndFailedUploadIsShown() throws Exception {
		Button button = agreeToFirmwareDownload();
		// The user leaves before the internet comes: nothing is downloaded later.
		host.activity().findViewById(R.id.head_left_button).performClick();
		host.run(300);
		wifi("HomeWifi");
		host.run(3000);
		File image = new File(CCGlobal.DOWNLOAD_DIR, "standin_X1-V1.0.0/full_img.fex");
		assertFalse(image.exists());

		// Writes a 4096-byte image by hand, because the download was abandoned above and the
		// upload needs a file to send.
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), new byte[4096]);
		wifi(RECORDER_SSID);
		button = openUpdate(false);
		// The recorder never fetches the image; a second try while the first holds the port fails and says so.
		UNTool.setRefusal(-1);
		for (int i = 0; i < 2; i++) {
			button.performClick();
			host.run(300);
			confirm();
		}
		assertEquals(string(R.string.update_info_ota_upload_fail), topToast());
		// The failure leaves no dialog open.
		assertFalse(dialogShown());
		// Leaving the screen frees the port.
		host.activity().findViewById(R.id.head_left_button).performClick();
		host.run(300);
		// Throws if port 8888 is still bound, which fails the test.
		new ServerSocket(8888).close();
	}

	@Test
	public void firmwareNeedsConnectedRecorder() throws Exception {
		server.firmware.put("X1", new String[] { "V1.0.2", "1517443200" });
		VersionRecorder.recordVersion(host.app(), "standin", "X1-V1.0.0", "1496318400");
		// Off the recorder's Wi-Fi, the download starts with no prompt to switch networks.
		openSettings(false);
		Button button = openUpdate(false);
		button.performClick();
		host.run(2000);
		assertEquals(string(R.string.update_info_update_device), button.getText().toString());
		button.performClick();
		host.run(300);
		assertEquals(string(R.string.update_info_ota_device_offline), topToast());
		// The recorder received nothing, because the upload was refused before sending.
		assertTrue(UNTool.getInstance().getReceived().isEmpty());
	}

	@Test
	public void failedDownloadLeavesNoPackage() throws Exception {
		server.appVersionCode = 10005;
		server.appVersionName = "1.0.5";
		openSettings(false);
		// The server has lost the offered package.
		new File(server.root, "files/app-10005.apk").delete();
		Button button = openUpdate(true);
		button.performClick();
		idle(2000);
		// A failed download leaves no partial package, the button goes back to its download label,
		// and the installer is never started.
		assertFalse(new File(CCGlobal.DOWNLOAD_DIR, "CDR_V3_10005.apk").exists());
		assertFalse(dialogShown());
		assertEquals(string(R.string.update_info_download_app), button.getText().toString());
		assertNull(nextStarted());
	}
}
