/*
 * These tests cover what happens when the app starts: the stored login comes back, saved offline
 * stats are resent, the activation request is made only once, and the logo screen hands over to
 * the main screen. The stub server's stats list holds request addresses, and count() searches it
 * by substring. Another test takes the API host down to show that a pull still ends, and a last
 * one checks that the main screen shows one tab at a time and opens search and downloads.
 */
package com.sylera.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sylera.music.bean.UserBean;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.ui.DownloadActivity;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.SearchActivity;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.ShareUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The app's start and the main screen. */
@RunWith(AppTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		StubServer.reset();
	}

	private static long count(String part) {
		// Locked because the stub server may add entries from other threads while the stream reads
		// them.
		synchronized (StubServer.stats) {
			return StubServer.stats.stream().filter(s -> s.contains(part)).count();
		}
	}

	@Test
	public void startRestoresLoginResendsStatsAndActivatesOnce() {
		WoleApplication app = (WoleApplication) RuntimeEnvironment.getApplication();
		UserBean user = new UserBean();
		user.setUserid("10001");
		user.setNickname("测试用户");
		DatabaseHandler.getInstance(app).insertUserIfNotExisted(user);
		ShareUtil.getInstance(app).saveLoginUserId("10001");
		// An offline stat queued before start; the app should send it and empty the queue.
		ShareUtil.getInstance(app).addOfflineVVItem("http://stat.videosite.example/app/stat.php?offline=1");

		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals("测试用户", app.getLoginedUser().getNickname());
		// Start finds no downloads in progress, and the folder checked next already exists after
		// setup.
		assertTrue(app.getDownloaders().isEmpty());
		assertTrue(new File("/mnt/sdcard/56Music").isDirectory());
		// Config, activation and the resent stat all arrive asynchronously, so all three are
		// awaited together.
		Ui.waitFor(() -> app.getConfig() != null && count("active.php") == 1 && count("offline=1") == 1);
		assertEquals(0, ShareUtil.getInstance(app).getOfflineVVItems().length());
		assertTrue(Ui.next(logo) instanceof MainActivity);
		// The logo screen finishes once it starts the main screen.
		assertTrue(logo.isFinishing());

		// Clearing the config and starting again forces config to be reloaded, yet the activation
		// count must stay at 1.
		app.setConfig(null);
		Robolectric.buildActivity(LogoActivity.class).setup();
		Ui.waitFor(() -> app.getConfig() != null);
		assertEquals(1, count("active.php"));
	}

	@Test
	public void aPullWhileTheApiHostIsDownEndsAndALaterPullLoadsTheList() {
		// Requests to this host fail while it is listed; clearing the list brings it back.
		StubServer.down.add("qa.m.videosite.example");
		MainActivity main = Ui.next(Robolectric.buildActivity(LogoActivity.class).setup().get());
		PullToRefreshListView home = main.findViewById(R.id.music_lv);
		// A pull shows the spinner and asks for the list; the answer ends it.
		home.setRefreshing(false);
		Ui.pull(home, false);
		Ui.waitFor(() -> !home.isRefreshing());
		StubServer.down.clear();
		home.setRefreshing(false);
		Ui.pull(home, false);
		// After the host returns, the same pull loads a first page of ten rows.
		Ui.waitFor(() -> !home.isRefreshing() && Detail.rows(home.getRefreshableView()) == 10);
	}

	@Test
	public void mainScreenShowsOneTabAtATimeAndOpensSearchAndDownloads() {
		// Built directly rather than through the logo screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fragments = main.getSupportFragmentManager();
		assertVisible(fragments, "home");
		main.findViewById(R.id.navigation_music_ib).performClick();
		assertVisible(fragments, "music");
		main.findViewById(R.id.navigation_more_ib).performClick();
		assertVisible(fragments, "more");
		main.findViewById(R.id.navigation_home_ib).performClick();
		assertVisible(fragments, "home");

		WoleApplication app = (WoleApplication) main.getApplication();
		// Home key data loads asynchronously; the topic and month lists are checked once it is
		// there.
		Ui.waitFor(() -> app.getHomeKey() != null);
		assertTrue(app.getHomeKey().getTopics().contains("音乐现场"));
		assertTrue(app.getHomeKey().getMouths().contains("201406"));

		main.findViewById(R.id.left_iv).performClick();
		// getNextStartedActivity removes each intent, so the second check sees only the download
		// screen's intent.
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.right_iv).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertVisible(FragmentManager fragments, String shown) {
		// Tab switches commit asynchronously; running pending transactions first makes isHidden
		// current.
		fragments.executePendingTransactions();
		for (String tag : new String[] { "home", "music", "more" }) {
			Fragment fragment = fragments.findFragmentByTag(tag);
			assertEquals(tag, tag.equals(shown), !fragment.isHidden());
		}
		assertFalse(fragments.findFragmentByTag(shown).isHidden());
	}
}
