/*
 * Shows the current user's discussion groups, which are the rows PublicGroupDB returns for type
 * "1", in a pull-to-refresh list with a search header, and starts group or one-to-one chats from
 * it. onCreate builds the title bar, the list and an adapter over the shared publicGroupModels
 * field; each onResume installs IQ callbacks on ImService.imSmack and reloads the list in a
 * background task. Server replies about quitting or fetching groups start MixGroupRefreshTask. A
 * pull-down sends an online-user IQ, and its reply runs beginRefreshListView, which reloads off
 * the main thread and posts what=3 to a private EventBus whose handler updates the adapter on the
 * main thread. Background loads replace publicGroupModels instead of editing it, and
 * onActivityResult reads it to decide whether a chosen set of people already has a group.
 */
package com.obrobex.im.activity.contact.mixgroup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.adapter.MixGroupListAdapter;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.PublicGroupBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForMixGroupAbatract;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 根目录/ MixGroupListActivity 类的功能：讨论组列表类，主要用于显示所有的自己拥有的讨论组
 */
public class MixGroupListActivity extends ActivitySupport implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Log tag used by the load task's debug messages.
	 */
	private static String tag = "MixGroupListActivity";
	private MixGroupRefreshTask mixGroupRefreshTask;
	/**
	 * Request code sent to ChoosePeopleActivity and checked again in onActivityResult.
	 */
	private static int CHOOSE_PEOPLE_RESULT = 1; // 请求码，确保接收到同样的请求
	private LoadMixGroupDataAsync loadMixGroupDataAsync; // 加载讨论组信息的异步任务
	private MixGroupListAdapter mixGroupListAdapter; // 讨论组列表适配器
	/**
	 * Starts empty; each background load swaps in a new list from the database, and the adapter
	 * only sees it through setUserGroupModels.
	 */
	private LinkedList<PublicGroupModel> publicGroupModels = new LinkedList<PublicGroupModel>(); // 将要加载的讨论组数据
	private LZPullToRefreshListView pullToRefreshListView; // 本界面的刷新列表控件
	private ListView mixGroupListView; // 讨论组列表控件
	private LinearLayout searchMixGroupView; // 头部的搜索讨论组控件
	/**
	 * A private EventBus instance rather than a shared one, so only posts from
	 * beginRefreshListView reach mixGroupListEvent.
	 */
	private EventBus eventBus = new EventBus();
	private MixGroupListEvent mixGroupListEvent = new MixGroupListEvent();
	/**
	 * Filled in initMixGroupListAdapter and used for one-to-one dialog IDs and for looking up the
	 * user's own record when creating a group.
	 */
	private String currentUserID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventBus.register(mixGroupListEvent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mixgroups);
		ExitAppliation.getInstance().addActivity(MixGroupListActivity.this); // 将Activity添加到ExitApplication数据中
		LZImApplication.getInstance().addNowTabActivity(MixGroupListActivity.this); // 添加到当前标签页Activity

		// Order matters: the title must be set up before its controls are used, and the list view
		// must exist before initMixGroupListAdapter attaches the adapter to it.
		initMixGroupListTitleView(); // 初始化标题控件
		initMixGroupListView(); // 初始化listView控件
		initMixGroupListAdapter(); // 初始化讨论组列表适配器
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tapping the search header hides the title bar, so coming back from SearchActivity shows
		// it again here.
		nav_TitleView.setVisibility(View.VISIBLE);
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
		// Runs on every resume and replaces the callback object held by the shared imSmack;
		// nothing is installed while imSmack is null.
		registerIQListener(); // 注册iq监听

		// A new task on each resume reloads groups from the database, so changes made on other
		// screens show up on return.
		loadMixGroupDataAsync = new LoadMixGroupDataAsync();
		loadMixGroupDataAsync.execute();
	}

	@Override
	protected void registerIQListener() {
		if (ImService.imSmack != null) {
			ImService.imSmack.iIQForMixGroupInterface = new IIQForMixGroupAbatract() {

				@Override
				public void receiveIQForSetQuit(boolean quitResult,
						String userid, String username, String groupid) {// 处理离开讨论组iq
					if (quitResult) {
						// A successful quit refreshes the list only when a user name came with the
						// reply.
						if (!TextUtils.isEmpty(username)) {
							refreshMixGroupView();
						}// if
					}// if
				}// receiveIQForSetQuit

				@Override
				public void receiveIQForGetMixGroup(boolean getResult) {// 处理获取到讨论组数据的iq
					if (getResult) { // 如果，获取讨论组数据成功
						refreshMixGroupView();
					}// if
				}// receiveIQForGetMixGroup

				@Override
				public void receiveIQForAdd(PublicGroupModel mixGroupModel) {// 处理创建讨论组的iq
					// This is where the server's reply to createMixGroupModel in onActivityResult
					// lands; the new group's chat opens directly.
					if (mixGroupModel != null) { // 如果，创建讨论组成功
						startChatActivity(mixGroupModel);
					}// if
				}// receiveIQForAdd

				@Override
				public void receiveIQForGetMixGroups(boolean getMixGroupsResult) {
					if (getMixGroupsResult) { // 如果，获取讨论组列表成功
						refreshMixGroupView();
					}// if
				}// receiveIQForGetMixGroups

				@Override
				public void receiveIQForSetQuitPCAndAndroidOnLine() {
					refreshMixGroupView();
				}// receiveIQForSetQuitPCAndAndroidOnLine

				@Override
				public void receiveIQForGetMixGroupPCAndAndroidOnLine() {
					refreshMixGroupView();
				}// receiveIQForGetMixGroupPCAndAndroidOnLine
			};// iIQForMixGroupInterface
		}// if
	}// registerIQListener

	/**
	 * Each call starts a new task and overwrites the reference, so onDestroy can cancel only the
	 * latest one.
	 */
	private void refreshMixGroupView() {
		mixGroupRefreshTask = new MixGroupRefreshTask();
		mixGroupRefreshTask.execute();
	}// refreshMixGroupView

	/**
	 * 函数名称 : initMixGroupListAdapter
	 * 功能描述 : 初始化讨论组适配器，将适配器设置到ListView中
	 * 参数及说明 : 无
	 */
	private void initMixGroupListAdapter() {
		currentUserID = getCurrentUserID();
		// The adapter starts on the empty initial list; loads later hand it replacement lists.
		mixGroupListAdapter = new MixGroupListAdapter(publicGroupModels);

		mixGroupListView.setAdapter(mixGroupListAdapter);
		mixGroupListView.setOnItemClickListener(this);
	}// End initMixGroupListAdapter

	/**
	 * 函数名称 : initMixGroupListView
	 * 功能描述 : 初始化listview控件，以及其头部的搜索框控件
	 * 参数及说明 : 无
	 */
	private void initMixGroupListView() {
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.mix_groupmodel_list);
		// The header and the click listener go on the inner ListView, not on the pull-to-refresh
		// wrapper.
		mixGroupListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setPullRefreshEnabled(true);

		searchMixGroupView = (LinearLayout) View.inflate(this,R.layout.search_view_layout, null);
		// The header takes position 0, so group rows start at position 1; onItemClick's
		// getItemAtPosition allows for this offset.
		mixGroupListView.addHeaderView(searchMixGroupView); // 添加头部视图
		searchMixGroupView.setOnClickListener(this);

		initPullRefreshView();
	}// End initMixGroupListView

	/**
	 * 函数名称 : initMixGroupListTitleView
	 * 功能描述 : 初始化TitleView功能
	 * 参数及说明 : 无
	 */
	private void initMixGroupListTitleView() {
		// Fills the inherited nav_ fields, so it must come before any of them is touched.
		super.getNavAreaControl();
		nav_TitleView.setVisibility(View.VISIBLE);
		nav_titleText.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_right_btn.setVisibility(View.VISIBLE);

		nav_titleText.setTextColor(Color.WHITE);
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_text_right_btn.setTextColor(Color.WHITE);

		nav_text_left_btn.setText(getResources().getString(R.string.main_contact));
		nav_text_right_btn.setText(getResources().getString(R.string.contact_create));
		nav_titleText.setText(R.string.contact_mixgroup);

		nav_text_left_btn.setOnClickListener(this);
		nav_text_right_btn.setOnClickListener(this);
	}// End initMixGroupListTitleView

	/**
	 * 监听手机返回键，点击后结束
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, but the key is still passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}// if
		return super.onKeyDown(keyCode, event);
	}// End onKeyDown

	@Override
	protected void onDestroy() {
		// Unregistered first because lzEvent uses the adapter and list view, which are set to null
		// just below.
		eventBus.unregister(mixGroupListEvent);
		mixGroupListEvent = null;
		// 回收讨论组对象列表
		if (publicGroupModels.size() > 0) {
			publicGroupModels.clear();
		}// if
		publicGroupModels = null;

		// 回收列表适配器
		mixGroupListAdapter.cleanMixGroupListData();
		// 回收讨论组控件
		pullToRefreshListView.setOnRefreshListener(null);
		pullToRefreshListView.recycle();
		pullToRefreshListView = null;
		mixGroupListView.setOnItemClickListener(null);
		mixGroupListView.removeAllViewsInLayout();
		mixGroupListView = null;
		mixGroupListAdapter = null;
		searchMixGroupView.setOnClickListener(null);
		searchMixGroupView = null;

		// Both tasks check isCancelled in onPostExecute, so cancelling here stops them from
		// touching the nulled adapter.
		if (mixGroupRefreshTask != null) {
			mixGroupRefreshTask.cancel(true);
			mixGroupRefreshTask = null;
		}// if

		if (loadMixGroupDataAsync != null) {
			loadMixGroupDataAsync.cancel(true);
			loadMixGroupDataAsync = null;
		}// if

		if (!TextUtils.isEmpty(currentUserID)) {
			currentUserID = null;
		}
		ExitAppliation.getInstance().removeActivity(MixGroupListActivity.this);
		// A garbage-collection request is queued on the service thread only when
		// LZDataManager.isRecycleGC is set.
		if (ImService.getLZIMServiceHandler() != null) {
			if (LZDataManager.isRecycleGC) {
				ImService.getLZIMServiceHandler().execute(new Runnable() {
					@Override
					public void run() {
						Runtime.getRuntime().gc();
						System.gc();
					}
				});
			}
		}
		super.onDestroy();
	}// End onDestroy

	/**
	 * 点击事件处理方法，头部左侧返回，右侧创建讨论组，搜索框进入查询
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn: // 点击头部左侧按钮，结束当前Activity
			finish();
			break;
		case R.id.text_right_btn: // 点击头部右侧按钮，创建讨论组
			// 创建讨论组
			Intent createMixGroupIntent = new Intent(this, ChoosePeopleActivity.class);
			ArrayList<UserModel> userList = new ArrayList<UserModel>();
			// An empty list is passed so the chooser opens with no one selected.
			createMixGroupIntent.putExtra("selectedpeople", userList);
			startActivityForResult(createMixGroupIntent,CHOOSE_PEOPLE_RESULT);
			break;
		case R.id.search_view: // 点击头部listView中的查询讨论组控件，进行讨论组的查询
			// 隐藏Title控件
			nav_TitleView.setVisibility(View.GONE);
			Intent intent = new Intent(this, SearchActivity.class);
			// The "mixgroupactivity" value under "Key" tells SearchActivity which screen opened
			// it.
			intent.putExtra("Key", "mixgroupactivity");
			startActivity(intent);
			break;
		}// switch
	}// End onClick

	/**
	 * 创建讨论组结果监听器
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_PEOPLE_RESULT && resultCode == RESULT_OK) {
			if (data != null) {
				ArrayList<UserModel> checkedUserModelList = (ArrayList<UserModel>) data.getSerializableExtra("checkedUserModelList");
				if (checkedUserModelList.size() != 0) { // 若在列表中取过选中的联系人
					// With one person chosen, a one-to-one chat opens using GetDialogID of that
					// person and the current user; with two or more, a group path follows, e.g.
					// two chosen plus self makes three members.
					if (checkedUserModelList.size() == 1) {
						UserModel userModel = checkedUserModelList.get(0);
						// 启动会话界面，并传递相应的数据到下一个Activity中
						Intent intent = new Intent(this, ChatActivity.class);
						intent.putExtra("Chat_Key", "chat");
						intent.putExtra("dialogID", LZDataManager.GetDialogID(userModel.getUserID(), currentUserID));
						intent.putExtra("chatTitleContent",userModel.getShowUserName());
						startActivity(intent);
					} else {
						UserModel myInfo = new UserModel();
						UserDB userDB = new UserDB(getApplicationContext());
						myInfo = userDB.getUserModel(currentUserID);

						// The current user is added so that both the existing-group match and the
						// new group include them.
						checkedUserModelList.add(myInfo);
						PublicGroupModel resultGroupModel = null;
						PublicGroupBll publicGroupBll = new PublicGroupBll();
						// Returns a group from publicGroupModels whose members match the chosen
						// list, or null when none does.
						resultGroupModel = publicGroupBll.isNeedCreateMixGroupModel(this,publicGroupModels,checkedUserModelList);

						// With no match and a live connection, a create request is sent and the
						// chat opens later in receiveIQForAdd; with no match and no connection,
						// startChatActivity gets null and does nothing.
						if (resultGroupModel == null && ImService.imSmack != null) { // 需要创建讨论组
							publicGroupBll = new PublicGroupBll();
							publicGroupBll.createMixGroupModel(checkedUserModelList, ImService.imSmack);
						} else { // 不需要创建讨论组，直接进入聊天界面
							startChatActivity(resultGroupModel);
						}// if
					}// if
				}// if
			}// if
		}// if
	}// End onActivityResult

	/**
	 * 列表控件的点击监听器，启动所点击讨论组的聊天界面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the search header at position 0 gives a null item here, which startChatActivity
		// ignores.
		PublicGroupModel mixGroupModel = (PublicGroupModel) mixGroupListView.getItemAtPosition(position);
		startChatActivity(mixGroupModel);
	}// End onItemClick

	/**
	 * <p>
	 * 名称：startChatActivity(启动会话界面)
	 * </p>
	 * 
	 * @param mixGroupModel
	 *            传递聊天实体类
	 */
	private void startChatActivity(PublicGroupModel mixGroupModel) {
		// This null check also covers the header row and a failed group lookup.
		if(mixGroupModel != null) { // 如果讨论组不为空，启动讨论组聊天界面
			// 启动会话界面，并传递相应的数据到下一个Activity中
			Intent intent = new Intent(MixGroupListActivity.this,ChatActivity.class);
			intent.putExtra("Chat_Key", "groupchat");
			intent.putExtra("dialogID", mixGroupModel.getGroupID());
			intent.putExtra("chatTitleContent", mixGroupModel.getGroupName());
			startActivity(intent);
		}// if
	}// startChatActivity

	/**
	 * <p>
	 * 名称：initPullRefreshView(初始化刷新)
	 * </p>
	 */
	private void initPullRefreshView() {
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (ImService.imSmack != null) {
					// Replaces the online-user callback; when the server answers, it clears the
					// in-progress flag and reloads the list from the database.
					ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
						@Override
						public void receiveIQForPullDownRefreshListView(boolean isRefresh) {
							isGettingOnLineUser = false;
							beginRefreshListView();
						}
					};
				}

				if (ImService.imSmack != null && ImService.getLZIMServiceHandler() != null) {
					// 超时更新
					ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());

					// 发送在线IQ
					ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata,R.string.iq_lztype_lzlogingdata_proce_onlineuser,null);
				} else {
					// With no connection or handler the spinner is closed at once, since no reply
					// will come.
					pullToRefreshListView.onPullDownRefreshComplete();
				}// if
			}// onPullDownToRefresh

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
	}// End initPullRefreshView

	/**
	 * <p>
	 * 名称：beginRefreshListView(下拉刷新讨论组)
	 * </p>
	 */
	@Override
	protected void beginRefreshListView() {
		// Sets the global flag first, before the reload is queued.
		LZDataManager.isPullToRefreshListView = true;
		if (ImService.getLZIMServiceHandler() != null) { 
			ImService.getLZIMServiceHandler().execute(new Runnable() {
				@Override
				public void run() {
					PublicGroupDB publicGroupDB = new PublicGroupDB(MixGroupListActivity.this.getApplicationContext());
					// The database read runs on the service thread; the adapter update is left to
					// the main-thread event handler.
					publicGroupModels = publicGroupDB.getPublicGroupsByType("1", null);

					LZEventBusMessage message = new LZEventBusMessage(); // 声明消息
					// 3 is the only code lzEvent acts on.
					message.what = 3;
					eventBus.post(message);
				}// run
			});
		}// if
	}// End beginRefreshListView

	/**
	 * 讨论组的异步加载 类 LoadMixGroupDataAsync.java 功能 ： 加载本地讨论组数据信息的类，属于异步加载 ，
	 * 先加载讨论组数据，然后更新适配器，显示到页面上
	 */
	private class LoadMixGroupDataAsync extends LZAsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Stops before the database read if the screen is closing or the task was already
			// cancelled.
			if (MixGroupListActivity.this.isFinishing() || isCancelled()) { // 界面关闭了，停止该异步任务
				this.cancel(true);
				L.d(tag, "取消讨论组数据加载异步任务");
			} else {
				PublicGroupDB publicGroupDB = new PublicGroupDB(MixGroupListActivity.this.getApplicationContext());
				// 获取该用户的讨论组信息
				publicGroupModels = publicGroupDB.getPublicGroupsByType("1", null);
			}// if
			return null;
		}// End doInBackground

		@Override
		protected void onPostExecute(String result) {
			// publicGroupModels is null after onDestroy, hence the extra check.
			if (!MixGroupListActivity.this.isFinishing() && publicGroupModels != null && !isCancelled()) { // 界面没有关闭
				mixGroupListAdapter.setUserGroupModels(publicGroupModels);
			}// if
		}// End onPostExecute

		@Override
		protected void onCancelled() {
			super.onCancelled();
			L.d(tag, "讨论组加载任务取消");
		}// onCancelled
	}// LoadMixGroupDataAsync

	/**
	 * <p>
	 * 名称：MixGroupListEvent(接收事件)
	 * </p>
	 */
	protected class MixGroupListEvent {
		/**
		 * Called by EventBus on the main thread for each LZEventBusMessage posted to the private
		 * bus.
		 */
		public void onEventMainThread(LZEventBusMessage msg) {
			L.log2File("MixGroupListActivity.onEventMainThread.what",String.format("%s", msg.what));

			lzEvent(msg);
		}// onEventMainThread

		public void lzEvent(LZEventBusMessage msg) {
			switch (msg.what) {
			case 3:
				// Shows the list that beginRefreshListView loaded and closes the pull-down
				// spinner.
				mixGroupListAdapter.setUserGroupModels(publicGroupModels);
				pullToRefreshListView.onPullDownRefreshComplete();
				break;

			default:
				break;
			}// switch
		}// lzEvent
	}// MixGroupListEvent

	/**
	 * <p>
	 * 名称：MixGroupRefreshTask(刷新讨论组)
	 * </p>
	 */
	private class MixGroupRefreshTask extends
			LZAsyncTask<Void, Void, LinkedList<PublicGroupModel>> {
		@Override
		protected LinkedList<PublicGroupModel> doInBackground(Void... params) {
			PublicGroupDB publicGroupDB = new PublicGroupDB(getApplicationContext());
			// Also writes the field, so a later onActivityResult matches chosen people against
			// this fresh list.
			publicGroupModels = publicGroupDB.getPublicGroupsByType("1", null);

			return publicGroupModels;
		}// doInBackground

		@Override
		protected void onPostExecute(LinkedList<PublicGroupModel> result) {
			// The adapter is null once onDestroy has run, so a late result is dropped.
			if (mixGroupListAdapter != null && !isCancelled()) {
				mixGroupListAdapter.setUserGroupModels(result);
			}
		}// onPostExecute
	}// MixGroupRefreshTask
}// End MixGroupListActivity
