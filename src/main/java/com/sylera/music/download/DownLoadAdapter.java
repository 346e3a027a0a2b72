/*
 * Binds each download record to a list row and keeps the row's icons and texts in step with a
 * Downloader. Each row gets either the Downloader already registered in the shared map under the
 * record's url or a new one. Unfinished new ones are registered in the map and started through a
 * DownloadTask in paused mode. Downloaders post messages to the adapter's Handler with the url as
 * payload, and the handler looks the downloader up in the map to switch the row between paused,
 * running and progress states. Every state method reaches its views through the downloader's
 * ViewHolder, so a row has to be bound before those messages arrive.
 */
package com.sylera.music.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.db.DatabaseHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class DownLoadAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<DownloadInfo> downloadInfos;
	/**
	 * Keyed by download url and shared with the caller; both getView and the handler read it.
	 */
	private Map<String, Downloader> downloaders;

	private Context context;
	/**
	 * Sizes in M with one decimal; the percent has a format of its own.
	 */
	DecimalFormat df = new DecimalFormat("0.0");
	private AQuery aQuery;
	private DatabaseHandler databaseHandler;
	/**
	 * Bound to the looper of the thread that creates the adapter, so status messages from
	 * downloaders are handled on that thread, where they can change views.
	 */
	private Handler handler;

	/**
	 * In edit mode each row shows a cancel button instead of its progress.
	 */
	private boolean isEdit;

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * Caches a row's views and remembers which Downloader currently feeds it, so a recycled row
	 * can be unhooked from its old downloader.
	 */
	public class ViewHolder {
		public TextView title_tv;
		public TextView down_progress;
		public TextView down_info;
		public ImageButton down_pause;
		public ImageView img_iv;
		public Downloader downloader;
	}

	public DownLoadAdapter(Context context, AQuery aQuery,
			Map<String, Downloader> downloaders,
			ArrayList<DownloadInfo> downloadInfos) {
		this.context = context;
		this.aQuery = aQuery;
		mInflater = LayoutInflater.from(context);
		this.downloaders = downloaders;
		this.downloadInfos = downloadInfos;
		databaseHandler = DatabaseHandler.getInstance(context);
		initHandler();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj为下载地址，10暂停，11开始，13更新进度
				switch (msg.what) {
				case Downloader.DOWN_PAUSE:
					pauseDownload(downloaders.get(msg.obj));
					break;
				case Downloader.DOWN_START:
					startDownload(downloaders.get(msg.obj));
					break;
				case Downloader.DOWN_PROGRESS:
					// showProgress returns at once when the url has no downloader in the map.
					showProgress(downloaders.get(msg.obj));
					break;
				default:
					break;
				}
			};
		};
	}

	@Override
	public int getCount() {
		return downloadInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when records are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		DownloadInfo downloadInfo = downloadInfos.get(position);
		// Inflates only when no recycled row is offered; otherwise it reuses the holder stored in
		// the row's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.download_item, null);
			viewHolder = new ViewHolder();
			viewHolder.title_tv = (TextView) convertView
					.findViewById(R.id.title_tv);
			viewHolder.down_progress = (TextView) convertView
					.findViewById(R.id.down_progress);
			viewHolder.down_info = (TextView) convertView
					.findViewById(R.id.down_info);
			viewHolder.img_iv = (ImageView) convertView
					.findViewById(R.id.img_iv);
			viewHolder.down_pause = (ImageButton) convertView
					.findViewById(R.id.down_pause);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.title_tv.setText(downloadInfo.getTitle());
		aQuery.id(viewHolder.img_iv).image(downloadInfo.getImageUrl(), true,
				true, 0, R.drawable.default_pic);

		// 恢复ViewHolder时，需要将handler从Downloader中清除，否则，事前的ViewHolder还
		// 将接受之后Downloader之后传入的消息
		if (viewHolder.downloader != null) {
			viewHolder.downloader.setHandler(null);
		}
		String url = downloadInfo.getUrl();
		// 首先通过Map分析与当前URL对应的DownloadTask是否已经存在
		// 如果存在则判断当前下载器的下载状态，如果没有在下载中，则将状态置为未下载状态
		// 如果不存在，则从DownloadInfo中获取相关信息
		Downloader downloader = null;
		if (this.downloaders.containsKey(url)) {
			downloader = this.downloaders.get(url);
			// Rebinding the existing downloader to this holder makes its later messages update
			// this row.
			downloader.setViewHolder(viewHolder);
			downloader.setHandler(handler);
			viewHolder.downloader = downloader;
			showProgress(downloader);
			if (!downloader.isdownloading()) {
				pauseDownload(downloader);
			}
		} else {
			downloader = new Downloader(downloadInfo.getTitle(),
					downloadInfo.getImageUrl(), downloadInfo.getFileUrl(),
					downloadInfo.getUrl(), downloadInfo.getTime(), context,
					handler);
			// 传入ViewHolder创建
			downloader.setViewHolder(viewHolder);
			viewHolder.downloader = downloader;

			// 判断下载信息是否已下载完成
			if (downloadInfo.getCompeleteSize() == downloadInfo.getFileSize()) {
				// Finished records aren't put in the map, so each bind builds a new Downloader for
				// them and copies over only the sizes needed to show the total.
				downloader.setFileSize(downloadInfo.getFileSize());
				downloader.setCurrentCompeleteSize(downloadInfo
						.getCompeleteSize());
				finishDownload(downloader);
			} else {
				// Registering before the task starts lets handler messages for this url find the
				// downloader.
				downloaders.put(url, downloader);
				// With isPause set to true, the task loads the download info in the background and
				// then pauses instead of downloading.
				DownloadTask dt = new DownloadTask(downloader, true);
				dt.execute(new String[] { url, downloadInfo.getFileUrl() });
				// Shows the paused look at once, before the task finishes.
				pauseDownload(downloader);
			}
		}

		// Edit mode overrides whatever state the row showed: it hides the progress and shows the
		// cancel icon.
		if (isEdit()) {
			viewHolder.down_progress.setVisibility(View.GONE);
			viewHolder.down_pause.setVisibility(View.VISIBLE);
			viewHolder.down_pause.setImageResource(R.drawable.down_cancel);
			viewHolder.down_pause
					.setBackgroundResource(R.drawable.download_progress_edit);
		} else {
			viewHolder.down_pause
					.setBackgroundResource(R.drawable.download_progress_100);
			// Only a running download swaps the button for the progress text; otherwise the
			// visibility set earlier by pauseDownload or finishDownload stays.
			if (downloader.isdownloading()) {
				viewHolder.down_pause.setVisibility(View.GONE);
				viewHolder.down_progress.setVisibility(View.VISIBLE);
			}
		}
		// Even and odd rows get different backgrounds, and row 0 takes the bg2 drawable.
		if (position % 2 == 0) {
			convertView
					.setBackgroundResource(R.drawable.music_list_item_bg2);
		} else {
			convertView
					.setBackgroundResource(R.drawable.music_list_item_bg);
		}
		return convertView;
	}

	/**
	 * Shows the pause icon and hides the percent text; the button is made non-focusable so it
	 * doesn't take focus from the list row.
	 */
	public void pauseDownload(Downloader downloader) {
		ImageButton down_pause_btn = downloader.getViewHolder().down_pause;
		down_pause_btn.setFocusable(false);
		down_pause_btn.setVisibility(View.VISIBLE);
		down_pause_btn.setImageResource(R.drawable.download_pause);
		downloader.getViewHolder().down_progress.setVisibility(View.GONE);
	}

	/**
	 * The opposite of pauseDownload: it hides the button so only the progress text shows.
	 */
	private void startDownload(Downloader downloader) {
		// 当前下载对象
		ImageButton downPauseBtn = downloader.getViewHolder().down_pause;
		downPauseBtn.setFocusable(false);
		downPauseBtn.setVisibility(View.GONE);
		TextView downProgressView = downloader.getViewHolder().down_progress;
		downProgressView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows only the total size, so 3,000,000 bytes reads "3.0M", and puts the finished icon in
	 * place of the progress.
	 */
	private void finishDownload(Downloader downloader) {
		ViewHolder viewHolder = downloader.getViewHolder();
		viewHolder.down_info
				.setText(getFloatSize(downloader.getFileSize()) + "M");
		viewHolder.down_progress.setVisibility(View.GONE);
		viewHolder.down_pause.setVisibility(View.VISIBLE);
		viewHolder.down_pause.setImageResource(R.drawable.download_finish);
		viewHolder.down_pause.setFocusable(false);
	}

	/**
	 * 获取当前下载进度百分比
	 * 
	 * @param currentCompelete
	 * @param total
	 * @return
	 */
	private String getCurrentCompeleteProgress(int currentCompelete, int total) {
		// Percent with two decimals and a point in every locale, as Float.parseFloat reads it. For
		// example, 1,500,000 of 3,000,000 gives "50.00". total must be above 0, because 0 gives NaN
		// or infinity.
		double currentCompeleteProgress = (double) currentCompelete / total;
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(currentCompeleteProgress * 100);
	}

	/**
	 * 以M为单位获取大小
	 * 
	 * @param size
	 * @return
	 */
	private String getFloatSize(int size) {
		// Divides by 1,000,000, not 1,048,576, so 1,500,000 bytes becomes "1.5".
		return df.format((double) size / 1000 / 1000);
	}

	/**
	 * Returns at once for a null downloader, which the handler passes when the url isn't in the
	 * map.
	 */
	private void showProgress(Downloader downloader) {
		if (downloader != null) {
			// 显示目前下载量/总量
			int currentCompeleteSize = downloader.getCurrentCompeleteSize();
			int fileSize = downloader.getFileSize();
			TextView downInfoTv = downloader.getViewHolder().down_info;
			TextView downProgressView = downloader.getViewHolder().down_progress;
			// For example, 1,500,000 of 3,000,000 bytes reads "1.5M / 3.0M".
			downInfoTv.setText(getFloatSize(currentCompeleteSize) + "M / "
					+ getFloatSize(fileSize) + "M");

			// 显示圆形进度条
			// 圆形进度条显示进度
			String currentCompeleteProgress = getCurrentCompeleteProgress(
					currentCompeleteSize, fileSize);
			float fCurrentCompeleteProgress = Float
					.parseFloat(currentCompeleteProgress);
			// Twenty-three bands, each 4.3 percent wide, map the percent to the drawables
			// download_progress_1 to download_progress_23; for example, 50.00 lies between 47.3
			// and 51.6 and picks download_progress_12.
			if (fCurrentCompeleteProgress >= 0
					&& fCurrentCompeleteProgress < 4.3) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_1);
			} else if (fCurrentCompeleteProgress >= 4.3
					&& fCurrentCompeleteProgress < 8.6) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_2);
			} else if (fCurrentCompeleteProgress >= 8.6
					&& fCurrentCompeleteProgress < 12.9) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_3);
			} else if (fCurrentCompeleteProgress >= 12.9
					&& fCurrentCompeleteProgress < 17.2) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_4);
			} else if (fCurrentCompeleteProgress >= 17.2
					&& fCurrentCompeleteProgress < 21.5) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_5);
			} else if (fCurrentCompeleteProgress >= 21.5
					&& fCurrentCompeleteProgress < 25.8) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_6);
			} else if (fCurrentCompeleteProgress >= 25.8
					&& fCurrentCompeleteProgress < 30.1) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_7);
			} else if (fCurrentCompeleteProgress >= 30.1
					&& fCurrentCompeleteProgress < 34.4) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_8);
			} else if (fCurrentCompeleteProgress >= 34.4
					&& fCurrentCompeleteProgress < 38.7) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_9);
			} else if (fCurrentCompeleteProgress >= 38.7
					&& fCurrentCompeleteProgress < 43.0) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_10);
			} else if (fCurrentCompeleteProgress >= 43.0
					&& fCurrentCompeleteProgress < 47.3) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_11);
			} else if (fCurrentCompeleteProgress >= 47.3
					&& fCurrentCompeleteProgress < 51.6) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_12);
			} else if (fCurrentCompeleteProgress >= 51.6
					&& fCurrentCompeleteProgress < 55.9) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_13);
			} else if (fCurrentCompeleteProgress >= 55.9
					&& fCurrentCompeleteProgress < 60.2) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_14);
			} else if (fCurrentCompeleteProgress >= 60.2
					&& fCurrentCompeleteProgress < 64.5) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_15);
			} else if (fCurrentCompeleteProgress >= 64.5
					&& fCurrentCompeleteProgress < 68.8) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_16);
			} else if (fCurrentCompeleteProgress >= 68.8
					&& fCurrentCompeleteProgress < 73.1) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_17);
			} else if (fCurrentCompeleteProgress >= 73.1
					&& fCurrentCompeleteProgress < 77.4) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_18);
			} else if (fCurrentCompeleteProgress >= 77.4
					&& fCurrentCompeleteProgress < 81.7) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_19);
			} else if (fCurrentCompeleteProgress >= 81.7
					&& fCurrentCompeleteProgress < 86.0) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_20);
			} else if (fCurrentCompeleteProgress >= 86.0
					&& fCurrentCompeleteProgress < 90.3) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_21);
			} else if (fCurrentCompeleteProgress >= 90.3
					&& fCurrentCompeleteProgress < 94.6) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_22);
			} else if (fCurrentCompeleteProgress >= 94.6
					&& fCurrentCompeleteProgress < 98.9) {
				downProgressView
						.setBackgroundResource(R.drawable.download_progress_23);
			} else if (fCurrentCompeleteProgress == 100
					&& currentCompeleteSize == fileSize) {
				// Reached only at exactly 100 with equal byte counts; from 98.9 up to just below
				// 100 no band matches, and the previous background stays.
				finishDownload(downloader);
			}
			// Truncates, so 99.99 shows as 99; the text is set even after finishDownload has
			// hidden this view.
			downProgressView.setText(Integer
					.toString((int) fCurrentCompeleteProgress));
		}
	}
}
