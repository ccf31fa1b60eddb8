/*
 * Displays the QR scan result passed under "result", with a button that closes the screen and a
 * long press that makes the text selectable. On create, the activity is added to ExitAppliation
 * and to the application's tab-activity list, and on destroy it is removed from both.
 */
package com.obrobex.im.activity.message.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.qrcode.util.SwipeBackActivity;

import java.lang.reflect.Method;

/**
 * 功能：二维码扫描结果
 */
public class ResultActivity extends SwipeBackActivity {

	private TextView tv_qrcode_result_text;
	private Button bt_qrcode_result_backbt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_result);
		// 加入ExitAppliation
		ExitAppliation.getInstance().addActivity(this);
		LZImApplication.getInstance().addNowTabActivity(this);

		Intent intent = this.getIntent();
		final String result = intent.getStringExtra("result");

		// 初始化组件
		initControlView();
		tv_qrcode_result_text.setText(result);
		bt_qrcode_result_backbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResultActivity.this.finish();
			}
		});
		tv_qrcode_result_text
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Enables selection through a reflective call to
						// TextView.setTextIsSelectable(true); returning false leaves the long
						// press unconsumed, so the view's other long-click handling still runs.
						setTextIsSelectableField(tv_qrcode_result_text,
								"setTextIsSelectable", result);
						return false;
					}
				});

	}

	private void setTextIsSelectableField(TextView textView, String fieldName,
			String obj) {
		Method setLinkTextColor;
		// The method is looked up by name at run time; any exception from the lookup or the call
		// is caught and ignored, leaving the text view unchanged.
		try {
			setLinkTextColor = TextView.class.getMethod(fieldName, boolean.class);
			if (setLinkTextColor != null) {
				setLinkTextColor.invoke(textView, true);
			}
		} catch (Exception e) {
		}
	}

	private void initControlView() {
		tv_qrcode_result_text = (TextView) findViewById(R.id.qrcode_result_text);
		bt_qrcode_result_backbt = (Button) findViewById(R.id.bt_qrcode_result_backbt);
	}

	@Override
	protected void onDestroy() {
		ExitAppliation.getInstance().removeActivity(this);
		LZImApplication.getInstance().removeNowTabActivity(this);
		// Clears the back button's listener, which holds a reference to this activity, before the
		// base class finishes tearing down.
		bt_qrcode_result_backbt.setOnClickListener(null);
		super.onDestroy();
	}
}
