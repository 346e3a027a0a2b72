/*
 * These tests drive the more tab from the app's first screen, using Ui.next to open each screen
 * the previous one starts and Ui.waitFor to run the main looper until async replies land. They
 * cover the update check (dialog, confirmed download with its notification, install intent,
 * failing download), the equal-version toast, the saved login with bindings and logout, the about
 * page's event and links, and the web page's spinner. Each test resets the stub server first.
 * Download address, login id and the stored user go through ShareUtil and DatabaseHandler, so
 * tests check those as well as the screens.
 */
package com.sylera.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sylera.music.bean.UserBean;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.service.UpdateService;
import com.sylera.music.ui.AboutActivity;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.WebActivity;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.ShareUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The more tab, the about page and the web page. */
@RunWith(AppTestRunner.class)
public class MoreTest {
	/**
	 * Address the test expects ShareUtil to hold once the update is confirmed; the failing case
	 * reuses it with ".gone" appended, giving a path the test expects to fail.
	 */
	private static final String APK = "http://dl.videosite.example/apk/music-2.apk";
	/**
	 * The single Robolectric application of the test, cast to the app's class so its login state
	 * can be read.
	 */
	private final WoleApplication app = (WoleApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before any activity is built, so requests made while screens start meet a freshly
		// reset stub server.
		StubServer.reset();
	}

	/** From the app's start to the more tab. */
	private static MainActivity moreTab() {
		// Ui.next waits for the intent the logo screen starts and builds that activity with it, so
		// the main screen starts as it would after the logo.
		MainActivity main = Ui.next(Robolectric.buildActivity(LogoActivity.class).setup().get());
		main.findViewById(R.id.navigation_more_ib).performClick();
		return main;
	}

	private static void confirm() {
		// Takes the most recently shown alert dialog, so callers must first cause or wait for the
		// dialog they mean to confirm.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void newerVersionOnceConfirmedIsDownloadedWithProgressThenInstalled() throws Exception {
		MainActivity main = moreTab();
		main.findViewById(R.id.update_version_rl).performClick();
		// The check's reply arrives asynchronously, so the dialog exists only after the main
		// looper has run its result.
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("修复播放时的卡顿；评论可以回复", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		// Confirming stores the download address; the test waits for that instead of assuming it
		// happens within the click.
		Ui.waitFor(() -> APK.equals(ShareUtil.getInstance(app).getDownloadAddress()));
		// Robolectric only records started services; the test builds the service from the recorded
		// intent and calls startCommand itself.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);

		// The progress shows while the file comes in; the end waits for the main looper.
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Ten-second deadline as in Ui.waitFor, but this loop sleeps without idling the main
		// looper, so only progress made off the main thread can satisfy it and the finishing step
		// stays queued.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(notifications).getNotification(0) == null || ShareUtil.getInstance(app).getDownloadCount() == 0) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// The platform's download icon shows the notification is the progress one, not a finished
		// one.
		assertEquals(android.R.drawable.stat_sys_download, shadowOf(notifications).getNotification(0).icon);

		// One-element array lets the lambda hand back the intent it found, since lambdas capture
		// only effectively final locals.
		Intent[] install = new Intent[1];
		// Idling the main looper here lets the queued finishing step run and start the install
		// screen.
		Ui.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// 204800 bytes is 200 × 1024, the full size the test expects the stub to serve.
		assertEquals(204800, apk.length());
		assertNull(shadowOf(notifications).getNotification(0));
		assertEquals("", ShareUtil.getInstance(app).getDownloadAddress());

		// A download that fails takes its notification away.
		ShareUtil.getInstance(app).saveDownloadAddress(APK + ".gone");
		UpdateService failing = Robolectric.buildService(UpdateService.class).create().startCommand(0, 2).get();
		// The service must call stopSelf on failure; the notification check after it only makes
		// sense once it has stopped.
		Ui.waitFor(() -> shadowOf(failing).isStoppedBySelf());
		assertNull(shadowOf(notifications).getNotification(0));
		// Removes the downloaded file so it does not remain for later runs.
		apk.delete();
	}

	@Test
	public void anEqualVersionOffersNothing() {
		// Sets the installed version code to 2 before the app starts, so the update check compares
		// against 2.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		MainActivity main = moreTab();
		main.findViewById(R.id.update_version_rl).performClick();
		Ui.waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// No alert dialog was ever shown, only the toast.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void savedLoginShowsBindingsShowAndLogoutClearsTheUser() {
		UserBean user = new UserBean();
		user.setUserid("10001");
		user.setNickname("测试用户");
		// User row and login id are stored before any screen starts, so the more tab finds them
		// when it is built.
		DatabaseHandler.getInstance(app).insertUserIfNotExisted(user);
		ShareUtil.getInstance(app).saveLoginUserId("10001");
		MainActivity main = moreTab();
		TextView loginTv = main.findViewById(R.id.login_tv);
		assertEquals("测试用户", loginTv.getText().toString());

		main.findViewById(R.id.sina_bind_btn).performClick();
		main.findViewById(R.id.qzone_bind_btn).performClick();
		// Ui.text ends each text view's text with a newline, so the trailing "\n" matches a whole
		// text view, not part of a longer one.
		Ui.waitFor(() -> Ui.text(loginTv.getRootView()).contains("新浪微博 已绑定\n"));
		assertTrue(Ui.text(loginTv.getRootView()).contains("QQ 已绑定\n"));

		main.findViewById(R.id.logout_rl).performClick();
		// Logout acts only after its confirmation dialog is accepted.
		confirm();
		Ui.waitFor(() -> "登录".equals(loginTv.getText().toString()));
		assertEquals(View.GONE, main.findViewById(R.id.logout_rl).getVisibility());
		assertNull(app.getLoginedUser());
		// Logout clears both the application's user and the saved id, which becomes empty, not
		// null.
		assertEquals("", ShareUtil.getInstance(app).getLoginUserId());
	}

	@Test
	public void aboutShowsTheVersionRecordsTheEventAndOpensBothLinks() {
		MainActivity main = moreTab();
		main.findViewById(R.id.about_rl).performClick();
		AboutActivity about = Ui.next(main);
		assertEquals("音乐下午茶 For Android V1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
		// Compares the last recorded event, the one opening the about page should add.
		assertArrayEquals(new String[] { "about", "pass", "1" }, StatService.events.get(StatService.events.size() - 1));
		about.findViewById(R.id.sina_ll).performClick();
		// getNextStartedActivity removes each intent it returns, so the later call sees the second
		// link's intent.
		Intent sina = shadowOf(about).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), sina.getComponent().getClassName());
		assertEquals("http://weibo.com/example_channel", sina.getStringExtra("url"));
		about.findViewById(R.id.zhubo_ll).performClick();
		assertEquals("http://weibo.com/u/example_host", shadowOf(about).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void webPageLoadsTheUrlWithTheSpinnerUntilFullProgress() {
		// The about screen is built directly here, without going through the main screen.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.zhubo_ll).performClick();
		WebActivity web = Ui.next(about);
		// The web screen's content root holds the WebView as its first child.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		Ui.waitFor(() -> "http://weibo.com/u/example_host".equals(shadowOf(view).getLastLoadedUrl()));
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// The page engine reports its progress.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
		// Idling after progress 60 runs any posted work, so the spinner still showing proves a
		// partial load does not hide it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(spinner.isShowing());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		// Hiding may be posted, so the test waits rather than checking at once.
		Ui.waitFor(() -> !spinner.isShowing());
	}
}
