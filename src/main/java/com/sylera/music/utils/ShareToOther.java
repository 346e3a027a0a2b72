package com.sylera.music.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.sylera.music.bean.Constants;
import com.sylera.music.bean.WeiBoUserBean;

import stubs.platform.Platform;

/**
 * Binds Sina Weibo and QQ accounts and shares a video to Sina Weibo, Qzone and WeChat. A bind
 * keeps the token in the "sdk" preferences and then hands the handler a WeiBoUserBean: 32973 for
 * Sina (also the request code its sign-in result comes back under), 5657 for QQ. A share sends
 * the handler nothing; it ends with a toast.
 */
public class ShareToOther {
	private Activity activity;
	private Handler handler;
	private Platform sina = new Platform(Platform.SINA);
	private Platform qzone = new Platform(Platform.QZONE);

	public ShareToOther(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void bindSina() {
		bind(sina.signIn(activity), Constants.SINA_TOKEN_BIND, 32973);
	}

	public void bindQq() {
		bind(qzone.signIn(activity), Constants.QZONE_TOKEN_BIND, 5657);
	}

	/** The Sina sign-in screen's result, forwarded from onActivityResult. */
	public void handleSsoSina(int requestCode, int resultCode, Intent data) {
		bind(sina.signIn(data), Constants.SINA_TOKEN_BIND, 32973);
	}

	private void bind(Platform.Account account, String key, int what) {
		Preference.savePreferenceInfo("sdk", activity, key, account.token);
		WeiBoUserBean weiBoUserBean = new WeiBoUserBean();
		weiBoUserBean.setName(account.name);
		weiBoUserBean.setUid(account.uid);
		handler.sendMessage(handler.obtainMessage(what, weiBoUserBean));
	}

	/** Every caller passes type, extra and extra2 as "0", "" and ""; they are not sent. */
	public void shareSina(String token, String text, String type, String webUrl, String imageUrl,
			String extra, String extra2, Activity activity) {
		sina.share(token, text, webUrl, imageUrl, text + " " + webUrl);
		ToastOf56.showToast(activity, "分享新浪微博成功");
	}

	public void shareToQzoneNew(String title, String webUrl, String imageUrl, String summary) {
		qzone.share(Preference.getPreferenceInfo("sdk", activity, Constants.QZONE_TOKEN_BIND),
				title, webUrl, imageUrl, summary);
		ToastOf56.showToast(activity, "分享QQ空间成功");
	}

	public void shareWeixinVideo(Activity activity, String webUrl, String imageUrl, String title,
			String description) {
		new Platform(Platform.WEIXIN).share(null, title, webUrl, imageUrl, description);
		ToastOf56.showToast(activity, "分享微信成功");
	}

	public void shareWeixinQuanVideo(Activity activity, String webUrl, String imageUrl,
			String title, String description) {
		new Platform(Platform.WEIXIN_TIMELINE).share(null, title, webUrl, imageUrl, description);
		ToastOf56.showToast(activity, "分享到朋友圈成功");
	}
}
