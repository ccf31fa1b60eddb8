/*
 * Shows the contact list as expandable friend groups under a header with a search box and shortcut
 * rows, loads the groups from UserGroupDB and keeps them current as IM server replies and presence
 * changes arrive. Every IQ and presence callback installed on ImService.imSmack is turned into an
 * LZEventBusMessage posted on a private EventBus. ContactGroupEvent handles each message on the
 * main thread, where the shared lists and the adapter are rebuilt. onCreateView must build the
 * views and the adapter before it posts the load-start event, because the load result is handed to
 * that adapter. The group id list, the group map and the activity's presence map are shared by
 * several reload paths, and each path refills them from the database.
 */
package com.obrobex.im.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.FragmentSupport;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.contact.mixgroup.MixGroupListActivity;
import com.obrobex.im.activity.contact.org.OrgActivity;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupActivity;
import com.obrobex.im.adapter.ContactGroupsAdapter;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForMyGroupAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshExpandableListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import loadimage.ImageLoader;

/**
 * Implements ContactActivity's refresh callbacks, so the activity can ask this fragment to reload
 * its groups or report its pull-to-refresh header height.
 */
public class ContactZGroupFragment extends FragmentSupport implements OnClickListener,
		ContactActivity.OnContactZFragmentRefreshListener {

	private static final String TAG = "ContactGroupFragment";

	/**
	 * Event codes carried in LZEventBusMessage.what. Each value is distinct, so lzEvent routes a
	 * message to exactly one case; a code that has no case there is ignored.
	 */
	private final int HANDLER_REFRESH_USER_DATA = 3;

	private final int HANDLER_UPDATE_USER_PERSONALMSG_SUCCESS = 2;

	private final int HANDLER_SHOW_GROUPMSG_TOAST = 4;

	private final int HANDLER_UPDATE_USERGROUP = 5;

	private final int HANDLER_RECEIVE_USERPRSENCE_UPDATE = 6;

	private final int HANDLE_REGISTER_LISTENER = 8;

	private final int HANDLE_LOAD_USERDATA_SUCCESS = 9;

	private final int HANDLE_UPDATE_GROUP_NOTIFICATION = 13;

	private final int HANDLE_LOAD_USERDATA_START = 14;

	/**
	 * Host activity, cast again in onCreate and in onCreateView. The cast fails if the fragment is
	 * attached to any other activity, and the presence map and callbacks used below belong to this
	 * activity.
	 */
	private ContactActivity contactActivityInstance;

	/**
	 * Static flag read in onResume. When it is true the groups are reloaded once, and the flag is
	 * cleared both there and after the reload finishes.
	 */
	public static boolean isModifiedLanguage = false;

	private RelativeLayout contact_main_separate;

	private RelativeLayout rl_goto_mixgroup, rl_goto_organization, rl_goto_publicgroup;

	private TextView tv_function_mixgroup, tv_function_org, tv_function_publicgroup;

	private ContactGroupsAdapter contactsGroupsAdapter;

	/**
	 * Holds the most recent background load started by HANDLE_LOAD_USERDATA_START.
	 */
	private LoadUserDataAsyncTask loadUserDataAsyncTask;

	/**
	 * Header inflated into the list, holding the search box and the organization, public group and
	 * mix group rows; getExpadnListHeaderView returns it.
	 */
	private View contactGroupHeaderView;

	private View showFriendGroupView;

	private TextView tv_contact_ExpListViewTitle;

	private LZPullToRefreshExpandableListView pullToRefreshExpabdableListView;

	private ExpandableListView contactExpListView;

	private LinearLayout searchView;

	private TextView search_view_text;

	private OnlineUserDB onlineUserDB;

	/**
	 * Groups as last read from UserGroupDB. Each reload replaces this reference with a new list.
	 */
	private LinkedList<UserGroupModel> userGroupModels = new LinkedList<UserGroupModel>();

	/**
	 * Group ids in the order UserGroupDB returns the groups; the adapter receives this list as its
	 * group rows.
	 */
	private LinkedList<String> groupIdList = new LinkedList<String>();

	/**
	 * Maps each group id to the whole group list just read. With groups A and B, both keys point
	 * to the same [A, B] list.
	 */
	private ConcurrentHashMap<String, LinkedList<UserGroupModel>> userGroupModelMaps = new ConcurrentHashMap<String, LinkedList<UserGroupModel>>();

	// 用户上线别状态变更
	private boolean isUserPresenceUpdate = false;

	/**
	 * A private bus rather than the default one, so events posted here reach only
	 * contactGroupEvent and no other subscriber in the app.
	 */
	private EventBus eventBus = new EventBus();

	/**
	 * Subscriber registered in onCreate, then unregistered and set to null in onDestroy.
	 */
	private ContactGroupEvent contactGroupEvent = new ContactGroupEvent();

	/**
	 * Only logs; nothing in this class waits on the binding.
	 */
	protected void bindIMServiceFinish() {
		L.d(TAG, "绑定服务完成");
	}

	/**
	 * 重新加载用户分组数据并刷新分组列表
	 */
	private void refreshContactGroupView_WithUpdateUserGroup() {
		L.d(TAG, "更新分组数据......");
		// Runs on the UI thread because it changes the lists the adapter reads. When called from
		// lzEvent it is already on that thread, so runOnUiThread runs the block at once.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// 初始化数据
					userGroupModels.clear();
					groupIdList.clear();
					userGroupModelMaps.clear();
					// The three collections were emptied above, so groups no longer in UserGroupDB
					// disappear from the list. The old list object is emptied before this
					// reference moves to the newly loaded one.
					userGroupModels = new UserGroupDB(getActivity()).getPublicGroupsList(true);
					int userGroupModelCount = userGroupModels.size();
					for (int i = 0; i < userGroupModelCount; i++) {
						UserGroupModel userGroupModel = userGroupModels.get(i);
						groupIdList.add(userGroupModel.getGroupID());
						userGroupModelMaps.put(groupIdList.get(i), userGroupModels);
					}
					contactsGroupsAdapter.setGroupIds(groupIdList); // 组
					contactsGroupsAdapter.setGroupMapLists(userGroupModelMaps); // 每组的好友列表
					contactsGroupsAdapter.notifyDataSetChanged();

					L.d(TAG, "分组数据更新完成......");
					// Clears every pending reload trigger, so onResume does not repeat this work
					// until one of them is set again.
					ContactActivity.isNeedUpdateUserGroup = false;
					contactActivityInstance.isAddUserToUserGroup = false;
					isUserPresenceUpdate = false;
					ContactZGroupFragment.isModifiedLanguage = false;
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * 好友变更后重新加载分组数据，并刷新全部联系人界面
	 */
	private void refreshContactGroupView_WithDelUser() {
		// Used after a friend is added, deleted, cleared or moved. It overwrites the map entries
		// for the current ids without clearing the map, and passes only the map back to the
		// adapter. It then refreshes the all-contacts fragment so both tabs show the same friends.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// 初始化数据
					groupIdList.clear();
					userGroupModels = new UserGroupDB(getActivity()).getPublicGroupsList(true);
					int userGroupModelCount = userGroupModels.size();
					for (int i = 0; i < userGroupModelCount; i++) {
						UserGroupModel userGroupModel = userGroupModels.get(i);
						groupIdList.add(userGroupModel.getGroupID());
						userGroupModelMaps.put(groupIdList.get(i), userGroupModels);
					}
					contactsGroupsAdapter.setGroupMapLists(userGroupModelMaps); // 每组的好友列表
					contactsGroupsAdapter.notifyDataSetChanged();

					((ContactActivity) getActivity()).getContactAllFragment().onRefreshAllFragment();

				} catch (Exception e) {
				}

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes any callbacks and messages the adapter has posted, so none of them run while the
		// fragment is paused.
		contactsGroupsAdapter.removeCallbacksAndMessagesForAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "分组界面---onCreate");
		super.onCreate(savedInstanceState);
		// Registered once per fragment instance. With setRetainInstance(true) the instance
		// survives configuration changes, so onCreate and this registration are not repeated then,
		// while onCreateView is.
		eventBus.register(contactGroupEvent);
		setRetainInstance(true);
		contactActivityInstance = (ContactActivity) getActivity();
		onlineUserDB = contactActivityInstance.getOnlineUserDB();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.d(TAG, "分组界面---onCreateView");
		// Fetched again because a retained fragment gets a new activity after a configuration
		// change, and onCreate does not rerun.
		contactActivityInstance = (ContactActivity) getActivity();
		onlineUserDB = contactActivityInstance.getOnlineUserDB();
		showFriendGroupView = inflater.inflate(R.layout.contact_main_groupfragment, null);

		// The adapter and the pull-refresh listener both use contactExpListView, so
		// initContactGroupView must run first. initContactGroupAdapter also locks this, which Java
		// monitors allow from the same thread.
		synchronized (this) {
			this.initContactGroupView();
			this.initContactGroupAdapter();
			this.initPullRefreshView();
		}

		// Posting on the main thread delivers the event at once, and that event schedules the
		// database read on a background executor. The list stays empty until the read finishes.
		LZEventBusMessage message = new LZEventBusMessage();
		message.what = HANDLE_LOAD_USERDATA_START;
		eventBus.post(message);
		return showFriendGroupView;
	}

	@Override
	public void onResume() {
		// Runs before the header texts are set again. Language values other than 1 and 2 leave
		// those texts as they are.
		super.updateIMLanguageWithType();
		switch (this.getSpUtil().getLZIMLanguage()) {
		case 1:
			search_view_text.setText(getString(R.string.public_search));
			tv_function_org.setText(getString(R.string.contact_org));
			tv_function_publicgroup.setText(getString(R.string.contact_publicgroup));
			tv_function_mixgroup.setText(getString(R.string.contact_mixgroup));
			tv_contact_ExpListViewTitle.setText(getString(R.string.contact_group_friends));
			break;
		case 2:
			search_view_text.setText(getString(R.string.public_search));
			tv_function_org.setText(getString(R.string.contact_org));
			tv_function_publicgroup.setText(getString(R.string.contact_publicgroup));
			tv_function_mixgroup.setText(getString(R.string.contact_mixgroup));
			tv_contact_ExpListViewTitle.setText(getString(R.string.contact_group_friends));
			break;
		}
		super.onResume();
		L.d(TAG, "分组界面对用户可见");
		// Called on every resume, so these callbacks replace any listeners set on the shared
		// ImService.imSmack in the meantime, including the one a pull-down refresh installs.
		this.registeIQListener();
		boolean isNeedRefreshAdapter = false;
		if (userGroupModels != null) {
			// Walks an array copy of the groups and copies the status and online flag held in
			// LZDataManager onto every row with the matching user id. The adapter is redrawn only
			// if at least one row matched.
			Object[] userGroupModelArray = userGroupModels.toArray();
			for (int i = 0; i < userGroupModelArray.length; i++) {
				// Skips null slots and any element that is not a UserGroupModel.
				if (userGroupModelArray[i] == null || !(userGroupModelArray[i] instanceof UserGroupModel))
					continue;
				UserGroupModel userGroupModel = (UserGroupModel) userGroupModelArray[i];
				LinkedList<UserModel> userModels = userGroupModel.getUserList();
				for (int j = 0; j < userModels.size(); j++) {
					UserModel userModel = userModels.get(j);
					if (!TextUtils.isEmpty(LZDataManager.chatUserContactInfoUserID)
							&& LZDataManager.chatUserContactInfoUserID.equals(userModel.getUserID())
							&& !TextUtils.isEmpty(LZDataManager.chatUserContactInfoUserStatus)) {
						userModel.setOnlineMode(LZDataManager.chatUserContactInfoUserStatus);
						userModel.setIsOnline(LZDataManager.chatUserContactInfoUserIsOnLineBoolean);
						isNeedRefreshAdapter = true;
					}
				}
			}
		}
		if (isNeedRefreshAdapter && contactsGroupsAdapter != null) {
			contactsGroupsAdapter.notifyDataSetChanged();
		}

		// A pending group change or language switch forces a full reload. The collections and the
		// presence map are emptied first, then the reload event is delivered at once on this
		// thread and refills them from UserGroupDB.
		if (ContactActivity.isNeedUpdateUserGroup || ContactZGroupFragment.isModifiedLanguage) {
			userGroupModels.clear();
			groupIdList.clear();
			userGroupModelMaps.clear();
			contactActivityInstance.receivePresenceUserModel.clear();
			LZEventBusMessage updateUserGroupMsg = new LZEventBusMessage();
			updateUserGroupMsg.what = HANDLER_UPDATE_USERGROUP;
			eventBus.post(updateUserGroupMsg);
			ContactZGroupFragment.isModifiedLanguage = false;
		}

		// Posted on every resume, so the header's group notification badge is re-evaluated
		// whenever the fragment becomes visible.
		LZEventBusMessage updateUserGroupNotifyMsg = new LZEventBusMessage();
		updateUserGroupNotifyMsg.what = HANDLE_UPDATE_GROUP_NOTIFICATION;
		eventBus.post(updateUserGroupNotifyMsg);
	}

	public View getExpadnListHeaderView() {
		return contactGroupHeaderView;
	}

	private void initContactGroupView() {
		// The header widgets are looked up through contactExpListView, which works because
		// ListView's view lookup also searches its header views once the header has been added.
		pullToRefreshExpabdableListView = (LZPullToRefreshExpandableListView) showFriendGroupView
				.findViewById(R.id.contact_main_groupfragment_listview);
		contactExpListView = pullToRefreshExpabdableListView.getRefreshableView();
		pullToRefreshExpabdableListView.setPullRefreshEnabled(true);
		contactExpListView.setGroupIndicator(null); // 去掉系统指示器组件
		contactExpListView.setChildIndicator(null);
		contactGroupHeaderView = (LinearLayout) View.inflate(contactActivityInstance,
				R.layout.contact_main_groupfragment_header, null);
		contactExpListView.addHeaderView(contactGroupHeaderView);

		tv_contact_ExpListViewTitle = (TextView) contactExpListView.findViewById(R.id.tv_contact_group_title);

		tv_function_org = (TextView) contactExpListView.findViewById(R.id.tv_function_org);
		tv_function_publicgroup = (TextView) contactExpListView.findViewById(R.id.tv_function_publicgroup);
		tv_function_mixgroup = (TextView) contactExpListView.findViewById(R.id.tv_function_mixgroup);

		rl_goto_publicgroup = (RelativeLayout) contactExpListView.findViewById(R.id.rl_goto_publicgroup);
		rl_goto_organization = (RelativeLayout) contactExpListView.findViewById(R.id.rl_goto_organization);
		rl_goto_mixgroup = (RelativeLayout) contactExpListView.findViewById(R.id.rl_goto_mixgroup);
		contact_main_separate = (RelativeLayout) contactExpListView.findViewById(R.id.contact_main_separate);
		searchView = (LinearLayout) contactExpListView.findViewById(R.id.search_view);
		search_view_text = (TextView) searchView.findViewById(R.id.search_view_text);
		contactExpListView.setClickable(true);
		rl_goto_publicgroup.setOnClickListener(this);
		rl_goto_organization.setOnClickListener(this);
		rl_goto_mixgroup.setOnClickListener(this);
		contact_main_separate.setOnClickListener(this);
		searchView.setOnClickListener(this);

		contactExpListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading is paused only during a fling and resumed on touch scroll and on
				// idle. At idle the adapter is also notified, so rows bound while loading was
				// paused are bound again.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING: // There is a fling
					ImageLoader.getInstance().setPauseWork(true);
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader.getInstance().setPauseWork(false);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().setPauseWork(false);
					if (contactsGroupsAdapter != null)
						contactsGroupsAdapter.notifyDataSetChanged();
					break;

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 绑定事件
	 */
	private void initContactExpandListViewListener() {
		// Installed each time a load succeeds, from the HANDLE_LOAD_USERDATA_SUCCESS case.
		contactExpListView.setOnGroupClickListener(new OnGroupClickListener() {
			/** 自行处理分组的展开与收起 */
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
					parent.collapseGroup(groupPosition);
				} else {
					parent.expandGroup(groupPosition);
				}
				// Returning true tells ExpandableListView the click is handled, so its own toggle
				// does not run on top of the one above.
				return true;
			}
		});

		contactExpListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every group other than groupPosition while that group reports as
				// expanded, leaving it the only open group.
				for (int i = 0; i < contactsGroupsAdapter.getGroupCount(); i++) {
					if (i != groupPosition)
						if (contactExpListView.isGroupExpanded(groupPosition))
							contactExpListView.collapseGroup(i);
				}
			}
		});
	}

	/**
	 * 初始化联系人列表
	 */
	private synchronized void initContactGroupAdapter() {
		// The adapter receives the shared collections while they are still empty; the load and
		// reload paths pass them to it again later.
		contactsGroupsAdapter = new ContactGroupsAdapter(getActivity(), contactExpListView);
		contactsGroupsAdapter.setGroupIds(groupIdList); // 组
		contactsGroupsAdapter.setGroupMapLists(userGroupModelMaps); // 每组的好友列表
		contactExpListView.setAdapter(contactsGroupsAdapter);
		contactsGroupsAdapter.setOnChildViewLongClickListener(new ContactGroupsAdapter.OnChildViewLongClickListener() {

			@Override
			public void onChildViewLongClick(final String groupid, final String userid) {
				LZDialog.showAlertDialog(ContactZGroupFragment.this.getActivity(),
						ContactZGroupFragment.this.getResources().getString(R.string.public_del_friend),
						new LZDialog.AlertDialogItemClickListener() {
							@Override
							public void confirm(String result) {
								// Only a dialog result equal to the localized delete label starts
								// the deletion; any other choice does nothing. The friend stays in
								// the list until the server's reply triggers a refresh.
								if (result.equals(ContactZGroupFragment.this.getResources().getString(
										R.string.public_delete))) {
									delUserForGroup(groupid, userid);
								}
							}

							@Override
							public void onDialogDismiss() {
							}
						});
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each header row opens its own screen. The search row also calls setTitleViewVisibility
		// on the activity and puts Key=contactactivity on the intent.
		switch (v.getId()) {
		case R.id.rl_goto_organization: // 组织架构
			Intent gotoOrganizatioActivityIntent = new Intent(contactActivityInstance, OrgActivity.class);
			startActivity(gotoOrganizatioActivityIntent);
			break;
		case R.id.rl_goto_publicgroup:
			Intent gotoGroupActivityIntent = new Intent(contactActivityInstance, PublicGroupActivity.class);
			startActivity(gotoGroupActivityIntent);
			break;
		case R.id.rl_goto_mixgroup:
			Intent gotoTalkActivityIntent = new Intent(contactActivityInstance, MixGroupListActivity.class);
			startActivity(gotoTalkActivityIntent);
			break;
		case R.id.search_view:
			contactActivityInstance.setTitleViewVisibility();
			Intent intent = new Intent(contactActivityInstance, SearchActivity.class);
			intent.putExtra("Key", "contactactivity");
			startActivity(intent);
			break;
		}
	}

	/** 注册IQ监听器 */
	private void registeIQListener() {
		// Any exception is swallowed, for example when ImService.imSmack is null. Listeners
		// assigned before the failure stay in place and the remaining ones are left unchanged.
		try {

			// These callbacks only turn group and friend results into events; the actual work runs
			// later in lzEvent on the main thread.
			ImService.imSmack.iIQForMyGroupInterface = new IIQForMyGroupAbstract() {
				@Override
				public void receiveIQForDelUser(boolean delUserResult) {
					if (delUserResult) {
						L.d(TAG, "好友删除成功");
						LZEventBusMessage delUserMsg = new LZEventBusMessage();
						delUserMsg.what = HANDLER_REFRESH_USER_DATA;
						eventBus.post(delUserMsg);
					}

				}

				@Override
				public void receiveIQForAddUser(boolean addUserResult) {
					// Unlike the other callbacks here, this one posts the refresh whatever the
					// result was.
					LZEventBusMessage addUser = new LZEventBusMessage();
					addUser.what = HANDLER_REFRESH_USER_DATA;
					eventBus.post(addUser);
				}

				@Override
				public void receiveIQForClearUser(boolean clearUserResult, String groupid) {
					if (clearUserResult) {
						LZEventBusMessage clearUser = new LZEventBusMessage();
						clearUser.what = HANDLER_REFRESH_USER_DATA;
						eventBus.post(clearUser);
					}
				}

				@Override
				public void receiveIQForMod(boolean modGroupResult) {
					if (modGroupResult) {
						LZEventBusMessage modUserGroup = new LZEventBusMessage();
						modUserGroup.what = HANDLER_REFRESH_USER_DATA;
						eventBus.post(modUserGroup);
					}
				}

				@Override
				public void receiveIQForDelete(boolean deleteGroupResult, String groupid) {
					if (deleteGroupResult) {
						// Group add and delete leave the collections to the reload, which empties
						// and rebuilds them from UserGroupDB on the main thread.
						LZEventBusMessage delUserGroup = new LZEventBusMessage();
						delUserGroup.what = HANDLER_UPDATE_USERGROUP;
						eventBus.post(delUserGroup);
					}
				}

				@Override
				public void receiveIQForAdd(boolean addGroupResult) {
					if (addGroupResult) {
						LZEventBusMessage delUserGroup = new LZEventBusMessage();
						delUserGroup.what = HANDLER_UPDATE_USERGROUP;
						eventBus.post(delUserGroup);
					}
				}
			};

			// An unhandled-notification flag of true and any admin add or remove, whatever its
			// model, all lead to the same badge update.
			ImService.imSmack.iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract() {

				@Override
				public void receiverShowGroupNotificationToast(boolean isShowNotificationToast) {
					if (isShowNotificationToast) {
						L.d(TAG, "收到未处理的群消息");
						LZEventBusMessage receivePublicGroupMsg = new LZEventBusMessage();
						receivePublicGroupMsg.what = HANDLER_SHOW_GROUPMSG_TOAST;
						eventBus.post(receivePublicGroupMsg);
					}
				}

				@Override
				public void receiverIQForRemoveAdminWithContactActivity(
						PublicGroupNotificationModel notificationModel) {
					LZEventBusMessage receivePublicGroupMsg = new LZEventBusMessage();
					receivePublicGroupMsg.what = HANDLER_SHOW_GROUPMSG_TOAST;
					eventBus.post(receivePublicGroupMsg);
				}

				@Override
				public void receiverIQForAddAdminWithContactActivity(PublicGroupNotificationModel notificationModel) {
					LZEventBusMessage receivePublicGroupMsg = new LZEventBusMessage();
					receivePublicGroupMsg.what = HANDLER_SHOW_GROUPMSG_TOAST;
					eventBus.post(receivePublicGroupMsg);
				}
			};

			ImService.imSmack.iIQForUserSettingInterface = new IIQForUserSettingAbatract() {
				@Override
				public void receiveIQForPersonalmsg(boolean personalmsgResult, String userID, String personalMsg) {
					if (personalmsgResult) {
						LZEventBusMessage userPersonalUpdateMsg = new LZEventBusMessage();
						userPersonalUpdateMsg.what = HANDLER_UPDATE_USER_PERSONALMSG_SUCCESS;
						// The user id and the new personal message travel in the message's data
						// bundle.
						userPersonalUpdateMsg.getData().putString("userid", userID);
						userPersonalUpdateMsg.getData().putString("personalmsg", personalMsg);
						eventBus.post(userPersonalUpdateMsg);
					}
				}
			};

			// 注册好友在线状态监听器
			ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {

				@Override
				public void receivePresenceForOnLineUser(final String userid, String status) {
					// Keeps one entry per user id holding the newest status. Removing before
					// putting gives the same map as a plain put.
					if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
						// 存在本地则移除
						contactActivityInstance.receivePresenceUserModel.remove(userid);
						contactActivityInstance.receivePresenceUserModel.put(userid, status);
					} else {
						// 不存在则添加
						contactActivityInstance.receivePresenceUserModel.put(userid, status);
					}

					// Sets the flag and asks the main thread to redraw; lzEvent clears the flag
					// after the redraw.
					isUserPresenceUpdate = true;
					LZEventBusMessage userPresenceUpdateMsg = new LZEventBusMessage();
					userPresenceUpdateMsg.what = HANDLER_RECEIVE_USERPRSENCE_UPDATE;
					eventBus.post(userPresenceUpdateMsg);

				}

				@Override
				public void receivePresenceIsUpdate(boolean userPresenceIsUpdate, String userid, String status) {
					// Records the status without posting an event, so the list is not redrawn
					// until some other event or a resume triggers it.
					isUserPresenceUpdate = userPresenceIsUpdate;
					if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
						// 存在本地则移除
						contactActivityInstance.receivePresenceUserModel.remove(userid);
						contactActivityInstance.receivePresenceUserModel.put(userid, status);
					} else {
						// 不存在则添加
						contactActivityInstance.receivePresenceUserModel.put(userid, status);
					}
				}
			};
		} catch (Exception e) {
		}

	}

	/** 从分组中删除某个好友 */
	private void delUserForGroup(String groupid, String userid) {
		// Nothing is sent while there is no IM connection object. The server's reply comes back
		// through receiveIQForDelUser, which leads to a refresh.
		if (ImService.imSmack != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("groupid", groupid);
			otherPara.put("userid", userid);
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzmygroup,
					R.string.iq_lztype_lzmygroup_proce_deluser, otherPara);
		}
	}

	public void initPullRefreshView() {
		pullToRefreshExpabdableListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
						// Nothing is requested without an IM connection.
						if (ImService.imSmack == null)
							return;
						// Replaces the presence listener set in registeIQListener with one that
						// reacts only to the pull-down reply, until the next onResume installs the
						// full set again.
						ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
							@Override
							public void receiveIQForPullDownRefreshListView(boolean isRefresh) {
								isGettingOnLineUser = false;
								beginRefreshListView();
							}

						};

						if (ImService.imSmack != null) {
							// A timeout task is queued on the service handler before the
							// online-user request is sent; the reply then calls
							// beginRefreshListView.
							ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());
							ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata,
									R.string.iq_lztype_lzlogingdata_proce_onlineuser, null);
						}
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
					}
				});
	}

	@Override
	protected void beginRefreshListView() {

		// Marks globally that a pull-to-refresh rebuild is under way before the UI-thread work
		// runs.
		LZDataManager.isPullToRefreshListView = true;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					groupIdList.clear();
					userGroupModels = new UserGroupDB(getActivity()).getPublicGroupsList(true);
					int userGroupModelCount = userGroupModels.size();
					for (int i = 0; i < userGroupModelCount; i++) {
						UserGroupModel userGroupModel = userGroupModels.get(i);
						groupIdList.add(userGroupModel.getGroupID());
						userGroupModelMaps.put(groupIdList.get(i), userGroupModels);
						// Syncs the activity's presence map with onlineUserDB for every member: a
						// stored non-empty status is copied in, otherwise any existing entry is
						// removed. For example, user u1 stored with status s gets the entry u1=s,
						// while u2 with no stored row loses any old u2 entry.
						LinkedList<UserModel> userModels = userGroupModel.getUserList();
						int userModelCount = userModels.size();
						for (int j = 0; j < userModelCount; j++) {
							UserModel userModel = userModels.get(j);
							String userid = userModel.getUserID();
							OnlineUserModel onlineUserModel = onlineUserDB.getOnlineUserModelByUserID(userid);
							if (onlineUserModel != null && !TextUtils.isEmpty(onlineUserModel.getStatus())) {
								contactActivityInstance.receivePresenceUserModel.put(userid,
										onlineUserModel.getStatus());
							} else if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
								contactActivityInstance.receivePresenceUserModel.remove(userid);
							}
						}

					}

					contactsGroupsAdapter.setGroupIds(groupIdList); // 组
					contactsGroupsAdapter.setGroupMapLists(userGroupModelMaps); // 每组的好友列表
					contactsGroupsAdapter.notifyDataSetChanged();

					// Also refreshes the all-contacts fragment, then completes the pull-down. An
					// exception earlier in the block skips both calls.
					contactActivityInstance.mCallBackForGroupFragment.onRefreshAllFragment();
					pullToRefreshExpabdableListView.onPullDownRefreshComplete();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onRefreshGroupFragment() {
		// Does the same rebuild and presence sync as beginRefreshListView, but runs directly on
		// the caller's thread and does not complete the pull-down header.
		try {

			groupIdList.clear();
			userGroupModels = new UserGroupDB(getActivity()).getPublicGroupsList(true);
			for (int i = 0; i < userGroupModels.size(); i++) {
				UserGroupModel userGroupModel = userGroupModels.get(i);
				groupIdList.add(userGroupModel.getGroupID());
				userGroupModelMaps.put(groupIdList.get(i), userGroupModels);

				LinkedList<UserModel> userModels = userGroupModel.getUserList();
				for (int j = 0; j < userModels.size(); j++) {
					UserModel userModel = userModels.get(j);
					String userid = userModel.getUserID();
					OnlineUserModel onlineUserModel = onlineUserDB.getOnlineUserModelByUserID(userid);
					if (onlineUserModel != null && !TextUtils.isEmpty(onlineUserModel.getStatus())) {
						contactActivityInstance.receivePresenceUserModel.put(userid, onlineUserModel.getStatus());
					} else if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
						contactActivityInstance.receivePresenceUserModel.remove(userid);
					}

				}

			}

			contactsGroupsAdapter.setGroupIds(groupIdList); // 组
			contactsGroupsAdapter.setGroupMapLists(userGroupModelMaps); // 每组的好友列表
			contactsGroupsAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads the groups off the main thread, then hands the result to the UI thread.
	 */
	private class LoadUserDataAsyncTask implements Runnable {

		@Override
		public void run() {
			L.d(TAG, "加载用户分组数据......");
			try {
				// 初始化数据
				final LinkedList<UserGroupModel> loadedGroupModels = new UserGroupDB(getActivity())
						.getPublicGroupsList(true);
				// The shared lists are filled on the UI thread, where the adapter reads them.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						userGroupModels = loadedGroupModels;
						groupIdList.clear();
						// Uses each group's own id as the map key, which gives the same layout as
						// the index-based loops elsewhere.
						for (UserGroupModel userGroupModel : userGroupModels) {
							groupIdList.add(userGroupModel.getGroupID());
							userGroupModelMaps.put(userGroupModel.getGroupID(), userGroupModels);
						}
						// Posted from the UI thread, so the success event is delivered
						// immediately, inside this runnable.
						LZEventBusMessage message = new LZEventBusMessage();
						message.what = HANDLE_LOAD_USERDATA_SUCCESS;
						eventBus.post(message);
					}
				});
			} catch (Exception e) {
			}
		}

	}

	protected class ContactGroupEvent {
		/**
		 * EventBus calls this on the main thread: directly when the post happens there, otherwise
		 * queued to it. Each message is logged to file before it is routed.
		 */
		public void onEventMainThread(LZEventBusMessage msg) {
			L.log2File("ContactActivity.onEventMainThread.what", String.format("%s", msg.what));
			lzEvent(msg);
		}

		public void lzEvent(LZEventBusMessage msg) {
			switch (msg.what) {
			case HANDLER_REFRESH_USER_DATA: // 当好友被删除成功后，就执行刷新数据操作
				refreshContactGroupView_WithDelUser();
				break;
			case HANDLER_UPDATE_USER_PERSONALMSG_SUCCESS: // 更新个人签名
				String userid = msg.getData().getString("userid");
				String signature = msg.getData().getString("personalmsg");
				// Redraws the list so that a changed signature can show.
				contactsGroupsAdapter.notifyDataSetChanged();

				break;
			case HANDLER_SHOW_GROUPMSG_TOAST: // 显示收到群通知消息加标志位
				// Sets the badge on both contact headers, through the activity, and on the main
				// tab.
				setGroupNotificationTabBadgeVisibility(contactActivityInstance.getContactAllHeaderView());
				setGroupNotificationTabBadgeVisibility(contactActivityInstance.getContactGroupExpandListHeaderView());
				MainActivity.mainInstance.setGroupNotificationTabBadgeVisibility();
				break;
			case HANDLER_UPDATE_USERGROUP: // 当被重新加入用户分组时，则刷新分组好友列表数据
				refreshContactGroupView_WithUpdateUserGroup();
				break;
			case HANDLER_RECEIVE_USERPRSENCE_UPDATE:
				L.d(TAG, "更新适配器中的好友状态");
				contactsGroupsAdapter.notifyDataSetChanged();
				isUserPresenceUpdate = false;
				break;
			case HANDLE_REGISTER_LISTENER:
				registeIQListener();
				break;
			case HANDLE_LOAD_USERDATA_SUCCESS:
				// Hands the loaded collections to the adapter, and only then installs the expand
				// and collapse listeners.
				setGroupNotificationTabBadgeVisibility(contactGroupHeaderView);
				contactsGroupsAdapter.setOnLoadUserGroupDataSuccess(groupIdList, userGroupModelMaps);
				initContactExpandListViewListener();
				break;
			case HANDLE_LOAD_USERDATA_START:
				loadUserDataAsyncTask = new LoadUserDataAsyncTask();
				// Each start creates a new task, and DUAL_THREAD_EXECUTOR runs it off the main
				// thread.
				LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadUserDataAsyncTask);
				break;
			case HANDLE_UPDATE_GROUP_NOTIFICATION:
				setGroupNotificationTabBadgeVisibility(contactGroupHeaderView);
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters before the reference is cleared, because unregister needs the same object
		// that was registered.
		eventBus.unregister(contactGroupEvent);
		contactGroupEvent = null;
	}

	@Override
	public void onRefreshAllFragment() {

	}

	@Override
	public int onGetGroupFragmentHeaderHeight() {
		// Needs the views built in onCreateView; before that, pullToRefreshExpabdableListView is
		// still null.
		return pullToRefreshExpabdableListView.getHeaderHeight();
	}

}
