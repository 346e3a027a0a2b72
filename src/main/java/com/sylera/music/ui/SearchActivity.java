/*
 * Keyword search screen. The button clears the list and calls ApiService.searchVideo; mHandler
 * then appends the results to the MusicAdapter and shows the total count, or hides the list behind
 * a "no results" line on error. Tapping a result opens VideoDetailActivity when the title contains
 * a home topic keyword, and VideoDetailActivity2 otherwise. If the database holds a finished
 * download with the same title, its file URL is swapped in first.
 */
package com.sylera.music.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sylera.music.R;
import com.sylera.music.adapter.MusicAdapter;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.bean.SearchResult;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.service.ApiService;
import com.sylera.music.utils.ToastOf56;
import com.sylera.music.view.PullToRefreshListView;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements OnClickListener {
	private EditText search_et;
	private Button search_btn;
	private Handler mHandler;
	private AQuery aQuery;
	private LinearLayout search_ll;
	private PullToRefreshListView music_lv;
	private LayoutInflater layoutInflater;
	private MusicAdapter musicAdapter;
	private ArrayList<MusicVideo> musicVideos;
	private TextView count_tv;
	private WoleApplication woleApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		woleApplication = (WoleApplication) getApplication();
		aQuery = new AQuery(this);
		layoutInflater = LayoutInflater.from(this);
		musicVideos = new ArrayList<MusicVideo>();
		setContentView(R.layout.search);
		initViews();
		initHandler();
	}

	@Override
	protected void initViews() {
		search_ll = (LinearLayout) findViewById(R.id.search_ll);
		music_lv = (PullToRefreshListView) findViewById(R.id.music_lv);
		// Pull-to-refresh is turned off, so the list fills only from searches.
		music_lv.setMode(PullToRefreshBase.Mode.DISABLED);
		musicAdapter = new MusicAdapter(aQuery, layoutInflater, musicVideos,
				false);
		music_lv.setAdapter(musicAdapter);
		search_et = (EditText) findViewById(R.id.search_et);
		search_btn = (Button) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
		count_tv = (TextView) findViewById(R.id.count_tv);
		music_lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MusicVideo video = (MusicVideo) music_lv
						.getRefreshableView().getAdapter().getItem(position);
				DatabaseHandler db = DatabaseHandler
						.getInstance(SearchActivity.this);
				DownloadInfo info = db.getInfoByTitle(video.getTitle());
				// A download counts as finished only when its completed size equals its file size.
				// For example, 4096 of 4096 swaps in the stored URL, while 2048 of 4096 keeps the
				// video's own URL.
				if (info != null
						&& info.getCompeleteSize() == info.getFileSize()) {
					video.setFileUrl(info.getFileUrl());
				}
				// Both detail screens receive the video under "musicVideo"; only whether a topic
				// matched decides which one opens.
				String keyword = getKeyword(video.getTitle());
				if (keyword != null) {
					Intent toDetail = new Intent(SearchActivity.this,
							VideoDetailActivity.class);
					toDetail.putExtra("musicVideo", video);
					startActivity(toDetail);
				} else {
					Intent intent = new Intent(SearchActivity.this,
							VideoDetailActivity2.class);
					intent.putExtra("musicVideo", video);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Returns the first topic, in list order, that occurs anywhere in the title, or null when none
	 * does or the list is null or empty. For example, topics ["live", "mv"] with the title "mv
	 * live" return "live".
	 */
	private String getKeyword(String title) {
		ArrayList<String> topics = woleApplication.getHomeKey().getTopics();
		if (topics != null && !topics.isEmpty()) {
			for (String key : topics) {
				if (title.contains(key)) {
					return key;
				}
			}
		}
		return null;
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					// The count text comes from result.getCount(), not from the number of videos
					// appended to the adapter.
					hideInputMethod(SearchActivity.this, search_et);
					search_ll.setVisibility(View.VISIBLE);
					music_lv.setVisibility(View.VISIBLE);
					music_lv.onRefreshComplete();
					SearchResult result = (SearchResult) msg.obj;
					count_tv.setText("共搜索到" + result.getCount() + "条结果");
					musicAdapter.addItemLast(result.getMusicVideos());
					musicAdapter.notifyDataSetChanged();
					break;
				// On error the results area stays visible, but the list is hidden and the
				// no-results text is shown.
				case ApiService.REQUEST_ERROR:
					search_ll.setVisibility(View.VISIBLE);
					count_tv.setText("暂无搜索结果");
					music_lv.setVisibility(View.GONE);
					break;
				}
			}
		};
	}

	private Boolean hideInputMethod(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(INPUT_METHOD_SERVICE);
		// Returns false when there is no input method service; otherwise it returns what
		// hideSoftInputFromWindow reports.
		if (imm == null)
			return false;
		return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			// The adapter is cleared before the keyword check. An empty search therefore still
			// empties the list, and each search shows only its own results.
			musicAdapter.clear();
			String keyword = search_et.getText().toString().trim();
			if (!keyword.equals("")) {
				ApiService.searchVideo(aQuery, mHandler, keyword);
			} else {
				ToastOf56.showToast(this, "搜索内容不能为空");
			}
			break;
		}
	}

}
