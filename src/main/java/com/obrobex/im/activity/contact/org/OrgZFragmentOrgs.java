/*
 * Shows the organization groups in a pull-to-refresh expandable list, backed by the shared static
 * LZImApplication.orgGroupUserList and the application's per-organization child caches. Creating
 * the view posts HANDLE_LOAD_ORGMODEL_THREAD, which reads OrgDB on a background executor and then
 * rebinds the adapter on the handler's thread. A refresh from the activity's button or from a
 * pull-down sends an onlineuser IQ through ImService.imSmack and also starts PullRefreshTimeOut.
 * The listener placed on imSmack receives the reply and starts PullDownRefreshAsyncTask, which
 * reloads the database and posts HANDLE_PULL_REFRESH_SUCCESS. Background runnables only read the
 * database and replace the shared list; adapter, list and dialog changes go through mHandler or
 * runOnUiThread.
 */
package com.obrobex.im.activity.contact.org;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.FragmentSupport;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.adapter.OrgGroupAdapter;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZPullToRefreshExpandableListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import loadimage.ImageLoader;

public class OrgZFragmentOrgs extends FragmentSupport implements View.OnClickListener, OrgActivity.OnOrgZFragmentRefreshListener {
	/**
	 * Also written into OrgActivity.currentOrgFrag on resume, so the activity can tell which
	 * organization fragment is showing.
	 */
	private static final String TAG = "OrgZFragmentOrgs";
	private View orgAllCompanyView;
	private LinearLayout searchView;
	private LZPullToRefreshExpandableListView pullToRefreshExpabdableListView;	
	private ExpandableListView showCompanyOrganizationListView;

	private OrgGroupAdapter orgGroupAdapter;
	private Dialog refreshOrgGroupDialog;
	//Handler消息类型
	private final int HANDLE_PULL_REFRESH_SUCCESS = 1;//下拉列表处理成功
	/**
	 * The first case rebinds the list after a refresh; this one binds the adapter after the first
	 * full load.
	 */
	private final int HANDLE_LOAD_ORGMODEL_SUCCESS = 2;//处理显示
	private final int HANDLE_LOAD_ORGMODEL_THREAD = 3;//启动处理LoadOrgModelsRunnable方法
	private final int HANDLE_SHOW_REFRESH_DIALOG = 4;//弹出刷新对话框（主动刷新）
	private final int HANDLE_DISMISS_REFRESH_DIALOG = 5;//关闭刷新对话框

	private OrgDB orgDB;
	/**
	 * Set only when the button path opens the dialog. Both dismiss steps require it, so a
	 * pull-down refresh never closes a dialog it did not open.
	 */
	private boolean isShowFreshDialog = false;

	/**
	 * Kept so onDestroyView can drop the reference; a task that is already running still finishes.
	 */
	private PullDownRefreshAsyncTask pullDownRefreshAsyncTask;
	private LoadOrgModelsRunnable loadOrgModelsRunnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		L.d(TAG, "OrgZFragmentOrgs被创建");
		orgAllCompanyView = inflater.inflate(R.layout.contact_org_main_groupfragment, null);
		orgDB = new OrgDB(getActivity());//数据库对象
		// Locks the list object the static field points to at this moment; the background loaders
		// replace that field with a new list.
		synchronized (LZImApplication.orgGroupUserList) {
			orgGroupAdapter = new OrgGroupAdapter(getActivity(), LZImApplication.orgGroupUserList, orgDB);
		}
		initOrgAllCompanyView(orgAllCompanyView);
		// Queued rather than loaded inline, so the load starts after onCreateView has returned the
		// inflated view.
		Message m = Message.obtain();
		m.what = HANDLE_LOAD_ORGMODEL_THREAD;
		mHandler.sendMessage(m);//加载组织机构数据
		return orgAllCompanyView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		OrgActivity orgActivity = ((OrgActivity) getActivity());
		OrgActivity.currentOrgFrag = TAG;

