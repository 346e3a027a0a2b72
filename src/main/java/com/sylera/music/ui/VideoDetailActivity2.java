/*
 * Shows one MusicVideo with a PlayVideoFragment on top, a CommentFragment and a
 * MusicRecommendFragment swapped under two tab buttons, and a floating control button that fans
 * out action buttons for book, comment, share, intro and download. onCreate reads the video and
 * isFromDownload from the Intent, then builds views, fragments and the Handler. From downloads it
 * goes straight to fullClick; otherwise it opens the comment tab and calls
 * ApiService.getVideoDetails, whose reply on mHandler creates the recommend fragment. Text typed
 * in one input bar is sent from dispatchTouchEvent. The play fragment calls back through the
 * listener methods to get the next video, report the one now playing and toggle full screen.
 */
package com.sylera.music.ui;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class VideoDetailActivity2 extends BaseFragmentActivity implements
		View.OnClickListener, PlayVideoFragment.PlayVideoFragmentListener, MusicRecommendFragment.RecommendListener,
		CommentFragment.CommentListener {
	private Button detail_left_btn;
	private Button detail_right_btn;
	private EditText comment_et;
	private Button add_review_btn;
	private TextView center_tv;
	private ImageView left_iv;
	private RelativeLayout intro_rl;
	private TextView intro_tv;
	private RelativeLayout comment_rl;
	private RelativeLayout comment_et_rl;
	private FrameLayout videoplayer_ll;
	private PlayVideoFragment playVideoFragment;
	private MusicVideo musicVideo;
	/**
	 * These flags pick the toast shown on Handler message 10: book_btn sets only isBookMusic,
	 * comment_btn only isReview and reply only isReply. isDownload is set once and never cleared
	 * in this class, so at most one download starts from this screen.
	 */
	private boolean isBookMusic = false, isReply = false, isReview = false,isDownload=false;
	private MusicRecommendFragment musicRecommendFragment;
	private CommentFragment commentFragment;
	private Fragment baseFragment;
	private KeyboardListenRelativeLayout relativeLayout;
	private ImageView yinying_iv;

	/**
	 * Position in the recommend list for sequential next-video picks. getNextVideo moves it
	 * forward and wraps it.
	 */
	private int currentVideoIndex;

	private RelativeLayout share_rl;
	private ImageButton share_qq_ib, share_sina_ib, share_weixin_ib, share_quan_ib,share_close_ib;

	private Handler mHandler;
	private ShareToOther otherShare;

	/**
	 * Target of a reply. A null value makes the submit path in dispatchTouchEvent call addComment;
	 * a non-null value makes it call replyComment.
	 */
	private Comment comment;
	private DatabaseHandler databaseHandler;
	
	private WoleApplication woleApplication;
	
	/**
	 * These are read once in onCreate, so a binding made later through otherShare is not seen by
	 * onClick. The Handler's 32973 case reads the sina preference anew.
	 */
	String renren_token,sina_token,qzone_token;

	private RelativeLayout path_rl;
	private InOutRelativeLayout mButtonsWrapper;
	/**
	 * True while the fanned-out action buttons are showing. toggleButton flips it, and
	 * startButtonClickAnimations forces it back to false.
	 */
	private boolean mAreButtonsShowins;
	private View mControlButton;
	private ImageView mButtonControlIcon;
	private Animation mRotateInAnimation;
	private Animation mRotateOutAniamtion;

	/**
	 * These two listeners take turns on mControlButton. The intro action installs
	 * backClickListener, and backClickListener puts toggleClickListener back.
	 */
	private View.OnClickListener backClickListener;
	private View.OnClickListener toggleClickListener;
	
	boolean isFromDownload;
	private AQuery aQuery;
	/**
	 * The Handler must exist before ApiService.getVideoDetails and new ShareToOther in onCreate,
	 * since both are given mHandler and answer through it.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String comment;
				FragmentTransaction fragmentTransaction;
				switch (msg.what) {
				//评论、点歌、回复成功
				case 10:
					// The success case clears the input and shows one toast per true mode flag. It
					// then hides the input bar and hands the sent text to commentFragment.
					comment_et.setText("");
					if (isBookMusic) {
						ToastOf56.showToast(VideoDetailActivity2.this, "点歌成功");
					}
					if (isReview) {
						ToastOf56.showToast(VideoDetailActivity2.this, "评论成功");
					}
					if (isReply) {
						ToastOf56.showToast(VideoDetailActivity2.this, "回复成功");
					}
					hideInputMethod(VideoDetailActivity2.this,comment_et);
					comment = (String) msg.obj;
					commentFragment.addComment(comment);
					break;
				case -11:
					ToastOf56.showToast(VideoDetailActivity2.this, "评论失败");
					hideInputMethod(VideoDetailActivity2.this,comment_et);
					break;
				//获取视频详细数据成功
				case ApiService.REQUEST_SUCCESS:
					// The details replace the Intent's video, so later shares and downloads use
					// these fields.
					musicVideo = (MusicVideo) msg.obj;
					intro_tv.setText(musicVideo.getIntro());

					// The recommend fragment is added hidden. It only appears when the right tab
					// calls changeFragmentToRecommend, which does nothing until this runs.
					musicRecommendFragment = new MusicRecommendFragment(
							getKeyword(musicVideo.getTitle2()));
					fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();
					fragmentTransaction.add(R.id.music_content,
							musicRecommendFragment, "recommend");
					fragmentTransaction.hide(musicRecommendFragment);
					fragmentTransaction.commitAllowingStateLoss();
					break;
				//QQ空间分享
				case 5657:
					// Case 5657 shares the current video through shareToQzoneNew. Case 32973 reads
					// the sina token from preferences at that moment and passes it to shareSina.
					otherShare.shareToQzoneNew(musicVideo.getTitle(),
							musicVideo.getWebUrl(), musicVideo.getImageUrl(),
							"");
					break;
				case 32973:
					String sina = Preference.getPreferenceInfo("sdk",
							VideoDetailActivity2.this, "sina_token_bind");
					otherShare.shareSina(sina, musicVideo.getTitle(), "0",
							musicVideo.getWebUrl(), musicVideo.getImageUrl(),
							"", "", VideoDetailActivity2.this);
					break;
				}
			}
		};
	}

	/**
	 * Returns the first home topic that occurs inside the title, in list order, or the fallback
	 * string when there is none. For example, topics [A, B] and title "xBy" give B, because A is
	 * not contained.
	 */
	private String getKeyword(String video_title) {
		if(woleApplication.getHomeKey()!=null){
			ArrayList<String> topics = woleApplication.getHomeKey().getTopics();
			if(topics!=null && !topics.isEmpty()){
				for (String topic : topics) {
					if(video_title.contains(topic)){
						return topic;
					}
				}
			}
		}
		return "其它";
	}

	/**
	 * 初始化传递过来的数据
	 */
	private void initViewData() {
		center_tv.setText(musicVideo.getTitle());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape enters full screen unless the back key has already set isBack; portrait always
		// leaves full screen.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(!isBack){
				setFullScreen();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			quitFullScreen();
		}
	}

	private ViewGroup.LayoutParams layoutParams;

	/**
	 * 打开子fragment
	 */
	private void initFragment() {
		// The comment fragment is added hidden, and only when not opened from downloads. The
		// player is added into videoplayer_ll. All of it goes in one transaction.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if(!isFromDownload){
			commentFragment = new CommentFragment(musicVideo);
			fragmentTransaction.add(R.id.music_content, commentFragment, "comment");
			fragmentTransaction.hide(commentFragment);
		}
		playVideoFragment = new PlayVideoFragment(musicVideo,isFromDownload);
		fragmentTransaction.add(R.id.videoplayer_ll, playVideoFragment, "play");
		fragmentTransaction.commitAllowingStateLoss();
		
		// startHideThread is called right after the commit, on the fragment object just created.
		playVideoFragment.startHideThread();
	}

	/**
	 * Highlights the chosen tab and clears the other by setting background resource 0. Ids other
	 * than the two tabs change nothing.
	 */
	private void changeButtonBackground(int viewId) {
		switch (viewId) {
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

	protected void initViews() {
		yinying_iv = (ImageView) findViewById(R.id.yinying_iv);
		path_rl = (RelativeLayout) findViewById(R.id.path_rl);

		path_rl.setOnClickListener(this);
		relativeLayout = (KeyboardListenRelativeLayout) findViewById(R.id.relative);
		relativeLayout
				.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {

					@Override
					public void onKeyboardStateChanged(int state) {
						// On show, a pending isFullClick is consumed and nothing else happens, so
						// the keyboard event that follows a full-screen tap does not open the
						// input bar. Otherwise the bar opens only in portrait.
						switch (state) {
						case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
							if(isFullClick){
								isFullClick = false;
							}else{
								if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
									comment_et_rl.setVisibility(View.VISIBLE);
									mControlButton.setVisibility(View.INVISIBLE);
								}
							}
							break;

						case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
							// On hide, the bar always closes and the control button returns.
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
		int width = CommonUtils.getWidth(this);
		// The height is derived from the screen width with integer maths. A width of 720 gives 720
		// * 171 / 320 = 384 after truncation.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, width * 171 / 320);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.header_ll);
		videoplayer_ll.setLayoutParams(layoutParams);
		// These are the player's portrait layout params, kept so quitFullScreen can restore them
		// after full screen replaced them with MATCH_PARENT.
		this.layoutParams = layoutParams;

		intro_rl = (RelativeLayout) findViewById(R.id.intro_rl);
		intro_tv = (TextView) findViewById(R.id.intro_tv);
		// Lets the intro text scroll inside its own view.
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
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy can follow a failed onCreate, hence the null check before finishing the
		// player.
		if(playVideoFragment!=null){
			playVideoFragment.finish();
		}
	}

	private void initShareViews() {
		share_rl = (RelativeLayout) findViewById(R.id.share_rl);

		share_close_ib=(ImageButton)findViewById(R.id.share_close_ib);
		share_close_ib.setOnClickListener(this);
		// The share bar starts hidden. The share action's animation end shows it, and close,
		// outside taps or a sina or qq share hide it again.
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
	 * Must run before initPathButton sets toggleClickListener on mControlButton; otherwise a null
	 * listener would be installed.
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
				// Restores the comment panel and plus icon, undoing what the intro action set at
				// its animation end.
				mButtonControlIcon.setImageResource(R.drawable.composer_icn_plus);
				mControlButton.setOnClickListener(toggleClickListener);
			}
		};
	}

	private void initPathButton() {
		initPathControlListener();
		mControlButton = this.findViewById(R.id.button_control_show_hide);
		mControlButton.setOnClickListener(toggleClickListener);

		mButtonControlIcon = (ImageView) this.findViewById(R.id.button_control_show_hide_icon);



		// The rotate-in and rotate-out animations turn the control icon as the buttons open and
		// close.
		mRotateInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_story_add_button_in);
		mRotateOutAniamtion = AnimationUtils.loadAnimation(this,
				R.anim.rotate_story_add_button_out);

		mButtonsWrapper = (InOutRelativeLayout) this
				.findViewById(R.id.buttons_wrapper);
		int childCount = mButtonsWrapper.getChildCount();

		// Only InOutImageButton children get click handling. Each click picks an
		// AnimationListener, and that listener's onAnimationEnd does the visible work once the
		// click animation finishes.
		for (int i = 0; i < childCount; i++) {
			if (mButtonsWrapper.getChildAt(i) instanceof InOutImageButton) {
				View childView = mButtonsWrapper.getChildAt(i);
				childView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View subject) {

						Animation.AnimationListener listener = null;
						
						switch (subject.getId()) {
						case R.id.book_btn:
							path_rl.setVisibility(View.GONE);
							// Without a logged-in user the login dialog opens and listener stays
							// null, so the click animation still runs but nothing happens at its
							// end.
							if(woleApplication.getLoginedUser()==null){
								showLoginDialog();
								break;
							}
							isBookMusic = true;
							isReply = false;
							isReview = false;
							// Clearing the reply target makes the next submit a new post, not a
							// reply.
							comment = null;
							listener = new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(
										Animation animation) {
									add_review_btn.setText("点歌");
									comment_et_rl
											.setVisibility(View.VISIBLE);
									comment_et.setText("");
									comment_et.setFocusableInTouchMode(true);
									comment_et.requestFocus();
									InputMethodManager inputManager = (InputMethodManager) comment_et
											.getContext().getSystemService(
													Context.INPUT_METHOD_SERVICE);
									// Focus is requested first so that showSoftInput has a focused
									// EditText to open the keyboard for.
									inputManager.showSoftInput(
											comment_et, 0);
								}
							};
							break;
						case R.id.comment_btn:
							path_rl.setVisibility(View.GONE);
							isBookMusic = false;
							isReply = false;
							isReview = true;
							// The comment action, unlike booking, neither needs a login nor clears
							// the old text.
							comment = null;
							listener = new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(
										Animation animation) {
									add_review_btn.setText("评论");
									comment_et_rl
											.setVisibility(View.VISIBLE);
									comment_et.setFocusableInTouchMode(true);
									comment_et.requestFocus();
									InputMethodManager inputManager = (InputMethodManager) comment_et
											.getContext().getSystemService(
													Context.INPUT_METHOD_SERVICE);
									inputManager.showSoftInput(
											comment_et, 0);
								}
							};
							break;
						case R.id.share_btn:
							path_rl.setVisibility(View.GONE);
							listener = new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(
										Animation animation) {

									mControlButton
											.setVisibility(View.INVISIBLE);
									share_rl.setVisibility(View.VISIBLE);
								}
							};
							break;
						case R.id.intro_btn:
							path_rl.setVisibility(View.GONE);
							listener = new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(
										Animation animation) {

									comment_rl
											.setVisibility(View.GONE);
									intro_rl
											.setVisibility(View.VISIBLE);

									// From here the control button acts as back for the intro
									// panel, and its icon becomes the back drawable.
									mControlButton
											.setOnClickListener(backClickListener);
									mButtonControlIcon.setImageResource(R.drawable.back);
								}
							};
							break;
						case R.id.down_btn:
							path_rl.setVisibility(View.GONE);
							// A null url means the video has not loaded yet, so nothing is queued.
							String url=musicVideo.getUrl();
							if (url!=null) {
								ArrayList<DownloadInfo> downloadInfos = databaseHandler.getDownloadInfos();
								Map<String, Downloader> downloaders = woleApplication.getDownloaders();
								DownloadInfo di = isContains(downloadInfos, musicVideo);
								if(di!=null){
									// An existing record counts as finished only when its
									// completed size equals its file size; otherwise it is still
									// in the list.
									if(di.getCompeleteSize()==di.getFileSize()){
										ToastOf56.showToast(VideoDetailActivity2.this, "该视频已经下载完成");
									}else {
										ToastOf56.showToast(VideoDetailActivity2.this, "该视频已经加入下载列表");
									}
								}else {
									// A null localfile means the title does not resolve to a file
									// inside the download folder.
									String localfile = getLocalFile(musicVideo.getTitle());
									if(localfile==null){
										ToastOf56.showToast(VideoDetailActivity2.this, "该视频无法下载");
									}else if(!isDownload){
										isDownload=true;
										Downloader downloader = new Downloader(musicVideo.getTitle(), musicVideo.getImageUrl(), localfile, url, musicVideo.getTime(), VideoDetailActivity2.this);
										DownloadTask downloadTask = new DownloadTask(downloader, false);
										// The downloader is put in the application's map under its
										// url before the task starts, so other parts of the app
										// holding that map can find it while it runs.
										downloaders.put(url, downloader);
										downloadTask.execute(url,localfile);
										ToastOf56.showToast(VideoDetailActivity2.this, "开始下载");
									}
								}
							}else {
								ToastOf56.showToast(VideoDetailActivity2.this, "视频尚未加载完毕");
							}
							break;

						default:
							break;
						}
						// Runs for every action button, including booking without a login, where
						// listener is null.
						startButtonClickAnimations(subject,listener);
					}
				});
			}
		}
	}

	/**
	 * Builds SD_PATH + title + ".mp4" and returns it only if its canonical path starts with the
	 * canonical SD_PATH plus a separator. A title containing ../ that leads out of the folder, or
	 * an IOException while resolving, gives null.
	 */
	private String getLocalFile(String title) {
		String localfile = Downloader.SD_PATH + title + ".mp4";
		try {
			String basePath = new File(Downloader.SD_PATH).getCanonicalPath() + File.separator;
			if (new File(localfile).getCanonicalPath().startsWith(basePath)) {
				return localfile;
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Linear scan that returns the first record whose url equals the video's url, or null. The
	 * caller has already checked that the video's url is not null.
	 */
	private DownloadInfo isContains(ArrayList<DownloadInfo> downloadInfos, MusicVideo mVideo) {
		for (DownloadInfo downloadInfo : downloadInfos) {
			if(mVideo.getUrl().equals(downloadInfo.getUrl())){
				return downloadInfo;
			}
		}
		return null;
	}

	/**
	 * Opens or closes the action buttons and the path_rl overlay together. A tap on path_rl while
	 * they are open comes back here through onClick.
	 */
	private void toggleButton() {
		if (mAreButtonsShowins) {
			AnimationControlUtils.startAnimations(mButtonsWrapper,
					AbstractInOutAnimationSet.Direction.OUT);
			mButtonControlIcon.startAnimation(mRotateOutAniamtion);
			path_rl.setVisibility(View.GONE);
		} else {
			AnimationControlUtils.startAnimations(mButtonsWrapper,
					AbstractInOutAnimationSet.Direction.IN);
			mButtonControlIcon.startAnimation(mRotateInAnimation);
			path_rl.setVisibility(View.VISIBLE);
		}
		mAreButtonsShowins = !mAreButtonsShowins;
	}

	private void startButtonClickAnimations(View subject,Animation.AnimationListener listener) {
		// Marks the buttons closed without touching path_rl, because every action has already
		// hidden it.
		mAreButtonsShowins = false;
		mButtonControlIcon.startAnimation(mRotateOutAniamtion);
		int childCount = mButtonsWrapper.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (mButtonsWrapper.getChildAt(i) instanceof InOutImageButton) {
				View childView = mButtonsWrapper.getChildAt(i);
				if (childView.getId() == subject.getId()) {
					// The listener goes through a static field on ClickAnimationSet before the set
					// is built. Only the tapped button's animation is meant to carry it, while the
					// others get NotClickAnimationSet.
					ClickAnimationSet.animationListener  = listener;
					ClickAnimationSet clickAnimation = new ClickAnimationSet(
							600);
					childView.startAnimation(clickAnimation);
				} else {
					NotClickAnimationSet notClickAnimation = new NotClickAnimationSet(
							600);
					childView.startAnimation(notClickAnimation);
				}

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen makes its fragments anew below, so those the system kept are not brought back
		// beside them (two players would play at once).
		super.onCreate(null);
		//屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_detail2);
		
		renren_token = Preference.getPreferenceInfo("sdk", this, "renren_access_token");
		sina_token = Preference.getPreferenceInfo("sdk", this, "sina_token_bind");		
		qzone_token = Preference.getPreferenceInfo("sdk", this, "qzone_bind_AccessToken");
		
		// The AQuery and Handler built here are handed to every ApiService call on this screen.
		aQuery = new AQuery(this);
		woleApplication = (WoleApplication) getApplication();
		databaseHandler = DatabaseHandler.getInstance(this);
		musicVideo = (MusicVideo) getIntent().getSerializableExtra("musicVideo");
		isFromDownload = getIntent().getBooleanExtra("isFromDownload", false);
		
		// initViews must run first, since initFragment, initHandler and the offline branch use its
		// views. initHandler must run before the API call and the ShareToOther constructor below.
		initViews();
		initFragment();
		initViewData();
		initHandler();
		// With no network, the control button is hidden and the player header is shown.
		// quitFullScreen then puts back the portrait window flags and layout params saved in
		// initViews.
		if (!NetHelper.isNetworkAvailable(this)) {
			mControlButton.setVisibility(View.GONE);
			playVideoFragment.showHeaderBar();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			videoplayer_ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			quitFullScreen();
		}

		if(isFromDownload){
			fullClick();
		}else {
			// performClick goes through onClick to changeFragmentToComment, so the comment tab is
			// shown and highlighted at start.
			detail_left_btn.performClick();
			ApiService.getVideoDetails(aQuery, mHandler, musicVideo);
		}
		otherShare = new ShareToOther(this, mHandler);
		
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
		// onPause releases the player and onRestart plays musicVideo again, but both skip this
		// while the player is in full screen.
		if(!playVideoFragment.isFullScreen()){
			playVideoFragment.release();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(!playVideoFragment.isFullScreen()){
			playVideoFragment.playVideo(musicVideo);
		}
	}

	private void reshowButton() {
		ResetAnimationSet resetAnimation = new ResetAnimationSet(300);
		// An overshoot tension of 2 makes the reset animation spring slightly past its end.
		resetAnimation.setInterpolator(new OvershootInterpolator(2));
		mControlButton.startAnimation(resetAnimation);
		mButtonControlIcon.startAnimation(mRotateOutAniamtion);
	}

	@Override
	public void onClick(View v) {
		woleApplication.getLoginedUser();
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
		case R.id.share_close_ib://----------------------分享取消-------------------------------------------------
			// Closing the share bar brings back the control button it replaced.
			mControlButton.setVisibility(View.VISIBLE);
			share_rl.setVisibility(View.GONE);
			
			break;
		case R.id.share_weixin_ib: //----------------------分享微信-------------------------------------------------
			// Each share counter starts at 1 and is raised after the first share. Each channel
			// therefore shares once per activity instance, and later taps only toast.
			if (weixinNum==1) {
				weixinNum++;
				otherShare.shareWeixinVideo(this,
						musicVideo.getWebUrl(), musicVideo.getImageUrl(),
						musicVideo.getTitle(), "");
			} else {
				Toast.makeText(this, "刚刚点击过分享微信了~", 1).show();
			}
			break;
		case R.id.share_quan_ib: //----------------------分享微信朋友圈-------------------------------------------------
			if (weixinQuanNum==1) {
				weixinQuanNum++;
				otherShare.shareWeixinQuanVideo(this,
						musicVideo.getWebUrl(), musicVideo.getImageUrl(),
						musicVideo.getTitle(), "");
			} else {
				Toast.makeText(this, "刚刚点击过分享到朋友圈了~", 1).show();
			}
			break;
		case R.id.share_sina_ib: //----------------------分享新浪微博-------------------------------------------------
			// An empty or missing token starts binding instead of sharing. Both branches then
			// close the share bar.
			if (sina_token == null || "".equals(sina_token)) {
				otherShare.bindSina();
			} else {
				if (sinaNum==1) {
					sinaNum++;
					otherShare.shareSina(sina_token, musicVideo.getTitle(),
							"0", musicVideo.getWebUrl(),
							musicVideo.getImageUrl(), "", "",
							VideoDetailActivity2.this);
				} else {
					ToastOf56.showToast(VideoDetailActivity2.this,"刚刚点击过分享新浪微博了~");
				}
			}
			mControlButton.setVisibility(View.VISIBLE);
			share_rl.setVisibility(View.GONE);
			break;
		case R.id.share_qq_ib://----------------------分享QQ-------------------------------------------------
			if (qzone_token == null || "".equals(qzone_token)) {
				otherShare.bindQq();
			} else {
				if (qzoneNum==1) {
					qzoneNum++;
					otherShare.shareToQzoneNew(musicVideo.getTitle(),
							musicVideo.getWebUrl(),musicVideo.getImageUrl(),
							"");
				} else {
					ToastOf56.showToast(VideoDetailActivity2.this,"刚刚点击过分享腾讯微博了~");
				}
			}
			mControlButton.setVisibility(View.VISIBLE);
			share_rl.setVisibility(View.GONE);
			break;
		case R.id.path_rl:
			// A tap on the dimmed path_rl closes the open action buttons.
			if (mAreButtonsShowins) {
				toggleButton();
			}
			break;
		}
	}
	/**
	 * 点击安卓手机上的物理返回按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back in landscape, with network and not opened from downloads, only asks for
			// portrait, sets isBack and consumes the key. Every other case falls through to the
			// default, which leaves the screen.
			if(NetHelper.isNetworkAvailable(this)){
				if(isFromDownload){
					return super.onKeyDown(keyCode, event);
				}else {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);// 切换为竖屏
						isBack=true;
					}else{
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
		// Reached only from the landscape case, where the key is consumed.
		return true;
	};

	/**
	 * 切换到评论的fragment
	 */
	private void changeFragmentToComment() {
		// Opened from downloads there is no comment list.
		if (commentFragment == null) {
			return;
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		changeButtonBackground(R.id.detail_left_btn);
		// The tab shown before is hidden so only one list is visible. baseFragment then records
		// the new one.
		if (baseFragment != null) {
			fragmentTransaction.hide(baseFragment);
		}
		fragmentTransaction.show(commentFragment);
		baseFragment = commentFragment;
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * 切换到推荐的fragment
	 */
	private void changeFragmentToRecommend() {
		// Until the details arrive, and when opened from downloads, there is no recommend list.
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

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			float y = ev.getY();
			float x = ev.getX();
			// 当评论输入框显示时
			if (comment_et_rl.isShown()) {
				// 当点击提交时
				if (y > comment_et_rl.getTop() -15 && y< comment_et_rl.getBottom()+15
						&& x > add_review_btn.getLeft() -15 && x < add_review_btn.getRight()+15) {
					String comment = comment_et.getText().toString().trim();
					String userId="";
					// With no logged-in user, userId stays an empty string.
					if(woleApplication.getLoginedUser()!=null){
						userId=woleApplication.getLoginedUser().getUserid();
					}
					if (!comment.equals("")) {
						if (this.comment == null) {
							if (isBookMusic) {
								// Booking is sent as a normal comment with a tag prefix.
								comment = "#点歌#" + comment;
							}
							ApiService.addComment(aQuery, mHandler, musicVideo.getFlvid(),
									userId, comment);
						} else {
							// A reply sends the hint, which holds the replied-to name, plus the
							// typed text. The reply target is then cleared, so the next submit is
							// a new comment.
							ApiService.replyComment(aQuery, mHandler, musicVideo.getFlvid(),
									userId, this.comment.getId(), comment_et
											.getHint().toString()
											+ comment);
							this.comment = null;
						}

					} else {
						ToastOf56.showToast(this,"内容不能为空");
					}
					return true;
				} else if (isShouldHideInput(comment_et, ev)) {
					if (hideInputMethod(this, comment_et)) {
						return true;
					}
				}
			}else if (share_rl.isShown()) {//----------------------------判断点击屏幕分享栏的时候------------------------------
				// Taps within 10 pixels of the share bar's vertical span pass through to its
				// buttons. Any other tap closes it and is consumed.
				if (y > share_rl.getTop() -10 && y< share_rl.getBottom()+10 ) {
					return super.dispatchTouchEvent(ev);
				}
				share_rl.setVisibility(View.GONE);
				mControlButton.setVisibility(View.VISIBLE);
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * One counter per share channel; see onClick for how they limit repeat shares.
	 */
	int sinaNum=1;
	int renrenNum=1;
	int tencentNum=1;
	int qzoneNum=1;
	int weixinNum=1;
	int weixinQuanNum=1;
	
	
	private void showLoginDialog() {
		new AlertDialog.Builder(this)   
		.setTitle("提示")   
		.setMessage("登录后才能点歌")
		.setPositiveButton("登录", new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {   
				// Request code 100 leads to a case in onActivityResult that does nothing.
				startActivityForResult(new Intent(VideoDetailActivity2.this,LoginActivity.class), 100);   
			}   
		})   
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {   
				dialog.dismiss();   
			}   
		})   
		.show();   
	}

	/**
	 * Compares the event's x and y with the view's location in the window and its size. It returns
	 * true only when the view is an EditText and the point lies strictly outside it.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/***
	 * 隐藏评论输入栏和键盘
	 */
	private Boolean hideInputMethod(Context context, View view) {
		// The input bar is hidden whenever the manager exists, even if the keyboard was not
		// showing. The Boolean returned is whether the keyboard was hidden.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			comment_et_rl.setVisibility(View.GONE);
			return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return false;
	}
	
	/**
	 * Requests landscape, sets the full-screen window flags and stretches the player to
	 * MATCH_PARENT. It also closes any open action buttons and hides the control button. The
	 * header bar is shown only when not opened from downloads.
	 */
	private void setFullScreen(){
		
		yinying_iv.setVisibility(View.GONE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// 隐藏标题栏
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		videoplayer_ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// 关闭动画
		
		
		if (mAreButtonsShowins) {
			toggleButton();
		}
		if(!isFromDownload){
			playVideoFragment.showHeaderBar();	
		}
		playVideoFragment.setFullScreen(true);
		mControlButton.setVisibility(View.GONE);
	}
	
	/**
	 * Reverses setFullScreen: asks for sensor portrait, clears both window flags, restores the
	 * saved portrait params, hides the header and shows the control button again.
	 */
	private void quitFullScreen(){
		// 退出全屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);// 切换为竖屏
		// 恢复标题栏
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// This restores the params kept in initViews.
		videoplayer_ll.setLayoutParams(layoutParams);

		
		playVideoFragment.hideHeaderBar();
		playVideoFragment.setFullScreen(false);
		mControlButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void fullClick() {
		// The choice follows the current configuration, so a tap in landscape leaves full screen
		// and a tap in portrait enters it.
		isFullClick = true;//解决单击全屏时 弹出键盘问题
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			quitFullScreen();
		} else {
			setFullScreen();
		}
	}

	private int getRandomNum(int maxInt) {
		// Math.random() * maxInt is rounded down. For maxInt 5, a draw of 2.3 gives index 2; an
		// empty list gives 0, which the caller's size check turns away.
		return (int) Math.floor(Math.random() * maxInt);
	}

	@Override
	public MusicVideo getNextVideo() {
		ArrayList<MusicVideo> recommendList = null;
		MusicVideo musicVideo = null;
		int currentIndex = 0;
		// Returns null until the details have created the recommend fragment. In random mode
		// currentVideoIndex is not touched.
		if (musicRecommendFragment != null) {
			recommendList = musicRecommendFragment.getRecommendList();
			int size = recommendList.size();
			if (playVideoFragment.isRandom()) {
				currentIndex = getRandomNum(size);
			} else {
				// Sequential mode moves forward and resets only when the index equals size. With
				// size 3 and the index at 0, calls give items 1 and 2, then null at index 3, then
				// item 0 after the reset.
				if (currentVideoIndex == size) {
					currentVideoIndex = 0;
					currentIndex = currentVideoIndex;
				} else {
					currentVideoIndex += 1;
					currentIndex = currentVideoIndex;
				}
			}
			if (currentIndex < size) {
				musicVideo = recommendList.get(currentIndex);
			}

		}
		return musicVideo;
	}

	@Override
	public void refreshUi(MusicVideo musicVideo) {
		center_tv.setText(musicVideo.getTitle());
		// The video now playing: comments, shares and downloads go to it.
		this.musicVideo = musicVideo;
		// There is no comment fragment when opened from downloads.
		if (commentFragment != null) {
			commentFragment.refreshUi(musicVideo);
		}
	}

	@Override
	public ArrayList<MusicVideo> getMusicVideos() {
		// These three return null or 0 until the details have created the recommend fragment.
		return musicRecommendFragment != null ? musicRecommendFragment
				.getRecommendList() : null;
	}

	@Override
	public int getPage() {
		return musicRecommendFragment != null ? musicRecommendFragment.getPage()
				: 0;
	}

	@Override
	public String getKeyword() {
		return musicRecommendFragment != null ? musicRecommendFragment
				.getKeyword() : null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 5657:
			
			break;
		case 5658:
			break;
		case 100://登录点歌
			break;
		// Only RESULT_OK with non-null data is passed on to handleSsoSina.
		case 32973://sina分享结果
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (data != null) {
					otherShare.handleSsoSina(requestCode, resultCode, data);
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
			break;
		default:
			switch (resultCode) {
			// For request codes not listed above, RESULT_CANCELED is expected to carry a
			// "musicVideo" extra to play.
			case Activity.RESULT_CANCELED:
				MusicVideo musicVideo = (MusicVideo) data.getSerializableExtra("musicVideo");
				// Plays the returned video directly, without updating this activity's musicVideo
				// here.
				playVideoFragment.playVideo(musicVideo);
				break;
			}
			break;
		}
	}

	@Override
	public void playVideo(MusicVideo musicVideo) {
		playVideoFragment.playVideo(musicVideo);
	}

	@Override
	public void reply(Comment comment) {
		// Stores the reply target and sets reply mode, then opens the input bar with a hint built
		// from the nickname, or a fallback hint when the nickname is null or empty.
		this.comment = comment;
		isBookMusic = false;
		isReply = true;
		isReview = false;
		add_review_btn.setText("回复");
		String nickname = comment.getNickname();
		comment_et_rl.setVisibility(View.VISIBLE);
		if (nickname != null && !nickname.equals("")) {
			comment_et.setHint("回复 " + nickname + " ");
		} else {
			comment_et.setHint("回复 56网友 ");
		}

		// As with the book and comment actions, the EditText takes focus before showSoftInput is
		// called.
		comment_et.setFocusableInTouchMode(true);
		comment_et.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) comment_et
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(comment_et, 0);
	}

	boolean isFullClick=false;//解决单击全屏时 弹出键盘问题
	boolean isBack=false;//返回键退出横屏后不再进入全屏
}
