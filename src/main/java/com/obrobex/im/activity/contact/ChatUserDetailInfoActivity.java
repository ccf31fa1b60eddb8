/*
 * Shows another user's details. The header holds the avatar and display name, and the list below
 * offers chat-log search and, when a setting allows it, chat-log download. The header can open the
 * full contact info screen or start a discussion group seeded with this user. Server replies
 * arrive through two listeners placed on the shared ImService.imSmack object at each resume. Those
 * listeners only post codes to the handler, and the handler dismisses dialogs and starts the chat
 * or chat-log screens. onDestroy clears the shared listener slots only when they still hold this
 * screen's listeners, then drops the fields.
 */
package com.obrobex.im.activity.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.activity.contact.chat.ChatLogActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.adapter.ChatUserDetailInfoAdapter;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.bll.PublicGroupBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IIQForChatLogAbatract;
import com.obrobex.im.interfaces.IIQForMixGroupAbatract;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import loadimage.ImageLoader;

public class ChatUserDetailInfoActivity extends ActivitySupport implements OnClickListener, OnItemClickListener {

	/**
	 * CHOOSE_PEOPLE_RESULT is the request code for the people chooser. The HANDLE_ values are
	 * Message.what codes that the listeners post and the handler dispatches on.
	 */
	private final int CHOOSE_PEOPLE_RESULT = 1;
	private final int HANDLE_RECEIVE_INFO = 2;
	private final int HANDLE_CHATLOG_NULL = 3;
	private final int HANDLE_CHATLOG_DOWNLOAD_SUCCESS = 4;
	private final int HANDLE_CHATLOG_DOWNLOAD_START = 5;

	private UserModel userModel;
	private ChatUserDetailInfoAdapter userDetailInfoAdapter;

	private LZPullToRefreshListView pullToRefreshListView;
	private ListView chatUserDetailInfoListView;
	private LinearLayout chatUserDetailInfoHeaderView;
	private RelativeLayout chat_user_detailsinfo_load_userinfo;
	private ImageView chat_user_detailsinfo_headicon;
	private ImageView chat_user_detailsinfo_headicon_top;
	private ImageView chat_userdetailsinfo_create_mixgroup;
	private TextView chat_user_detailsinfo_account;

	/**
	 * This progress dialog is shown while a chat-log download is pending. While it is showing,
	 * both the back key and the back button are blocked.
	 */
	private Dialog downLoadChatLogDialog;

