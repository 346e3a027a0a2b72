/*
 * Builds one child per adapter item, measures each at its natural width and lays them out side by
 * side, recording mMaxScrollX, the farthest the row can scroll. Scrolling moves the view's own
 * scrollX: the gesture detector moves it on a drag and starts mScroller on a fling, and
 * computeScroll steps the fling. Every path goes through clamp, which keeps scrollX within 0 to
 * mMaxScrollX. The children are rebuilt whenever the adapter reports a change.
 */
package com.sylera.music.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list laid out left to right. Every item of the adapter becomes a child (the lists here are
 * short), the row scrolls sideways by dragging or flinging, and a tap on an item is reported to the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private int mMaxScrollX;
	/**
	 * Set by a drag; it makes onInterceptTouchEvent take the gesture from the items until the next
	 * down clears it.
	 */
	private boolean mScrolling;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The child index equals the adapter position, because fillItems adds exactly one
			// child per item, in order.
			int position = indexOfChild(v);
			performItemClick(v, position, mAdapter.getItemId(position));
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling and clears the drag flag, so a tap made
				// after a fling is delivered as a click.
				mScroller.forceFinished(true);
				mScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolling = true;
				// distanceX is positive when the finger moves left, which raises scrollX and
				// brings later items into view.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling has negative velocity but must
				// raise scrollX; the bounds 0 to mMaxScrollX keep the fling in range.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				invalidate();
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		// The adapter must not be null here, since the observer is registered on it at once.
		mAdapter.registerDataSetObserver(mDataObserver);
		scrollTo(0, 0);
		fillItems();
	}

	private void fillItems() {
		removeAllViewsInLayout();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// No view is recycled: null is passed as convertView on every rebuild.
			View child = mAdapter.getView(i, null, this);
			child.setOnClickListener(mItemClickListener);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// Added without a layout pass per child; the single requestLayout below covers them
			// all.
			addViewInLayout(child, -1, params, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Puts the item's left edge at the view's left, clamped near the end; position must name
		// an existing child.
		scrollTo(clamp(getChildAt(position).getLeft()), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An unspecified width lets each child take its natural width, while its height
			// follows its params within this view's height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
							child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		// The width comes from the parent's spec; the height is the tallest child plus the
		// padding.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int height = bottom - top - getPaddingTop() - getPaddingBottom();
			// Children that do not fill keep their measured height, capped at the space available.
			if (child.getLayoutParams().height != LayoutParams.MATCH_PARENT) {
				height = Math.min(height, child.getMeasuredHeight());
			}
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
			x += child.getMeasuredWidth();
		}
		// For example, content ending at x=900 with 20 right padding in a 600-wide view gives 320,
		// while content narrower than the view gives 0 and so no scrolling.
		mMaxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Clamps again after a layout, for instance when items were removed and the row got
		// shorter.
		scrollTo(clamp(getScrollX()), 0);
	}

	private int clamp(int scrollX) {
		return Math.max(0, Math.min(scrollX, mMaxScrollX));
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(clamp(mScroller.getCurrX()), 0);
			// Keeps redrawing until the fling ends.
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, even those a child item takes as a click
		mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag starts the items get a cancel and the row scrolls
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims every touch, so the rest of a gesture that began outside any item is still
		// dispatched here and reaches the detector.
		return true;
	}

}
