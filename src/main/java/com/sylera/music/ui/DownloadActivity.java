/*
 * Lists the stored downloads and shows a usage bar for external storage. onCreate reads the saved
 * DownloadInfo rows from the database, builds the list against the application's shared downloader
 * map, then starts a background task that measures storage. A tap on a row pauses, resumes or
 * plays a download. While the header's edit button has the adapter in edit mode, a tap instead
 * asks to delete the download. Deleting removes the entry from the downloader, the shared map and
 * the list together, and falls back to the empty view when nothing is left.
 */
package com.sylera.music.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownLoadAdapter;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.download.Downloader;
import com.sylera.music.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView left_iv, right_iv;
	private TextView center_iv, download_status_tv, sdcard_status_tv;
	private LinearLayout empty_ll;
	private ListView down_list;
	private DatabaseHandler databaseHandler;
	private ArrayList<DownloadInfo> downloadInfos;
	private DownLoadAdapter adapter;
	private AQuery aQuery;
	private WoleApplication woleApplication;
	private RelativeLayout down_rl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		woleApplication = (WoleApplication) getApplication();
		databaseHandler = DatabaseHandler.getInstance(this);
		aQuery = new AQuery(this);
		// Loaded before initViews, which chooses between the list and the empty view from this
		// list's size.
		downloadInfos = databaseHandler.getDownloadInfos();
		setContentView(R.layout.download);
		initViews();
		new ShowStorageAsyncTask().execute();
	}

	@Override
	protected void initViews() {
		left_iv = (ImageView) findViewById(R.id.left_iv);
		right_iv = (ImageView) findViewById(R.id.right_iv);
		center_iv = (TextView) findViewById(R.id.center_iv);
		empty_ll = (LinearLayout) findViewById(R.id.empty_ll);
		
		left_iv.setOnClickListener(this);
		right_iv.setOnClickListener(this);
		
		download_status_tv = (TextView) findViewById(R.id.download_status_tv);
		sdcard_status_tv = (TextView) findViewById(R.id.sdcard_status_tv);
		
		left_iv.setBackgroundResource(R.drawable.leftward_btn);
		right_iv.setBackgroundResource(R.drawable.download_edit_btn);
		center_iv.setText("下载");
		
		down_list = (ListView) findViewById(R.id.down_list);
		// adapter is only created when there are rows, so it stays null on an empty list and the
		// edit button then does nothing.
		if (!downloadInfos.isEmpty()) {
			adapter = new DownLoadAdapter(this, aQuery, woleApplication.getDownloaders(), downloadInfos);
			down_list.setAdapter(adapter);
			down_list.setVisibility(View.VISIBLE);
			empty_ll.setVisibility(View.GONE);
		}else {
			down_list.setVisibility(View.GONE);
			empty_ll.setVisibility(View.VISIBLE);
		}
		
		down_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// Each row's tag is the adapter's ViewHolder, which carries the Downloader bound
				// to that row; rows without one ignore taps.
				DownLoadAdapter.ViewHolder holder = (DownLoadAdapter.ViewHolder) view.getTag();
				final Downloader downloader = holder.downloader;
				if (downloader != null) {
					if (adapter.isEdit()) {
						new AlertDialog
						.Builder(DownloadActivity.this)
						.setTitle("提示")
						.setMessage("是否删除该缓存视频")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stops and discards the download, then drops it from the shared
								// map by the same url and from this list at the tapped position,
								// keeping the map and the list in step.
								String url = downloader.getUrlstr();
								downloader.delete(url);
								Thread thread = downloader.getThread();
								if (thread != null) thread.interrupt();
								woleApplication.getDownloaders().remove(url);
								dialog.dismiss();
								downloadInfos.remove(downloadInfos.get(position));
								adapter.notifyDataSetChanged();
								if (downloadInfos.size() == 0) {
									down_list.setVisibility(View.GONE);
									empty_ll.setVisibility(View.VISIBLE);
								}
							}
						})
						.show();
					}else {
						// DOWN_PAUSE reports a pause and DOWN_START a resume. Both go to the
						// downloader's own handler with the url as obj.
						Message message = Message.obtain();
						if (downloader.isdownloading()) {
							downloader.pause();
							message.what = Downloader.DOWN_PAUSE;
						}else {
							// A download counts as finished when the completed size equals the
							// file size, e.g. 5242880 of 5242880. In that case the row opens the
							// video page with a MusicVideo rebuilt from the stored DownloadInfo
							// instead of restarting the transfer.
							int fileSize = downloader.getFileSize();
							int currentCompeleteSize = downloader.getCurrentCompeleteSize();
							if (fileSize == currentCompeleteSize) {
								Intent intent = new Intent(DownloadActivity.this, VideoDetailActivity.class);
								MusicVideo musicVideo = new MusicVideo();
								DownloadInfo downloadInfo = downloadInfos.get(position);
								musicVideo.setTitle(downloadInfo.getTitle());
								musicVideo.setTime(downloadInfo.getTime());
								musicVideo.setImageUrl(downloadInfo.getImageUrl());
								musicVideo.setUrl(downloadInfo.getUrl());
								musicVideo.setFileUrl(downloadInfo.getFileUrl());
								intent.putExtra("musicVideo", musicVideo);
								// Marks the launch as coming from this list; the MusicVideo also
								// carries the stored fileUrl.
								intent.putExtra("isFromDownload", true);
								startActivity(intent);
							}else {
								downloader.download();
								message.what = Downloader.DOWN_START;
							}
						}
						message.obj = downloader.getUrlstr();
						downloader.getHandler().sendMessage(message);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_iv:
			finish();
			break;
		// Toggles edit mode. notifyDataSetInvalidated makes the list redraw its rows so each picks
		// up the new mode.
		case R.id.right_iv:
			if (adapter != null) {
				if (adapter.isEdit()) {
					adapter.setEdit(false);
				}else {
					adapter.setEdit(true);
				}
				adapter.notifyDataSetInvalidated();
			}
			break;
		}
	}
	
	/**
	 * Reads the external storage sizes off the main thread. It returns null when no card is
	 * mounted, and in that case the bar and text stay unchanged.
	 */
	private class ShowStorageAsyncTask extends AsyncTask<Void, Void, Object>{

		@Override
		protected Object doInBackground(Void... params) {
			Integer[] arr = null;
			String sdcardState = Environment.getExternalStorageState();
			if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
				File pathFile = Environment.getExternalStorageDirectory();
				StatFs statFs = new StatFs(pathFile.getPath());
				long nTotalBlocks = statFs.getBlockCount();
				long nBlocSize =    statFs.getBlockSize();
				long nAvailaBlock = statFs.getAvailableBlocks();
				long nFreeBlock =   statFs.getFreeBlocks();
				// Sizes are in whole megabytes: e.g. 1,000,000 blocks of 4096 bytes give
				// 4,096,000,000 / 1024 / 1024 = 3906 MB. Free space uses available blocks, the
				// ones usable by apps.
				long nSDTotalSize = nTotalBlocks * nBlocSize / 1024 / 1024;
				long nSDFreeSize = nAvailaBlock * nBlocSize / 1024 / 1024;
				arr = new Integer[2];
				arr[0] = (int) nSDTotalSize;
				arr[1] = (int) nSDFreeSize;
			}
			return arr;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {
				Integer[] arr = (Integer[]) result;
				int nSDTotalSize = arr[0];
				int nSDFreeSize = arr[1];
				int nSDUsedSize = nSDTotalSize - nSDFreeSize;
				
				int width = CommonUtils.getWidth(DownloadActivity.this);
				// This is the used share of the screen width. With width 1080, total 4000 and free
				// 1000, used is 3000 and the bar is 1080 * 3000 / 4000 = 810 pixels.
				int statusWidth = width * nSDUsedSize / nSDTotalSize;
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(statusWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
				download_status_tv.setLayoutParams(layoutParams);//设置显示用掉的长度
				
				sdcard_status_tv.setText("已用 " + CommonUtils.humanReadableByteCount(nSDUsedSize, true) + " , 可用 " + CommonUtils.humanReadableByteCount(nSDFreeSize, true));
			}
		}
	}

}
