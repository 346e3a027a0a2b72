/*
 * Shows one music video: a player fragment on top, and below it a comment list and a recommend
 * list that two tab buttons switch between, plus a rotating path menu whose buttons open song
 * booking, commenting, download, a share panel and the intro. onCreate must build the views, then
 * the fragments, then the handler, before it sends the detail request, because the reply comes
 * back to mHandler, which then builds the recommend fragment. Screen orientation drives full
 * screen: setFullScreen and quitFullScreen swap the player's layout params and tell the player
 * fragment. The player and comment fragments call back through the listener methods for the next
 * video, the full-screen toggle and replies. dispatchTouchEvent sends the typed text when a tap
 * lands near the send button.
 */
package com.sylera.music.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sylera.music.R;
import com.sylera.music.bean.Comment;
import com.sylera.music.bean.MusicVideo;
import com.sylera.music.db.DatabaseHandler;
import com.sylera.music.download.DownloadInfo;
import com.sylera.music.download.DownloadTask;
import com.sylera.music.download.Downloader;
import com.sylera.music.service.ApiService;
import com.sylera.music.ui.fragment.CommentFragment;
import com.sylera.music.ui.fragment.MusicRecommendFragment;
import com.sylera.music.ui.fragment.PlayVideoFragment;
import com.sylera.music.utils.CommonUtils;
import com.sylera.music.utils.NetHelper;
import com.sylera.music.utils.Preference;
import com.sylera.music.utils.ShareToOther;
import com.sylera.music.utils.ToastOf56;
import com.sylera.music.view.InOutImageButton;
import com.sylera.music.view.InOutRelativeLayout;
import com.sylera.music.view.KeyboardListenRelativeLayout;
import com.sylera.music.view.animation.AbstractInOutAnimationSet;
import com.sylera.music.view.animation.AnimationControlUtils;
import com.sylera.music.view.animation.ClickAnimationSet;
import com.sylera.music.view.animation.NotClickAnimationSet;
import com.sylera.music.view.animation.ResetAnimationSet;

import java.util.ArrayList;
import java.util.Map;

/**
 * The activity is the listener for its own view clicks and for all three fragments. Most shared
 * state lives in fields that the handler, the touch dispatcher and the menu listeners read and
 * write.
 */
