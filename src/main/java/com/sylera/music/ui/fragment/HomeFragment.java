/*
 * Shows a pull-to-refresh list of music videos under a header image and a section bar, with a
 * floating date clock that follows the first visible video; tapping a video opens its detail
 * screen. The query lives in selectData and isDate: an empty or date value goes to getVideoList, a
 * keyword goes to getVideoListByKey. Replies arrive on mHandler, which appends each batch and
 * moves the offset start on by ten. refresh() and both pull gestures rebuild the list from offset
 * 0. onActivityCreated must have run before refresh(), since it builds the views, handler, AQuery
 * and adapter that refresh() uses.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sylera.music.R;
import com.sylera.music.adapter.MusicAdapter;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.service.ApiService;
import com.sylera.music.ui.HomeChooserActivity;
import com.sylera.music.ui.VideoDetailActivity;
import com.sylera.music.utils.CommonUtils;
import com.sylera.music.utils.ToastOf56;
import com.sylera.music.view.Go2TopButton;
import com.sylera.music.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedList;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
	private Handler mHandler;
	/**
	 * Taken from the clock view on the first scroll callback and reused after that.
	 */
	private ViewGroup.MarginLayoutParams mClocklayoutParams;

	private ArrayList<MusicVideo> musicVideos;
	private MusicAdapter musicAdapter;

	private RelativeLayout section_rl2;
	private ImageButton downward_btn;
	private ImageButton downward_btn2;
	private TextView search_title1;
	private TextView search_title2;
	private PullToRefreshListView music_lv;
	private TextView clock_digital_day;
	private TextView clock_digital_year;
	private Go2TopButton go_top;
	
	private AQuery aQuery;
	
	/**
	 * Offset of the next request: 0 after any reset, then plus 10 for each successful reply.
	 */
	private int start = 0;

	/**
	 * An empty value means the unfiltered list; otherwise it is a date when isDate is set, else a
	 * keyword.
	 */
	private String selectData = "";
	private boolean isDate;

	/**
	 * A date value needs at least four characters: the first four become the year and the rest the
	 * month, so a six-character value splits 4 and 2 into the "年…月" title.
	 */
	public void refresh(String refresh, boolean isDate) {
		// Pull-up comes back on here, since reaching the end of an earlier list turns it off.
		music_lv.setMode(PullToRefreshBase.Mode.BOTH);
		start = 0;
		musicAdapter.clear();
		selectData = refresh;
		this.isDate = isDate;
		String title;
		if (isDate) {
			ApiService.getVideoList(aQuery, mHandler, start, refresh);
			String year = refresh.substring(0, 4);
			String month = refresh.substring(4);
			title = new StringBuilder(year).append("年").append(month).append("月")
					.toString();
		} else {
			// An empty keyword loads the unfiltered list under the default title.
			if (refresh.equals("")) {
				ApiService.getVideoList(aQuery, mHandler, start, refresh);
				title = "往期节目";
			} else {
				ApiService.getVideoListByKey(aQuery, mHandler, start, refresh);
				title = refresh;
			}
		}
		// The header's section bar and the layout's second section bar both show the title, so
		// both are set.
		search_title1.setText(title);
		search_title2.setText(title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.home, null);
		mLayoutInflater = inflater;
		// Handed to MusicAdapter in onActivityCreated; mHandler checks it for emptiness on error.
		musicVideos = new ArrayList<MusicVideo>();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initViews needs mActivity from the superclass and must come before the adapter is
		// attached to music_lv.
		initViews();
		initHandler();
		
		aQuery = new AQuery(mActivity);

		musicAdapter = new MusicAdapter(aQuery, mLayoutInflater, musicVideos, true);
		music_lv.setAdapter(musicAdapter);

		// With an empty selectData the unfiltered list is loaded; any other value is sent as a
		// keyword.
		if (selectData.equals("")) {
			ApiService.getVideoList(aQuery, mHandler, start, selectData);
		} else {
			ApiService.getVideoListByKey(aQuery, mHandler, start, selectData);
		}

	}
	
	

	@Override
	protected void initViews() {
		super.initViews();
		View headerView = mLayoutInflater.inflate(R.layout.home_header, null);
		ImageView home_logo_iv = (ImageView) headerView.findViewById(R.id.home_logo_iv);
		int screenWidth = CommonUtils.getWidth(mActivity);
		// Keeps the logo at a 721:366 aspect ratio with integer division: a width of 720 gives
		// 263520 / 721 = 365.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth * 366 / 721);
		home_logo_iv.setLayoutParams(params);
		RelativeLayout section_rl = (RelativeLayout) headerView.findViewById(R.id.section_rl);
		search_title1 = (TextView) headerView.findViewById(R.id.search_title1);
		search_title2 = (TextView) mView.findViewById(R.id.search_title2);
		section_rl2 = (RelativeLayout) mView.findViewById(R.id.section_rl2);
		downward_btn2 = (ImageButton) mView.findViewById(R.id.downward_btn2);
		downward_btn = (ImageButton) headerView.findViewById(R.id.downward_btn);
		downward_btn.setOnClickListener(this);
		downward_btn2.setOnClickListener(this);

		music_lv = (PullToRefreshListView) mView.findViewById(R.id.music_lv);
		music_lv.setMode(PullToRefreshBase.Mode.BOTH);
		// Scrolling is blocked during a refresh, so the list is not moved while mHandler changes
		// its contents.
		music_lv.setScrollingWhileRefreshingEnabled(false);
		music_lv.addHeaderView(headerView);
		music_lv.setSectionView(section_rl, section_rl2);
		music_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts at offset 0 with a cleared list and pull-up allowed again.
				music_lv.setMode(PullToRefreshBase.Mode.BOTH);
				musicAdapter.clear();
				start = 0;
				if (selectData.equals("")) {
					ApiService.getVideoList(aQuery, mHandler, start, selectData);
				} else {
					if (isDate) {
						ApiService.getVideoList(aQuery, mHandler, start, selectData);
					} else {
						ApiService.getVideoListByKey(aQuery, mHandler, start, selectData);
					}
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-up sends the same query at the current offset, so the next batch is
				// appended.
				if (selectData.equals("")) {
					ApiService.getVideoList(aQuery, mHandler, start, selectData);
				} else {
					if (isDate) {
						ApiService.getVideoList(aQuery, mHandler, start, selectData);
					} else {
						ApiService.getVideoListByKey(aQuery, mHandler, start, selectData);
					}
				}
			}
		});

		final View clock = mView.findViewById(R.id.layout_clock);
		clock_digital_day = (TextView) clock.findViewById(R.id.clock_digital_day);
		clock_digital_year = (TextView) clock.findViewById(R.id.clock_digital_year);
		// The clock is the list's scroll bar panel; its top margin is moved to the offset each
		// scroll callback reports.
		music_lv.setScrollBarPanel(clock);

		go_top = (Go2TopButton) mView.findViewById(R.id.go_top);
		go_top.setView(music_lv);

		music_lv.setOnPositionChangedListener(new PullToRefreshListView.OnPositionChangedListener() {

			@Override
			public void onScollPositionChanged(View scrollBarPanel, int top) {
				if (mClocklayoutParams == null) {
					mClocklayoutParams = (ViewGroup.MarginLayoutParams) clock.getLayoutParams();
				}
				mClocklayoutParams.setMargins(0, top, 0, 0);
				clock.setLayoutParams(mClocklayoutParams);
			}

			@Override
			public void onPositionChanged(int firstVisibleItem, View scrollBarPanel, boolean reset) {
				int count = musicAdapter.getCount();
				// Skip the two leading header rows to get the adapter index
				firstVisibleItem = firstVisibleItem - 2;
				// For example, firstVisibleItem 5 becomes index 3. An index below 0 (still in the
				// headers), at or past the count, or a reset hides the clock.
				if (reset || firstVisibleItem < 0 || firstVisibleItem >= count) {
					clock.setVisibility(View.GONE);
				} else {
					if (!clock.isShown()) {
						clock.setVisibility(View.VISIBLE);
					}
					MusicVideo item = musicAdapter.getItem(firstVisibleItem);
					final String publicDay = item.getPublicDay();
					String currentDay = clock_digital_day.getText().toString();
					final String publicYear = item.getPublicYear();
					String currentYear = clock_digital_year.getText().toString();
					// Text is set only when it changes, since this runs on every position change.
					if (!currentYear.equals(publicYear)) {
						clock_digital_year.setText(publicYear);
					}
					if (!currentDay.equals(publicDay)) {
						clock_digital_day.setText(publicDay);
					}
				}
			}
		});

		music_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list view's own adapter includes the header rows, so the click position is
				// used as given.
				MusicVideo item = (MusicVideo) music_lv.getRefreshableView().getAdapter().getItem(position);
				Intent intent = new Intent(mActivity, VideoDetailActivity.class);
				// Downloads are matched by video title. A download counts as complete when its
				// completed size equals its file size.
				DownloadInfo downloadInfo = DatabaseHandler.getInstance(mActivity).getInfoByTitle(
						item.getTitle());
				// Play the local copy when the download has completed
				if (downloadInfo != null && downloadInfo.getCompeleteSize() == downloadInfo.getFileSize()) {
					item.setFileUrl(downloadInfo.getFileUrl());
				}
				// The possibly changed video is sent whole as the extra that VideoDetailActivity
				// reads.
				intent.putExtra("musicVideo", item);
				mActivity.startActivity(intent);
			}
		});
	}

	private void initHandler() {
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					music_lv.onRefreshComplete();
					// The offset moves on by ten, so the next pull-up asks for the batch after the
					// rows already shown.
					start = start + 10;
					LinkedList<MusicVideo> otherVideos = (LinkedList<MusicVideo>) msg.obj;
					musicAdapter.addItemLast(otherVideos);
					musicAdapter.notifyDataSetChanged();
					break;

				case ApiService.REQUEST_ERROR:
					music_lv.onRefreshComplete();
					// With no rows yet, only the adapter is refreshed: no toast is shown and
					// pull-up stays on. Otherwise the end has been reached, so pull-up stays off
					// until a pull-down or refresh() sets BOTH again.
					if (musicVideos.isEmpty()) {
						musicAdapter.notifyDataSetChanged();
					} else {
						ToastOf56.showToast(mActivity, "没有更多的数据");
						music_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.downward_btn:
		case R.id.downward_btn2:
			// Started through the activity, so the chooser's result with request code 1 goes to
			// the activity's onActivityResult, not to this fragment's.
			mActivity.startActivityForResult(new Intent(mActivity,HomeChooserActivity.class),1);
			break;

		default:
			break;
		}
	}

}
