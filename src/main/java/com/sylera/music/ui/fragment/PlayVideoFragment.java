/*
 * Plays one music video at a time inside a host activity and drives its on-screen controls. The
 * video's file bean is requested from ApiService, and the answer arrives on mHandler as
 * REQUEST_SUCCESS, which streams it, or REQUEST_ERROR, which falls back to a local file url. The
 * VideoView's player callbacks are posted to the same handler, so all view updates run on the
 * thread that created it. mCurrentTime is shared by these paths: it is zeroed for a new video and
 * captured before a stop or quality switch, and the prepared step seeks back to it. A background
 * thread hides the control bar three seconds after it is shown.
 */
package com.sylera.music.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.Common;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.service.ApiService;
import com.sylera.music.ui.VideoListActivity;
import com.sylera.music.utils.CommonUtils;
import com.sylera.music.utils.NetHelper;
import com.sylera.music.utils.ShareUtil;
import com.sylera.music.utils.ToastOf56;
import com.sylera.music.view.VideoView;
import com.sylera.music.view.VideoView.VideoViewListener;

import java.util.ArrayList;

/**
 * The host activity must implement PlayVideoFragmentListener; onAttach casts it and rethrows
 * ClassCastException with the activity's name when it does not.
 */
public class PlayVideoFragment extends BaseFragment implements OnClickListener {
	// 播放器消息
	private final int PLAYER_INITIALIZED = 10;
	/**
	 * These are message codes for mHandler, whose switch also takes ApiService's request codes, so
	 * a value clashing with one of those would not compile as a duplicate case.
	 */
	private final int PLAYER_PREPARED = 11;
	private final int PLAYER_PROGRESS_UPDATE = 12;
	private final int PLAYER_BUFFERING_UPDATE = 13;
	private final int PLAYER_INFO = 14;
	private final int PLAYER_COMPLETION = 15;
	private final int PLAYER_ERROR = 16;
	private final int PLAYER_SEEK_COMPLETION = 17;
	private final int HIDE_BAR = 18;
	// 播放器的当前状态
	private int playerStatus;

	private RelativeLayout progress_rl;

	private VideoView videoView;
	private SurfaceView surface_view;

	private SeekBar progress_sb;
	private TextView total_time_tv;

	private TextView progress_time_tv;

	private LinearLayout control_ll;

	private ImageButton play_btn;

	/**
	 * Position taken when the pause button is pressed; a seek-bar drag while paused seeks back to
	 * it.
	 */
	private int mPauseTime;

	/**
	 * Duration read at prepare time; it is the seek bar's maximum and the scale for buffering
	 * percentages, and it stays zero until the first prepare.
	 */
	private int mTotalTime;

	/**
	 * Resume position: applied by a seek in PLAYER_PREPARED when it is not zero.
	 */
	private int mCurrentTime;

	/**
	 * When set, initViews hides the menu button and control_ll.
	 */
	private boolean isFromDownload;

	/**
	 * Set by the host; it decides whether the header bar is shown and hidden with the control bar
	 * and which popup offsets are used.
	 */
	private boolean isFullScreen = false;

	/**** 控制条 ***/
	private LinearLayout control_bar;

	/**
	 * Created in onActivityCreated; it receives both player callbacks and ApiService results.
	 */
	private Handler mHandler;

	/**
	 * Holds the most recent quality popup so hideControlBar can dismiss it.
	 */
	private PopupWindow popupWindow;

	/******* 控制是否隐藏 ********/
	private Thread hideThread;

	/**
	 * True after hideControlBar. A tap on the view toggles the bars by this flag, and the hide
	 * thread reads it before posting HIDE_BAR.
	 */
	private boolean isHide;

	private PlayVideoFragmentListener playVideoFragmentListener;

	public interface PlayVideoFragmentListener {
		public void refreshUi(MusicVideo musicVideo);

		public void fullClick();

		public ArrayList<MusicVideo> getMusicVideos();

		public int getPage();

		public String getKeyword();

		public MusicVideo getNextVideo();
	}

