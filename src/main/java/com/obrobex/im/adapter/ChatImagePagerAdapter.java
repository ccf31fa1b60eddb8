/*
 * FragmentStatePagerAdapter that creates one ChatImageBrowerFragment per image path, on demand,
 * from the current path list.
 */
package com.obrobex.im.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obrobex.im.activity.contact.chat.ChatImageBrowerFragment;

import java.util.ArrayList;

/**
 * 聊天图片浏览的ViewPager适配器：每个图片路径一页ChatImageBrowerFragment
 */
public class ChatImagePagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<String> imageFileList;

	public ChatImagePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public ChatImagePagerAdapter(FragmentManager fm, ArrayList<String> imageFileList) {
		super(fm);
		this.imageFileList = imageFileList;
	}

	public void setImageFileList(ArrayList<String> imageFileList) {
		this.imageFileList = imageFileList;
	}

	@Override
	public int getCount() {
		// A null list, whether from the one-argument constructor or after recycleMemory, counts as
		// zero pages.
		return imageFileList == null ? 0 : imageFileList.size();
	}

	@Override
	public Fragment getItem(int position) {
		// position indexes the current list directly.
		return ChatImageBrowerFragment.newInstance(imageFileList.get(position));
	}

	/**
	 * 释放图片路径列表的引用
	 */
	public void recycleMemory() {
		imageFileList = null;
	}
}
