/*
 * Shows music videos in a pull-to-refresh list, loaded page by page through ApiService as keyword
 * search results when a keyword is set, and as recommendations otherwise. The field start is the
 * offset shared by the request callers and the handler. Each success message appends its
 * LinkedList from msg.obj and advances start. Pull-down clears the list and reloads from 0,
 * pull-up asks for the next offset, and an error message ends the refresh and allows only
 * pull-down. A tapped video goes to a hosting activity that implements RecommendListener, or else
 * opens VideoDetailActivity2.
 */
package com.sylera.music.ui.fragment;

import android.app.Activity;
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

public class MusicRecommendFragment extends BaseFragment {
	/**
	 * Offset for the next request: 0 until the first success, then 10, 20 and so on; getPage
	 * returns it.
	 */
	private int start = 0;
	private PullToRefreshListView music_lv;
	private Go2TopButton go_top;
	private Handler mHandler;
	private AQuery aQuery;
	private MusicAdapter musicAdapter;
	private ArrayList<MusicVideo> musicVideos;
	private String keyword;
	private RecommendListener recommendListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Activities that do not implement RecommendListener throw ClassCastException here;
			// the listener stays null and taps open the detail activity instead.
			recommendListener = (RecommendListener) activity;
		} catch (ClassCastException e) {
			recommendListener = null;
		}

	}

	/**
	 * With this constructor keyword stays null unless the arguments hold one.
	 */
	public MusicRecommendFragment() {

	}

	/**
	 * A non-null keyword switches every load in this fragment to keyword search. It also goes into
	 * the arguments, from which a fragment that the system restores through the empty constructor
	 * takes it back.
	 */
	public MusicRecommendFragment(String keyword) {
		this.keyword = keyword;
		Bundle arguments = new Bundle();
		arguments.putString("keyword", keyword);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.home, null);
		mLayoutInflater = inflater;
		// getRecommendList returns this field.
		musicVideos = new ArrayList<>();
		initViews();
		initHandler();
		return mView;
	}

	public String getKeyword() {
		return keyword;
	}

	public int getPage() {
		return start;
	}

	public ArrayList<MusicVideo> getRecommendList() {
		return musicVideos;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs before the first request below, so that request already uses the keyword from
		// the arguments.
		if (getArguments() != null) {
			keyword = getArguments().getString("keyword");
		}
		aQuery = new AQuery(mActivity);
		musicAdapter = new MusicAdapter(aQuery, mLayoutInflater, musicVideos, false);
		// The adapter is set before the first request, so the handler always has an adapter to
		// append the first page to.
		music_lv.setAdapter(musicAdapter);
		if (keyword != null) {
			ApiService.getVideoListByKey(aQuery, mHandler, start, keyword);
		} else {
			ApiService.getLilyRecommend(aQuery, mHandler, start);
		}
	}

	private void initHandler() {
		// A Handler built with no looper argument binds to the thread running onCreateView, the
		// main thread, so handleMessage may update the list views.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					music_lv.onRefreshComplete();
					// Example: after two successful loads start is 20, and the next pull-up asks
					// for offset 20.
					start += 10;
					@SuppressWarnings("unchecked")
					LinkedList<MusicVideo> musicVideos = (LinkedList<MusicVideo>) msg.obj;
					musicAdapter.addItemLast(musicVideos);
					musicAdapter.notifyDataSetChanged();
					break;
				case ApiService.REQUEST_ERROR:
					music_lv.onRefreshComplete();
					ToastOf56.showToast(mActivity, "没有更多的数据");
					// Pull-up stays off after an error until a pull-down sets the mode back to
					// BOTH.
					music_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				default:
					break;
				}

			};
		};
	}

	@Override
	protected void initViews() {
		music_lv = (PullToRefreshListView) mView.findViewById(R.id.music_lv);
		music_lv.setMode(PullToRefreshBase.Mode.BOTH);
		go_top = (Go2TopButton) mView.findViewById(R.id.go_top);
		go_top.setView(music_lv);
		music_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MusicVideo musicVideo = (MusicVideo) music_lv.getRefreshableView().getAdapter().getItem(position);
				if (recommendListener != null) {
					recommendListener.playVideo(musicVideo);
				} else {
					Intent intent = new Intent(mActivity, VideoDetailActivity2.class);
					DownloadInfo downloadInfo = DatabaseHandler.getInstance(mActivity).getInfoByTitle(musicVideo.getTitle());
					// The local file URL replaces the video's URL only when the completed size
					// equals the file size; a partial download keeps the existing URL.
					if (downloadInfo != null && downloadInfo.getCompeleteSize() == downloadInfo.getFileSize()) {
						musicVideo.setFileUrl(downloadInfo.getFileUrl());
					}
					intent.putExtra("musicVideo", musicVideo);
					mActivity.startActivity(intent);
				}

			}
		});
		music_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				music_lv.setMode(PullToRefreshBase.Mode.BOTH);
				// Clearing rows and resetting start before the request makes the reload begin
				// again at offset 0 without duplicating rows.
				musicAdapter.clear();
				start = 0;
				if (keyword != null) {
					ApiService.getVideoListByKey(aQuery, mHandler, start, keyword);
				} else {
					ApiService.getLilyRecommend(aQuery, mHandler, start);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// start has already advanced on the last success, and a failure leaves it
				// unchanged, so a pull-up after an error retries the same offset.
				if (keyword != null) {
					ApiService.getVideoListByKey(aQuery, mHandler, start, keyword);
				} else {
					ApiService.getLilyRecommend(aQuery, mHandler, start);
				}
			}
		});
	}
	
	/**
	 * Implemented by a hosting activity that plays tapped videos itself instead of opening the
	 * detail screen.
	 */
	public interface RecommendListener {
		public void playVideo(MusicVideo musicVideo);
	}

}