	private ImageButton full_screen_btn;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			playVideoFragmentListener = (PlayVideoFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PlayVideoFragmentListener");
		}
	}

	private TextView title_tv;

	private RelativeLayout header_bar;

	private TextView gaoqing_tv;

	private ImageButton menu_ib;

	/**
	 * Arguments key for isFromDownload.
	 */
	private static String ISFROMDOWNLOAD = "isFromdownload";

	private ImageButton sequence_btn;

	/**
	 * Loaded from ShareUtil in onActivityCreated, toggled by sequence_btn and saved back on each
	 * toggle.
	 */
	private boolean isRandom = false;

	private MusicVideo musicVideo;

	private AQuery aQuery;

	public PlayVideoFragment() {
	}

	/**
	 * Both values also go into the arguments, from which a fragment that the system restores
	 * through the empty constructor takes them back.
	 */
	public PlayVideoFragment(MusicVideo musicVideo, boolean isFromDownload) {
		this.musicVideo = musicVideo;
		this.isFromDownload = isFromDownload;
		Bundle arguments = new Bundle();
		arguments.putSerializable("musicVideo", musicVideo);
		arguments.putBoolean(ISFROMDOWNLOAD, isFromDownload);
		setArguments(arguments);
	}

	public boolean isRandom() {
		return isRandom;
	}

	public void setFullScreen(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}

	public boolean isFullScreen() {
		return isFullScreen;
	}

	/**
	 * Stops playback if the view exists. Unlike release it does not record the position.
	 */
	public void finish() {
		// 停止播放视频
		if (videoView != null) {
			videoView.stopPlayVideo();
		}
	}

	/**
	 * Records the position before stopping so a later prepare can seek back to it. videoView must
	 * already exist; playVideo checks for this.
	 */
	public void release() {
		// 停止播放视频
		mCurrentTime = videoView.getCurrentPosition();
		videoView.stopPlayVideo();
	}

	/**
	 * 播放视频
	 * 
	 * @param musicVideo
	 */
	public void playVideo(MusicVideo musicVideo) {
		if (videoView != null) {
			release();
		}
		// A video whose files are known is answered with -1, which plays this field, so another
		// such video is taken here, from its start, and shown as case 0 shows a first play.
		if (musicVideo != this.musicVideo && musicVideo.getRfileBeans() != null) {
			mCurrentTime = 0;
			this.musicVideo = musicVideo;
			refreshUi(musicVideo);
			playVideoFragmentListener.refreshUi(musicVideo);
		}
		progress_rl.setVisibility(View.VISIBLE);
		// The result comes back to mHandler as REQUEST_SUCCESS or REQUEST_ERROR.
		ApiService.getMusicVideoRfileBean(aQuery, musicVideo, mHandler, Common.GAOQING);
	}

	/**
	 * A tap on the root view toggles the bars. Showing them restarts the three-second hide timer,
	 * while hiding them starts no timer.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		mView = inflater.inflate(R.layout.video_play, null);
		mView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHide) {
					showControlBar();
					if (isFullScreen) {
						showHeaderBar();
					}
					startHideThread();
				} else {
					hideControlBar();
					if (isFullScreen) {
						hideHeaderBar();
					}
				}
			}
		});
		return mView;
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fields set by the two-argument constructor take precedence. Only when they are empty, as
		// after a restore through the empty constructor, are the arguments read.
		if (musicVideo == null) {
			musicVideo = (MusicVideo) getArguments().getSerializable("musicVideo");
			isFromDownload = getArguments().getBoolean(ISFROMDOWNLOAD);
		}
		aQuery = new AQuery(mActivity);
		// The handler must exist before the request, because ApiService is handed this reference.
		initHandler();
		initViews();
		progress_rl.setVisibility(View.VISIBLE);
		ApiService.getMusicVideoRfileBean(aQuery, musicVideo, mHandler, Common.GAOQING);
		isRandom = ShareUtil.getInstance(mActivity).getRandomMode();
		if (isRandom) {
			sequence_btn.setImageResource(R.drawable.shuffle_icon);
		} else {
			sequence_btn.setImageResource(R.drawable.sequence_btn);
		}
	}

	private void refreshUi(MusicVideo musicVideo) {
		title_tv.setText(musicVideo.getTitle());
	}

	/**
	 * 初始化handler
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ApiService.REQUEST_SUCCESS:
					// Another video starts from its beginning; the one playing (a quality switch)
					// keeps its place.
					if (msg.obj != musicVideo) {
						mCurrentTime = 0;
					}
					musicVideo = (MusicVideo) msg.obj;
					refreshUi(musicVideo);
					playVideoFragmentListener.refreshUi(musicVideo);
					// The url from the file bean is streamed. progress_rl stays visible until
					// PLAYER_PREPARED hides it.
					videoView.startPlayVideo(musicVideo.getUrl());
					break;
				case ApiService.REQUEST_ERROR: // 无网络
					// Without a local file url nothing plays and the progress view stays up.
					if (musicVideo.getFileUrl() != null) {
						videoView.startPlayLocalVideo(musicVideo.getFileUrl());
					}
					break;
				case PLAYER_BUFFERING_UPDATE:
					int percent = (Integer) msg.obj;
					// The percentage is turned into the seek bar's units, for example a total of
					// 200000 at 50 percent gives 100000.
					percent = mTotalTime * percent / 100;
					progress_sb.setSecondaryProgress(percent);
					break;
				case PLAYER_PROGRESS_UPDATE:
					// This local shadows the field, so progress ticks update only the bar and
					// label and leave the resume position untouched.
					int mCurrentTime = videoView.getCurrentPosition();
					progress_sb.setProgress(mCurrentTime);
					progress_time_tv.setText(CommonUtils.toTime(mCurrentTime));
					break;
				case PLAYER_PREPARED:
					progress_rl.setVisibility(View.GONE); // 隐藏progress
					// PLAYER_PREPARED overwrites an earlier PLAYER_ERROR status, so auto-advance
					// works again after a later successful prepare.
					playerStatus = PLAYER_PREPARED;
					mTotalTime = videoView.getDuration();
					progress_sb.setMax(mTotalTime);
					total_time_tv.setText(CommonUtils.toTime(mTotalTime));
					if (PlayVideoFragment.this.mCurrentTime != 0) {
						videoView.seekTo(PlayVideoFragment.this.mCurrentTime);
					}
					break;
				case PLAYER_COMPLETION:
					// With no network the whole activity is closed instead of moving on.
					if (!NetHelper.isNetworkAvailable(mActivity)) {
						mActivity.finish();
						return;
					}
					if (playerStatus == PLAYER_ERROR) { // 播放有错误，则不要自动播放下一首
						return;
					}
					// A null next video leaves the finished video on screen and in musicVideo.
					MusicVideo next = playVideoFragmentListener.getNextVideo();
					if (next != null) {
						musicVideo = next;
						// release writes the current position into mCurrentTime, so the reset to
						// zero has to come after it.
						release();
						PlayVideoFragment.this.mCurrentTime = 0;
						progress_rl.setVisibility(View.VISIBLE);
						ApiService.getMusicVideoRfileBean(aQuery, musicVideo, mHandler, Common.GAOQING);
					}
					break;
				case PLAYER_ERROR:
					playerStatus = PLAYER_ERROR;
					break;
				case HIDE_BAR:
					hideControlBar();
					if (isFullScreen) {
						hideHeaderBar();
					}
					break;
				}
			}
		};
	}

	/**
	 * The bar exists once the fragment's view is made; a screen's onCreate (without a network)
	 * comes before that, and the bar then starts hidden as its layout has it.
	 */
	public void showHeaderBar() {
		if (header_bar != null) {
			header_bar.setVisibility(View.VISIBLE);
		}
	}

	public void hideHeaderBar() {
		if (header_bar != null) {
			header_bar.setVisibility(View.GONE);
		}
	}

	/**
	 * mView from onCreateView and a non-null musicVideo are required, because the title is read
	 * here.
	 */
	protected void initViews() {
		progress_rl = (RelativeLayout) mView.findViewById(R.id.progress_rl);
		surface_view = (SurfaceView) mView.findViewById(R.id.surface_view);
		progress_sb = (SeekBar) mView.findViewById(R.id.progress_sb);
		progress_time_tv = (TextView) mView.findViewById(R.id.progress_time_tv);
		total_time_tv = (TextView) mView.findViewById(R.id.total_time_tv);
		control_bar = (LinearLayout) mView.findViewById(R.id.control_bar);
		full_screen_btn = (ImageButton) mView.findViewById(R.id.full_screen_btn);
		full_screen_btn.setOnClickListener(this);
		header_bar = (RelativeLayout) mView.findViewById(R.id.header_bar);
		title_tv = (TextView) mView.findViewById(R.id.title_tv);
		title_tv.setText(musicVideo.getTitle());
		menu_ib = (ImageButton) mView.findViewById(R.id.menu_ib);
		menu_ib.setOnClickListener(this);
		sequence_btn = (ImageButton) mView.findViewById(R.id.sequence_btn);
		sequence_btn.setOnClickListener(this);
		gaoqing_tv = (TextView) mView.findViewById(R.id.gaoqing_tv);
		gaoqing_tv.setOnClickListener(this);
		control_ll = (LinearLayout) mView.findViewById(R.id.control_ll);
		play_btn = (ImageButton) mView.findViewById(R.id.play_btn);
		play_btn.setOnClickListener(this);
		// Offline, the menu and control_ll are hidden, as they are for downloaded videos below.
		if (!NetHelper.isNetworkAvailable(mActivity)) {
			menu_ib.setVisibility(View.GONE);
			control_ll.setVisibility(View.GONE);
		}
		progress_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; setProgress calls from PLAYER_PROGRESS_UPDATE also reach
				// this method but are skipped here.
				if (fromUser) {
					if (videoView != null) {
						if (videoView.isPlaying()) {
							mCurrentTime = progress;
							videoView.seekTo(mCurrentTime);
							progress_time_tv.setText(CommonUtils.toTime(mCurrentTime));
						} else {
							// While paused, a drag seeks back to mPauseTime and shows that time,
							// so the position does not move.
							videoView.seekTo(mPauseTime);
							progress_time_tv.setText(CommonUtils.toTime(mPauseTime));
						}
					}
				}
			}
		});
		// Each player callback below is only forwarded as a message, so the handling in
		// handleMessage runs on the handler's thread.
		videoView = new VideoView(mActivity, surface_view);

		videoView.setVideoViewListener(new VideoViewListener() {
			@Override
			public void doProgressUpdate() {
				mHandler.sendEmptyMessage(PLAYER_PROGRESS_UPDATE);
			}

			@Override
			public void doPrepare() {
				mHandler.sendEmptyMessage(PLAYER_PREPARED);
			}

			@Override
			public void doError() {
				mHandler.sendEmptyMessage(PLAYER_ERROR);
			}

			@Override
			public void doCompletion() {
				mHandler.sendEmptyMessage(PLAYER_COMPLETION);
			}

			@Override
			public void doInfo() {
				mHandler.sendEmptyMessage(PLAYER_INFO);
			}

			@Override
			public void doSeekComplete() {
				mHandler.sendEmptyMessage(PLAYER_SEEK_COMPLETION);
			}

			@Override
			public void doBufferingUpdate(int percent) {
				// The percentage is boxed into obj and unboxed as an Integer in the
				// PLAYER_BUFFERING_UPDATE case.
				mHandler.sendMessage(mHandler.obtainMessage(PLAYER_BUFFERING_UPDATE, percent));
			}
		});

		if (isFromDownload) {
			menu_ib.setVisibility(View.GONE);
			control_ll.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.full_screen_btn:
			playVideoFragmentListener.fullClick();
			break;
		case R.id.menu_ib:
			intent = new Intent(mActivity, VideoListActivity.class);
			// The list screen gets the host's page, video list and keyword with the current title.
			intent.putExtra("page", playVideoFragmentListener.getPage());
			intent.putExtra("musicVideos", playVideoFragmentListener.getMusicVideos());
			intent.putExtra("title", musicVideo.getTitle());
			intent.putExtra("keyword", playVideoFragmentListener.getKeyword());
			// Started through the activity, so the result goes to the activity's onActivityResult
			// and not to this fragment.
			mActivity.startActivityForResult(intent, 0);
			break;
		case R.id.play_btn:
			// Toggles playback. The pause position is read after pausing so it matches where the
			// video stopped.
			if (videoView.isPlaying()) {
				videoView.pause();
				mPauseTime = videoView.getCurrentPosition();
				play_btn.setImageResource(R.drawable.play_btn2);
			} else {
				videoView.start();
				play_btn.setImageResource(R.drawable.pause_btn2);
			}
			break;
		case R.id.sequence_btn:
			if (isRandom) {
				isRandom = false;
				ToastOf56.showToast(mActivity, "已切换至顺序播放");
				sequence_btn.setImageResource(R.drawable.sequence_btn);
			} else {
				isRandom = true;
				ToastOf56.showToast(mActivity, "已切换至随机播放");
				sequence_btn.setImageResource(R.drawable.shuffle_icon);
			}
			// The mode is saved so the next onActivityCreated restores the same icon and setting.
			ShareUtil.getInstance(mActivity).saveRandomMode(isRandom);
			break;
		case R.id.gaoqing_tv:
			if (isFullScreen) {
				// The y offset is negative so the popup sits above control_ll, its drop-down
				// anchor. For example, a height of 60 and an offset of 100 give y = -160.
				showPopupWindow(getResources().getInteger(R.integer.video_paly_pop_x_full), -control_ll.getHeight()
						- getResources().getInteger(R.integer.video_paly_pop_y_full));
			} else {
				showPopupWindow(getResources().getInteger(R.integer.video_paly_pop_x), -control_ll.getHeight()
						- getResources().getInteger(R.integer.video_paly_pop_y));
			}
			break;
		}
	}

	/**
	 * A new popup is built on each call. The option that matches the fragment's current quality
	 * label is drawn highlighted.
	 */
	public void showPopupWindow(int x, int y) {
		LinearLayout linearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.gaoqing_dialog, null);
		// This reads the fragment's label, before the local of the same name below shadows the
		// field.
		String type = gaoqing_tv.getText().toString().trim();
		final TextView gaoqing_tv = (TextView) linearLayout.findViewById(R.id.gaoqing_tv);
		gaoqing_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the file url means a failed request finds no local file in
				// REQUEST_ERROR. The saved position lets PLAYER_PREPARED resume when
				// REQUEST_SUCCESS returns this same video object.
				musicVideo.setFileUrl(null);
				mCurrentTime = videoView.getCurrentPosition();
				progress_rl.setVisibility(View.VISIBLE);
				ApiService.getMusicVideoRfileBean(aQuery, PlayVideoFragment.this.musicVideo, mHandler, Common.GAOQING);
				PlayVideoFragment.this.gaoqing_tv.setText("高清");
			}
		});
		final TextView liuchang_tv = (TextView) linearLayout.findViewById(R.id.liuchang_tv);
		liuchang_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the other option, but the request asks for LIUCHANG instead of
				// GAOQING.
				musicVideo.setFileUrl(null);
				mCurrentTime = videoView.getCurrentPosition();
				progress_rl.setVisibility(View.VISIBLE);
				ApiService.getMusicVideoRfileBean(aQuery, musicVideo, mHandler, Common.LIUCHANG);
				PlayVideoFragment.this.gaoqing_tv.setText("流畅");
			}
		});
		if (type.equals("高清")) {
			gaoqing_tv.setBackgroundColor(getResources().getColor(R.color.gaoqing_bg));
			gaoqing_tv.setTextColor(Color.WHITE);
			liuchang_tv.setBackgroundColor(Color.WHITE);
			liuchang_tv.setTextColor(getResources().getColor(R.color.gaoqing_bg));
		} else {
			liuchang_tv.setBackgroundColor(getResources().getColor(R.color.gaoqing_bg));
			liuchang_tv.setTextColor(Color.WHITE);
			gaoqing_tv.setBackgroundColor(Color.WHITE);
			gaoqing_tv.setTextColor(getResources().getColor(R.color.gaoqing_bg));
		}
		// The last argument makes the popup focusable. Together with outside touches it lets a tap
		// elsewhere close it.
		popupWindow = new PopupWindow(linearLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);
		popupWindow.showAsDropDown(mView.findViewById(R.id.control_ll), x, y);
	}

	/**
	 * interrupt breaks the thread's sleep with an InterruptedException, which the thread catches,
	 * so no HIDE_BAR is sent.
	 */
	private void stopHideThread() { // 销毁隐藏线程
		if (hideThread != null) {
			if (hideThread.isAlive()) {
				hideThread.interrupt();
			}
		}
	}

	/**
	 * The previous timer is stopped first, so only the latest show counts down.
	 */
	public void startHideThread() { // 开始隐藏线程
		stopHideThread();
		hideThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					// Nothing is posted if the bars were hidden by a tap during the wait.
					if (!isHide) {
						mHandler.sendEmptyMessage(HIDE_BAR);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		hideThread.start();
	}

	private void showControlBar() {
		isHide = false;
		control_bar.setVisibility(View.VISIBLE);
		play_btn.setVisibility(View.VISIBLE);
	}

	/**
	 * Any open quality popup is dismissed with the bar it is anchored to.
	 */
	private void hideControlBar() {
		isHide = true;
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		control_bar.setVisibility(View.GONE);
		play_btn.setVisibility(View.GONE);
	}

}
