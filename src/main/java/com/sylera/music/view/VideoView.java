/*
 * Keeps one MediaPlayer at a time on a SurfaceView's holder. play releases any earlier player,
 * builds a new one with this object as all of its listeners, and prepares it asynchronously;
 * onPrepared then marks it prepared, starts it, tells the VideoViewListener and starts a
 * once-a-second ticker on the main looper. The surface callbacks attach or detach the display
 * whenever the surface comes or goes, so play may run before or after the surface exists.
 * mPrepared gates start, seekTo and getCurrentPosition, and stopPlayVideo clears it together with
 * the ticker and the player.
 */
package com.sylera.music.view;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a video with a MediaPlayer on the given SurfaceView and reports the player's events to a
 * VideoViewListener, with a progress update every second while playing. Each play starts a new
 * player; stopPlayVideo releases it.
 */
public class VideoView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
	private static final int PROGRESS_INTERVAL = 1000;

	private SurfaceHolder mSurfaceHolder;
	private boolean mSurfaceCreated;
	private MediaPlayer mMediaPlayer;
	private boolean mPrepared;
	private VideoViewListener mVideoViewListener;
	/**
	 * Bound to the main looper, so progress ticks reach the listener on the UI thread whichever
	 * thread built this object.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface VideoViewListener {
		public void doPrepare();

		public void doProgressUpdate();

		public void doBufferingUpdate(int percent);

		public void doCompletion();

		public void doError();

		public void doInfo();

		public void doSeekComplete();
	}

	private Runnable mProgressUpdate = new Runnable() {
		@Override
		public void run() {
			if (mMediaPlayer.isPlaying()) {
				mVideoViewListener.doProgressUpdate();
			}
			// Re-posts itself whether or not the player is playing, so ticks go on through a
			// pause, reporting nothing, until stopPlayVideo removes them.
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	public VideoView(Activity activity, SurfaceView surfaceView) {
		// The volume keys set the music volume while the video screen is up
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
	}

	public void setVideoViewListener(VideoViewListener videoViewListener) {
		mVideoViewListener = videoViewListener;
	}

	public void startPlayVideo(String url) {
		play(url);
	}

	public void startPlayLocalVideo(String path) {
		play(path);
	}

	private void play(String dataSource) {
		// Cancels the ticker and releases the previous player first, so a replay starts over with
		// mPrepared false.
		stopPlayVideo();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Before the surface exists the display is left unset; surfaceCreated attaches it later.
		if (mSurfaceCreated) {
			mMediaPlayer.setDisplay(mSurfaceHolder);
		}
		mMediaPlayer.setScreenOnWhilePlaying(true);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		try {
			mMediaPlayer.setDataSource(dataSource);
			// Returns at once; playback begins in onPrepared, and start and seekTo do nothing
			// until then.
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// The new player stays in mMediaPlayer unprepared, so stopPlayVideo still releases it.
			mVideoViewListener.doError();
		}
	}

	public void stopPlayVideo() {
		mHandler.removeCallbacks(mProgressUpdate);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
	}

	public void start() {
		if (mPrepared) {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		mMediaPlayer.pause();
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			mMediaPlayer.seekTo(msec);
		}
	}

	/**
	 * 0 before the video is prepared and after it is stopped.
	 */
	public int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before the listener hears of it, so doPrepare can already seek or read the position.
		mPrepared = true;
		mp.start();
		mVideoViewListener.doPrepare();
		mHandler.postDelayed(mProgressUpdate, PROGRESS_INTERVAL);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mVideoViewListener.doBufferingUpdate(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mVideoViewListener.doCompletion();
	}

	/**
	 * Returns false, so the player goes on to report completion after the error.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mVideoViewListener.doError();
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		mVideoViewListener.doInfo();
		// False: the info event is reported as not handled.
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		mVideoViewListener.doSeekComplete();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The player scales the video to the surface by itself
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		if (mMediaPlayer != null) {
			// The surface is going away, so the player stops drawing to it; surfaceCreated
			// attaches the next one.
			mMediaPlayer.setDisplay(null);
		}
	}

}
