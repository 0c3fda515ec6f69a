package com.torneren.V3.social;

import static com.torneren.V3.social.SocialSteps.ME;
import static com.torneren.V3.social.SocialSteps.dialog;
import static com.torneren.V3.social.SocialSteps.list;
import static com.torneren.V3.social.SocialSteps.text;
import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.R;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.social.model.Comment;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.service.FileDownManager;
import com.torneren.V3.social.service.FileDownService;
import com.torneren.V3.social.util.SocialCache;
import com.torneren.V3.social.widget.SocialVideoLayout;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Issue 7: each job of the social tab, run from the main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialFeedTest {

	private final SocialSteps s = new SocialSteps();

	@After
	public void tearDown() {
		// Clears the forced error code so the next test gets normal replies.
		s.server.failCode = null;
		// Sets http.proxyPort back to standin.port (18765 when unset), undoing the unreachable
		// port 1 that noNetworkKeepsListAndSaysSo sets.
		System.setProperty("http.proxyPort", String.valueOf(Integer.getInteger("standin.port", 18765)));
	}

	@Test
	public void feedShowsCacheFirstThenRefreshesAndPages() throws Exception {
		s.login(true);
		// Twelve posts fill one page of 10 and part of a second, which the paging checks below
		// depend on.
		for (int i = 1; i <= 12; i++) {
			s.publish(s.neighbour(), 1, "Road " + i, "road.png");
		}
		Social cached = JSON.parseObject("{\"id\":999,\"title\":\"Cached road\",\"category\":1,"
				+ "\"user\":{\"uin\":\"1\",\"nick\":\"Cache\"}}", Social.class);
		SocialCache.writeCache(s.host.app(), Collections.singletonList(cached));
		// Error code 7 makes the first refresh fail, so the feed shows only the cached post with a
		// failing footer.
		s.server.failCode = 7;
		final SocialFeedFragment feed = s.openFeed();
		final RecyclerView list = list(feed);
		assertEquals("Cached road", text(s.row(list, 0), R.id.item_title));
		assertEquals("Loading failed. Tap to retry.", text(s.row(list, 1), R.id.item_tip));

		// the footer's retry after the failed refresh asks for the first page again
		s.server.failCode = null;
		s.row(list, 1).performClick();
		s.waitFor(s.titleAt(list, 0, "Road 12"));
		// 11 rows are the first page of 10 posts plus the footer, and the refresh has replaced the
		// cache, newest first.
		assertEquals(11, list.getAdapter().getItemCount());
		assertEquals("Road 12", SocialCache.readCache(s.host.app()).get(0).getTitle());

		// Fetching the footer row scrolls to it, which loads the next page: 12 posts plus the
		// footer make 13 rows.
		s.row(list, 10);
		s.waitFor(s.titleAt(list, 11, "Road 1"));
		assertEquals("Everything is loaded", text(s.row(list, 12), R.id.item_tip));

		s.publish(s.neighbour(), 1, "Road 13", "road.png");
		// Scrolls to the top, where a pull starts.
		s.row(list, 0);
		s.pull((SwipeRefreshLayout) feed.getView().findViewById(R.id.id_refreshLayout));
		s.waitFor(s.titleAt(list, 0, "Road 13"));
		// Still 11 rows after the pull, because a refresh reloads only the first page and drops
		// the second.
		assertEquals(11, list.getAdapter().getItemCount());
	}

	@Test
	public void classifyWindowChoosesTypeAndScopeAndTagOverlayToggles() throws Exception {
		s.login(true);
		int photo = s.publish(s.neighbour(), 1, "Photo post", "road.png");
		s.publish(s.neighbour(), 2, "Video post", "clip.mp4");
		s.publish(ME, 1, "My post", "road.png");
		// Gives the photo post a comment time, which the Newest choice is expected to put first.
		s.post(photo).put("last_cmt", System.currentTimeMillis());
		SocialFeedFragment feed = s.openFeed();
		RecyclerView list = list(feed);
		s.waitFor(s.titleAt(list, 0, "My post"));
		assertEquals(4, list.getAdapter().getItemCount());

		// Each entry holds the R.id field name, the title shown, the first post's title and the
		// row count with its footer: 4 for all three posts, 2 for a single post.
		String[][] choices = { { "layout_video", "Picks", "Video post", "2" }, { "layout_all", "Picks", "My post", "4" },
				{ "layout_new", "Newest", "Photo post", "2" }, { "layout_mine", "Mine", "My post", "2" } };
		for (String[] choice : choices) {
			feed.getView().findViewById(R.id.click_classify_social).performClick();
			PopupWindow window = shadowOf(s.host.app()).getLatestPopupWindow();
			// Mine is offered only while logged in.
			assertEquals(View.VISIBLE, window.getContentView().findViewById(R.id.layout_mine).getVisibility());
			// Resolves the R.id field by name through reflection.
			window.getContentView().findViewById(R.id.class.getField(choice[0]).getInt(null)).performClick();
			s.waitFor(s.titleAt(list, 0, choice[2]));
			assertEquals(choice[1], text(feed.getView(), R.id.tv_title_social));
			assertEquals(Integer.parseInt(choice[3]), list.getAdapter().getItemCount());
		}

		ViewGroup overlay = (ViewGroup) s.activity().findViewById(R.id.layout_dialog_social);
		feed.getView().findViewById(R.id.ib_list_social).performClick();
		s.host.run(300);
		assertTrue(AppHost.texts(overlay).containsAll(Arrays.asList("0000", "1111", "19191919")));
		feed.getView().findViewById(R.id.ib_list_social).performClick();
		s.host.run(300);
		// A second tap on the same button empties the overlay again.
		assertTrue(AppHost.texts(overlay).isEmpty());
	}

	@Test
	public void likesFromFeedDetailAndComment() throws Exception {
		s.login(true);
		int bridge = s.publish(s.neighbour(), 1, "Bridge", "road.png");
		int tunnel = s.publish(s.neighbour(), 1, "Tunnel", "road.png");
		int cid = s.comment(s.neighbour(), tunnel, "Dark inside");
		SocialFeedFragment feed = s.openFeed();
		RecyclerView list = list(feed);
		s.waitFor(s.titleAt(list, 1, "Bridge"));

		View like = s.row(list, 1).findViewById(R.id.click_like);
		like.performClick();
		// Likes are recorded as user:type:id, with type 1 for a post and 2 for a comment.
		s.waitFor(liked(ME + ":1:" + bridge, true));
		assertEquals("1", text(s.row(list, 1), R.id.tv_likeCount_bottomTool));
		like.performClick();
		s.waitFor(liked(ME + ":1:" + bridge, false));

		// Position 0 is Tunnel, the newer post.
		ListView comments = openDetail(list, 0);
		s.activity().findViewById(R.id.click_like).performClick();
		s.waitFor(liked(ME + ":1:" + tunnel, true));
		// The row right after the headers is the section label, so +1 is the only comment.
		View row = s.row(comments, comments.getHeaderViewsCount() + 1);
		assertEquals("Dark inside", text(row, R.id.item_content));
		row.findViewById(R.id.item_likeClick).performClick();
		s.waitFor(liked(ME + ":2:" + cid, true));
		// Gives the row time to redraw its like count.
		s.host.run(1000);
		assertEquals("1", text(row, R.id.item_likeCount));
	}

	@Test
	public void detailShowsPostAndCommentsAndTakesCommentsAndReplies() throws Exception {
		s.login(true);
		String neighbour = s.neighbour();
		int coast = s.publish(neighbour, 1, "Coast", "road.png", "coast.png");
		int hot = 0;
		for (int i = 1; i <= 12; i++) {
			int cid = s.comment(neighbour, coast, "Comment " + i);
			// Keeps the id of Comment 5 so that a like can make it the hot comment.
			hot = i == 5 ? cid : hot;
		}
		s.server.likes.add(neighbour + ":2:" + hot);
		final ListView comments = openDetail(list(s.openFeed()), 0);
		int headers = comments.getHeaderViewsCount();
		assertTrue(AppHost.texts(s.activity().getWindow().getDecorView()).containsAll(
				Arrays.asList("Coast", "Neighbour", "About Coast")));
		assertEquals("| Hot comments |", text(s.row(comments, headers), R.id.id_text));
		assertEquals("Comment 5", content(comments, headers + 1));
		assertEquals("| New comments |", text(s.row(comments, headers + 2), R.id.id_text));
		assertEquals("Comment 12", content(comments, headers + 3));
		// 2 section labels + 1 hot comment + 10 newest comments + footer = 14 rows after the
		// headers.
		assertEquals(headers + 13 + 1, comments.getCount());

		s.row(comments, comments.getCount() - 1);
		// The next page adds Comments 2 and 1: 2 + 1 + 12 + 1 = 16 rows.
		s.waitFor(count(comments, headers + 15 + 1));
		assertEquals("Comment 1", content(comments, headers + 14));
		assertEquals("Everything is loaded", text(s.row(comments, comments.getCount() - 1), R.id.item_tip));
		s.row(comments, 0); // a pull starts at the top of the list
		s.pull((SwipeRefreshLayout) s.activity().findViewById(R.id.id_refreshLayout));
		// A pull reloads only the first page, back to 14 rows.
		s.waitFor(count(comments, headers + 13 + 1));

		EditText input = (EditText) s.activity().findViewById(R.id.id_input);
		s.activity().findViewById(R.id.click_comment).performClick();
		input.setText("Lovely coast");
		s.activity().findViewById(R.id.click_send).performClick();
		s.waitFor(newestComment(coast, "Lovely coast"));
		s.waitFor(s.toast("Comment sent"));
		// A sent comment becomes the newest, just below the New comments label.
		assertEquals("Lovely coast", content(comments, headers + 3));

		// Comment 12 moved down one row to make room for the new comment.
		View reply = s.row(comments, headers + 4);
		assertEquals("Comment 12", text(reply, R.id.item_content));
		reply.findViewById(R.id.id_click).performClick();
		assertEquals("Reply to Neighbour:", input.getHint().toString());
		input.setText("Thanks");
		s.activity().findViewById(R.id.click_send).performClick();
		// A reply is stored with an @-mention of the replied user's uin in front of the text.
		s.waitFor(newestComment(coast, "@{\"uin\":" + neighbour + "}Thanks"));

		// 141 characters, one over the 140 limit named in the toast.
		char[] tooLong = new char[141];
		Arrays.fill(tooLong, 'a');
		input.setText(new String(tooLong));
		s.activity().findViewById(R.id.click_send).performClick();
		s.host.run(1000);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("140"));
		// 14 = the 12 seeded comments plus the comment and the reply; the long text was never
		// sent.
		assertEquals(14, s.server.comments.get(coast).size());
	}

	/** Issue 25: the comment list at its bottom during a pull, and the input bar with a dense screen's system bars. */
	@Test
	@Config(qualifiers = "hdpi")
	public void detailPullAtTheBottomAndInputBarOnADenseScreen() throws Exception {
		s.login(true);
		int coast = s.publish(s.neighbour(), 1, "Coast", "road.png");
		for (int i = 1; i <= 12; i++) {
			s.comment(s.neighbour(), coast, "Comment " + i);
		}
		ListView comments = openDetail(list(s.openFeed()), 0);
		comments.setSelection(comments.getCount() - 1); // the list lies at its bottom while the pull runs
		s.pull((SwipeRefreshLayout) s.activity().findViewById(R.id.id_refreshLayout));
		s.host.run(1500);
		// A pull with the list at its bottom still reloads and keeps Comment 12 first.
		assertEquals("Comment 12", content(comments, comments.getHeaderViewsCount() + 1));

		View content = s.activity().findViewById(android.R.id.content);
		View mask = s.activity().findViewById(R.id.id_inputMask);
		content.setPadding(0, 36, 0, 72); // status and navigation bars, 24 and 48 dp at 1.5x
		s.host.run(300);
		// System bars alone leave the input mask hidden.
		assertEquals(View.GONE, mask.getVisibility());
		content.setPadding(0, 36, 0, 72 + 450); // and the keyboard
		s.host.run(300);
		assertEquals(View.VISIBLE, mask.getVisibility());
	}

	@Test
	public void moreMenuSharesReportsAndDeletes() throws Exception {
		s.login(true);
		int other = s.publish(s.neighbour(), 1, "Their road", "road.png");
		int mine = s.publish(ME, 1, "My trip", "coast.png");
		RecyclerView list = list(s.openFeed());
		s.waitFor(s.titleAt(list, 1, "Their road"));

		openDetail(list, 1);
		s.activity().findViewById(R.id.head_right_button).performClick();
		// For someone else's post the bottom choice is Report, and the top choice shares.
		assertEquals("Report", ((TextView) dialog(R.id.operate_textBottom)).getText().toString());
		dialog(R.id.operate_textTop).performClick();
		dialog(R.id.wechat).performClick();
		s.host.run(300);
		assertEquals("Shared to WeChat", topToast());

		s.activity().findViewById(R.id.head_right_button).performClick();
		dialog(R.id.operate_textBottom).performClick();
		s.waitFor(s.on(SocialTipOffActivity.class));
		s.activity().findViewById(R.id.head_right_tv).performClick();
		// Submitting without a reason sends no report.
		assertEquals("Choose a reason", ShadowToast.getTextOfLatestToast());
		assertTrue(s.server.reports.isEmpty());
		s.activity().findViewById(R.id.ci_cheat_tipOff).performClick();
		s.activity().findViewById(R.id.head_right_tv).performClick();
		s.waitFor(() -> s.activity().findViewById(R.id.layout_success_tipOff).getVisibility() == View.VISIBLE);
		JSONObject report = s.server.reports.get(0);
		// The report carries category 1, bid 1 and the post's id as tid.
		assertEquals(Arrays.asList("1", "1", String.valueOf(other)),
				Arrays.asList(report.getString("category"), report.getString("bid"), report.getString("tid")));
		s.activity().findViewById(R.id.head_left_button).performClick();
		s.waitFor(s.on(SocialDetailActivity.class));
		// Two steps back, from the report screen to the detail and then to the main screen.
		s.activity().findViewById(R.id.head_left_button).performClick();
		s.waitFor(s.on(com.torneren.V3.V3MainActivity.class));

		openDetail(list, 0);
		s.activity().findViewById(R.id.head_right_button).performClick();
		// For one's own post the bottom choice is Delete instead of Report.
		assertEquals("Delete", ((TextView) dialog(R.id.operate_textBottom)).getText().toString());
		dialog(R.id.operate_textBottom).performClick();
		dialog(R.id.dialog_button_confirm).performClick();
		s.waitFor(s.on(com.torneren.V3.V3MainActivity.class));
		assertNull(s.post(mine));
		assertEquals("Post deleted", topToast());
		s.host.run(300);
		assertEquals("Their road", text(s.row(list, 0), R.id.item_title));
		// The deleted post is gone from the feed: one post plus the footer.
		assertEquals(2, list.getAdapter().getItemCount());
	}

	@Test
	public void photosOpenInExplorerSwipeAndSave() throws Exception {
		s.login(true);
		s.publish(s.neighbour(), 1, "Two views", "road.png", "coast.png");
		ListView detail = openDetail(list(s.openFeed()), 0);
		// Row 1 of the detail holds the photos; the second photo is opened, hence 2/2.
		ViewGroup photos = (ViewGroup) s.row(detail, 1);
		((ViewGroup) photos.getChildAt(0)).getChildAt(1).performClick();
		s.waitFor(s.on(SocialPhotoExplorerActivity.class));
		assertEquals("2/2", text(s.activity().getWindow().getDecorView(), R.id.tv_title_socialPhoto));

		((android.support.v4.view.ViewPager) s.activity().findViewById(R.id.id_viewPager)).setCurrentItem(0, true);
		s.host.run(500);
		assertEquals("1/2", text(s.activity().getWindow().getDecorView(), R.id.tv_title_socialPhoto));
		final View save = s.activity().findViewById(R.id.tv_save_socialPhoto);
		// Save is enabled only once the photo has loaded.
		s.waitFor(() -> save.isEnabled());
		save.performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Photo saved to " + CCGlobal.SOCIAL_DIR));
		// The toast ends with the saved file's path, so the saved bytes can be compared with the
		// served ones.
		File saved = new File(toast.substring("Photo saved to ".length()));
		assertTrue(Arrays.equals(Files.readAllBytes(new File(s.server.root, "files/road.png").toPath()),
				Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void videoPostDownloadsAndPlays() throws Exception {
		s.login(true);
		s.publish(s.neighbour(), 2, "Night drive", "clip.mp4");
		ListView detail = openDetail(list(s.openFeed()), 0);
		View video = s.row(detail, 1);
		final ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.id_video));
		video.findViewById(R.id.id_playBtn).performClick();
		s.waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.START);
		assertTrue(Arrays.equals(Files.readAllBytes(new File(s.server.root, "files/clip.mp4").toPath()),
				Files.readAllBytes(new File(player.getVideoPath()).toPath())));
		// The server log records requests as GET host/path without the scheme.
		assertTrue(s.server.log.contains("GET up.vendor.example/files/clip.mp4"));
	}

	// Issue 25, video download and player (FileDownManager, SocialVideoLayout, VideoPlayerFragment)

	@Test
	public void videoDownloadCancelledWhileRunningThenWholeFileCommitted() throws Exception {
		final String url = SocialSteps.urls("clip.mp4")[0] + "?cancel";
		final FileDownManager manager = FileDownManager.getInstance(s.host.app(), "share_video");
		final List<String> events = new CopyOnWriteArrayList<>();
		manager.addListener(new FileDownService.DownloadCallback() {
			public void onQueued(String u) {}
			public void onLength(String u, long length) {
				// Cancels only on the first attempt; after the first outcome events is no longer
				// empty, so the retry runs to the end.
				if (events.isEmpty()) {
					manager.cancelDownload(u); // the user cancels once the body starts coming
				}
			}
			public void onProgress(String u, int percent) {}
			public void onFinished(String u, String path) {
				events.add("finished " + new File(path).length());
			}
			public void onError(String u) {
				events.add("error");
			}
		});
		manager.startDownload(url);
		s.waitFor(() -> events.size() == 1);
		assertEquals("error", events.get(0));
		// A cancelled download leaves nothing in the cache.
		assertNull(manager.getCachePath(url));
		manager.startDownload(url);
		s.waitFor(() -> events.size() == 2);
		// The retry writes the whole file, 20000 bytes, not the part left after the cancel.
		assertEquals("finished 20000", events.get(1));
	}

	@Test
	public void videoLayoutWithoutUrlThenFailedDownloadThenFileOnDisk() throws Exception {
		s.login(true);
		// With video_url removed, the layout starts with no url.
		s.post(s.publish(s.neighbour(), 2, "No clip", "clip.mp4")).remove("video_url");
		View video = s.row(openDetail(list(s.openFeed()), 0), 1);
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.id_video));
		// another download reports through the shared service while this layout has no url
		FileDownManager manager = FileDownManager.getInstance(s.host.app(), "share_video");
		String cached = SocialSteps.urls("clip.mp4")[0] + "?cached";
		// This download reports through the shared share_video manager to every listener,
		// including the layout that has no url.
		manager.startDownload(cached);
		s.waitFor(() -> manager.getCachePath(cached) != null);

		String missing = SocialSteps.urls("missing.mp4")[0];
		((SocialVideoLayout) video).setVideoUrl(missing);
		for (int tries = 1; tries <= 2; tries++) {
			video.findViewById(R.id.id_playBtn).performClick();
			// Each tap on the missing file makes exactly one more request, and the spinner is
			// hidden again after each failure.
			s.waitFor(count(missing, tries));
			s.host.run(300);
			assertEquals(View.INVISIBLE, video.findViewById(R.id.id_progress).getVisibility());
		}

		((SocialVideoLayout) video).setVideoUrl(cached);
		// A url that is already cached plays from its cache path without downloading again.
		video.findViewById(R.id.id_playBtn).performClick();
		s.host.run(300);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(manager.getCachePath(cached), player.getVideoPath());
	}

	@Test
	public void videoPlayerWithCoverUnbindsAndDropsItsListenerWhenDestroyed() throws Exception {
		Bundle args = new Bundle();
		args.putStringArrayList("cover", new ArrayList<>(Arrays.asList(SocialSteps.urls("road.png"))));
		args.putStringArrayList("source", new ArrayList<>(Arrays.asList(SocialSteps.urls("clip.mp4")[0] + "?player")));
		VideoPlayerFragment fragment = VideoPlayerFragment.newInstance(args);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		fragment.getView().findViewById(R.id.id_playBtn).performClick();
		ShadowVideoView player = shadowOf((VideoView) fragment.getView().findViewById(R.id.id_video));
		s.waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.START);

		activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
		// The fragment's connection is read through reflection; it must be unbound, and the
		// manager's listener list must be empty, so no callbacks reach the destroyed fragment.
		assertTrue(shadowOf(s.host.app()).getUnboundServiceConnections()
				.contains(SocialSteps.get(VideoPlayerFragment.class, fragment, "connection")));
		assertTrue(((List<?>) SocialSteps.get(FileDownManager.class,
				FileDownManager.getInstance(s.host.app(), "share_video"), "listeners")).isEmpty());
	}

	@Test
	public void notLoggedInCannotPublishCommentOrSeeMine() throws Exception {
		s.login(true);
		s.publish(s.neighbour(), 1, "Open road", "road.png");
		SocialFeedFragment feed = s.openFeed();
		// Logging out on the user screen, then back on the main screen.
		s.login(false);
		// The pause and resume make the feed pick up the logged-out state.
		s.host.current().pause().resume();
		// Publishing is hidden when logged out.
		assertEquals(View.GONE, feed.getView().findViewById(R.id.ib_toChoose_social).getVisibility());
		feed.getView().findViewById(R.id.click_classify_social).performClick();
		PopupWindow window = shadowOf(s.host.app()).getLatestPopupWindow();
		assertEquals(View.GONE, window.getContentView().findViewById(R.id.layout_mine).getVisibility());
		window.dismiss();

		openDetail(list(feed), 0);
		assertEquals(View.GONE, s.activity().findViewById(R.id.head_right_button).getVisibility());
		s.activity().findViewById(R.id.click_comment).performClick();
		assertEquals("Log in first to do this", topToast());
	}

	@Test
	public void serverErrorCodeShowsRetryAndMessage() throws Exception {
		s.login(true);
		int post = s.publish(s.neighbour(), 1, "Hill", "road.png");
		s.server.failCode = 5;
		SocialFeedFragment feed = s.openFeed();
		final TextView fail = (TextView) feed.getView().findViewById(R.id.tv_loadFail);
		s.waitFor(() -> fail.getText().toString().equals("Loading failed. Tap to retry."));
		s.server.failCode = null;
		fail.performClick();
		s.waitFor(s.titleAt(list(feed), 0, "Hill"));

		// Mine with no posts of one's own says so and takes no tap; a later failure takes one again
		feed.getView().findViewById(R.id.click_classify_social).performClick();
		shadowOf(s.host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_mine).performClick();
		// An empty Mine list shows a notice that takes no tap.
		s.waitFor(() -> fail.getText().toString().equals("No posts yet"));
		assertFalse(fail.isClickable());
		s.server.failCode = 5;
		feed.getView().findViewById(R.id.click_classify_social).performClick();
		shadowOf(s.host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_choice).performClick();
		// A later failure makes the same view tappable again for a retry.
		s.waitFor(() -> fail.getText().toString().equals("Loading failed. Tap to retry."));
		assertTrue(fail.isClickable());
		s.server.failCode = null;
		fail.performClick();
		s.waitFor(s.titleAt(list(feed), 0, "Hill"));

		openDetail(list(feed), 0);
		s.server.failCode = 5;
		s.activity().findViewById(R.id.click_comment).performClick();
		((EditText) s.activity().findViewById(R.id.id_input)).setText("Steep");
		s.activity().findViewById(R.id.click_send).performClick();
		s.waitFor(s.toast("failed (code 5)"));
		// A failed send stores no comment.
		assertNull(s.server.comments.get(post));
	}

	@Test
	public void noNetworkKeepsListAndSaysSo() throws Exception {
		s.login(true);
		s.publish(s.neighbour(), 1, "Valley", "road.png");
		SocialFeedFragment feed = s.openFeed();
		RecyclerView list = list(feed);
		s.waitFor(s.titleAt(list, 0, "Valley"));
		// Port 1 makes every request fail, while rows already shown stay in place.
		System.setProperty("http.proxyPort", "1");
		s.pull((SwipeRefreshLayout) feed.getView().findViewById(R.id.id_refreshLayout));
		s.waitFor(() -> "Loading failed. Tap to retry.".equals(text(s.row(list, 1), R.id.item_tip)));
		assertEquals("Valley", text(s.row(list, 0), R.id.item_title));

		openDetail(list, 0);
		s.activity().findViewById(R.id.click_comment).performClick();
		((EditText) s.activity().findViewById(R.id.id_input)).setText("Misty");
		s.activity().findViewById(R.id.click_send).performClick();
		s.waitFor(s.toast("The network is unavailable"));
	}

	private static String content(ListView comments, int position) {
		return ((Comment) comments.getItemAtPosition(position)).getContent();
	}

	/** Taps the post's photo in the feed and waits for its detail with the comments loaded. */
	private ListView openDetail(RecyclerView list, int position) {
		s.row(list, position).findViewById(R.id.item_photo).performClick();
		s.waitFor(s.on(SocialDetailActivity.class));
		// Gives the comments time to load before the list is returned.
		s.host.run(1500);
		return (ListView) s.activity().findViewById(R.id.list_socialComment);
	}



	private Callable<Boolean> liked(String like, boolean present) {
		return () -> s.server.likes.contains(like) == present;
	}

	private Callable<Boolean> count(ListView list, int count) {
		return () -> list.getCount() == count;
	}

	private Callable<Boolean> count(String url, int gets) {
		return () -> Collections.frequency(s.server.log, "GET " + url.substring("http://".length())) == gets;
	}

	private Callable<Boolean> newestComment(int post, String content) {
		// Comments are stored newest first, so index 0 is the latest.
		return () -> content.equals(s.server.comments.get(post).get(0).getString("content"));
	}
}
