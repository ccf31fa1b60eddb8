/*
 * Shows the members of one group in one of four modes, chosen by the "Group_Key" intent extra:
 * view members ("search_troop_member"), delete members ("del_troop_member"), view members of the
 * group passed as "mixGroupModel" ("searchTalkGroupModelUser"), or pick a new admin
 * ("add_group_admin"). onCreate builds the views and reads the mode, then posts
 * HANDLER_INIT_GROUPUSERLIST; mHandler starts LoadGroupUserListAsyncTask on a background executor,
 * which fills userModels from UserDB and posts HANDLER_LOAD_GROUPUSERLIST_SUCCESS back to mHandler
 * to build the adapter for that mode. Server callbacks, installed on ImService.imSmack in
 * onResume, either reload userModels into the current adapter or close back to the group list
 * through ExitAppliation. group_Key, the group model fields and userModels are shared by every
 * path, and group_Key decides which of the two adapter fields is ever created.
 */
package com.obrobex.im.activity.contact;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.adapter.PublicGroupDelUserAdapter;
import com.obrobex.im.adapter.PublicUserListAdapter;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZLetterView;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;

import loadimage.ImageLoader;

/**
 * Implements the click, item-click, letter-bar and touch listener interfaces itself, so the title
 * buttons, search header, list rows, letter index and delete-list touches all route back to
 * methods of this activity.
 */
public class PublicUserListActivity extends ActivitySupport implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		LZLetterView.OnTouchingLetterChangedListener, View.OnTouchListener {

	private static final String TAG = "PublicUserListActivity";

	private ListView userModelListView;

	/**
	 * Adapter for every mode except "del_troop_member"; it stays null until
	 * HANDLER_LOAD_GROUPUSERLIST_SUCCESS runs, so every use before then must check for null.
	 */
	private PublicUserListAdapter userModelListAdapter;

	private PublicGroupDB publicGroupDB;

	private UserDB userDB;

	private LZLetterView right_letter;

	private TextView dialog;

	/**
	 * Set from the "publicGroupModel" extra in the view, delete and admin modes; it stays null in
	 * "searchTalkGroupModelUser" mode, which uses mixGroupModel instead, so the null checks in the
	 * server callbacks make them skip that mode.
	 */
	private PublicGroupModel publicGroupModel = null;

	// 群成员列表
	private ArrayList<UserModel> userModels = new ArrayList<>();

	/**
	 * Filled only in "add_group_admin" mode from the "groupAdminIds" bundle; used to skip users
	 * who are already admins, and handed back to the caller with the newly chosen id appended.
	 */
	private ArrayList<String> groupAdminIds = new ArrayList<>();

	private HashMap<String, String> personalMsgData = new HashMap<>();

	/**
	 * The mode string; it must be present in the launching Intent, because most branches call
	 * group_Key.equals(...) directly, and an unknown value matches no branch, so the list is never
	 * loaded.
	 */
	private String group_Key;

	/**
	 * Group creator id, set in view and admin modes and passed to PublicUserListAdapter.
	 */
	private String createID;

	/**
	 * Created only in "del_troop_member" mode once loading finishes; the handler, onTouch and the
	 * letter bar use it only in that mode.
	 */
	public PublicGroupDelUserAdapter delTroopMemberAdapter;

	private PublicGroupModel mixGroupModel;

	private LZPullToRefreshListView pullToRefreshListView;

	/**
	 * The loader most recently started by HANDLER_INIT_GROUPUSERLIST.
	 */
	private LoadGroupUserListAsyncTask loadGroupUserListAsyncTask;

	private LinearLayout searchView, searchViewChild;

