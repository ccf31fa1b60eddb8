/*
 * Shows every organization user in a pull-to-refresh list, with a search header and a letter
 * sidebar for jumping through the list. The user list lives in LZImApplication.orgAllUserList and
 * is read and replaced under orgAllUserListLock. Reloads run on worker threads
 * (LoadUserDataAsyncTask, PullDownRefreshAsyncTask), which query UserDB and then post a message to
 * mHandler. mHandler rebinds the adapter and updates the pull indicator and the refresh dialog. A
 * reload can start from the refresh button, a pull-down, a presence IQ callback, or OrgActivity
 * flags checked in onResume.
 */
package com.obrobex.im.activity.contact.org;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.FragmentSupport;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.contact.org.OrgActivity.OnOrgZFragmentRefreshListener;
import com.obrobex.im.adapter.OrgUsersListAdapter;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZLetterView;
import com.obrobex.im.view.LZLetterView.OnTouchingLetterChangedListener;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;
import com.obrobex.im.view.refresh.PullToRefreshBase.OnRefreshListener;

import java.util.concurrent.ConcurrentHashMap;

import loadimage.ImageLoader;

/**
 * Also answers OrgActivity's refresh callbacks for the "all users" tab; its group-related
 * callbacks do nothing here.
 */
public class OrgZFragmentUsers extends FragmentSupport implements
		OnTouchingLetterChangedListener, OnClickListener,
		OnOrgZFragmentRefreshListener {
	private static final String TAG = "OrgZFragmentUsers";
	/**
	 * Message codes for mHandler: the first load finished, a refresh reload finished, and a
	 * request to start a reload and show the dialog.
	 */
	private final int HANDLE_LOAD_USERDATA_SUCCESS = 1;
	private final int HANDLE_PULL_REFRESH_SUCCESS = 3;
	private final int HANDLE_SHOW_REFRESH_DIALOG = 4;
	private TextView contact_org_character_filter_dialog;
	private LZLetterView contact_org_right_letter;
	private RelativeLayout orgAllUserView;
	private ListView orgAllUserListView;
	private LZPullToRefreshListView pullToRefreshListView;
	private UserDB userDB;
	private OrgUsersListAdapter orgAllUserAdapter;
	private LinearLayout searchView;
	private LinearLayout searchViewChild;
	
	private LoadUserDataAsyncTask loadUserDataAsyncTask;
	private PullDownRefreshAsyncTask pullDownRefreshAsyncTask;
	/**
	 * Filled by LoadUserDataAsyncTask with each first character mapped to the last list index that
	 * has it, because later puts overwrite earlier ones.
	 */
	public ConcurrentHashMap<Character, Integer> rightLetter = new ConcurrentHashMap<Character, Integer>();
	private Dialog refreshAllUserDialog; //刷新动画
	/**
	 * Set to true once a dialog-driven reload starts, and reset only when
	 * HANDLE_PULL_REFRESH_SUCCESS finds the dialog showing and dismisses it.
	 */
	private boolean isShowFreshDialog = false;  //是否显示刷新的Dialog

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userDB = new UserDB(getActivity());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		L.d(TAG, "OrgAllUserFragment被创建");
		// onCreateView can run again after onDestroyView has set userDB to null, so the database
		// helper is rebuilt here.
		if (userDB == null) {
			userDB = new UserDB(getActivity());
		}
		orgAllUserView = (RelativeLayout) inflater.inflate(R.layout.contact_org_main_allfragment, null);
		initOrgAllUserView(orgAllUserView); // 初始化组织机构主面版全部模块
				
		// The adapter receives whatever list object is shared at this moment; later reloads
		// replace that object, so each reload must call setAllUsers again.
		synchronized (LZImApplication.orgAllUserListLock) {
			orgAllUserAdapter = new OrgUsersListAdapter(getActivity(), LZImApplication.orgAllUserList);
		}
		orgAllUserListView.setAdapter(orgAllUserAdapter);
		// Image loading pauses during a fling and resumes on touch or idle; when scrolling goes
		// idle the adapter is refreshed so the visible rows request their images.
		orgAllUserListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE: // 空闲
					ImageLoader.getInstance().setPauseWork(false);
					if (orgAllUserAdapter != null) {
						orgAllUserAdapter.notifyDataSetChanged();
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 触摸滚动
					ImageLoader.getInstance().setPauseWork(false);
					break;
				case OnScrollListener.SCROLL_STATE_FLING: // 惯性滚动
					ImageLoader.getInstance().setPauseWork(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Either binds the list that is already loaded or starts a background load whose result
		// arrives as HANDLE_LOAD_USERDATA_SUCCESS.
		initOrgAllUsersData();
		return orgAllUserView;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The same empty-list check as initOrgAllUsersData, so onResume also starts a load when no
		// data is present.
		synchronized (LZImApplication.orgAllUserListLock) {
			if (LZImApplication.orgAllUserList.size() == 0) { // OrgAllUsersList
																	// 没有数据
				loadUserDataAsyncTask = new LoadUserDataAsyncTask();
				LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadUserDataAsyncTask);
				L.d(TAG,"异步获取所有用户信息");
			}
		}
		
		L.d(TAG,"组织机构全部UserModel对用户可见");
		OrgActivity orgActivity = (OrgActivity)getActivity();
		// Records that this tab is the current one in OrgActivity.
		OrgActivity.currentOrgFrag = "OrgZFragmentUsers";
		
		// The flag is cleared before refreshOrgUserData is called, so one group refresh leads to
		// exactly one refresh of this tab.
		if(((OrgActivity)getActivity()).isClickRefreshOrgGroup) {
			//当分组刷新完成以后，要切换过来继续刷新全部模块的数据
			L.d(TAG,"分组刷新完成，切换刷新全部.......");
			((OrgActivity)getActivity()).isClickRefreshOrgGroup = false;
			refreshOrgUserData();
		}
		
		// 同步聊天界面中联系人的在线状态
		synchronized (LZImApplication.orgAllUserListLock) {
			if (LZImApplication.orgAllUserList != null && LZImApplication.orgAllUserList.size()>0) {
				synchronized (LZImApplication.orgAllUserListLock) {
					boolean isNeedRefreshAdapter = false;
					// Walks a snapshot array; only the UserModel objects are changed, never the
					// list itself.
					Object[] userModelArray = LZImApplication.orgAllUserList.toArray();
					for (int i = 0; i < userModelArray.length; i++) {
						if (userModelArray[i]!= null && (userModelArray[i] instanceof UserModel)) {
							UserModel userModel = (UserModel)userModelArray[i];
							// Copies the online status of the contact open in chat onto the
							// matching user, but only when both the ID and the status string are
							// non-empty.
							if (!TextUtils.isEmpty(LZDataManager.chatUserContactInfoUserID) && LZDataManager.chatUserContactInfoUserID.equals(userModel.getUserID()) && !TextUtils.isEmpty(LZDataManager.chatUserContactInfoUserStatus)) {
								userModel.setOnlineMode(LZDataManager.chatUserContactInfoUserStatus);
								userModel.setIsOnline(LZDataManager.chatUserContactInfoUserIsOnLineBoolean);
								isNeedRefreshAdapter = true;
							}
						}
					}
					// Redraws only if some user actually matched.
					if (isNeedRefreshAdapter && orgAllUserAdapter != null) {
						orgAllUserAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The refresh button is wired only after data has been bound, either from initOrgAllUsersData
	 * or from HANDLE_LOAD_USERDATA_SUCCESS.
	 */
	public void initOrgAllUserRefreshBtOnClickListener() {
		// 处理刷新点击事件
		if (!(getActivity() == null || getActivity().isFinishing())) {
			((OrgActivity) getActivity()).getOrgRefreshBt().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							((OrgActivity) getActivity()).isPullToRefreshListView = false;
							// Clearing isPullToRefreshListView first lets
							// HANDLE_SHOW_REFRESH_DIALOG show the modal dialog.
							sendLZIQRefreshListView();
						}
					});
		}
	}
	
	/**
	 * Installs a presence callback that refreshes this tab when it is told the request timed out.
	 * The service keeps a single callback field, so this replaces any callback set earlier,
	 * including the pull-down one.
	 */
	public void initIQListenerUsers() {
		if (ImService.imSmack != null) { 
			ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
				@Override
				public void receiveIQForRefreshListView(boolean isRefrshTimeOut) {
					if (isRefrshTimeOut) {
						L.d(TAG, "收到onlineuser，刷新全部.......");
						isGettingOnLineUser = false;
						// refreshOrgUserData only posts a message, so it can be called from
						// whatever thread delivers the callback.
						refreshOrgUserData();
					}
				}
			};
		}
	}
	
	protected void bindIMServiceFinish() {
	}

	private void initOrgAllUserView(View orgAllUserView) {
		// Creates the dialog once per view; HANDLE_SHOW_REFRESH_DIALOG and
		// HANDLE_PULL_REFRESH_SUCCESS change its text and show or dismiss it.
		refreshAllUserDialog = DialogUtil.getRefreshProgressDialog(getActivity());
		searchView = (LinearLayout) View.inflate(getActivity(), R.layout.search_view_layout, null);
		pullToRefreshListView = (LZPullToRefreshListView) orgAllUserView.findViewById(R.id.org_all_show_all_contacts);
		orgAllUserListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setPullRefreshEnabled(true); //下拉刷新放开
		// The search view is added as a list header, so list positions are offset by
		// getHeaderViewsCount.
		orgAllUserListView.addHeaderView(searchView);
		searchViewChild = (LinearLayout) searchView.findViewById(R.id.search);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchViewChild.getLayoutParams();
		params.setMargins((int)getResources().getDimension(R.dimen.lz_public_searchViewWidget_marginLeft), 0,
				(int)getResources().getDimension(R.dimen.lz_public_searchViewWidget_marginRight), 0);
		searchViewChild.setLayoutParams(params);
		
		//拼音筛选框
		contact_org_character_filter_dialog = (TextView)orgAllUserView.findViewById(R.id.contact_org_character_filter_dialog);
		// 组织【全部】滚动条
		contact_org_right_letter = (LZLetterView) orgAllUserView.findViewById(R.id.contact_org_right_letter);
		contact_org_right_letter.setTextView(contact_org_character_filter_dialog);
		contact_org_right_letter.setOnTouchingLetterChangedListener(this);
		searchView.setOnClickListener(this);
		
		initPullRefreshView();
		// Runs on every layout pass, copying the header height that OrgActivity reports for the
		// group tab into this list.
		orgAllUserListView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				pullToRefreshListView.setHeaderHeight(((OrgActivity)getActivity()).mCallBackForAllFragment.onGetGroupFragmentHeaderHeight());
			}
		});
	}

	private void initOrgAllUsersData() {
		synchronized (LZImApplication.orgAllUserListLock) {
			if (LZImApplication.orgAllUserList.size() == 0) { // OrgAllUsersList
																	// 没有数据
				loadUserDataAsyncTask = new LoadUserDataAsyncTask();
				LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadUserDataAsyncTask);
				L.d(TAG,"异步获取所有用户信息");
			} else {
				// The list is non-empty here, so it is bound at once without a background load.
				orgAllUserAdapter.setAllUsers(LZImApplication.orgAllUserList);
				orgAllUserAdapter.notifyDataSetChanged();
				initOrgAllUserRefreshBtOnClickListener(); //设置组织机构全部Fragment刷新按钮的监听器对象
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pending messages are removed so that mHandler does not touch views this method is about
		// to release; HANDLE_PULL_REFRESH_SUCCESS also checks the views for null.
		mHandler.removeMessages(HANDLE_LOAD_USERDATA_SUCCESS);
		mHandler.removeMessages(HANDLE_PULL_REFRESH_SUCCESS);
		mHandler.removeMessages(HANDLE_SHOW_REFRESH_DIALOG);
		
	    mHandler.removeCallbacks(loadUserDataAsyncTask);
	    mHandler.removeCallbacks(pullDownRefreshAsyncTask);
	    
		if(loadUserDataAsyncTask != null) {
			loadUserDataAsyncTask = null;
		}
		if (pullDownRefreshAsyncTask != null) {
			pullDownRefreshAsyncTask = null;
		}
		// Listeners are removed before the views are released.
		pullToRefreshListView.setOnRefreshListener(null);
		pullToRefreshListView = null;
		contact_org_right_letter.setOnTouchingLetterChangedListener(null);
		contact_org_right_letter = null;
		orgAllUserListView.clearAnimation();
		orgAllUserListView = null;
		userDB = null;
		
		refreshAllUserDialog = null;
		
		L.d(TAG,"执行垃圾回收");
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		ImageLoader.getInstance().setPauseWork(true);
		// getPositionForSection returns -1 when no user starts with that letter, and the list is
		// then left where it is. For example, if the first "C" user is at adapter position 7 and
		// there is one header view, the selection goes to row 8.
		int position = orgAllUserAdapter.getPositionForSection(s.charAt(0));
		if (position != -1) {
			orgAllUserListView.setSelection(position + orgAllUserListView.getHeaderViewsCount());
		}
		ImageLoader.getInstance().setPauseWork(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_view:
			((OrgActivity) getActivity()).setTitleViewVisibility();
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			// SearchActivity is told where it was opened from through the "Key" extra.
			intent.putExtra("Key", "orgactivity");
			startActivity(intent);
			break;
		}
	}

	private void initPullRefreshView() {
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				//下拉刷数据
				((OrgActivity) getActivity()).isPullToRefreshListView = true;
				
				// When the server answers the online-user IQ, this callback starts the database
				// reload through beginRefreshListView.
				if (ImService.imSmack != null)
				ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
					@Override
					public void receiveIQForPullDownRefreshListView(boolean isRefrsh) {
						isGettingOnLineUser = false;
						beginRefreshListView(); // 更新数据，通过【全部】的IQ包来实现下拉刷新
					}
				};

				// Starts the timeout task and then sends the online-user IQ. Without the service
				// handler or the connection, the pull is completed at once so the header does not
				// stay stuck in its refreshing state.
				if (ImService.getLZIMServiceHandler() != null && ImService.imSmack != null) {
						ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());
						ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata, R.string.iq_lztype_lzlogingdata_proce_onlineuser, null);
				} else {
					pullToRefreshListView.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
	}

	/**
	 * 开始刷新listview
	 */
	@Override
	protected void beginRefreshListView() {
		// Marks a pull refresh in progress. The task runs on the service executor when it exists,
		// and on the shared dual-thread executor otherwise.
		LZDataManager.isPullToRefreshListView = true;
		pullDownRefreshAsyncTask = new PullDownRefreshAsyncTask();
		if (ImService.getLZIMServiceHandler() != null) {
			ImService.getLZIMServiceHandler().execute(pullDownRefreshAsyncTask);
		} else {
			// 开启线程
			LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(pullDownRefreshAsyncTask);
		}
	}
	
	/**
	 * 显示刷新Dialog并刷新全部数据
	 */
	public void refreshOrgUserData() {
		L.d(TAG, "刷新全部.......");
		// Only posts a message; the reload and the dialog are started later on mHandler's thread.
		Message msg = new Message();
		msg.what = HANDLE_SHOW_REFRESH_DIALOG;
		mHandler.sendMessage(msg);
	}
	
	private void sendLZIQRefreshListView() {
		L.d(TAG, "发送IQ，刷新全部.....");
		// Does nothing unless both the connection and the service handler exist. Otherwise it
		// starts a local reload with the dialog right away, and also sends the IQ under a timeout.
		if(ImService.imSmack != null && ImService.getLZIMServiceHandler() != null) {
			Message msg = new Message();
			msg.what = HANDLE_SHOW_REFRESH_DIALOG;
			mHandler.sendMessage(msg);
			
			ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata, R.string.iq_lztype_lzlogingdata_proce_onlineuser, null);
		}
	}
	
	/**
	 * Built without an explicit Looper, so it handles messages on the looper thread that
	 * constructed the fragment. Adapter and view updates therefore never run on the worker
	 * threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_LOAD_USERDATA_SUCCESS:
				// The worker has replaced the shared list object, so the adapter must be given the
				// new reference before notifyDataSetChanged.
				if (orgAllUserAdapter != null) {
					synchronized (LZImApplication.orgAllUserListLock) {
						orgAllUserAdapter
								.setAllUsers(LZImApplication.orgAllUserList);
					}
					orgAllUserAdapter.notifyDataSetChanged();
					initOrgAllUserRefreshBtOnClickListener(); // 设置组织机构全部Fragment刷新按钮的监听器对象
				}
				break;
			case HANDLE_PULL_REFRESH_SUCCESS:
				// After onDestroyView the list view is null, so a late message is ignored.
				if (orgAllUserAdapter != null && pullToRefreshListView != null) {
					synchronized (LZImApplication.orgAllUserListLock) {
						orgAllUserAdapter.setAllUsers(LZImApplication.orgAllUserList);
					}
					orgAllUserAdapter.notifyDataSetChanged();
					//通知分组模块刷新
					((OrgActivity)getActivity()).mCallBackForAllFragment.onRefreshGroupFragment();
					
					// Ends the pull indicator whether the reload came from a pull or from the
					// dialog path.
					pullToRefreshListView.onPullDownRefreshComplete();
					if (pullDownRefreshAsyncTask != null) {
						mHandler.removeCallbacks(pullDownRefreshAsyncTask);
						L.d(TAG,"移除下拉刷新异步任务.....");
					}
					if (pullDownRefreshAsyncTask != null) {
						pullDownRefreshAsyncTask = null;
						System.gc();
					}
					//刷新完成以后，如果刷新Dialog正在显示，则显示成功并隐藏dialog
					if (isShowFreshDialog) {
						L.d(TAG, "用户列表刷新完成，接下来刷新用户个性签名信息......");
						
						// The dialog path finishes only while the dialog is visible: it shows the
						// success text, dismisses the dialog and clears both flags.
						if(refreshAllUserDialog != null && refreshAllUserDialog.isShowing()) {
							synchronized (LZImApplication.orgAllUserListLock) {
								orgAllUserAdapter.setAllUsers(LZImApplication.orgAllUserList);
							}
							orgAllUserAdapter.notifyDataSetChanged();
							pullToRefreshListView.onPullDownRefreshComplete();
							TextView titleText = (TextView) refreshAllUserDialog.findViewById(R.id.dialogText);
							titleText.setText(getString(R.string.public_refresh_success));
							refreshAllUserDialog.dismiss();
							isShowFreshDialog = false;
							((OrgActivity) getActivity()).isPullToRefreshListView = false;
						}
					}
				}
				break;
				
			case HANDLE_SHOW_REFRESH_DIALOG:
				// Every request starts a new reload task. isShowFreshDialog is set in both
				// branches, so the dialog test below depends only on its visibility and the pull
				// flag.
				if (ImService.getLZIMServiceHandler() != null) {
					ImService.getLZIMServiceHandler().execute(new PullDownRefreshAsyncTask());
					isShowFreshDialog = true;
					L.d(TAG, "通过后台服务刷新获取在线用户.......");
				} else {
					// 开启线程
					LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new PullDownRefreshAsyncTask());
					isShowFreshDialog = true;
					L.d(TAG, "刷新获取在线用户.......");
				}
				// The dialog is not shown during a pull-to-refresh or while it is already visible.
				if (refreshAllUserDialog != null && !refreshAllUserDialog.isShowing() && isShowFreshDialog && !((OrgActivity)getActivity()).isPullToRefreshListView) {
					refreshAllUserDialog.show();
					TextView titleText = (TextView) refreshAllUserDialog.findViewById(R.id.dialogText);
					titleText.setText(getString(R.string.public_refresh));
					L.d(TAG, "显示刷新Dialog......");
				}
				break;
			}
		}
	};

	// 异步加载界面
	private class LoadUserDataAsyncTask implements Runnable {
		@Override
		public void run() {
			synchronized (LZImApplication.orgAllUserListLock) {
				// Replaces the shared list with a new sorted query result while holding the lock,
				// so the UI thread never reads a half-built list.
				LZImApplication.orgAllUserList = userDB.getUsersAndSortList(2, null, true, null);
				
		        // Assumes each user has a non-empty first-character string. For sorted first
		        // characters A, A, B, the map ends up as A→1 and B→2.
		        for(int i=0;i<LZImApplication.orgAllUserList.size();i++) {
		        	char chars = LZImApplication.orgAllUserList.get(i).getFirstChar().charAt(0);
		        	rightLetter.put(chars,i);
		        	L.d(TAG, "**********");
		        }
			}
			// The message is sent after the lock is released; mHandler takes the lock again when
			// it reads the list.
			Message msg = new Message();
			msg.what = HANDLE_LOAD_USERDATA_SUCCESS;
			mHandler.sendMessage(msg);
		}
	}
	
	private class PullDownRefreshAsyncTask implements Runnable {
		@Override
		public void run() {
			synchronized (LZImApplication.orgAllUserListLock) {
				// The same query as the first load; the message is posted while the lock is still
				// held, and the handler simply waits for it.
				LZImApplication.orgAllUserList = userDB.getUsersAndSortList(2, null, true, null);
				Message msg1 = new Message();
				msg1.what = HANDLE_PULL_REFRESH_SUCCESS;
				mHandler.sendMessage(msg1);
			}
		}
	}

	
	//重新加载组织机构全部数据并刷新列表
	@Override
	public void onRefreshAllFragment() {
        // Runs the database query on the caller's thread and rebinds the adapter inside the lock,
        // unlike the other reloads, which post to mHandler.
        synchronized (LZImApplication.orgAllUserListLock) {
        	LZImApplication.orgAllUserList = userDB.getUsersAndSortList(2, null, true, null);
            orgAllUserAdapter.setAllUsers(LZImApplication.orgAllUserList);
            orgAllUserAdapter.notifyDataSetChanged();
        }
	}

	/**
	 * This tab holds no group view, so a request to refresh groups is ignored.
	 */
	@Override
	public void onRefreshGroupFragment() {
	}

	@Override
	public int onGetGroupFragmentHeaderHeight() {
		// This tab reports no group header height of its own.
		return 0;
	}


}
