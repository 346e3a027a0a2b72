/*
 * Drives the login and register screens through their fields and buttons against the stub server,
 * checking the toasts they show and the logged-in user they leave. The app object is shared by
 * every test, so success is read in three places: the app's logged-in user, the user id stored by
 * ShareUtil, and the user row in DatabaseHandler. Robolectric does not pass results between
 * activities by itself, so the tests read each result code and hand it to the caller with
 * receiveResult. The stub server exposes the current captcha as lastCaptcha, which lets a test
 * type the right code or see that a new one was loaded.
 */
package com.sylera.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.ui.LoginActivity;
import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.ui.RegisterActivity;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.ShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Logging in and registering against the stand-in's user host. */
@RunWith(AppTestRunner.class)
public class LoginTest {
	/**
	 * Reused across the tests' steps, so logged-in state carries over within a test until it is
	 * changed.
	 */
	private final WoleApplication app = (WoleApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test starts from the stub server's initial users and captcha.
		StubServer.reset();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks and waits for the toast (a reply may come first). */
	static void clickToToast(Activity a, int id, String toast) {
		// The toast may follow a server reply, so the wait also covers a toast that is not yet
		// shown.
		a.findViewById(id).performClick();
		Ui.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The user moves from field `from` to field `to`. */
	static void leave(Activity a, int from, int to) {
		a.findViewById(from).requestFocus();
		// Moving focus away from `from` is what the register screen's account check reacts to.
		a.findViewById(to).requestFocus();
	}

	static boolean shows(ImageView image) {
		// Needs both an image and an on-screen rect, so a loaded but hidden captcha does not
		// count.
		return image.getDrawable() != null && image.getGlobalVisibleRect(new Rect());
	}

	@Test
	public void loginFromMoreTabShowsNicknameAndIsRestoredOnNextStart() {
		MainActivity main = Ui.next(Robolectric.buildActivity(LogoActivity.class).setup().get());
		main.findViewById(R.id.navigation_more_ib).performClick();
		TextView loginTv = main.findViewById(R.id.login_tv);
		loginTv.performClick();
		LoginActivity login = Ui.next(main);
		type(login, R.id.userName_et, "tester");
		type(login, R.id.password_et, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		Ui.waitFor(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// Result 0 is what the main screen is expected to get; it is then handed back by hand.
		assertEquals(0, shadowOf(login).getResultCode());
		shadowOf(main).receiveResult(login.getIntent(), 0, null);
		assertEquals("测试用户", loginTv.getText().toString());
		String userid = app.getLoginedUser().getUserid();
		assertEquals(userid, ShareUtil.getInstance(app).getLoginUserId());
		assertEquals("测试用户", DatabaseHandler.getInstance(app).findUserByUserId(userid).getNickname());

		// Clearing the user and starting the app again checks that the stored user id alone
		// restores the login.
		app.setLoginedUser(null);
		Robolectric.buildActivity(LogoActivity.class).setup();
		assertEquals(userid, app.getLoginedUser().getUserid());
	}

	@Test
	public void emptyFieldsWrongPasswordThenCaptchaAskedCheckedAndReloaded() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		clickToToast(login, R.id.login_btn, "账号不能为空");
		type(login, R.id.userName_et, "tester");
		clickToToast(login, R.id.login_btn, "密码不能为空");
		type(login, R.id.password_et, "wrong");
		clickToToast(login, R.id.login_btn, "用户名或密码错误");

		// The account now needs a code: the login is refused and the captcha shows.
		type(login, R.id.password_et, "secret1");
		// After one wrong password the right one is still refused until a captcha is given.
		clickToToast(login, R.id.login_btn, "验证码错误");
		ImageView captcha = login.findViewById(R.id.ivRegisterValidCode);
		Ui.waitFor(() -> shows(captcha));
		clickToToast(login, R.id.login_btn, "验证码不能为空");
		String first = StubServer.lastCaptcha;
		type(login, R.id.etRegisterValidCode, "x");
		clickToToast(login, R.id.login_btn, "验证码错误");
		// A wrong code makes the screen load a new captcha, which changes the server's last one.
		Ui.waitFor(() -> !first.equals(StubServer.lastCaptcha));
		assertNull(app.getLoginedUser());

		// The current captcha, read after the reload, is the one the server accepts.
		type(login, R.id.etRegisterValidCode, StubServer.lastCaptcha);
		login.findViewById(R.id.login_btn).performClick();
		Ui.waitFor(login::isFinishing);
		assertEquals("测试用户", app.getLoginedUser().getNickname());
	}

	@Test
	public void sinaSignInBindsAnAccountThenQqOffersLogoutAndBackReturnsMinus2() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// While this host is marked down the first sign-in row fails, and clearing the mark lets
		// the next tap through.
		StubServer.down.add("app.videosite.example");
		clickToToast(login, R.id.sina_login_rl, "登录失败");
		StubServer.down.clear();
		login.findViewById(R.id.sina_login_rl).performClick();
		Ui.waitFor(login::isFinishing);
		assertEquals(0, shadowOf(login).getResultCode());
		assertTrue(app.getLoginedUser().getNickname().startsWith("sina_"));
		assertEquals(app.getLoginedUser().getUserid(), ShareUtil.getInstance(app).getLoginUserId());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		again.findViewById(R.id.qzone_login_rl).performClick();
		// A user is already logged in, so the second sign-in row asks first; the positive button
		// logs out.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> app.getLoginedUser() == null);
		// Logging out stores an empty user id, not null.
		assertEquals("", ShareUtil.getInstance(app).getLoginUserId());

		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		// The back key finishes the screen with -2, the result that differs from a successful
		// login.
		assertEquals(-2, shadowOf(again).getResultCode());
	}

	@Test
	public void registerShowsCaptchaFlagsTakenAccountAndLogsTheNewUserIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_btn).performClick();
		RegisterActivity reg = Ui.next(login);
		Ui.waitFor(() -> shows(reg.findViewById(R.id.ivRegisterValidCode)));
		View exists = reg.findViewById(R.id.userName_exist);
		type(reg, R.id.account_et, "tester");
		leave(reg, R.id.account_et, R.id.nick_et);
		// The account flag is checked after each change of account, so it must appear, clear, and
		// appear again with the lookups.
		Ui.waitFor(() -> exists.getVisibility() == View.VISIBLE);
		type(reg, R.id.account_et, "tester&co");
		leave(reg, R.id.account_et, R.id.nick_et);
		Ui.waitFor(() -> exists.getVisibility() == View.GONE);
		type(reg, R.id.account_et, "tester");
		leave(reg, R.id.account_et, R.id.nick_et);
		Ui.waitFor(() -> exists.getVisibility() == View.VISIBLE);
		type(reg, R.id.account_et, "newbie");
		leave(reg, R.id.account_et, R.id.nick_et);
		Ui.waitFor(() -> exists.getVisibility() == View.GONE);

		type(reg, R.id.nick_et, "新人");
		type(reg, R.id.password_et, "pw1234");
		type(reg, R.id.password_et2, "pw1234");
		type(reg, R.id.code_et, StubServer.lastCaptcha);
		reg.findViewById(R.id.register_btn).performClick();
		Ui.waitFor(reg::isFinishing);
		assertEquals(0, shadowOf(reg).getResultCode());
		// Handing the register result to the login screen makes it finish with 0 as well.
		shadowOf(login).receiveResult(reg.getIntent(), 0, null);
		assertTrue(login.isFinishing());
		assertEquals(0, shadowOf(login).getResultCode());
		assertEquals("新人", app.getLoginedUser().getNickname());
		assertEquals(app.getLoginedUser().getUserid(), ShareUtil.getInstance(app).getLoginUserId());
	}

