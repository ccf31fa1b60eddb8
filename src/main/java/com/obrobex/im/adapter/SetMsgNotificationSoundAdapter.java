/*
 * Lists notification sound names supplied by the caller and marks the currently selected one with
 * a check image. Each getView call reads two stored settings: whether sound alerts are on, and the
 * selected sound as a 1-based number. When sound is off every row is hidden; otherwise dividers
 * follow the first and last row rules and the check shows on the matching position.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;

/**
 * 消息提醒声音选择的Adapter
 *
 */
public class SetMsgNotificationSoundAdapter extends BaseAdapter {

	// 声音类型
	private String [] soundType;

	public SetMsgNotificationSoundAdapter(String [] soundType) {
		// 初始化
		this.soundType = soundType;
	}

	/**
	 * 清空列表数据
	 */
	public void cleanChatAdapterData() {
		for (int i = 0; i < soundType.length; i++) {
			soundType[i] = null;
		}
		soundType = null;
	}

	@Override
	public int getCount() {
		return soundType.length;
	}

	@Override
	public Object getItem(int position) {
		return soundType[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused, so reading the tag
		// back below always returns the holder built just above.
		View view = LZImApplication.getLayoutInflater().inflate(R.layout.set_msg_notification_sound_item, null);
		MsgNotificationSoundItemView msgNotificationSoundItemView = new MsgNotificationSoundItemView();
		msgNotificationSoundItemView.topLine = view.findViewById(R.id.set_msg_notification_sounditem_line_top);
		msgNotificationSoundItemView.bottomLine = view.findViewById(R.id.set_msg_notification_sounditem_line_bottom);
		msgNotificationSoundItemView.soundType = (TextView) view.findViewById(R.id.set_msg_notification_sounditem_type);
		msgNotificationSoundItemView.soundCheck = (ImageView) view.findViewById(R.id.set_msg_notification_sounditem_check);
		view.setTag(msgNotificationSoundItemView);

		MsgNotificationSoundItemView holder =
				(MsgNotificationSoundItemView) view.getTag();

		//判断一下是否开启声音提醒
		if (!LZImApplication.getInstance().getSpUtil().getMsgNotificationIsOpenSound()) {
			view.setVisibility(View.GONE);
		}else {
			view.setVisibility(View.VISIBLE);
			//设置顶部横线是否显示
			if (position == 0) {
				holder.topLine.setVisibility(View.VISIBLE);
			} else {
				holder.topLine.setVisibility(View.GONE);
			}
			//设置底部线条的边距
			RelativeLayout.LayoutParams layoutParams;
			if (position == soundType.length-1) {
				layoutParams = (RelativeLayout.LayoutParams) holder.bottomLine.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, 0);
				holder.bottomLine.setLayoutParams(layoutParams);
			}else{
				layoutParams = (RelativeLayout.LayoutParams) holder.bottomLine.getLayoutParams();
				layoutParams.setMargins(10, 0, 0, 0);
				holder.bottomLine.setLayoutParams(layoutParams);
			}

			//设置前面是否显示选中的对号
			if ((LZImApplication.getInstance().getSpUtil().getMsgNotificationSoundName() - 1) == position) {

				holder.soundCheck.setVisibility(View.VISIBLE);
			}else {
				holder.soundCheck.setVisibility(View.GONE);
			}

			holder.soundType.setText(soundType[position]);

		}

		return view;
	}

	/**
	 * 提醒声音Item
	 *
	 */
	public static class MsgNotificationSoundItemView{

		/** 分割线 */
		View topLine;
		View bottomLine;

		//声音类型
		public TextView soundType;
		//对号
		public ImageView soundCheck;
	}

}
