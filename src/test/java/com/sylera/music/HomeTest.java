package com.sylera.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.ui.HomeChooserActivity;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.VideoDetailActivity;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.view.PullToRefreshListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The home list and the home chooser, from the app's start. */
@RunWith(AppTestRunner.class)
public class HomeTest {
	private MainActivity main;
	private PullToRefreshListView home;
	private ListView list;

	@Before
	public void setUp() {
		StubServer.reset();
		main = Ui.next(Robolectric.buildActivity(LogoActivity.class).setup().get());
		home = (PullToRefreshListView) main.findViewById(R.id.music_lv);
		list = home.getRefreshableView();
		waitRows(10);
	}

	/** Video rows shown: the list's rows less the two headers and the footer. */
	private int rows() {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private void waitRows(int n) {
		Ui.waitFor(() -> rows() == n);
	}

	private MusicVideo row(int i) {
		return (MusicVideo) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	/** Scrolls the row at this list position (or as near as the list's end allows) to the top. */
	private void scrollTo(int position) {
		int before = list.getFirstVisiblePosition();
		list.setSelection(position);
		Ui.waitFor(() -> list.getFirstVisiblePosition() != before && !list.isLayoutRequested());
	}

	/** A finger on the view's middle, moved by dy in 30 ms and held until lifted `up` ms after it went down; lifted at 40 it flings. */
	private void drag(View view, int dy, int up) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + (i < 4 ? i * 10 : up + i * 10 - 50), action, x, y + dy * Math.min(i, 3) / 3f, 0));
		}
	}

	/** Runs the main looper task by task until the go-to-top button starts to fade out. */
	private static void fade(View top) {
		while (top.getAnimation() == null || !top.getAnimation().hasStarted()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void homeListPagesShowsClockAndOpensVideo() throws Exception {
		assertEquals("新歌速递 第8期 六月新歌", row(0).getTitle());
		assertTrue(Ui.text(list).contains("新歌速递 第8期 六月新歌"));
		Ui.pull(home, true);
		waitRows(20);
		assertEquals("经典重温 第4期 对唱情歌", row(10).getTitle());
		Ui.pull(home, true);
		waitRows(22);
		assertEquals("音乐现场 第1期 春日开场", row(21).getTitle());
		Ui.pull(home, true);
		Ui.waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(22, rows());
		assertEquals(Mode.PULL_FROM_START, home.getMode());
		Ui.pull(home, false);
		waitRows(10);
		assertEquals(Mode.BOTH, home.getMode());

		// The clock beside the top row shows its date; scrolling back up offers the go-to-top button
		View clock = main.findViewById(R.id.layout_clock);
		scrollTo(2 + 7);
		scrollTo(2 + 3);
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertEquals("06月01日\n2014年\n", Ui.text(clock));
		assertEquals(View.VISIBLE, main.findViewById(R.id.section_rl2).getVisibility());
		View top = main.findViewById(R.id.go_top);
		assertEquals(View.VISIBLE, top.getVisibility());
		// A fling or a slow drag back up while it fades keeps it
		fade(top);
		drag(list, -200, 40);
		assertEquals(View.VISIBLE, top.getVisibility());
		fade(top);
		drag(list, 300, 1000);
		assertNull(top.getAnimation());
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		Ui.waitFor(() -> list.getFirstVisiblePosition() <= 1);
		assertEquals(View.GONE, main.findViewById(R.id.section_rl2).getVisibility());

		// A tap opens the detail screen; a finished download is played from its file
		DatabaseHandler db = DatabaseHandler.getInstance(main);
		String file = "/mnt/sdcard/56Music/" + row(1).getTitle() + ".mp4";
		String part = "/mnt/sdcard/56Music/" + row(0).getTitle() + ".mp4";
		db.saveInfo(new DownloadInfo(row(1).getTitle(), "", file, 5, 5, "http://v.videosite.example/x", ""));
		db.saveInfo(new DownloadInfo(row(0).getTitle(), "", part, 3, 5, "http://v.videosite.example/y", ""));
		MusicVideo tapped = tap(1);
		assertEquals("音乐现场 第8期 夏夜摇滚", tapped.getTitle());
		assertEquals(file, tapped.getFileUrl());
		assertNull(tap(0).getFileUrl());
		db.deleteByFileUrl(file);
		db.deleteByFileUrl(part);
	}

	private MusicVideo tap(int row) {
		int position = list.getHeaderViewsCount() + row;
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), intent.getComponent().getClassName());
		return (MusicVideo) intent.getSerializableExtra("musicVideo");
	}

	/** Opens the chooser with an arrow, picks what `pick` taps, and hands its result back to the main screen. */
	private void choose(int arrow, java.util.function.Consumer<Activity> pick) {
		main.findViewById(arrow).performClick();
		Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity chooser = Ui.next(main);
		assertTrue(chooser instanceof HomeChooserActivity);
		ViewGroup months = (ViewGroup) chooser.findViewById(R.id.listview2);
		Ui.waitFor(() -> months.getChildCount() > 0);
		pick.accept(chooser);
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(opened, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	private static void tapItem(Activity chooser, int list, String text) {
		ViewGroup items = (ViewGroup) chooser.findViewById(list);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (Ui.text(items.getChildAt(i)).equals(text + "\n")) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError(text + " not in " + Ui.text(items));
	}

	private void assertTitles(String title) {
		assertEquals(title, ((TextView) main.findViewById(R.id.search_title1)).getText().toString());
		assertEquals(title, ((TextView) main.findViewById(R.id.search_title2)).getText().toString());
	}

	@Test
	public void chooserPicksTopicMonthDefaultAndClose() throws Exception {
		// Without the cached keys the chooser asks for them itself and caches them
		WoleApplication app = (WoleApplication) main.getApplication();
		Ui.waitFor(() -> app.getHomeKey() != null);
		app.setHomeKey(null);
		choose(R.id.downward_btn, c -> {
			assertEquals("音乐现场\n新歌速递\n经典重温\n", Ui.text(c.findViewById(R.id.listview1)));
			tapItem(c, R.id.listview1, "音乐现场");
		});
		assertTrue(app.getHomeKey().getMouths().contains("201404"));
		waitRows(8);
		assertTitles("音乐现场");
		assertEquals("音乐现场 第8期 夏夜摇滚", row(0).getTitle());

		choose(R.id.downward_btn2, c -> tapItem(c, R.id.listview2, "2014年04月"));
		waitRows(6);
		assertTitles("2014年04月");
		assertEquals("经典重温 第4期 对唱情歌", row(0).getTitle());

		Ui.pull(home, true);
		Ui.waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Mode.PULL_FROM_START, home.getMode());

		choose(R.id.downward_btn, c -> c.findViewById(R.id.close_btn).performClick());
		choose(R.id.downward_btn2, Activity::onBackPressed);
		assertEquals(6, rows());
		assertTitles("2014年04月");

		choose(R.id.downward_btn2, c -> c.findViewById(R.id.default_tv).performClick());
		waitRows(10);
		assertTitles("往期节目");
		assertEquals(Mode.BOTH, home.getMode());
		assertEquals("新歌速递 第8期 六月新歌", row(0).getTitle());
	}
}
