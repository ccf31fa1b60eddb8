/*
 * Shows three fixed data-clearing labels with the same row layout, view recycling and divider
 * rules as the fifteen-label cache adapter. Every member reads the one label array, so clearing it
 * must come last.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;

/**
 * 设置界面的清理数据缓存Adapter
 */
public class SetCleanDataCacheAdapter extends BaseAdapter {

	private String[] cleanCacheArray = {"清空数据缓存",
            "清空消息列表",
            "清空所有聊天记录"};// 清除缓存

	public SetCleanDataCacheAdapter() {
		
	}
	
	/**
	 * 清空列表数据
	 */
	public void cleanChatAdapterData() {
		// Nulls each label and then the array itself; getCount, getItem and getView read this
		// field, so the list must no longer be shown once this runs.
		for (int i = 0; i < cleanCacheArray.length; i++) {
			cleanCacheArray[i] = null;
		}
		cleanCacheArray = null;
	}
	
	@Override
	public int getCount() {
		return cleanCacheArray.length;
	}

	@Override
	public Object getItem(int position) {
		return cleanCacheArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Only freshly inflated rows look up their child views; a recycled row gets its cached
		// holder back from the tag.
		if (convertView == null) {
			
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.set_clean_cache_itemview, null);
			
			holder = new ViewHolder();
			holder.cleanCacheItemTextView = (TextView) convertView
					.findViewById(R.id.clean_cache_itemtext);
			holder.topLine = convertView.findViewById(R.id.clean_line_top);
			holder.bottomLine = convertView.findViewById(R.id.clean_line_bottom);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//设置顶部横线是否显示
		if (position == 0) {
			holder.topLine.setVisibility(View.VISIBLE);
		} else {
			holder.topLine.setVisibility(View.GONE);
		}
		//设置底部线条的边距
		RelativeLayout.LayoutParams layoutParams;
		// With three labels, position 2 is last and its bottom line runs the full width; positions
		// 0 and 1 keep a 10-pixel left inset. Both cases are set because recycled rows keep old
		// margins.
		if (position == cleanCacheArray.length-1) {
			layoutParams = (RelativeLayout.LayoutParams) holder.bottomLine.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			holder.bottomLine.setLayoutParams(layoutParams);
		}else{
			layoutParams = (RelativeLayout.LayoutParams) holder.bottomLine.getLayoutParams();
			layoutParams.setMargins(10, 0, 0, 0);
			holder.bottomLine.setLayoutParams(layoutParams);
		}
		holder.cleanCacheItemTextView.setText(cleanCacheArray[position]);

		return convertView;
	}

	/**
	 * 缓存清理的ViewHolder
	 * 
	 */
	private static class ViewHolder {
		private TextView cleanCacheItemTextView;
		// 分割线
		private View topLine;
		private View bottomLine;
	}

}
