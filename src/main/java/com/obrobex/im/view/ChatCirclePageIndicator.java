/*
 * Draws one dot per ViewPager page, filling the one at currentPage. setViewPager makes this view
 * the pager's page-change listener, so onPageSelected moves the filled dot and triggers a redraw.
 * Every callback is forwarded to a listener registered through setOnPageChangeListener. Dot size,
 * colours and stroke come from resources, and the page count is read anew on each draw.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.obrobex.im.R;

/**
 * 表情页的圆点指示器：每页一个圆点，当前页实心
 */
public class ChatCirclePageIndicator extends View implements ChatPageIndicator {

	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public ChatCirclePageIndicator(Context context) {
		this(context, null);
	}

	public ChatCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		pagePaint.setColor(res.getColor(R.color.default_circle_indicator_page_color));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(res.getColor(R.color.default_circle_indicator_stroke_color));
		strokePaint.setStrokeWidth(res.getDimension(R.dimen.default_circle_indicator_stroke_width));
		fillPaint.setColor(res.getColor(R.color.default_circle_indicator_fill_color));
		radius = res.getDimension(R.dimen.default_circle_indicator_radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float spacing = radius * 3;
		float cy = getPaddingTop() + radius + strokePaint.getStrokeWidth();
		// Centres the row: with width 300, radius 5 and 5 pages, spacing is 15, the row spans 60,
		// and the centres run from 120 to 180.
		float firstX = (getWidth() - spacing * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = firstX + i * spacing;
			canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : pagePaint);
			// The stroke is drawn over the fill, so every dot keeps an outline whether or not it
			// is current.
			canvas.drawCircle(cx, cy, radius, strokePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height fits one dot plus its stroke on both sides, plus one pixel: radius 5 and
		// stroke 1 give 13 plus padding.
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * (radius + strokePaint.getStrokeWidth()) + 1);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This replaces any listener previously set on the pager with setOnPageChangeListener.
		// Other code must register through this view's setOnPageChangeListener, which forwards
		// each callback.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// setViewPager must have been called first, because viewPager is used here without a null
		// check.
		viewPager.setCurrentItem(item);
		// currentPage is set directly so the filled dot follows the request without waiting for
		// onPageSelected.
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// The page count is read in onDraw, so a redraw is enough to pick up added or removed
		// pages.
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only a page selection moves the filled dot; scroll offsets and state changes are just
		// forwarded.
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
