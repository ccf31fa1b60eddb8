/*
 * Shows one task or reminder, passed in as a serialized TaskModel under "taskmodel", and drives
 * its read state. If the task is unread, a state-update request is sent through the IM service,
 * and a task listener waits for the server's matching reply. That reply marks the model read and
 * sets isSetReaded, and the back button then hands "setreaded" and "tkid" back to the caller. When
 * the task has a URL, the right button rewrites it and opens it in OAWebViewActivity, and an OK
 * result from there closes this screen as well.
 */
package com.obrobex.im.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.oa.OAWebViewActivity;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IIQForTaskAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.HashMap;

public class MessageTaskRemindShowActivity extends ActivitySupport implements
		View.OnClickListener {
	private static final String TAG = "MessageTaskRemindShowActivity";
	private String task_Type;
	private TaskModel taskModel;
	/**
	 * Becomes true only when the server's reply for this task's TKID arrives while the screen is
	 * open; it decides whether the back button returns a result.
	 */
	private boolean isSetReaded = false;
	/**
	 * Request code for the web view launched from the right button, matched in onActivityResult.
	 */
	public static final int OPEN_WEBVIEW = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_task_show);
		L.d(TAG, "进入查看界面");
		// 加入ExitAppliation
		ExitAppliation.getInstance().addActivity(this);

		// Precondition: the caller must put a TaskModel under "taskmodel", because every later
		// method reads taskModel without a null check.
		taskModel = (TaskModel) getIntent().getSerializableExtra("taskmodel");
		// The numeric type is turned into a string so the title setup can compare it with "0" and
		// "1".
		task_Type = taskModel.getType() + "";
		initTaskRemindShowTitleView();
		initData();
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume: the service keeps a single task-listener field, so this puts this
		// screen's listener back into it.
		registerIQListener();

	}

	@Override
	protected void registerIQListener() {
		if (!taskModel.getReaded()) {
			if (ImService.imSmack != null) {
				// Overwrites any listener already stored on the shared static imSmack; nothing is
				// installed if the task is already read or the connection object is null.
				ImService.imSmack.iIQForTaskInterface = new IIQForTaskAbatract() {

					@Override
					public void reveiveIQForUpdateTaskState(String tkid,
							String tkType) {
						// Replies for other tasks are ignored; only a matching TKID marks this one
						// read.
						if (taskModel.getTKID().equals(tkid)) {
							taskModel.setReaded(true);
							isSetReaded = true;
						}
					}
				};
			}
		}
	}

	@Override
	protected void bindIMServiceFinish() {
		// Only unread tasks trigger the request, with the task ID and type as parameters; the
		// reply is picked up by the listener from registerIQListener.
		if (!taskModel.getReaded()) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("tkid", taskModel.getTKID());
			otherPara.put("tktype", taskModel.getType());
			imService.sendLZIQToXmppServer(
					R.string.iq_lztype_lztask,
					R.string.iq_lztype_lztask_proce_updatetaskstate, otherPara);

		}
	}

	private void initTaskRemindShowTitleView() {
		super.getNavAreaControl();

		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(R.string.message_task_detail);
		nav_titleText.setTextColor(Color.WHITE);

		nav_text_left_btn.setVisibility(View.VISIBLE);
		// Type "0" labels the back button as a task and "1" as a reminder; any other type leaves
		// the button visible with no text set here.
		if (task_Type.equals("0")) {
			nav_text_left_btn.setText(R.string.message_task_title);
		} else if (task_Type.equals("1")) {
			nav_text_left_btn.setText(R.string.message_remind_title);
		}
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_text_left_btn.setOnClickListener(this);

		// The right button is shown and wired only when there is a URL, which the text_right_btn
		// case in onClick relies on.
		if (!TextUtils.isEmpty(taskModel.getUrl())) {
			nav_text_right_btn.setVisibility(View.VISIBLE);
			nav_text_right_btn.setText(R.string.message_task_detail_view);
			nav_text_right_btn.setTextColor(Color.WHITE);
			nav_text_right_btn.setOnClickListener(this);
		}

	}

	private void initData() {
		TextView titleTextView = (TextView) findViewById(R.id.message_task_show_title);
		TextView userTextView = (TextView) findViewById(R.id.message_task_show_sendername);
		TextView dateTextView = (TextView) findViewById(R.id.message_task_show_publictime);
		TextView contentTextView = (TextView) findViewById(R.id.message_task_show_content);

		titleTextView.setText(taskModel.getTitle());
		// One fixed sender ID gets a fixed label without a lookup; other IDs go through the local
		// user database and fall back to an unknown-sender label when no user is found.
		if (taskModel.getSenderID().equals("SU000000000001")) {
			userTextView.setText(R.string.message_task_detail_sender_admin);
		} else {
			UserModel userModel = new UserDB(this).getUserModel(taskModel
					.getSenderID());
			if (userModel != null) {
				userTextView.setText(userModel.getShowUserName());
			} else {
				userTextView
						.setText(R.string.message_task_detail_sender_unknown);
			}
		}
		dateTextView.setText(LZDateUtil.date2Str(taskModel.getSendDateTime(),
				"yyyy-MM-dd"));
		contentTextView.setText(taskModel.getContent());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			// Without a confirmed read, finish returns no explicit result, so the caller receives
			// RESULT_CANCELED.
			if (this.isSetReaded == true) {
				L.d(TAG, "返回已添加");
				Intent intent = new Intent();
				intent.putExtra("setreaded", true);
				intent.putExtra("tkid", this.taskModel.getTKID());
				this.setResult(Activity.RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.text_right_btn:
			String url = taskModel.getUrl();
			L.d(TAG, "进入查看详细信息");
			String replaceIP = getSpUtil().getTaskReplaceIP();
			if (!TextUtils.isEmpty(replaceIP)) {
				// The stored setting holds pairs joined by "$", each written as "from|to". For
				// "A|B$C|D", every A in the URL becomes B, then every C becomes D. Pairs are
				// applied in order, so a later pair also sees text produced by an earlier one, and
				// an entry without exactly two parts is skipped.
				String[] replaceIPArr = replaceIP.split("\\$");
				for (int i = 0; i < replaceIPArr.length; i++) {
					String[] ipRepipArr = replaceIPArr[i].split("\\|");
					if (ipRepipArr.length == 2) {
						String ip = ipRepipArr[0];
						String repIp = ipRepipArr[1];
						url = url.replace(ip, repIp);
					}
				}
			}
			// URLs containing ValidateType get token and device parameters; all others get the
			// user ID and name.
			if (url.indexOf("ValidateType") >= 0) {
				// This default is sent as appversion when the package lookup fails.
				int appVersion = 1;
				try {
					appVersion = this.getPackageManager().getPackageInfo(
							this.getString(R.string.app_identifier), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					L.e("获取版本号出错", e.getMessage());
				}
				// Each replacement starts with "&", so it continues an existing query string at
				// the placeholder.
				url = url.replace("[UserInfo]", "&TokenId="
						+ getSpUtil().getLoginId()
						+ "&DeviceCode=Android"
						+ "&appdevicecode=Android"
						+ "&appdevicetype=AndroidPhone&appid=MobileIM&appversion="
						+ appVersion);
			} else {
				url = url.replace("[UserInfo]", "&UserID1="
						+ getSpUtil().getCurrentUserID() + "&UserName="
						+ getSpUtil().getShowUserName());

				// Only for URLs containing this encoded path: the segment is swapped for another
				// encoded path, and encoded query parameters are appended to the end of the URL.
				if (url.indexOf("%2FSystem%2FWF%2FWebUI%2FIndex%2Easpx") >= 0) {
					url = url
							.replace(
									"%2FSystem%2FWF%2FWebUI%2FIndex%2Easpx",
									"%2FSystem%2FMobile%2FWebUI%2FWfView%2FWfUndoExpandInfo%2Easpx");
					url = url
							+ "%26QueryCode%3DWfSubmitList%26QuCode%3DmobileSubitInfo";
					url = url + "%26mobiletasksite%3Dtrue";
				}

			}
			Intent webViewActivityIntent = new Intent(this,
					OAWebViewActivity.class);
			webViewActivityIntent.putExtra("type", "task");
			webViewActivityIntent.putExtra("tkid", taskModel.getTKID());
			webViewActivityIntent.putExtra("tasktype", taskModel.getType());
			webViewActivityIntent.putExtra("url", url);
			webViewActivityIntent.putExtra("rooturl",
					"/System/Mobile/WebUI/WfView/WfUndoExpandInfo.aspx");
			webViewActivityIntent.putExtra("title",
					getString(R.string.message_task_detail_view));
			// The result comes back in onActivityResult under OPEN_WEBVIEW.
			startActivityForResult(webViewActivityIntent, OPEN_WEBVIEW);
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case OPEN_WEBVIEW:
			// An OK from the web view closes this screen too and tells the caller through the
			// "finish" extra; any other result leaves the screen open.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("finish", true);
				this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
