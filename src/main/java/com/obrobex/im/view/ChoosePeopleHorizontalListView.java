/*
 * Shows adapter items side by side at the width of item 0 and rebuilds all children on every
 * layout pass from the offset mScrollX. Touches reach the children first, then a GestureDetector
 * that drags by changing mScrollX, starts Scroller flings and maps taps to positions. Each layout
 * moves old children into mRecycled and refills from it through the adapter's convertView. While a
 * fling runs, layouts keep being requested.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * 选人界面已选人员的横向列表：各项等宽、从左到右排列，可左右拖动和快速滑动，点击某项交给OnItemClickListener
 */
public class ChoosePeopleHorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Horizontal content offset in pixels, clamped by onLayout to the range 0 to mMaxX.
	 */
	private int mScrollX;
	/**
	 * Largest offset: total item width minus view width, or 0 when everything fits.
	 */
	private int mMaxX;
	private int mFirstPosition;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final LinkedList<View> mRecycled = new LinkedList<View>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mScrollX = 0;
			requestLayout();
		}
	};

	public ChoosePeopleHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the content follows the
				// finger. The range is clamped in onLayout.
				mScrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward swipe has negative velocityX but must
				// increase the offset. The fling is bounded to 0 to mMaxX.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Children are added in position order starting at mFirstPosition, so the
						// child index plus that value gives the adapter position.
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						break;
					}
				}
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
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// Views from the old adapter are dropped rather than recycled, since the new adapter may
		// not accept them as convertView.
		removeAllViewsInLayout();
		mRecycled.clear();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// Selection is not supported, so no view is reported as selected and setSelection does
		// nothing.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With a non-exact height spec, the view takes the height of item 0, and that measured
		// view is queued for reuse.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			View first = obtainView(0);
			mRecycled.add(first);
			setMeasuredDimension(getMeasuredWidth(), resolveSize(first.getMeasuredHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			// Every old child becomes a candidate convertView before the visible range is rebuilt.
			mRecycled.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			// During a fling, the scroller's current x replaces the offset before it is clamped.
			mScrollX = mScroller.getCurrX();
		}
		int width = right - left;
		int count = mAdapter.getCount();
		View first = obtainView(0);
		// Every item is laid out at item 0's measured width. The minimum of 1 keeps the division
		// below from dividing by zero.
		int itemWidth = Math.max(1, first.getMeasuredWidth());
		mRecycled.add(first);
		// Example: width 300, item width 100 and 5 items give mMaxX 200. An offset of 150 makes
		// position 1 first at x -50, then 2 at 50, 3 at 150 and 4 at 250; the loop ends at the
		// item count.
		mMaxX = Math.max(0, itemWidth * count - width);
		mScrollX = Math.max(0, Math.min(mScrollX, mMaxX));
		mFirstPosition = mScrollX / itemWidth;
		for (int position = mFirstPosition; position < count && position * itemWidth - mScrollX < width; position++) {
			View child = obtainView(position);
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			int x = position * itemWidth - mScrollX;
			child.layout(x, 0, x + itemWidth, child.getMeasuredHeight());
		}
		if (!mScroller.isFinished()) {
			// Each layout during a fling posts another one, so the offset keeps advancing until
			// the scroller finishes.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private View obtainView(int position) {
		// poll returns null when no view is queued, and the adapter must then create a new one.
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), getMeasuredHeight() == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
		return child;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children see the event first, and the gesture detector sees it too. The event counts as
		// handled if either one handled it.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
