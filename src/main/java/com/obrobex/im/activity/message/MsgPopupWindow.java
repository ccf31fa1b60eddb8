/*
 * Builds a full-screen popup over a dimmed backdrop that dismisses it when tapped, and offers two
 * actions. One starts ChoosePeopleActivity with an empty selection; the other, when the preference
 * allows, opens the QR scanner. Both actions launch their screen from the hosting activity, then
 * dismiss the popup and clear its background and content view, so the popup no longer references
 * its views once an item is picked.
 */
package com.obrobex.im.activity.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.activity.message.qrcode.CaptureActivity;
import com.obrobex.im.common.LZImApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgPopupWindow extends PopupWindow {
	private View msgPopupConentView;

	@SuppressLint("InflateParams")
	public MsgPopupWindow(final Activity context) {
		super();
		msgPopupConentView = LZImApplication.getLayoutInflater().inflate(
				R.layout.message_popupview, null);
		setContentView(msgPopupConentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);

		setFocusable(true);
		setOutsideTouchable(true);
		update();

		// An alpha of zero makes the popup's own background fully transparent; the visible dimming
		// comes from the layout's background below.
		final ColorDrawable dw = new ColorDrawable(0x00000000);
		// 实例化一个透明的ColorDrawable
		this.setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.message_popupview_style);

		RelativeLayout popupWindowBackGrounp = (RelativeLayout) msgPopupConentView
				.findViewById(R.id.message_popupview_background);
		// Alpha 50 out of 255 leaves that background at about a fifth of its opacity.
		popupWindowBackGrounp.getBackground().setAlpha(50);
		popupWindowBackGrounp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MsgPopupWindow.this.isShowing()) {
					MsgPopupWindow.this.dismiss();
				}
			}
		});

		LinearLayout re_chatroom = (LinearLayout) msgPopupConentView
				.findViewById(R.id.message_popupview_chatroom);
		LinearLayout re_scan = (LinearLayout) msgPopupConentView
				.findViewById(R.id.message_popupview_scan);
		re_chatroom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent choosePeopleIntent = new Intent(context,
						ChoosePeopleActivity.class);
				List<Map<String, Object>> selectedpeople = new ArrayList<Map<String, Object>>();
				// The list is empty; the pick result goes to the hosting activity's
				// onActivityResult with request code 1.
				choosePeopleIntent.putExtra("selectedpeople",
						(ArrayList<Map<String, Object>>) selectedpeople);
				context.startActivityForResult(choosePeopleIntent, 1);
				context.overridePendingTransition(
						R.anim.contact_activity_pust_in,
						R.anim.contact_activity_pust_out);
				// After dismissing, the drawable callback, background and content view are
				// cleared, so the popup stops holding references to its views and drawable.
				MsgPopupWindow.this.dismiss();
				dw.setCallback(null);
				MsgPopupWindow.this.setBackgroundDrawable(null);
				MsgPopupWindow.this.setContentView(null);
				msgPopupConentView = null;
			}
		});
		// The scan entry is wired only when the preference enables QR scanning; otherwise it is
		// hidden.
		if (LZImApplication.getInstance().getSpUtil().getOpenScanQrCode()) {
			re_scan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CaptureActivity.class);
					// Passes "0" as needResult and uses startActivity, so no result comes back to
					// the host.
					intent.putExtra("needResult", "0");
					context.startActivity(intent);
					MsgPopupWindow.this.dismiss();
					dw.setCallback(null);
					MsgPopupWindow.this.setBackgroundDrawable(null);
					MsgPopupWindow.this.setContentView(null);
					msgPopupConentView = null;
				}
			});
		} else {
			re_scan.setVisibility(View.GONE);
		}

	}

	/**
	 * 显示popupWindow
	 * 
	 * @param parent
	 */
	public void showPopupWindow(View parent, int x, int y) {
		// Works as a toggle: a call while the popup is showing dismisses it instead; x and y are
		// offsets from the anchor's bottom-left corner.
		if (!this.isShowing()) {
			// 以下拉方式显示popupwindow
			showAsDropDown(parent, x, y);
		} else {
			this.dismiss();
		}
	}

}
