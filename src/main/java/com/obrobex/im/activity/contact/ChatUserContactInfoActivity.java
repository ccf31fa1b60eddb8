/*
 * Shows one contact's profile (name, login name, post, department, signature, mobile, telephone,
 * email and presence) and offers actions on it. onCreate inflates the layout and moves its content
 * into the pull-to-refresh scroll view. It then binds the widgets, shows or hides the mobile row
 * from a stored setting, and fills everything from the "userModel" Intent extra plus the local
 * user, user-info and online-user tables. Each onResume installs IQ callbacks on ImService.imSmack
 * and, when the network is up, requests fresh data. The callbacks post messages to the handler,
 * which rereads UserInfoDB on the main thread and redraws the screen. onDestroy detaches those
 * callbacks, drops pending messages and nulls the widget and data references.
 */
package com.obrobex.im.activity.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.interfaces.IIQForUserInfoAbstract;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshScrollView;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import loadimage.ImageLoader;

/**
 * Implements OnClickListener itself, so every clickable row and icon shares the one onClick
 * switch. The IQ callbacks and the UI share the fields below, and the handler is the only path
 * from a callback to the views.
 */
public class ChatUserContactInfoActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "ChatUserContactInfoActivity";
	/**
	 * Message codes for the handler's switch. They are compared for equality only, so their
	 * bit-like values have no combined meaning.
	 */
	private final int INIT_USERINFO_SUCCESS = 0x01;
	private final int INIT_USER_PERSONALMSG_SUCCESS = 0x02;
	private final int USERINFO_UPDATE_SUCCESS = 0x04;
	private View contactUserInfoView;
	private ImageView contactUserInfoHeadIcon;
	private TextView titleTextWidget;// title text
	private Button backBt;// back button
	private RelativeLayout contactUserInfoShowMobileView,
			contact_user_info_load_personalmsg,
			contact_user_info_load_department, contact_user_info_load_postname;
	private TextView contactUserInfoShowMobileViewLine;
	private UserModel userModel;
	private TextView tv_username, tv_loginname, tv_department, tv_postName,
			tv_Mobile, tv_TelePhone, tv_email, tv_personalMsg, personalmsg;
	private ImageView iv_phone, iv_mobile, iv_email, contact_user_info_load_personalmsg_nav,
			contact_user_info_load_department_nav,
			contact_user_info_load_postname_nav;
	private TextView contact_user_info_load_personalmsg_not_input,
			tv_showtype;
	private String userid, loginname, department, personalMsg;
	/**
	 * Set to 3 by initUserModelData and back to 0 by recycleMemory, so the refresh loops run over
	 * the three contact rows only while the screen is alive.
	 */
	private int userInfoDataArrayLength;
	/**
	 * Kept parallel to userInfoDataArray by index: 0 is tv_Mobile, 1 is tv_TelePhone and 2 is
	 * tv_email. onClick relies on the same indices.
	 */
	private TextView[] textViewArray;
	private String[] userInfoDataArray;
	private UserInfoModel userInfoModel;
	private Button bt_send_msg;
	private UserDB userDB;
	/**
	 * Filled by the user-info IQ callback with "loginname" and "showtype". It is read by the
	 * handler on the main thread, and a fresh map is built for each response.
	 */
	private ConcurrentHashMap<String, String> userInfo;
	/**
	 * Cleared when a detail screen is opened so that returning from it skips one IQ request. The
	 * else branch in sendIQGetRefreshUserInfo sets it back to true for the resume after that.
	 */
	private boolean isNeedGetUserInfo = true;
	private ViewGroup.LayoutParams userPersonalMsgParams;
	/**
	 * Maximum login-name length shown before truncation. A 20-character name shows its first 14
	 * characters followed by "...", while a name of 14 characters or fewer shows unchanged.
	 */
	private final int loginNameEms = 14;
	private String showtype;
	private LZPullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
	private OnlineUserDB onlineUserDB;
	private OnlineUserModel onlineUserModel;
	private Uri userContentUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "用户信息界面创建");
		contactUserInfoView = View.inflate(this, R.layout.contact_user_info,
				null);
		setContentView(contactUserInfoView);
		ExitAppliation.getInstance().addActivity(this);
		// Registered here and removed again in recycleMemory, so the application-wide lists hold
		// this instance only while it is alive.
		LZImApplication.getInstance().addNowTabActivity(this);// 將当前Activity的上下文添加進入集合中
		// The init steps must run in this order. The title step binds backBt, which
		// initContactUserInfoView then gives a listener, and the last two steps read widgets bound
		// by initContactUserInfoView. initUserModelData also builds the arrays that onResume and
		// the handler use.
		initUserInfoPullScrollView();
		initUserInfoTitleView();// 用户信息标题栏
		initContactUserInfoView();// 用户信息初始化主界面
		showUserMobileWithConfig();// 显示用户手机号码配置
		initUserModelData();// 初始化对应用户的数据信息
	}

	/**
	 * The LinearLayout is detached from its inflated parent before it is added to the refreshable
	 * ScrollView. A view can have only one parent, and addView throws IllegalStateException on a
	 * child that already has one.
	 */
	private void initUserInfoPullScrollView() {
		mPullScrollView = (LZPullToRefreshScrollView) findViewById(R.id.usercontactinfo_scrollview);
		mScrollView = mPullScrollView.getRefreshableView();
		LinearLayout linearly = (LinearLayout) findViewById(R.id.usercontactinfo_linearly);
		ViewGroup parent = (ViewGroup) linearly.getParent();
		parent.removeView(linearly);
		mScrollView.addView(linearly);
	}

	private void initUserInfoTitleView() {
		titleTextWidget = (TextView) findViewById(R.id.title_text);
		backBt = (Button) findViewById(R.id.text_left_btn);
		backBt.setText(getString(R.string.public_back));
		backBt.setTextColor(Color.WHITE);
		titleTextWidget.setText(getString(R.string.contact_userinfo));
	}

	/**
	 * Runs on every return to the screen, not just the first. The listeners are registered before
	 * the request is sent so that the reply finds this screen's callbacks installed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		LZImApplication.getInstance().getSpUtil()
				.setCurrentActiviry(getCurrentActivityName());// 保存当前界面名称
		registerIQListener();
		sendIQGetRefreshUserInfo();
	}

	/**
	 * Relies on the default Object.toString() form "package.ClassName@hash". For example,
	 * "com.obrobex.im.activity.contact.ChatUserContactInfoActivity@41a2b3c8" gives
	 * "ChatUserContactInfoActivity". A toString without "@" would make substring throw.
	 */
	private String getCurrentActivityName() {
		// 取 toString() 中最后一个 "." 与 "@" 之间的类名
		String contextString = this.toString();
		String activityName = contextString.substring(
				contextString.lastIndexOf(".") + 1,
				contextString.indexOf("@"));
		L.d(TAG, activityName);
		return activityName;
	}

	/**
	 * 在加载Activity的时候如果获取不到最新的用户个人信息，
	 * 则使用缓存中的用户个人详细信息
	 * */
	private void sendIQGetRefreshUserInfo() {
		// Prefers the login name stored in UserDB over the one already held, whenever the table
		// has a row for this user.
		UserModel storedUserModel = userDB.getUserModel(userid);
		if (storedUserModel != null)
			loginname = storedUserModel.getLoginName();
		// A state of 0 takes the cached path. Contact rows and presence come from UserInfoDB and
		// OnlineUserDB, and no IQ is sent.
		if (NetUtil.getNetWorkState(this) == 0) {
			// 非正常状态下
			userInfoModel = new UserInfoDB(getApplicationContext())
					.getUserInfoModel(userid);
			if (userInfoModel != null) {
				userInfoDataArray[0] = userInfoModel.getMobile();
				userInfoDataArray[1] = userInfoModel.getTelePhone();
				userInfoDataArray[2] = userInfoModel.getEmail();
				// Right-aligns each contact field. An empty value, or one equal to the
				// contact_userinfo_text_is_null string, is shown as the "not input" text instead.
				for (int i = 0; i < userInfoDataArrayLength; i++) {
					textViewArray[i].setGravity(Gravity.RIGHT);
					if (!TextUtils.isEmpty(userInfoDataArray[i])
							&& !userInfoDataArray[i]
									.equals(getString(R.string.contact_userinfo_text_is_null))) {
						textViewArray[i].setText(userInfoDataArray[i]);
					} else {
						textViewArray[i]
								.setText(getString(R.string.contact_userinfo_text_not_input));
					}
				}
				// Presence maps "outline", "chat", "dnd" and "away" to their labels. Any other
				// non-empty value leaves the label as it was, and a missing online row shows the
				// outline label.
				onlineUserModel = onlineUserDB
						.getOnlineUserModelByUserID(userid);
				if (onlineUserModel != null) {
					showtype = onlineUserModel.getShow();
					if (!TextUtils.isEmpty(showtype)
							&& showtype.equals("outline")) {
						tv_showtype.setText("(" + getString(R.string.public_outline)
								+ ")");
					}
					if (!TextUtils.isEmpty(showtype)
							&& showtype.equals("chat")) {
						tv_showtype.setText("("+ getString(R.string.public_online) + ")");
					}
					if (!TextUtils.isEmpty(showtype)
							&& showtype.equals("dnd")) {
						tv_showtype.setText("("+ getString(R.string.public_dnd)+ ")");
					}
					if (!TextUtils.isEmpty(showtype)
							&& showtype.equals("away")) {
						tv_showtype.setText("(" + getString(R.string.public_away)
								+ ")");
					}
				} else {
					tv_showtype.setText("(" + getString(R.string.public_outline)
							+ ")");
				}
				L.d(TAG, "设备网络异常，从缓存中获取用户个人信息");
			}
		} else {
			// 正常状态下
			onlineUserModel = onlineUserDB.getOnlineUserModelByUserID(userid);
			if (onlineUserModel != null) {
				showtype = onlineUserModel.getShow();
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("outline")) {
					tv_showtype.setText("(" + getString(R.string.public_outline)
							+ ")");
				}
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("chat")) {
					tv_showtype.setText("(" + getString(R.string.public_online)
							+ ")");
				}
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("dnd")) {
					tv_showtype.setText("(" + getString(R.string.public_dnd)
							+ ")");
				}
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("away")) {
					tv_showtype.setText("(" + getString(R.string.public_away)
							+ ")");
				}
			} else {
				tv_showtype.setText("(" + getString(R.string.public_outline)
						+ ")");
			}
			// The request goes out only when the flag allows it and the XMPP connection object
			// exists. Otherwise the flag is re-armed so the next onResume asks again.
			if (isNeedGetUserInfo && ImService.imSmack != null) {
				HashMap<String, Object> otherPara = new HashMap<String, Object>();
				otherPara.put("userid", userid);
				ImService.imSmack.sendLZIQToXmppServer(
						R.string.iq_lztype_lzuserinfo,
						R.string.iq_lztype_lzuserinfo_proce_user, otherPara);
				// The map has already been passed to sendLZIQToXmppServer and is emptied straight
				// after.
				if (otherPara.size() > 0)
					otherPara.clear();
				L.d(TAG, "设备网络正常，发送IQ获取该用户最新信息");
			} else {
				isNeedGetUserInfo = true;
			}
		}
		// A null userInfoModel overrides whatever presence label was set above with the outline
		// label. This happens when the cached read on the offline path finds no row.
		if (userInfoModel == null) {
			tv_showtype.setText("(" + getString(R.string.public_outline) + ")");
		}
		// Truncates a local copy, so loginname itself keeps its full value. For example,
		// "abcdefghijklmnopq" (17 characters) is shown as "abcdefghijklmn...".
		String loginContentText = loginname;
		if (!TextUtils.isEmpty(loginContentText) && loginContentText.length() > loginNameEms) {
			loginContentText = loginContentText.substring(0, loginNameEms);
			tv_loginname.setText(loginContentText + "...");
		} else {
			tv_loginname.setText(loginContentText);
		}
	}

	/**
	 * Created with the no-argument constructor while the activity's fields are initialised on the
	 * main thread, so it is bound to the main Looper. It is what moves IQ callback results onto
	 * the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_USERINFO_SUCCESS:
				L.d(TAG, "用户个人信息初始化成功");
				// Takes presence and login name from the callback's map. An empty login name falls
				// back to the UserDB row when one exists.
				showtype = userInfo.get("showtype");
				loginname = userInfo.get("loginname");
				if (TextUtils.isEmpty(loginname) && userDB.getUserModel(userid) != null)
					loginname = userDB.getUserModel(userid).getLoginName();
				userInfoModel = new UserInfoDB(getApplicationContext())
						.getUserInfoModel(userid);
				// The contact rows and login name are redrawn only when a UserInfoDB row exists
				// for this user. Otherwise they keep their previous text.
				if (userInfoModel != null) {
					userInfoDataArray[0] = userInfoModel.getMobile();
					userInfoDataArray[1] = userInfoModel.getTelePhone();
					userInfoDataArray[2] = userInfoModel.getEmail();
					for (int i = 0; i < userInfoDataArrayLength; i++) {
						textViewArray[i].setGravity(Gravity.RIGHT);
						if (!TextUtils.isEmpty(userInfoDataArray[i])
								&& !userInfoDataArray[i]
										.equals(getString(R.string.contact_userinfo_text_is_null))) {
							textViewArray[i].setText(userInfoDataArray[i]);
						} else {
							textViewArray[i]
									.setText(getString(R.string.contact_userinfo_text_not_input));
						}
					}
					String loginContentText = loginname;
					if (!TextUtils.isEmpty(loginContentText)
							&& loginContentText.length() > loginNameEms) {
						loginContentText = loginContentText.substring(0,
								loginNameEms);
						tv_loginname.setText(loginContentText + "...");
					} else {
						tv_loginname.setText(loginContentText);
					}
				}
				// Publishes presence to LZDataManager. "outline" sets the online flag false, while
				// "chat", "dnd" and "away" set it true. Other values leave the flag unchanged, but
				// the raw status string is always stored, even when null.
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("outline")) {
					tv_showtype.setText("("
							+ getString(R.string.public_outline) + ")");
					LZDataManager.chatUserContactInfoUserIsOnLineBoolean = false;
				}
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("chat")) {
					tv_showtype.setText("("
							+ getString(R.string.public_online) + ")");
					LZDataManager.chatUserContactInfoUserIsOnLineBoolean = true;
				}
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("dnd")) {
					tv_showtype.setText("(" + getString(R.string.public_dnd)
							+ ")");
					LZDataManager.chatUserContactInfoUserIsOnLineBoolean = true;
				}
				if (!TextUtils.isEmpty(showtype)
						&& showtype.equals("away")) {
					tv_showtype.setText("(" + getString(R.string.public_away)
							+ ")");
					LZDataManager.chatUserContactInfoUserIsOnLineBoolean = true;
				}
				LZDataManager.chatUserContactInfoUserStatus = showtype;
				// Reloads the head icon at 180 by 180, since a user-info reply may carry a new
				// picture.
				ImageOperateBll.getInstance().loadUserHeadIcon(userid,
						contactUserInfoHeadIcon, 180, 180);
				break;
			// Ignores the signature passed to the callback and rereads it from UserInfoDB. An
			// empty signature shrinks the row to a single list-item height, hides the arrow and
			// shows the "not input" text. A non-empty one uses the taller signature height and
			// shows the text with the arrow.
			case INIT_USER_PERSONALMSG_SUCCESS:
				userInfoModel = new UserInfoDB(getApplicationContext())
						.getUserInfoModel(userid);
				if (userInfoModel != null) {
					personalMsg = userInfoModel.getPersonalMsg();
					if (TextUtils.isEmpty(personalMsg)) {
						userPersonalMsgParams = contact_user_info_load_personalmsg
								.getLayoutParams();
						userPersonalMsgParams.height = (int) getResources()
								.getDimension(
										R.dimen.lz_public_listview_item_titleText_itemView_height);
						contact_user_info_load_personalmsg_nav
								.setVisibility(View.GONE);
						contact_user_info_load_personalmsg
								.setLayoutParams(userPersonalMsgParams);
						contact_user_info_load_personalmsg_not_input
								.setVisibility(View.VISIBLE);
						// The field only carries the params while the height is adjusted, and it
						// is cleared once setLayoutParams has applied them.
						userPersonalMsgParams = null;
					} else {
						userPersonalMsgParams = contact_user_info_load_personalmsg
								.getLayoutParams();
						userPersonalMsgParams
								.height = (int) getResources()
								.getDimension(
										R.dimen.contact_chatUserInfo_load_personalmsg_navview_height);
						contact_user_info_load_personalmsg
								.setLayoutParams(userPersonalMsgParams);
						tv_personalMsg.setText(personalMsg);
						contact_user_info_load_personalmsg_nav
								.setVisibility(View.VISIBLE);
						contact_user_info_load_personalmsg_not_input
								.setVisibility(View.GONE);
						userPersonalMsgParams = null;
					}
				} else {
					// Without a stored row, the row takes the same collapsed layout as an empty
					// signature.
					ViewGroup.LayoutParams params = contact_user_info_load_personalmsg
							.getLayoutParams();
					params.height = (int) getResources()
							.getDimension(
									R.dimen.lz_public_listview_item_titleText_itemView_height);
					contact_user_info_load_personalmsg_nav
							.setVisibility(View.GONE);
					contact_user_info_load_personalmsg.setLayoutParams(params);
					contact_user_info_load_personalmsg_not_input
							.setVisibility(View.VISIBLE);
				}
				break;
			// Looks up the row for the user id the callback put in msg.obj, then refreshes only
			// the three contact rows.
			case USERINFO_UPDATE_SUCCESS:
				userInfoModel = new UserInfoDB(getApplicationContext())
						.getUserInfoModel(msg.obj.toString());
				if (userInfoModel != null) {
					userInfoDataArray[0] = userInfoModel.getMobile();
					userInfoDataArray[1] = userInfoModel.getTelePhone();
					userInfoDataArray[2] = userInfoModel.getEmail();
					for (int i = 0; i < userInfoDataArrayLength; i++) {
						textViewArray[i].setGravity(Gravity.RIGHT);
						if (!TextUtils.isEmpty(userInfoDataArray[i])
								&& !userInfoDataArray[i]
										.equals(getString(R.string.contact_userinfo_text_is_null))) {
							textViewArray[i].setText(userInfoDataArray[i]);
						} else {
							textViewArray[i]
									.setText(getString(R.string.contact_userinfo_text_not_input));
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * 注册IQ回调，收到用户信息、个人签名或联系方式的返回后
	 * 通过handler更新当前界面
	 * */
	private void registerIQListener() {
		// Assigning these fields replaces any callbacks set earlier on the shared imSmack. When
		// imSmack is null, nothing is registered and no reply reaches this screen.
		if (ImService.imSmack != null) {
			ImService.imSmack.iIQForUserInfoInterface = new IIQForUserInfoAbstract() {

				@Override
				public void receiveIQForUser(boolean userInfoResult,
						String loginname, String showtype) {
					// Only successful replies are forwarded; a failed result changes nothing on
					// screen.
					if (userInfoResult) {
						// A new map per reply, which the handler reads once the message is
						// delivered.
						userInfo = new ConcurrentHashMap<String, String>();
						userInfo.put("loginname", loginname);
						userInfo.put("showtype", showtype);
						Message message = new Message();
						message.what = INIT_USERINFO_SUCCESS;
						handler.sendMessage(message);
					}
				}

			};
			ImService.imSmack.iIQForUserSettingInterface = new IIQForUserSettingAbatract() {

				@Override
				public void receiveIQForPersonalmsg(boolean personalmsgResult,
						String userID, String personalMsg) {
					if (personalmsgResult) {
						Message message = new Message();
						message.what = INIT_USER_PERSONALMSG_SUCCESS;
						handler.sendMessage(message);
					}
				}

				@Override
				public void receiveIQForUserInfo(String userid,
						String telephone, String email, String mobile) {
					// The contact values in the arguments are not forwarded. Only the user id
					// travels, and the handler rereads the stored row.
					Message message = new Message();
					message.obj = userid;
					message.what = USERINFO_UPDATE_SUCCESS;
					handler.sendMessage(message);
				}

			};
		}
	}

	/**
	 * Requires a serialized UserModel under the "userModel" extra, since getUserID is called on it
	 * directly. The opened user id is also published to LZDataManager.
	 */
	private void initUserModelData() {
		onlineUserDB = new OnlineUserDB(getApplicationContext());
		userDB = new UserDB(getApplicationContext());
		userModel = (UserModel) getIntent().getSerializableExtra("userModel");
		userid = userModel.getUserID();
		LZDataManager.chatUserContactInfoUserID = userid;
		userInfoModel = new UserInfoDB(getApplicationContext())
				.getUserInfoModel(userid);
		// Without a stored row, an empty model carrying only the user id is used, so the reads of
		// signature and contact fields below still have an object to call.
		if (userInfoModel == null) {
			userInfoModel = new UserInfoModel();
			userInfoModel.setUserID(userid);
		}
		loginname = userModel.getLoginName();
		// An empty login name from the Intent makes the method switch to the UserDB copy of the
		// user. The post, name and department below then come from that stored model.
		if (TextUtils.isEmpty(loginname)) {
			userModel = userDB.getUserModel(userid);
			if (userModel != null)
				loginname = userModel.getLoginName();
		}
		// Unlike the refresh paths, this truncates the field itself, so loginname holds at most 14
		// characters until the next refresh overwrites it.
		if (!TextUtils.isEmpty(loginname) && loginname.length() > loginNameEms) {
			loginname = loginname.substring(0, loginNameEms);
			tv_loginname.setText(loginname + "...");
		} else {
			tv_loginname.setText(loginname);
		}
		// The post arrow is shown only when there is a post to open. The row stays clickable, but
		// onClick ignores it when the post is empty.
		String postName = userModel.getOPName();
		if (!TextUtils.isEmpty(postName)) {
			tv_postName.setText(userModel.getOPName());
			contact_user_info_load_postname_nav.setVisibility(View.VISIBLE);
		} else {
			tv_postName.setText("");
			contact_user_info_load_postname_nav.setVisibility(View.GONE);
		}
		tv_postName.setGravity(Gravity.RIGHT);
		ImageOperateBll.getInstance().loadUserHeadIcon(userid,
				contactUserInfoHeadIcon, 180, 180);
		// The signature layout below matches the handler's INIT_USER_PERSONALMSG_SUCCESS branch,
		// so the first draw and later updates look the same.
		personalMsg = userInfoModel.getPersonalMsg();
		tv_username.setText(userModel.getShowUserName_Ext());
		department = userModel.getShowOrgName();
		if (!TextUtils.isEmpty(department)) {
			tv_department.setText(department);
			contact_user_info_load_department_nav.setVisibility(View.VISIBLE);
		} else {
			contact_user_info_load_department_nav.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(personalMsg)) {
			userPersonalMsgParams = contact_user_info_load_personalmsg
					.getLayoutParams();
			userPersonalMsgParams.height = (int) getResources()
					.getDimension(
							R.dimen.lz_public_listview_item_titleText_itemView_height);
			contact_user_info_load_personalmsg_nav.setVisibility(View.GONE);
			contact_user_info_load_personalmsg
					.setLayoutParams(userPersonalMsgParams);
			contact_user_info_load_personalmsg_not_input
					.setVisibility(View.VISIBLE);
			userPersonalMsgParams = null;
		} else {
			userPersonalMsgParams = contact_user_info_load_personalmsg
					.getLayoutParams();
			userPersonalMsgParams
					.height = (int) getResources()
					.getDimension(
							R.dimen.contact_chatUserInfo_load_personalmsg_navview_height);
			contact_user_info_load_personalmsg
					.setLayoutParams(userPersonalMsgParams);
			tv_personalMsg.setText(personalMsg);
			contact_user_info_load_personalmsg_nav.setVisibility(View.VISIBLE);
			contact_user_info_load_personalmsg_not_input
					.setVisibility(View.GONE);
			userPersonalMsgParams = null;
		}
		// Built here once and reused by the offline path, the handler and onClick. The index order
		// (mobile, telephone, email) must stay matched to the TextView order.
		textViewArray = new TextView[] { tv_Mobile, tv_TelePhone, tv_email };
		userInfoDataArray = new String[] { userInfoModel.getMobile(),
				userInfoModel.getTelePhone(), userInfoModel.getEmail() };
		userInfoDataArrayLength = userInfoDataArray.length;
		for (int i = 0; i < userInfoDataArrayLength; i++) {
			textViewArray[i].setGravity(Gravity.RIGHT);
			if (!TextUtils.isEmpty(userInfoDataArray[i])
					&& !userInfoDataArray[i]
							.equals(getString(R.string.contact_userinfo_text_is_null))) {
				// Only this first fill sizes the field to the value's length in ems. For example,
				// an 11-digit number gives an 11-em view, and later refreshes change the text but
				// not the width.
				textViewArray[i].setEms(userInfoDataArray[i].length());
				textViewArray[i].setText(userInfoDataArray[i]);
			} else {
				textViewArray[i]
						.setText(getString(R.string.contact_userinfo_text_not_input));
			}
		}
	}

	/**
	 * Driven by a stored preference. When it is false, both the mobile row and its divider line
	 * are removed from the layout.
	 */
	private void showUserMobileWithConfig() {
		if (LZImApplication.getInstance().getSpUtil()
				.getShowUserMobile()) {
			contactUserInfoShowMobileViewLine.setVisibility(View.VISIBLE);
			contactUserInfoShowMobileView.setVisibility(View.VISIBLE);
		} else {
			contactUserInfoShowMobileViewLine.setVisibility(View.GONE);
			contactUserInfoShowMobileView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after initUserInfoTitleView, because it sets a listener on backBt, which is bound
	 * there.
	 */
	private void initContactUserInfoView() {
		contactUserInfoHeadIcon = (ImageView) findViewById(R.id.iv_user_head_icon);
		contactUserInfoShowMobileView = (RelativeLayout) findViewById(R.id.contact_user_info_show_mobile_view);
		contact_user_info_load_personalmsg = (RelativeLayout) findViewById(R.id.contact_user_info_load_personalmsg);
		contact_user_info_load_department = (RelativeLayout) findViewById(R.id.contact_user_info_load_department);
		contact_user_info_load_postname = (RelativeLayout) findViewById(R.id.contact_user_info_load_postname);
		contactUserInfoShowMobileViewLine = (TextView) findViewById(R.id.contact_user_info_show_mobile_view_line);
		contact_user_info_load_personalmsg_nav = (ImageView) findViewById(R.id.contact_user_info_load_personalmsg_nav);
		contact_user_info_load_department_nav = (ImageView) findViewById(R.id.contact_user_info_load_department_nav);
		contact_user_info_load_postname_nav = (ImageView) findViewById(R.id.contact_user_info_load_postname_nav);
		contact_user_info_load_personalmsg_not_input = (TextView) findViewById(R.id.contact_user_info_load_personalmsg_not_input);
		tv_username = (TextView) findViewById(R.id.tv_account);
		tv_loginname = (TextView) findViewById(R.id.user_loginname);
		tv_personalMsg = (TextView) findViewById(R.id.tv_signature);
		tv_department = (TextView) findViewById(R.id.tv_department);
		tv_postName = (TextView) findViewById(R.id.tv_post);
		tv_Mobile = (TextView) findViewById(R.id.tv_phone);
		tv_TelePhone = (TextView) findViewById(R.id.tv_mobile);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_showtype = (TextView) findViewById(R.id.contactUserInfoShowType);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		iv_mobile = (ImageView) findViewById(R.id.iv_mobile);
		iv_email = (ImageView) findViewById(R.id.iv_email);
		personalmsg = (TextView) findViewById(R.id.personalmsg);
		bt_send_msg = (Button) findViewById(R.id.bt_send_msg);
		bt_send_msg.setOnClickListener(this);
		contact_user_info_load_personalmsg.setOnClickListener(this);
		contact_user_info_load_department.setOnClickListener(this);
		contact_user_info_load_postname.setOnClickListener(this);
		backBt.setOnClickListener(this);
		iv_phone.setOnClickListener(this);
		iv_mobile.setOnClickListener(this);
		iv_email.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;
		// Each detail screen gets "userContactInfo_Key" naming the extra that carries the text.
		// Opening one clears isNeedGetUserInfo, so coming back does not trigger an IQ request.
		case R.id.contact_user_info_load_postname:
			String userPostName = userModel.getOPName();
			if (!TextUtils.isEmpty(userPostName)) {
				Intent intentLoadUserPostName = new Intent(this,
						ChatUserContactInfoContentActivity.class);
				intentLoadUserPostName.putExtra("userContactInfo_Key",
						"user_postname");
				intentLoadUserPostName.putExtra("user_postname", userPostName);
				startActivity(intentLoadUserPostName);
				isNeedGetUserInfo = false;
			}
			break;
		case R.id.contact_user_info_load_department:
			if (!TextUtils.isEmpty(department)) {
				Intent intentLoadUserDepartment = new Intent(this,
						ChatUserContactInfoContentActivity.class);
				intentLoadUserDepartment.putExtra("userContactInfo_Key",
						"user_department");
				intentLoadUserDepartment.putExtra("user_department", department);
				startActivity(intentLoadUserDepartment);
				isNeedGetUserInfo = false;
			}
			break;
		// Index 0 is passed to the phone dialog, index 1 to the call-or-SMS list, and index 2 to
		// the email dialog.
		case R.id.iv_phone:
			showCallPhoneDialog(userInfoDataArray[0]);
			break;
		case R.id.iv_mobile:
			showCallMobilePhoneDialog(userInfoDataArray[1]);
			break;
		case R.id.iv_email:
			sendEmailWithEmailAddress(userInfoDataArray[2]);
			break;
		case R.id.contact_user_info_load_personalmsg:
			// Reads the signature from the current model, which the handler may have replaced. The
			// "not input" placeholder is treated as no signature.
			String userPersonalMsg = userInfoModel != null ? userInfoModel.getPersonalMsg() : null;
			if (!TextUtils.isEmpty(userPersonalMsg)
					&& !userPersonalMsg
							.equals(getString(R.string.contact_userinfo_text_not_input))) {
				Intent intentLoadUserPersonalMsg = new Intent(this,
						ChatUserContactInfoContentActivity.class);
				intentLoadUserPersonalMsg.putExtra("userContactInfo_Key",
						"user_personal_signature");
				intentLoadUserPersonalMsg.putExtra("user_personal_signature",
						userPersonalMsg);
				startActivity(intentLoadUserPersonalMsg);
				isNeedGetUserInfo = false;
			}
			break;
		case R.id.bt_send_msg:
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("Chat_Key", "chat");
			// The chat screen is keyed by a dialog id that LZDataManager.GetDialogID derives from
			// this contact's id and the signed-in user's id.
			intent.putExtra("dialogID", LZDataManager.GetDialogID(userModel
					.getUserID(), LZImApplication.getInstance()
					.getSpUtil().getCurrentUserID()));
			intent.putExtra("chatTitleContent", userModel
					.getShowUserName());
			startActivity(intent);
			break;
		}
	}

	private void showCallPhoneDialog(final String phone) {
		// The dialog opens only for a real number, not an empty value or the "not input" text.
		// Confirming sends ACTION_CALL on the tel-prefix resource plus the number, and ACTION_CALL
		// places the call directly and needs the CALL_PHONE permission.
		if (!TextUtils.isEmpty(phone)
				&& !phone
						.equals(getString(R.string.contact_userinfo_text_not_input)))
			LZDialog.showSelectDialog(this,
					getString(R.string.public_dialog_title), phone,
					getString(R.string.contact_userinfo_call),
					getString(R.string.public_cancel), 0,
					new LZDialog.DialogClickListener() {
						@Override
						public void confirm() {
							Uri uri = Uri
									.parse(getString(R.string.contact_userinfo_uri_tel)
											+ phone);
							Intent intent = new Intent(Intent.ACTION_CALL, uri);
							startActivity(intent);
						}

						@Override
						public void cancel() {

						}
					});
	}

	private void showCallMobilePhoneDialog(final String mobilePhone) {
		if (!TextUtils.isEmpty(mobilePhone)
				&& !mobilePhone
						.equals(getString(R.string.contact_userinfo_text_not_input))) {
			// The selected item is matched by its text. The call item builds a tel URI for
			// ACTION_CALL, the SMS item builds an smsto URI for ACTION_SENDTO, and any other
			// result does nothing.
			String[] items = { getString(R.string.contact_userinfo_call_mobilephone),
					getString(R.string.contact_userinfo_send_sms) };
			LZDialog.showListDialog(this,
					getString(R.string.contact_userinfo),
					getString(R.string.contact_userinfo_call_mobilephone), items,
					8, 0, new LZDialog.DialogItemClickListener() {
						@Override
						public void confirm(String result) {
							if (result.equals(getString(R.string.contact_userinfo_call_mobilephone))) {
								userContentUri = Uri
										.parse(getString(R.string.contact_userinfo_uri_tel)
												+ mobilePhone);
								Intent intent = new Intent(Intent.ACTION_CALL,
										userContentUri);
								startActivity(intent);
							} else if (result.equals(getString(R.string.contact_userinfo_send_sms))) {
								userContentUri = Uri
										.parse(getString(R.string.contact_userinfo_uri_smsto)
												+ mobilePhone);
								Intent mIntent = new Intent(
										Intent.ACTION_SENDTO, userContentUri);
								startActivity(mIntent);
							}
						}
					});
		}
	}

	private void sendEmailWithEmailAddress(final String email) {
		// Shown only for a non-empty address other than the "not input" text. Confirming opens
		// ACTION_SENDTO on the mailto-prefix resource plus the address.
		if (!TextUtils.isEmpty(email)
				&& !email
						.equals(getString(R.string.contact_userinfo_text_not_input)))
			LZDialog.showSelectDialog(this,
					getString(R.string.public_dialog_title), email,
					getString(R.string.contact_userinfo_send_mail),
					getString(R.string.public_cancel), 0,
					new LZDialog.DialogClickListener() {
						@Override
						public void confirm() {
							userContentUri = Uri
									.parse(getString(R.string.contact_userinfo_uri_mailto)
											+ email);
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									userContentUri);
							intent.putExtra(Intent.EXTRA_EMAIL, email);
							startActivity(intent);
						}

						@Override
						public void cancel() {

						}
					});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onActivityResume in onResume, so the image loader is told of each pause and
		// resume of this screen.
		ImageLoader.getInstance().onActivityPause();
	}

	@Override
	protected void onDestroy() {
		// Cleanup runs before super.onDestroy. When LZDataManager.isRecycleGC is set, a System.gc
		// request is also queued on the service's executor rather than run on the main thread.
		recycleMemory();
		super.onDestroy();
		if (LZDataManager.isRecycleGC) {
			ImService.getLZIMServiceHandler().execute(
					new Runnable() {
						@Override
						public void run() {
							System.gc();
						}
					});
		}
	}

	/**
	 * Detaches both IQ callbacks so later replies no longer reach this instance.
	 * removeCallbacksAndMessages(null) drops every pending message before the handler is nulled,
	 * and the array length is zeroed so the refresh loops do no work.
	 */
	private void recycleMemory() {
		ExitAppliation.getInstance().removeActivity(this);
		LZImApplication.getInstance().removeNowTabActivity(this);
		if (ImService.imSmack != null && ImService.imSmack.iIQForUserInfoInterface != null) {
			ImService.imSmack.iIQForUserInfoInterface = null;
		}
		if (ImService.imSmack != null && ImService.imSmack.iIQForUserSettingInterface != null) {
			ImService.imSmack.iIQForUserSettingInterface = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		userInfoDataArrayLength = 0;
		// Clears each listener set in initContactUserInfoView before its widget reference is
		// nulled.
		bt_send_msg.setOnClickListener(null);
		contact_user_info_load_personalmsg.setOnClickListener(null);
		contact_user_info_load_department.setOnClickListener(null);
		contact_user_info_load_postname.setOnClickListener(null);
		backBt.setOnClickListener(null);
		iv_phone.setOnClickListener(null);
		iv_mobile.setOnClickListener(null);
		iv_email.setOnClickListener(null);
		userContentUri = null;
		mPullScrollView = null;
		mScrollView = null;
		contactUserInfoView = null;
		contactUserInfoShowMobileView = null;
		contact_user_info_load_personalmsg = null;
		contact_user_info_load_department = null;
		contactUserInfoShowMobileViewLine = null;
		contactUserInfoHeadIcon = null;
		tv_username = null;
		tv_loginname = null;
		tv_postName = null;
		tv_department = null;
		tv_Mobile = null;
		tv_TelePhone = null;
		tv_email = null;
		tv_personalMsg = null;
		personalmsg = null;
		iv_phone = null;
		iv_mobile = null;
		iv_email = null;
		contact_user_info_load_personalmsg_nav = null;
		contact_user_info_load_department_nav = null;
		contact_user_info_load_personalmsg_not_input = null;
		contact_user_info_load_postname = null;
		bt_send_msg = null;
		userModel = null;
		userInfoModel = null;
		userid = null;
		loginname = null;
		department = null;
		personalMsg = null;
		// Empties both arrays element by element before dropping them. The last line leaves
		// isNeedGetUserInfo false.
		for (int i = 0; i < textViewArray.length; i++) {
			textViewArray[i] = null;
		}
		textViewArray = null;
		for (int i = 0; i < userInfoDataArray.length; i++) {
			userInfoDataArray[i] = null;
		}
		userInfoDataArray = null;
		if (userInfo != null) {
			userInfo.clear();
			userInfo = null;
		}
		if (onlineUserDB != null)
			onlineUserDB = null;
		if (onlineUserModel != null)
			onlineUserModel = null;
		isNeedGetUserInfo = false;
	}
}
