package stubs.platform;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Sina Weibo, QQ (Qzone) and WeChat sign-in and share platforms behind the app's
 * ShareToOther. The sign-in services are not rebuilt: signing in answers at once with a token and
 * a user worked out from the platform and what the app gave it, and a share is kept in shares
 * (platform, token, title, url, image url, text) and goes through.
 */
public class Platform {
	public static final String SINA = "sina";
	public static final String QZONE = "qzone";
	public static final String WEIXIN = "weixin";
	public static final String WEIXIN_TIMELINE = "weixin_timeline";

	public static final List<String[]> shares = new ArrayList<String[]>();

	private String name;

	public Platform(String name) {
		this.name = name;
	}

	/** Signs in the app that asks (its package). */
	public Account signIn(Context context) {
		return signIn(context.getPackageName());
	}

	/** Signs in the account a sign-in screen handed back in its result ("account" extra). */
	public Account signIn(Intent data) {
		return signIn(data.getStringExtra("account"));
	}

	private Account signIn(String account) {
		String uid = Integer.toString((name + "/" + account).hashCode() & 0x7fffffff);
		return new Account(name + "." + uid + "." + Integer.toHexString(account.hashCode()),
				name + "_" + uid, uid);
	}

	public void share(String token, String title, String url, String imageUrl, String text) {
		shares.add(new String[] { name, token, title, url, imageUrl, text });
	}

	public static class Account {
		public final String token;
		public final String name;
		public final String uid;

		Account(String token, String name, String uid) {
			this.token = token;
			this.name = name;
			this.uid = uid;
		}
	}
}