	/**
	 * mHandler switches on DELUSER_GET_PUBLIC_GROUP_MODEL (1) and on codes 3, 4 and 5, so any new
	 * message code must differ from all four.
	 */
	private final int PUBLICGROUP_SETADMIN = 1, PUBLICGROUP_DELUSER = 2,
			HANDLER_MEMBER_QUIT_GROUP = 3,
			HANDLER_LOAD_GROUPUSERLIST_SUCCESS = 4,
			HANDLER_INIT_GROUPUSERLIST = 5;
	private final static int DELUSER_GET_PUBLIC_GROUP_MODEL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_model_list);
		// Registering with ExitAppliation lets its finishToPublicGroupListActivity... calls, used
		// by the server callbacks below, close this screen.
		ExitAppliation.getInstance().addActivity(this);
		LZImApplication.getInstance().addNowTabActivity(this);
		// The order matters: the title views must exist before initPublicGroupUserListData writes
		// their text, and initDB must run before it because it reads group_Key.
		initTitleView();
		initUserModelListView();
		initDB();
		initPublicGroupUserListData();
	}

	private void initUserModelListView() {
		// The search bar is inflated as a list header, so list positions count it as row 0 ahead
		// of the members.
		searchView = (LinearLayout) View.inflate(this,
				R.layout.search_view_layout, null);
		searchViewChild = (LinearLayout) searchView.findViewById(R.id.search);
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.user_model_show_all_contacts);
		userModelListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setPullRefreshEnabled(true);
		userModelListView.scrollTo(0, 0);
		// The header is added here, before the handler sets an adapter, because older ListView
		// versions reject headers added after setAdapter.
		userModelListView.addHeaderView(searchView);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchViewChild.getLayoutParams();
		// getDimension returns pixels as a float; they are cast to int for the left and right
		// margins only.
		params.setMargins(
				(int) getResources().getDimension(
						R.dimen.lz_public_searchViewWidget_marginLeft), 0,
				(int) getResources().getDimension(
						R.dimen.lz_public_searchViewWidget_marginRight), 0);
		searchViewChild.setLayoutParams(params);
		// A tap on the header reaches onClick, which opens the mode's SearchActivity.
		searchView.setOnClickListener(this);
		initPullRefreshView();
		// Image loading pauses while the list flings and resumes on touch-scroll or idle; on idle
		// the current mode's adapter is notified so rows drawn while loading was paused get their
		// images. The "literal".equals(group_Key) form keeps this listener from failing if
		// group_Key is null.
		userModelListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().setPauseWork(false);
					if ("search_troop_member".equals(group_Key)) {
						if (null == userModelListAdapter)
							return;
						userModelListAdapter.notifyDataSetChanged();
					} else if ("del_troop_member".equals(group_Key)) {
						if (null == delTroopMemberAdapter)
							return;
						delTroopMemberAdapter.notifyDataSetChanged();
					} else if ("searchTalkGroupModelUser".equals(group_Key)) {
						if(null==userModelListAdapter)
							return;
						userModelListAdapter.notifyDataSetChanged();
					}else if("add_group_admin".equals(group_Key)){
						if(null==userModelListAdapter)
							return;
						userModelListAdapter.notifyDataSetChanged();
					}
					break;
				// 快速滑动时暂停图片加载
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					ImageLoader.getInstance().setPauseWork(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader.getInstance().setPauseWork(false);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void initDB() {
		publicGroupDB = new PublicGroupDB(getApplicationContext());
		userDB = new UserDB(getApplicationContext());
		// The mode is read here rather than in onCreate, so initDB must run before any method that
		// branches on group_Key.
		group_Key = getIntent().getStringExtra("Group_Key");
	}

	private void initTitleView() {
		// Called before the inherited nav_ fields are used below.
		super.getNavAreaControl();
		nav_TitleView.setVisibility(View.VISIBLE);
		nav_titleText.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_titleText.setTextColor(Color.WHITE);
		nav_text_left_btn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		nav_TitleView.setVisibility(View.VISIBLE);
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
		registerIQListener();
	}

	@Override
	protected void bindIMServiceFinish() {
		super.bindIMServiceFinish();
	}

	@Override
	protected void registerIQListener() {
		// With no imSmack connection no listeners are installed, and this screen gets no live
		// updates until a later resume.
		if (ImService.imSmack != null) {
			// A join approval for the group on screen reloads the member list on the UI thread; it
			// is ignored in "searchTalkGroupModelUser" mode, where publicGroupModel is null.
			ImService.imSmack.iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract() {
				@Override
				public void receiverIQForAgreeJoinWithRefreshPublicGroupUserListView(
						String groupid) {

					// 群列表界面接收IQ,执行群成员界面刷新操作
					if (publicGroupModel != null
							&& publicGroupModel.getGroupID().equals(groupid)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (group_Key.equals("search_troop_member")) {
									userModels = userDB.getUsersAndSortList(3,
											publicGroupModel.getGroupID(),
											true, null);
									userModelListAdapter
											.setAllUsers(userModels);
								} else if (group_Key.equals("del_troop_member")) {
									userModels = userDB.getUsersAndSortList(3,
											publicGroupModel.getGroupID(),
											true, null);
									delTroopMemberAdapter
											.setPublicGroupUsers(userModels);
								} else if (group_Key.equals("add_group_admin")) {
									userModels = userDB.getUsersAndSortList(3,
											publicGroupModel.getGroupID(),
											true, null);
									userModelListAdapter
											.setAllUsers(userModels);
								}
							}
						});
					}
				}
			};
			// Group-event callbacks: deletion of the group or of the current user closes the
			// screen, while changes to other members reload the list.
			ImService.imSmack.iIQForPublicGroupInterface = new IIQForPublicGroupAbstract() {
				@Override
				public void receiverIQForGetDelUser(String groupid,
						String userid, PublicGroupModel publicGroupModel) {
					/**
					 * 返回公共群model，实现群组删除用户成员跟新UI列表操作
					 */
					Message message = new Message();
					message.what = DELUSER_GET_PUBLIC_GROUP_MODEL;
					message.obj = publicGroupModel;
					mHandler.sendMessage(message);
				}

				@Override
				public void receiveIQForSetDelete(boolean deleteResult,
						String groupid, String userid) {
					// 当前群被删除时，返回群列表一级界面
					if (deleteResult
							&& publicGroupModel != null
							&& groupid.equals(publicGroupModel.getGroupID())) {
						// 当前用户为群主，并且此时处于添加群管理员界面，返回群列表一级界面，同时移除设置管理员Activity
						if (publicGroupModel
								.getCreater()
								.equals(PublicUserListActivity.this
										.getCurrentUserID())
								&& group_Key.equals("add_group_admin")) {
							L.d(TAG, "当前用户为群主，并且此时处于添加群管理员界面，这时返回群列表一级界面，同时移除设置管理员Activity");
							ExitAppliation
									.getInstance()
									.finishToPublicGroupListActivityWithSetGroupAdminView();

						} else {// 其他情况，返回群列表一级界面
							L.d(TAG, "当前用户为群管理员或普通用户，这时返回群列表一级界面");
							ExitAppliation
									.getInstance()
									.finishToPublicGroupListActivityWithPublicGroupUserListView();
						}
					}
				}

				@Override
				public void receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupUserListView(
						String groupid) {

					// 被动删除群组，且同一用户PC和手机端同时在线,PC端删除了当前群组，界面退回至群列表一级界面
					if (publicGroupModel != null
							&& groupid.equals(publicGroupModel.getGroupID())) {
						L.d(TAG,
								"被动删除群组，同一用户PC和手机端同时在线,PC端删除群组，界面退出，此时处于群成员或删除群成员界面，界面将退回至群列表一级界面");
						ExitAppliation
								.getInstance()
								.finishToPublicGroupListActivityWithPublicGroupUserListView();
					}
				}

				@Override
				public void receiverIQForMemberAgreeAdd(boolean agreeAddResult) {
					if (agreeAddResult) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (group_Key.equals("search_troop_member")) {
									userModels = userDB.getUsersAndSortList(3,
											publicGroupModel.getGroupID(),
											true, null);
									userModelListAdapter
											.setAllUsers(userModels);
								} else if (group_Key.equals("del_troop_member")) {
									userModels = userDB.getUsersAndSortList(3,
											publicGroupModel.getGroupID(),
											true, null);
									delTroopMemberAdapter
											.setPublicGroupUsers(userModels);
								} else if (group_Key.equals("add_group_admin")) {
									userModels = userDB.getUsersAndSortList(3,
											publicGroupModel.getGroupID(),
											true, null);
									userModelListAdapter
											.setAllUsers(userModels);
								}
							}
						});
					}
				}

				@Override
				public void receiverIQForSetQuit(boolean quitResult,
						String groupid, String userid) {
					// 退出群的用户不是当前用户，发送消息刷新成员列表
					if (quitResult
							&& !getCurrentUserID().equals(
									userid)) {
						Message message = new Message();
						message.what = HANDLER_MEMBER_QUIT_GROUP;
						mHandler.sendMessage(message);
						L.d(TAG,
								"当前用户为这个群的群主、管理员或普通用户时，且程序此时处于查看群成员、选择群管理员，或删除群成员界面，此时，群组中有成员执行了退出操作。");
					}
					// 退出群的用户为当前用户（PC端执行了退出操作），返回群列表一级界面
					if (quitResult
							&& getCurrentUserID().equals(
									userid)) {
						L.d(TAG,
								"当前用户为这个群的普通用户或管理员，且程序此时处于查看群成员、删除群成员界面，并且PC和手机端同时在线。此时，PC端执行了退出这个群的操作");
						ExitAppliation
								.getInstance()
								.finishToPublicGroupListActivityWithPublicGroupUserListView();
					}
				}

				@Override
				public void receiverIQForSetDelUser(boolean delUserResult,
						String userid, String groupid) {
					// Fires only when a non-creator current user is removed from the group on
					// screen; the creator's own screen stays open.
					if (delUserResult
							&& publicGroupModel != null
							&& publicGroupModel.getGroupID().equals(groupid)
							&& !publicGroupModel.getCreater().equals(
									getCurrentUserID())
							&& getCurrentUserID().equals(userid)) {
						L.d(TAG,
								"当前用户为这个群的普通用户或群管理员，且程序此时处于查看群成员或删除群成员界面，此时，当前用户被群主或管理员从这个群中删除。");
						ExitAppliation
								.getInstance()
								.finishToPublicGroupListActivityWithPublicGroupUserListView();
					}
					// Another member was removed from this group, so the current mode's adapter is
					// reloaded from UserDB on the UI thread.
					if (delUserResult && publicGroupModel != null
							&& publicGroupModel.getGroupID().equals(groupid)
							&& !getCurrentUserID().equals(userid)) {
						// 其他成员被删除，刷新成员列表
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(group_Key.equals("search_troop_member")){
                                    userModels = userDB.getUsersAndSortList(3,
                                            publicGroupModel.getGroupID(),
                                            true, null);
                                    userModelListAdapter
                                            .setAllUsers(userModels);
                                    L.d(TAG,"Android客户端当前用户为群主或群管理员，并且PC和手机端同时在线，PC端执行了删除群成员操作。此时，Android客户端处于查看群成员界面，执行界面刷新操作");
                                }else if(group_Key.equals("del_troop_member")){
                                    userModels = userDB.getUsersAndSortList(3,
                                            publicGroupModel.getGroupID(),
                                            true, null);
                                    delTroopMemberAdapter
                                            .setPublicGroupUsers(userModels);
                                    L.d(TAG,"Android客户端当前用户为群主或群管理员，并且PC和手机端同时在线，PC端执行了删除群成员操作。此时，Android客户端处于删除群成员界面，执行界面刷新操作");
                                }else if(group_Key.equals("add_group_admin")){
                                    userModels = userDB.getUsersAndSortList(3,
                                            publicGroupModel.getGroupID(),
                                            true, null);
                                    userModelListAdapter
                                            .setAllUsers(userModels);
                                    L.d(TAG,"Android客户端当前用户为群主或群管理员，并且PC和手机端同时在线，PC端执行了删除群成员操作。此时，Android客户端处于选择群管理员界面，执行界面刷新操作");
                                }
                            }
                        });

					}
				}
			};
		}
	}

	/**
	 * Each known mode reads its extras, sets the title and posts HANDLER_INIT_GROUPUSERLIST rather
	 * than loading directly, so loading starts from the message queue after onCreate returns.
	 */
	private void initPublicGroupUserListData() {
		if (group_Key.equals("search_troop_member")) {
			publicGroupModel = (PublicGroupModel) getIntent()
					.getSerializableExtra("publicGroupModel");
			createID = publicGroupModel.getCreater();
			nav_titleText.setText(getResources().getString(
					R.string.contact_chatinfo_publicgroup_members));
			nav_text_left_btn.setText(getResources().getString(
					R.string.public_back));
			Message message = new Message();
			message.what = HANDLER_INIT_GROUPUSERLIST;
			mHandler.sendMessage(message);
		} else if (group_Key.equals("del_troop_member")) {
			publicGroupModel = (PublicGroupModel) getIntent()
					.getSerializableExtra("publicGroupModel");
			nav_titleText.setText(getResources().getString(
					R.string.contact_chatinfo_publicgroup_deluser));
			Message message = new Message();
			message.what = HANDLER_INIT_GROUPUSERLIST;
			mHandler.sendMessage(message);
		}else if(group_Key.equals("searchTalkGroupModelUser")){
			mixGroupModel=(PublicGroupModel)getIntent().getSerializableExtra("mixGroupModel");
			nav_titleText.setText(getResources().getString(R.string.contact_chatinfo_mixgroup_members));
			nav_text_left_btn.setText(getResources().getString(R.string.public_back));
			Message message=new Message();
			message.what=HANDLER_INIT_GROUPUSERLIST;
			mHandler.sendMessage(message);
		}else if (group_Key.equals("add_group_admin")) {
			publicGroupModel = (PublicGroupModel) getIntent()
					.getSerializableExtra("publicGroupModel");
			// Admin mode requires the caller to pass a "groupAdminIds" bundle holding an
			// "adminIds" list; the call chain dereferences it without a check.
			groupAdminIds = getIntent().getBundleExtra("groupAdminIds")
					.getStringArrayList("adminIds");
			createID = publicGroupModel.getCreater();
			nav_titleText.setText(getResources().getString(
					R.string.contact_chatinfo_publicgroup_setadmin_selectAdmin));
			// Admin mode swaps the back button for a close button on the right, which onClick
			// handles under R.id.text_right_btn.
			nav_text_left_btn.setVisibility(View.GONE);
			nav_text_right_btn.setVisibility(View.VISIBLE);
			nav_text_right_btn.setText(getResources().getString(
					R.string.public_close));
			nav_text_right_btn.setOnClickListener(this);
			Message message = new Message();
			message.what = HANDLER_INIT_GROUPUSERLIST;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Called only after an adapter exists, because onTouchingLetterChanged dereferences the
	 * adapters without null checks.
	 */
	private void initRightLetterWidget() {
		right_letter = (LZLetterView) findViewById(R.id.right_letter);
		dialog = (TextView) findViewById(R.id.dialog);
		// 给right_letter设置对话框显示
		right_letter.setTextView(dialog);
		// 为right_letter设置OnTouchingLetterChangedListener
		right_letter.setOnTouchingLetterChangedListener(PublicUserListActivity.this);
	}

    /**
     * Runs on LZAsyncTask.DUAL_THREAD_EXECUTOR, off the UI thread; it replaces userModels and
     * hands control back through mHandler, so the adapter is only built on the main thread.
     */
    private class LoadGroupUserListAsyncTask implements Runnable {
        @Override
        public void run() {
            // 查看群成员、删除群成员、添加管理员时加载群成员数据
            if (group_Key.equals("search_troop_member")
                    || group_Key.equals("del_troop_member")
                    || group_Key.equals("add_group_admin")) {
                // View, delete and admin modes all query by publicGroupModel's id; the mixed mode
                // queries by mixGroupModel's id.
                userModels = userDB.getUsersAndSortList(3,
                        publicGroupModel.getGroupID(), true, null);
            }else if(group_Key.equals("searchTalkGroupModelUser")){
                // 查询群成员，传递进来群组mixGroupModel
                userModels=userDB.getUsersAndSortList(3,mixGroupModel.getGroupID(),true,null);
            }

            Message message = new Message();
            message.what = HANDLER_LOAD_GROUPUSERLIST_SUCCESS;
            mHandler.sendMessage(message);
        }
    }

	/**
	 * Created without a Looper while the activity is being constructed, so it is bound to the main
	 * thread and every case below may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DELUSER_GET_PUBLIC_GROUP_MODEL:
				// Stores the refreshed group model, then reloads and pushes the members into the
				// delete adapter.
				PublicGroupModel resultPublicGroupModel = (PublicGroupModel) msg.obj;
				publicGroupModel = resultPublicGroupModel;
				userModels = userDB.getUsersAndSortList(3,
						publicGroupModel.getGroupID(), true, null);
				delTroopMemberAdapter.setPublicGroupUsers(userModels);
				break;

			case HANDLER_MEMBER_QUIT_GROUP:
				// 当前用户为这个群的群主、管理员或用户时，并且程序处于查看群成员、设置群管理员、或删除群成员界面。这个时候群成员执行了退出群的操作
				if (group_Key.equals("search_troop_member")) {
					// View and delete modes re-read the group model from PublicGroupDB before
					// querying members; admin mode reuses the model it already has.
					publicGroupModel = publicGroupDB
							.getPublicGroupModel(publicGroupModel.getGroupID());
					userModels = userDB.getUsersAndSortList(3,
							publicGroupModel.getGroupID(), true, null);
					nav_titleText.setText(getResources().getString(
							R.string.contact_chatinfo_publicgroup_members));
					nav_text_left_btn.setText(getResources().getString(
							R.string.public_back));
					userModelListAdapter.setAllUsers(userModels);
				} else if (group_Key.equals("del_troop_member")) {
					publicGroupModel = publicGroupDB
							.getPublicGroupModel(publicGroupModel.getGroupID());
					nav_titleText.setText(getResources().getString(
							R.string.contact_chatinfo_publicgroup_deluser));
					userModels = userDB.getUsersAndSortList(3,
							publicGroupModel.getGroupID(), true, null);
					nav_text_left_btn.setText(getResources().getString(
							R.string.contact_chatinfo));
					delTroopMemberAdapter.setPublicGroupUsers(userModels);
				} else if (group_Key.equals("add_group_admin")) {
					userModels = userDB.getUsersAndSortList(3,
							publicGroupModel.getGroupID(), true, null);
					nav_titleText
							.setText(getResources()
									.getString(
											R.string.contact_chatinfo_publicgroup_setadmin_selectAdmin));
					nav_text_left_btn.setVisibility(View.GONE);
					nav_text_right_btn.setVisibility(View.VISIBLE);
					nav_text_right_btn.setText(getResources().getString(
							R.string.public_close));
					userModelListAdapter.setAllUsers(userModels);
				}
				break;
			case HANDLER_LOAD_GROUPUSERLIST_SUCCESS:
				// View and admin modes pass the creator id to the adapter, the mixed mode passes
				// the current user's id, and delete mode uses a touch listener in place of an item
				// click.
				if (group_Key.equals("search_troop_member")) {
					userModelListAdapter = new PublicUserListAdapter(
							getApplicationContext(), userModels, createID,
							group_Key,userModelListView);
					userModelListView.setAdapter(userModelListAdapter);
                    userModelListView.setOnItemClickListener(PublicUserListActivity.this);
				} else if (group_Key.equals("del_troop_member")) {
					nav_text_left_btn.setText(getResources().getString(
							R.string.contact_chatinfo));
					delTroopMemberAdapter = new PublicGroupDelUserAdapter(
							getApplicationContext(), userModels,
							publicGroupModel.getGroupID(),
							publicGroupModel.getCreater());
					delTroopMemberAdapter
							.setDelGroupMemberListener(new DelGroupMember());
					userModelListView.setAdapter(delTroopMemberAdapter);
                    userModelListView.setOnTouchListener(PublicUserListActivity.this);
                }else if(group_Key.equals("searchTalkGroupModelUser")){
                    userModelListAdapter=new PublicUserListAdapter(
                            getApplicationContext(),userModels,getSpUtil().getCurrentUserID(),group_Key,userModelListView);
                    userModelListView.setAdapter(userModelListAdapter);
                    userModelListView.setOnItemClickListener(PublicUserListActivity.this);
                }else if(group_Key.equals("add_group_admin")){
					L.d(TAG,"group_Key为: "+group_Key);
					userModelListAdapter = new PublicUserListAdapter(
					getApplicationContext(), userModels, createID,
							group_Key,userModelListView);
					userModelListView.setAdapter(userModelListAdapter);
					userModelListView.setOnItemClickListener(PublicUserListActivity.this);

				}
                // The letter index is wired only here, once the mode's adapter exists.
                initRightLetterWidget();
                // 移除消息队列中未执行的异步任务
                if(loadGroupUserListAsyncTask!=null){
                    // Drops any pending post of this loader from mHandler's queue.
                    mHandler.removeCallbacks(loadGroupUserListAsyncTask);
                }
				break;
                case HANDLER_INIT_GROUPUSERLIST:
                    // A new loader is created on each init message and recorded in the field.
                    loadGroupUserListAsyncTask=new LoadGroupUserListAsyncTask();
                    LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadGroupUserListAsyncTask);
                    break;
			}
		}
	};

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// Pending handler messages are removed so no case can touch views after the activity is
		// destroyed.
		if (personalMsgData.size() > 0)
			personalMsgData.clear();
		if (userModels.size() > 0)
			userModels.clear();
		if (groupAdminIds.size() > 0)
			groupAdminIds.clear();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes through backToPublicGroupInfo so delete mode can set its result first;
        // super.onKeyDown still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToPublicGroupInfo();
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onPause() {
        ImageLoader.getInstance().onActivityPause();
        // Only the reference is dropped here; a loader already running on the executor still
        // completes.
        if(loadGroupUserListAsyncTask!=null){
            loadGroupUserListAsyncTask=null;
        }
        super.onPause();
    }

    /**
	 * 返回公共群组信息
	 */
	private void backToPublicGroupInfo() {
		// Only delete mode returns the possibly updated group model with RESULT_OK; the other
		// modes finish without setting a result, which leaves the default RESULT_CANCELED.
		if (group_Key.equals("search_troop_member")) {

		} else if (group_Key.equals("del_troop_member")) {
			Intent intent = new Intent();
			intent.putExtra("publicGroupModel", publicGroupModel);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			backToPublicGroupInfo();
			break;
		case R.id.text_right_btn:
			// The right button is shown only in admin mode, where it closes without choosing
			// anyone.
			if (group_Key.equals("add_group_admin")) {
				backToPublicGroupInfo();
			}
			break;
		case R.id.search_view:
			// Each mode opens SearchActivity with its own "Key" value; the title bar is hidden
			// first and shown again in onResume. Admin and delete modes use request codes 1 and 2,
			// which onActivityResult matches.
			if (group_Key.equals("search_troop_member")) {
				nav_TitleView.setVisibility(View.GONE);
				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("Key", "publicgroupuseractivity");
				intent.putExtra("PublicGroupID", publicGroupModel.getGroupID());
				intent.putExtra("group_Key", group_Key);
				startActivity(intent);
			} else if (group_Key.equals("add_group_admin")) {
				nav_TitleView.setVisibility(View.GONE);
				Intent intent = new Intent(this, SearchActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("Key", "publicgroupsetadminactivity");
				bundle.putString("PublicGroupID", publicGroupModel.getGroupID());
				bundle.putStringArrayList("adminIds", groupAdminIds);
				bundle.putString("group_Key", group_Key);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			} else if (group_Key.equals("del_troop_member")) {
				nav_TitleView.setVisibility(View.GONE);
				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("Key", "publicgroupdeluseractivity");
				intent.putExtra("PublicGroupID", publicGroupModel.getGroupID());
				intent.putExtra("PublicGroupCreater",
						publicGroupModel.getCreater());
				intent.putExtra("group_Key", group_Key);
				startActivityForResult(intent, 2);
			}else if(group_Key.equals("searchTalkGroupModelUser")){
				nav_TitleView.setVisibility(View.GONE);
				Intent intent=new Intent(this,SearchActivity.class);
				intent.putExtra("Key", "mixgroupuseractivity");
				intent.putExtra("PublicGroupID", mixGroupModel.getGroupID());
				intent.putExtra("group_Key", group_Key);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * 接收onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(TAG, "收到回执----" + requestCode);
		// Request 1: the search screen picked an admin, so the chosen user and its updated admin
		// list are passed on to this screen's caller, in the same shape onItemClick uses, before
		// finishing.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				Bundle bundle = data.getBundleExtra("groupAdminIds");
				UserModel userModel=(UserModel) data.getSerializableExtra("userModel");
				// The returned data must carry the "groupAdminIds" bundle, because it is read
				// without a null check.
				groupAdminIds = bundle.getStringArrayList("adminIds");
                Intent intent=new Intent();
                intent.putExtra("userModel",userModel);
                Bundle b=new Bundle();
                b.putStringArrayList("adminIds",groupAdminIds);
                intent.putExtra("groupAdminIds",b);
                setResult(RESULT_OK,intent);
                finish();
			}
		}else if (requestCode == 2 && resultCode == RESULT_OK) {
			// 从搜索界面删除群成员后，更新群数据
			if (data != null) {
				boolean isDelPublicGroupUser = data.getBooleanExtra("isdel",
						false);
				if (isDelPublicGroupUser) {
					Message message = new Message();
					message.what = DELUSER_GET_PUBLIC_GROUP_MODEL;
					message.obj = new PublicGroupDB(this)
							.getPublicGroupModel(publicGroupModel.getGroupID());
					mHandler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * 点击用户，进入个人聊天或选择群管理员
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemAtPosition is called on the ListView so that the header row counted in position
		// is accounted for; indexing the adapter directly would be off by one.
		UserModel userModel = (UserModel) userModelListView
				.getItemAtPosition(position);
        if(group_Key.equals("search_troop_member")||group_Key.equals("searchTalkGroupModelUser")){
            // Tapping your own row does nothing; any other member opens a one-to-one chat whose
            // dialog id is built from both user ids.
            if(!userModel.getUserID().equals(getSpUtil().getCurrentUserID())){
                Intent intent1 = new Intent(this,
                        ChatActivity.class);
                intent1.putExtra("Chat_Key", "chat");
                intent1.putExtra("dialogID", LZDataManager.GetDialogID(userModel.getUserID(), getSpUtil().getCurrentUserID()));
                intent1.putExtra("chatTitleContent",userModel.getShowUserName());
                startActivity(intent1);
            }
		}else if(group_Key.equals("add_group_admin")){
            // Picking yourself or an existing admin is ignored; otherwise the id is appended to
            // groupAdminIds, and the user and list are returned to the caller.
            if(!userModel.getUserID().equals(getSpUtil().getCurrentUserID())
                    &&!groupAdminIds.contains(userModel.getUserID())) {
                Intent intent = new Intent();
                intent.putExtra("userModel", userModel);
                groupAdminIds.add(userModel.getUserID());
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("adminIds", groupAdminIds);
                intent.putExtra("groupAdminIds", bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
		}
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		if (group_Key.equals("search_troop_member")
				|| group_Key.equals("add_group_admin")) {
			ImageLoader.getInstance().setPauseWork(true);
			// s must be non-empty, since its first char is the section key. If the adapter has no
			// row for that letter it returns -1, nothing is selected, and image loading stays
			// paused until the next scroll state change. For example, a return of 5 selects
			// position 7 in this mode.
			int position = userModelListAdapter.getPositionForSection(s
					.charAt(0));
			if (position != -1) {
				// 向上移动2.下方和右侧的滑动条会消失。
				userModelListView.setSelection(position + 2);
				ImageLoader.getInstance().setPauseWork(false);
			}
		} else if (group_Key.equals("del_troop_member")) {
			ImageLoader.getInstance().setPauseWork(true);
			int position = delTroopMemberAdapter.getPositionForSection(s
					.charAt(0));
			if (position != -1) {

				// 向上移动2.下方和右侧的滑动条会消失。
				userModelListView.setSelection(position + 2);
				ImageLoader.getInstance().setPauseWork(false);
			}
		}else if(group_Key.equals("searchTalkGroupModelUser")){
			ImageLoader.getInstance().setPauseWork(true);
			int position=userModelListAdapter.getPositionForSection(s.charAt(0));
			if(position!=-1){
				// The mixed mode selects the adapter position as-is, without the +2 offset used by
				// the other modes.
				userModelListView.setSelection(position);
				ImageLoader.getInstance().setPauseWork(false);
			}
		}
	}

	/**
	 * 触摸事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Attached only in delete mode, after delTroopMemberAdapter exists; returning false lets
		// the list still handle the touch for scrolling and clicks.
		delTroopMemberAdapter.notifyDataSetChanged();
		return false;
	}

	/**
	 * Delete-button handler for the delete adapter: it only sends the delete-user IQ, and the list
	 * changes later when the server's reply arrives through the callbacks registered in
	 * registerIQListener.
	 */
	private class DelGroupMember implements
			PublicGroupDelUserAdapter.DelGroupMemberListener {

		@Override
		public void onDelMemberClick(View view, String groupid, String userid) {

			// Without an imSmack connection the tap has no effect.
			if (ImService.imSmack != null) {
				HashMap<String, Object> otherPara = new HashMap<>();
				otherPara.put("groupid", groupid);
				otherPara.put("userid", userid);
				ImService.imSmack.sendLZIQToXmppServer(
						R.string.iq_lztype_lzpublicgroup,
						R.string.iq_lztype_lzpublicgroup_proce_deluser,
						otherPara);
			}
		}
	}

	private void initPullRefreshView() {
		// A pull-down installs a presence listener, schedules PullRefreshTimeOut on the service's
		// executor, and asks the server for online users; the reply clears the inherited
		// isGettingOnLineUser flag and calls beginRefreshListView. Pull-up does nothing.
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (ImService.imSmack != null) {
						ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
							@Override
							public void receiveIQForPullDownRefreshListView(
									boolean isRefresh) {
								isGettingOnLineUser = false;
								beginRefreshListView();
							}
						};
						}
						// With no bound imService no request is sent, so the refresh completes
						// only through whatever PullRefreshTimeOut does.
						if (imService != null) {
							ImService.getLZIMServiceHandler().execute(
									new PullRefreshTimeOut());
							imService
									.sendLZIQToXmppServer(
											R.string.iq_lztype_lzlogingdata,
											R.string.iq_lztype_lzlogingdata_proce_onlineuser,
											null);
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});
	}

	@Override
	protected void beginRefreshListView() {
		L.d(TAG, "收到最新在线用户，执行下拉刷新");
		LZDataManager.isPullToRefreshListView = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (group_Key.equals("search_troop_member")) {
					userModels = userDB.getUsersAndSortList(3,
							publicGroupModel.getGroupID(), true, null);
					userModelListAdapter
							.setAllUsers(userModels);
				} else if (group_Key.equals("del_troop_member")) {
					userModels = userDB.getUsersAndSortList(3,
							publicGroupModel.getGroupID(), true, null);
					delTroopMemberAdapter
							.setPublicGroupUsers(userModels);
				} else if (group_Key.equals("searchTalkGroupModelUser")) {
					userModels = userDB.getUsersAndSortList(3,
							mixGroupModel.getGroupID(), true, null);
					userModelListAdapter
							.setAllUsers(userModels);
				} else if (group_Key.equals("add_group_admin")) {
					userModels = userDB.getUsersAndSortList(3,
							publicGroupModel.getGroupID(), true, null);
					userModelListAdapter
							.setAllUsers(userModels);
				}

				pullToRefreshListView.onPullDownRefreshComplete();
			}
		});
	}
}
