/*
 * Binds an array of File objects to list rows for picking files: directories get a folder icon and
 * no details, and plain files get an icon, size, modification date and a selection mark. The
 * array, the caller's list of selected files and the root flag are replaced together through
 * update, which then asks the list to redraw. getView reads all three on every bind, so a
 * selection change shows only after a redraw. Both scroll callbacks are empty.
 */
package com.obrobex.im.activity.control.choosefile;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.LZDateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ChooseFileAdapter extends BaseAdapter implements OnScrollListener {

	private static final String TAG = "FileExplorerAdapter";
	/**
	 * getView matches rows against this list with contains, so a file shows as selected when an
	 * equal File is in it. The reference is stored, not copied, so its owner's changes show on the
	 * next redraw.
	 */
	private ArrayList<File> mSelectedFiles;
	private File[] listFiles;

	/**
	 * When true, directory names are lowercased, and an entry with an empty name is shown with the
	 * root label string.
	 */
	private boolean isRoot = false;

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class FileHoldView {

		public TextView textViewName;
		public TextView textViewSize;
		public TextView textViewDate;
		public ImageView imageView;
		public LinearLayout file_list_item_view;
		public CheckBox cbSelectFile;
		public ImageView imgSelectFile;

	}

	/**
	 * The ListView argument is not stored. A null fileList gives an empty list through getCount.
	 */
	public ChooseFileAdapter(File[] fileList, ListView listViewTemp,
			ArrayList<File> mSelectedFilesTemp, boolean isRootActivity) {
		this.listFiles = fileList;
		this.mSelectedFiles = mSelectedFilesTemp;
		this.isRoot = isRootActivity;

	}

	public void update(File[] fileList, ArrayList<File> mSelectedFilesTemp,
			boolean isRootActivity) {
		this.listFiles = fileList;
		this.mSelectedFiles = mSelectedFilesTemp;
		this.isRoot = isRootActivity;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listFiles == null ? 0 : listFiles.length;
	}

	/**
	 * Returns the position itself, not the File, so callers must index the array they passed in.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileHoldView fileHoldView;
		// A row is inflated only when no recycled view is offered. Its holder is stored as the tag
		// so later binds reuse the looked-up views.
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.choosefile_list_item, null);
			fileHoldView = new FileHoldView();
			fileHoldView.file_list_item_view = (LinearLayout) convertView
					.findViewById(R.id.choosefile_list_item_view);
			fileHoldView.imageView = (ImageView) convertView
					.findViewById(R.id.choosefile_list_item_image);
			fileHoldView.textViewName = (TextView) convertView
					.findViewById(R.id.choosefile_list_item_image_name);
			fileHoldView.textViewSize = (TextView) convertView
					.findViewById(R.id.choosefile_list_item_image_size);
			fileHoldView.textViewDate = (TextView) convertView
					.findViewById(R.id.choosefile_list_item_image_date);
			fileHoldView.cbSelectFile = (CheckBox) convertView
					.findViewById(R.id.choosefile_list_item_cb);
			fileHoldView.imgSelectFile = (ImageView) convertView
					.findViewById(R.id.choosefile_list_item_cbImg);
			convertView.setTag(fileHoldView);
		} else {
			fileHoldView = (FileHoldView) convertView.getTag();
		}
		// 设定文件类型名称
		if (listFiles[position].isDirectory()
				&& !listFiles[position].getName().endsWith(".")) {
			// 设置图标
			fileHoldView.imageView.setImageResource(R.drawable.file_dir);
			// 设置名称
			if (!isRoot) {
				// Outside the root, the directory name is shown unchanged.
				fileHoldView.textViewName.setText(listFiles[position].getName());
			} else {
				// At the root, a name such as "SDCard" shows as "sdcard". An empty name, which
				// File.getName gives for a filesystem root, gets the fixed root label instead.
				String orgName = listFiles[position].getName().toLowerCase();

				if (orgName.equals("")) {
					fileHoldView.textViewName
							.setText(R.string.choosefile_root_name);
				} else {
					fileHoldView.textViewName.setText(orgName);
				}

			}
			// 设置依赖控件不可见
			fileHoldView.textViewSize.setVisibility(View.GONE);
			// Every detail view is hidden for directories, so a row recycled from a file does not
			// keep its size, date or mark.
			fileHoldView.textViewDate.setVisibility(View.GONE);
			fileHoldView.cbSelectFile.setVisibility(View.GONE);
			fileHoldView.imgSelectFile.setVisibility(View.GONE);

		} else {
			// Reached for files, and also for directories whose name ends with a dot, which then
			// get a size, a date and a selection mark like files.
			String fileName = listFiles[position].getName();
			String fileSize = FileUtil.getFileSize(listFiles[position]);
			String fileDate = LZDateUtil.date2Str(new Date(
					listFiles[position].lastModified()));

			// 设置图标
			FileUtil.setFileIcon(fileHoldView.imageView, fileName);
			// 设置依赖控件可见
			// 设置是否选中文件
			fileHoldView.imgSelectFile.setVisibility(View.VISIBLE);
			// The checkbox and the visible mark image are both set on each bind, because a
			// recycled row may carry the other state.
			if (mSelectedFiles.contains(listFiles[position])) {
				fileHoldView.cbSelectFile.setChecked(true);
				fileHoldView.imgSelectFile
						.setImageResource(R.drawable.cellblueselected);
			} else {
				fileHoldView.cbSelectFile.setChecked(false);
				fileHoldView.imgSelectFile
						.setImageResource(R.drawable.cellnotselected);
			}

			fileHoldView.textViewName.setText(fileName);
			// Size and date are made visible again because a row recycled from a directory had
			// them hidden.
			fileHoldView.textViewSize.setVisibility(View.VISIBLE);
			fileHoldView.textViewSize.setText(fileSize);
			fileHoldView.textViewDate.setVisibility(View.VISIBLE);
			fileHoldView.textViewDate.setText(fileDate);

		}

		return convertView;
	}

	public static Parcelable state;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
}
