package com.obrobex.im.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.contact.ContactActivity;
import com.obrobex.im.activity.message.MessageActivity;
import com.obrobex.im.activity.oa.OAActivity;
import com.obrobex.im.activity.setting.SetActivity;
import com.obrobex.im.bll.SoftWareUpdateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.PublicGroupNotificationDB;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZDialog;

import java.util.Locale;

public class MainActivity extends TabActivity {
	/**
	 * 处理重新注册监听器的消息
	 */
	private final int HANDLE_RE_REGISTER_LISTENER = 3;
	/**
	 * 处理有新通知时更新消息
	 */
	private static final int HANDLE_FOR_SHOW_GROUPNOTIFICATION_TOAST = 2;

	private static final String TAG = "MainActivity";
	private RadioGroup radioGroup;
	private RadioButton main_tab_message, main_tab_contact, main_tab_oa,
			main_tab_setting;
	private TabHost tabHost;
	private ImService imService;
	private SoftWareUpdateBll softWareUpdateBll;
	/**
	 * This is set in onCreate so that other classes can reach the running activity.
	 */
	public static MainActivity mainInstance = null;
	private boolean isBind = false;
	private ChatRecentDB chatRecentDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ExitAppliation.getInstance().addActivity(this);
		L.d(TAG, "进入MainActivity");
		mainInstance = this;
		// The badge starts hidden; onResume shows it again when the preferences say an update is
		// needed.
		setVersionUpdateTabBadgeGone();
		// The service is started as well as bound, so it keeps running after the unbind in
		// onDestroy.
		startService(new Intent(this, ImService.class));// 开启service
		initView();
		initMainDB();
	}

	private void initMainDB() {
		chatRecentDB = new ChatRecentDB(getApplicationContext());
	}

	public ChatRecentDB getMainChatRecentDB() {
		if (chatRecentDB == null) {
			chatRecentDB = new ChatRecentDB(getApplicationContext());
		}
		return chatRecentDB;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 绑定
		bindImService();
	}

	/**
	 * 界面跳转时，屏幕的过度效果
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
	}

	protected void bindImService() {
		Intent imServiceIntent = new Intent(this, ImService.class);
		// isBind records whether bindService succeeded; unbindImService skips unbinding when it is
		// false.
		isBind = bindService(imServiceIntent, serviceConnection,
				BIND_AUTO_CREATE | BIND_DEBUG_UNBIND);
	}

	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			L.d(TAG, "onServiceDisconnected");
			imService.unRegisterConnectionStatusCallback();/* 取消注册消息监听器 */
			imService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			L.d(TAG, "onServiceConnected");
			// This cast only holds for a binder returned by ImService in this process.
			imService = ((ImService.ImBinder) service).getService();

			// 完成绑定
			bindIMServiceFinish();
		}
	};

	protected void bindIMServiceFinish() {
		L.d(TAG, "绑定服务完成");
	}

	protected void unbindImService() {
		try {
			if (isBind) {
				unbindService(serviceConnection);
			}
		} catch (Exception e) {
		}
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.main_radio);
		tabHost = getTabHost();

		// These tags must match the strings used in the radio listener. The first tab added is the
		// one shown initially.
		tabHost.addTab(tabHost
				.newTabSpec("message")
				.setIndicator("message")
				.setContent(
						new Intent(this,
								MessageActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("contact")
				.setIndicator("contact")
				.setContent(
						new Intent(this,
								ContactActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("oa")
				.setIndicator("oa")
				.setContent(
						new Intent(this, OAActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("setting")
				.setIndicator("setting")
				.setContent(
						new Intent(this, SetActivity.class)));

		// 指向TabButton
		main_tab_message = (RadioButton) findViewById(R.id.main_tab_message);
		main_tab_contact = (RadioButton) findViewById(R.id.main_tab_contact);
		main_tab_oa = (RadioButton) findViewById(R.id.main_tab_oa);
		main_tab_setting = (RadioButton) findViewById(R.id.main_tab_setting);
		try {
			radioGroup.setOnCheckedChangeListener(listener);// 切换
		} catch (Exception e) {
		}

	}

	public String getCurrentTabTag() {
		return tabHost.getCurrentTabTag();
	}

	/**
	 * Maps each radio button to the tab with the same tag. Unknown ids are ignored.
	 */
	RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

			switch (checkedId) {
			case R.id.main_tab_message:
				tabHost.setCurrentTabByTag("message");
				break;
			case R.id.main_tab_contact:
				tabHost.setCurrentTabByTag("contact");
				break;

			case R.id.main_tab_oa:
				tabHost.setCurrentTabByTag("oa");
				break;

			case R.id.main_tab_setting:
				tabHost.setCurrentTabByTag("setting");
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 当Activity获得焦点时,注册数据动态监听器
	 * */
	@Override
	protected void onResume() {
		super.onResume();
		this.updateIMLanguageWithType();
		try {
			// If ImService.imSmack is still null here, the field assignment throws, and
			// registration is retried once by posting HANDLE_RE_REGISTER_LISTENER to the handler.
			registerIQListener();
		} catch (Exception e) {
			Message message = new Message();
			message.what = HANDLE_RE_REGISTER_LISTENER;
			handler.sendMessage(message);
		}
		setGroupNotificationTabBadgeVisibility();
		if (LZImApplication.getInstance().getSpUtil()
				.getIsNeedUpdateVersion()) {
			setVersionUpdateTabBadgeVisibility();
		}
	}

	private void registerIQListener() {
		// This replaces whatever listener imSmack held before, so each resume installs this
		// activity's callback again.
		ImService.imSmack.iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract() {

			@Override
			public void receiverShowGroupNotificationToast(
					boolean isShowNotificationToast) {
				if (isShowNotificationToast) {
					L.d(TAG, "收到未处理的群消息");
					Message message = new Message();
					message.what = HANDLE_FOR_SHOW_GROUPNOTIFICATION_TOAST;
					// The badge update touches views, so it is posted to the handler, which was
					// created with the activity on the main thread and runs there.
					handler.sendMessage(message);
				}
			}
		};
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_FOR_SHOW_GROUPNOTIFICATION_TOAST:
				setGroupNotificationTabBadgeVisibility();
				break;
			case HANDLE_RE_REGISTER_LISTENER:
				registerIQListener();
				break;
			default:
				break;
			}
		};
	};

	/**************************************************** 动态设置TabButtonBadge******************************************************/

	public void setMessageTabBadgeCount() {
		int count = new ChatRecentDB(getApplicationContext())
				.getAllMessageBadgeCount();
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_message_count_layout);
		TextView textCount = (TextView) findViewById(R.id.main_message_count_text);
		if (count > 0) {
			layout.setVisibility(View.VISIBLE);
			// Counts of 100 and more are capped in the text, so 100 shows "99+" and 99 shows "99".
			// Zero or negative counts hide the badge.
			if (count >= 100) {
				textCount.setText("99+");
			} else {
				textCount.setText(String.valueOf(count));
			}
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as above but with a given ChatRecentDB. A null argument leaves the badge unchanged.
	 */
	public void setMessageTabBadgeCount(ChatRecentDB chatRecentDB) {
		if (chatRecentDB != null) {
			int count = chatRecentDB.getAllMessageBadgeCount();
			LinearLayout layout = (LinearLayout) findViewById(R.id.main_message_count_layout);
			TextView textCount = (TextView) findViewById(R.id.main_message_count_text);
			if (count > 0) {
				layout.setVisibility(View.VISIBLE);
				if (count >= 100) {
					textCount.setText("99+");
				} else {
					textCount.setText(String.valueOf(count));
				}
			} else {
				layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 群通知消息提醒
	 */
	public void setGroupNotificationTabBadgeVisibility() {
		PublicGroupNotificationDB notificationDB = new PublicGroupNotificationDB(
				this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_contact_groupnotification_layout);
		boolean isShow = notificationDB.checkIsExistsNoOperateNotification();
		if (isShow) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		// The same badge state is pushed into the contact fragments, and skipped when
		// ContactActivity or its header views do not exist yet.
		if (ContactActivity.contactActivityInstance != null
				&& ContactActivity.contactActivityInstance
						.getContactGroupFragment() != null
				&& ContactActivity.contactActivityInstance
						.getContactGroupFragment().getExpadnListHeaderView() != null) {
			ContactActivity.contactActivityInstance
					.getContactGroupFragment()
					.setGroupNotificationTabBadgeVisibility(
							ContactActivity.contactActivityInstance
									.getContactGroupFragment()
									.getExpadnListHeaderView());
		}
		if (ContactActivity.contactActivityInstance != null
				&& ContactActivity.contactActivityInstance
						.getContactAllFragment() != null
				&& ContactActivity.contactActivityInstance
						.getContactAllFragment().getContactAllHeaderView() != null) {
			ContactActivity.contactActivityInstance
					.getContactAllFragment()
					.setGroupNotificationTabBadgeVisibility(
							ContactActivity.contactActivityInstance
									.getContactAllFragment()
									.getContactAllHeaderView());
		}
	}

	/**
	 * 设置版本更新提醒
	 */
	public void setVersionUpdateTabBadgeVisibility() {
		if (ImService.imSmack != null) {
			LZSharePreferenceUtil spUtil = LZImApplication.getInstance()
					.getSpUtil();
			if (spUtil.getIsNeedUpdateVersion()) {
				// This is created lazily and reused. It needs imSmack, hence the null check at the
				// top.
				if (softWareUpdateBll == null) {
					softWareUpdateBll = new SoftWareUpdateBll(this,
							ImService.imSmack);
				}

				if (LZDataManager.isNeedShowAlertInMainActivity) {
					String remark = spUtil.getUpdateVersionReMark();
					String versionName = spUtil.getUpdateVersionName();
					String dialogTitle = getString(R.string.set_update_msg_title);
					// An empty version name leaves the title bare; for example, "2.1" makes it
					// title + "(2.1)".
					if (!TextUtils.isEmpty(versionName)) {
						dialogTitle += "(" + versionName + ")";
					}

					// Without release notes a plain confirm dialog is shown, otherwise a dialog
					// with the notes. Both confirms download the file named by
					// getUpdateVersionFileName.
					if (TextUtils.isEmpty(remark)) {
						LZDialog.showSelectDialog(MainActivity.this,
								dialogTitle,
								getString(R.string.set_update),
								getString(R.string.public_ok),
								getString(R.string.public_cancel), 0,
								new LZDialog.DialogClickListener() {
									@Override
									public void confirm() {
										softWareUpdateBll
												.createDownLoadApkThread(LZImApplication
														.getInstance()
														.getSpUtil()
														.getUpdateVersionFileName());
									}

									@Override
									public void cancel() {
									}
								});
					} else {
						LZDialog.showUpdateVersionDialog(
								MainActivity.this,
								dialogTitle,
								remark,
								getString(R.string.contact_chatinfo_publicgroup_files_download),
								getString(R.string.public_cancel), 0,
								new LZDialog.DialogClickListener() {
									@Override
									public void confirm() {
										softWareUpdateBll
												.createDownLoadApkThread(LZImApplication
														.getInstance()
														.getSpUtil()
														.getUpdateVersionFileName());
									}

									@Override
									public void cancel() {
									}
								});
					}
					// The flag is cleared after the first dialog, so later resumes only show the
					// badge until the flag is set true again.
					LZDataManager.isNeedShowAlertInMainActivity = false;
				}
			}
			// The badge is shown whenever imSmack is set, regardless of the preference check
			// above; onResume only calls this when an update is needed.
			LinearLayout layout = (LinearLayout) findViewById(R.id.main_set_version_update);
			layout.setVisibility(View.VISIBLE);
		}
	}

	public void setVersionUpdateTabBadgeGone() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_set_version_update);
		layout.setVisibility(View.GONE);
	}

	public void updateIMLanguageWithType() {
		int languageOption = LZImApplication.getInstance().getSpUtil()
				.getLZIMLanguage();
		// Value 1 selects English and 2 Chinese. Any other value keeps Chinese and leaves the tab
		// texts unchanged.
		Locale locale = Locale.CHINESE;
		// 1: 英文, 2: 中文
		switch (languageOption) {
		case 1:
			locale = Locale.ENGLISH;
			main_tab_message.setText(getString(R.string.main_message));
			main_tab_contact.setText(getString(R.string.main_contact));
			main_tab_oa.setText(getString(R.string.main_OA));
			main_tab_setting.setText(getString(R.string.main_set));
			break;
		case 2:
			locale = Locale.CHINESE;
			main_tab_message.setText(getString(R.string.main_message));
			main_tab_contact.setText(getString(R.string.main_contact));
			main_tab_oa.setText(getString(R.string.main_OA));
			main_tab_setting.setText(getString(R.string.main_set));
			break;
		default:
			break;
		}
		// This updates the activity's Resources so that later resource lookups use the chosen
		// locale.
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());
	}

	/**
	 * 点击返回键盘的监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			L.d(TAG, "点击返回键盘---MainActivity");
			// Back moves the whole task to the background instead of finishing, so this activity
			// and its tab activities stay alive. The key is consumed.
			moveTaskToBack(true);
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindImService();
		L.d(TAG, "MainActivity被移除");
	}
}
