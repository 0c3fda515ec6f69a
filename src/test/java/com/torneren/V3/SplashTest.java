/*
 * Tests the app's start from the launcher. With no saved login, the splash's route ends on
 * UserLoginActivity. With a saved login it ends on V3MainActivity, where each of the five bottom
 * tabs is clicked in turn. After each click the test checks that exactly one added, unhidden
 * fragment of the expected class is shown with a view, and it saves a screenshot.
 */
package com.torneren.V3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.media.MediaFileContentFragment;
import com.torneren.V3.recorder.RecorderFragment;
import com.torneren.V3.setting.SettingContentFragment;
import com.torneren.V3.social.SocialFeedFragment;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.user.UserLoginActivity;
import com.torneren.V3.user.account.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/** The app's start from the launcher: the splash's route and the main screen's five tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {

	private final AppHost host = new AppHost();

	@Before
	public void setUp() {
		StandInServer.start();
	}

	@Test
	public void newUserIsSentToLogin() {
		host.launch();
		// run follows the activities the splash starts and returns whichever one is on top after 5
		// s of app time.
		assertTrue(host.run(5000) instanceof UserLoginActivity);
	}

	@Test
	public void savedUserReachesMainScreenAndEachTabOpens() {
		// A code-0 login result with user data is saved, so the splash treats the user as logged
		// in.
		UserSession.saveLogin(host.app(), JSON.parseObject(
				"{\"code\":0,\"data\":{\"uin\":\"10001\",\"nick\":\"Driver\",\"phone\":\"13800138000\"}}",
				HttpResult.class));
		host.launch();
		FragmentActivity main = (FragmentActivity) host.run(5000);
		assertTrue(main instanceof V3MainActivity);

		// Listed in the bar's child order; the third and fourth tabs both show a
		// MediaFileContentFragment.
		Class<?>[] tabs = { SocialFeedFragment.class, RecorderFragment.class, MediaFileContentFragment.class,
				MediaFileContentFragment.class, SettingContentFragment.class };
		RadioGroup bar = (RadioGroup) main.findViewById(R.id.bottom_tab_container);
		assertEquals(tabs.length, bar.getChildCount());
		for (int i = 0; i < tabs.length; i++) {
			bar.getChildAt(i).performClick();
			host.run(300);
			Fragment shown = null;
			for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
				// Null entries, fragments not added and hidden fragments are skipped, so only the
				// shown tab's fragment counts.
				if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
					// Finding a second visible fragment fails the test.
					assertFalse("two tabs shown at once", shown != null);
					shown = fragment;
				}
			}
			assertNotNull(shown);
			assertEquals(tabs[i], shown.getClass());
			assertNotNull(shown.getView());
			// Names look like "tab2-MediaFileContentFragment", so the two media tabs get different
			// files.
			host.screenshot(main.getWindow().getDecorView(), "tab" + i + "-" + shown.getClass().getSimpleName());
		}
	}
}
