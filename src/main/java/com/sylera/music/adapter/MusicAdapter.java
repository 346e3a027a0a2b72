/*
 * Shows MusicVideo items as list rows with alternating backgrounds, a cover image, title,
 * duration, comment count, shortened play count and an optional clock icon. getView reuses rows
 * through the ViewHolder tag and loads images through the shared AQuery, using a bitmap held by
 * the application as a placeholder. The list passed in is used in place, so addItemLast and clear
 * change the caller's list, and notifyDataSetChanged must follow before the view shows the change.
 */
package com.sylera.music.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.ui.WoleApplication;
import com.sylera.music.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<MusicVideo> musicVideos;
	private WoleApplication woleApplication;
	private AQuery aQuery;
	/**
	 * Fixed for the adapter's lifetime, it decides whether every row shows the clock icon.
	 */
	private boolean hasTimeClock = false;

	public MusicAdapter(AQuery aQuery, LayoutInflater layoutInflater, ArrayList<MusicVideo> musicVideos,
			boolean hasTimeClock) {
		this.layoutInflater = layoutInflater;
		this.musicVideos = musicVideos;
		this.aQuery = aQuery;
		this.hasTimeClock = hasTimeClock;
		// The AQuery must have been created with an Activity context, or this cast throws a
		// ClassCastException.
		woleApplication = (WoleApplication) ((Activity) aQuery.getContext()).getApplication();
	}

	@Override
	public int getCount() {
		return musicVideos.size();
	}

	@Override
	public MusicVideo getItem(int position) {
		return musicVideos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItemLast(List<MusicVideo> datas) {
		musicVideos.addAll(datas);
	}

	public void clear() {
		musicVideos.clear();
	}

	public class ViewHolder {
		ImageView img_iv;
		ImageView clock_node_iv;
		TextView title_tv;
		TextView time_tv;
		TextView comentCount_tv;
		TextView playCount_tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.music_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.img_iv = (ImageView) convertView.findViewById(R.id.img_iv);
			viewHolder.title_tv = (TextView) convertView.findViewById(R.id.title_tv);
			viewHolder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			viewHolder.comentCount_tv = (TextView) convertView.findViewById(R.id.comentCount_tv);
			viewHolder.playCount_tv = (TextView) convertView.findViewById(R.id.playCount_tv);
			viewHolder.clock_node_iv = (ImageView) convertView.findViewById(R.id.clock_node_iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Even positions get bg2 and odd ones bg, so row 0 uses bg2 and row 1 uses bg.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.music_list_item_bg2);
		} else {
			convertView.setBackgroundResource(R.drawable.music_list_item_bg);
		}
		MusicVideo musicVideo = getItem(position);
		// Memory and file caching are on, there is no target width, default_pic is the fallback,
		// the application's bitmap is the preset and there is no animation.
		aQuery.id(viewHolder.img_iv).image(musicVideo.getImageUrl(), true, true, 0, R.drawable.default_pic,
				woleApplication.getBitmap(), 0);
		viewHolder.title_tv.setText(musicVideo.getTitle());
		// The duration arrives as a string, and a non-numeric value throws a NumberFormatException
		// here.
		viewHolder.time_tv.setText(CommonUtils.toTime(Integer.parseInt(musicVideo.getTime())));
		viewHolder.comentCount_tv.setText(musicVideo.getComentCount());
		String playCount = musicVideo.getPlayCount();
		int count = Integer.parseInt(playCount);
		// 超过一万次时以“x.yw”显示
		if (count > 10000) {
			int x = count / 10000;
			int y = (count % 10000) / 1000;
			playCount = x + "." + y + "w";
		}
		viewHolder.playCount_tv.setText(playCount);

		if (hasTimeClock) {
			viewHolder.clock_node_iv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.clock_node_iv.setVisibility(View.GONE);
		}
		return convertView;
	}
}
