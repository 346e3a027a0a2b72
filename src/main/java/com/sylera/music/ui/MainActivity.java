/*
 * Home screen with three tabs whose fragments are added hidden in initFragment and then swapped by
 * hide and show, with baseFragment recording the visible one. The top bar opens search and
 * downloads; onCreate selects the home tab through a simulated click and stores the home key
 * fetched by ApiService. onActivityResult routes login, logout, home-list choices and the 32973
 * request to the matching fragment. onDestroy pauses every downloader in the application's map and
 * interrupts its thread.
 */
package com.sylera.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.HomeKey;
import com.sylera.music.download.Downloader;
import com.sylera.music.service.ApiService;
import com.sylera.music.ui.fragment.BaseFragment;
import com.sylera.music.ui.fragment.HomeFragment;
import com.sylera.music.ui.fragment.MoreFragment;
import com.sylera.music.ui.fragment.MusicFragment;
import com.sylera.music.utils.CommonUtils;
import com.sylera.music.utils.DebugLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 首页Activity: the home screen with three tabs. All tab fragments are added once in initFragment
 * and only shown or hidden afterwards.
 */
public class MainActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	// tab
	private AQuery aQuery;
	private WoleApplication woleApplication;
	/**
	 * Visible tab; null until the first tab switch, so the switch methods hide nothing then and
	 * onRestart falls back to homeFragment.
	 */
	private BaseFragment baseFragment;
	private HomeFragment homeFragment;
	private MusicFragment musicFragment;
	private MoreFragment moreFragment;

	private ImageButton navigation_home_ib;
	private ImageButton navigation_music_ib;
	private ImageButton navigation_more_ib;
	// top
	private ImageView left_iv;
	private ImageView right_iv;
	private TextView center_iv;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 初始化
		woleApplication = (WoleApplication) this.getApplication();
		aQuery = new AQuery(this);
		initFragment();
		initView();
		initHandler();
		// Must follow initFragment and initView, since it needs the home button and fragments; it
		// shows homeFragment through changeFragmentToHome.
		navigation_home_ib.performClick();

		ApiService.getHomeKey(aQuery, handler);

	}

	private void initHandler() {
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					HomeKey homeKey = (HomeKey) msg.obj;
					woleApplication.setHomeKey(homeKey);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Skips super and leaves the Bundle empty, so the fragment manager keeps no fragments to
	 * restore and each onCreate starts only from the three added by initFragment.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Hides all three tabs and shows baseFragment again, home if none was chosen, in one
		// transaction.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.hide(homeFragment);
		fragmentTransaction.hide(musicFragment);
		fragmentTransaction.hide(moreFragment);
		if (baseFragment == null) {
			baseFragment = homeFragment;
		}
		fragmentTransaction.show(baseFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 0, result 0 logs moreFragment in and -1 logs it out, each followed by
		// refreshViews; other results change nothing.
		switch (requestCode) {
		case 0:
			if (moreFragment != null) {
				switch (resultCode) {
				case 0:
					moreFragment.login();
					moreFragment.refreshViews();
					break;
				case -1:
					moreFragment.logout();
					moreFragment.refreshViews();
					break;
				}
			}
			break;
		case 1:
			if (homeFragment != null) {
				switch (resultCode) {
				case 0:
					// A choice comes back as result 0 with "data" and "isDate"; the back key gives
					// result 0 with no Intent and leaves the list as it was.
					if (data == null) {
						break;
					}
					// isDate defaults to false when the extra is missing, and "data" may be null;
					// both go to homeFragment.refresh unchanged.
					boolean isDate = data.getBooleanExtra("isDate", false);
					String dataString = data.getStringExtra("data");
					homeFragment.refresh(dataString, isDate);
					break;
				}
			}
			break;
		// Only RESULT_OK with a non-null Intent is forwarded to moreFragment's ShareToOther; other
		// results are ignored.
		case 32973:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					moreFragment.getShareToOther().handleSsoSina(requestCode,
							resultCode, data);
				}
				break;
			}
		}
	}

	@Override
	protected void initView() {
		// top
		left_iv = (ImageView) findViewById(R.id.left_iv);
		right_iv = (ImageView) findViewById(R.id.right_iv);
		center_iv = (TextView) findViewById(R.id.center_iv);
		center_iv.setText("音乐下午茶");
		left_iv.setOnClickListener(this);
		right_iv.setOnClickListener(this);
		left_iv.setBackgroundResource(R.drawable.search_btn_bg);
		right_iv.setBackgroundResource(R.drawable.download_btn_bg);

		navigation_home_ib = (ImageButton) findViewById(R.id.navigation_home_ib);
		navigation_music_ib = (ImageButton) findViewById(R.id.navigation_music_ib);
		navigation_more_ib = (ImageButton) findViewById(R.id.navigation_more_ib);

		navigation_home_ib.setOnClickListener(this);
		navigation_music_ib.setOnClickListener(this);
		navigation_more_ib.setOnClickListener(this);
	}

	/**
	 * Each fragment is added once to R.id.content under the tags "home", "music" and "more" and
	 * hidden in the same transaction, so nothing shows until a tab is picked.
	 */
	private void initFragment() {
		homeFragment = new HomeFragment();
		musicFragment = new MusicFragment();
		moreFragment = new MoreFragment();

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.content, homeFragment,
				"home");
		fragmentTransaction.add(R.id.content, musicFragment,
				"music");
		fragmentTransaction.add(R.id.content, moreFragment,
				"more");
		fragmentTransaction.hide(homeFragment);
		fragmentTransaction.hide(musicFragment);
		fragmentTransaction.hide(moreFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_iv:
			// 搜索
			DebugLog.i("Main", CommonUtils.getWidth(this) + "");
			Intent it = new Intent(MainActivity.this, SearchActivity.class);
			startActivity(it);
			break;
		case R.id.right_iv:
			// 下载
			Intent downLoad = new Intent(MainActivity.this,
					DownloadActivity.class);
			startActivity(downLoad);
			break;
		case R.id.navigation_home_ib:
			changeFragmentToHome();
			break;
		case R.id.navigation_music_ib:
			changeFragmentToMusic();
			break;
		case R.id.navigation_more_ib:
			changeFragmentToMore();
			break;
		}
	}

	/**
	 * Example: with music showing, this hides musicFragment, shows homeFragment and stores it in
	 * baseFragment, all committed together. The two other switch methods work the same way.
	 */
	private void changeFragmentToHome() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		changeMenuButtonBackground(R.id.navigation_home_ib);
		if (baseFragment != null) {
			fragmentTransaction.hide(baseFragment);
		}
		fragmentTransaction.show(homeFragment);
		baseFragment = homeFragment;
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void changeFragmentToMusic() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		changeMenuButtonBackground(R.id.navigation_music_ib);
		if (baseFragment != null) {
			fragmentTransaction.hide(baseFragment);
		}
		fragmentTransaction.show(musicFragment);
		baseFragment = musicFragment;
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void changeFragmentToMore() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		changeMenuButtonBackground(R.id.navigation_more_ib);
		if (baseFragment != null) {
			fragmentTransaction.hide(baseFragment);
		}
		fragmentTransaction.show(moreFragment);
		baseFragment = moreFragment;
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * 改变底层menu按钮背景
	 * 
	 * @param selectedId
	 *            传入被选中View的id
	 */
	private void changeMenuButtonBackground(int selectedId) {
		// Exactly one button gets its active drawable and the other two their default ones; an id
		// not listed leaves all three unchanged.
		switch (selectedId) {
		case R.id.navigation_home_ib:
			navigation_home_ib
					.setBackgroundResource(R.drawable.navigation_home_actived);
			navigation_music_ib
					.setBackgroundResource(R.drawable.navigation_music_default);
			navigation_more_ib
					.setBackgroundResource(R.drawable.navigation_more_default);
			break;
		case R.id.navigation_music_ib:
			navigation_home_ib
					.setBackgroundResource(R.drawable.navigation_home_default);
			navigation_music_ib
					.setBackgroundResource(R.drawable.navigation_music_actived);
			navigation_more_ib
					.setBackgroundResource(R.drawable.navigation_more_default);
			break;
		case R.id.navigation_more_ib:
			navigation_home_ib
					.setBackgroundResource(R.drawable.navigation_home_default);
			navigation_music_ib
					.setBackgroundResource(R.drawable.navigation_music_default);
			navigation_more_ib
					.setBackgroundResource(R.drawable.navigation_more_actived);
			break;
		}
	}

	/**
	 * Each downloader is paused and its thread, if any, interrupted; a null map returns at once
	 * and the entries stay in the map.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Map<String, Downloader> downloaders = woleApplication.getDownloaders();
		if (downloaders == null) {
			return;
		}
		Set<String> key = downloaders.keySet();
		Iterator<String> keyIterator = key.iterator();
		Downloader downloader;
		while (keyIterator.hasNext()) {
			String next = keyIterator.next();
			downloader = downloaders.get(next);
			downloader.pause();
			if (downloader.getThread() != null) {
				downloader.getThread().interrupt();
			}
		}
	}
}
