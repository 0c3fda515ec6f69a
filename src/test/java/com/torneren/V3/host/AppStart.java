package com.torneren.V3.host;

import android.app.Activity;
import android.widget.EditText;

import com.torneren.V3.R;
import com.torneren.V3.user.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.StandInServer;

/**
 * README's start command: runs the app the way a phone's launcher would, with the stand-in server, for
 * start.millis of app time (default 10 s). Like a phone, it keeps the app's settings between runs (in
 * target/device/shared_prefs). With -Dstart.login=PHONE:PASSWORD the person at the phone logs in on the login screen;
 * with -Dstart.tap=ID,ID,... they then tap those views (by resource id name), each screen shown after its tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final File SAVED_PREFS = new File("target/device/shared_prefs");

	@Test
	public void start() throws IOException {
		StandInServer.start();
		AppHost host = new AppHost();
		File prefs = new File(host.app().getDataDir(), "shared_prefs");
		copy(SAVED_PREFS, prefs);
		host.launch();
		long millis = Long.getLong("start.millis", 10000L);
		Activity activity = host.run(millis);
		String login = System.getProperty("start.login");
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
			activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()))
					.performClick();
			host.run(2000);
			host.show(host.activity());
		}
		copy(prefs, SAVED_PREFS);
	}

	private static void copy(File from, File to) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File file : files) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
