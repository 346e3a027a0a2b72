/*
 * Shows the About screen: a title bar with a back arrow, the app's version line and two rows that
 * each open WebActivity on a fixed web page. onCreate builds the views and then logs an "about"
 * analytics event.
 */
package com.sylera.music.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sylera.music.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView left_iv;
	private TextView center_iv;
	private LinearLayout sina_ll, zhubo_ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initViews();
		StatService.onEvent(this, "about", "pass", 1);
	}

	@Override
	protected void initViews() {
		left_iv = (ImageView) findViewById(R.id.left_iv);
		center_iv = (TextView) findViewById(R.id.center_iv);
		left_iv.setImageResource(R.drawable.leftward_btn);
		left_iv.setVisibility(View.VISIBLE);
		left_iv.setOnClickListener(this);
		center_iv.setText("关于");
		
		sina_ll = (LinearLayout) findViewById(R.id.sina_ll);
		sina_ll.setOnClickListener(this);
		zhubo_ll = (LinearLayout) findViewById(R.id.zhubo_ll);
		zhubo_ll.setOnClickListener(this);
		
		// Fallback shown only if the package lookup throws; normally it is replaced by the
		// installed versionName, e.g. "2.1" gives "... V2.1".
		String versionName = "1.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView version_tv = (TextView) findViewById(R.id.version_tv);
		version_tv.setText(String.format("音乐下午茶 For Android V%s", versionName));
	}

	@Override
	public void onClick(View v) {
		// Built before the switch so both row cases can share it. The back case ignores it and
		// just closes the screen, and WebActivity receives the page address in the "url" extra.
		Intent intent = new Intent(this, WebActivity.class);
		switch (v.getId()) {
		case R.id.left_iv:
			finish();
			break;
		case R.id.sina_ll:
			intent.putExtra("url", "http://weibo.com/example_channel");
			startActivity(intent);
			break;
		case R.id.zhubo_ll:
			intent.putExtra("url", "http://weibo.com/u/example_host");
			startActivity(intent);
			break;
		}
	}

}
