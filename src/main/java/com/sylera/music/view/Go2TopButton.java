package com.sylera.music.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;

public class Go2TopButton extends Button {
	private static final int BUTTON_DISMISS_MSG_ID = 0x01;
	private PullToRefreshListView mPullToRefreshListView;

	public Animation mFadeOut;

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BUTTON_DISMISS_MSG_ID:
				if (Go2TopButton.this.getVisibility() == View.VISIBLE) {
					startAnimation(mFadeOut);
				}
				break;
			}
		}

	};

	public Go2TopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPullToRefreshListView != null) {
					mPullToRefreshListView.go2Top();
				}
			}
		});

		mFadeOut = new AlphaAnimation(1.0f, 0.0f);
		mFadeOut.setInterpolator(new AccelerateInterpolator());
		mFadeOut.setDuration(500);
		mFadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The alpha fade only affects drawing, so the button is set to GONE at the end to
				// stop it taking clicks.
				Go2TopButton.this.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}

	public void setView(View view) {

		// Any other view is ignored, and clicks do nothing until a list is set.
		if (view instanceof PullToRefreshListView) {
			mPullToRefreshListView = (PullToRefreshListView) view;
			mPullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				private int oldFirstVisibleItem;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (Go2TopButton.this.isShown()) {
							mHandler.sendEmptyMessageDelayed(
									BUTTON_DISMISS_MSG_ID, 1500);
						}
					} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						// A fling stops any fade already in progress, so the button does not
						// vanish while the list is still moving: stopping the fade runs its end,
						// which hides the button, so the visibility from before is put back.
						int visibility = Go2TopButton.this.getVisibility();
						Go2TopButton.this.clearAnimation();
						Go2TopButton.this.setVisibility(visibility);
					}

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Show the button while scrolling back up, away from the top
					if (firstVisibleItem != 0 && firstVisibleItem < oldFirstVisibleItem) {
						// Cancel any pending dismiss and a fade in progress before posting a new one,
						// so only the latest 1500 ms timer fades the button, not one mid-scroll.
						mHandler.removeMessages(BUTTON_DISMISS_MSG_ID);
						Go2TopButton.this.clearAnimation();
						Go2TopButton.this.setVisibility(View.VISIBLE);
						mHandler.sendEmptyMessageDelayed(BUTTON_DISMISS_MSG_ID,
								1500);
					}
					// This starts at 0, so the first scroll callback never shows the button.
					oldFirstVisibleItem = firstVisibleItem;

				}
			});
		}

	}

}
