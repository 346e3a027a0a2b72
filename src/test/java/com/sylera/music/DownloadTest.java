/*
 * Drives the app's download flow end to end against the stub server: a detail screen starts a
 * download, the downloads screen pauses, resumes, plays and deletes it, and the bytes on disk are
 * compared with what the server sends. startDownload must run after openDetail, which sets video,
 * url and file, the shared state each test and tearDown use. To make a download stop part-way, a
 * helper thread holds the DatabaseHandler's monitor so the downloader blocks after its first
 * block. Releasing that hold through the unlock latch is the only way the downloader moves on, so
 * every test counts it down before waiting for progress.
 */
package com.sylera.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sylera.music.bean.MusicVideo;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownLoadAdapter;
import com.sylera.music.download.Downloader;
import com.sylera.music.ui.DownloadActivity;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.VideoDetailActivity;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.CommonUtils;
import com.sylera.music.view.PullToRefreshListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Downloading from a detail screen, and the downloads screen. */
@RunWith(AppTestRunner.class)
public class DownloadTest {
	private WoleApplication app;
	private DatabaseHandler db;
	private MainActivity main;
	private MusicVideo video;
	private String url;
	private File file;
	/**
	 * One count only: counting it down releases the thread that holds the database, and any later
	 * count-down does nothing.
	 */
	private final CountDownLatch unlock = new CountDownLatch(1);

	@Before
	public void setUp() {
		StubServer.reset();
		app = (WoleApplication) RuntimeEnvironment.getApplication();
		db = DatabaseHandler.getInstance(app);
	}

	@After
	public void tearDown() throws Exception {
		// Must come before the joins: a downloader still blocked on the held database would never
		// end, and each join would wait its full 10 seconds.
		unlock.countDown();
		for (Downloader downloader : app.getDownloaders().values()) {
			if (downloader.getThread() != null) {
				downloader.getThread().interrupt();
				downloader.getThread().join(10000);
			}
		}
		// url stays null when a test failed before openDetail, and then there is no row or file to
		// remove.
		if (url != null) {
			db.delete(url);
			file.delete();
		}
	}

	@Test
	public void detailDownloadButtonStartsOneDownloadOfTheWholeFile() throws Exception {
		ActivityController<VideoDetailActivity> detail = openDetail();
		tapDownload(detail.get());
		// The screen is only created, not started, so its video has not loaded and the download is
		// refused.
		assertEquals("视频尚未加载完毕", ShadowToast.getTextOfLatestToast());

		startDownload(detail);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		tapDownload(detail.get());
		// A second tap while the first download is still held gives the duplicate toast, not a
		// second download.
		assertEquals("该视频已经加入下载列表", ShadowToast.getTextOfLatestToast());
		unlock.countDown();
		// Finished means the saved complete size has caught up with the saved file size.
		Ui.waitFor(() -> db.getInfo(url).getCompeleteSize() == db.getInfo(url).getFileSize());
		assertArrayEquals(serverBytes(), Files.readAllBytes(file.toPath()));
		tapDownload(detail.get());
		assertEquals("该视频已经下载完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsScreenPausesResumesAndOpensTheFinishedFile() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = new File("/mnt/sdcard");
		// Robolectric reports no sizes for the card by default, so the real /mnt/sdcard sizes are
		// registered as block counts of 4096 bytes each; for example 8 GiB free gives 2097152
		// blocks.
		ShadowStatFs.registerStats(card, (int) (sd.getTotalSpace() / 4096), (int) (sd.getFreeSpace() / 4096),
				(int) (sd.getUsableSpace() / 4096));
		startDownload(openDetail());
		DownloadActivity downloads = openDownloads();
		String storage = Ui.text(downloads.findViewById(R.id.sdcard_status_tv));
		assertTrue(storage, storage.matches("已用 \\S+ \\S*B , 可用 \\S+ \\S*B\n"));
		assertTrue(downloads.findViewById(R.id.download_status_tv).getLayoutParams().width > 0);

		View view = row(downloads);
		DownLoadAdapter.ViewHolder row = (DownLoadAdapter.ViewHolder) view.getTag();
		assertEquals(video.getTitle(), row.title_tv.getText().toString());
		assertEquals(View.VISIBLE, row.down_progress.getVisibility());
		// Tapping a running row pauses it; after the release the downloader ends having written
		// only part of the file.
		tap(view);
		unlock.countDown();
		waitForEnd(row.downloader);
		assertTrue(row.down_info.getText().toString().matches("\\d\\.\\dM / \\d\\.\\dM"));
		assertEquals(View.VISIBLE, row.down_pause.getVisibility());
		int stopped = db.getInfo(url).getCompeleteSize();
		assertTrue(stopped > 0 && stopped < db.getInfo(url).getFileSize());
		// A resume whose file cannot be written leaves the row paused, and a later tap resumes it.
		File aside = new File(file + ".part");
		// A directory at the file's path makes the resumed write fail, while the partial bytes
		// wait under the .part name.
		assertTrue(file.renameTo(aside) && file.mkdir());
		tap(view);
		waitForEnd(row.downloader);
		assertEquals(View.VISIBLE, row.down_pause.getVisibility());
		assertTrue(file.delete() && aside.renameTo(file));

		tap(view);
		waitForEnd(row.downloader);
		assertArrayEquals(serverBytes(), Files.readAllBytes(file.toPath()));
		assertTrue(row.down_info.getText().toString().matches("\\d\\.\\dM"));

		// Lets the player prepare the local file, with a one-second duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		tap(view);
		ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class,
				shadowOf(downloads).getNextStartedActivity()).setup();
		VideoDetailActivity player = c.get();
		assertEquals(file.getPath(), ((MusicVideo) player.getIntent().getSerializableExtra("musicVideo")).getFileUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		Ui.waitFor(() -> player.findViewById(R.id.progress_rl).getVisibility() == View.GONE);

		// Taken from the width before the rotation: a width of 640 gives 640 * 171 / 320 = 342.
		int height = CommonUtils.getWidth(player) * 171 / 320;
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(new Configuration(app.getResources().getConfiguration()));
		player.findViewById(R.id.full_screen_btn).performClick();
		assertEquals(height, player.findViewById(R.id.videoplayer_ll).getLayoutParams().height);
		player.findViewById(R.id.detail_right_btn).performClick();
		player.findViewById(R.id.detail_left_btn).performClick();
		Detail.menu(player, R.id.share_btn);
		player.findViewById(R.id.share_weixin_ib).performClick();
		assertEquals("分享微信成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "de")
	public void deletingTheLastRowShowsTheEmptyView() throws Exception {
		// The German qualifier runs the delete flow under a locale other than the default; the
		// dialog text is still checked as shown.
		startDownload(openDetail());
		unlock.countDown();
		DownloadActivity downloads = openDownloads();
		downloads.findViewById(R.id.right_iv).performClick();
		ListView list = downloads.findViewById(R.id.down_list);
		Downloader downloader = app.getDownloaders().get(url);
		// Each pass confirms deleting the first visible row, then idles so the adapter drops it
		// before the count is read again.
		while (list.getAdapter().getCount() > 0) {
			Ui.waitFor(() -> list.getChildCount() > 0);
			list.performItemClick(list.getChildAt(0), 0, 0);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否删除该缓存视频", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The downloader is stopped before the database and the downloader map are checked, so a
		// late write cannot bring the row back.
		waitForEnd(downloader);
		assertNull(db.getInfo(url));
		assertTrue(app.getDownloaders().isEmpty());
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.empty_ll).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// A freshly opened downloads screen must also find nothing left to show.
		assertEquals(View.VISIBLE, openDownloads().findViewById(R.id.empty_ll).getVisibility());
	}

	/** From the app's start to the detail screen of the home list's second row, created, not yet started. */
	private ActivityController<VideoDetailActivity> openDetail() {
		main = Ui.next(Robolectric.buildActivity(LogoActivity.class).setup().get());
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.music_lv)).getRefreshableView();
		// The second video row exists only once the count passes the headers plus one.
		Ui.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
		int position = list.getHeaderViewsCount() + 1;
		video = (MusicVideo) list.getAdapter().getItem(position);
		url = "http://v.videosite.example/mp4/" + video.getFlvid() + "_vga.mp4";
		// The expected download path, built from the title under the downloader's directory.
		file = new File(Downloader.SD_PATH + video.getTitle() + ".mp4");
		// Removes a row left by an earlier run, so startDownload's wait sees the row this test
		// creates.
		db.delete(url);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
				new ShadowMediaPlayer.MediaInfo(Integer.parseInt(video.getTime()), 0));
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(VideoDetailActivity.class, intent).create();
	}

