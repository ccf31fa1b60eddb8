/*
 * Shows the signed-in user's profile (name, department, phones, email, personal message, head
 * icon) from UserDB, UserInfoDB and the preference helper, and sends taps to editor, language,
 * notification, about and cache screens. Profile edits check network state first, then ask the
 * base class to ping the server; the ping callback posts a what-code to mHandler, which opens the
 * matching screen on the main thread. A new head icon goes camera or gallery, then
 * SetHeadCropActivity, then onActivityResult, then UploadHeadIconRunnable, whose progress messages
 * end in a user-setting IQ carrying the uploaded path. Clearing data runs DelCacheFileAsyncTask
 * behind the shared static cleanCacheDialog, and logout stops ImService and returns to
 * LoginActivity.
 */
package com.obrobex.im.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.LoginActivity;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.contact.chat.ChatImageBrowerPagerActivity;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.bll.SoftWareUpdateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.MenuDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.interfaces.IMessageAbstract;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferUploadProgressListener;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshScrollView;
import com.obrobex.im.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * 设置界面
 * 
 */
public class SetActivity extends ActivitySupport implements OnClickListener {
	private static final String TAG = "SetActivity";

	// 当前的用户ID
	private String currentUserId;
	/**
	 * Setting rows bound in initSetView; every one of them has this activity as its click
	 * listener, so taps land in onClick's switch.
	 */
	private RelativeLayout load_set_email, load_set_telephone,
			load_set_mobile, load_set_im_language, set_load_msg_notifation,
			set_load_about, set_load_check_version, load_set_personalmsg,
			load_set_user_headimage;
	/**
	 * set_update_version_toast is shown or hidden on each onResume from the stored need-update
	 * flag.
	 */
	private LinearLayout set_clean_cache, set_clean_data_cache,
			set_update_version_toast;
	private ImageView mCurrentUserHeadIconView;

	/**
	 * Static so DelCacheFileAsyncTask can reach it. It is rebuilt on every updateUI call, meaning
	 * every onResume, unless it is still showing.
	 */
	public static Dialog cleanCacheDialog;

	private Button exit_settings;
	// 拉取刷新ScrollView
	private LZPullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;

	/**
	 * Separator that is shown and hidden together with load_set_mobile, following
	 * getShowUserMobile.
	 */
	private TextView set_load_mobile_line;

	/**
	 * Label views whose text is set again from resources on every updateUI call.
	 */
	private TextView set_name, set_department, set_telephone, set_mobile,
			set_email, set_language, set_msg_notifation, set_check_version,
			set_about, set_load_user_headimage_username, set_personalmsg;

	/**
	 * Value views filled by showMyInfo from the database and the preference helper.
	 */
	private TextView tv_username, tv_department, tv_mobile, tv_phone, tv_email,
			tv_personalmsg;

	private TextView tv_set_cleancache, tv_set_cleandatacache;
	private UserDB userDB;

	/**
	 * Request code for SetHeadCropActivity, whose result carries the cropped image path; it is
	 * also passed as the callback id to several LZDialog calls.
	 */
	private static final int CALL_BACK_MY_INFO = 8;
	/**
	 * Request code for the camera capture started in setMyHeadIconFromCamera.
	 */
	private static final int RESULT_CHOOSE_PHONE = 12;

	// 保存拍照时拍的屏幕截图的本地图片名称
	private static String localTempImageFileName = "";
	/**
	 * Request code for the gallery pick started in setMyHeadIconFromSDcard.
	 */
	private static final int RESULT_CHOOSE_IMG = 11;

	/**
	 * What-codes for mHandler. They never clash with the request codes above of equal value,
	 * because those go through onActivityResult and these through handleMessage; within this set
	 * each value is distinct.
	 */
	private final int HANDLE_SET_MY_HEAD_ICON = 1;
	private final int HANDLE_SET_TELEPHONE = 2;
	private final int HANDLE_SET_MOBILEPHONE = 3;
	private final int HANDLE_SET_EMAIL = 4;
	private final int HANDLE_SET_PERSONALMSG = 5;
	private final int HANDLE_FOR_SET_REFRESH = 10;
	private final int HANDLE_SET_USER_HEADIMAGE_FOR_TAKEPHOTO = 6;
	private final int HANDLE_SET_USER_HEADIMAGE_FOR_CHOOSEIMAGE = 7;
	private final int HANDLE_SET_EXIT_LZIM = 9;
	private final int HANDLE_SET_HEADICON_SUCCESS = 11;
	private final int HANDLE_SET_HEADICON_UPLOAD = 12;
	private final int HANDLE_SET_HEADICON_ERROR = 13;
	private final int HANDLE_SET_HEADICON_UPDATA = 14;
	private final int HANDLE_SET_CHECKVERSION_UPDATE = 15;