	@Test
	public void registerFormToastsAndAWrongCodeShowsTheMessageAndReloadsTheCaptcha() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Ui.waitFor(() -> StubServer.lastCaptcha != null);
		// The form is checked in order: empty account first, then differing passwords, then an
		// empty code.
		clickToToast(reg, R.id.register_btn, "用户名不能为空");
		type(reg, R.id.account_et, "newbie");
		type(reg, R.id.nick_et, "新人");
		type(reg, R.id.password_et, "pw1234");
		type(reg, R.id.password_et2, "pw12345");
		clickToToast(reg, R.id.register_btn, "密码不一致");
		type(reg, R.id.password_et2, "pw1234");
		clickToToast(reg, R.id.register_btn, "验证码不能为空");
		String first = StubServer.lastCaptcha;
		type(reg, R.id.code_et, "x");
		clickToToast(reg, R.id.register_btn, "验证码错误");
		Ui.waitFor(() -> !first.equals(StubServer.lastCaptcha));
		assertFalse(reg.isFinishing());
		assertNull(app.getLoginedUser());
		// The back arrow is no registration: LoginActivity stays open.
		reg.findViewById(R.id.left_iv).performClick();
		// The back arrow returns -2 without registering, like the login screen's back key.
		assertEquals(-2, shadowOf(reg).getResultCode());
	}
}
