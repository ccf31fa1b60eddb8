/*
 * Lets the creator of a public group view, add and remove its administrators. The admin rows come
 * from the local group-member store (user type "1"), with the creator's own record appended and
 * swapped to the top, and an inner adapter draws them. Adding goes through a user picker started
 * for a result, and removing goes through a confirmation dialog; either way a Handler sends an
 * add- or remove-admin IQ through the IM service. When the server reports success, the listeners
 * installed in onResume post a message that reloads the list from the database. The handler, the
 * adapter and the lifecycle methods all share publicGroupAdminUserList.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.PublicUserListActivity;
import com.obrobex.im.adapter.LZBaseAdapter;
import com.obrobex.im.bean.PublicGroupFriendModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import loadimage.ImageLoader;

import org.jivesoftware.smack.packet.Presence;

/**
 * Handles clicks on the title bar's done button and on the add-admin row; everything else is
 * driven by handler messages.
 */
public class PublicGroupSetAdminActivity extends ActivitySupport implements
		View.OnClickListener {
	
	private static final String TAG = "PublicGroupSetAdminActivity";

	private PublicGroupFriendDB publicGroupFriendDB;

	private LZPullToRefreshListView pullToRefreshListView;

	private LinearLayout add_group_admin;

	private PublicGroupSetAdminAdapter groupSetAdminAdapter;

	private ListView publicGroupAdminListView;

	private UserModel userModel;

	private String createID;
	
	private PublicGroupModel publicGroupModel;

	/**
	 * Admins from the database plus the creator, with a creator entry moved to index 0; the
	 * handler and the adapter replace this reference on every reload, and the adapter reads the
	 * field directly rather than keeping a copy.
	 */
	private LinkedList<UserModel> publicGroupAdminUserList = new LinkedList<UserModel>();

	private UserDB userDB;
	
	/**
	 * Starts holding the creator id, is cleared before the picker opens, and is replaced by the id
	 * list the picker returns.
	 */
	private ArrayList<String> groupAdminIds = new ArrayList<String>();
	
	/**
	 * Codes 1 and 2 ask the handler to send a request to the server, while codes 3 and 4 reload
	 * the list after the server confirms.
	 */
	private static final int HANDLER_ADD_ADMIN = 1;
	
	private static final int HANDLER_REMOVE_ADMIN = 2;
	
	private static final int HANDLER_ADD_ADMIN_SUCCESS = 3;
	    
	private static final int HANDLER_REMOVE_ADMIN_SUCCESS = 4;
	
	
	
	/**
	 * Handler created on the activity's thread, so the list and view updates posted from the IQ
	 * callbacks run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_ADD_ADMIN:
				
				// Counts type "1" members in the database again at send time, because the check in
				// onActivityResult uses the in-memory list, which also holds the creator.
				int number = publicGroupFriendDB.getGroupUsersList(publicGroupModel.getGroupID(), "1").size();
				if (number < getSpUtil().getPublicGroupAdminCount()) {
					
					UserModel adminUserModel = (UserModel)msg.obj;
					HashMap<String, Object> addAdminMap = new HashMap<String, Object>();
					PublicGroupFriendModel publicGroupFriendModel = publicGroupFriendDB.getPublicGroupFriendModel(publicGroupModel.getGroupID(), adminUserModel.getUserID());
					// A user already stored as an admin is dropped quietly, with no request sent
					// and nothing shown.
					if (publicGroupFriendModel != null && publicGroupFriendModel.getUserType().equals("1")) {
						return;
					}
					// The "userid" key always carries the creator's id as the requester, and
					// "adminuser" is the target.
					addAdminMap.put("groupid", publicGroupModel.getGroupID());
					addAdminMap.put("userid", createID);
					addAdminMap.put("adminuser", adminUserModel.getUserID());
					imService.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup , R.string.iq_lztype_lzpublicgroup_proce_addadmin , addAdminMap);
					
				}
				break;
				
			case HANDLER_REMOVE_ADMIN:
				
				HashMap<String, Object> removeAdminMap = new HashMap<String, Object>();
				removeAdminMap.put("groupid", publicGroupModel.getGroupID());
				removeAdminMap.put("userid", createID);
				// The row to remove is the position stored in the message when the removal was
				// confirmed.
				String adminuser = publicGroupAdminUserList.get(msg.arg1).getUserID();
				removeAdminMap.put("adminuser", adminuser);
				// The local list is left as it is; the row disappears only after the
				// remove-success callback reloads from the database.
				imService.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup , R.string.iq_lztype_lzpublicgroup_proce_removeadmin , removeAdminMap);
				break;
				
			case HANDLER_ADD_ADMIN_SUCCESS:
				// Rebuilds from the database and moves the creator to the top: for rows [A,B],
				// appending creator C gives [A,B,C], C is found at 2, and the swap yields [C,B,A],
				// so the admins' order can shift.
				publicGroupAdminUserList = publicGroupFriendDB.getGroupUsersList(publicGroupModel.getGroupID(), "1");
				publicGroupAdminUserList.add(userDB.getUserModel(createID));
				Collections.swap(publicGroupAdminUserList, 0, getGroupCreaterPosition());
				groupSetAdminAdapter.refreshGroupAdminUserList(publicGroupAdminUserList);
				// Setting the adapter again and notifying it redraws every row from the new list.
				publicGroupAdminListView.setAdapter(groupSetAdminAdapter);
				groupSetAdminAdapter.notifyDataSetChanged();
				break;

			case HANDLER_REMOVE_ADMIN_SUCCESS:
				// Clears the old list object before the field is pointed at the freshly loaded
				// one.
				publicGroupAdminUserList.clear();
				publicGroupAdminUserList = publicGroupFriendDB.getGroupUsersList(publicGroupModel.getGroupID(), "1");
				publicGroupAdminUserList.add(userDB.getUserModel(createID));
				Collections.swap(publicGroupAdminUserList, 0, getGroupCreaterPosition());
				groupSetAdminAdapter.refreshGroupAdminUserList(publicGroupAdminUserList);
				publicGroupAdminListView.setAdapter(groupSetAdminAdapter);
				groupSetAdminAdapter.notifyDataSetChanged();
				break;
			}
		};
	};

	/**
	 * Order matters: the views must exist before initGroupAdminData attaches the adapter to the
	 * list view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_group_admin);
		ExitAppliation.getInstance().addActivity(PublicGroupSetAdminActivity.this);
		initSetGroupAdminTitleView();
		initSetGroupAdminView();
		initGroupAdminData();
	}

	/**
	 * The nav fields come from ActivitySupport and are usable only after getNavAreaControl; the
	 * right button is routed to onClick, which finishes the screen.
	 */
	private void initSetGroupAdminTitleView() {
		super.getNavAreaControl();
		super.nav_titleText.setVisibility(View.VISIBLE);
		super.nav_text_right_btn.setVisibility(View.VISIBLE);
		super.nav_titleText.setText(getResources().getString(
				R.string.contact_chatinfo_publicgroup_manageAdmins));
		super.nav_text_right_btn.setText(getResources().getString(
				R.string.public_done));
		super.nav_text_right_btn.setOnClickListener(this);

	}

	/**
	 * Head-icon loading pauses during a fling and resumes on idle or touch scrolling; the refresh
	 * on idle lets rows drawn during the pause get their icons.
	 */
	private void initSetGroupAdminView() {
		add_group_admin = (LinearLayout) findViewById(R.id.add_group_admin);
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.groupmodel_admin_list);
		publicGroupAdminListView = pullToRefreshListView.getRefreshableView();
		add_group_admin.setOnClickListener(this);
		publicGroupAdminListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						switch (scrollState) {
						// 当不滚动时
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							ImageLoader.getInstance().setPauseWork(false);
							if (null != groupSetAdminAdapter) {
								groupSetAdminAdapter.notifyDataSetChanged();
							}
							break;
						// 正在滚动
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							ImageLoader.getInstance().setPauseWork(false);
							break;
						// 滚动到小黑块时
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							ImageLoader.getInstance().setPauseWork(true);
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});

	}

	// 初始化群聊信息
	private void initGroupAdminData() {
		// The launching intent must carry "publicGroupModel"; without it, getCreater on the next
		// line throws.
		publicGroupModel = (PublicGroupModel) getIntent()
				.getSerializableExtra("publicGroupModel");

		createID = publicGroupModel.getCreater();

		userDB = new UserDB(getApplicationContext());
		publicGroupFriendDB = new PublicGroupFriendDB(
				getApplicationContext());

		// User type "1" is what marks a member row as an admin in the group-member store.
		LinkedList<UserModel> adminUserList = publicGroupFriendDB.getGroupUsersList(publicGroupModel.getGroupID(), "1");
		
		L.d(TAG, "群管理员数量为: " + adminUserList.size() + " 个");
		for (int i = 0; i < adminUserList.size(); i++) {
			UserModel adminUser = adminUserList.get(i);
			publicGroupAdminUserList.add(adminUser);
		}
		// Kept in the userModel field so addGroupAdmin can hand the creator's record to the
		// picker.
		userModel = userDB.getUserModel(createID);
		publicGroupAdminUserList.add(userModel);
		L.d(TAG, "群主为: " + userModel.getShowUserName());
		Collections.swap(publicGroupAdminUserList, 0, getGroupCreaterPosition());
		
		groupSetAdminAdapter = new PublicGroupSetAdminAdapter(createID);
		publicGroupAdminListView.setAdapter(groupSetAdminAdapter);
		// Seeds the id list with the creator, though addGroupAdmin clears it before anything is
		// sent.
		groupAdminIds.add(createID);
		
	}

	/**
	 * Linear scan for the first row whose id equals createID, or -1 if there is none;
	 * Collections.swap throws on -1, so callers append the creator first.
	 */
	private int getGroupCreaterPosition() {
		
		for (int i = 0; i < publicGroupAdminUserList.size(); i++) {
			UserModel userModel = publicGroupAdminUserList.get(i);
			if (userModel.getUserID().equals(createID)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Row source for the admin list, backed directly by the outer list field.
	 */
	public class PublicGroupSetAdminAdapter extends LZBaseAdapter implements
			SectionIndexer {

		private String createID;

		/**
		 * Row whose cancel button was last used, read by removeGroupAdmin; getView also overwrites
		 * it with each rendered position.
		 */
		private int cleanAdminPosition;

		public PublicGroupSetAdminAdapter(String createID) {
			this.createID = createID;
		}

		@Override
		public int getCount() {
			return publicGroupAdminUserList.size();
		}

		/**
		 * Replaces the outer field itself, so every later getCount, getItem and getView call reads
		 * the new list.
		 */
		public void refreshGroupAdminUserList(LinkedList<UserModel> adminList) {
			publicGroupAdminUserList = adminList;
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return publicGroupAdminUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final UserModel userModel = (UserModel) getItem(position);

			// Rows render in any order, so this value is unreliable until a cancel click resets it
			// to that row's position.
			cleanAdminPosition = position;

			// A fresh row is inflated on every call and convertView is ignored, so the holder is
			// built, tagged and read straight back.
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.publicgroup_set_admin_list_item, null);

			HoldView holdView = new HoldView();
			holdView.group_admin_title = (RelativeLayout) convertView
					.findViewById(R.id.group_admin_title);
			holdView.group_admin_num = (TextView) convertView
					.findViewById(R.id.group_admin_num);
			holdView.group_admin_head_icon = (ImageView) convertView
					.findViewById(R.id.group_admin_head_icon);
			holdView.group_admin_head_icon_top = (ImageView) convertView
					.findViewById(R.id.group_admin_head_icon_top);
			holdView.group_admin_head_icon_mode = (ImageView) convertView
					.findViewById(R.id.group_admin_head_icon_mode);
			holdView.group_admin_name_text = (TextView) convertView
					.findViewById(R.id.group_admin_name_text);
			holdView.group_admin_title_text = (TextView) convertView
					.findViewById(R.id.group_admin_title_text);
			holdView.cancel_group_admin = (Button) convertView
					.findViewById(R.id.cancel_group_admin);
			holdView.group_create = (TextView) convertView
					.findViewById(R.id.group_create);

			convertView.setTag(holdView);

			HoldView tagHolder = (HoldView) convertView.getTag();

			tagHolder.group_admin_head_icon_top.setVisibility(View.GONE);
			tagHolder.group_admin_head_icon_mode.setVisibility(View.GONE);
			
			// The count shows list size over limit plus one, both including the creator: with a
			// limit of 5 and 2 admins it shows 3 over 6, and it is visible only on the creator's
			// row.
			int groupAdminCount = getSpUtil().getPublicGroupAdminCount() + 1;
			tagHolder.group_admin_title_text.setText(getString(R.string.contact_chatinfo_publicgroup_admin)
							+ "(" + publicGroupAdminUserList.size() + getString(R.string.choosefile_root) + groupAdminCount
							+ ")");

			tagHolder.group_admin_name_text.setText(userModel
					.getShowUserName_Ext());
			String userid = userModel.getUserID();
			boolean userModelIsOnLine = userModel.getIsOnline();
			String onLineMode = userModel.getOnlineMode();

			tagHolder.group_admin_head_icon.setTag(userid);
			// The creator's row shows the header and creator label but no cancel button; away and
			// dnd get a badge, offline gets the top overlay, and any other online mode shows
			// neither.
			if (createID.equals(userid)) {
				tagHolder.group_admin_title.setVisibility(View.VISIBLE);
				tagHolder.group_create.setVisibility(View.VISIBLE);
				tagHolder.cancel_group_admin.setVisibility(View.GONE);
				if (userModelIsOnLine) {
					if (!TextUtils.isEmpty(onLineMode)
							&& onLineMode.equals(Presence.Mode.away.toString())) {
						tagHolder.group_admin_head_icon_mode
								.setBackgroundResource(R.drawable.headicon_away);
						tagHolder.group_admin_head_icon_mode
								.setVisibility(View.VISIBLE);
					} else if (!TextUtils.isEmpty(onLineMode)
							&& onLineMode.equals(Presence.Mode.dnd.toString())) {
						tagHolder.group_admin_head_icon_mode
								.setBackgroundResource(R.drawable.headicon_dnd);
						tagHolder.group_admin_head_icon_mode
								.setVisibility(View.VISIBLE);
					}
				} else {
					tagHolder.group_admin_head_icon_top
							.setVisibility(View.VISIBLE);
				}

			} else {
				// Admin rows hide the header and get the cancel button, with the same presence
				// badges as the creator's row.
				tagHolder.group_admin_title.setVisibility(View.GONE);
				tagHolder.group_create.setVisibility(View.GONE);
				tagHolder.cancel_group_admin.setVisibility(View.VISIBLE);
				if (userModelIsOnLine) {
					if (!TextUtils.isEmpty(onLineMode)
							&& onLineMode.equals(Presence.Mode.away.toString())) {
						tagHolder.group_admin_head_icon_mode
								.setBackgroundResource(R.drawable.headicon_away);
						tagHolder.group_admin_head_icon_mode
								.setVisibility(View.VISIBLE);
					} else if (!TextUtils.isEmpty(onLineMode)
							&& onLineMode.equals(Presence.Mode.dnd.toString())) {
						tagHolder.group_admin_head_icon_mode
								.setBackgroundResource(R.drawable.headicon_dnd);
						tagHolder.group_admin_head_icon_mode
								.setVisibility(View.VISIBLE);
					}
				} else {
					tagHolder.group_admin_head_icon_top
							.setVisibility(View.VISIBLE);
				}
				// Opens a one-item list dialog; confirm compares the chosen text with that same
				// string before removing the row's user.
				tagHolder.cancel_group_admin
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String[] items = new String[] { getString(R.string.contact_chatinfo_publicgroup_setadmin_actionsheet_removeadmin) };
								LZDialog.showListDialog(PublicGroupSetAdminActivity.this,
										getString(R.string.contact_publicgroup_notification_setadmin),
										getString(R.string.contact_chatinfo_publicgroup_setadmin_removeadmin_dialogTitle),
										items, 0, 0,
										new LZDialog.DialogItemClickListener() {

											@Override
											public void confirm(String text) {
												if (text
														.equals(getString(R.string.contact_chatinfo_publicgroup_setadmin_actionsheet_removeadmin))) {
													// Set again inside confirm, because other rows
													// rendered since the click may have overwritten the
													// field.
													cleanAdminPosition = position;
													removeGroupAdmin();
												}
											}

										});
								// This runs as soon as the dialog is shown, before the user
								// confirms anything.
								cleanAdminPosition = position;
							}
						});
			}

			// Loads a 100 by 100 head icon; the icon view was tagged with the user id above.
			ImageOperateBll.getInstance().loadUserHeadIcon(userid,
					tagHolder.group_admin_head_icon, 100, 100);

			return convertView;
		}

		@Override
		public Object[] getSections() {
			 // No section objects are offered, only position and section lookups by first
			 // character.
			 return null;
		}

		/**
		 * Returns the first row whose first character's code equals section, skipping the
		 * creator's row, or -1 if none matches.
		 */
		@Override
		public int getPositionForSection(int section) {
			for (int i = 0; i < publicGroupAdminUserList.size(); i++) {
				char firstChar = publicGroupAdminUserList.get(i).getFirstChar().charAt(0);
				if (firstChar == section
						&& !createID.equals(publicGroupAdminUserList.get(i)
								.getUserID())) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// A row's section is the character code of its first character.
			return publicGroupAdminUserList.get(position).getFirstChar()
					.charAt(0);
		}

		private class HoldView {
			TextView group_admin_num;
			RelativeLayout group_admin_title;
			ImageView group_admin_head_icon;
			ImageView group_admin_head_icon_top;
			ImageView group_admin_head_icon_mode;
			TextView group_admin_name_text;
			TextView group_admin_title_text;
			Button cancel_group_admin;
			TextView group_create;
		}
		
		public int getCleanGroupAdminPosition() {
			return cleanAdminPosition;
		}
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		registerIQListener();
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
	}

	/**
	 * Overwrites both listener fields on the static ImService.imSmack, replacing whatever another
	 * screen set; it runs on every resume so this screen takes them back, and does nothing while
	 * imSmack is null.
	 */
	@Override
	protected void registerIQListener() {
		if (ImService.imSmack != null) {
			// 设置操作IQ监听
			ImService.imSmack.iIQForPublicGroupInterface = new IIQForPublicGroupAbstract() {

						@Override
						public void receiveIQForSetDeletePCAndAndroidOnlineWithSetGroupAdminView(
								String groupid) {
							// Reacts only to notices for this screen's group, calling the
							// ExitAppliation method named for this view.
							if (publicGroupModel != null
									&& groupid.equals(publicGroupModel
											.getGroupID())) {
								ExitAppliation.getInstance()
										.finishToPublicGroupListActivityWithSetGroupAdminView();
							}
						}
					};

			ImService.imSmack.iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract() {

						@Override
						public void receiverIQForAddAdminSuccess(
								boolean addAdminResult) {
							// A false result is ignored, so the list stays as it was and the user
							// sees nothing.
							if (addAdminResult) {
								L.d(TAG, "成功添加群管理员");
								Message message = new Message();
								message.what = HANDLER_ADD_ADMIN_SUCCESS;
								handler.sendMessage(message);
							}
						}
						
						@Override
						public void receiverIQForRemoveAdminSuccess(
								boolean removeAdminResult) {
							if (removeAdminResult) {
								L.d(TAG, "成功移除群管理员");
								Message message = new Message();
								message.what = HANDLER_REMOVE_ADMIN_SUCCESS;
								handler.sendMessage(message);
							}
						}

					};
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Done only closes the screen; each add or remove was already sent when it was chosen.
		case R.id.text_right_btn:
			finish();
			break;
		case R.id.add_group_admin:
			// Checks the database admin count before opening the picker; at or above the
			// configured limit a notice dialog is shown instead.
			int number = publicGroupFriendDB.getGroupUsersList(publicGroupModel.getGroupID(), "1").size();
			if (number >= getSpUtil().getPublicGroupAdminCount()) {
				LZDialog.showRadioDialog(PublicGroupSetAdminActivity.this, getString(R.string.public_dialog_title),
						getString(R.string.contact_chatinfo_publicgroup_dialog_adminuser_is_upper_limit), getString(R.string.public_ok), 0, null);
			} else {
				addGroupAdmin();
			}
			break;
		}
	}

	/**
	 * Request code that matches the picker's result in onActivityResult.
	 */
	private static final int ADD_GROUP_ADMIN_RESULT = 10;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a RESULT_OK reply to this request with non-null data is handled; the returned
		// "groupAdminIds" bundle replaces the id list.
		if (requestCode == ADD_GROUP_ADMIN_RESULT && resultCode == RESULT_OK) {
			if (data != null) {
				groupAdminIds = data.getBundleExtra("groupAdminIds").getStringArrayList("adminIds");
				UserModel userModel = (UserModel)data.getSerializableExtra("userModel");
				// The list holds the creator as well, so the admin count is its size minus one,
				// compared against the configured limit.
				if (publicGroupAdminUserList.size() - 1 < getSpUtil().getPublicGroupAdminCount()) {
					// The send itself happens in the handler, which checks the limit again and
					// skips users who are already admins.
					Message message = new Message();
					message.what = HANDLER_ADD_ADMIN;
					message.obj = userModel;
					handler.sendMessage(message);
				} else {
					return;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().onActivityPause();
	}

	@Override
	protected void onDestroy() {
		// Empties the shared lists when the screen is torn down.
		if (publicGroupAdminUserList.size() > 0) {
			publicGroupAdminUserList.clear();
		}
		if (groupAdminIds.size() > 0) {
			groupAdminIds.clear();
		}
		super.onDestroy();
	}

	private void addGroupAdmin() {
		// Clearing first means the picker receives an empty "adminIds" list, not the creator seed.
		groupAdminIds.clear();
		Intent addGroupAdminIntent = new Intent(this,
				PublicUserListActivity.class);
		addGroupAdminIntent.putExtra("Group_Key", "add_group_admin");
		addGroupAdminIntent.putExtra("publicGroupModel", publicGroupModel);
		addGroupAdminIntent.putExtra("groupCreateFromUserModel", userModel);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("adminIds", groupAdminIds);
		addGroupAdminIntent.putExtra("groupAdminIds", bundle);
		startActivityForResult(addGroupAdminIntent, ADD_GROUP_ADMIN_RESULT);
	}

	private void removeGroupAdmin() {
		Message message = new Message();
		message.what = HANDLER_REMOVE_ADMIN;
		// The position comes from the adapter, whose confirm callback set it just before this
		// call; the handler maps it to a user id.
		message.arg1 = groupSetAdminAdapter.getCleanGroupAdminPosition();
		handler.sendMessage(message);
	}

}
