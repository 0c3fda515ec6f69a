/*
 * Drives the app's video and photo tabs through Robolectric against StandInServer, whose card
 * folder the tests fill with zero-length-padded clips and small JPEGs before each launch. Each
 * test reaches the main screen with a saved login, optionally connects the recorder through the
 * recorder tab, then opens a media tab and its phone (local) or recorder (remote) page. Actions go
 * through real clicks, popup windows read by reflection and the latest dialog, and outcomes are
 * checked on disk, in the page adapters, in MediaDownloadManager's queue and in toasts. Static app
 * state (CCGlobal, UNTool, the download queue) is reset after each test because the sandbox is
 * shared.
 */
package com.torneren.V3.media;

import static com.torneren.V3.host.AppHost.topToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.ImagePagerAdapter;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.media.download.MediaDownloadActivity;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.media.view.ShowPhotosActivity;
import com.torneren.V3.media.view.ShowVideoActivity;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.MediaOpener;
import com.torneren.V3.widget.TopToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

import standin.StandInServer;

/**
 * The video and photo tabs against the stand-in recorder: its card folder holds a few files named as the recorder
 * names them; the phone's copies live in CCGlobal's folders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTabsTest {

	/**
	 * Names follow start_end stamps; the tests show lists sorted newest start first and days taken
	 * from the name, and the _SOS and _WON suffixes are what the warning and wonderful filters
	 * select.
	 */
	static final String V1 = "20170601120000_20170601120100.mp4";
	static final String SOS = "20170602080000_20170602080100_SOS.mp4";
	static final String WON = "20170602090000_20170602090100_WON.mp4";
	static final String P1 = "20170601120500.jpg";
	static final String P2 = "20170602081000.jpg";

	/**
	 * Built per test instance, so each test gets a fresh host before setUp launches it.
	 */
	final AppHost host = new AppHost();
	/**
	 * The recorder's card folder on disk; files put here are what the recorder pages list and
	 * download, and it is emptied in both setUp and tearDown.
	 */
	final File card = UNTool.getCardDir();
	FragmentActivity main;

	@Before
	public void setUp() throws IOException {
		// 0 here is the speed under which whole downloads finish within the runs below; tests that
		// need a download still running set 4 or 10 after connecting.
		StandInServer.start().deviceKBps = 0;
		// Both the card and the phone's main folder are emptied first, so leftovers from another
		// test cannot show up in a list.
		clear(card);
		clear(new File(CCGlobal.MAIN_DIR));
		putVideo(new File(card, "video/" + V1), 200 * 1024);
		putVideo(new File(card, "video/" + SOS), 100 * 1024);
		putVideo(new File(card, "video/" + WON), 100 * 1024);
		putPhoto(new File(card, "photo/" + P1), Color.BLUE);
		putPhoto(new File(card, "photo/" + P2), Color.GREEN);
		// A saved login is in place before launch, so the loop below waits for V3MainActivity
		// rather than stopping at the login screen.
		UserSession.saveLogin(host.app(), JSON.parseObject(
				"{\"code\":0,\"data\":{\"uin\":\"10001\",\"nick\":\"Driver\",\"phone\":\"13800138000\"}}",
				HttpResult.class));
		host.launch();
		// Waits at most 20 × 500 ms = 10 s of app time; if the main screen never shows, the cast
		// below fails with a ClassCastException.
		for (int i = 0; i < 20 && !(host.activity() instanceof V3MainActivity); i++) {
			host.run(500);
		}
		main = (FragmentActivity) host.activity();
	}

	/** The sandbox is shared: the recorder is let go and the queue emptied, as at the app's next start. */
	@After
	public void tearDown() {
		MediaDownloadManager.getInstance().stopAll();
		StandInServer.start().deviceKBps = 0;
		// The device and the two flags go back to the offline, not-initialised state that
		// connect() later asserts it leaves.
		CCGlobal.device = null;
		CCGlobal.isOffLineMode = true;
		CCGlobal.isInitDevice = false;
		UNTool.reset();
		// Hiding the toast lets the next test's topToast() read only toasts it caused.
		TopToast.hide();
		clear(card);
	}

	@Test
	public void recorderFilesListedByCategoryAndDayOnEachTab() throws Exception {
		connect();
		MediaFileContentFragment videos = tab(2);
		MediaDevFileFragment dev = page(videos, 1);
		// Newest start first: WON starts 2017-06-02 09:00, SOS the same day 08:00, V1 on
		// 2017-06-01 12:00.
		assertEquals(Arrays.asList(WON, SOS, V1), names(dev));
		assertEquals(Arrays.asList("2017-06-02", "2017-06-02", "2017-06-01"), days(dev));
		// Row 2 is V1, whose start stamp 120000 gives hour "12" and minute "00".
		assertEquals(host.app().getString(R.string.file_video_start_time, "12", "00"),
				text(dev.adapter.getView(2, null, dev.gridView), R.id.media_video_start_time));
		host.screenshot(main.getWindow().getDecorView(), "media-recorder-videos");

		// the category window: wonderful, then warning
		click(videos, R.id.head_left_button);
		// moreWindow is a private PopupWindow, read by reflection through field().
		PopupWindow more = field(videos, "moreWindow");
		assertTrue(more.isShowing());
		more.getContentView().findViewById(R.id.item_file_wonderful).performClick();
		host.run(1500);
		// Each filter is applied by a fresh load, hence the 1500 ms run before reading the list.
		assertEquals(Arrays.asList(WON), names(dev));
		click(videos, R.id.head_left_button);
		more.getContentView().findViewById(R.id.item_file_warn).performClick();
		host.run(1500);
		assertEquals(Arrays.asList(SOS), names(dev));

		MediaFileContentFragment photos = tab(3);
		MediaDevFileFragment devPhotos = page(photos, 1);
		assertEquals(Arrays.asList(P2, P1), names(devPhotos));

		// pull to refresh shows a new photo; a Wi-Fi change's refresh keeps the photo tab on photos
		putPhoto(new File(card, "photo/20170603100000.jpg"), Color.RED);
		devPhotos.onRefresh();
		host.run(1500);
		// The new photo's stamp 20170603100000 is the newest, so it is listed first.
		assertEquals(Arrays.asList("20170603100000.jpg", P2, P1), names(devPhotos));
		photos.refreshCurrent();
		host.run(1500);
		assertEquals(Arrays.asList("20170603100000.jpg", P2, P1), names(devPhotos));
		// each load closes the recorder's database it read
		assertEquals(0, openFiles("file_database.db"));
	}

	@Test
	public void formattingTheCardEmptiesTheVideoAndPhotoPages() throws Exception {
		connect();
		main.findViewById(R.id.video_por_record).performClick(); // the card is formatted only when not recording
		host.run(500);
		// Both pages are opened before formatting so their adapters already hold lists that the
		// format must empty.
		MediaDevFileFragment dev = page(tab(2), 1);
		MediaDevFileFragment devPhotos = page(tab(3), 1);
		// Three recorder videos from setUp are listed before the format.
		assertEquals(3, dev.adapter.getCount());
		// Settings > Storage > format: both recorder pages ask for their lists at once
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(4).performClick();
		host.run(500);
		main.findViewById(R.id.setting_storage_item).performClick();
		host.run(500);
		main.findViewById(R.id.setting_storage_format_item).performClick();
		confirm();
		host.run(2000);
		// The videos page was last shown before Settings, yet both adapters are checked, proving
		// each page reloads without being reopened.
		assertEquals(0, dev.adapter.getCount());
		assertEquals(0, devPhotos.adapter.getCount());
	}

	@Test
	public void phoneFilesListedByCategoryAndDay() throws Exception {
		putVideo(new File(CCGlobal.VIDEO_DIR, V1), 1024);
		// A _DLTMP file sits among finished copies; it is absent from the expected list of three
		// names.
		putVideo(new File(CCGlobal.VIDEO_DIR, "20170603100000_20170603100100.mp4_DLTMP"), 1024);
		putVideo(new File(CCGlobal.SOS_DIR, SOS), 1024);
		putVideo(new File(CCGlobal.WONDERFUL_DIR, WON), 1024);
		putPhoto(new File(CCGlobal.PHOTO_DIR, P1), Color.BLUE);
		MediaFileContentFragment videos = tab(2);
		MediaLocalFileFragment local = page(videos, 0);
		// The phone copies sort the same way as the recorder's: WON, SOS, V1 by start stamp.
		assertEquals(Arrays.asList(WON, SOS, V1), names(local));
		assertEquals(Arrays.asList("2017-06-02", "2017-06-02", "2017-06-01"), days(local));
		click(videos, R.id.head_left_button);
		((PopupWindow) field(videos, "moreWindow")).getContentView().findViewById(R.id.item_file_wonderful).performClick();
		host.run(1000);
		assertEquals(Arrays.asList(WON), names(local));
		click(videos, R.id.head_left_button);
		((PopupWindow) field(videos, "moreWindow")).getContentView().findViewById(R.id.item_file_warn).performClick();
		host.run(1000);
		assertEquals(Arrays.asList(SOS), names(local));
		// a clip renamed on the phone has no start stamp to show
		putVideo(new File(CCGlobal.SOS_DIR, "crash_1.mp4"), 1024);
		local.onRefresh();
		host.run(1000);
		// Row 0 is asserted to be the renamed clip: with no stamp in its name the start-time label
		// is hidden but kept in the layout.
		assertEquals(View.INVISIBLE, local.adapter.getView(0, null, local.gridView)
				.findViewById(R.id.media_video_start_time).getVisibility());
		// The photo tab's phone page lists only PHOTO_DIR's file.
		assertEquals(Arrays.asList(P1), names(page(tab(3), 0)));
	}

	@Test
	public void recorderSelectionDownloadsIntoThePhoneFolders() throws Exception {
		putVideo(new File(CCGlobal.VIDEO_DIR, "20170501100000_20170501100100.mp4"), 1024);
		connect();
		MediaFileContentFragment videos = tab(2);
		MediaLocalFileFragment local = page(videos, 0);
		// The one older copy is listed before any download, and it must stay listed after them.
		assertEquals(1, names(local).size());
		MediaFileContentFragment photos = tab(3);
		MediaDevFileFragment devPhotos = page(photos, 1);
		click(photos, R.id.head_right_tv);
		// In select mode a tap selects; index 1 is P1 since P2 (newer) is at index 0.
		tap(devPhotos, 1);
		bottom(photos, R.id.bottom_left_button);
		host.run(2000);
		// Photos are saved under PHOTO_DIR with the recorder's file name.
		assertTrue(new File(CCGlobal.PHOTO_DIR, P1).isFile());
		// the recorder's photo grid marks the photo now on the phone
		assertEquals(View.GONE, downloadMark(devPhotos, 0));
		assertEquals(View.VISIBLE, downloadMark(devPhotos, 1));

		// Switching back to the video tab; videos still refers to the fragment found earlier.
		tab(2);
		MediaDevFileFragment dev = page(videos, 1);
		click(videos, R.id.head_right_tv);
		// head_right_tv turns select mode on, and the download click below turns it off.
		assertTrue(videos.isSelectMode());
		tap(dev, 0);
		tap(dev, 1);
		tap(dev, 2);
		bottom(videos, R.id.bottom_left_button);
		assertFalse(videos.isSelectMode());
		assertEquals(text(R.string.file_add_to_download_list), topToast());
		host.run(3000);
		// The full 200 KB length shows V1 arrived complete, not just created.
		assertEquals(200 * 1024, new File(CCGlobal.VIDEO_DIR, V1).length());
		assertTrue(new File(CCGlobal.SOS_DIR, SOS).isFile());
		// Each clip lands in the phone folder of its category: plain, SOS or wonderful.
		assertTrue(new File(CCGlobal.WONDERFUL_DIR, WON).isFile());
		// Row 2 is V1, now marked as on the phone.
		assertEquals(View.VISIBLE, downloadMark(dev, 2));
		// the phone's page lists the copies
		assertEquals(Arrays.asList(WON, SOS, V1, "20170501100000_20170501100100.mp4"), names(page(videos, 0)));
	}

	@Test
	public void selectionDeletedOnTheRecorderWithTheQueueWarning() throws Exception {
		connect();
		// At 10 KB/s V1's 200 KB cannot finish in the 500 ms below, so it is still queued when the
		// delete starts.
		StandInServer.start().deviceKBps = 10;
		MediaFileContentFragment videos = tab(2);
		MediaDevFileFragment dev = page(videos, 1);
		click(videos, R.id.head_right_tv);
		// Index 2 is V1; queuing it is what makes the later delete warn about the queue.
		tap(dev, 2);
		bottom(videos, R.id.bottom_left_button);
		host.run(500);
		assertEquals(1, MediaDownloadManager.getInstance().getDownloadList().size());
		click(videos, R.id.head_right_tv);
		tap(dev, 1);
		// Selecting SOS and V1 includes the queued file, which picks the with-download dialog
		// text.
		tap(dev, 2);
		bottom(videos, R.id.bottom_right_button);
		assertEquals(text(R.string.file_delete_with_download), dialogText());
		confirm();
		host.run(2000);
		// Confirming drops the queued V1 along with the recorder files.
		assertTrue(MediaDownloadManager.getInstance().getDownloadList().isEmpty());
		assertFalse(new File(card, "video/" + SOS).exists());
		assertFalse(new File(card, "video/" + V1).exists());
		assertTrue(new File(card, "video/" + WON).exists());
		assertEquals(Arrays.asList(WON), names(dev));
		assertEquals(text(R.string.file_delete_success), topToast());
		dev.onRefresh();
		host.run(1500);
		// A fresh load from the recorder still lists only WON, so the deletes reached the card.
		assertEquals(Arrays.asList(WON), names(dev));
	}

	@Test
	public void selectionDeletedOnThePhone() throws Exception {
		putVideo(new File(CCGlobal.VIDEO_DIR, V1), 1024);
		putVideo(new File(CCGlobal.SOS_DIR, SOS), 1024);
		MediaFileContentFragment videos = tab(2);
		MediaLocalFileFragment local = page(videos, 0);
		click(videos, R.id.head_right_tv);
		// bottom_left_text selects every item on the page, as the count of 2 confirms.
		bottom(videos, R.id.bottom_left_text);
		assertEquals(2, local.getSelectedCount());
		bottom(videos, R.id.bottom_right_button);
		assertEquals(text(R.string.file_delete_confirm_tips), dialogText());
		confirm();
		host.run(1000);
		assertFalse(new File(CCGlobal.VIDEO_DIR, V1).exists());
		assertFalse(new File(CCGlobal.SOS_DIR, SOS).exists());
		assertEquals(0, local.adapter.getCount());
		// An empty page hides its grid.
		assertEquals(View.GONE, local.gridView.getVisibility());
	}

	@Test
	public void downloadQueueShowsProgressAndCancelsOrRemoves() throws Exception {
		connect();
		// 4 KB/s keeps the first download running through the checks on the queue screen.
		StandInServer.start().deviceKBps = 4;
		MediaFileContentFragment videos = tab(2);
		MediaDevFileFragment dev = page(videos, 1);
		click(videos, R.id.head_right_tv);
		tap(dev, 0);
		tap(dev, 1);
		tap(dev, 2);
		bottom(videos, R.id.bottom_left_button);
		click(videos, R.id.head_left_button);
		PopupWindow more = field(videos, "moreWindow");
		// The category window shows the queue length, 3 after queuing all three clips.
		assertEquals("3", ((TextView) more.getContentView().findViewById(R.id.item_file_down_count)).getText().toString());
		more.getContentView().findViewById(R.id.item_file_download_layout).performClick();
		// host.run returns the activity then on top, here the queue screen.
		MediaDownloadActivity queue = (MediaDownloadActivity) host.run(3000);
		ListView list = (ListView) queue.findViewById(R.id.download_listview);
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 is WON, the first of the selection in grid order and the one downloading.
		assertEquals(WON, text(row, R.id.media_file_name));
		assertTrue(((ProgressBar) row.findViewById(R.id.media_file_progress)).getProgress() > 0);
		assertTrue(text(row, R.id.media_file_speed).endsWith("KB/s"));
		// Rows behind the running one show the waiting text in place of a speed.
		assertEquals(text(R.string.file_waitting_download), text(list.getAdapter().getView(1, null, list), R.id.media_file_speed));
		host.screenshot(queue.getWindow().getDecorView(), "media-download-queue");

		// edit mode: remove a waiting file, then cancel the running one
		queue.findViewById(R.id.head_right_tv).performClick();
		// Rows are toggled by calling onItemClick directly with position and id, as tap() does for
		// grids.
		queue.onItemClick(list, null, 2, 2);
		queue.findViewById(R.id.file_select_button).performClick();
		queue.onItemClick(list, null, 2, 2);
		queue.onItemClick(list, null, 0, 0);
		queue.findViewById(R.id.file_delete_button).performClick();
		// The edit session ends with one waiting entry removed, leaving 2.
		assertEquals(2, MediaDownloadManager.getInstance().getDownloadList().size());
		queue.findViewById(R.id.head_right_tv).performClick();
		queue.onItemClick(list, null, 0, 0);
		queue.findViewById(R.id.file_delete_button).performClick();
		// Removing the running entry asks for confirmation, unlike a waiting one.
		assertEquals(text(R.string.file_download_cancel_tips), dialogText());
		confirm();
		// Speed back to 0 so the entry still queued finishes within the next run.
		StandInServer.start().deviceKBps = 0;
		host.run(3000);
		assertTrue(MediaDownloadManager.getInstance().getDownloadList().isEmpty());
		// Only V1 reaches the phone; cancelled or removed entries leave no file in SOS_DIR or
		// WONDERFUL_DIR.
		assertTrue(new File(CCGlobal.VIDEO_DIR, V1).isFile());
		assertFalse(new File(CCGlobal.SOS_DIR, SOS).exists());
		assertFalse(new File(CCGlobal.WONDERFUL_DIR, WON).exists());
		// The list hides once the queue is empty.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void photoViewerSwipesZoomsDownloadsSharesAndDeletes() throws Exception {
		connect();
		MediaFileContentFragment photos = tab(3);
		MediaDevFileFragment dev = page(photos, 1);
		tap(dev, 0);
		ShowPhotosActivity viewer = (ShowPhotosActivity) host.run(1000);
		// The counter reads position / total, 1-based.
		assertEquals("1 / 2", text(viewer, R.id.bottom_center_text));
		// The pager adapter's cached view for page 0 is read through reflection.
		PhotoView first = (PhotoView) ((ImagePagerAdapter<?>) field(viewer, "adapter")).getCachedView(0);
		first.setScale(2f);
		((ViewPager) viewer.findViewById(R.id.photo_pager)).setCurrentItem(1);
		host.run(300);
		assertEquals("2 / 2", text(viewer, R.id.bottom_center_text));
		// Swiping away resets the zoom of the page left behind to 1.
		assertEquals(1f, first.getScale(), 0.01f);
		// On a recorder photo the left button downloads; on the phone's copy below the same button
		// shares.
		viewer.findViewById(R.id.bottom_left_button).performClick();
		host.run(2000);
		assertTrue(new File(CCGlobal.PHOTO_DIR, P1).isFile());
		viewer.findViewById(R.id.bottom_right_button).performClick();
		confirm();
		host.run(1000);
		assertFalse(new File(card, "photo/" + P1).exists());
		// Deleting on the recorder drops the photo from the viewer, leaving one of one.
		assertEquals("1 / 1", text(viewer, R.id.bottom_center_text));
		viewer.findViewById(R.id.head_left_button).performClick();
		host.run(1500);
		assertEquals(Arrays.asList(P2), names(dev));

		// the phone's copy: share it through the share window, then delete it
		MediaLocalFileFragment local = page(photos, 0);
		tap(local, 0);
		viewer = (ShowPhotosActivity) host.run(1000);
		viewer.findViewById(R.id.bottom_left_button).performClick();
		// shareWindow is a static field, so field() reads it from MediaOpener's class with no
		// instance.
		PopupWindow share = field(MediaOpener.class, "shareWindow");
		share.getContentView().findViewById(R.id.wechat).performClick();
		confirm();
		host.run(500);
		// The success string's %s is stripped and the rest trimmed so it can be matched as a
		// prefix of the formatted toast.
		assertTrue(topToast(), topToast().startsWith(text(R.string.file_share_success).replace("%s", "").trim()));
		viewer.findViewById(R.id.bottom_right_button).performClick();
		confirm();
		host.run(1000);
		assertFalse(new File(CCGlobal.PHOTO_DIR, P1).exists());
		// Deleting the only phone photo closes the viewer.
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void videoPlayerStreamsOrPlaysTheCopySeeksRotatesDownloadsAndDeletes() throws Exception {
		ShadowSensorManager sensors = shadowOf(host.app().getSystemService(SensorManager.class));
		// An accelerometer is added so the player has a sensor to listen to; the check after
		// leaving proves its listener was removed.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		connect();
		MediaFileContentFragment videos = tab(2);
		MediaDevFileFragment dev = page(videos, 1);
		tap(dev, 2);
		ShowVideoActivity player = (ShowVideoActivity) host.run(1000);
		VideoView video = (VideoView) player.findViewById(R.id.play_video_videoview);
		// The recorder copy is streamed over HTTP from its card path under /mnt/extsd.
		assertEquals("http://192.168.100.1:80/mnt/extsd/video/" + V1, shadowOf(video).getVideoPath());
		// The shadow has no media, so the duration is set by hand for the seek below.
		shadowOf(video).setDuration(60000);
		SeekBar seek = (SeekBar) player.findViewById(R.id.play_video_seekbar);
		seek.setProgress(25);
		player.onStopTrackingTouch(seek);
		// Progress 25 of 100 on a 60000 ms clip seeks to 25 × 60000 / 100 = 15000 ms.
		assertEquals(15000, video.getCurrentPosition());
		Configuration land = new Configuration(player.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Calling onConfigurationChanged directly switches the player to its landscape layout,
		// which hides the portrait bottom bar.
		player.onConfigurationChanged(land);
		assertFalse((Boolean) field(player, "portrait"));
		assertEquals(View.GONE, player.findViewById(R.id.video_por_bottom_layout).getVisibility());
		// The landscape layout has its own download button.
		player.findViewById(R.id.video_lan_download).performClick();
		host.run(2000);
		assertTrue(new File(CCGlobal.VIDEO_DIR, V1).isFile());
		player.findViewById(R.id.head_left_button).performClick();
		host.run(500);
		assertTrue(sensors.getListeners().isEmpty());

		// opened again, it plays the phone's copy; delete removes that copy only
		tap(dev, 2);
		player = (ShowVideoActivity) host.run(1000);
		video = (VideoView) player.findViewById(R.id.play_video_videoview);
		// With a phone copy present, the same row opens the local file path instead of the stream.
		assertEquals(new File(CCGlobal.VIDEO_DIR, V1).getPath(), shadowOf(video).getVideoPath());
		player.findViewById(R.id.video_por_delete).performClick();
		confirm();
		host.run(500);
		assertFalse(new File(CCGlobal.VIDEO_DIR, V1).exists());
		// Deleting from a local playback leaves the recorder's file in place.
		assertTrue(new File(card, "video/" + V1).exists());
		assertTrue(player.isFinishing());

		// a wonderful clip on the phone is shared instead of downloaded
		putVideo(new File(CCGlobal.WONDERFUL_DIR, WON), 1024);
		// Index 0 is WON, which now has a copy in WONDERFUL_DIR.
		tap(dev, 0);
		player = (ShowVideoActivity) host.run(1000);
		player.findViewById(R.id.video_por_download).performClick();
		assertTrue(((PopupWindow) field(MediaOpener.class, "shareWindow")).isShowing());
		// The share window opens and nothing is queued.
		assertTrue(MediaDownloadManager.getInstance().getDownloadList().isEmpty());
		player.findViewById(R.id.head_left_button).performClick();
		host.run(500);

		// from the recorder: delete on the recorder
		tap(dev, 2);
		player = (ShowVideoActivity) host.run(1000);
		player.findViewById(R.id.video_por_delete).performClick();
		confirm();
		host.run(1500);
		assertFalse(new File(card, "video/" + V1).exists());
		assertTrue(player.isFinishing());
		// V1 is gone from the card and from the recorder list.
		assertEquals(Arrays.asList(WON, SOS), names(dev));
	}

	@Test
	public void offlineOrWithoutCardNothingIsListed() throws Exception {
		// The log is cleared so the check below sees only requests made while offline.
		StandInServer.start().log.clear();
		MediaFileContentFragment videos = tab(2);
		MediaDevFileFragment dev = page(videos, 1);
		assertEquals(0, dev.adapter.getCount());
		// Offline the page shows its loading layout with no items.
		assertEquals(View.VISIBLE, dev.loadingLayout.getVisibility());
		for (String line : StandInServer.start().log) {
			// No request while offline may touch sunxi.db.
			assertFalse(line, line.contains("sunxi.db"));
		}

		connect();
		dev.onRefresh();
		host.run(1500);
		assertEquals(3, dev.adapter.getCount());
		click(videos, R.id.head_right_tv);
		tap(dev, 0);
		// Removing the card while selecting drops select mode and hides the grid before any
		// refresh.
		UNTool.setCardIn(false);
		host.run(500);
		assertFalse(videos.isSelectMode());
		assertEquals(View.GONE, dev.gridView.getVisibility());
		dev.onRefresh();
		host.run(1500);
		assertEquals(0, dev.adapter.getCount());
	}

	@Test
	public void noRoomFailedDownloadAndRefusedDeletes() throws Exception {
		connect();
		String huge = "20170604100000_20170604100100.mp4";
		try (RandomAccessFile out = new RandomAccessFile(new File(card, "video/" + huge), "rw")) {
			// 10L << 40 is 10 × 2^40 bytes, about 11 TB; setLength makes the file report that size
			// without writing it, so the storage check refuses the download.
			out.setLength(10L << 40);
		}
		MediaFileContentFragment videos = tab(2);
		MediaDevFileFragment dev = page(videos, 1);
		assertEquals(huge, names(dev).get(0));
		click(videos, R.id.head_right_tv);
		tap(dev, 0);
		bottom(videos, R.id.bottom_left_button);
		host.run(300);
		assertEquals(text(R.string.file_download_fail_storage_unenough), topToast());
		assertTrue(MediaDownloadManager.getInstance().getDownloadList().isEmpty());
		// The refused download also clears the selection.
		assertEquals(0, dev.getSelectedCount());
		new File(card, "video/" + huge).delete();

		// the file left the card before it was fetched: the download fails and nothing is kept
		new File(card, "video/" + V1).delete();
		click(videos, R.id.head_right_tv);
		// The list was not reloaded since huge left the card, so it still reads huge, WON, SOS, V1
		// and index 3 is V1.
		tap(dev, 3);
		bottom(videos, R.id.bottom_left_button);
		host.run(1500);
		// The request is made and fails because the file is gone, proving the failure comes from
		// the fetch.
		assertTrue(StandInServer.start().log.contains("GET 192.168.100.1/mnt/extsd/video/" + V1));
		assertTrue(MediaDownloadManager.getInstance().getDownloadList().isEmpty());
		// No partial or temporary file stays in VIDEO_DIR.
		assertEquals(0, new File(CCGlobal.VIDEO_DIR).list().length);

		// the recorder refuses to delete a file it no longer has
		tap(dev, 3);
		ShowVideoActivity player = (ShowVideoActivity) host.run(1000);
		player.findViewById(R.id.video_por_delete).performClick();
		confirm();
		host.run(1000);
		assertEquals(text(R.string.file_delete_fail), topToast());
		// On failure the dialog closes but the player stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(player.isFinishing());
		// the app has let the recorder go (its connect failed): the delete fails at once
		X1Device device = CCGlobal.device;
		// With no device the delete fails without asking the recorder; the saved device is
		// restored so later steps can reach the recorder again.
		CCGlobal.device = null;
		player.findViewById(R.id.video_por_delete).performClick();
		confirm();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		CCGlobal.device = device;
		player.findViewById(R.id.head_left_button).performClick();
		host.run(1500);

		// the recorder refuses to delete the selection: the files stay listed
		UNTool.setRefusal(-1);
		click(videos, R.id.head_right_tv);
		tap(dev, 0);
		bottom(videos, R.id.bottom_right_button);
		confirm();
		host.run(1500);
		UNTool.setRefusal(0);
		assertEquals(text(R.string.file_delete_fail), topToast());
		assertTrue(new File(card, "video/" + WON).exists());
		// The refused delete leaves the list unchanged.
		assertEquals(Arrays.asList(WON, SOS), names(dev));

		MediaDevFileFragment devPhotos = page(tab(3), 1);
		tap(devPhotos, 0);
		ShowPhotosActivity viewer = (ShowPhotosActivity) host.run(1000);
		// P2 is removed from the card behind the open viewer, so the recorder has nothing to
		// delete.
		new File(card, "photo/" + P2).delete();
		viewer.findViewById(R.id.bottom_right_button).performClick();
		confirm();
		host.run(1000);
		assertEquals(text(R.string.file_delete_fail), topToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The counter stays at 1 / 2, so the viewer kept the photo.
		assertEquals("1 / 2", text(viewer, R.id.bottom_center_text));
	}

	// ---- helpers ----

	/** Connects the recorder as the recorder tab does once the phone is on its Wi-Fi: search, connect, settings, card. */
	void connect() {
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(1).performClick();
		host.run(500);
		// The offline flag is cleared before the search, and the assertions require the device to
		// be initialised with card space read.
		CCGlobal.isOffLineMode = false;
		UNTool.getInstance().sendSearchDevice();
		host.run(2000);
		assertTrue(CCGlobal.isInitDevice);
		assertTrue(CCGlobal.device.getTotal() > 0);
	}

	/**
	 * Child 2 is the video tab and child 3 the photo tab; both use MediaFileContentFragment, so
	 * the one not hidden is the tab on screen.
	 */
	MediaFileContentFragment tab(int index) {
		((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(index).performClick();
		host.run(500);
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MediaFileContentFragment && !fragment.isHidden()) {
				return (MediaFileContentFragment) fragment;
			}
		}
		throw new AssertionError("no media tab shown");
	}

	@SuppressWarnings("unchecked")
	<T extends AbsMediaFileFragment> T page(MediaFileContentFragment content, int index) {
		((RadioGroup) content.getView().findViewById(R.id.tab_group)).getChildAt(index).performClick();
		host.run(1500);
		return (T) (index == 0 ? field(content, "localFragment") : field(content, "remoteFragment"));
	}

	static List<String> names(AbsMediaFileFragment page) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < page.adapter.getCount(); i++) {
			names.add(page.adapter.getItem(i).getName());
		}
		return names;
	}

	static List<String> days(AbsMediaFileFragment page) {
		List<String> days = new ArrayList<>();
		for (int i = 0; i < page.adapter.getCount(); i++) {
			days.add(page.adapter.getItem(i).getCreateTime());
		}
		return days;
	}

	static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
	}

	/** Taps item i of a grid, as the grid reports it. */
	static void tap(AbsMediaFileFragment page, int i) {
		// The view argument is null; the page is expected to work from the position alone.
		page.onItemClick(page.gridView, null, i, i);
	}

	/**
	 * bottomWindow is the popup of actions shown in select mode.
	 */
	static void bottom(MediaFileContentFragment content, int id) {
		((PopupWindow) field(content, "bottomWindow")).getContentView().findViewById(id).performClick();
	}

	static int downloadMark(AbsMediaFileFragment page, int i) {
		// A fresh row view is built each time, so the mark reflects the adapter's current state.
		return page.adapter.getView(i, null, page.gridView).findViewById(R.id.icon_file_download).getVisibility();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void confirm() {
		// Only the most recent dialog is used; the assertion fails if it was already closed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_button_confirm).performClick();
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
	}

	String text(int resId) {
		return host.app().getString(resId);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			// A Class owner means a static field: the class is searched and the field read with a
			// null receiver.
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = null;
			// Walks up superclasses until the field is found; a name found nowhere ends with a
			// NullPointerException once getSuperclass returns null.
			for (; field == null; type = type.getSuperclass()) {
				try {
					field = type.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			field.setAccessible(true);
			return (T) field.get(owner instanceof Class ? null : owner);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void putVideo(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// Sets the length without writing content, which is enough for listing, size checks
			// and downloads.
			out.setLength(size);
		}
	}

	static void putPhoto(File file, int color) throws IOException {
		file.getParentFile().mkdirs();
		// A 64 × 48 single-colour bitmap, compressed to JPEG at quality 90, gives a real decodable
		// photo.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Files of that name the process holds open. */
	static int openFiles(String name) {
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Each entry is a symbolic link to what the descriptor holds; a descriptor closed
				// between listing and reading throws and is skipped.
				count += Files.readSymbolicLink(fd.toPath()).toString().contains(name) ? 1 : 0;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return count;
	}

	/**
	 * Deletes everything under dir but keeps dir itself; a missing dir lists null and is left
	 * alone.
	 */
	static void clear(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are emptied before deletion, since File.delete fails on a non-empty
				// directory.
				clear(child);
				child.delete();
			}
		}
	}
}
