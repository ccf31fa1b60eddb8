/*
 * Backs a photo grid in which each cell shows a thumbnail loaded at 240 by 240 and a toggle that
 * marks the photo as chosen. Whether a photo counts as chosen is read from the application-wide
 * LZImApplication.mSelectedPhotoSparseArray by its path, so the adapter keeps no selection of its
 * own. One shared click listener enforces a cap of nine chosen photos, updates the cell's look and
 * reports each toggle to the registered OnItemClickListener. recycleMemory drops the photo list,
 * drawables and listeners and clears pending work on the LZAsyncTask handler, so the adapter
 * cannot be bound again after it.
 */
package com.obrobex.im.activity.control.choosefile;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.obrobex.im.R;
import com.obrobex.im.activity.control.choosefile.bean.PhotoModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.view.LZChoosePhotoImageView;
import com.obrobex.im.view.LZRecyclingToggleButton;

import java.util.ArrayList;

import loadimage.ImageLoader;

public class ChoosePhotoAdapter extends BaseAdapter {
	private ArrayList<PhotoModel> mPhotos;
	/**
	 * Shade drawn behind a chosen cell's toggle. The not-selected drawable is a ColorDrawable of
	 * color 0, which is fully transparent.
	 */
	private Drawable photoSelectedDrawable;
	private Drawable photoNotSelectedDrawable;

	public ChoosePhotoAdapter(ArrayList<PhotoModel> mPhotos) {
		this.mPhotos = mPhotos;
		Resources res = LZImApplication.getInstance().getApplicationContext()
				.getResources();
		photoSelectedDrawable = res.getDrawable(R.drawable.shadebg);
		photoNotSelectedDrawable = new ColorDrawable(0x0);

	}

	/**
	 * Swaps in the new list by reference and redraws. The click listener indexes whichever list is
	 * current.
	 */
	public void refreshPhotoData(ArrayList<PhotoModel> mPhotos) {
		this.mPhotos = mPhotos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Throws after recycleMemory, which sets the list to null.
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 资源清除
	 */
	public void recycleMemory() {

		if (mPhotos != null) {
			for (PhotoModel photoModel : mPhotos) {
				photoModel = null;
			}
			mPhotos = null;
		}
		if (photoSelectedDrawable != null) {
			photoSelectedDrawable.clearColorFilter();
			photoSelectedDrawable.setCallback(null);
			photoSelectedDrawable = null;
		}
		if (photoNotSelectedDrawable != null) {
			photoNotSelectedDrawable.clearColorFilter();
			photoNotSelectedDrawable.setCallback(null);
			photoNotSelectedDrawable = null;
		}
		if (mOnItemClickListener != null) {
			mOnItemClickListener = null;
		}
		if (onClickListener != null) {
			onClickListener = null;
		}

		// Passing null removes every pending callback and message on this static handler, not just
		// those queued for this grid.
		if (LZAsyncTask.sHandler != null) {
			LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		}

	}

	public static class ViewHolder {

		public LZChoosePhotoImageView mPic;
		public LZRecyclingToggleButton mToggleButton;
		public LZChoosePhotoImageView mToggleImageView;

		public LayoutParams imageParams;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoModel imageItem = (PhotoModel) this.getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.choosepicture_imageview, parent, false);
			holder = new ViewHolder();

			holder.mPic = (LZChoosePhotoImageView) convertView
					.findViewById(R.id.choosepicture_imageview_show);

			holder.mToggleButton = (LZRecyclingToggleButton) convertView
					.findViewById(R.id.choosepicture_imageview_button);
			holder.mToggleImageView = (LZChoosePhotoImageView) convertView
					.findViewById(R.id.choosepicture_imageview_bt_img);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both tags are rewritten on every bind. The click listener reads the toggle's position
		// tag to find the photo.
		holder.mPic.setTag(imageItem.path_file);
		holder.mToggleButton.setTag(position);
		// Only the path takes part in the lookup; the id argument does not.
		boolean isInSelected = isInSelected(imageItem.image_id,
				imageItem.path_file);
		holder.mToggleButton.setChecked(isInSelected);
		// One listener instance serves every cell and tells cells apart only by the position tag.
		holder.mToggleButton.setOnClickListener(onClickListener);

		// 设置选中背景
		if (isInSelected) {
			// Background and mark image are set in both branches, so a recycled cell does not keep
			// the previous photo's look.
			holder.mToggleButton.setChecked(true);
			holder.mToggleButton.setBackgroundDrawable(photoSelectedDrawable);
			holder.mToggleImageView.setVisibility(View.VISIBLE);
		} else {
			holder.mToggleButton.setChecked(false);
			holder.mToggleButton.setBackgroundDrawable(photoNotSelectedDrawable);
			holder.mToggleImageView.setVisibility(View.GONE);
		}

		// Requests the thumbnail at 240 by 240 into the cell's image view, with the default chat
		// image as placeholder.
		ImageLoader.getInstance().loadImage(imageItem.path_file, holder.mPic,
				240, 240, R.drawable.chat_images_default);

		return convertView;
	}

	/**
	 * 是否选中
	 */
	private boolean isInSelected(int imageID, String imagePath) {
		// A photo counts as selected when its path is found among the array's values; the keys are
		// not consulted.
		if (LZImApplication.mSelectedPhotoSparseArray.indexOfValue(imagePath) != -1) {
			return true;
		}
		return false;
	}

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v instanceof ToggleButton) {
				ToggleButton mTogBtn = (ToggleButton) v;
				// A toggle button flips its checked state before the click listener runs, so
				// isChecked below already gives the new state.
				final int pos = ((Integer) mTogBtn.getTag()).intValue();
				View root = (View) mTogBtn.getParent();
				ImageView toggleImg = (ImageView) root
						.findViewById(R.id.choosepicture_imageview_bt_img);
				// With nine or more photos chosen, a click on an unchosen one is undone. For
				// example, with nine chosen, tapping a tenth sets it back to unchecked and calls
				// onItemNotClick instead of onItemClick. Tapping one of the nine still goes
				// through, so it can be deselected.
				if (LZImApplication.mSelectedPhotoSparseArray.size() >= 9) {
					int i = LZImApplication.mSelectedPhotoSparseArray
							.indexOfValue(mPhotos.get(
									((Integer) mTogBtn.getTag()).intValue()).path_file);
					if (i == -1) {
						mTogBtn.setChecked(false);
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemNotClick();
						}
						return;
					}
				}
				if (mTogBtn.isChecked()) {
					mTogBtn.setBackgroundDrawable(photoSelectedDrawable);
					toggleImg.setVisibility(View.VISIBLE);
				} else {
					mTogBtn.setBackgroundDrawable(photoNotSelectedDrawable);
					toggleImg.setVisibility(View.GONE);
				}

				// The listener is told only while a list is present and the position still fits
				// it, which matters after refreshPhotoData swaps in a shorter list.
				if (mPhotos != null && mOnItemClickListener != null
						&& pos < mPhotos.size()) {
					mOnItemClickListener.onItemClick(mTogBtn, toggleImg, pos,
							mPhotos.get(pos).image_id,
							mPhotos.get(pos).path_file,
							mTogBtn.isChecked());
				}

			}

		}
	};
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		public void onItemNotClick();

		/**
		 * 选中某个图片
		 */
		public void onItemClick(ToggleButton togglebutton,
				ImageView toggleImg, int position, int photoID,
				String photoPath, boolean isChecked);
	}

	public void setOnItemClickListener(OnItemClickListener l) {

		this.mOnItemClickListener = l;
	}

}
