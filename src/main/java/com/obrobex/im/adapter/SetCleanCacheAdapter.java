/*
 * Shows a fixed list of fifteen cache-deletion labels, one text row per label. getView reuses
 * recycled rows through a ViewHolder kept as the view's tag, shows the top divider only on the
 * first row and insets each bottom divider except the last. getCount, getItem and getView all read
 * the array field, so cleanChatAdapterData must only run once the list no longer asks for rows.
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
 * 缓存清理的Adapter
 */
public class SetCleanCacheAdapter extends BaseAdapter {

	private String[] cleanCacheArray = {"删除全部",
            "删除最近联系人", 
            "删除所有聊天记录",
            "删除组织机构数据",
            "删除组织机构数据的MD5",
            "删除所有用户列表",
            "删除用户列表的MD5",
            "删除组织机构用户关系列表",
            "删除组织机构用户关系列表的MD5",
            "删除用户分组数据",
            "删除用户分组数据的MD5",
            "删除当前用户所有群组数据",
            "删除群组数据的MD5",
            "删除当前用户所有讨论组数据",
            "删除讨论组数据的MD5",
            };// 清除缓存

	public SetCleanCacheAdapter() {
		
	}
	
	/**
	 * 清空列表数据
	 */
	public void cleanChatAdapterData() {
		for (int i = 0; i < cleanCacheArray.length; i++) {
			// Clearing each slot and then the field drops every reference to the labels, leaving
			// the adapter with no data to report.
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
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// three child views are looked up once and cached in the tag; recycled rows skip those
		// lookups.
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
		// Both branches set the margin because a recycled row may still carry the margin from its
		// previous position; with fifteen labels, position 14 gets a zero left margin and
		// positions 0 to 13 a 10-pixel left inset.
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
