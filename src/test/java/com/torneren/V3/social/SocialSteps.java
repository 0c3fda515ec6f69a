/*
 * Steps shared by the social Robolectric tests, held per test in one SocialSteps. The constructor
 * clears the server's lists, resets static fields of TopToast and SocialClassifyWindow by
 * reflection, and writes two PNGs and a clip into the server's files folder for posts to point at.
 * publish and comment send form-encoded HTTP requests whose token header is the acting uin, then
 * read ids from the JSON replies. Waiting always goes through waitFor, which runs the app in 100
 * ms steps, and the Callables from on, toast and titleAt are built for it.
 */
package com.torneren.V3.social;

import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.widget.dialog.SocialClassifyWindow;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.widget.TopToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The steps the social tests share: a user, posts made through the stand-in server, the feed, waiting. */
class SocialSteps {

	/**
	 * The uin that login(true) saves for the current user.
	 */
	static final String ME = "10001";

	final AppHost host = new AppHost();
	final StandInServer server = StandInServer.start();

	SocialSteps() {
		server.posts.clear();
		server.comments.clear();
		server.likes.clear();
		server.reports.clear();
		// After the server state is cleared, the static toast and sort/scope filter fields are
		// reset by reflection, so a toast or filter choice left by an earlier test does not carry
		// over.
		server.failCode = null;
		set(TopToast.class, null, "instance", null);
		set(TopToast.class, null, "shown", false);
		set(SocialClassifyWindow.class, null, "sortIndex", 0);
		set(SocialClassifyWindow.class, null, "scopeIndex", 0);
		try {
			File files = new File(server.root, "files");
			for (String name : new String[] { "road.png", "coast.png" }) {
				// Each image is 64×48 with one pixel coloured from the name's hash, so road.png
				// and coast.png differ in content.
				BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
				image.setRGB(1, 1, name.hashCode());
				ImageIO.write(image, "png", new File(files, name));
			}
			byte[] clip = new byte[20000];
			// Seed 1 makes the 20000 clip bytes the same on every run.
			new Random(1).nextBytes(clip);
			Files.write(new File(files, "clip.mp4").toPath(), clip);
		} catch (IOException e) {
			// A failed write fails the test where SocialSteps is created.
			throw new AssertionError(e);
		}
	}

	void login(boolean in) {
		if (in) {
			// The reply has code 0 and data with uin ME, parsed into HttpResult the same way a
			// real login reply would be.
			UserSession.saveLogin(host.app(), JSON.parseObject("{\"code\":0,\"data\":{\"uin\":\"" + ME
					+ "\",\"nick\":\"Driver\",\"head_photo\":\"\",\"phone\":\"13800138000\"}}", HttpResult.class));
		} else {
			UserSession.logout(host.app());
		}
	}

	/** A second account of the stand-in server; returns its uin. */
	String neighbour() {
		JSONObject user = server.usersByPhone.get("13900139000");
		// The account is made once and kept in usersByPhone, so repeated calls return the same
		// uin.
		if (user == null) {
			user = server.newUser("13900139000", "secret", "Neighbour");
			server.usersByPhone.put("13900139000", user);
		}
		return user.getString("uin");
	}

	/** Publishes a post as the given user through the server's own share/add; media are file names under its files/. */
	int publish(String uin, int category, String title, String... media) throws Exception {
		return call(uin, "share/add", "category=" + category + "&title=" + enc(title) + "&content=" + enc("About " + title)
				+ (category == 1 ? "&imgs_url=" + enc(JSON.toJSONString(urls(media))) : "&video_url=" + enc(urls(media)[0])))
				.getJSONObject("data").getIntValue("id");
	}

	/** Comments on a post as the given user through the server's own comment/add; returns the comment id. */
	int comment(String uin, int post, String text) throws Exception {
		// The request always sends bid=1; returns data.cid.
		return call(uin, "comment/add", "bid=1&tid=" + post + "&content=" + enc(text)).getJSONObject("data").getIntValue("cid");
	}

	JSONObject post(int id) {
		for (JSONObject post : server.posts) {
			if (post.getIntValue("id") == id) {
				return post;
			}
		}
		// null when no post has that id.
		return null;
	}

	private static JSONObject call(String uin, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example/" + path).openConnection();
		// The token header carries the uin, so requests act as that user.
		c.setRequestProperty("token", uin);
		// setDoOutput makes HttpURLConnection send a POST; try-with-resources closes the body
		// stream before the reply is read.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// For an error status, getInputStream throws IOException, which reaches the caller.
		return JSON.parseObject(read(c.getInputStream()));
	}

	static String[] urls(String... names) {
		String[] urls = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			urls[i] = "http://up.vendor.example/files/" + names[i];
		}
		return urls;
	}

	/** Starts the app from the launcher and returns the social tab of the main screen. */
	SocialFeedFragment openFeed() {
		host.launch();
		waitFor(() -> host.activity() instanceof V3MainActivity);
		host.run(300);
		// Fragments of the main activity are searched by type; if none is a SocialFeedFragment,
		// the test fails.
		for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
			if (f instanceof SocialFeedFragment) {
				return (SocialFeedFragment) f;
			}
		}
		throw new AssertionError("no social tab");
	}

	static RecyclerView list(SocialFeedFragment feed) {
		return (RecyclerView) feed.getView().findViewById(R.id.rv_list_social);
	}

	/** The row at the position, scrolled into view. */
	View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		// 200 ms lets the list lay out the row after scrolling; without it the view holder may be
		// null.
		host.run(200);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row of a ListView at the adapter position (headers included), scrolled into view. */
	View row(ListView list, int position) {
		list.setSelection(position);
		host.run(200);
		// Child index equals adapter position minus the first visible position, e.g. position 5
		// with 3 first visible gives child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static View dialog(int id) {
		// Looks in the latest dialog shown, so it must be called after the dialog opens.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A pull on the list: SwipeRefreshLayout hands the gesture's end to its refresh listener. */
	void pull(SwipeRefreshLayout layout) {
		((SwipeRefreshLayout.OnRefreshListener) get(SwipeRefreshLayout.class, layout, "mListener")).onRefresh();
	}

	Callable<Boolean> on(Class<?> screen) {
		return () -> screen.isInstance(host.activity());
	}

	Callable<Boolean> toast(String part) {
		return () -> topToast() != null && topToast().contains(part);
	}

	Callable<Boolean> titleAt(RecyclerView list, int position, String title) {
		// The count is checked first, so row() is never asked for a position the adapter does not
		// have.
		return () -> list.getAdapter().getItemCount() > position && title.equals(text(row(list, position), R.id.item_title));
	}

	void waitFor(Callable<Boolean> condition) {
		try {
			// Up to 100 checks 100 ms apart, 10 s of app time, then a final check whose failure
			// names the current activity.
			for (int i = 0; i < 100; i++) {
				if (condition.call()) {
					return;
				}
				host.run(100);
			}
			assertTrue("timed out on " + host.activity(), condition.call());
		} catch (Exception e) {
			// Exceptions from the condition are wrapped; the AssertionError from assertTrue is not
			// an Exception and passes through unchanged.
			throw new AssertionError(e);
		}
	}

	Activity activity() {
		return host.activity();
	}

	/**
	 * A null target reads a static field, as the constructor's resets do through set.
	 */
	static Object get(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Class<?> type, Object target, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reading stops when read returns 0 or -1; the bytes are then decoded as UTF-8.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
