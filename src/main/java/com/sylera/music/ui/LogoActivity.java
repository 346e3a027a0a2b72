/*
 * Splash screen that restores the saved user, gives the application an empty download map, makes
 * sure the download folder exists, and one second later opens MainActivity and closes itself.
 * Meanwhile it fetches the config and sends offline VV; a config reply stores the config and, on a
 * client not yet marked active, calls activeClient once.
 */
package com.sylera.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.Config;
import com.sylera.music.bean.UserBean;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.Downloader;
import com.sylera.music.service.ApiService;
import com.sylera.music.utils.ShareUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends BaseActivity {
	private DatabaseHandler databaseHandler;
	private WoleApplication woleApplication;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		woleApplication = (WoleApplication) getApplication();
		databaseHandler = DatabaseHandler.getInstance(this);
		readLoginUser();
		readDownList();
		checkPath();
		// The TimerTask runs once after 1000 ms on the Timer's thread; cancel then ends that
		// thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				startActivity(new Intent(LogoActivity.this, MainActivity.class));
				finish();
				timer.cancel();
			}
		}, 1000);
		initHandler();
		ApiService.getConfig(new AQuery(this), handler);
		ApiService.sendOfflineVV(new AQuery(this));
	}

	private void initHandler() {
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					Config config = (Config) msg.obj;
					woleApplication.setConfig(config);
					// getActive stays false until saveActive runs here, so activeClient is sent
					// only while the flag is unset.
					if (!ShareUtil.getInstance(LogoActivity.this).getActive()) {
						ApiService.activeClient(new AQuery(LogoActivity.this));
						ShareUtil.getInstance(LogoActivity.this).saveActive();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void checkPath() {
		// 判断56Music文件夹是否存在
		File file = new File(Downloader.SD_PATH);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * 初始化空的下载列表
	 */
	private void readDownList() {
		woleApplication.setDownloaders(new HashMap<String, Downloader>());
	}

	/**
	 * An empty saved id sets no user; a saved id missing from the database leaves the application
	 * user unchanged.
	 */
	private void readLoginUser() {
		String loginedUserid = ShareUtil.getInstance(this).getLoginUserId();
		if (!TextUtils.isEmpty(loginedUserid)) {
			UserBean loginUser = databaseHandler
					.findUserByUserId(loginedUserid);
			if (loginUser != null) {
				woleApplication.setLoginedUser(loginUser);
			}
		} else {
			woleApplication.setLoginedUser(null);
		}
	}
}