	/**
	 * References to the installed listeners are kept so that onDestroy can tell whether the shared
	 * slots still belong to this screen.
	 */
	private IIQForChatLogAbatract chatLogListener;
	private IIQForMixGroupAbatract mixGroupListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_user_info);

		ExitAppliation.getInstance().addActivity(this);
		LZImApplication.getInstance().addNowTabActivity(this);
		initUserModelData();
		initChatUserDetailInfoTitleView();
		initChatUserDetailInfoView();
		initDownLoadChatLogDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
		updateUI();
		registerIQListener();
	}

	@Override
	protected void registerIQListener(){
		// With no connection object, no listeners are installed. Because this runs on every
		// resume, each call replaces both slots with fresh listeners.
		if (ImService.imSmack == null) {
			return;
		}
		ImService.imSmack.iIQForChatLogInterface = chatLogListener = new IIQForChatLogAbatract() {

			@Override
			public void receiveIQForDownloadChatLogNull(boolean chatlogisnull) {
				// Only a true report posts a message; a false report is ignored.
				if (chatlogisnull) {
					Message message = new Message();
					message.what = HANDLE_CHATLOG_NULL;
					handler.sendMessage(message);
				}
			}

			@Override
			public void receiveIQForDownloadChatLogSuccess(boolean chatLogResult) {
				if (chatLogResult) {
					Message message = new Message();
					message.what = HANDLE_CHATLOG_DOWNLOAD_SUCCESS;
					handler.sendMessage(message);
				}
			}
		};
		
		ImService.imSmack.iIQForMixGroupInterface = mixGroupListener = new IIQForMixGroupAbatract() {
			
			@Override
			public void receiveIQForAdd(PublicGroupModel mixGroupModel) {
				L.d("ChatUserDetailInfoActivity", " "	+ mixGroupModel.getGroupName());
				L.d("ChatUserDetailInfoActivity", "讨论组创建时间为: "+ mixGroupModel.getCreateTime().toString());
				Message msg = new Message();
				msg.what = HANDLE_RECEIVE_INFO;
				msg.obj = mixGroupModel;
				handler.sendMessage(msg);
			}
		};
	}

	private void updateUI() {
		chat_user_detailsinfo_headicon_top.setVisibility(View.GONE);
		// The online drawable is shown first, and the image loader then loads the user's head icon
		// at 180 by 180.
		chat_user_detailsinfo_headicon.setImageResource(R.drawable.online);
		chat_user_detailsinfo_headicon_top.setVisibility(View.GONE);

		ImageOperateBll.getInstance().loadUserHeadIcon(userModel.getUserID(),
				chat_user_detailsinfo_headicon, 180, 180);

		// The width in ems is set to the character count of the name, so a five-character name
		// gets a five-em-wide view.
		chat_user_detailsinfo_account.setEms(userModel.getShowUserName()
				.length());
		chat_user_detailsinfo_account.setText(userModel.getShowUserName());
	}

	private void initUserModelData() {
		// The intent must carry a serialized "userModel", because updateUI and later steps read it
		// without a null check.
		userModel = (UserModel) getIntent().getSerializableExtra("userModel");
	}

	private void initChatUserDetailInfoTitleView() {
		// Runs before any nav_ field is used below.
		super.getNavAreaControl();
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn.setText(getResources().getString(
				R.string.public_back));
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(getString(R.string.contact_userinfo));
		nav_text_left_btn.setOnClickListener(this);
	}

	private void initChatUserDetailInfoView() {
		// The header is inflated without a parent and added as the list's header view, so it
		// occupies list position 0, which onItemClick skips.
		chatUserDetailInfoHeaderView = (LinearLayout) View.inflate(this,
				R.layout.chat_user_detailsinfo_headview, null);

		chat_user_detailsinfo_load_userinfo = (RelativeLayout) chatUserDetailInfoHeaderView
				.findViewById(R.id.chat_user_detailsinfo_load_userinfo);
		chat_user_detailsinfo_headicon = (ImageView) chatUserDetailInfoHeaderView
				.findViewById(R.id.chat_userdetailsinfo_headicon);
		chat_user_detailsinfo_headicon_top = (ImageView) chatUserDetailInfoHeaderView
				.findViewById(R.id.chat_userdetailsinfo_headicon_top);
		chat_userdetailsinfo_create_mixgroup = (ImageView) chatUserDetailInfoHeaderView
				.findViewById(R.id.chat_userdetailsinfo_create_mixgroup);
		chat_user_detailsinfo_account = (TextView) chatUserDetailInfoHeaderView
				.findViewById(R.id.chat_userdetailsinfo_account);
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.chat_user_detailsinfo_listview);
		chatUserDetailInfoListView = pullToRefreshListView.getRefreshableView();
		chatUserDetailInfoListView.addHeaderView(chatUserDetailInfoHeaderView);
		chatUserDetailInfoListView.setBackgroundResource(R.drawable.bodybg);
		chatUserDetailInfoListView.setOnItemClickListener(this);

		chat_user_detailsinfo_load_userinfo.setOnClickListener(this);
		chat_userdetailsinfo_create_mixgroup.setOnClickListener(this);

		// The adapter gets one or two labels depending on this setting. onItemClick identifies
		// rows by comparing their text with the same string resources, so the labels and those
		// checks must stay in step.
		if (getSpUtil().getOpenChatlogFunction()) {
			String[] openchatlogfunction = {
					getString(R.string.contact_chatinfo_search_chatlog),
					getString(R.string.contact_chatinfo_download_chatlog) };
			userDetailInfoAdapter = new ChatUserDetailInfoAdapter(
					openchatlogfunction);
		} else {
			String[] closechatlogfunction = { getString(R.string.contact_chatinfo_search_chatlog) };
			userDetailInfoAdapter = new ChatUserDetailInfoAdapter(
					closechatlogfunction);
		}

		chatUserDetailInfoListView.setAdapter(userDetailInfoAdapter);
	}

	private void initDownLoadChatLogDialog() {
		downLoadChatLogDialog = DialogUtil.getProgressDialog(this);
	}

	// Back key is ignored while the chat log download dialog is showing
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The event is passed to super only for the back key when the dialog exists and is not
		// showing. Any other key, and back while downloading, returns false without calling super,
		// so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && downLoadChatLogDialog != null
				&& !downLoadChatLogDialog.isShowing()) {
			return super.onKeyDown(keyCode, event);
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			// The button closes the screen only when no download dialog is showing, the same rule
			// as onKeyDown.
			if (downLoadChatLogDialog != null
					&& !downLoadChatLogDialog.isShowing()) {
				finish();
			}
			break;
		case R.id.chat_userdetailsinfo_create_mixgroup:
			// The chooser receives a one-element list holding the viewed user under
			// "selectedpeople". Its result returns through onActivityResult with
			// CHOOSE_PEOPLE_RESULT.
			Intent createTalkGroupModelIntent = new Intent(
					ChatUserDetailInfoActivity.this, ChoosePeopleActivity.class);
			ArrayList<UserModel> userModels = new ArrayList<UserModel>();
			userModels.add(userModel);
			createTalkGroupModelIntent.putExtra("selectedpeople", userModels);
			startActivityForResult(createTalkGroupModelIntent,
					CHOOSE_PEOPLE_RESULT);
			break;
		case R.id.chat_user_detailsinfo_load_userinfo:
			Intent intent = new Intent(ChatUserDetailInfoActivity.this,
					ChatUserContactInfoActivity.class);
			intent.putExtra("userModel", userModel);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_PEOPLE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					ArrayList<UserModel> checkedUserModelList = (ArrayList<UserModel>) data
							.getSerializableExtra("checkedUserModelList");

					// An empty selection does nothing. Otherwise the list gets the current user,
					// loaded from UserDB, and then the viewed user. For example, a chooser
					// returning [B, C] while viewing A becomes [B, C, me, A].
					if (checkedUserModelList.size() != 0) {
						UserModel myInfo = new UserModel();
						myInfo = new UserDB(getApplicationContext())
								.getUserModel(getSpUtil().getCurrentUserID());
						checkedUserModelList.add(myInfo);
						checkedUserModelList.add(userModel);

						PublicGroupBll mixGroupBll = new PublicGroupBll();
						// Existing groups of type "1" are searched for one that matches this
						// member list. A match opens that group's chat directly; null means a new
						// group has to be created on the server.
						PublicGroupModel resultGroupModel = mixGroupBll
								.isNeedCreateMixGroupModel(
										this,
										new PublicGroupDB(
												getApplicationContext())
												.getPublicGroupsByType("1",
														null),
										checkedUserModelList);

						if (resultGroupModel == null) {
							// Creation waits for the server ping and then needs a live connection.
							// The new group comes back through receiveIQForAdd and
							// HANDLE_RECEIVE_INFO, which call startChatActivity.
							isConnectedWithServer(new ConnectWithServerListener() {

								@Override
								public void onAfterReceivePingIQ(String state) {
									if (ImService.imSmack != null) {
										PublicGroupBll mixGroupBll = new PublicGroupBll();
										mixGroupBll.createMixGroupModel(
												checkedUserModelList,
												ImService.imSmack);
									}
								}
							});
						} else {
							startChatActivity(resultGroupModel);
						}
					}
				}
			}
		}
	}

	private void startChatActivity(PublicGroupModel mixGroupModel) {
		// Opens ChatActivity in group-chat mode, using the group's ID as dialogID and its name as
		// the title.
		Intent intent = new Intent(ChatUserDetailInfoActivity.this,
				ChatActivity.class);
		intent.putExtra("Chat_Key", "groupchat");
		intent.putExtra("dialogID", mixGroupModel.getGroupID());
		intent.putExtra("chatTitleContent", mixGroupModel.getGroupName());
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header view. Other rows are matched by their label text, not by
		// position, so the optional download row does not shift the search row's handling.
		if (position != 0) {
			String chatDetailInfoItem = chatUserDetailInfoListView
					.getItemAtPosition(position).toString();

			if (chatDetailInfoItem
					.equals(getString(R.string.contact_chatinfo_search_chatlog))) {
				Intent searchChatLogIntent = new Intent(
						ChatUserDetailInfoActivity.this, ChatLogActivity.class);
				searchChatLogIntent.putExtra("chatLog_Key",
						"search_usermodel_chatLog");
				searchChatLogIntent.putExtra("userModel", userModel);
				startActivity(searchChatLogIntent);
			} else if (chatDetailInfoItem
					.equals(getString(R.string.contact_chatinfo_download_chatlog))) {
				// After the ping, the progress dialog is shown through the handler and the
				// download request is sent. The outcome returns through chatLogListener as
				// HANDLE_CHATLOG_NULL or HANDLE_CHATLOG_DOWNLOAD_SUCCESS.
				isConnectedWithServer(new ConnectWithServerListener() {

					@Override
					public void onAfterReceivePingIQ(String state) {
						Message message = new Message();
						message.what = HANDLE_CHATLOG_DOWNLOAD_START;
						handler.sendMessage(message);
						downloadChatLogByTime();
					}
				});
			}
		}
	}

	private void downloadChatLogByTime() {
		// The dialog ID is built by LZDataManager.GetDialogID from the viewed user's ID and the
		// current user's ID. The request is sent with empty msgid and datetime.
		String groupid = LZDataManager.GetDialogID(userModel.getUserID(),
				getSpUtil().getCurrentUserID());

		if (ImService.imSmack != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("msgid", "");
			otherPara.put("datetime", "");
			otherPara.put("dialogid", groupid);
			otherPara.put("downloadtype", 1);
			ImService.imSmack.sendLZIQToXmppServer(
					R.string.iq_lztype_lzchatlog,
					R.string.iq_lztype_lzchatlog_proce_downloadchatlogbytime,
					otherPara);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().onActivityPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A slot is cleared only if it still holds this screen's listener, so a listener installed
		// by another screen in the meantime is kept.
		if (ImService.imSmack != null) {
			if (ImService.imSmack.iIQForChatLogInterface == chatLogListener) {
				ImService.imSmack.iIQForChatLogInterface = null;
			}
			if (ImService.imSmack.iIQForMixGroupInterface == mixGroupListener) {
				ImService.imSmack.iIQForMixGroupInterface = null;
			}
		}
		recycleMemory();
	}

	private void recycleMemory() {
		// Pending messages are removed before the fields are nulled, so those queued codes cannot
		// run against a cleared screen.
		handler.removeMessages(HANDLE_RECEIVE_INFO);
		handler.removeMessages(HANDLE_CHATLOG_NULL);
		handler.removeMessages(HANDLE_CHATLOG_DOWNLOAD_SUCCESS);

		userDetailInfoAdapter.cleanAdapterData();
		userDetailInfoAdapter = null;
		userModel = null;
		
		pullToRefreshListView = null;
		chatUserDetailInfoListView = null;
		chatUserDetailInfoHeaderView = null;
		chat_user_detailsinfo_load_userinfo = null;
		chat_user_detailsinfo_headicon = null;
		chat_user_detailsinfo_headicon_top = null;
		chat_userdetailsinfo_create_mixgroup = null;
		chat_user_detailsinfo_account = null;
		downLoadChatLogDialog = null;
	}

	/**
	 * The handler is created when the activity is constructed, so the switch runs on that thread's
	 * looper. UI work triggered by the listener callbacks therefore happens here rather than in
	 * the callbacks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case HANDLE_RECEIVE_INFO:
				PublicGroupModel mixGroupModel = (PublicGroupModel) msg.obj;
				startChatActivity(mixGroupModel);
				break;
			case HANDLE_CHATLOG_NULL:
				// The dialog is dismissed only if it is showing, then an empty-log notice is
				// shown.
				if (downLoadChatLogDialog != null
						&& downLoadChatLogDialog.isShowing()) {
					downLoadChatLogDialog.dismiss();
				}

				LZDialog.showRadioDialog(ChatUserDetailInfoActivity.this, null,
						getString(R.string.chatlog_chatlogisnull),
						getString(R.string.public_ok),
						8, null);
				break;
			case HANDLE_CHATLOG_DOWNLOAD_SUCCESS:
				// The current activity is set to "chatlogactivity" before ChatLogActivity is
				// started with the same extras as the search row.
				getSpUtil().setCurrentActiviry("chatlogactivity");

				if (downLoadChatLogDialog != null
						&& downLoadChatLogDialog.isShowing()) {
					downLoadChatLogDialog.dismiss();
				}

				Intent intent = new Intent(ChatUserDetailInfoActivity.this,
						ChatLogActivity.class);
				intent.putExtra("chatLog_Key", "search_usermodel_chatLog");
				intent.putExtra("userModel", userModel);
				startActivity(intent);
				break;
			case HANDLE_CHATLOG_DOWNLOAD_START:
				if (downLoadChatLogDialog != null
						&& !downLoadChatLogDialog.isShowing()) {
					downLoadChatLogDialog.show();
				}
				break;
			default:
				break;
			}
		}
	};

}
