package com.torneren.V3.host;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;

import com.torneren.V3.R;
import com.torneren.V3.user.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;

import standin.StandInServer;

/**
 * README's start command: runs the app the way a phone's launcher would, with the stand-in server, for
 * start.millis of app time (default 10 s). Like a phone, it keeps the app's settings and databases between runs (in
 * target/device/shared_prefs, target/device/databases) and its storage (target/device/sdcard). With
 * -Dstart.login=PHONE:PASSWORD the person at the phone logs in on the login screen; with -Dstart.tap=ID,ID,... they
 * then tap those views (by resource id name), each screen shown after its tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final File SAVED_PREFS = new File("target/device/shared_prefs");
	private static final File SAVED_DATABASES = new File("target/device/databases");
	private static final File SAVED_SDCARD = new File("target/device/sdcard");

	@Test
	public void start() throws IOException {
		StandInServer.start();
		// Databases are copied before the host exists, because its constructor creates the content
		// providers that open them.
		File databases = new File(RuntimeEnvironment.getApplication().getDataDir(), "databases");
		copy(SAVED_DATABASES, databases);
		AppHost host = new AppHost();
		File prefs = new File(host.app().getDataDir(), "shared_prefs");
		// Prefs and storage only need to be in place before launch.
		copy(SAVED_PREFS, prefs);
		File sdcard = Environment.getExternalStorageDirectory();
		copy(SAVED_SDCARD, sdcard);
		if (Boolean.getBoolean("start.recorder")) {
			// Only with -Dstart.recorder=true: the phone is in range of the recorder and joined to
			// it from the start.
			PhoneWifi phone = new PhoneWifi(host.app()).inRange(PhoneWifi.RECORDER_SSID, null)
					.joined(PhoneWifi.RECORDER_SSID);
			// On each step the phone follows the network the app enables.
			host.eachStep = () -> phone.follow();
		}
		host.launch();
		long millis = Long.getLong("start.millis", 10000L);
		Activity activity = host.run(millis);
		String login = System.getProperty("start.login");
		// Login happens only if the app is on the login screen after the first run.
		if (login != null && activity instanceof UserLoginActivity) {
			activity.findViewById(R.id.click_bottomBtn).performClick();
			((EditText) activity.findViewById(R.id.id_inputPhone)).setText(login.split(":")[0]);
			((EditText) activity.findViewById(R.id.id_inputPassword)).setText(login.split(":")[1]);
			activity.findViewById(R.id.click_submit).performClick();
			host.run(millis);
		}
		String taps = System.getProperty("start.tap");
		for (String name : taps == null ? new String[0] : taps.split(",")) {
			activity = host.activity();
			// An unknown name gives id 0, and no view is found.
			activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()))
					.performClick();
			host.run(2000);
			host.show(host.activity());
		}
		// Saved after the run, so the next run starts from this run's settings and databases.
		copy(prefs, SAVED_PREFS);
		copy(databases, SAVED_DATABASES);
		// The saved storage is emptied, deepest paths first, before copying, so files the app
		// deleted stay gone. Prefs and databases are only overwritten, so a file removed there
		// stays saved.
		if (SAVED_SDCARD.exists()) {
			Files.walk(SAVED_SDCARD.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		copy(sdcard, SAVED_SDCARD);
	}

	private static void copy(File from, File to) throws IOException {
		// A missing source lists as null: nothing is copied and the target is not created.
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File file : files) {
			if (file.isDirectory()) {
				copy(file, new File(to, file.getName()));
				continue;
			}
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
