/*
 * Builds progress dialogs from one layout and one style that differ only in their text. The login,
 * progress and refresh dialogs all show the please-wait text, and the choose dialog shows the
 * file-operation text. Each call returns a new dialog that has not yet been shown.
 */
package com.obrobex.im.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obrobex.im.R;

/**
 * 等待对话框：转圈的进度条和一行文字（R.id.dialogText），根布局为 R.id.dialogRoot。
 * 都不能用返回键取消，需要时由调用者 setCancelable(true)
 */
public class DialogUtil {

	/** 登录、加载数据时的等待框 */
	public static Dialog getLoginDialog(Context context) {
		return createProgressDialog(context, R.string.public_pleaseWait);
	}

	/** 下载、定位等耗时操作的等待框 */
	public static Dialog getProgressDialog(Context context) {
		return createProgressDialog(context, R.string.public_pleaseWait);
	}

	/** 刷新列表时的等待框 */
	public static Dialog getRefreshProgressDialog(Context context) {
		return createProgressDialog(context, R.string.public_pleaseWait);
	}

	/** 处理所选文件时的等待框 */
	public static Dialog getChooseDialog(Context context) {
		return createProgressDialog(context, R.string.choosefile_operate);
	}

	private static Dialog createProgressDialog(Context context, int textId) {
		// The LoginDialog style is used for every dialog here, not only the login one.
		Dialog dialog = new Dialog(context, R.style.LoginDialog);
		dialog.setContentView(R.layout.custom_progress_dialog);
		((TextView) dialog.findViewById(R.id.dialogText)).setText(textId);
		// Both the back key and a touch outside the dialog are blocked; a caller must enable
		// either one itself.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
