/*
 * ViewPager subclass that keeps a copy of the most recent intercepted touch event in a public
 * field. It catches IllegalArgumentException and ArrayIndexOutOfBoundsException from the base
 * interception, and in those cases reports no interception.
 */
package com.obrobex.im.view.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    private static final String TAG = "HackyViewPager";
    /**
     * Public and owned by this view. It holds the last event passed to onInterceptTouchEvent.
     */
    public MotionEvent hackyViewPagerMotionEvent;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stays false if the base call throws, so a failed intercept does not claim the gesture.
        boolean ret = false;
        // The previous copy is recycled and a new one obtained, so the field never holds the
        // caller's own event object.
        if (hackyViewPagerMotionEvent != null) {
            hackyViewPagerMotionEvent.recycle();
        }
        hackyViewPagerMotionEvent = MotionEvent.obtain(ev);
        try {
            ret = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "hacky viewpager error1");
            // The copy is taken again after a failure, so the field still ends up holding the
            // current event.
            hackyViewPagerMotionEvent.recycle();
            hackyViewPagerMotionEvent = MotionEvent.obtain(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "hacky viewpager error2");
            hackyViewPagerMotionEvent.recycle();
            hackyViewPagerMotionEvent = MotionEvent.obtain(ev);
        }
        return ret;
    }
}
