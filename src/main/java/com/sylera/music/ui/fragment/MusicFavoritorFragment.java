/*
 * Lists the user's favourite videos in a pull-to-refresh list, loaded by offset. A pull down
 * clears the adapter and asks again from offset 0, and a pull up asks for the page at the current
 * offset. Each successful reply is appended to the adapter, and an error reply is taken as the end
 * of the list.
 */
package com.sylera.music.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sylera.music.R;
import com.sylera.music.adapter.MusicAdapter;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.service.ApiService;
import com.sylera.music.ui.VideoDetailActivity2;
import com.sylera.music.utils.ToastOf56;
import com.sylera.music.view.Go2TopButton;
import com.sylera.music.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The music tab's favourites list, paged by offset like MusicRecommendFragment.
 */
public class MusicFavoritorFragment extends BaseFragment {
	/**
	 * Offset for the next request; it moves on only after a success, so a failed page is asked for
	 * again at the same offset.
	 */
	private int start = 0;
	private PullToRefreshListView music_lv;
	private Handler mHandler;
	private AQuery aQuery;
	private MusicAdapter musicAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.home, null);
		mLayoutInflater = inflater;
		initViews();
		initHandler();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(mActivity);
		musicAdapter = new MusicAdapter(aQuery, mLayoutInflater, new ArrayList<MusicVideo>(), false);
		music_lv.setAdapter(musicAdapter);
		// First page at offset 0; needs the aQuery and the adapter built just above.
		ApiService.getMusicFavour(aQuery, mHandler, start);
	}

	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					music_lv.onRefreshComplete();
					// Advances by a fixed 10 whatever the size of the reply: after pages at 0 and
					// 10, the next request uses 20.
					start += 10;
					@SuppressWarnings("unchecked")
					LinkedList<MusicVideo> musicVideos = (LinkedList<MusicVideo>) msg.obj;
					musicAdapter.addItemLast(musicVideos);
					musicAdapter.notifyDataSetChanged();
					break;
				case ApiService.REQUEST_ERROR:
					music_lv.onRefreshComplete();
					ToastOf56.showToast(mActivity, "没有更多的数据");
					// Only pull down remains, so no more pages are requested until a refresh
					// restores both directions.
					music_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					break;
				}
			};
		};
	}

	@Override
	protected void initViews() {
		music_lv = (PullToRefreshListView) mView.findViewById(R.id.music_lv);
		music_lv.setMode(PullToRefreshBase.Mode.BOTH);
		((Go2TopButton) mView.findViewById(R.id.go_top)).setView(music_lv);
		music_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MusicVideo musicVideo = (MusicVideo) music_lv.getRefreshableView().getAdapter().getItem(position);
				Intent intent = new Intent(mActivity, VideoDetailActivity2.class);
				// The download is matched to the video by an equal title alone.
				DownloadInfo downloadInfo = DatabaseHandler.getInstance(mActivity).getInfoByTitle(musicVideo.getTitle());
				// A finished download plays from its file.
				if (downloadInfo != null && downloadInfo.getCompeleteSize() == downloadInfo.getFileSize()) {
					musicVideo.setFileUrl(downloadInfo.getFileUrl());
				}
				// Hands the video to the detail screen, carrying the local file path when the
				// download is finished.
				intent.putExtra("musicVideo", musicVideo);
				mActivity.startActivity(intent);
			}
		});
		music_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Restores pulling up, in case an earlier error turned it off.
				music_lv.setMode(PullToRefreshBase.Mode.BOTH);
				musicAdapter.clear();
				// Reset before the request so that the first reply starts the new list at page 0.
				start = 0;
				ApiService.getMusicFavour(aQuery, mHandler, start);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ApiService.getMusicFavour(aQuery, mHandler, start);
			}
		});
	}
}
