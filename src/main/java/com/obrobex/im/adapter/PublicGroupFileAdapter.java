/*
 * Binds public-group file entries to list rows. Each row can have a group header, and shows an
 * icon, the file name, size, uploader, upload time and one action button. The icon is a thumbnail
 * loaded from the local path only for image files already downloaded; any other file gets a type
 * icon. The button's label, background and margins follow the download status, from 0 to 4.
 * Tapping the button forwards the row view, the model and the position to the registered listener.
 * The list is held by reference. cleanAdapterData empties and drops it, so
 * setPublicGroupFileModels must be called before the list is laid out again.
 */
package com.obrobex.im.adapter;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZPixelUtil;

import java.util.LinkedList;

import loadimage.ImageLoader;

public class PublicGroupFileAdapter extends BaseAdapter{

	/**
	 * This is the caller's list, not a copy, so clearing it here also clears it for the caller.
	 */
	private LinkedList<PublicGroupFileModel> publicGroupFileModels;

	@SuppressWarnings("unused")
	private String showType;
	private PublicGroupFileBtClickListener groupFileBtClickListener;
	/**
	 * This is the thumbnail size in pixels, used as both width and height.
	 */
	private int groupFileImageSize;

	/**
	 * 构造函数
	 * 
	 * @param publicGroupFileModels
	 * @param showType
	 */
	public PublicGroupFileAdapter(
			LinkedList<PublicGroupFileModel> publicGroupFileModels,
			String showType) {
		this.publicGroupFileModels = publicGroupFileModels;
		this.showType = showType;
		// getDimension returns pixels as a float and the cast truncates, so 47.9 becomes 47.
		this.groupFileImageSize = (int) LZImApplication
				.getInstance()
				.getResources()
				.getDimension(
						R.dimen.public_groupFile_listview_item_fileicon_size);
	}

	/**
	 * The list is cleared first, so the caller's shared list is emptied even though this adapter
	 * then drops its reference.
	 */
	public void cleanAdapterData() {
		publicGroupFileModels.clear();
		publicGroupFileModels = null;
	}

	@Override
	public int getCount() {
		return publicGroupFileModels.size();
	}