		L.d(TAG, "组织机构分组可见");
		// imSmack holds a single listener slot, and a pull-down replaces it with its own listener.
		// Registering here on every resume puts the button-refresh listener back.
		registerIQListenerOrgs();

		((OrgActivity) getActivity()).getOrgRefreshBt().setOnClickListener(new View.OnClickListener() {
			//单击主动刷新组织机构分组
			@Override
			public void onClick(View v) {
				((OrgActivity) getActivity()).isPullToRefreshListView = false;
				// Clearing the pull flag lets HANDLE_SHOW_REFRESH_DIALOG open the progress dialog
				// for this refresh.
				sendLZIQRefreshExpListViewWithBt();
			}
		});
	}
	//处理主动刷新事件
	public void sendLZIQRefreshExpListViewWithBt() {
		// Needs both the connection and the service handler. If either is missing, nothing
		// happens: no dialog, no timeout and no IQ.
		if (ImService.imSmack != null
				&& ImService.getLZIMServiceHandler() != null) {
			L.d(TAG, "发送IQ，刷新分组.....");
			Message m = Message.obtain();
			m.what = HANDLE_SHOW_REFRESH_DIALOG;
			mHandler.sendMessage(m);

			//发条延迟消息，超过此时间未收到服务器onlineuser IQ包，关闭刷新对话框 
			ImService.getLZIMServiceHandler().execute(
					new PullRefreshTimeOut());
			// The timeout is queued before the IQ is sent, so it is already pending when a reply
			// arrives.
			ImService.imSmack.sendLZIQToXmppServer(
					R.string.iq_lztype_lzlogingdata,
					R.string.iq_lztype_lzlogingdata_proce_onlineuser,
					null);
		}
	}
	private void registerIQListenerOrgs() {
		if (ImService.imSmack != null) {
			// This variant reacts only when the flag is true. It then refreshes only this fragment
			// (refreshOrgGroupData passes false).
			ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
				@Override
				public void receiveIQForRefreshListView(boolean flag) {
					if (flag) {
						L.d(TAG, "收到onlineuser，刷新分组.......");
						isGettingOnLineUser = false;
						refreshOrgGroupData();//处理主动刷新分组事件
					}
				}
			};
		}
	}
	/**
	 * Only logs. This fragment does no extra work when the service binds.
	 */
	protected void bindIMServiceFinish() {
		L.d(TAG, "绑定服务完成");
	}

	//初始化组织机构分组与监听
	private void initOrgAllCompanyView(View orgAllCompanyView) {
		// Built once per view. onDestroyView clears it, and every handler case checks it for null.
		refreshOrgGroupDialog = DialogUtil.getRefreshProgressDialog(getActivity());//加载对话框样式
		pullToRefreshExpabdableListView = (LZPullToRefreshExpandableListView) orgAllCompanyView
				.findViewById(R.id.show_company_organization);
		showCompanyOrganizationListView = pullToRefreshExpabdableListView.getRefreshableView();
		pullToRefreshExpabdableListView.setPullRefreshEnabled(true);
		showCompanyOrganizationListView.setGroupIndicator(null);
		searchView = (LinearLayout) View.inflate(getActivity(), R.layout.search_view_layout, null);
		// The search row is a list header, so it scrolls with the groups, and a tap on it reaches
		// onClick with the search_view id.
		showCompanyOrganizationListView.addHeaderView(searchView);
		searchView.setOnClickListener(this);
		showCompanyOrganizationListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				// Returning true consumes the click, so expanding and collapsing are done here by
				// hand instead of by the list.
				if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
					parent.collapseGroup(groupPosition);
				} else {
					parent.expandGroup(groupPosition);
				}
				return true;//true表示自己处理，false表示系统结束，
			}
		});
		//只允许一组展开
		showCompanyOrganizationListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				// Collapses every group except the one just expanded, so at most one group stays
				// open.
				for (int i = 0 ; i < orgGroupAdapter.getGroupCount() ; i++) {
					if (i != groupPosition) {
						if (showCompanyOrganizationListView.isGroupExpanded(groupPosition)) {
							showCompanyOrganizationListView.collapseGroup(i);
						}
					}
				}
			}
		});
		//滚动、并监听
		showCompanyOrganizationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses only while the list flings and resumes on touch-scroll or
				// idle. On idle the adapter is also notified, so rows bound during the fling are
				// drawn again.
				switch (scrollState) {
				//当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().setPauseWork(false);//恢复加载
					if (orgGroupAdapter != null) {
						orgGroupAdapter.notifyDataSetChanged();//数据变化刷新
					}
					break;
					// 开始滚动
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader.getInstance().setPauseWork(false);
					break;
					// 正在滚动
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					ImageLoader.getInstance().setPauseWork(true);
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) { }
		});
		initPullRefreshView();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	} 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_view:
			((OrgActivity) getActivity()).setTitleViewVisibility();
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("Key", "orgactivity");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	private void initPullRefreshView() {
		// 下拉刷新监听事件
		pullToRefreshExpabdableListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {	
				((OrgActivity) getActivity()).isPullToRefreshListView = true;
				if (ImService.imSmack != null) {
					// This listener replaces the one from registerIQListenerOrgs and reloads on
					// any reply, whatever the flag. It stays until the next onResume.
					ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
						@Override
						public void receiveIQForPullDownRefreshListView(
								boolean flag) {
							isGettingOnLineUser = false;
							beginRefreshListView();//服务开始主动刷新
						}
					};
				}
				if (ImService.imSmack != null && ImService.getLZIMServiceHandler() != null) {
					ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());
					//发条延迟消息，超过此时间未收到服务器onlineuser IQ包，关闭刷新对话框 
					
					ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata,
							R.string.iq_lztype_lzlogingdata_proce_onlineuser,null);
				} else {
					// Without a connection the header must be reset here, or the pull spinner
					// would never stop.
					pullToRefreshExpabdableListView.onPullDownRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh( PullToRefreshBase<ExpandableListView> refreshView) {
			}
		});
	}
	@Override
	protected void beginRefreshListView() {
		LZDataManager.isPullToRefreshListView = true;
		// true makes HANDLE_PULL_REFRESH_SUCCESS also call onRefreshAllFragment on the activity's
		// group-fragment callback.
		pullDownRefreshAsyncTask = new PullDownRefreshAsyncTask(true);
		if (ImService.getLZIMServiceHandler() != null) {
			ImService.getLZIMServiceHandler().execute(pullDownRefreshAsyncTask);
			L.d(TAG, "后台异步处理组织机构下拉刷新.......");
		} else {
			// Falls back to the shared app executor when the service handler is not there.
			LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(pullDownRefreshAsyncTask);
		}

	}

	public void refreshOrgGroupData() {
		L.d(TAG, "刷新分组......");
		pullDownRefreshAsyncTask = new PullDownRefreshAsyncTask(false);
		if (ImService.getLZIMServiceHandler() != null) {
			ImService.getLZIMServiceHandler().execute(pullDownRefreshAsyncTask);
			L.d(TAG, "后台异步处理组织机构下拉刷新.......");
		} else {
			LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(pullDownRefreshAsyncTask);
		}

	}

	/**
	 * Runs on a worker thread. The flag travels in the result message so the handler knows whether
	 * the other fragments need refreshing.
	 */
	private class PullDownRefreshAsyncTask implements Runnable {
		private boolean mIsRefreshAllFrag = true;

		public PullDownRefreshAsyncTask(boolean isRefreshAllFrag) {
			this.mIsRefreshAllFrag = isRefreshAllFrag;
		}

		@Override
		public void run() {
			// Uses the same class-level lock as LoadOrgModelsRunnable, so the clear-and-refill of
			// the caches by the two loaders never overlaps.
			synchronized (OrgZFragmentOrgs.class) {
				// The cache is cleared before refilling, so organizations no longer in the
				// database leave no stale children. Each organization then costs one users query.
				LZImApplication.getInstance().cleanOrgGroupChildCaches();
				
				LZImApplication.orgGroupUserList = orgDB
						.getAllOrgsInfoList(true, null);
				for (OrgModel orgModel : LZImApplication.orgGroupUserList) {
					LZImApplication
							.getInstance()
							.addOrgGroupChildToCaches(
									orgModel.getOrgID(),
									orgDB.getUsersByOrgID(orgModel.getOrgID(),
											true));
				}
			}
			// msg.obj holds a boxed Boolean, which the handler unboxes in the
			// HANDLE_PULL_REFRESH_SUCCESS case.
			Message msg = new Message();
			msg.obj = mIsRefreshAllFrag;
			msg.what = HANDLE_PULL_REFRESH_SUCCESS;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onRefreshGroupFragment() {
		// Reloads the organization list from the database on the calling thread and pushes it to
		// the adapter. The child caches are left as they are.
		synchronized (LZImApplication.orgGroupUserList) {
			LZImApplication.orgGroupUserList = orgDB
					.getAllOrgsInfoList(true, null);
			orgGroupAdapter.setOrgData(LZImApplication.orgGroupUserList);
		}
	}
	/**
	 * Nothing to do here. This fragment refreshes itself through onRefreshGroupFragment.
	 */
	@Override
	public void onRefreshAllFragment() {
	} 


	@Override
	public int onGetGroupFragmentHeaderHeight() {
		// Lets the activity read the pull header's height from this list.
		return pullToRefreshExpabdableListView.getHeaderHeight();
	} 
	/**
	 * Uses the default Handler constructor, so messages run on the looper of the thread that
	 * creates the fragment; background runnables post their results here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case HANDLE_PULL_REFRESH_SUCCESS:
				if (orgGroupAdapter != null) {
					boolean isRefreshAllFrag = (Boolean) msg.obj;
					synchronized (LZImApplication.orgGroupUserList) {
						orgGroupAdapter.setOrgData(LZImApplication.orgGroupUserList);
					}
					if (isRefreshAllFrag) {
						((OrgActivity) getActivity()).mCallBackForGroupFragment
						.onRefreshAllFragment();
					}
					pullToRefreshExpabdableListView
					.onPullDownRefreshComplete();
					// The dialog is closed through a separate message, which redraws the adapter,
					// resets the header again and updates the activity flags.
					if (refreshOrgGroupDialog != null
							&& refreshOrgGroupDialog.isShowing() && isShowFreshDialog) {
						Message m = new Message();
						m.what = HANDLE_DISMISS_REFRESH_DIALOG;
						mHandler.sendMessage(m);
					}
				}
				break;
			case HANDLE_LOAD_ORGMODEL_SUCCESS:
				if (orgGroupAdapter != null) {
					synchronized (LZImApplication.orgGroupUserList) {
						orgGroupAdapter.setOrgData(LZImApplication.orgGroupUserList);
					}
					showCompanyOrganizationListView.setAdapter(orgGroupAdapter);
					if (loadOrgModelsRunnable != null) {
						mHandler.removeCallbacks(loadOrgModelsRunnable);
					}
				}
				break;
			case HANDLE_LOAD_ORGMODEL_THREAD:
				// 缓存为空时加载所有组织及组织人员，否则只重新加载组织列表
				synchronized (LZImApplication.orgGroupUserList) {
					// An empty cache means the first load, so all organizations and their users
					// are read. Otherwise only the organization list is reloaded, and the cached
					// children are kept.
					if (LZImApplication.orgGroupUserList.size() == 0) {
						loadOrgModelsRunnable = new LoadOrgModelsRunnable();
						LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadOrgModelsRunnable);
					} else {
						// Returns out of handleMessage, skipping the reload when the view has
						// already been torn down.
						if (orgGroupAdapter == null) {
							return;
						}
						LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new LoadOrgChildToCachesRunnable());
					}
				}
				break;
			case HANDLE_SHOW_REFRESH_DIALOG:
				//用户主动刷新列表(点击刷新按钮)
				if (refreshOrgGroupDialog != null
						&& !refreshOrgGroupDialog.isShowing()
						&& !((OrgActivity) getActivity()).isPullToRefreshListView) {
					refreshOrgGroupDialog.show();
					isShowFreshDialog = true;
					
					// The dialog layout has to contain R.id.dialogText, or setText here would
					// fail.
					TextView titleText = (TextView) refreshOrgGroupDialog.findViewById(R.id.dialogText);
					titleText.setText(getString(R.string.public_refresh));
				}
				break;
			case HANDLE_DISMISS_REFRESH_DIALOG:
				if (refreshOrgGroupDialog != null
						&& refreshOrgGroupDialog.isShowing()  && isShowFreshDialog) {
					// Pushes the latest list once more before closing, so the list shows the
					// reloaded data even if the success case came first.
					synchronized (LZImApplication.orgGroupUserList) {
						orgGroupAdapter
						.setOrgData(LZImApplication.orgGroupUserList);
					}
					pullToRefreshExpabdableListView
					.onPullDownRefreshComplete();
					TextView titleText = (TextView) refreshOrgGroupDialog.findViewById(R.id.dialogText);
					titleText.setText(getString(R.string.public_refresh_success));
					refreshOrgGroupDialog.dismiss();
					isShowFreshDialog = false;
					
					((OrgActivity) getActivity()).isClickRefreshOrgGroup = true;
					((OrgActivity) getActivity()).isPullToRefreshListView = false;
				}
				break;
			}
		}
	};

	/**
	 * Full initial load. Any exception is swallowed, so on failure no success message is sent and
	 * the list stays without an adapter.
	 */
	private class LoadOrgModelsRunnable implements Runnable {
		@Override
		public void run() {
			try {
				synchronized (OrgZFragmentOrgs.class) {
					LZImApplication.orgGroupUserList = orgDB
							.getAllOrgsInfoList(true, null);
					for (OrgModel orgModel : LZImApplication.orgGroupUserList) {
						LZImApplication
								.getInstance()
								.addOrgGroupChildToCaches(
										orgModel.getOrgID(),
										orgDB.getUsersByOrgID(
												orgModel.getOrgID(), true));
					}
					
					
				}
				Message m = Message.obtain();
				m.what = HANDLE_LOAD_ORGMODEL_SUCCESS;
				mHandler.sendMessage(m);
			} catch (Exception e) {
			}

		}
	}
	
	/**
	 * Reloads only the organization list on a worker thread, then rebinds it on the UI thread; the
	 * child caches from the earlier load stay in place.
	 */
	private class LoadOrgChildToCachesRunnable implements Runnable {
		@Override
		public void run() {
			try {
				synchronized (LZImApplication.orgGroupUserList) {
					LZImApplication.orgGroupUserList = orgDB.getAllOrgsInfoList(true, null);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {	
							// The posted runnable can run after onDestroyView has cleared these
							// fields, so it quits when they are null.
							if (orgGroupAdapter == null || showCompanyOrganizationListView == null) {
								return;
							}
							orgGroupAdapter.setOrgData(LZImApplication.orgGroupUserList);
							showCompanyOrganizationListView.setAdapter(orgGroupAdapter);
						}
					});
				}
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops only messages already queued. A worker that finishes later can still post to
		// mHandler.
		mHandler.removeCallbacksAndMessages(null);//移除所有待处理的消息
		if (pullDownRefreshAsyncTask != null) {
			pullDownRefreshAsyncTask = null;
		}
		if (loadOrgModelsRunnable != null) {
			loadOrgModelsRunnable = null;
		}
		refreshOrgGroupDialog = null;
		showCompanyOrganizationListView = null;
		searchView = null;
		pullToRefreshExpabdableListView.setOnRefreshListener(null);
		pullToRefreshExpabdableListView = null;
		// The adapter's data is released before the reference is nulled; handler cases check for a
		// null adapter after this point.
		orgGroupAdapter.cleanAdapterData();
		orgDB = null;
		orgGroupAdapter = null;
	}
}
