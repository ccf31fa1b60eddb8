package com.obrobex.im.view;

import android.support.v4.view.ViewPager;

/**
 * 表情页面指示器,本接口继承自ViewPager.OnPageChangeListener,
 *
 * 实现中就算不需要和ViewPager联动也要实现OnPageChangeListener接口以便用户通过它来设置ViewPager的改动监听(setOnPageChangeListener),        <br>
 *
 * 由于这里继承自ViewPager.OnPageChangeListener的方法回调是发生在手势滑动时,一般不建议大动作，只处理一些细节性事件,例如设置指示器选中位置联动
 */
public interface ChatPageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     * <p/>
     *
     * @param view
     * @param initialPosition
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * Set the current page of both the ViewPager and indicator.
     * <p/>
     * This <strong>must</strong> be used if you need to set the page before the views are drawn on screen (e.g., default start page).
     *
     * @param item
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    void notifyDataSetChanged();
}