	@Override
	public Object getItem(int position) {
		return publicGroupFileModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PublicGroupFileModel publicGroupFileModel = (PublicGroupFileModel) getItem(position);

		HoldView holdView = null;
		// The holder stored in the tag is reused, so view lookups happen only when a row is first
		// inflated.
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.publicgroup_file_item, null);
			holdView = new HoldView(convertView);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}

		// The progress bar is hidden on every bind; only status 4 shows it again.
		holdView.publicgroup_progressbar.setVisibility(View.GONE);

		// 加载文件列表数据.显示文件标题类型区域
		if (publicGroupFileModel.getIsShowHeaderTitle()) {
			// 显示文件归属类型区域
			holdView.publicgroup_file_title_layout.setVisibility(View.VISIBLE);
			holdView.publicgroup_file_title_type.setText(publicGroupFileModel
					.getHeaderTitle());
		} else {
			holdView.publicgroup_file_title_layout.setVisibility(View.GONE);
		}

		// 设置文件图标。1.更新文件下载状态
		int downLoadStatus = publicGroupFileModel.getDownLoadStatus(); // 文件下载状态
		String fileName = publicGroupFileModel.getFileName(); // 文件名称
		// A thumbnail is loaded only when the name marks an image and the status is 1, meaning
		// downloaded. It uses the client file path and the default chat image as placeholder.
		// Every other case gets the standard type icon.
		if (FileUtil.checkFileIsImage(fileName) && downLoadStatus == 1) {
			if (downLoadStatus == 1) {
				String filePath = publicGroupFileModel.getFilePathClient(); // 获取文件路径
				ImageLoader.getInstance().loadImage(filePath,
						holdView.publicgroup_file_icon, this.groupFileImageSize,
						this.groupFileImageSize, R.drawable.chat_images_default);
			}

		} else {
			FileUtil.setFileIcon(holdView.publicgroup_file_icon, fileName); // 设置标准文件图标
		}

		// 设置文件显示信息.2.1 设置文件名称
		holdView.publicgroup_file_name.setEms(fileName.length());
		holdView.publicgroup_file_name.setText(fileName);

		// The size is stored as a string and parsed as a long. A non-numeric value throws
		// NumberFormatException.
		holdView.publicgroup_file_size.setText(FileUtil
				.changeLongToFileSize(Long.parseLong(publicGroupFileModel
						.getFileSize())));
		// Every file model needs a non-null owner model here.
		holdView.publicgroup_file_from.setText(publicGroupFileModel
				.getFileOwnerModel().getShowUserName());
		holdView.publicgroup_file_time.setText(LZDateUtil
				.date2Str(publicGroupFileModel.getUploadTime()));

		// 加载状态按钮，按文件的下载状态显示.(0未下载；1下载成功；2下载失败；3下载暂停；4正在下载；)
		switch (downLoadStatus) {
		// Not downloaded: the button offers download, with zero margins.
		case 0:
			holdView.publicgroup_operate_btn
					.setText(R.string.contact_chatinfo_publicgroup_files_download);
			Drawable dDown = holdView.publicgroup_operate_btn.getContext()
					.getResources()
					.getDrawable(R.drawable.download_bt_bj);
			holdView.publicgroup_operate_btn.setBackgroundDrawable(dDown);

			LinearLayout.LayoutParams marginDown = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			marginDown.gravity = Gravity.CENTER_VERTICAL;
			marginDown.setMargins(0, 0, 0, 0);
			holdView.publicgroup_operate_btn.setLayoutParams(marginDown);
			break;
		// Downloaded: the same button style, now labelled open.
		case 1:
			holdView.publicgroup_operate_btn
					.setText(R.string.contact_chatinfo_publicgroup_files_open);
			Drawable dLoadSuccess = holdView.publicgroup_operate_btn
					.getContext().getResources()
					.getDrawable(R.drawable.download_bt_bj);
			holdView.publicgroup_operate_btn.setBackgroundDrawable(dLoadSuccess);

			LinearLayout.LayoutParams marginSuccess = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			marginSuccess.gravity = Gravity.CENTER_VERTICAL;
			marginSuccess.setMargins(0, 0, 0, 0);
			holdView.publicgroup_operate_btn.setLayoutParams(marginSuccess);
			break;
		// Failed: the button has no text, shows the failure icon, and gets 10dp side margins.
		// Every other case sets the margins back to zero, so a recycled row does not keep this
		// spacing.
		case 2:
			holdView.publicgroup_operate_btn.setText("");
			Drawable dLoadFail = holdView.publicgroup_operate_btn.getContext()
					.getResources()
					.getDrawable(R.drawable.chat_send_fail);
			holdView.publicgroup_operate_btn.setBackgroundDrawable(dLoadFail);

			LinearLayout.LayoutParams marginFail = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			marginFail.gravity = Gravity.CENTER_VERTICAL;
			marginFail.setMargins(LZPixelUtil.dp2px(10.0F), 0, LZPixelUtil.dp2px(10.0F), 0);
			holdView.publicgroup_operate_btn.setLayoutParams(marginFail);
			break;
		// Paused: the label offers to continue the download.
		case 3:
			holdView.publicgroup_operate_btn
					.setText(R.string.contact_chatinfo_publicgroup_files_loading_continue);
			Drawable dContinue = holdView.publicgroup_operate_btn.getContext()
					.getResources()
					.getDrawable(R.drawable.download_bt_bj);
			holdView.publicgroup_operate_btn.setBackgroundDrawable(dContinue);

			LinearLayout.LayoutParams marginContinue = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			marginContinue.gravity = Gravity.CENTER_VERTICAL;
			marginContinue.setMargins(0, 0, 0, 0);
			holdView.publicgroup_operate_btn.setLayoutParams(marginContinue);
			break;
		// Downloading: the progress bar is shown and the label offers to pause.
		case 4:
			holdView.publicgroup_progressbar.setVisibility(View.VISIBLE);
			holdView.publicgroup_operate_btn
					.setText(R.string.contact_chatinfo_publicgroup_files_loading_pause);
			Drawable dPause = holdView.publicgroup_operate_btn.getContext()
					.getResources().getDrawable(R.drawable.download_bt_bj);
			holdView.publicgroup_operate_btn.setBackgroundDrawable(dPause);

			LinearLayout.LayoutParams marginPause = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			marginPause.gravity = Gravity.CENTER_VERTICAL;
			marginPause.setMargins(0, 0, 0, 0);
			holdView.publicgroup_operate_btn.setLayoutParams(marginPause);
			break;
		}

		final View finalConvertView = convertView;
		final PublicGroupFileModel finalPublicGroupFileModel = publicGroupFileModel;
		// A new handler is attached on every bind, so a recycled row reports its current model and
		// position. A tap does nothing while no listener is set.
		holdView.publicgroup_operate_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (groupFileBtClickListener != null) {
					groupFileBtClickListener.onGroupFileItemBtClick(
							finalConvertView, finalPublicGroupFileModel,
							position);
				}
			}
		});

		return convertView;
	}

	/**
	 * 设置文件列表并刷新
	 * 
	 * @param publicGroupFileModels
	 */
	public void setPublicGroupFileModels(
			LinkedList<PublicGroupFileModel> publicGroupFileModels) {
		// The new list is kept by reference, then the list view is told to rebind.
		this.publicGroupFileModels = publicGroupFileModels;
		this.notifyDataSetChanged();
	}

	/**
	 * This returns the live list, so changes to it show only after notifyDataSetChanged.
	 */
	public LinkedList<PublicGroupFileModel> getPublicGroupFileModels() {
		return this.publicGroupFileModels;
	}

	public static interface PublicGroupFileBtClickListener {
		public void onGroupFileItemBtClick(View v,
				PublicGroupFileModel publicGroupFileModel, int position);
	}

	public void setPublicGroupFileBtClickListener(
			PublicGroupFileBtClickListener l) {
		this.groupFileBtClickListener = l;
	}

	private static class HoldView {

		/** 文件标题区域 **/
		LinearLayout publicgroup_file_title_layout;
		/** 文件分组标题 **/
		TextView publicgroup_file_title_type;

		/** 文件的类型图标， 如.jpg,.doc **/
		ImageView publicgroup_file_icon;
		/** 文件名称 **/
		TextView publicgroup_file_name;
		/** 文件大小 **/
		TextView publicgroup_file_size;
		/** 文件上传者 **/
		TextView publicgroup_file_from;
		/** 文件上传时间 **/
		TextView publicgroup_file_time;

		/** 0未下载(下载); 1下载成功(打开); 2下载失败; 3下载暂停(继续下载); 4正在下载(暂停); **/
		Button publicgroup_operate_btn;

		/** 进度条 **/
		ProgressBar publicgroup_progressbar;

		/**
		 * Finds every child view once, when a row is inflated.
		 */
		public HoldView(View view) {
			/** 文件标题区域 **/
			publicgroup_file_title_layout = (LinearLayout) view
					.findViewById(R.id.publicgroup_file_title_layout);
			/** 文件分组标题 **/
			publicgroup_file_title_type = (TextView) view
					.findViewById(R.id.publicgroup_file_title_name);

			/** 文件的类型图标， 如.jpg,.doc **/
			publicgroup_file_icon = (ImageView) view
					.findViewById(R.id.publicgroup_file_icon);
			/** 文件名称 **/
			publicgroup_file_name = (TextView) view
					.findViewById(R.id.publicgroup_file_name);
			/** 文件大小 **/
			publicgroup_file_size = (TextView) view
					.findViewById(R.id.publicgroup_file_size);
			/** 文件上传者 **/
			publicgroup_file_from = (TextView) view
					.findViewById(R.id.publicgroup_file_from);
			/** 文件上传时间 **/
			publicgroup_file_time = (TextView) view
					.findViewById(R.id.publicgroup_file_time);

			/** 0未下载(下载); 1下载成功(打开); 2下载失败; 3下载暂停(继续下载); 4正在下载(暂停); **/
			publicgroup_operate_btn = (Button) view
					.findViewById(R.id.publicgroup_operate_btn);

			/** 进度条 **/
			publicgroup_progressbar = (ProgressBar) view
					.findViewById(R.id.publicgroup_progressbar);
		}
	}

}
