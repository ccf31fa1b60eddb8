/*
 * Binds each PublicGroupFileModel in a LinkedList to a publicgroup_file_loading_item row showing a
 * file icon or local image preview, the name, a formatted size, the upload time and one operate
 * button whose look depends on the model's upload status. getView reuses inflated rows through a
 * HoldView kept in the view tag, so every bind must set again any state that differs between
 * statuses. Clicks on the operate button go to the listener set through
 * setPublicGroupFileLoadBtClickListener, together with the row's model and position. If no
 * listener is set, clicks are dropped. setPublicGroupFileModels swaps the list and refreshes the
 * list view.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZPixelUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

public class PublicGroupFileLoadingAdapter extends BaseAdapter {

	/**
	 * 初始化该适配器数据源
	 */
	private Context context;
	private LinkedList<PublicGroupFileModel> publicGroupFileModels;
	private LayoutInflater layoutInflater;

	public PublicGroupFileLoadingAdapter(Context context,
			LinkedList<PublicGroupFileModel> publicGroupFileModels) {
		this.context = context;
		this.publicGroupFileModels = publicGroupFileModels;
		// The inflater is fetched once from the constructor's context and reused for every new
		// row.
		layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return publicGroupFileModels.size();
	}
	
	/**
	 * Returns the adapter's own list reference, so edits made through it appear only after
	 * notifyDataSetChanged is called.
	 */
	public LinkedList<PublicGroupFileModel> getPublicGroupFileModels() {
		return publicGroupFileModels;
	}

	@Override
	public Object getItem(int position) {
		return publicGroupFileModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// IDs follow the position, not the item, so an item's ID changes when items before it are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PublicGroupFileModel publicGroupFileModel = (PublicGroupFileModel) getItem(position);
		HoldView holdView = null;
		// Only the first use of a row inflates the layout and looks up its child views; later
		// binds reuse the HoldView stored in the tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.publicgroup_file_loading_item, null);
			holdView = new HoldView(convertView);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		String filePathClient = publicGroupFileModel.getFilePathClient();
		String fileName = publicGroupFileModel.getFileName();
		int downLoadStatus = publicGroupFileModel.getUploadStatus();
		if (FileUtil.checkFileIsImage(fileName)) {
			if (downLoadStatus == 1) {
				ImageLoader.getInstance().displayImage("file://" + filePathClient, holdView.publicgroup_file_loading_icon, 
						LZImApplication.getInstance().getOptionChatImage());
			} else {
				// A recycled row may still have a preview load pending from an earlier item;
				// cancelling it stops that load from later replacing the icon set next.
				ImageLoader.getInstance().cancelDisplayTask(holdView.publicgroup_file_loading_icon);
				FileUtil.setFileIcon(holdView.publicgroup_file_loading_icon,
						fileName);
			}
		} else {
			FileUtil.setFileIcon(holdView.publicgroup_file_loading_icon,
					fileName);
		}
		holdView.publicgroup_file_loading_name.setText(publicGroupFileModel.getFileName());
		// getFileSize is a string that must parse as a decimal long, otherwise Long.parseLong
		// throws NumberFormatException and the bind fails.
		holdView.publicgroup_file_loading_size.setText(FileUtil.changeLongToFileSize(Long.parseLong(publicGroupFileModel.getFileSize())));
		holdView.publicgroup_file_loading_time.setText(LZDateUtil.date2Str(publicGroupFileModel.getUploadTime()));
		// Each visible case sets text, background and layout params again because the button may
		// come from a recycled row. Status 2 shows the chat_send_fail image with no text and a 10
		// dp right margin, 3 and 0 show the continue and pause strings on download_bt_bj with no
		// margin, and any other value hides the button.
		switch (downLoadStatus) {
		case 2:
			holdView.publicgroup_file_loading_operate_btn.setVisibility(View.VISIBLE);
			holdView.publicgroup_file_loading_operate_btn.setText("");
			Drawable dLoadFail = context.getResources().getDrawable(R.drawable.chat_send_fail);
			holdView.publicgroup_file_loading_operate_btn.setBackgroundDrawable(dLoadFail);
			LinearLayout.LayoutParams marginFail=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			marginFail.gravity = Gravity.CENTER_VERTICAL;
			marginFail.setMargins(0, 0, LZPixelUtil.dp2px(10), 0);
			holdView.publicgroup_file_loading_operate_btn.setLayoutParams(marginFail);
			break;
		case 3:
			holdView.publicgroup_file_loading_operate_btn.setVisibility(View.VISIBLE);
			holdView.publicgroup_file_loading_operate_btn.setText(R.string.contact_chatinfo_publicgroup_files_loading_continue);
			Drawable dPause = context.getResources().getDrawable(R.drawable.download_bt_bj);
			holdView.publicgroup_file_loading_operate_btn.setBackgroundDrawable(dPause);
			LinearLayout.LayoutParams marginPause=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			marginPause.gravity = Gravity.CENTER_VERTICAL;
			marginPause.setMargins(0, 0, 0, 0);
			holdView.publicgroup_file_loading_operate_btn.setLayoutParams(marginPause);
			break;
		case 0:
			holdView.publicgroup_file_loading_operate_btn.setVisibility(View.VISIBLE);
			holdView.publicgroup_file_loading_operate_btn.setText(R.string.contact_chatinfo_publicgroup_files_loading_pause);
			Drawable dLoading = context.getResources().getDrawable(R.drawable.download_bt_bj);
			holdView.publicgroup_file_loading_operate_btn.setBackgroundDrawable(dLoading);
			LinearLayout.LayoutParams marginLoading=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			marginLoading.gravity = Gravity.CENTER_VERTICAL;
			marginLoading.setMargins(0, 0, 0, 0);
			holdView.publicgroup_file_loading_operate_btn.setLayoutParams(marginLoading);
			break;
		default:
			holdView.publicgroup_file_loading_operate_btn.setVisibility(View.GONE);
			break;
		}
		// A new listener is set on every bind so that the click reports this row's model and
		// position, not those of the item the view was first built for.
		holdView.publicgroup_file_loading_operate_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (groupFileLoadBtClickListener!=null) {
					groupFileLoadBtClickListener.onGroupFileLoadItemBtClick(publicGroupFileModel, position);
				}
			}
		});
		return convertView;
	}

	/**
	 * 元素对象
	 */
	private static class HoldView {
		/**
		 * Child views are looked up once per inflated row and cached in the row's tag.
		 */
		ImageView publicgroup_file_loading_icon;
		TextView publicgroup_file_loading_name;
		TextView publicgroup_file_loading_size;
		TextView publicgroup_file_loading_time;
		Button publicgroup_file_loading_operate_btn;
		Button publicgroup_file_loading_item_del;
		public HoldView(View v) {
			publicgroup_file_loading_icon = (ImageView) v
					.findViewById(R.id.publicgroup_file_loading_icon);
			publicgroup_file_loading_name = (TextView) v
					.findViewById(R.id.publicgroup_file_loading_name);
			publicgroup_file_loading_size = (TextView) v
					.findViewById(R.id.publicgroup_file_loading_size);
			publicgroup_file_loading_time = (TextView) v
					.findViewById(R.id.publicgroup_file_loading_time);
			publicgroup_file_loading_operate_btn = (Button) v
					.findViewById(R.id.publicgroup_file_loading_operate_btn);
			publicgroup_file_loading_item_del = (Button) v
					.findViewById(R.id.publicgroup_file_loading_item_del);
			
		}

	}
	/**
	 * Replaces the list reference, not its contents, then asks the list view to redraw.
	 */
	public void setPublicGroupFileModels(LinkedList<PublicGroupFileModel> publicGroupFileModels) {
		this.publicGroupFileModels = publicGroupFileModels;
		notifyDataSetChanged();
	}
	
	/**
	 * Receives operate-button clicks; it stays null until set, and while null, clicks do nothing.
	 */
	private PublicGroupFileLoadBtClickListener groupFileLoadBtClickListener;
	
	public void setPublicGroupFileLoadBtClickListener(PublicGroupFileLoadBtClickListener l) {
		groupFileLoadBtClickListener=l;
	}

	public   interface PublicGroupFileLoadBtClickListener {
		public void onGroupFileLoadItemBtClick(PublicGroupFileModel publicGroupFileModel,int position);
	}
}
