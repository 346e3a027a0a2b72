/*
 * Shows music videos for one chosen style, paged into a pull-to-refresh list. Loading runs in two
 * steps: onActivityCreated requests the style list, and the handler takes the first style as
 * current and requests its videos. The handler tells replies apart by msg.what: REQUEST_SUCCESS
 * carries the style list, code 10 a MusicVideos page with a total, and -11 a reply with no rows.
 * The field start is the offset shared by the pull listeners, the popup and the handler. The style
 * button opens a popup of styles, and picking one resets the list and loads that style from offset
 * 0.
 */
package com.sylera.music.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sylera.music.R;
import com.sylera.music.adapter.MusicAdapter;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.bean.MusicVideos;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.service.ApiService;
import com.sylera.music.ui.VideoDetailActivity2;
import com.sylera.music.utils.ToastOf56;
import com.sylera.music.view.Go2TopButton;
import com.sylera.music.view.PullToRefreshListView;

import java.util.ArrayList;

public class MusicStyleFragment extends BaseFragment implements View.OnClickListener {
	private ImageButton style_btn;
	private TextView style_title_tv;
	private PullToRefreshListView music_lv;
	private Go2TopButton go_top;
	private PopupWindow popupWindow;
	private ArrayList<String> styles;
	private String currentStyle;
	private LinearLayout layout;
	private ListView listView;
	private Handler mHandler;
	private AQuery aQuery;
	private MusicAdapter musicAdapter;
	private ArrayList<MusicVideo> musicVideos;
	/**
	 * Offset for the next page request, advanced by 10 on each page reply and reset to 0 on
	 * pull-down or a style change.
	 */
	private int start = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.music_style, null);
		mLayoutInflater = inflater;
		musicVideos = new ArrayList<>();
		// The AQuery here is built on the fragment's root view.
		aQuery = new AQuery(mView);
		initViews();
		initHandler();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		musicAdapter = new MusicAdapter(aQuery, mLayoutInflater, musicVideos, false);
		music_lv.setAdapter(musicAdapter);
		// Only the style list is requested here; the first video page is requested from the
		// handler once styles arrive.
		ApiService.getMusicStyleList(aQuery, mHandler);
	}

	private void initHandler() {
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					styles = (ArrayList<String>) msg.obj;
					// The first style becomes current and its page at offset start, 0 on first
					// load, is requested.
					currentStyle = styles.get(0);
					ApiService.getStyleVideos(aQuery, mHandler, start, currentStyle);
					break;
				case 10: {
					music_lv.onRefreshComplete();
					start += 10;
					MusicVideos musicVideos = (MusicVideos) msg.obj;
					// Example: a page reporting a total of 25 sets the title to the style name
					// followed by "(共25条)".
					style_title_tv.setText(currentStyle + "(共" + musicVideos.getTotal() + "条)");
					musicAdapter.addItemLast(musicVideos);
					musicAdapter.notifyDataSetChanged();
					break;
				}
				case -11:
					music_lv.onRefreshComplete();
					// An empty field list takes the no-data branch and sets the title count to 0;
					// otherwise pull-up is switched off because paging has reached its end.
					if (musicVideos.isEmpty()) {
						musicAdapter.notifyDataSetChanged();
						ToastOf56.showToast(mActivity, "没有数据");
						style_title_tv.setText(currentStyle + "(共0条)");
					} else {
						ToastOf56.showToast(mActivity, "没有更多的数据");
						music_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}

				default:
					break;
				}
			};
		};

	}

	@Override
	protected void initViews() {
		style_btn = (ImageButton) mView.findViewById(R.id.style_btn);
		style_btn.setOnClickListener(this);
		style_title_tv = (TextView) mView.findViewById(R.id.style_title_tv);
		music_lv = (PullToRefreshListView) mView.findViewById(R.id.music_lv);
		// BOTH lets pull-down reload the current style and pull-up request the next offset.
		music_lv.setMode(PullToRefreshBase.Mode.BOTH);
		music_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				music_lv.setMode(PullToRefreshBase.Mode.BOTH);
				musicAdapter.clear();
				start = 0;
				// This reload uses currentStyle, which is still null if pulled before the style
				// list has arrived.
				ApiService.getStyleVideos(aQuery, mHandler, start, currentStyle);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ApiService.getStyleVideos(aQuery, mHandler, start, currentStyle);
			}
		});
		music_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MusicVideo musicVideo = (MusicVideo) music_lv.getRefreshableView().getAdapter().getItem(position);
				Intent intent = new Intent(mActivity, VideoDetailActivity2.class);
				DownloadInfo downloadInfo = DatabaseHandler.getInstance(mActivity).getInfoByTitle(musicVideo.getTitle());
				// The local file URL is used only when the download's completed size equals its
				// file size.
				if (downloadInfo != null && downloadInfo.getCompeleteSize() == downloadInfo.getFileSize()) {
					musicVideo.setFileUrl(downloadInfo.getFileUrl());
				}
				intent.putExtra("musicVideo", musicVideo);
				mActivity.startActivity(intent);
			}
		});
		go_top = (Go2TopButton) mView.findViewById(R.id.go_top);
		go_top.setView(music_lv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.style_btn:
			// Until the style list has arrived, the button only shows a waiting toast instead of
			// opening an empty popup.
			if (styles == null || styles.isEmpty()) {
				ToastOf56.showToast(mActivity, "正在加载中，请稍等");
			} else {
				// Popup offsets come from integer resources.
				showPopupWindow(getResources().getInteger(R.integer.music_style_pop_x), getResources().getInteger(R.integer.music_style_pop_y));
				// The arrow points up while the popup is open; onDismiss sets the downward image
				// back.
				style_btn.setImageResource(R.drawable.button_upward);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new popup listing styles on each call, one text row per entry of styles, dropped
	 * down under the style button.
	 */
	public void showPopupWindow(int x, int y) {
		layout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog, null);
		listView = (ListView) layout.findViewById(R.id.lv_dialog);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clear rows and reset the offset before loading the new style, so its pages do
				// not mix with the old style's; pull-up, off after the old style's end, is back on.
				currentStyle = styles.get(position);
				start = 0;
				music_lv.setMode(PullToRefreshBase.Mode.BOTH);
				musicAdapter.clear();
				ApiService.getStyleVideos(aQuery, mHandler, start, currentStyle);
				popupWindow.dismiss();
			}
		});
		listView.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.text, R.id.tv_text, styles));
		popupWindow = new PopupWindow(mActivity);
		// A background drawable together with outside touch and focus lets a touch outside the
		// popup, or the back key, dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup is a third of the display width, for example 360 pixels on a 1080-pixel-wide
		// screen.
		popupWindow.setWidth(mActivity.getWindowManager().getDefaultDisplay().getWidth() / 3);
		popupWindow.setHeight(getResources().getInteger(R.integer.music_style_pop_height));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAsDropDown(mView.findViewById(R.id.style_btn), x, 10);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				style_btn.setImageResource(R.drawable.music_button_downward);
				// The popup reference is dropped on dismiss; the next button click builds a fresh
				// one.
				popupWindow = null;
			}
		});

	}
}
