/*
 * Robolectric tests of the feed's publish flow, from the publish button to the new post at the top
 * of the feed. Each test writes media files with files() before logging in and opening the editor,
 * so the picker has them to list. openEditor picks photo or video in the dialog, pick fills the
 * editor through the picker grid, and the test then checks both the screen and what StandInServer
 * recorded. All helpers share the single SocialSteps instance s: its host advances app time, and
 * its server holds the posts and the uploaded files. The last test calls MultipartUploader on its
 * own, with no screens.
 */
package com.torneren.V3.social;

import static com.torneren.V3.social.SocialSteps.dialog;
import static com.torneren.V3.social.SocialSteps.list;
import static com.torneren.V3.social.SocialSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.network.MultipartUploader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: publishing a photo post or a video post from the feed's publish button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class SocialPublishTest {

	/**
	 * JUnit creates a new test instance per method, so the SocialSteps constructor clears the
	 * server before every test.
	 */
	private final SocialSteps s = new SocialSteps();

	@Test
	public void publishesTwoPhotosAndTheFeedShowsThePostFirst() throws Exception {
		// Two photos named 20170102_030459.jpg and 20170102_030458.jpg, each holding its own name
		// plus " content", which uploaded() later reads back to tell them apart.
		List<File> photos = files(CCGlobal.PHOTO_DIR, ".jpg", 2);
		s.login(true);
		// An older post by another account, so the new post must come in ahead of an existing row
		// rather than being the only one.
		s.publish(s.neighbour(), 1, "Older post", "road.png");
		RecyclerView feed = openEditor(R.id.operate_textTop, SocialEditPhotoActivity.class);
		((EditText) s.activity().findViewById(R.id.et_title_socialEdit)).setText("Two photos");
		((EditText) s.activity().findViewById(R.id.et_content_socialEdit)).setText("From the phone");
		pick(0, 1);
		// Two picked photos give three items, one more than were picked.
		assertEquals(3, media().getAdapter().getItemCount());
		// Clicking the header's right view sends the post; the waits below cover the return to the
		// main screen and the feed's reload.
		s.activity().findViewById(R.id.head_right_tv).performClick();
		s.waitFor(s.on(V3MainActivity.class));
		s.waitFor(s.titleAt(feed, 0, "Two photos"));

		// Index 0 is taken as the post just published, ahead of the older one made above.
		JSONObject post = s.server.posts.get(0);
		// Category 1 is the photo kind, the same value SocialSteps.publish uses to send imgs_url.
		assertEquals(1, post.getIntValue("category"));
		assertEquals("From the phone", post.getString("content"));
		List<String> sent = new ArrayList<>();
		// Each URL is mapped to the bytes the server stored for it.
		for (String url : post.getJSONArray("imgs_url").toJavaList(String.class)) {
			sent.add(uploaded(url));
		}
		// Comparing sets ignores upload order, but it still needs both distinct photos, since each
		// file's content names it.
		assertEquals(new HashSet<>(Arrays.asList(photos.get(0).getName() + " content", photos.get(1).getName() + " content")),
				new HashSet<>(sent));
	}

	@Test
	public void publishesOneVideoAndTheFeedShowsThePostFirst() throws Exception {
		// One clip in each of two folders, both named 20170102_030459.mp4 with the same content.
		files(CCGlobal.WONDERFUL_DIR, ".mp4", 1);
		files(CCGlobal.SOS_DIR, ".mp4", 1);
		s.login(true);
		RecyclerView feed = openEditor(R.id.operate_textBottom, SocialEditVideoActivity.class);
		((EditText) s.activity().findViewById(R.id.et_title_socialEdit)).setText("My clip");
		// Tapping a second video must be refused with the toast checked below, leaving one item.
		pick(0, 1);
		assertEquals("You can choose only 1 video", ShadowToast.getTextOfLatestToast());
		assertEquals(1, media().getAdapter().getItemCount());
		s.activity().findViewById(R.id.head_right_tv).performClick();
		s.waitFor(s.on(V3MainActivity.class));
		s.waitFor(s.titleAt(feed, 0, "My clip"));

		JSONObject post = s.server.posts.get(0);
		assertEquals(2, post.getIntValue("category"));
		// Both clips hold "20170102_030459.mp4 content", so the suffix shows that one of them was
		// uploaded.
		assertTrue(uploaded(post.getString("video_url")).endsWith(".mp4 content"));
	}

	@Test
	public void pickerRefusesATenthPhoto() throws Exception {
		// Ten photos, seconds 59 down to 50.
		files(CCGlobal.PHOTO_DIR, ".jpg", 10);
		Files.write(new File(CCGlobal.PHOTO_DIR, "a.jpg").toPath(), new byte[1]); // a name shorter than a time stamp
		s.login(true);
		openEditor(R.id.operate_textTop, SocialEditPhotoActivity.class);
		// Ten taps; the tenth must be refused.
		pick(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		assertEquals("You can choose at most 9 photos", ShadowToast.getTextOfLatestToast());
		// After the refused tap the editor holds nine items.
		assertEquals(9, media().getAdapter().getItemCount());
	}

	@Test
	public void failedUploadKeepsTheScreenWithItsMessage() throws Exception {
		files(CCGlobal.PHOTO_DIR, ".jpg", 1);
		s.login(true);
		openEditor(R.id.operate_textTop, SocialEditPhotoActivity.class);
		((EditText) s.activity().findViewById(R.id.et_title_socialEdit)).setText("Lost");
		pick(0);
		// With failCode set, the server fails the publish with code 3, and the app's toast must
		// carry that code.
		s.server.failCode = 3;
		s.activity().findViewById(R.id.head_right_tv).performClick();
		s.waitFor(s.toast("failed (code 3)"));
		// Clearing the failure and running 500 ms more checks that nothing is resent behind the
		// screen: the editor stays with its title, and the server has no post.
		s.server.failCode = null;
		s.host.run(500);
		assertTrue(s.activity() instanceof SocialEditPhotoActivity);
		assertEquals("Lost", text(s.activity().getWindow().getDecorView(), R.id.et_title_socialEdit));
		assertTrue(s.server.posts.isEmpty());
	}

	@Test(expected = IOException.class)
	public void uploadAnsweredWithAnErrorStatusFailsInsteadOfReturningNothing() throws Exception {
		// The test passes only if upload throws IOException for this URL instead of returning.
		MultipartUploader uploader = new MultipartUploader("http://up.vendor.example/no-such-page");
		uploader.setFormData(null, new String[] { "img", "a.jpg", "image/jpeg", "a.jpg" });
		uploader.upload(s.host.app());
	}

	/** The feed's publish button, then the dialog's photo or video choice; returns the feed's list. */
	private RecyclerView openEditor(int choice, Class<?> editor) {
		SocialFeedFragment feed = s.openFeed();
		View publish = feed.getView().findViewById(R.id.ib_toChoose_social);
		// The publish button is expected to show for a logged-in user; clicking a hidden view
		// would prove nothing.
		assertEquals(View.VISIBLE, publish.getVisibility());
		publish.performClick();
		// choice is the id of the photo or video item in the dialog that the click opened.
		dialog(choice).performClick();
		s.waitFor(s.on(editor));
		// The feed's list is returned now, so callers can watch it after the editor closes and the
		// main screen comes back.
		return list(feed);
	}

	/** Taps the add tile, taps the given cells of the picker's grid, then its done button. */
	private void pick(int... cells) {
		// Adapter position 0 of the editor's media list is the add tile.
		media().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_photo).performClick();
		s.waitFor(s.on(PhotoSelectorActivity.class));
		// 500 ms lets the picker fill its grid before its children are read.
		s.host.run(500);
		GridView grid = (GridView) s.activity().findViewById(R.id.gv_list_socialSelectPhoto);
		List<View> shown = new ArrayList<>();
		// Only children with an id_selector view are kept, so cells index into this filtered list,
		// not the grid's own positions.
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.id_selector) != null) {
				shown.add(grid.getChildAt(i));
			}
		}
		for (int cell : cells) {
			View view = shown.get(cell);
			// The view's real grid position is passed, so the grid's item listener handles the
			// tapped item.
			grid.performItemClick(view, grid.getPositionForView(view), 0);
			// 100 ms after each tap lets the selection or a refusal toast take effect before the
			// next tap.
			s.host.run(100);
		}
		s.activity().findViewById(R.id.layout_finish_photoSelect).performClick();
		s.waitFor(s.on(SocialEditPhotoActivity.class));
		// 300 ms lets the editor bind the returned media before callers count them.
		s.host.run(300);
	}

	private RecyclerView media() {
		return (RecyclerView) s.activity().findViewById(R.id.rv_media_socialEdit);
	}

	/** Files named as the recorder names them (yyyyMMdd_HHmmss), in a folder of the phone. */
	private static List<File> files(String dir, String extension, int count) throws Exception {
		File folder = new File(dir);
		// The folder is emptied first, so the picker shows only this test's files.
		folder.mkdirs();
		for (File old : folder.listFiles()) {
			old.delete();
		}
		List<File> files = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Seconds count down from 59: i=0 gives 20170102_030459 and i=1 gives 20170102_030458,
			// which stays two digits for counts up to 60.
			File file = new File(folder, String.format("20170102_0304%02d%s", 59 - i, extension));
			Files.write(file.toPath(), (file.getName() + " content").getBytes("UTF-8"));
			files.add(file);
		}
		return files;
	}

	private String uploaded(String url) throws Exception {
		return new String(Files.readAllBytes(new File(s.server.root, url.substring(url.indexOf("/files/") + 1)).toPath()),
				"UTF-8");
	}


}
