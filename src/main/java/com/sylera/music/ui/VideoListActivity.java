/*
 * Paged list of video titles that returns the tapped video to the caller. Its intent supplies the
 * first videos, a title, a keyword and a starting offset. Pulling up asks
 * ApiService.getVideoListByKey for the page at offset start, and mHandler appends it and adds 10
 * to start. Pulling down clears the list and reloads from offset 0. An error turns off pull-up
 * until the next pull-down restores both directions. Back or the menu button finishes with result
 * -1; a tap finishes with result 0 and the video under "musicVideo".
 */
package com.sylera.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.sylera.music.R;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.service.ApiService;
import com.sylera.music.utils.ToastOf56;
import com.sylera.music.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoListActivity extends BaseActivity {
	private ImageButton menu_ib;
	private TextView title_tv;
	private PullToRefreshListView music_lv;
	private LayoutInflater layoutInflater;
	private VideoAdapter videoAdapter;
	private ArrayList<MusicVideo> musicVideos;
	private AQuery aQuery;
	private Handler mHandler;
	/**
	 * Offset for the next page request. It starts at the intent's "page" value (0 if absent),
	 * grows by 10 after each successful page and resets to 0 on pull-down.
	 */
	private int start;
	private String title, keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_list);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		aQuery = new AQuery(this);
		layoutInflater = LayoutInflater.from(this);
		start = getIntent().getIntExtra("page", 0);
		// This list becomes the adapter's backing list, so pages that are appended or cleared
		// change this same list.
		musicVideos = (ArrayList<MusicVideo>) getIntent()
				.getSerializableExtra("musicVideos");
		title = getIntent().getStringExtra("title");
		keyword = getIntent().getStringExtra("keyword");
		initViews();
		initHandler();
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:

					music_lv.onRefreshComplete();
					// The offset moves by a fixed 10, however many videos arrived. For example,
					// start 20 requests offset 20, and after success the next pull-up asks for
					// offset 30.
					start += 10;
					@SuppressWarnings("unchecked")
					LinkedList<MusicVideo> videos = (LinkedList<MusicVideo>) msg.obj;
					videoAdapter.addItemLast(videos);
					videoAdapter.notifyDataSetChanged();
					break;
				case ApiService.REQUEST_ERROR:
					music_lv.onRefreshComplete();
					ToastOf56.showToast(VideoListActivity.this, "没有更多的数据");
					// Pull-up is turned off after an error, so no further pages are requested;
					// pull-down is still allowed.
					music_lv.setMode(Mode.PULL_FROM_START);
					break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(-1);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void initViews() {
		videoAdapter = new VideoAdapter(layoutInflater, musicVideos);
		music_lv = (PullToRefreshListView) findViewById(R.id.music_lv);
		music_lv.setMode(Mode.BOTH);
		music_lv.setAdapter(videoAdapter);
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText(title);
		menu_ib = (ImageButton) findViewById(R.id.menu_ib);
		menu_ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(-1);
				finish();
			}
		});
		music_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MusicVideo video = (MusicVideo) music_lv
						.getRefreshableView().getAdapter().getItem(position);
				Intent intent = new Intent();
				intent.putExtra("musicVideo", video);
				setResult(0, intent);
				finish();
			}
		});
		music_lv.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Restoring Mode.BOTH turns pull-up back on after an earlier error. The list is
				// emptied and redrawn before the first page is requested again.
				music_lv.setMode(Mode.BOTH);
				videoAdapter.clear();
				videoAdapter.notifyDataSetChanged();
				start = 0;
				ApiService.getVideoListByKey(aQuery, mHandler, start, keyword);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ApiService.getVideoListByKey(aQuery, mHandler, start, keyword);
			}
		});
	}

	/**
	 * Adapter over the same list the activity holds; each row shows only the video title.
	 */
	private class VideoAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private ArrayList<MusicVideo> musicVideos;

		public VideoAdapter(LayoutInflater layoutInflater,
				ArrayList<MusicVideo> musicVideos) {
			this.layoutInflater = layoutInflater;
			this.musicVideos = musicVideos;
		}

		@Override
		public int getCount() {
			return musicVideos.size();
		}

		public void addItemLast(List<MusicVideo> datas) {
			musicVideos.addAll(datas);
		}

		public void clear() {
			musicVideos.clear();
		}

		@Override
		public MusicVideo getItem(int position) {
			return musicVideos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated once and then reused. The ViewHolder kept in the tag holds the
			// title view, so reused rows skip findViewById.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.music_list_item2, null);
				viewHolder = new ViewHolder();
				viewHolder.title_tv = (TextView) convertView
						.findViewById(R.id.title_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			MusicVideo video = getItem(position);
			viewHolder.title_tv.setText(video.getTitle());
			return convertView;
		}

		public class ViewHolder {
			TextView title_tv;
		}
	}

}