	/**
	 * Personal message cached by showMyInfo and handed to SetUserPersonalMsgActivity.
	 */
	private String personalmsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		ExitAppliation.getInstance().addActivity(this);
		mPullScrollView = (LZPullToRefreshScrollView) this
				.findViewById(R.id.set_scrollview);
		mScrollView = mPullScrollView.getRefreshableView();
		// The set_linearly content is moved into the pull-to-refresh's inner ScrollView. It must
		// be removed from its layout parent first, since a view with a parent cannot be added to
		// another.
		LinearLayout linearly = (LinearLayout) findViewById(R.id.set_linearly);
		ViewGroup parent = (ViewGroup) linearly.getParent();
		parent.removeView(linearly);
		mScrollView.addView(linearly);
		// userDB and currentUserId must exist before onResume calls updateUI and showMyInfo, which
		// read them.
		initCurrentUserInfoData();
		initMyInfoTitleView();
		// Binds every view and listener; the texts are filled later by updateUI in onResume.
		initSetView();
	}

	/**
	 * 初始化当前用户的数据
	 */
	private void initCurrentUserInfoData() {
		currentUserId = super.getCurrentUserID();
		userDB = new UserDB(SetActivity.this);
	}

	/**
	 * 初始化头部
	 */
	private void initMyInfoTitleView() {
		// Runs before any nav_ field below is used.
		super.getNavAreaControl();

		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(this.getResources()
				.getString(R.string.main_set));

		// The right button offers a database-file copy in debug builds, or in release builds when
		// getFileDBDirDebuggerfordev returns true; otherwise it is hidden.
		if (!L.isDebug) {
			boolean isDebuager = FilePathUtil
					.getFileDBDirDebuggerfordev(LZImApplication.getInstance()
							.getApplicationContext());
			if (!isDebuager) {
				nav_text_right_btn.setVisibility(View.GONE);
			} else {
				nav_text_right_btn.setVisibility(View.VISIBLE);
				nav_text_right_btn.setText(getString(R.string.set_save_dbfile));
				nav_text_right_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LZImApplication.getInstance().copyIMDB_File();
					}
				});
			}
		} else {
			nav_text_right_btn.setVisibility(View.VISIBLE);
			nav_text_right_btn.setText(getString(R.string.set_save_dbfile));
			nav_text_right_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LZImApplication.getInstance().copyIMDB_File();
				}
			});
		}
	}

	// 更新UI
	private void updateUI() {
		// Stored language 1 selects English and 2 Chinese; any other value keeps the Chinese
		// default.
		Locale locale = Locale.CHINESE;
		int age = getSpUtil().getLZIMLanguage();
		switch (age) {
		case 1:
			locale = Locale.ENGLISH;
			break;
		case 2:
			locale = Locale.CHINESE;
			break;
		}

		// All labels are set again here so they follow whatever resources are current when the
		// screen resumes.
		nav_titleText.setText(getString(R.string.main_set));

		nav_text_right_btn.setText(getString(R.string.set_save_dbfile));
		set_name.setText(getString(R.string.set_userinfo_name));
		set_department.setText(getString(R.string.public_department));

		set_telephone.setText(getString(R.string.set_userinfo_phone));
		set_mobile.setText(getString(R.string.set_userinfo_mobile));
		set_email.setText(getString(R.string.public_email));
		set_personalmsg.setText(getString(R.string.public_personalmsg));

		set_language.setText(getString(R.string.set_im_language));
		set_msg_notifation.setText(getString(R.string.set_msg_notification));
		set_check_version.setText(getString(R.string.set_check_version));
		set_about.setText(getString(R.string.set_about));
		exit_settings.setText(getString(R.string.set_exit_im));

		tv_set_cleancache.setText(getString(R.string.set_clean_cache));
		tv_set_cleandatacache.setText(getString(R.string.set_clean_data_cache));

		// 显示自己的信息
		showMyInfo();
		// 初始化清除缓存对话框
		ininCleanCacheDialog();

		// The chosen locale is written into the resources configuration after the labels above are
		// set, so it applies to lookups made after this call.
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());

		// The mobile row and its separator appear only when the preference allows showing the
		// user's mobile number.
		if (getSpUtil().getShowUserMobile()) {
			set_load_mobile_line.setVisibility(View.VISIBLE);
			load_set_mobile.setVisibility(View.VISIBLE);
		} else {
			set_load_mobile_line.setVisibility(View.GONE);
			load_set_mobile.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the image loader that onPause paused.
		loadimage.ImageLoader.getInstance().onActivityResume();
		// Any exception from updateUI is swallowed, so listener registration and the badge and
		// version checks below still run even if some of the screen stays unfilled.
		try {
			updateUI();
		} catch (Exception e) {
		}

		// Re-registered on every resume so this screen's callbacks replace whatever another screen
		// set on imSmack.
		registerIQListener();

		MainActivity.mainInstance.setMessageTabBadgeCount();

		// Records this screen as the current one in preferences and in the application.
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
		LZImApplication.getInstance().setNowTabString(
				getCurrentActivityName());

		// 版本是否需要更新
		if (getSpUtil().getIsNeedUpdateVersion()) {
			set_update_version_toast.setVisibility(View.VISIBLE);
		} else {
			set_update_version_toast.setVisibility(View.GONE);
		}

	}

	/**
	 * 注册消息刷新和用户设置IQ的监听
	 */
	@Override
	protected void registerIQListener() {
		// With no imSmack nothing is registered. The fields are assigned outright, so any earlier
		// listener is replaced rather than added to.
		if (null != ImService.imSmack) {
			ImService.imSmack.iMessageInterface = new IMessageAbstract() {
				@Override
				public void receiveMessageToRefresh(String dialogID,
						boolean isInMessageActivity,
						ArrayList<ChatRecentModel> recentUserArray) {
					L.d(TAG, "Set中的receiveMessageToRefresh被调用");
					// Both callbacks only post a message, so the work runs on the main thread that
					// owns mHandler whichever thread calls them.
					Message msg = new Message();
					msg.what = HANDLE_FOR_SET_REFRESH;
					mHandler.sendMessage(msg);
				}
			};

			ImService.imSmack.iIQForUserSettingInterface = new IIQForUserSettingAbatract() {

				@Override
				public void receiveIQForHeadIcon() {
					// 更新左边头像
					Message message = new Message();
					message.what = HANDLE_SET_HEADICON_UPDATA;
					mHandler.sendMessage(message);
				}
			};
		}
	}

	private void showMyInfo() {
		tv_mobile.setGravity(Gravity.RIGHT);
		tv_email.setGravity(Gravity.RIGHT);
		tv_personalmsg.setGravity(Gravity.RIGHT);
		tv_phone.setGravity(Gravity.RIGHT);
		// The user model from UserDB supplies the header name and department; its return value is
		// used without a null check.
		UserModel currentUserModel = userDB.getUserModel(currentUserId);
		set_load_user_headimage_username.setText(currentUserModel
				.getShowUserName());

		// An empty display name falls back to the stored extended name from preferences.
		if (!TextUtils.isEmpty(currentUserModel.getShowUserName())) {
			tv_username.setText(currentUserModel.getShowUserName());
		} else {
			tv_username.setText(getSpUtil().getShowUserName_ext());
		}
		tv_department.setText(currentUserModel.getShowOrgName());

		tv_mobile.setText(getSpUtil().getUserMobile());
		// Width in ems is set to the number of characters, so an 11-digit number gets 11 ems; an
		// empty number gives 0 ems.
		tv_phone.setEms(getSpUtil().getUserTelephone().length());
		tv_phone.setText(getSpUtil().getUserTelephone());
		tv_email.setText(getSpUtil().getUserEmail());

		// Reloaded on each call; when UserInfoDB has no record, the personal message row and
		// personalmsg keep their previous values.
		userInfoModel = new UserInfoDB(getApplicationContext())
				.getUserInfoModel(currentUserId);

		// 显示头像
		ImageOperateBll.getInstance().loadUserHeadIcon(currentUserId,
				mCurrentUserHeadIconView, 200, 200);

		if (userInfoModel != null) {
			personalmsg = userInfoModel.getPersonalMsg();

			// Same ems sizing as the telephone view, based on the message length.
			tv_personalmsg.setEms(personalmsg.length());
			tv_personalmsg.setText(personalmsg);
		}
	}

	// 初始化
	private void initSetView() {
		load_set_email = (RelativeLayout) findViewById(R.id.set_load_email);
		load_set_user_headimage = (RelativeLayout) findViewById(R.id.set_load_user_headimage);
		load_set_telephone = (RelativeLayout) findViewById(R.id.set_load_telephone);
		load_set_mobile = (RelativeLayout) findViewById(R.id.set_load_mobile);
		load_set_personalmsg = (RelativeLayout) findViewById(R.id.set_load_personalmsg);

		load_set_im_language = (RelativeLayout) findViewById(R.id.set_load_im_language);
		set_load_about = (RelativeLayout) findViewById(R.id.set_load_about);

		set_update_version_toast = (LinearLayout) findViewById(R.id.set_update_version_toast);
		set_load_msg_notifation = (RelativeLayout) findViewById(R.id.set_load_msg_notifation);
		set_load_check_version = (RelativeLayout) findViewById(R.id.set_load_check_version);

		set_clean_cache = (LinearLayout) findViewById(R.id.set_clean_cache);
		set_clean_data_cache = (LinearLayout) findViewById(R.id.set_clean_data_cache);

		mCurrentUserHeadIconView = (ImageView) findViewById(R.id.set_currentuser_head_icon);
		set_name = (TextView) findViewById(R.id.set_name);
		set_department = (TextView) findViewById(R.id.set_department);
		set_telephone = (TextView) findViewById(R.id.set_telephone);
		set_mobile = (TextView) findViewById(R.id.set_mobile);
		set_email = (TextView) findViewById(R.id.set_email);
		set_personalmsg = (TextView) findViewById(R.id.set_personalmsg);

		set_language = (TextView) findViewById(R.id.set_language);
		set_msg_notifation = (TextView) findViewById(R.id.set_msg_notifation);
		set_check_version = (TextView) findViewById(R.id.set_check_version);
		set_about = (TextView) findViewById(R.id.set_about);

		// 个人信息页面的名称
		set_load_user_headimage_username = (TextView) findViewById(R.id.set_load_user_headimage_username);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_department = (TextView) findViewById(R.id.tv_department);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);

		tv_phone = (TextView) findViewById(R.id.tv_phone);

		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_personalmsg = (TextView) findViewById(R.id.tv_personalmsg);

		tv_set_cleancache = (TextView) findViewById(R.id.set_cleancache);
		tv_set_cleandatacache = (TextView) findViewById(R.id.set_cleandatacache);

		// Placeholder image until showMyInfo, run from onResume, loads the real head icon.
		mCurrentUserHeadIconView.setImageResource(R.drawable.online);

		exit_settings = (Button) findViewById(R.id.exit_settings);

		set_load_mobile_line = (TextView) findViewById(R.id.set_load_mobile_line);

		exit_settings.setOnClickListener(this);
		load_set_user_headimage.setOnClickListener(this);
		load_set_email.setOnClickListener(this);
		load_set_telephone.setOnClickListener(this);
		load_set_mobile.setOnClickListener(this);
		load_set_personalmsg.setOnClickListener(this);
		load_set_im_language.setOnClickListener(this);

		set_load_about.setOnClickListener(this);
		set_load_msg_notifation.setOnClickListener(this);
		set_load_check_version.setOnClickListener(this);
		mCurrentUserHeadIconView.setOnClickListener(this);
		// Same debug rule as the title's right button: the clean-cache row is visible and
		// clickable only in debug builds or when the debugger-dir check passes.
		if (!L.isDebug) {
			boolean isDebuager = FilePathUtil
					.getFileDBDirDebuggerfordev(LZImApplication.getInstance()
							.getApplicationContext());
			if (!isDebuager) {
				set_clean_cache.setVisibility(View.GONE);
			} else {
				set_clean_cache.setVisibility(View.VISIBLE);
				set_clean_cache.setOnClickListener(this);
			}
		} else {
			set_clean_cache.setVisibility(View.VISIBLE);
			set_clean_cache.setOnClickListener(this);
		}
		// The clear-data row is always active, unlike the clean-cache row above.
		set_clean_data_cache.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.exit_settings:
			showExitIMDialog();
			break;
		case R.id.set_currentuser_head_icon:
			loadPreviewCurrentUserHeadIcon();
			break;
		case R.id.set_load_user_headimage:

			// A network state of 0 shows the no-network dialog, and return leaves onClick without
			// pinging the server.
			if (NetUtil.getNetWorkState(SetActivity.this) == 0) {
				LZDialog.showRadioDialog(this,
						getString(R.string.public_dialog_title),
						getString(R.string.public_network_check),
						getString(R.string.public_ok), CALL_BACK_MY_INFO, null);
				return;
			}

			// When image upload is turned off in preferences, tapping this row does nothing.
			if (getSpUtil().getOpenImageUpload()) {
				super.isConnectedWithServer(new ConnectWithServerListener() {

					@Override
					public void onAfterReceivePingIQ(String string) {
						Message message = new Message();
						message.what = HANDLE_SET_MY_HEAD_ICON;
						mHandler.sendMessage(message);

					}
				});

			}
			break;
		case R.id.set_load_telephone:
			// 判断网络是否可用
			if (NetUtil.getNetWorkState(SetActivity.this) == 0) {
				LZDialog.showRadioDialog(this,
						getString(R.string.public_dialog_title),
						getString(R.string.public_network_check),
						getString(R.string.public_ok), CALL_BACK_MY_INFO, null);
				return;
			}

			super.isConnectedWithServer(new ConnectWithServerListener() {

				@Override
				public void onAfterReceivePingIQ(String string) {
					// The telephone editor opens only on the exact string "ping success"; the
					// other profile rows post their message for any string the callback receives.
					if ("ping success".equals(string)) {
						Message message = new Message();
						message.what = HANDLE_SET_TELEPHONE;
						mHandler.sendMessage(message);
					}
				}
			});

			break;
		case R.id.set_load_mobile:
			if (NetUtil.getNetWorkState(SetActivity.this) == 0) {
				LZDialog.showRadioDialog(this,
						getString(R.string.public_dialog_title),
						getString(R.string.public_network_check),
						getString(R.string.public_ok), CALL_BACK_MY_INFO, null);
				return;
			}
			super.isConnectedWithServer(new ConnectWithServerListener() {
				@Override
				public void onAfterReceivePingIQ(String string) {
					Message message = new Message();
					message.what = HANDLE_SET_MOBILEPHONE;
					mHandler.sendMessage(message);

				}
			});
			break;
		case R.id.set_load_email:
			// 判断网络是否可用
			if (NetUtil.getNetWorkState(SetActivity.this) == 0) {
				LZDialog.showRadioDialog(this,
						getString(R.string.public_dialog_title),
						getString(R.string.public_network_check),
						getString(R.string.public_ok), CALL_BACK_MY_INFO, null);
				return;
			}

			super.isConnectedWithServer(new ConnectWithServerListener() {

				@Override
				public void onAfterReceivePingIQ(String string) {
					Message message = new Message();
					message.what = HANDLE_SET_EMAIL;
					mHandler.sendMessage(message);

				}
			});
			break;
		case R.id.set_load_personalmsg:
			// 判断网络是否可用
			if (NetUtil.getNetWorkState(SetActivity.this) == 0) {
				LZDialog.showRadioDialog(this,
						getString(R.string.public_dialog_title),
						getString(R.string.public_network_check),
						getString(R.string.public_ok), CALL_BACK_MY_INFO, null);
				return;
			}

			super.isConnectedWithServer(new ConnectWithServerListener() {

				@Override
				public void onAfterReceivePingIQ(String string) {
					Message message = new Message();
					message.what = HANDLE_SET_PERSONALMSG;
					mHandler.sendMessage(message);

				}
			});
			break;
		case R.id.set_load_im_language:
			Intent setLanguageIntent = new Intent(this,
					SetLanguageActivity.class);
			startActivity(setLanguageIntent);
			break;
		case R.id.set_load_msg_notifation:
			Intent intent = new Intent(this, SetMsgNotificationActivity.class);
			startActivity(intent);
			break;
		case R.id.set_load_check_version:
			// Version check skips the local network test and goes straight to the server ping.
			super.isConnectedWithServer(new ConnectWithServerListener() {

				@Override
				public void onAfterReceivePingIQ(String string) {
					Message message = new Message();
					message.what = HANDLE_SET_CHECKVERSION_UPDATE;
					mHandler.sendMessage(message);

				}
			});

			break;
		case R.id.set_load_about:
			Intent loadAboutIntent = new Intent(this, SetAboutActivity.class);
			startActivity(loadAboutIntent);
			break;
		case R.id.set_clean_cache:
			// 查看清除日志和File文件
			Intent loadCleanCacheIntent = new Intent(this,
					SetCleanCacheActivity.class);
			startActivity(loadCleanCacheIntent);
			break;
		case R.id.set_clean_data_cache:
			// 清除所有缓存数据
			LZDialog.showSelectDialog(this,
					getString(R.string.public_dialog_title),
					getString(R.string.set_clean_data_toast),
					getString(R.string.public_ok),
					getString(R.string.public_cancel), 0,
					new LZDialog.DialogClickListener() {

						@Override
						public void confirm() {
							// Shows the shared progress dialog if updateUI built it and it is not
							// already up, then starts the deletion on the thread pool; cancel
							// leaves everything as it was.
							if (cleanCacheDialog != null
									&& !cleanCacheDialog.isShowing()) {
								cleanCacheDialog.show();
							}

							new DelCacheFileAsyncTask()
									.executeOnExecutor(LZAsyncTask.THREAD_POOL_EXECUTOR);
						}

						@Override
						public void cancel() {

						}
					});
			break;
		}
	}

	// 清除记录对话框
	private void ininCleanCacheDialog() {
		// A dialog that is still showing is kept, so a running DelCacheFileAsyncTask dismisses the
		// same dialog it was shown with.
		if (cleanCacheDialog != null && cleanCacheDialog.isShowing()) {
			return;
		}
		// Reuses the login progress dialog layout, narrowed to wrap its content, with the text
		// fixed at 8 ems wide.
		cleanCacheDialog = DialogUtil.getLoginDialog(this);
		RelativeLayout cleanDialogLayout = (RelativeLayout) cleanCacheDialog
				.findViewById(R.id.dialogRoot);
		cleanDialogLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		cleanCacheDialog.setContentView(cleanDialogLayout);
		TextView titleText = (TextView) cleanCacheDialog
				.findViewById(R.id.dialogText);
		titleText.setEms(8);
		titleText.setText(getString(R.string.set_clean_data_cleaning));
	}

	/**
	 * 预览大图当前的用户头像
	 */
	private void loadPreviewCurrentUserHeadIcon() {
		UserInfoModel currentUserInfoModel = new UserInfoDB(
				getApplicationContext()).getUserInfoModel(currentUserId);

		if (currentUserInfoModel != null) {
			// Nothing opens when the user has no stored head icon path.
			if (TextUtils.isEmpty(currentUserInfoModel.getFreshFilePath())) {
				return;
			}

			// substring(1) drops the first character of the stored path, the leading slash added
			// when the upload IQ is sent; a stored "/a.jpg" becomes the head icon directory plus
			// "a.jpg".
			String mylocalfilepath = FilePathUtil.getFileHeadIconDir(this)
					+ currentUserInfoModel.getFreshFilePath().substring(1);
			ArrayList<String> imageUrls = new ArrayList<String>();

			imageUrls.add(mylocalfilepath);

			Intent intent = new Intent(this, ChatImageBrowerPagerActivity.class);
			// The browser receives a one-item list starting at index 0, tagged with this screen as
			// the caller.
			intent.putExtra("image_urls", imageUrls);
			intent.putExtra("image_index", 0);
			intent.putExtra("from_activityname", "setactivity");
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// All key handling, back included, goes to MainActivity.
		return MainActivity.mainInstance.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		loadimage.ImageLoader.getInstance().onActivityPause();
		if (mHandler != null) {
			// Drops every message still queued on mHandler, so a ping result already waiting does
			// not open an editor after the screen has been left.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onDestroy() {
		this.unbindImService();
		// Clears the static reference so it no longer holds the dialog, and with it this activity;
		// a DelCacheFileAsyncTask finishing later then shows nothing.
		cleanCacheDialog = null;
		super.onDestroy();
	}

	/**
	 * 退出应用对话框
	 */

	private void showExitIMDialog() {
		String[] items = new String[] { getString(R.string.set_exit_im),
				getString(R.string.public_cancel) };

		LZDialog.showListDialog(this, getString(R.string.set_exit_im), null,
				items, CALL_BACK_MY_INFO, 8,
				new LZDialog.DialogItemClickListener() {

					@Override
					public void confirm(String item) {
						// Only the exit item posts the logout message; the cancel item closes the
						// list with no effect.
						if (item.equals(getString(R.string.set_exit_im))) {
							Message message = new Message();
							message.what = HANDLE_SET_EXIT_LZIM;
							mHandler.sendMessage(message);
						}
					}
				});

	}

	/**
	 * 设置用户头像
	 */
	private void showSetUserHeadImageDialog() {
		String[] items = new String[] {
				getString(R.string.set_userinfo_headimage_for_takephoto),
				getString(R.string.set_userinfo_headimage_for_selectimage) };
		LZDialog.showListDialog(this,
				getString(R.string.set_userinfo_headimage), null, items,
				CALL_BACK_MY_INFO, 0,
				new LZDialog.DialogItemClickListener() {

					@Override
					public void confirm(String item) {
						// The chosen item is matched by its localized text, so these strings must
						// equal the items built above.
						if (item.equals(getString(R.string.set_userinfo_headimage_for_takephoto))) {
							Message msg = new Message();
							msg.what = HANDLE_SET_USER_HEADIMAGE_FOR_TAKEPHOTO;
							mHandler.sendMessage(msg);
						} else if (item.equals(getString(R.string.set_userinfo_headimage_for_selectimage))) {
							Message msg = new Message();
							msg.what = HANDLE_SET_USER_HEADIMAGE_FOR_CHOOSEIMAGE;
							mHandler.sendMessage(msg);
						}

					}
				});
	}

	/**
	 * 开始照相
	 */
	private void setMyHeadIconFromCamera() {

		// The camera is offered only with external storage mounted. Errors while starting it are
		// reported in a toast, leaving no request in flight.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				localTempImageFileName = "";
				// A millisecond timestamp plus ".jpg", such as "123456789.jpg", gives each photo a
				// distinct name.
				localTempImageFileName = String.valueOf((new Date()).getTime())
						+ ".jpg";
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes into the screenshot cache directory through EXTRA_OUTPUT;
				// onActivityResult rebuilds this same path from the static name.
				File f = new File(FilePathUtil.getFileScreenShotCacheDic(this)
						+ localTempImageFileName);
				Uri u = Uri.fromFile(f);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
				startActivityForResult(intent, RESULT_CHOOSE_PHONE);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
			}
		} else {
			LZDialog.showRadioDialog(this,
					getString(R.string.public_dialog_title),
					getString(R.string.public_sdcard_error),
					getString(R.string.public_ok), 0, null);
		}
	}

	/**
	 * 开始从SD卡中选择图片
	 */
	private void setMyHeadIconFromSDcard() {
		// Gallery pick limited to image types; the result comes back under RESULT_CHOOSE_IMG.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, RESULT_CHOOSE_IMG);
	}

	/**
	 * 取得选择的图片路径，在裁切activity中继续处理iamgePath
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Three result paths: the crop result starts the upload, while gallery and camera results
		// go on to cropping. A result without RESULT_OK matches no branch and is ignored.
		if (requestCode == CALL_BACK_MY_INFO && resultCode == Activity.RESULT_OK
				&& null != data) {
			String path = data.getStringExtra("path");
			L.d(TAG, "设置头像，头像对应的路径是: " + path);

			// 上传头像文件
			String fileID = UUID.randomUUID().toString();
			FileModel fileModel = new FileModel(fileID, new File(path));

			// Kept in a field so the error and icon-update messages can remove it from the service
			// handler if it is still queued.
			uploadHeadIconRunnable = new UploadHeadIconRunnable(fileModel, path);
			ImService.getLZIMServiceHandler().execute(uploadHeadIconRunnable);
		} else if (requestCode == RESULT_CHOOSE_IMG
				&& resultCode == Activity.RESULT_OK) {

			Uri uri = data.getData();

			// A Uri without an authority is read as a plain file path; otherwise the content
			// resolver is asked for the DATA column.
			if (TextUtils.isEmpty(uri.getAuthority())) {
				Intent intent = new Intent(SetActivity.this,
						SetHeadCropActivity.class);
				intent.putExtra("path", uri.getPath());
				startActivityForResult(intent, CALL_BACK_MY_INFO);
			} else {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				// No cursor, no DATA column or no row: the image is reported as not found.
				int column = cursor == null ? -1 : cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column < 0 || !cursor.moveToFirst()) {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					Toast.makeText(
							this,
							this.getResources().getString(
									R.string.public_image_not_found),
							Toast.LENGTH_SHORT).show();
				} else {
					// The cursor is closed before cropping starts, since only the path string is
					// needed.
					String path = cursor.getString(column);
					cursor.close();
					cursor = null;
					Intent intent = new Intent(SetActivity.this,
							SetHeadCropActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, CALL_BACK_MY_INFO);
				}
			}
		} else if (requestCode == RESULT_CHOOSE_PHONE
				&& resultCode == Activity.RESULT_OK) {

			// The photo path is rebuilt from the static file name set before the camera was
			// launched.
			File f = new File(FilePathUtil.getFileScreenShotCacheDic(this)
					+ localTempImageFileName);

			Intent intent = new Intent(SetActivity.this,
					SetHeadCropActivity.class);
			intent.putExtra("path", f.getAbsolutePath());
			startActivityForResult(intent, CALL_BACK_MY_INFO);
		}
	}

	private UserInfoModel userInfoModel;

	private UploadHeadIconRunnable uploadHeadIconRunnable;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_SET_MY_HEAD_ICON:
				showSetUserHeadImageDialog();
				break;
			case HANDLE_SET_TELEPHONE:
				Intent setTelephoneIntent = new Intent(SetActivity.this,
						SetUserInfoActivity.class);
				Bundle telephone = new Bundle();
				telephone.putString("telephone", getSpUtil().getUserTelephone());
				// The same editor opens for telephone, mobile and email; key 1, 2 or 3 tells it
				// which one, along with the current value.
				telephone.putInt("key", 1);
				setTelephoneIntent.putExtras(telephone);
				startActivity(setTelephoneIntent);
				break;
			case HANDLE_SET_MOBILEPHONE:
				Intent setMobilePhoneIntent = new Intent(SetActivity.this,
						SetUserInfoActivity.class);
				Bundle mobilePhone = new Bundle();
				mobilePhone.putString("mobilephone", getSpUtil().getUserMobile());
				mobilePhone.putInt("key", 2);
				setMobilePhoneIntent.putExtras(mobilePhone);
				startActivity(setMobilePhoneIntent);

				break;
			case HANDLE_SET_EMAIL:
				Intent setMyEmailIntent = new Intent(SetActivity.this,
						SetUserInfoActivity.class);
				Bundle email = new Bundle();
				email.putString("email", getSpUtil().getUserEmail());
				email.putInt("key", 3);
				setMyEmailIntent.putExtras(email);
				startActivity(setMyEmailIntent);

				break;

			case HANDLE_SET_PERSONALMSG:
				Intent setPersonalmsgIntent = new Intent(SetActivity.this,
						SetUserPersonalMsgActivity.class);
				setPersonalmsgIntent.putExtra("personalmsg", personalmsg);
				startActivity(setPersonalmsgIntent);

				break;
			case HANDLE_FOR_SET_REFRESH:
				MainActivity.mainInstance.setMessageTabBadgeCount();
				break;
			case HANDLE_SET_USER_HEADIMAGE_FOR_TAKEPHOTO:
				setMyHeadIconFromCamera();
				break;
			case HANDLE_SET_USER_HEADIMAGE_FOR_CHOOSEIMAGE:
				setMyHeadIconFromSDcard();
				break;
			case HANDLE_SET_EXIT_LZIM:

				// Order matters: in-memory image and organisation caches are cleared, the service
				// is logged out and stopped, the login flag is reset, and only then is the login
				// screen opened and both this activity and MainActivity finished.
				LZDataManager.isPullToRefreshListView = false;

				// 清除图片内存缓存
				ImageLoader.getInstance().clearMemoryCache();

				ImageLoader.getChatImageBrowerInstance().clearMemoryCache();
				LZImApplication.getInstance().cleanOrgGroupChildCaches();

				// 退出当前的用户账号
				L.d(TAG, "要退出操作");
				// imService is null when the service is not bound; stopService below runs in
				// either case.
				if (null != imService) {
					L.d(TAG, "要退出操作---执行");
					imService.logout();
					imService.stopSelf();
				}
				stopService(new Intent(SetActivity.this, ImService.class));
				L.d(TAG, "关闭ImService服务组件");
				getSpUtil().setAppIsLoginIn(false);

				// 启动登陆界面
				Intent gotoLoginIntent = new Intent(SetActivity.this,
						LoginActivity.class);
				// Tells LoginActivity that the user logged out on purpose.
				gotoLoginIntent.putExtra("isclicklogoutbtn", true);
				startActivity(gotoLoginIntent);
				finish();
				MainActivity.mainInstance.finish();
				break;
			case HANDLE_SET_HEADICON_SUCCESS:
				L.d(TAG, "头像上传成功，发送IQ.....");
				HashMap<String, Object> otherPara = new HashMap<String, Object>();
				String filepath = msg.getData().getString("filepath");
				// The server file name gets a leading slash, so "x.jpg" is sent as "/x.jpg";
				// loadPreviewCurrentUserHeadIcon strips that slash again.
				otherPara.put("filepath", "/" + filepath);
				L.d(TAG, "头像文件路径: " + filepath);
				imService.sendLZIQToXmppServer(
						R.string.iq_lztype_lzusersetting,
						R.string.iq_lztype_lzusersetting_proce_icon, otherPara);
				break;
			case HANDLE_SET_HEADICON_UPLOAD:
				L.d(TAG, "头像上传进行中.....");
				break;
			case HANDLE_SET_HEADICON_ERROR:
				L.d(TAG, "头像上传失败.....");
				if (uploadHeadIconRunnable != null) {
					// Removes the upload runnable from the service handler if it is still queued.
					ImService.getLZIMServiceHandler().removeCallbacks(
							uploadHeadIconRunnable);
				}
				break;
			// Runs when the server reports a head-icon change: the fresh path is reread, its cache
			// entry replaced and the in-memory bitmap evicted before reloading, so the old image
			// is not shown again.
			case HANDLE_SET_HEADICON_UPDATA:
				if (uploadHeadIconRunnable != null) {
					ImService.getLZIMServiceHandler().removeCallbacks(
							uploadHeadIconRunnable);
				}

				userInfoModel = new UserInfoDB(getApplicationContext())
						.getUserInfoModel(currentUserId);
				// 刷新自己的头像,重新需要加载
				LZImApplication.getInstance().removeUserFreshFilePathByUserID(
						currentUserId);
				LZImApplication.getInstance().addUserFreshFilePathToCaches(
						currentUserId, userInfoModel.getFreshFilePath());
				// 刷新左边自己的头像
				loadimage.ImageLoader.getInstance().removeMemCacheByKey(
						currentUserId);
				ImageOperateBll.getInstance().loadUserHeadIcon(currentUserId,
						mCurrentUserHeadIconView, 200, 200);

				break;
			case HANDLE_SET_CHECKVERSION_UPDATE:
				// The version check runs only with a live imSmack; the flag records that the user
				// started this check.
				if (ImService.imSmack != null) {
					new SoftWareUpdateBll(SetActivity.this, ImService.imSmack)
							.checkLZIMIsNeedUpdateSendIQ();
					LZDataManager.isClickCheckUpdateVersion = true;
				}

				break;
			}
		}
	};

	/**
	 * Inner class so it can post to mHandler and read resources; one instance uploads one cropped
	 * file to the personal-image server path.
	 */
	public class UploadHeadIconRunnable implements Runnable {

		private FileModel mFileModel;
		private String mFilePath;
		/**
		 * Read from resources when the runnable is constructed.
		 */
		private String serverPath_PersonalImage = getString(R.string.serverpath_personalimage);

		public UploadHeadIconRunnable(FileModel fileModel, String filePath) {
			mFileModel = fileModel;
			mFilePath = filePath;
		}

		@Override
		public void run() {

			try {
				ILZFileTransfer fileTransfer = LZFileTransferMain
						.getFileTransfer();
				// Init runs before every upload on the transfer object returned by
				// getFileTransfer.
				fileTransfer.Init();
				fileTransfer.uploadFile(mFileModel, serverPath_PersonalImage,
						new ILZFileTransferUploadProgressListener() {

							@Override
							public void onUploadProgress(String currentStep,
									long uploadSize, FileModel fileModel) {
								// Progress steps are matched by exact text: success carries the
								// server file name, failure carries the local path, and
								// in-progress carries no data.
								if (currentStep.equals("ftp文件上传成功")) {
									Message message = new Message();
									message.what = HANDLE_SET_HEADICON_SUCCESS;
									message.getData().putString("filepath",
											fileModel.getFileServerName());
									mHandler.sendMessage(message);

								} else if (currentStep.equals("ftp文件正在上传")) {
									Message message = new Message();
									message.what = HANDLE_SET_HEADICON_UPLOAD;
									mHandler.sendMessage(message);

								} else if (currentStep.equals("ftp文件上传失败")) {
									Message message = new Message();
									message.what = HANDLE_SET_HEADICON_ERROR;
									message.getData().putString("filepath",
											mFilePath);
									mHandler.sendMessage(message);

								}
							}
						});

			} catch (Exception e) {
				Message message = new Message();
				message.what = HANDLE_SET_HEADICON_ERROR;
				mHandler.sendMessage(message);

			}
		}
	}

	/**
	 * 清除所有缓存文件和缓存数据
	 */
	private class DelCacheFileAsyncTask extends
			LZAsyncTask<Void, Void, Void> {

		/**
		 * Set to true only when all six deletion steps report success.
		 */
		private boolean mAllDeleted = false;

		@Override
		protected Void doInBackground(Void... params) {

			String headFilePath = FilePathUtil.getFileHeadIconDir(SetActivity.this);
			String menuSiteFilePaht = FilePathUtil.getFileSiteIconDic(SetActivity.this);
			// The steps are chained, so each runs only if the one before returned true. Six 500 ms
			// pauses mean a full success takes at least 3 seconds.
			try {
				// 删除所有的应用内部的文件
				if (FileUtil.delFileByPath(FilePathUtil.getAppSoftDir(SetActivity.this))) {
					// 休眠0.5秒
					Thread.sleep(500);

					// 日志
					if (FileUtil.delFileByPath(FilePathUtil.getLogFilePath(SetActivity.this))) {
						// 休眠0.5秒
						Thread.sleep(500);

						// 缓存
						if (FileUtil.delFileByPath(FilePathUtil.getHeadCacheFilePath(SetActivity.this))) {
							// 休眠0.5秒
							Thread.sleep(500);

							// 截屏截图
							if (FileUtil.delFileByPath(FilePathUtil.getFileScreenShotCacheDic(SetActivity.this))) {
								// 休眠0.5秒
								Thread.sleep(500);

								// 删除旧的联系人头像文件
								UserInfoDB userInfoDB = new UserInfoDB(
										getApplicationContext());
								// Passes the head icon directory together with every head icon
								// recorded in UserInfoDB.
								if (FileUtil.delOldHeadioc(headFilePath,
										userInfoDB.getAllUserHeadIcon())) {
									// 休眠0.5秒
									Thread.sleep(500);
									MenuDB menuDB = new MenuDB(SetActivity.this.getApplicationContext());
									// The site icon directory is handled the same way with the
									// icons recorded in MenuDB.
									if(FileUtil.delOldHeadioc(menuSiteFilePaht, menuDB.getAllMenuIcon())){
										// 休眠0.5秒
										Thread.sleep(500);
										mAllDeleted = true;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The success dialog appears only while the progress dialog is still showing and every
			// step succeeded. After onDestroy it is null, and no result is shown.
			if (SetActivity.cleanCacheDialog != null
					&& SetActivity.cleanCacheDialog.isShowing()) {
				SetActivity.cleanCacheDialog.dismiss();
				if (mAllDeleted) {
					LZDialog.showRadioDialog(SetActivity.this,
							getString(R.string.public_dialog_title),
							getString(R.string.public_dialog_file_delete_success),
							getString(R.string.public_ok), CALL_BACK_MY_INFO, null);
				}
			}
		}
	}

}
