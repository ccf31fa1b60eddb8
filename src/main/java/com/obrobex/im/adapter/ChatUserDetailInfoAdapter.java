/*
 * Shows a fixed array of strings as a plain list, one text per row. Divider lines are styled by
 * position: only the first row shows a top line, and the last row's bottom line runs full width
 * while the other rows' lines are indented.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;

public class ChatUserDetailInfoAdapter extends BaseAdapter{
	
	private String[] chatUserDetailInfoItems;
	
	public ChatUserDetailInfoAdapter(String[] chatUserDetailInfoItems) {
		super();
		this.chatUserDetailInfoItems = chatUserDetailInfoItems;
	}
	
	/**
	 * Nulls each entry of the caller's array as well as dropping this reference. getCount reads
	 * the field, so the adapter can't be drawn after this call.
	 */
	public void cleanAdapterData(){
		for (int i =0;i<chatUserDetailInfoItems.length;i++){
			chatUserDetailInfoItems[i] = null;
		}
		chatUserDetailInfoItems = null;
	}

	@Override
	public int getCount() {
		return chatUserDetailInfoItems.length;
	}

	@Override
	public Object getItem(int position) {
		return chatUserDetailInfoItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatUserDetailInfoHoldView holdView;
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.chat_user_detailinfo_item, null);
			holdView = new ChatUserDetailInfoHoldView();
			holdView.chat_user_detailinfo_line_top = convertView.findViewById(R.id.chat_user_detailinfo_line_top);
			holdView.chat_user_detailinfo__line_bottom = convertView.findViewById(R.id.chat_user_detailinfo__line_bottom);
			holdView.chat_user_detailinfo_item = (TextView) convertView.findViewById(R.id.chat_user_detailinfo_item);				
			convertView.setTag(holdView);
		}else{
			holdView = (ChatUserDetailInfoHoldView) convertView.getTag();
		}
		
		// Both branches set visibility because rows are recycled; without the else, a reused first
		// row would keep its top line.
		if(position==0){
			holdView.chat_user_detailinfo_line_top.setVisibility(View.VISIBLE);
		}else{
			holdView.chat_user_detailinfo_line_top.setVisibility(View.GONE);
		}
		// A left margin of 10 px indents the dividers between rows. A margin of 0 on the last row
		// lets the closing line span the whole width.
		if(position==chatUserDetailInfoItems.length - 1){	
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holdView.chat_user_detailinfo__line_bottom.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			holdView.chat_user_detailinfo__line_bottom.setLayoutParams(layoutParams);
		}else{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holdView.chat_user_detailinfo__line_bottom.getLayoutParams();
			layoutParams.setMargins(10, 0, 0, 0);
			holdView.chat_user_detailinfo__line_bottom.setLayoutParams(layoutParams);
		}
		
		// The item is the array's String itself, so toString returns it unchanged.
		holdView.chat_user_detailinfo_item.setText(getItem(position).toString());

		return convertView;
	}
	
    private static class ChatUserDetailInfoHoldView{
		private View chat_user_detailinfo_line_top;
		private View chat_user_detailinfo__line_bottom;
		private TextView chat_user_detailinfo_item;
	}

}
