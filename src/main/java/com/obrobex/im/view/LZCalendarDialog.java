/*
 * Shows a date picker in an untitled Dialog. When the OK view is clicked, the dialog is closed and
 * the picked date is handed to the listener, which must be non-null.
 */
package com.obrobex.im.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obrobex.im.R;

/**
 * 选择日期的对话框
 */
public class LZCalendarDialog {

	/**
	 * 日期选择确认监听，月份从1开始
	 */
	public interface CalendarSelectClickListener {
		void confirm(int selectYear, int selectMonth, int selectDay);
	}

	/**
	 * 显示日期选择对话框，点击确定后关闭对话框并把所选日期交给listener
	 */
	public static void showCalendarSelectDialog(Context context, final CalendarSelectClickListener listener, String title) {
		final Dialog dialog = new Dialog(context);
		// The title bar must be removed before setContentView, so this step comes before the
		// layout is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.lz_select_calendar, null);
		((TextView) view.findViewById(R.id.lz_select_calendar_dialog_title)).setText(title);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.lz_select_calendar_datepicker);
		view.findViewById(R.id.lz_select_calendar_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// DatePicker months run 0 to 11, so March comes back as 2 and is passed on as 3.
				listener.confirm(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
}
