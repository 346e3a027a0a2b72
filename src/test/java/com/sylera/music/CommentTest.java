/*
 * Drives the video detail screens against the StubServer, reset before each test, opening them
 * through the Detail helpers. The tests check the comment list's paging (a pull with true adds a
 * page, with false reloads the first), the input box opened by the path menu or by a row's reply
 * button, the toast each send ends with, and that what was posted is still there after a reload.
 */
package com.sylera.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sylera.music.bean.UserBean;
import com.sylera.music.ui.LoginActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.VideoDetailActivity;
import com.sylera.music.ui.VideoDetailActivity2;
import com.sylera.music.ui.WoleApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The comment tab and the path menu of the detail screens. */
@RunWith(AppTestRunner.class)
public class CommentTest {

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		Detail.media();
	}

	private static PullToRefreshListView pull(Activity d) {
		return d.findViewById(R.id.pull_to_refresh_lv);
	}

	private static View row(Activity d, int row) {
		ListView list = pull(d).getRefreshableView();
		return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
	}

	private static void toast(String text) {
		Ui.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentGoesToTheTopOfAnEmptyList() {
		VideoDetailActivity d = Detail.open(false, 0);
		// Waits for the empty-list text before opening the input box from the menu.
		Ui.waitFor(() -> d.findViewById(R.id.no_comment_tv).isShown());
		Detail.menu(d, R.id.comment_btn);
		assertTrue(d.findViewById(R.id.comment_et_rl).isShown());
		assertEquals("评论", Detail.text(d, R.id.add_review_btn));
		Detail.send(d, "第一条评论");
		toast("评论成功");
		assertFalse(d.findViewById(R.id.no_comment_tv).isShown());
		assertFalse(d.findViewById(R.id.comment_et_rl).isShown());
		// The new comment shows at once as the first row, under the default name and with the
		// just-now time.
		assertEquals("网友\n刚刚\n来自Android手机\n第一条评论\n回复\n", Ui.text(row(d, 0)));
		Ui.pull(pull(d), false);
		// A reload gives exactly one row with the same text, so the server kept the comment.
		Ui.waitFor(() -> Detail.rows(pull(d).getRefreshableView()) == 1);
		assertEquals("网友\n刚刚\n来自Android手机\n第一条评论\n回复\n", Ui.text(row(d, 0)));
	}

	@Test
	public void commentsComePageByPageAndARowIsAnswered() {
		VideoDetailActivity d = Detail.open(false, 1);
		// The first video's comments, and the details that add the recommend list, come before another is picked.
		Ui.waitFor(() -> d.findViewById(R.id.no_comment_tv).isShown() || Detail.rows(pull(d).getRefreshableView()) > 0);
		View tab = Detail.view(d, "recommend");
		d.findViewById(R.id.detail_right_btn).performClick();
		ListView recommend = Detail.list(tab, 7);
		// Picking recommend entry 7 switches the playing video; the left button then goes back to
		// the comments.
		Detail.tap(recommend, 7);
		Ui.waitFor(() -> Detail.playing("v1001", "vga"));
		d.findViewById(R.id.detail_left_btn).performClick();
		ListView list = pull(d).getRefreshableView();
		// The first page holds 10 rows; each pull-up adds the next page, 2 rows here.
		Ui.waitFor(() -> Detail.rows(list) == 10 && pull(d).isShown());
		Ui.pull(pull(d), true);
		Ui.waitFor(() -> Detail.rows(list) == 12);
		assertTrue(Ui.text(row(d, 11)).startsWith("橙子\n7天前\n来自Android手机\n已经看了三遍"));
		Ui.pull(pull(d), true);
		// A pull past the last page ends in the no-more-data toast.
		toast("没有更多的数据");
		Detail.tap(recommend, 6);
		// Entry 6 has no comments; going back to entry 7 starts its paging again from the first
		// page.
		Ui.waitFor(() -> d.findViewById(R.id.no_comment_tv).isShown());
		Detail.tap(recommend, 7);
		Ui.waitFor(() -> Detail.rows(list) == 10 && pull(d).isShown());
		Ui.pull(pull(d), true);
		Ui.waitFor(() -> Detail.rows(list) == 12);

		// With the API host down the reply fails; clearing the set lets the next send through.
		StubServer.down.add("qa.m.videosite.example");
		row(d, 0).findViewById(R.id.review_btn).performClick();
		Detail.idle(100);
		Detail.send(d, "谢谢");
		toast("评论失败");
		StubServer.down.clear();
		row(d, 0).findViewById(R.id.review_btn).performClick();
		// A row's reply button puts that row's author in the hint and relabels the send button.
		assertEquals("回复 小鱼 ", ((EditText) d.findViewById(R.id.comment_et)).getHint().toString());
		assertEquals("回复", Detail.text(d, R.id.add_review_btn));
		Detail.idle(100);
		// A touch outside the box closes it.
		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(d.findViewById(R.id.comment_et_rl).isShown());
		Detail.menu(d, R.id.comment_btn);
		Detail.send(d, "好听");
		toast("评论成功");
		assertTrue(Ui.text(row(d, 0)).contains("\n好听\n"));
		// The new comment went to the top, so the row answered before is now row 1.
		row(d, 1).findViewById(R.id.review_btn).performClick();
		Detail.idle(100);
		Detail.send(d, "谢谢");
		toast("回复成功");
		// The reply shows at the top, prefixed with the answered author's name, and survives a
		// reload.
		assertTrue(Ui.text(row(d, 0)).contains("\n回复 小鱼 谢谢\n"));
		Ui.pull(pull(d), false);
		Ui.waitFor(() -> Detail.rows(list) == 10);
		assertTrue(Ui.text(row(d, 0)).contains("\n回复 小鱼 谢谢\n"));
	}

	@Test
	public void commentsAnsweredAfterThePlayUrlShowOnceAndPageOn() {
		MainActivity main = Detail.main(true);
		View tab = Detail.view(main, "musicRecommend");
		ListView music = Detail.list(tab, 9);
		Ui.pull((PullToRefreshListView) tab.findViewById(R.id.music_lv), true);
		// Two pages give 12 rows; the row tapped next comes from the second page.
		Ui.waitFor(() -> Detail.rows(music) == 12);
		// The API host answers only once the play URL's answer has been handled.
		StubServer.held.add("qa.m.videosite.example");
		Detail.tap(music, 11);
		VideoDetailActivity2 d = Ui.next(main);
		Ui.waitFor(() -> Detail.playing("v1001", "vga"));
		StubServer.held.clear();
		ListView list = pull(d).getRefreshableView();
		// Exactly 10 rows once the host is released: the first page is loaded once, not twice.
		Ui.waitFor(() -> Detail.rows(list) == 10);
		Ui.pull(pull(d), true);
		Ui.waitFor(() -> Detail.rows(list) == 12);
		assertTrue(Ui.text(row(d, 11)).startsWith("橙子\n7天前\n"));
	}

	@Test
	public void songRequestNeedsALoginAndShowsItsButton() {
		VideoDetailActivity2 d = Detail.open(true, 0);
		// The control button opens the path menu; 400 ms covers the 300 ms fly-in plus the
		// per-button start offsets.
		d.findViewById(R.id.button_control_show_hide).performClick();
		Detail.idle(400);
		assertTrue(d.findViewById(R.id.book_btn).isShown() && d.findViewById(R.id.path_rl).isShown());
		// Tapping the menu's background closes it; the buttons hide themselves once the fly-out
		// ends.
		d.findViewById(R.id.path_rl).performClick();
		Detail.idle(400);
		assertFalse(d.findViewById(R.id.book_btn).isShown() || d.findViewById(R.id.path_rl).isShown());

		Detail.menu(d, R.id.book_btn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录后才能点歌", shadowOf(dialog).getMessage());
		// Without a logged-in user the dialog's positive button starts LoginActivity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Detail.idle(10);
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		UserBean user = new UserBean();
		user.setUserid("10001");
		user.setNickname("测试用户");
		((WoleApplication) d.getApplication()).setLoginedUser(user);
		Detail.menu(d, R.id.book_btn);
		assertEquals("点歌", Detail.text(d, R.id.add_review_btn));
		View root = d.findViewById(R.id.relative);
		// Growing the root by 300 px reads as the keyboard going away, so the input box hides and
		// the control button returns; shrinking it back reverses both.
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom() + 300);
		assertFalse(d.findViewById(R.id.comment_et_rl).isShown());
		assertTrue(d.findViewById(R.id.button_control_show_hide).isShown());
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom() - 300);
		assertTrue(d.findViewById(R.id.comment_et_rl).isShown());
		assertFalse(d.findViewById(R.id.button_control_show_hide).isShown());
		// Blank text is refused at once with a toast.
		Detail.send(d, "  ");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		Detail.send(d, "晴天");
		toast("点歌成功");
		// A song request row carries the request label on its own line before its text.
		assertEquals("测试用户\n刚刚\n来自Android手机\n点歌\n晴天\n回复\n", Ui.text(row(d, 0)));
		Ui.pull(pull(d), false);
		Ui.waitFor(() -> Detail.rows(pull(d).getRefreshableView()) == 1);
		assertEquals("测试用户\n刚刚\n来自Android手机\n点歌\n晴天\n回复\n", Ui.text(row(d, 0)));
	}
}
