/*
 * Tests the help page end to end. A logged-in launch reaches the main screen, the settings tab is
 * opened and its help row tapped, and TornerenWebActivity must come up loading the help asset with
 * its progress bar showing. The test then drives the WebView through Robolectric's ShadowWebView:
 * it fires the client's error and progress callbacks, pushes history entries and sends back keys.
 * This checks the error panel, the retry, a link that loads in the same view, and back walking the
 * history before it closes the page.
 */
package com.torneren.V3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.user.account.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** The in-app web page, opened from the settings tab's "Help" row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TornerenWebActivityTest {

	/**
	 * The asset URL the page loads first, and the URL the error and history calls use.
	 */
	private static final String HELP = "file:///android_asset/torneren_help.html";

	private final AppHost host = new AppHost();

	@Test
	public void helpPageLoadsShowsErrorRetriesAndGoesBackThroughHistory() {
		// A saved login is needed, because without one the splash routes to the login screen.
		StandInServer.start();
		UserSession.saveLogin(host.app(), JSON.parseObject(
				"{\"code\":0,\"data\":{\"uin\":\"10001\",\"nick\":\"Driver\",\"phone\":\"13800138000\"}}",
				HttpResult.class));
		host.launch();
		Activity main = host.run(5000);
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(4).performClick();
		host.run(300);
		// Tab index 4, the settings tab, was clicked just above, and the help row lives in that
		// tab.
		main.findViewById(R.id.setting_help_item).performClick();
		// run follows the activity the row starts and returns it once it is on top.
		Activity web = host.run(300);
		assertTrue(web instanceof TornerenWebActivity);

		WebView page = (WebView) web.findViewById(R.id.torneren_web_view);
		ShadowWebView engine = shadowOf(page);
		View loading = web.findViewById(R.id.loading_layout);
		// The title bar must contain the text "Help".
		assertTrue(AppHost.texts(web.findViewById(R.id.head_view)).contains("Help"));
		assertEquals(HELP, engine.getLastLoadedUrl());
		assertEquals(View.VISIBLE, loading.findViewById(R.id.loading_progress_bar).getVisibility());

		// the page fails: the error panel; a tap loads it again; this time it arrives
		engine.getWebViewClient().onReceivedError(page, -2, "net::ERR_FAILED", HELP);
		// The error callback swaps the page for the error panel.
		assertEquals(View.VISIBLE, loading.findViewById(R.id.layout_empty).getVisibility());
		assertEquals(View.INVISIBLE, page.getVisibility());
		engine.getWebChromeClient().onProgressChanged(page, 100);
		// Progress reaching 100 after an error must not bring the page back while the error
		// stands.
		assertEquals(View.INVISIBLE, page.getVisibility());
		// Tapping the error panel retries, and the progress bar shows again.
		loading.findViewById(R.id.layout_empty).performClick();
		assertEquals(View.VISIBLE, loading.findViewById(R.id.loading_progress_bar).getVisibility());
		// The retry's load is recorded in the shadow's history, so this time the finished load
		// hides the loading layout and shows the page.
		engine.pushEntryToHistory(HELP);
		engine.getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, page.getVisibility());

		// a link opens inside the page; back walks the history, then leaves the page
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/more.html"));
		assertEquals("file:///android_asset/more.html", engine.getLastLoadedUrl());
		// A second history entry gives the first back key a page to return to.
		engine.pushEntryToHistory("file:///android_asset/more.html");
		back(web);
		// The first back goes back inside the WebView once and leaves the activity open.
		assertEquals(1, engine.getGoBackInvocations());
		assertFalse(web.isFinishing());
		back(web);
		// With no earlier page left, the second back finishes the activity.
		assertTrue(web.isFinishing());
		// The host removes the finished page and resumes the main screen underneath.
		assertTrue(host.run(300) instanceof V3MainActivity);
	}

	/**
	 * A full key press is sent, down then up, and the main looper is idled so that work posted by
	 * the back handling runs before the caller's asserts.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