	private static void tapDownload(VideoDetailActivity detail) {
		detail.findViewById(R.id.button_control_show_hide).performClick();
		detail.findViewById(R.id.down_btn).performClick();
	}

	/**
	 * Shows the detail screen, waits for its video, taps download and, once the row is saved, holds
	 * the database (its methods are synchronized) so that the download stops after its first
	 * block until unlock is counted down.
	 */
	private void startDownload(ActivityController<VideoDetailActivity> detail) throws Exception {
		detail.start().postCreate(null).resume().visible();
		Ui.waitFor(() -> detail.get().findViewById(R.id.progress_rl).getVisibility() == View.GONE);
		tapDownload(detail.get());
		// Polls for up to 10 seconds for the saved row; if it never appears the loop still ends
		// and the later waits fail.
		long end = System.currentTimeMillis() + 10000;
		while (db.getInfo(url) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			// Locking the handler itself blocks its synchronized methods, so the downloader stalls
			// on its next database update.
			synchronized (db) {
				held.countDown();
				try {
					unlock.await();
				} catch (InterruptedException e) {
				}
			}
		}).start();
		// The test goes on only once the lock is held, or the download could finish before it is
		// stopped.
		held.await();
		Ui.waitFor(() -> app.getDownloaders().get(url).getThread() != null);
	}

	private DownloadActivity openDownloads() {
		main.findViewById(R.id.right_iv).performClick();
		return Ui.next(main);
	}

	/** The row of this test's video. */
	private View row(DownloadActivity downloads) {
		ListView list = downloads.findViewById(R.id.down_list);
		Ui.waitFor(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			// Rows are matched by their downloader's url, because the list may also show rows from
			// other downloads.
			if (((DownLoadAdapter.ViewHolder) view.getTag()).downloader.getUrlstr().equals(url)) {
				return view;
			}
		}
		throw new AssertionError("no row for " + url);
	}

	private static void tap(View row) {
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		// Runs the UI work the tap posted before the test reads the row.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForEnd(Downloader downloader) {
		Ui.waitFor(() -> !downloader.getThread().isAlive());
		// Runs what the finished thread posted to the main looper, so the row's views show the
		// final state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] serverBytes() throws Exception {
		// Fetches the same url straight from the stub server, giving the bytes the saved file must
		// equal.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
