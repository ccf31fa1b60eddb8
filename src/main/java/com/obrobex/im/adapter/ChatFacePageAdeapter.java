/*
 * PagerAdapter over a fixed list of page views that were built in advance. instantiateItem adds
 * the view at a given position to the pager and returns that view as the page's key, and
 * destroyItem removes it again.
 */
package com.obrobex.im.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obrobex.im.view.ChatJazzyViewPager;

import java.util.ArrayList;

/**
 * 聊天表情ViewPager的适配器，每页是一个表情GridView
 */
public class ChatFacePageAdeapter extends PagerAdapter {

	private ArrayList<View> chatFacePageViews;
	private ChatJazzyViewPager chatFaceViewPager;

	public ChatFacePageAdeapter(ArrayList<View> chatFacePageViews, ChatJazzyViewPager chatFaceViewPager) {
		this.chatFacePageViews = chatFacePageViews;
		this.chatFaceViewPager = chatFaceViewPager;
	}

	@Override
	public int getCount() {
		return chatFacePageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because instantiateItem returns the view itself as the key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = chatFacePageViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * 从表情ViewPager中移除所有表情页
	 */
	public void destoryChatFacePageViews() {
		// Removes each page view from the pager directly, without calling notifyDataSetChanged;
		// the list of views is kept.
		for (View view : chatFacePageViews) {
			chatFaceViewPager.removeView(view);
		}
	}
}
