/*
 * Process-wide state shared by the activities: the config, the home topic keys, the downloader map
 * and the logged-in user, each null until its setter runs. onCreate decodes the default picture
 * once and configures logging.
 */
package com.sylera.music.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.code.microlog4android.config.PropertyConfigurator;
import com.sylera.music.R;
import com.sylera.music.bean.Config;
import com.sylera.music.bean.HomeKey;
import com.sylera.music.bean.UserBean;
import com.sylera.music.download.Downloader;

import java.util.Map;

public class WoleApplication extends Application {
	private Config config;
	private Bitmap bitmap;
	private Map<String, Downloader> downloaders;
	private UserBean loginedUser;
	private HomeKey homeKey;

	@Override
	public void onCreate() {
		super.onCreate();
		// Decoded once here, so every getBitmap call returns the same bitmap.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
		PropertyConfigurator.getConfigurator(this).configure();
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Map<String, Downloader> getDownloaders() {
		return downloaders;
	}

	public void setDownloaders(Map<String, Downloader> downloaders) {
		this.downloaders = downloaders;
	}

	public UserBean getLoginedUser() {
		return loginedUser;
	}

	public void setLoginedUser(UserBean loginedUser) {
		this.loginedUser = loginedUser;
	}

	/**
	 * True once a non-null user has been set, for example by RegisterActivity after a successful
	 * registration.
	 */
	public boolean isLogin() {
		return loginedUser != null;
	}

	public HomeKey getHomeKey() {
		return homeKey;
	}

	public void setHomeKey(HomeKey homeKey) {
		this.homeKey = homeKey;
	}

}
