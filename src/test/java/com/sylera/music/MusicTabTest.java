/*
 * These tests open the music tab from the app's start and exercise its three child lists:
 * recommended, favourites and styles. Each sub-button should leave exactly one tagged fragment
 * unhidden, and tab() checks this before returning that fragment's pull-to-refresh list. Rows are
 * counted without header and footer views; pulls go through Ui.pull, which fails if the list's
 * mode does not allow that direction. The tests check paging, the end-of-list toast with its mode
 * change, reloading, style switching through a popup, and which video a tapped row hands to the
 * detail screen.
 */
package com.sylera.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.VideoDetailActivity2;
import com.sylera.music.view.PullToRefreshListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The music tab's three lists, from the app's start. */
@RunWith(AppTestRunner.class)
public class MusicTabTest {
	/**
	 * Set fresh in setUp, so each test starts from a newly launched app already on the music tab.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		StubServer.reset();
		main = Ui.next(Robolectric.buildActivity(LogoActivity.class).setup().get());
		main.findViewById(R.id.navigation_music_ib).performClick();
	}

	/** Taps the music tab's button and returns the one child it shows. */
	private PullToRefreshListView tab(int button, String shown) {
		main.findViewById(button).performClick();
		FragmentManager fragments = main.getSupportFragmentManager();
		// Show and hide are committed asynchronously; running pending transactions first makes
		// isHidden reflect the tap.
		fragments.executePendingTransactions();
		for (String tag : new String[] { "musicRecommend", "musicFavoritor", "musicStyle" }) {
			// The tag is the assertion message, so a failure names the fragment with the wrong
			// visibility.
			assertEquals(tag, tag.equals(shown), !fragments.findFragmentByTag(tag).isHidden());
		}
		return (PullToRefreshListView) fragments.findFragmentByTag(shown).getView().findViewById(R.id.music_lv);
	}

	private static int rows(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		// The adapter count includes header and footer views; for example 12 items with one header
		// and one footer gives a count of 14, and this returns 12.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void waitRows(PullToRefreshListView view, int count) {
		Ui.waitFor(() -> rows(view) == count);
	}

	/** Scrolls to a row, checks that it shows the title, taps it and returns the video sent to the detail screen. */
	private MusicVideo tapRow(ListView list, int row, String title) {
		int position = list.getHeaderViewsCount() + row;
		// The row may lie off screen; setSelection scrolls to it, but layout runs on the looper,
		// hence the wait for it to become visible.
		list.setSelection(position);
		Ui.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		// getChildAt counts from the first visible row, not from the adapter's start.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		// The first visible text view of the row must be the title; the row's full text is the
		// failure message.
		assertTrue(Ui.text(child), Ui.text(child).startsWith(title + "\n"));
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoDetailActivity2.class.getName(), intent.getComponent().getClassName());
		return (MusicVideo) intent.getSerializableExtra("musicVideo");
	}

	@Test
	public void recommendedPagesReloadsAndOpensTheVideo() throws Exception {
		PullToRefreshListView list = tab(R.id.left_btn, "musicRecommend");
		waitRows(list, 10);
		// Pulling up asks for the next page; ten rows then twelve means the second page held two.
		Ui.pull(list, true);
		waitRows(list, 12);
		Ui.pull(list, true);
		Ui.waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));
		// Once no more data is left, only pulling down stays allowed, which also makes Ui.pull
		// reject a further pull up.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		Ui.pull(list, false);
		// Pulling down reloads the first page and restores both directions.
		waitRows(list, 10);
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		Ui.pull(list, true);
		waitRows(list, 12);
		// Row 11 is the last of the twelve, reached only after the second page loaded again.
		assertEquals("v1001", tapRow(list.getRefreshableView(), 11, "音乐现场 第1期 春日开场").getFlvid());
	}

	@Test
	public void favouritesPageAndOpenTheVideo() throws Exception {
		PullToRefreshListView list = tab(R.id.center_btn, "musicFavoritor");
		waitRows(list, 10);
		Ui.pull(list, true);
		waitRows(list, 11);
		assertEquals("v1003", tapRow(list.getRefreshableView(), 10, "经典重温 第1期 校园民谣").getFlvid());
	}

	/** Opens the style popup and taps a style in it. */
	private void pickStyle(View style, int row, String name) {
		style.findViewById(R.id.style_btn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView styles = (ListView) popup.getContentView().findViewById(R.id.lv_dialog);
		// The popup's rows are laid out on the looper, so the test waits for all five styles
		// before tapping.
		Ui.waitFor(() -> styles.getChildCount() == 5);
		assertEquals(name, Ui.text(styles.getChildAt(row)).trim());
		// The row index also serves as the position and id of the click.
		styles.performItemClick(styles.getChildAt(row), row, row);
		// Picking a style closes the popup at once, within the click.
		assertFalse(popup.isShowing());
	}

	@Test
	public void stylesShowTheFirstStyleAndThePopupPicksAnother() throws Exception {
		PullToRefreshListView list = tab(R.id.right_btn, "musicStyle");
		View style = main.getSupportFragmentManager().findFragmentByTag("musicStyle").getView();
		TextView title = (TextView) style.findViewById(R.id.style_title_tv);
		waitRows(list, 10);
		// The title shows the first style with its total of 17, while only the first page of 10
		// has loaded.
		assertEquals("流行(共17条)", title.getText().toString());
		Ui.pull(list, true);
		waitRows(list, 17);
		pickStyle(style, 1, "摇滚");
		// A new style replaces the rows with its own first page rather than appending.
		waitRows(list, 7);
		assertEquals("摇滚(共7条)", title.getText().toString());
		assertEquals("v1021", tapRow(list.getRefreshableView(), 0, "音乐现场 第8期 夏夜摇滚").getFlvid());
	}

	@Test
	public void styleEndOfListThenAnEmptyStyleThenPagingAgain() throws Exception {
		PullToRefreshListView list = tab(R.id.right_btn, "musicStyle");
		View style = main.getSupportFragmentManager().findFragmentByTag("musicStyle").getView();
		TextView title = (TextView) style.findViewById(R.id.style_title_tv);
		waitRows(list, 10);
		Ui.pull(list, true);
		waitRows(list, 17);
		Ui.pull(list, true);
		Ui.waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));
		// After the end-of-list toast the row count stays at 17, so the extra pull appended
		// nothing.
		assertEquals(17, rows(list));
		pickStyle(style, 4, "爵士");
		// The empty style shows a different toast from the end-of-list one and leaves zero rows.
		Ui.waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("爵士(共0条)", title.getText().toString());
		assertEquals(0, rows(list));
		pickStyle(style, 0, "流行");
		// Returning to the first style restarts paging from 10 and pulling up works again, so the
		// end-of-list state did not persist.
		waitRows(list, 10);
		Ui.pull(list, true);
		waitRows(list, 17);
	}
}
