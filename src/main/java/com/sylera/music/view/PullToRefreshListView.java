package com.sylera.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The library's pull-to-refresh list with a header view, a section bar that stays pinned at the
 * top once the header's copy scrolls off, and a panel (the clock) that follows the scroll bar.
 */
public class PullToRefreshListView extends com.handmark.pulltorefresh.library.PullToRefreshListView {
	private static final int PANEL_RESET_DELAY = 1500;

	private View mSectionView;
	private View mPinnedSectionView;
	private View mScrollBarPanel;
	private OnPositionChangedListener mOnPositionChangedListener;
	private int mLastFirstVisibleItem = -1;
	private int mLastPanelTop = -1;

	public interface OnPositionChangedListener {
		/** The panel's top, measured from the list's top, to sit beside the scroll bar thumb. */
		public void onScollPositionChanged(View scrollBarPanel, int top);

		/** reset is true once scrolling has stopped for a while, to take the panel away. */
		public void onPositionChanged(int firstVisibleItem, View scrollBarPanel, boolean reset);
	}

	private Runnable mResetPanel = new Runnable() {
		@Override
		public void run() {
			mOnPositionChangedListener.onPositionChanged(getRefreshableView().getFirstVisiblePosition(),
					mScrollBarPanel, true);
		}
	};

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The library listens to its own list and its setOnScrollListener is final, so this
		// listener takes the list's events, hands them to the library (and so to the listener set
		// through setOnScrollListener) and then updates the section and the panel.
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				PullToRefreshListView.this.onScrollStateChanged(view, scrollState);
				removeCallbacks(mResetPanel);
				if (scrollState == SCROLL_STATE_IDLE && mOnPositionChangedListener != null) {
					postDelayed(mResetPanel, PANEL_RESET_DELAY);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				PullToRefreshListView.this.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if (mSectionView != null) {
					updatePinnedSection();
				}
				if (mScrollBarPanel != null && mOnPositionChangedListener != null) {
					updateScrollBarPanel(firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	public void addHeaderView(View view) {
		getRefreshableView().addHeaderView(view);
	}

	/**
	 * inHeader is a view inside a header added with addHeaderView; pinned is its copy laid over the
	 * list's top, shown only while inHeader is scrolled above the top or off the list.
	 */
	public void setSectionView(View inHeader, View pinned) {
		mSectionView = inHeader;
		mPinnedSectionView = pinned;
	}

	public void setScrollBarPanel(View scrollBarPanel) {
		mScrollBarPanel = scrollBarPanel;
	}

	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		mOnPositionChangedListener = listener;
	}

	public void go2Top() {
		getRefreshableView().setSelection(0);
	}

	private void updatePinnedSection() {
		ListView listView = getRefreshableView();
		int top = 0;
		View view = mSectionView;
		// A header scrolled off the list is detached from it, so the walk up ends at null
		while (view != null && view != listView) {
			top += view.getTop();
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		mPinnedSectionView.setVisibility(view == null || top < 0 ? View.VISIBLE : View.GONE);
	}

	private void updateScrollBarPanel(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		ListView listView = getRefreshableView();
		View firstChild = listView.getChildAt(0);
		int height = listView.getHeight();
		if (firstChild == null || totalItemCount == 0) {
			return;
		}
		// Rows scrolled past the top, counting the part of the first row already out of sight (the
		// library's empty loading header has no height)
		float scrolled = firstVisibleItem;
		if (firstChild.getHeight() > 0) {
			scrolled -= (float) firstChild.getTop() / firstChild.getHeight();
		}
		int thumbTop = (int) (height * scrolled / totalItemCount);
		int thumbHeight = height * visibleItemCount / totalItemCount;
		int top = thumbTop + (thumbHeight - mScrollBarPanel.getHeight()) / 2;
		top = Math.max(0, Math.min(top, height - mScrollBarPanel.getHeight()));
		if (top == mLastPanelTop && firstVisibleItem == mLastFirstVisibleItem) {
			// Layout passes report the same place again; the panel has not moved
			return;
		}
		mLastPanelTop = top;
		mLastFirstVisibleItem = firstVisibleItem;
		mOnPositionChangedListener.onScollPositionChanged(mScrollBarPanel, top);
		mOnPositionChangedListener.onPositionChanged(firstVisibleItem, mScrollBarPanel, false);
	}

}
