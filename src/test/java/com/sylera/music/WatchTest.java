package com.sylera.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.VideoDetailActivity;
import com.sylera.music.ui.VideoDetailActivity2;
import com.sylera.music.ui.VideoListActivity;
import com.sylera.music.utils.CommonUtils;
import com.sylera.music.utils.ShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Watching a video from the home list and from the music tab. */
@RunWith(AppTestRunner.class)
public class WatchTest {

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		Detail.media();
	}

	/**
	 * True when any recorded stat text contains part, e.g. "v_v1022.html" for the play stat naming
	 * that page. The scan holds the list's monitor, so it does not run alongside code that locks
	 * the same list to change it.
	 */
	private static boolean stat(String part) {
		synchronized (StubServer.stats) {
			return StubServer.stats.stream().anyMatch(s -> s.contains(part));
		}
	}

	@Test
	public void homeRowPlaysItsVideoWithIntroAndPlayStat() {
		MainActivity main = Detail.main(false);
		Detail.tap(Detail.list(main, 1), 0);
		VideoDetailActivity d = Ui.next(main);
		Ui.waitFor(() -> Detail.playing("v1022", "vga"));
		assertEquals("新歌速递 第8期 六月新歌", Detail.text(d, R.id.center_tv));
		assertEquals("24:55", Detail.text(d, R.id.total_time_tv));
		// The timed checks below start only once the play stat for v1022's page has been seen and
		// the recommend fragment is attached.
		Ui.waitFor(() -> stat("v_v1022.html") && d.getSupportFragmentManager().findFragmentByTag("recommend") != null);

		// The seek bar counts milliseconds: after 2000 ms of play the bar reads 2000 and the label
		// reads 00:02.
		Detail.idle(2000);
		SeekBar bar = d.findViewById(R.id.progress_sb);
		assertEquals("00:02", Detail.text(d, R.id.progress_time_tv));
		assertEquals(2000, bar.getProgress());
		// A user drag to 600000 ms moves the label to 10:00 at once, and the position read after
		// the pause below shows that playback was sought there too.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600000, true);
		assertEquals("10:00", Detail.text(d, R.id.progress_time_tv));
		Detail.idle(500);
		MediaPlayer player = Detail.players.get(0);
		// The first click pauses. The position is then at least 600000, so the drag was applied to
		// the player.
		d.findViewById(R.id.play_btn).performClick();
		int paused = player.getCurrentPosition();
		assertTrue(paused >= 600000);
		// While paused, three seconds pass without the position moving. A drag to 60000 ms then
		// neither seeks the player nor keeps the label, which shows the paused position again next
		// to the 24:55 total.
		Detail.idle(3000);
		assertFalse(player.isPlaying());
		assertEquals(paused, player.getCurrentPosition());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		Detail.idle(500);
		assertEquals(paused, player.getCurrentPosition());
		// CommonUtils.toTime gives the same mm:ss form as the label, as with 600000 ms shown as
		// 10:00 above.
		assertEquals(CommonUtils.toTime(paused) + " 24:55", Detail.text(d, R.id.progress_time_tv) + " " + Detail.text(d, R.id.total_time_tv));
		// A second click resumes, so two seconds later the bar is past the paused position.
		d.findViewById(R.id.play_btn).performClick();
		Detail.idle(2000);
		assertTrue(bar.getProgress() > paused);
		// The intro tab shows the intro pane in place of the comment pane, and
		// button_control_show_hide brings the comment pane back.
		Detail.menu(d, R.id.intro_btn);
		assertTrue(d.findViewById(R.id.intro_rl).isShown() && !d.findViewById(R.id.comment_rl).isShown());
		assertEquals("六月新歌一网打尽。", Detail.text(d, R.id.intro_tv));
		d.findViewById(R.id.button_control_show_hide).performClick();
		assertTrue(d.findViewById(R.id.comment_rl).isShown() && !d.findViewById(R.id.intro_rl).isShown());
	}

	@Test
	public void recommendTabFullScreenNextVideosToTheListsEndAndAPlayedOneAgain() {
		MainActivity main = Detail.main(false);
		Detail.tap(Detail.list(main, 5), 4);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Built through an ActivityController so the test can deliver a configuration change to
		// this activity below.
		ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
		VideoDetailActivity d = c.get();
		Ui.waitFor(() -> Detail.playing("v1018", "vga"));
		View tab = Detail.view(d, "recommend");
		d.findViewById(R.id.detail_right_btn).performClick();
		ListView recommend = Detail.list(tab, 5);
		// The recommend list holds six rows, all from the 经典重温 series. Items are read past the
		// header views because getItemAtPosition counts headers.
		assertEquals(6, Detail.rows(recommend));
		for (int i = 0; i < 6; i++) {
			assertTrue(((MusicVideo) recommend.getItemAtPosition(i + recommend.getHeaderViewsCount())).getTitle().startsWith("经典重温"));
		}

		// Entering full screen requests landscape, keeps header_bar shown and hides
		// button_control_show_hide. Leaving requests sensor portrait and reverses both.
		d.findViewById(R.id.full_screen_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, d.getRequestedOrientation());
		assertEquals(View.VISIBLE, d.findViewById(R.id.header_bar).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.button_control_show_hide).getVisibility());
		// Requesting an orientation does not change Robolectric's configuration, so the test sets
		// the land qualifier and delivers the change itself before leaving full screen.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		d.findViewById(R.id.full_screen_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, d.getRequestedOrientation());
		assertEquals(View.GONE, d.findViewById(R.id.header_bar).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.button_control_show_hide).getVisibility());

		// Each ended video moves on to the next row down the recommend list: from v1018 to v1015,
		// v1012, v1009, v1006 and then v1003.
		for (String next : new String[] { "v1015", "v1012", "v1009", "v1006", "v1003" }) {
			Detail.end(d);
			Ui.waitFor(() -> Detail.playing(next, "vga"));
		}
		// After v1003, the list's last row, ends, its title stays in place, and the list screen
		// opened by menu_ib shows the same title.
		Detail.end(d);
		assertEquals("经典重温 第1期 校园民谣", Detail.text(d, R.id.center_tv));
		d.findViewById(R.id.menu_ib).performClick();
		assertEquals("经典重温 第1期 校园民谣", Detail.text(Ui.next(d), R.id.title_tv));
		// Picking a row already played (v1015) starts it again from under one second, and both
		// title views show its title.
		Detail.tap(recommend, 1);
		Ui.waitFor(() -> Detail.playing("v1015", "vga"));
		assertTrue(Detail.players.get(Detail.players.size() - 1).getCurrentPosition() < 1000);
		assertEquals("经典重温 第5期 母亲节特辑", Detail.text(d, R.id.center_tv));
		assertEquals("经典重温 第5期 母亲节特辑", ((TextView) d.findViewById(R.id.videoplayer_ll).findViewById(R.id.title_tv)).getText());
		// After a play error another pick plays on to a next video, from its start
		shadowOf(Detail.players.get(Detail.players.size() - 1)).invokeErrorListener(1, 0);
		// The error on the last player does not block the next pick: v1012 plays, and when it ends
		// a new player at index n starts from under five seconds.
		Detail.tap(recommend, 2);
		Ui.waitFor(() -> Detail.playing("v1012", "vga"));
		int n = Detail.players.size();
		Detail.end(d);
		Ui.waitFor(() -> Detail.players.size() > n && Detail.players.get(n).isPlaying());
		assertTrue(Detail.players.get(n).getCurrentPosition() < 5000);

		// The play-order button toggles random mode with a toast. The flag is kept in ShareUtil,
		// so a newly opened music detail screen sees it, and its own button switches back to
		// sequential.
		d.findViewById(R.id.sequence_btn).performClick();
		assertEquals("已切换至随机播放", ShadowToast.getTextOfLatestToast());
		assertTrue(ShareUtil.getInstance(d).getRandomMode());
		Detail.open(true, 0).findViewById(R.id.sequence_btn).performClick();
		assertEquals("已切换至顺序播放", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qualityPopupKeepsThePlaceAndRandomModePlaysAnother() {
		VideoDetailActivity2 d = Detail.open(true, 0);
		Ui.waitFor(() -> Detail.playing("v1021", "vga") && d.getSupportFragmentManager().findFragmentByTag("recommend") != null);
		// Five seconds pass at vga before the switch, so the position carried to the qvga player
		// is at least 5000 ms.
		Detail.idle(5000);
		d.findViewById(R.id.gaoqing_tv).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Picking 流畅 in the quality popup relabels the button and plays v1021's qvga file on a
		// second player (index 1).
		popup.getContentView().findViewById(R.id.liuchang_tv).performClick();
		Ui.waitFor(() -> Detail.playing("v1021", "qvga"));
		assertEquals("流畅", Detail.text(d, R.id.gaoqing_tv));
		assertTrue(Detail.players.get(1).getCurrentPosition() >= 5000);

		// Robolectric starts each test with empty preferences, so this click turns random mode on.
		// The end below then picks a random recommend row, here one titled 音乐现场.
		d.findViewById(R.id.sequence_btn).performClick();
		Detail.list(Detail.view(d, "recommend"), 7);
		int made = Detail.players.size();
		Detail.end(d);
		// A random pick may be the video that just ended: it then plays again from its start.
		Ui.waitFor(() -> Detail.players.size() > made && Detail.players.get(Detail.players.size() - 1).isPlaying());
		assertTrue(Detail.players.get(Detail.players.size() - 1).getCurrentPosition() < 1000);
		assertTrue(Detail.text(d, R.id.center_tv).startsWith("音乐现场"));
	}

	@Test
	public void aDownloadedVideoKeepsItsPlaceOnAQualitySwitch() {
		String file = "/mnt/sdcard/56Music/dl.mp4";
		// Robolectric's MediaPlayer must have media info registered for a source before it can be
		// set. This gives the local file a length of 1560000 ms (26:00) and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(1560000, 0));
		DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
		// A download row titled like the 音乐现场 第8期 video and pointing at that file is saved before
		// the screen opens, then removed once it is open.
		db.saveInfo(new DownloadInfo("音乐现场 第8期 夏夜摇滚", "", file, 5, 5, "http://v.videosite.example/x", ""));
		VideoDetailActivity2 d = Detail.open(true, 0);
		db.deleteByFileUrl(file);
		// The wait checks only for a single playing player, not for v1021 at vga.
		Ui.waitFor(() -> Detail.players.size() == 1 && Detail.players.get(0).isPlaying());
		Detail.idle(5000);
		d.findViewById(R.id.gaoqing_tv).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// After the switch, the qvga stream starts at 5000 ms or later, keeping the place reached
		// on the first player.
		popup.getContentView().findViewById(R.id.liuchang_tv).performClick();
		Ui.waitFor(() -> Detail.playing("v1021", "qvga"));
		assertTrue(Detail.players.get(1).getCurrentPosition() >= 5000);
		popup.dismiss();
	}

	@Test
	public void restoredDetailScreenPlaysAgain() {
		MainActivity main = Detail.main(false);
		Detail.tap(Detail.list(main, 1), 0);
		ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Ui.waitFor(() -> Detail.playing("v1022", "vga"));
		// Recreating replaces the activity, and the new one starts v1022 again. A count of two
		// players shows that only one new player was made.
		c.recreate();
		Ui.waitFor(() -> Detail.players.size() > 1 && Detail.playing("v1022", "vga"));
		assertEquals("新歌速递 第8期 六月新歌", Detail.text(c.get(), R.id.center_tv));
		assertEquals(2, Detail.players.size());
	}

	@Test
	public void detailScreensOpenWithoutANetwork() {
		// With no active network, both kinds of detail screen still open and size the player area
		// to width × 171 / 320. For example, 480 px wide gives 256 (82080 / 320, truncated).
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		for (boolean music : new boolean[] { false, true }) {
			Activity d = Detail.open(music, 0);
			assertEquals(CommonUtils.getWidth(d) * 171 / 320, d.findViewById(R.id.videoplayer_ll).getLayoutParams().height);
		}
	}

	@Test
	public void listButtonOpensTheListWhosePickPlays() {
		VideoDetailActivity2 d = Detail.open(true, 0);
		Detail.list(Detail.view(d, "recommend"), 3);
		d.findViewById(R.id.menu_ib).performClick();
		VideoListActivity list = Ui.next(d);
		ListView rows = Detail.list(list, 3);
		Ui.pull(list.findViewById(R.id.music_lv), false);
		rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom() - 1);
		Detail.list(list, 3);
		// Tapping row 2 finishes the list screen. Robolectric does not pass the result back on its
		// own, so receiveResult hands it to the detail screen, which then plays v1016.
		Detail.tap(rows, 2);
		assertTrue(list.isFinishing());
		shadowOf(d).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Ui.waitFor(() -> Detail.playing("v1016", "vga"));
		assertEquals("音乐现场 第6期 乐队对决", Detail.text(d, R.id.center_tv));
		// The comment tab sends 好听, and after the success toast a pull refresh shows one comment
		// row.
		Detail.menu(d, R.id.comment_btn);
		Detail.send(d, "好听");
		Ui.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		PullToRefreshBase<ListView> comments = d.findViewById(R.id.pull_to_refresh_lv);
		Ui.pull(comments, false);
		Ui.waitFor(() -> Detail.rows(comments.getRefreshableView()) == 1 && comments.isShown());
	}

	@Test
	public void fullScreenKeptThroughTheBackgroundLeavesToThePortraitSize() {
		MainActivity main = Detail.main(true);
		Detail.tap(Detail.list(Detail.view(main, "musicRecommend"), 0), 0);
		ActivityController<VideoDetailActivity2> c = Robolectric.buildActivity(VideoDetailActivity2.class,
				shadowOf(main).getNextStartedActivity()).setup();
		VideoDetailActivity2 d = c.get();
		Ui.waitFor(() -> Detail.playing("v1021", "vga"));
		// Keeps the portrait height of the player area to compare against after leaving full
		// screen.
		int height = d.findViewById(R.id.videoplayer_ll).getLayoutParams().height;
		d.findViewById(R.id.full_screen_btn).performClick();
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		// The activity goes to the background and back while in landscape full screen, before the
		// exit click.
		c.pause().stop().restart().resume();
		// Leaving full screen after that round trip asks for sensor portrait and restores the
		// saved portrait height.
		d.findViewById(R.id.full_screen_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, d.getRequestedOrientation());
		assertEquals(height, d.findViewById(R.id.videoplayer_ll).getLayoutParams().height);
	}

	@Test
	public void failedPlayStatIsKeptUntilAStartSendsIt() {
		// While stats fail, opening the home detail screen queues one offline play-stat item in
		// ShareUtil.
		StubServer.failStats = true;
		Detail.open(false, 0);
		ShareUtil share = ShareUtil.getInstance(RuntimeEnvironment.getApplication());
		Ui.waitFor(() -> share.getOfflineVVItems().length() == 1);
		// A LogoActivity start while stats still fail leaves the queue at one item, not two.
		Robolectric.buildActivity(LogoActivity.class).setup();
		Ui.waitFor(() -> share.getOfflineVVItems().length() == 1);
		StubServer.failStats = false;
		// Once stats succeed, the next LogoActivity start sends the queued stat for v1022 and
		// empties the queue.
		Robolectric.buildActivity(LogoActivity.class).setup();
		Ui.waitFor(() -> stat("v_v1022.html") && share.getOfflineVVItems().length() == 0);
	}
}
