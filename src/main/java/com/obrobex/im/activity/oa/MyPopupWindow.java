/*
 * Shows a full-screen, transparent upload chooser that displays only the options the caller allows
 * and reports the user's pick to a listener as that option's display text. The constructor
 * inflates the layout, hides the disallowed options and routes every click to onClick. onClick
 * calls confirm and then closes the window, and a tap on the dimmed background counts as cancel.
 * showPopupWindow toggles the window: it opens below the given view, or closes if it is already
 * showing.
 */
package com.obrobex.im.activity.oa;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.obrobex.im.R;

/**
 *
 * @ClassName: MyPopupWindow
 * @Modify: 上传选择提示框
 *
 */
public class MyPopupWindow extends PopupWindow implements View.OnClickListener {
	private Context context;
	private View contextView = null;
	/**
	 * Receives one confirm call per click; it must be non-null because onClick calls it without a
	 * check.
	 */
	private OnPopupWindowItemListener onPopupWindowItemListener;
	private RelativeLayout layoutPopupWindow;

	public interface OnPopupWindowItemListener {
		void confirm(String tipText);
	}

	/**
	 * allowUploadType is matched by substring, so its characters act as flags: "1" keeps the
	 * photograph option, "2" the image option and "3" the file option. For example, "13" hides
	 * only the image option, and a null value throws.
	 */
	public MyPopupWindow(Context context, String allowUploadType,
			OnPopupWindowItemListener onPopupWindowItemListener) {
		this.context = context;
		this.onPopupWindowItemListener = onPopupWindowItemListener;

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contextView = layoutInflater.inflate(R.layout.oa_upload_popupwindow,
				null);

		RadioButton uploadImage = (RadioButton) contextView
				.findViewById(R.id.popupwindow_upload_image);
		RadioButton uploadFile = (RadioButton) contextView
				.findViewById(R.id.popupwindow_upload_file);
		RadioButton uploadPhotoGraph = (RadioButton) contextView
				.findViewById(R.id.popupwindow_upload_photograph);
		RadioButton uploadCancel = (RadioButton) contextView
				.findViewById(R.id.popupwindow_cancel);
		layoutPopupWindow = (RelativeLayout) contextView
				.findViewById(R.id.layout_popupwindow);

		this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

		this.setContentView(contextView);

		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();

		// The window background is fully transparent; the visible dimming comes from the layout's
		// own background, set below to alpha 90 out of 255.
		ColorDrawable cd = new ColorDrawable(0);
		this.setBackgroundDrawable(cd);
		this.setAnimationStyle(R.style.uploadPopupWindowAnim);

		layoutPopupWindow.getBackground().setAlpha(90);

		if (allowUploadType.indexOf("1") == -1) {
			uploadPhotoGraph.setVisibility(View.GONE);
		}
		if (allowUploadType.indexOf("2") == -1) {
			uploadImage.setVisibility(View.GONE);
		}
		if (allowUploadType.indexOf("3") == -1) {
			uploadFile.setVisibility(View.GONE);
		}

		// Hides the radio circle so each option looks like a plain button.
		uploadImage.setButtonDrawable(android.R.color.transparent);
		uploadFile.setButtonDrawable(android.R.color.transparent);
		uploadPhotoGraph.setButtonDrawable(android.R.color.transparent);
		uploadCancel.setButtonDrawable(android.R.color.transparent);

		uploadImage.setOnClickListener(this);
		uploadFile.setOnClickListener(this);
		uploadPhotoGraph.setOnClickListener(this);
		uploadCancel.setOnClickListener(this);
		// The root layout also gets the listener, so a tap outside the option buttons is handled
		// as cancel in onClick.
		layoutPopupWindow.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each option passes its localized label to confirm before dismissing, so the listener
		// tells the picks apart by comparing with the same string resources.
		switch (v.getId()) {
		case R.id.popupwindow_upload_image:
			onPopupWindowItemListener.confirm(context
					.getString(R.string.oa_upload_image));
			dismiss();
			break;
		case R.id.popupwindow_upload_file:
			onPopupWindowItemListener.confirm(context
					.getString(R.string.oa_upload_file));
			dismiss();
			break;
		case R.id.popupwindow_upload_photograph:
			onPopupWindowItemListener.confirm(context
					.getString(R.string.oa_upload_photograph));
			dismiss();
			break;
		case R.id.layout_popupwindow:
		case R.id.popupwindow_cancel:
			onPopupWindowItemListener.confirm(context
					.getString(R.string.public_cancel));
			// Cancel can arrive after the window has already closed, so it is dismissed only if it
			// is still showing.
			if (isShowing()) {
				dismiss();
			}
			break;
		default:
			// Any other clicked view reports ELSE and leaves the window open.
			onPopupWindowItemListener.confirm("ELSE");
			break;
		}
	}

	public void showPopupWindow(View view) {
		if (!this.isShowing()) {
			this.showAsDropDown(view);
		} else {
			this.dismiss();
		}
	}
}
