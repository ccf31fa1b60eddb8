/*
 * Grid adapter that pairs each name in the given array with the icon at the same index in a fixed
 * three-entry table, reusing a cell view when the grid hands one back.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;

/**
 * 聊天界面"更多功能"网格：图片、拍照、文件，图标与名称按位置一一对应
 */
public class ChatFunctionAdapter extends BaseAdapter {

	/**
	 * functionNames must have at most three entries, in this same order, because getView uses the
	 * same position to index both arrays.
	 */
	private static final int[] FUNCTION_ICONS = { R.drawable.morefunction_image, R.drawable.morefunction_takephoto,
			R.drawable.morefunction_file };
	private String[] functionNames;

	public ChatFunctionAdapter(String[] functionNames) {
		this.functionNames = functionNames;
	}

	@Override
	public int getCount() {
		return functionNames.length;
	}

	@Override
	public Object getItem(int position) {
		return functionNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with the parent for layout parameters but not attached to it; a recycled
			// view only gets its icon and text replaced.
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.function_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.iv_function_icon)).setImageResource(FUNCTION_ICONS[position]);
		((TextView) convertView.findViewById(R.id.tv_function_name)).setText(functionNames[position]);
		return convertView;
	}
}
