/*
 * These tests open a detail screen, reveal its share panel through the path menu, press the four
 * share buttons and read the resulting toast. Each accepted share appends one record to
 * Platform.shares, so counting the records shows which presses were accepted. One test checks the
 * tokens saved for the first two buttons and the fields each record carries; the other checks that
 * pressing a button twice on the same screen is answered with a toast and no new record.
 */
package com.sylera.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sylera.music.utils.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.platform.Platform;
import stubserver.StubServer;

/** The share panel of the detail screens. */
@RunWith(AppTestRunner.class)
public class ShareTest {
	/**
	 * Button order matches the order of the expected toasts and share records in both tests.
	 */
	private static final int[] BUTTONS = { R.id.share_sina_ib, R.id.share_qq_ib, R.id.share_weixin_ib, R.id.share_quan_ib };

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		Detail.media();
		// Cleared before each test so the record count reflects only that test's shares.
		Platform.shares.clear();
	}

	/** Presses a share button, opening the panel from the path menu first when it is closed. */
	private static String share(Activity d, int button) {
		// The panel stays open between presses, so the menu is used only when it is closed;
		// opening it hides the control button.
		if (!d.findViewById(R.id.share_rl).isShown()) {
			Detail.menu(d, R.id.share_btn);
			assertTrue(d.findViewById(R.id.share_rl).isShown());
			assertFalse(d.findViewById(R.id.button_control_show_hide).isShown());
		}
		d.findViewById(button).performClick();
		Detail.idle(10);
		// Returns the latest toast seen, which is an earlier one if this press showed none.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sharesToEachPlatformBindingSinaAndQqFirst() {
		Activity d = Detail.open(true, 0);
		String[] toasts = { "分享新浪微博成功", "分享QQ空间成功", "分享微信成功", "分享到朋友圈成功" };
		for (int i = 0; i < 4; i++) {
			assertEquals(toasts[i], share(d, BUTTONS[i]));
		}
		String sina = Preference.getPreferenceInfo("sdk", d, "sina_token_bind");
		String qq = Preference.getPreferenceInfo("sdk", d, "qzone_bind_AccessToken");
		// Tokens for the first two buttons are saved under the "sdk" preference group; only their
		// prefixes are checked since the values are generated.
		assertTrue(sina.startsWith("sina.") && qq.startsWith("qzone."));
		String page = "http://www.videosite.example/v_v1021.html";
		String title = "音乐现场 第8期 夏夜摇滚";
		String image = "http://img.videosite.example/pic/v1021.png";
		assertEquals(4, Platform.shares.size());
		// Record fields: platform, token, title, page address, image, text; only the first has
		// text, the title and page joined by a space.
		assertArrayEquals(new String[] { "sina", sina, title, page, image, title + " " + page }, Platform.shares.get(0));
		assertArrayEquals(new String[] { "qzone", qq, title, page, image, "" }, Platform.shares.get(1));
		// The last two records carry no token.
		assertArrayEquals(new String[] { "weixin", null, title, page, image, "" }, Platform.shares.get(2));
		assertArrayEquals(new String[] { "weixin_timeline", null, title, page, image, "" }, Platform.shares.get(3));
		d.findViewById(R.id.share_close_ib).performClick();
		assertFalse(d.findViewById(R.id.share_rl).isShown());
		assertTrue(d.findViewById(R.id.button_control_show_hide).isShown());
	}

	@Test
	public void eachShareWorksOncePerScreenThenToasts() {
		// A first screen shares with two buttons; its records are cleared, so the count below
		// covers only the second screen.
		Activity first = Detail.open(false, 0);
		share(first, R.id.share_sina_ib);
		share(first, R.id.share_qq_ib);
		Platform.shares.clear();
		Activity d = Detail.open(true, 0);
		String[] toasts = { "刚刚点击过分享新浪微博了~", "刚刚点击过分享腾讯微博了~", "刚刚点击过分享微信了~", "刚刚点击过分享到朋友圈了~" };
		for (int i = 0; i < 4; i++) {
			share(d, BUTTONS[i]);
			// The first press on this screen still shares; only the second press gets the repeat
			// toast.
			assertEquals(toasts[i], share(d, BUTTONS[i]));
		}
		// Four records, one per button, so the repeated presses added none.
		assertEquals(4, Platform.shares.size());
	}
}
