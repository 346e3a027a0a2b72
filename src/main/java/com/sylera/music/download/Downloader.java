/*
 * Runs one resumable HTTP download of a single file, keyed by its URL, with progress stored
 * through DatabaseHandler and reported to a Handler. getDownloaderInfors must come first. For a
 * new URL it fetches the length, preallocates the local file and saves a record; for a known URL
 * it loads the saved counts. download() then starts a DownloadThread that requests the remaining
 * byte range, writes at the saved offset, and updates the database and currentCompeleteSize after
 * each block. pause() and reset() change the volatile state that the thread reads between blocks.
 */
package com.sylera.music.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sylera.music.db.DatabaseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	/**
	 * Public what-codes for handler messages; this class sends DOWN_PROGRESS and DOWN_PAUSE with
	 * the URL as msg.obj. INIT, DOWNLOADING and PAUSE are values of state.
	 */
	public static final int DOWN_START = 11;
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	public static final int DOWN_PAUSE = 10;
	public static final int DOWN_FINISH = 12;
	public static final int DOWN_PROGRESS = 13;
	public static final String SD_PATH = "/mnt/sdcard/56Music/";
	/**
	 * Volatile because UI calls write it and the download thread reads it after every block.
	 */
	private volatile int state = INIT;
	private int fileSize;
	/**
	 * Bytes written so far; the download thread writes it and other threads read it for progress.
	 */
	volatile int currentCompeleteSize;
	private Context context;
	private Handler mHandler;
	private String title;
	private String imageUrl;
	private String fileUrl;
	private String urlstr;
	private String time;
	private DownLoadAdapter.ViewHolder holder;
	private Thread thread;

	public DownLoadAdapter.ViewHolder getViewHolder() {
		return holder;
	}

	public void setViewHolder(DownLoadAdapter.ViewHolder holder) {
		this.holder = holder;
	}

	public Thread getThread() {
		return thread;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	private DatabaseHandler databaseHandler;
	private DownloadInfo info;
	public Downloader(String title, String imageUrl, String fileUrl,
			String urlstr,String time, Context context) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.fileUrl = fileUrl;
		this.urlstr = urlstr;
		this.context = context;
		this.time = time;
		databaseHandler = DatabaseHandler.getInstance(context);
	}

	public Downloader(String title, String imageUrl, String fileUrl,
			String urlstr,String time, Context context, Handler mHandler) {
		this(title, imageUrl, fileUrl, urlstr,time, context);
		this.mHandler = mHandler;
	}

	public String getUrlstr() {
		return urlstr;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public DownloadInfo getDownloaderInfors() {
		// A URL with no saved record is new; init() fills fileSize, which the new record copies
		// along with a completed size of 0.
		if (isFirst(urlstr)) {
			boolean sized = init();
			info = new DownloadInfo(title, imageUrl, fileUrl, 0, fileSize,
					urlstr,time);
			// Without the file's size nothing is saved, and the task neither starts nor pauses.
			if (!sized) {
				return null;
			}
			databaseHandler.saveInfo(info);
			return info;
		} else {
			// A known URL resumes from its saved counts, and one DOWN_PROGRESS message lets the
			// row show them at once, so mHandler must be set by now.
			info = databaseHandler.getInfo(urlstr);
			 currentCompeleteSize = info.getCompeleteSize();
			 fileSize = info.getFileSize();
			 Message msg = Message.obtain();
				msg.what = DOWN_PROGRESS;
				msg.obj = urlstr;
				mHandler.sendMessage(msg);
			return info;
		}
	}

	/**
	 * 通过conn获得文件长度并创建大小一致的本地文件
	 * Returns false when the server gives no length or cannot be reached, or the file cannot be made.
	 */
	private boolean init() {
		HttpURLConnection conn = null;
		RandomAccessFile accessFile = null;
		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// getContentLength gives -1 when the length is unknown; setLength(-1) then throws, so
			// that case ends in the catch and returns false.
			fileSize = conn.getContentLength();
			File file = new File(fileUrl);
			if (!file.exists())
				file.createNewFile();
			accessFile = new RandomAccessFile(file, "rwd");
			// Preallocating the full size lets a thread seek to any saved offset and write there.
			accessFile.setLength(fileSize);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (accessFile != null)
					accessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	private boolean isFirst(String urlstr) {
		return databaseHandler.hasNoInfo(urlstr);
	}

	public void download() {
		// info is null until getDownloaderInfors succeeds, and the state check keeps a second
		// thread from starting while one runs.
		if (info != null && state!= DOWNLOADING) {
			state = DOWNLOADING;
			// Starts from the offset in info, which pause() updates: paused at 8192 bytes, the new
			// thread asks for bytes=8192- and seeks to 8192.
			thread = new DownloadThread(info.getCompeleteSize(), info.getUrl());
			thread.start();
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	public void delete(String urlstr) {
		databaseHandler.delete(urlstr);
	}

	public int getCurrentCompeleteSize() {
		return currentCompeleteSize;
	}

	public void setCurrentCompeleteSize(int currentCompeleteSize) {
		this.currentCompeleteSize = currentCompeleteSize;
	}

	public void pause() {
		// The thread sees this after writing its current block, and info keeps the count for the
		// next download().
		state = PAUSE;
		info.setCompeleteSize(currentCompeleteSize);
	}

	public void reset() {
		state = INIT;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public class DownloadThread extends Thread  {
		private int compeleteSize;
		private String urlstr;

		public DownloadThread(int compeleteSize, String urlstr) {
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			InputStream is = null;
			RandomAccessFile accessFile = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(urlstr);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// Asks for the bytes from the saved offset up to fileSize, matching the write
				// position set by the seek below.
				conn.setRequestProperty("Range", "bytes=" + compeleteSize + "-"
						+ fileSize);
				File file = new File(fileUrl);
				accessFile = new RandomAccessFile(file, "rwd");
				accessFile.seek(compeleteSize);
				is = conn.getInputStream();
				byte[] buffer = new byte[1024 * 4];
				int i = -1;
				while ((i = is.read(buffer)) != -1) {
					// An interrupted thread stops before writing this block and leaves state as it
					// is.
					if(isInterrupted()){
						return;
					}
					accessFile.write(buffer, 0, i);
					compeleteSize += i;
					// What this thread has written: a pause taken during a read restarts from
					// fewer bytes, and a sum would count that block twice.
					currentCompeleteSize = compeleteSize;
					// Saved after every block read, so a later run resumes from the last block
					// stored.
					databaseHandler.updataInfo(compeleteSize, urlstr);
					if (mHandler != null) {
						Message msg = Message.obtain();
						msg.what = DOWN_PROGRESS;
						msg.obj = urlstr;
						mHandler.sendMessage(msg);
					}
					// Checked after the write and the save, so the block just read is kept before
					// stopping.
					if (state == PAUSE) {
						break;
					}
				}
				// The whole file has come: the downloader no longer counts as downloading.
				if (i == -1) {
					// A break for a pause leaves i as a positive count, so that path keeps state
					// at PAUSE.
					reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed run counts as paused: the row offers it again and a tap resumes it. A run
				// whose row was deleted (which interrupts it) has no row to tell.
				pause();
				if (mHandler != null && !isInterrupted()) {
					final Message msg = Message.obtain();
					msg.what = DOWN_PAUSE;
					msg.obj = urlstr;
					// Sent from the handler's own thread, so it comes after the start message
					// that a tap sends once download() has begun this run.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mHandler.sendMessage(msg);
						}
					});
				}
			} finally {
				try {
					if (accessFile != null)
						accessFile.close();
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null)
					conn.disconnect();
			}
		}
	}
}