public class VideoDetailActivity extends BaseFragmentActivity implements
		OnClickListener, PlayVideoFragment.PlayVideoFragmentListener,
		MusicRecommendFragment.RecommendListener,
		CommentFragment.CommentListener {

	private WoleApplication woleApplication;
	private DatabaseHandler databaseHandler;
	private LayoutParams layoutParams;
	private ImageView left_iv;
	private Button detail_left_btn;
	private Button detail_right_btn;
	private FrameLayout videoplayer_ll;
	private TextView intro_tv;
	private RelativeLayout intro_rl;
	private RelativeLayout comment_rl;
	private RelativeLayout comment_et_rl;
	private EditText comment_et;
	private Button add_review_btn;
	private RelativeLayout path_rl;
	private ShareToOther otherShare;
	private RelativeLayout share_rl;
	private ImageButton share_close_ib;
	private ImageButton share_sina_ib;
	private ImageButton share_qq_ib;
	private ImageButton share_weixin_ib;
	private ImageButton share_quan_ib;
	private MusicVideo musicVideo;
	private CommentFragment commentFragment;
	private MusicRecommendFragment musicRecommendFragment;
	private PlayVideoFragment playVideoFragment;
	/**
	 * Index into the recommend list for sequential next-video picks. It starts at 0, and
	 * getNextVideo advances it.
	 */
	private int currentVideoIndex;
	private TextView center_tv;
	/**
	 * The fragment now shown in music_content. The tab switch methods hide it before they show the
	 * other one.
	 */
	private Fragment baseFragment;
	private KeyboardListenRelativeLayout relativeLayout;
	private ImageView yinying_iv;
	private AQuery aQuery;
	/**
	 * The comment being replied to. When it is null, a send posts a new comment or booking. When
	 * it is not null, dispatchTouchEvent sends a reply and then clears it.
	 */
	private Comment comment;
	/**
	 * These three flags choose which success toast handler code 10 shows. The book and comment
	 * menu buttons and reply() each set one flag true and the other two false.
	 */
	private boolean isBookMusic = false;
	private boolean isReply = false;
	private boolean isReview = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen makes its fragments anew below, so those the system kept are not brought back
		// beside them (two players would play at once).
		super.onCreate(null);
		// Keeps the screen on while this window is visible, so it does not sleep during playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_detail);
		// The tokens are read once here. The share clicks check them to choose between sharing and
		// binding. The field is not updated afterwards; handler code 32973 reads the sina token
		// again.
		renren_token = Preference.getPreferenceInfo("sdk", this,
				"renren_access_token");
		sina_token = Preference.getPreferenceInfo("sdk", this,
				"sina_token_bind");
		qzone_token = Preference.getPreferenceInfo("sdk", this, "qzone_bind_AccessToken");

		aQuery = new AQuery(this);
		woleApplication = (WoleApplication) getApplication();
		databaseHandler = DatabaseHandler.getInstance(this);
		// The intent must carry a MusicVideo, because initViewData and initFragment read it right
		// away.
		musicVideo = (MusicVideo) getIntent().getSerializableExtra("musicVideo");
		isFromDownload = getIntent().getBooleanExtra("isFromDownload", false);
		initViews();
		initFragment();
		initViewData();
		initHandler();
		// Without a network these steps run before the isFromDownload branch. quitFullScreen runs
		// last, so its orientation request, its layout params and its control-button visibility
		// are the ones left in place.
		if (!NetHelper.isNetworkAvailable(VideoDetailActivity.this)) {
			mControlButton.setVisibility(View.GONE);
			playVideoFragment.showHeaderBar();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			videoplayer_ll.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			quitFullScreen();
		}
		// Download playback starts in full screen and skips the detail request. In that mode
		// commentFragment and musicRecommendFragment stay null.
		if (isFromDownload) {
			fullClick();
		} else {
			// performClick goes through onClick to changeFragmentToComment, which marks the left
			// tab and shows commentFragment as baseFragment.
			detail_left_btn.performClick();
			// The result arrives on mHandler as REQUEST_SUCCESS. That is why initHandler has to
			// run before this line.
			ApiService.getVideoDetails(aQuery, mHandler, musicVideo);
		}
		// The share clicks and handler codes 32973 and 5657 all use otherShare.
		otherShare = new ShareToOther(VideoDetailActivity.this, mHandler);
	}

	/**
	 * Returns the first home-key topic that the title contains, in list order. For example, with
	 * topics [A, B] and a title that holds both, it returns A. If there is no home key, the topic
	 * list is null or empty, or nothing matches, it returns the fixed fallback string.
	 */
	private String getKeyword(String title) {
		if (woleApplication.getHomeKey() != null) {
			ArrayList<String> keywords = woleApplication.getHomeKey()
					.getTopics();
			if (keywords != null && !keywords.isEmpty()) {
				for (String keyword : keywords) {
					if (title.contains(keyword)) {
						return keyword;
					}
				}
			}
		}
		return "其它";
	}

	/**
	 * The handler is created in onCreate, so it belongs to the main thread's looper and every case
	 * below may touch views.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// video details loaded
				case ApiService.REQUEST_SUCCESS:
					// Replaces the intent's video with the detailed one, which supplies the intro
					// text and the title used for the keyword.
					musicVideo = (MusicVideo) msg.obj;
					intro_tv.setText(musicVideo.getIntro());
					// The recommend fragment is added hidden. It is shown only when the right tab
					// is tapped, and until then changeFragmentToRecommend returns early.
					musicRecommendFragment = new MusicRecommendFragment(
							getKeyword(musicVideo.getTitle2()));
					FragmentTransaction fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();
					fragmentTransaction.add(R.id.music_content,
							musicRecommendFragment, "recommend");
					fragmentTransaction.hide(musicRecommendFragment);
					// commitAllowingStateLoss keeps a late response from throwing if the activity
					// state has already been saved.
					fragmentTransaction.commitAllowingStateLoss();
					break;
				// comment posted
				case 10:
					comment_et.setText("");
					if (isBookMusic) {
						ToastOf56.showToast(VideoDetailActivity.this, "点歌成功");
					}
					if (isReview) {
						ToastOf56.showToast(VideoDetailActivity.this, "评论成功");
					}
					if (isReply) {
						ToastOf56.showToast(VideoDetailActivity.this, "回复成功");
					}
					hideInputMethod(VideoDetailActivity.this, comment_et);
					String comment = (String) msg.obj;
					commentFragment.addComment(comment);
					break;
				// posting the comment failed
				case -11:
					ToastOf56.showToast(VideoDetailActivity.this, "评论失败");
					hideInputMethod(VideoDetailActivity.this, comment_et);
					break;
				// sina account bound
				case 32973:
					// The token is read again here, because binding stores it after onCreate has
					// already copied it.
					String sina_token = Preference.getPreferenceInfo("sdk",
							VideoDetailActivity.this, "sina_token_bind");
					otherShare.shareSina(sina_token, musicVideo.getTitle(),
							"0", musicVideo.getWebUrl(),
							musicVideo.getImageUrl(), "", "",
							VideoDetailActivity.this);
					break;	
				// share to qzone
				case 5657:
					otherShare.shareToQzoneNew(musicVideo.getTitle(), musicVideo.getWebUrl(), musicVideo.getImageUrl(), "");
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * The title is set from the intent's video. refreshUi sets it again when playback moves to
	 * another video.
	 */
	private void initViewData() {
		center_tv.setText(musicVideo.getTitle());
	}

	/**
	 * A landscape change enters full screen unless isBack is set, and a portrait change leaves it.
	 * isBack is only ever set to true in this class, so after a back press while in landscape,
	 * later landscape changes do not enter full screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!isBack) {
				setFullScreen();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			quitFullScreen();
		}
	}

	/**
	 * Both fragments go into one transaction. The comment fragment is added hidden, and in
	 * download mode it is not made at all. The player goes into videoplayer_ll.
	 */
	private void initFragment() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (!isFromDownload) {
			commentFragment = new CommentFragment(musicVideo);
			fragmentTransaction.add(R.id.music_content, commentFragment,
					"comment");
			fragmentTransaction.hide(commentFragment);
		}
		playVideoFragment = new PlayVideoFragment(musicVideo,isFromDownload);
		fragmentTransaction.add(R.id.videoplayer_ll, playVideoFragment, "play");
		fragmentTransaction.commitAllowingStateLoss();
		playVideoFragment.startHideThread();
	}

	/**
	 * Finds and wires every view, saves the portrait player params, then sets up the share panel
	 * and the path menu.
	 */
	protected void initViews() {
		yinying_iv = (ImageView) findViewById(R.id.yinying_iv);
		path_rl = (RelativeLayout) findViewById(R.id.path_rl);
		path_rl.setOnClickListener(this);
		relativeLayout = (KeyboardListenRelativeLayout) findViewById(R.id.relative);
		// Keyboard show and hide events drive the input bar. On show in portrait, the bar appears
		// and the path control hides. A show that follows fullClick is skipped once, because
		// isFullClick is cleared. On hide, the bar goes away and the control comes back.
		relativeLayout
				.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
					@Override
					public void onKeyboardStateChanged(int state) {
						switch (state) {
						case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
							if (!isFullClick) {
								if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
									comment_et_rl.setVisibility(View.VISIBLE);
									mControlButton.setVisibility(View.INVISIBLE);
								}
							} else {
								isFullClick = false;
							}
							break;
						case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
							comment_et_rl.setVisibility(View.GONE);
							mControlButton.setVisibility(View.VISIBLE);
							break;
						}
					}
				});
		center_tv = (TextView) findViewById(R.id.center_tv);
		left_iv = (ImageView) findViewById(R.id.left_iv);
		left_iv.setOnClickListener(this);
		videoplayer_ll = (FrameLayout) findViewById(R.id.videoplayer_ll);
		// Fixes the player's height to 171/320 of the screen width. For example, a width of 720
		// gives 720 * 171 / 320 = 384 after integer division.
		int width = CommonUtils.getWidth(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, width * 171 / 320);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.header_ll);
		videoplayer_ll.setLayoutParams(layoutParams);
		// Saves these portrait params so that quitFullScreen can restore them after full screen
		// replaces them.
		this.layoutParams = layoutParams;
		intro_rl = (RelativeLayout) findViewById(R.id.intro_rl);
		intro_tv = (TextView) findViewById(R.id.intro_tv);
		intro_tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		comment_rl = (RelativeLayout) findViewById(R.id.comment_rl);
		comment_et_rl = (RelativeLayout) findViewById(R.id.comment_et_rl);
		add_review_btn = (Button) findViewById(R.id.add_review_btn);
		add_review_btn.setOnClickListener(this);
		detail_left_btn = (Button) findViewById(R.id.detail_left_btn);
		detail_right_btn = (Button) findViewById(R.id.detail_right_btn);
		detail_left_btn.setOnClickListener(this);
		detail_right_btn.setOnClickListener(this);
		comment_et = (EditText) findViewById(R.id.comment_et);
		initShareViews();
		initPathButton();
	}

	/**
	 * The player fragment is told to finish once the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != playVideoFragment) {
			playVideoFragment.finish();
		}
	}

	/**
	 * The share panel starts gone. The share button's animation shows it, and the close button or
	 * a tap outside it hides it.
	 */
	private void initShareViews() {
		share_rl = (RelativeLayout) findViewById(R.id.share_rl);
		share_close_ib = (ImageButton) findViewById(R.id.share_close_ib);
		share_close_ib.setOnClickListener(this);
		share_rl.setVisibility(View.GONE);
		share_qq_ib = (ImageButton) findViewById(R.id.share_qq_ib);
		share_sina_ib = (ImageButton) findViewById(R.id.share_sina_ib);
		share_weixin_ib = (ImageButton) findViewById(R.id.share_weixin_ib);
		share_quan_ib = (ImageButton) findViewById(R.id.share_quan_ib);
		share_qq_ib.setOnClickListener(this);
		share_sina_ib.setOnClickListener(this);
		share_weixin_ib.setOnClickListener(this);
		share_quan_ib.setOnClickListener(this);
	}

	/**
	 * The round path-menu toggle. It is hidden while the share panel or the input bar shows, and
	 * in full screen.
	 */
	private View mControlButton;

	/**
	 * True while the path menu is expanded. toggleButton flips it, and startButtonClickAnimations
	 * clears it.
	 */
	private boolean mAreButtonsShowins;

	private InOutRelativeLayout mButtonsWrapper;

	private Animation mRotateInAnimation, mRotateOutAniamtion;

	private ImageView mButtonControlIcon;

	/**
	 * Builds two listeners that take turns on mControlButton. The toggle listener is the normal
	 * one. The back listener is installed while the intro is shown, and it restores the comment
	 * area, the plus icon and the toggle listener.
	 */
	private void initPathControlListener() {
		toggleClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleButton();
			}
		};

		backClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intro_rl.setVisibility(View.GONE);
				comment_rl.setVisibility(View.VISIBLE);
				mButtonControlIcon.setImageResource(R.drawable.composer_icn_plus);
				mControlButton.setOnClickListener(toggleClickListener);
			}
		};
	}

	/**
	 * initPathControlListener has to run first, or toggleClickListener would still be null when it
	 * is attached.
	 */
	private void initPathButton() {
		initPathControlListener();
		mControlButton = findViewById(R.id.button_control_show_hide);
		mControlButton.setOnClickListener(toggleClickListener);
		mButtonControlIcon = (ImageView) findViewById(R.id.button_control_show_hide_icon);
		mRotateInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_story_add_button_in);
		mRotateOutAniamtion = AnimationUtils.loadAnimation(this,
				R.anim.rotate_story_add_button_out);
		mButtonsWrapper = (InOutRelativeLayout) findViewById(R.id.buttons_wrapper);
		// Only InOutImageButton children of the wrapper get a menu listener. Other children are
		// skipped.
		final int count = mButtonsWrapper.getChildCount();
		for (int i = 0; i < count; i++) {
			if (mButtonsWrapper.getChildAt(i) instanceof InOutImageButton) {
				final View view = mButtonsWrapper.getChildAt(i);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View subject) {
						// The listener stays null for the login dialog and for download, so the
						// click animation still plays but nothing runs when it ends.
						AnimationListener animationListener = null;
						switch (subject.getId()) {
						case R.id.book_btn:
							path_rl.setVisibility(View.GONE);
							// Booking needs a logged-in user; without one, the login dialog opens
							// instead.
							if (woleApplication.getLoginedUser() == null) {
								showLoginDialog();
							} else {
								isBookMusic = true;
								isReply = false;
								isReview = false;
								comment = null;
								// The input bar and the keyboard are opened only when the click
								// animation ends, so the two do not overlap.
								animationListener = new AnimationListener() {
									
									@Override
									public void onAnimationStart(Animation animation) {
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										add_review_btn.setText("点歌");
										comment_et_rl.setVisibility(View.VISIBLE);
										comment_et.setText("");
										comment_et.setFocusableInTouchMode(true);
										comment_et.requestFocus();
										InputMethodManager inputManager = (InputMethodManager) comment_et
												.getContext()
												.getSystemService(
														Context.INPUT_METHOD_SERVICE);
										inputManager.showSoftInput(comment_et, 0);
									}
									
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
								};
							}
							break;
						case R.id.down_btn:
							path_rl.setVisibility(View.GONE);
							// A null URL means the video details have not loaded yet, and a toast
							// says so.
							String url = musicVideo.getUrl();
							if (url != null) {
								ArrayList<DownloadInfo> downloadInfos = databaseHandler.getDownloadInfos();
								Map<String, Downloader> downloaders = woleApplication.getDownloaders();
								DownloadInfo downloadInfo = isContains(downloadInfos, musicVideo);
								// An existing record counts as finished when its completed size
								// equals its file size. Either way no second download starts.
								if (downloadInfo != null) {
									if (downloadInfo.getCompeleteSize() == downloadInfo.getFileSize()) {
										ToastOf56.showToast(VideoDetailActivity.this, "该视频已经下载完成");
									} else {
										ToastOf56.showToast(VideoDetailActivity.this, "该视频已经加入下载列表");
									}
								} else {
									// isDownload lets this activity start at most one new
									// download, even after refreshUi switches to another video.
									if (!isDownload) {
										isDownload = true;
										String localfile = Downloader.SD_PATH + toFileName(musicVideo.getTitle()) + ".mp4";
										Downloader downloader = new Downloader(musicVideo.getTitle(), musicVideo.getImageUrl(), localfile, url, musicVideo.getTime(), VideoDetailActivity.this);
										DownloadTask downloadTask = new DownloadTask(downloader, false);
										// The downloader is put into the application's map under
										// its URL before the task starts.
										downloaders.put(url, downloader);
										downloadTask.execute(url, localfile);
										ToastOf56.showToast(VideoDetailActivity.this, "开始下载");
									}
								}
							} else {
								ToastOf56.showToast(VideoDetailActivity.this, "视频尚未加载完毕");
							}
							break;
						case R.id.share_btn:
							path_rl.setVisibility(View.GONE);
							animationListener = new AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mControlButton.setVisibility(View.INVISIBLE);
									share_rl.setVisibility(View.VISIBLE);
								}
							};
							break;
						// The intro replaces the comment area. mControlButton turns into a back
						// button until backClickListener restores it.
						case R.id.intro_btn:
							path_rl.setVisibility(View.GONE);
							animationListener = new AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									comment_rl.setVisibility(View.GONE);
									intro_rl.setVisibility(View.VISIBLE);
									mControlButton.setOnClickListener(backClickListener);
									mButtonControlIcon.setImageResource(R.drawable.back);
								}
							};
							break;
						case R.id.comment_btn:
							path_rl.setVisibility(View.GONE);
							isBookMusic = false;
							isReply = false;
							isReview = true;
							comment = null;
							animationListener = new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									add_review_btn.setText("评论");
									comment_et_rl.setVisibility(View.VISIBLE);
									comment_et.setFocusableInTouchMode(true);
									comment_et.requestFocus();
									InputMethodManager inputManager = (InputMethodManager) comment_et
											.getContext()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									inputManager.showSoftInput(comment_et, 0);
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							};
							break;
						}
						// Every menu click collapses the menu through the click animations,
						// whether or not a listener was set.
						startButtonClickAnimations(subject, animationListener);
					}
				});
			}
		}
	}

	/**
	 * String.valueOf turns a null title into "null". Slash, backslash and NUL become underscores;
	 * for example, "a/b" ends up as the file "a_b.mp4".
	 */
	private String toFileName(String title) {
		return String.valueOf(title).replace('/', '_').replace('\\', '_')
				.replace('\0', '_');
	}

	/**
	 * Returns the first record whose URL equals the video's URL, or null. The caller checks
	 * beforehand that the video's URL is not null.
	 */
	private DownloadInfo isContains(ArrayList<DownloadInfo> downloadInfos,
			MusicVideo musicVideo) {
		for (DownloadInfo downloadInfo : downloadInfos) {
			if (musicVideo.getUrl().equals(downloadInfo.getUrl())) {
				return downloadInfo;
			}
		}
		return null;
	}

	private View.OnClickListener toggleClickListener, backClickListener;

	/**
	 * Expands the menu or collapses it with the matching icon rotation. path_rl is shown only
	 * while the menu is open, so a tap on it can close the menu.
	 */
	private void toggleButton() {
		if (mAreButtonsShowins) {
			AnimationControlUtils.startAnimations(mButtonsWrapper, AbstractInOutAnimationSet.Direction.OUT);
			mButtonControlIcon.startAnimation(mRotateOutAniamtion);
			path_rl.setVisibility(View.GONE);
		} else {
			AnimationControlUtils.startAnimations(mButtonsWrapper, AbstractInOutAnimationSet.Direction.IN);
			mButtonControlIcon.startAnimation(mRotateInAnimation);
			path_rl.setVisibility(View.VISIBLE);
		}
		mAreButtonsShowins = !mAreButtonsShowins;
	}

	/**
	 * The chosen button plays the 600 ms click animation and the others play the not-click
	 * animation. The listener is handed over through a static field of ClickAnimationSet, set just
	 * before the set is built.
	 */
	private void startButtonClickAnimations(View subject, AnimationListener animationListener) {
		mAreButtonsShowins = false;
		mButtonControlIcon.startAnimation(mRotateOutAniamtion);
		View view;
		int count = mButtonsWrapper.getChildCount();
		for (int i = 0; i < count; i++) {
			if (mButtonsWrapper.getChildAt(i) instanceof InOutImageButton) {
				view = mButtonsWrapper.getChildAt(i);
				if (view.getId() == subject.getId()) {
					ClickAnimationSet.animationListener = animationListener;
					ClickAnimationSet clickAnimationSet = new ClickAnimationSet(600);
					view.startAnimation(clickAnimationSet);
				} else {
					view.startAnimation(new NotClickAnimationSet(600));
				}
			}
		}
	}

	/**
	 * Outside full screen, the player is released on pause, and onRestart replays the current
	 * video. In full screen, both steps are skipped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!playVideoFragment.isFullScreen()) {
			playVideoFragment.release();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playVideoFragment.isFullScreen()) {
			playVideoFragment.playVideo(musicVideo);
		}
	}

	/**
	 * Plays a 300 ms reset on the control button with an overshoot tension of 2 and rotates the
	 * icon back.
	 */
	private void reshowButton() {
		ResetAnimationSet resetAnimationSet = new ResetAnimationSet(300);
		resetAnimationSet.setInterpolator(new OvershootInterpolator(2F));
		mControlButton.startAnimation(resetAnimationSet);
		mButtonControlIcon.startAnimation(mRotateOutAniamtion);
	}

	/**
	 * Dispatches every view click that this activity listens for.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_iv:
			finish();
			break;
		case R.id.detail_left_btn:
			changeFragmentToComment();
			break;
		case R.id.detail_right_btn:
			changeFragmentToRecommend();
			break;
		case R.id.share_close_ib:
			mControlButton.setVisibility(View.VISIBLE);
			share_rl.setVisibility(View.GONE);
			break;
		case R.id.share_weixin_ib:
			// Each share counter starts at 1. The first click shares and bumps it to 2, and later
			// clicks only show a toast. Nothing here resets the counters, so each target is shared
			// at most once per activity.
			if (weixinNum == 1) {
				weixinNum++;
				otherShare.shareWeixinVideo(this, musicVideo.getWebUrl(), 
						musicVideo.getImageUrl(), musicVideo.getTitle(), "");
			} else {
				Toast.makeText(this, "刚刚点击过分享微信了~", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.share_quan_ib:
			if (weixinQuanNum == 1) {
				weixinQuanNum++;
				otherShare.shareWeixinQuanVideo(this, musicVideo.getWebUrl(), 
						musicVideo.getImageUrl(), musicVideo.getTitle(), "");
			} else {
				Toast.makeText(this, "刚刚点击过分享到朋友圈了~", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.share_sina_ib:
			// An empty or null token starts binding instead. Its result comes back through
			// onActivityResult and handler code 32973.
			if(sina_token !=null && !"".equals(sina_token)){
				if (sinaNum == 1) {
					sinaNum++;
					otherShare.shareSina(sina_token, musicVideo.getTitle(),
							"0", musicVideo.getWebUrl(),musicVideo.getImageUrl(), 
							"",
							"", VideoDetailActivity.this);
				} else {
					ToastOf56.showToast(this, "刚刚点击过分享新浪微博了~");
				}
			}else{
				otherShare.bindSina();
			}
			mControlButton.setVisibility(View.VISIBLE);
			share_rl.setVisibility(View.GONE);
			break;
		case R.id.share_qq_ib:
			if(qzone_token !=null && !"".equals(qzone_token)){
				if (qzoneNum == 1) {
					qzoneNum++;
					otherShare.shareToQzoneNew(musicVideo.getTitle(), musicVideo.getWebUrl(), musicVideo.getImageUrl(), "");
				} else {
					ToastOf56.showToast(this, "刚刚点击过分享腾讯微博了~");
				}
			}else{
				otherShare.bindQq();
			}
			mControlButton.setVisibility(View.VISIBLE);
			share_rl.setVisibility(View.GONE);
			break;
		// Tapping the backdrop collapses the menu only while it is open.
		case R.id.path_rl:
			if (mAreButtonsShowins) {
				toggleButton();
			} 
			break;
		}
	}

	/**
	 * With a network and outside download mode, back in landscape asks for sensor portrait, sets
	 * isBack and consumes the key. The rotation then leaves full screen through
	 * onConfigurationChanged. Every other case gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (NetHelper.isNetworkAvailable(this)) {
				if (isFromDownload) {
					return super.onKeyDown(keyCode, event);
				} else {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						isBack = true;
					} else {
						return super.onKeyDown(keyCode, event);
					}
				}
			} else {
				return super.onKeyDown(keyCode, event);
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Highlights the tapped tab and clears the other tab's background.
	 */
	private void changeButtonBackground(int buttonId) {
		switch (buttonId) {
		case R.id.detail_left_btn:
			detail_left_btn
					.setBackgroundResource(R.drawable.music_table_header_title_actived_left);
			detail_right_btn.setBackgroundResource(0);
			break;
		case R.id.detail_right_btn:
			detail_left_btn.setBackgroundResource(0);
			detail_right_btn
					.setBackgroundResource(R.drawable.music_table_header_title_actived_right);
			break;
		}
	}

	/**
	 * Hides whatever baseFragment is, shows the recommend list and records it as the current
	 * fragment.
	 */
	private void changeFragmentToRecommend() {
		// Until the details arrive, and in download playback, there is no recommend list to show.
		if (musicRecommendFragment == null) {
			return;
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		changeButtonBackground(R.id.detail_right_btn);
		if (baseFragment != null) {
			fragmentTransaction.hide(baseFragment);
		}
		fragmentTransaction.show(musicRecommendFragment);
		baseFragment = musicRecommendFragment;
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Same swap as changeFragmentToRecommend, toward the comment list.
	 */
	private void changeFragmentToComment() {
		// Download playback has no comment list.
		if (commentFragment == null) {
			return;
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		changeButtonBackground(R.id.detail_left_btn);
		if (baseFragment != null) {
			fragmentTransaction.hide(baseFragment);
		}
		fragmentTransaction.show(commentFragment);
		baseFragment = commentFragment;
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Only ACTION_DOWN is intercepted. While the input bar shows, a tap within 15 pixels of the
	 * bar's rows and the send button's columns sends the text. The event is consumed, so the
	 * button itself never gets the touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			float ev_y = ev.getY();
			float ev_x = ev.getX();
			if (comment_et_rl.isShown()) {
				if (ev_y > comment_et_rl.getTop() - 15
						&& ev_y < comment_et_rl.getBottom() + 15) {
					if (ev_x > add_review_btn.getLeft() - 15
							&& ev_x < add_review_btn.getRight() + 15) {
						String uid = "";
						if (woleApplication.getLoginedUser() != null) {
							uid = woleApplication.getLoginedUser().getUserid();
						}
						// Blank or all-space text only shows a toast. Booking text gets a fixed
						// prefix. A reply sends the hint, which holds the target's name, in front
						// of the text, and then clears the reply target.
						String comment = comment_et.getText().toString().trim();
						if (!comment.equals("")) {
							if (this.comment == null) {
								if (isBookMusic) {
									comment = "#点歌#" + comment;
								}
								ApiService.addComment(aQuery, mHandler,
										musicVideo.getFlvid(), uid, comment);
							} else {
								ApiService
										.replyComment(
												aQuery,
												mHandler,
												musicVideo.getFlvid(),
												uid,
												this.comment.getId(),
												comment_et.getHint().toString()
														+ comment);
								this.comment = null;
							}
						} else {
							ToastOf56.showToast(VideoDetailActivity.this,
									"内容不能为空");
						}
						return true;
					}
				}
				// A tap outside the edit field hides the keyboard and the bar. It is consumed only
				// if the keyboard was really hidden.
				if (isShouldHideInput(comment_et, ev)) {
					if (hideInputMethod(VideoDetailActivity.this,
							comment_et)) {
						return true;
					}
				}
				return super.dispatchTouchEvent(ev);
			} else if (share_rl.isShown()) {
				if (ev_y > share_rl.getTop() - 10
						&& ev_y < share_rl.getBottom() + 10) {
					return super.dispatchTouchEvent(ev);
				} else {
					share_rl.setVisibility(View.GONE);
					mControlButton.setVisibility(View.VISIBLE);
					return true;
				}
			} else {
				return super.dispatchTouchEvent(ev);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The login screen opens with request code 100, which onActivityResult ignores.
	 */
	private void showLoginDialog() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("登录后才能点歌")
				.setPositiveButton("登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										VideoDetailActivity.this,
										LoginActivity.class);
								startActivityForResult(intent, 100);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Returns true when the touch lies outside the view's window bounds, and false when it lies
	 * inside or when the view is null or not an EditText.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * The input bar is hidden before the keyboard, even if the keyboard call fails. The return
	 * value says only whether the keyboard was hidden.
	 */
	private Boolean hideInputMethod(Context context, View v) {
		boolean isHideSuccess = false;
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			comment_et_rl.setVisibility(View.GONE);
			isHideSuccess = imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return isHideSuccess;
	}

	boolean isFromDownload;
	/**
	 * Set by fullClick so that the next keyboard-show event is ignored.
	 */
	boolean isFullClick = false;
	private Handler mHandler;
	private boolean isDownload = false;
	boolean isBack = false;

	/**
	 * Fills the window with the player, collapses an open menu and hides the control. The player's
	 * header bar is shown only outside download mode.
	 */
	private void setFullScreen() {
		yinying_iv.setVisibility(View.GONE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		videoplayer_ll.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		if (mAreButtonsShowins) {
			toggleButton();
		}
		if (!isFromDownload) {
			playVideoFragment.showHeaderBar();
		}
		playVideoFragment.setFullScreen(true);
		mControlButton.setVisibility(View.GONE);
	}

	/**
	 * Restores the portrait params saved in initViews, so initViews must have run first.
	 */
	private void quitFullScreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Restores the params saved in initViews.
		videoplayer_ll.setLayoutParams(layoutParams);
		playVideoFragment.hideHeaderBar();
		playVideoFragment.setFullScreen(false);
		mControlButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The action depends on the current orientation, not on a stored state: landscape leaves full
	 * screen and portrait enters it.
	 */
	@Override
	public void fullClick() {
		isFullClick = true;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			quitFullScreen();
		} else {
			setFullScreen();
		}
	}

	/**
	 * Maps random() onto 0..size-1. For example, with size 4, 0.6 * 4 = 2.4 and floor gives 2. An
	 * empty list gives 0, which the caller's size check turns away.
	 */
	private int getRandomNum(int size) {
		return (int) Math.floor(Math.random() * size);
	}

	/**
	 * Returns null until the recommend list exists. In random mode any index below size can come
	 * out. In order mode the index is bumped first, so with size 3 and index 2 the position
	 * becomes 3, nothing is returned, and the next call resets the index to 0.
	 */
	@Override
	public MusicVideo getNextVideo() {
		MusicVideo musicVideo = null;
		if (musicRecommendFragment != null) {
			int size = musicRecommendFragment.getRecommendList().size();
			int position = 0;
			if (playVideoFragment.isRandom()) {
				position = getRandomNum(size);
			} else {
				if (currentVideoIndex == size) {
					position = currentVideoIndex = 0;
				} else {
					position = ++currentVideoIndex;
				}
			}
			if (position < size) {
				musicVideo = musicRecommendFragment.getRecommendList().get(
						position);
				return musicVideo;
			}
			return null;
		}
		return null;
	}

	/**
	 * Null until the detail response has built the recommend fragment.
	 */
	@Override
	public ArrayList<MusicVideo> getMusicVideos() {
		if (musicRecommendFragment != null) {
			return musicRecommendFragment.getRecommendList();
		}
		return null;
	}

	/**
	 * 0 until the recommend fragment exists.
	 */
	@Override
	public int getPage() {
		if (musicRecommendFragment != null) {
			return musicRecommendFragment.getPage();
		}
		return 0;
	}

	@Override
	public String getKeyword() {
		if (musicRecommendFragment != null) {
			return musicRecommendFragment.getKeyword();
		}
		return null;
	}

	/**
	 * Comments, shares and downloads then apply to this video, and the comment list reloads for it
	 * when present.
	 */
	@Override
	public void refreshUi(MusicVideo musicVideo) {
		center_tv.setText(musicVideo.getTitle());
		// The video now playing: comments, shares and downloads go to it.
		this.musicVideo = musicVideo;
		if (commentFragment != null) {
			commentFragment.refreshUi(musicVideo);
		}
	}

	/**
	 * Codes 100, 5657 and 5658 need nothing here. The sina result is handed on only when it is OK
	 * and carries data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
		case 5657:
		case 5658:
			break;
		case 32973:
			switch (resultCode) {
			case RESULT_OK:
				if(data!=null){
					otherShare.handleSsoSina(requestCode, resultCode, data);
				}
				break;
			}
			break;
		default:
			// Any other request that comes back canceled replays the video named in its data, so
			// the data must not be null there.
			if (resultCode == RESULT_CANCELED) {
				MusicVideo musicVideo = (MusicVideo) data
						.getSerializableExtra("musicVideo");
				playVideoFragment.playVideo(musicVideo);
			}
			break;
		}
	}

	@Override
	public void playVideo(MusicVideo musicVideo) {
		playVideoFragment.playVideo(musicVideo);
	}

	/**
	 * Called by the comment fragment. It makes the next send a reply to this comment and puts the
	 * nickname, or a fixed name when it is empty, into the hint that dispatchTouchEvent prefixes
	 * to the text.
	 */
	@Override
	public void reply(Comment comment) {
		this.comment = comment;
		isBookMusic = false;
		isReply = true;
		isReview = false;
		add_review_btn.setText("回复");
		String name = comment.getNickname();
		comment_et_rl.setVisibility(View.VISIBLE);
		if (name != null && !name.equals("")) {
			comment_et.setHint("回复 " + name + " ");
		} else {
			comment_et.setHint("回复 " + "56网友" + " ");
		}
		comment_et.setFocusableInTouchMode(true);
		comment_et.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) comment_et
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(comment_et, 0);
	}
	
	/**
	 * Counters for the one-share-per-target rule in onClick. Each starts at 1.
	 */
	int sinaNum = 1;
	int renrenNum = 1;
	int tencentNum = 1;
	int qzoneNum = 1;
	int weixinNum = 1;
	int weixinQuanNum = 1;
	String renren_token;
	String sina_token;
	String qzone_token;
}
