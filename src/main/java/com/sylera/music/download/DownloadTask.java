/*
 * Loads a Downloader's info off the UI thread, then on the UI thread either pauses the downloader
 * or starts the download, as chosen when the task was built.
 */
package com.sylera.music.download;

import android.os.AsyncTask;

public class DownloadTask extends AsyncTask<String, Integer, DownloadInfo> {
	private boolean isPause;
	private Downloader downloader;

	/**
	 * This form starts the download once the info is loaded.
	 */
	public DownloadTask(Downloader downloader) {
		this.downloader = downloader;
		this.isPause = false;
	}

	public DownloadTask(Downloader downloader, boolean isPause) {
		this(downloader);
		this.isPause = isPause;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected DownloadInfo doInBackground(String... params) {
		return downloader.getDownloaderInfors();
	}

	@Override
	protected void onPostExecute(DownloadInfo loadInfo) {

		// Nothing happens when no info was loaded.
		if (loadInfo != null) {
			if (isPause) {
				downloader.pause();
			}else{
				downloader.download();
			}
		}
	}
}
