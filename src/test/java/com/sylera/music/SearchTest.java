/*
 * One test opens search from the main screen and runs four searches in order: a keyword with
 * several pages of results, a keyword with surrounding spaces, a keyword with no results and a
 * blank one. The fields are set inside the test before the helpers that read them are called.
 * tap() returns the class of the screen a row opens, since results lead to one of two detail
 * screens.
 */
package com.sylera.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylera.music.bean.MusicVideo;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.SearchActivity;
import com.sylera.music.ui.VideoDetailActivity;
import com.sylera.music.ui.VideoDetailActivity2;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.view.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Search from the main screen's top bar. */
@RunWith(AppTestRunner.class)
public class SearchTest {
	private SearchActivity search;
	private ListView list;
	private TextView count;

	private void search(String keyword) {
		((EditText) search.findViewById(R.id.search_et)).setText(keyword);
		search.findViewById(R.id.search_btn).performClick();
	}

	private void waitCount(String text) {
		Ui.waitFor(() -> text.equals(count.getText().toString()));
	}

	private int rows() {
		// Same subtraction as in the music tab tests: the adapter count includes header and footer
		// views.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the row and returns the screen it starts and the video handed to it. */
	private String tap(int row, String title) {
		int position = list.getHeaderViewsCount() + row;
		// Unlike the music tab's helper, nothing scrolls here, so the row must already be visible;
		// the position doubles as the id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(title, ((MusicVideo) intent.getSerializableExtra("musicVideo")).getTitle());
		return intent.getComponent().getClassName();
	}

	@Test
	public void searchShowsCountAndRowsAndOpensTheRightDetail() {
		StubServer.reset();
		MainActivity main = Ui.next(Robolectric.buildActivity(LogoActivity.class).setup().get());
		WoleApplication app = (WoleApplication) main.getApplication();
		// The search button is not pressed until the application holds its home key data.
		Ui.waitFor(() -> app.getHomeKey() != null);
		main.findViewById(R.id.left_iv).performClick();
		search = Ui.next(main);
		list = ((PullToRefreshListView) search.findViewById(R.id.music_lv)).getRefreshableView();
		count = (TextView) search.findViewById(R.id.count_tv);

		search("mv");
		// Fourteen results are reported but ten rows load, the first page only.
		waitCount("共搜索到14条结果");
		Ui.waitFor(() -> rows() == 10);
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_ll).getVisibility());
		assertEquals("回声 MV", ((MusicVideo) list.getAdapter().getItem(list.getHeaderViewsCount())).getTitle());
		assertEquals(VideoDetailActivity2.class.getName(), tap(0, "回声 MV"));

		// Spaces around the keyword are part of the input; six results are still expected.
		search(" 经典重温 ");
		waitCount("共搜索到6条结果");
		Ui.waitFor(() -> rows() == 6);
		assertEquals(VideoDetailActivity.class.getName(), tap(0, "经典重温 第6期 港台金曲"));

		search("不存在的歌");
		waitCount("暂无搜索结果");
		// With no results the list itself is hidden, not just emptied.
		assertEquals(View.GONE, search.findViewById(R.id.music_lv).getVisibility());

		search("  ");
		Ui.waitFor(() -> "搜索内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// After the blank search the row count is still the zero left by the previous search.
		assertEquals(0, rows());
	}
}
