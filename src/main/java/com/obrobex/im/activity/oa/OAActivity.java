/*
 * Shows the OA menu list kept in the local MenuDB and keeps it in step with the IM server. Once
 * the IM service is bound and a network is present, it sends the getmenu IQ. The menu callback set
 * up in registerIQListener reloads the list from the database and posts a message, so the Handler
 * refreshes the adapter on the main thread. Pull-to-refresh sends the same IQ. Tapping an item
 * first checks the network and pings the server, then opens either a web view for a server menu or
 * the location check-in screen.
 */
package com.obrobex.im.activity.oa;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.message.LocationCheckInActivity;
import com.obrobex.im.adapter.OAListAdapter;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.MenuModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.MenuDB;
import com.obrobex.im.interfaces.IIQForMobileMenuAbatract;
import com.obrobex.im.interfaces.IMessageAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;

public class OAActivity extends ActivitySupport {
	private static final String TAG = "OAActivity";
	/**
	 * Message codes for mHandler: HANDLE_RECEIVE_INFO follows a menu IQ reply and
	 * HANDLE_FOR_OA_REFRESH follows a chat message.
	 */
	private final int HANDLE_RECEIVE_INFO = 1;
	private final int HANDLE_FOR_OA_REFRESH = 2;
	private final int HANDLE_PULL_DOWN_REFRESH_SUCCESS = 3;

	private ListView menuListView;
	private OAListAdapter oaAdapter;
	/**
	 * Number of menus that came from the server; the adapter and the item clicks treat positions
	 * below it as server menus and the rest as local entries.
	 */
	private int serverMenuListSize;
	private LinkedList<MenuModel> menuLinkedList = new LinkedList<MenuModel>();
	private LZPullToRefreshListView pullToRefreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.oa_main);
		ExitAppliation.getInstance().addActivity(this);
		initMobileOATitleView();

		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.oa_main_listview);
		menuListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setPullRefreshEnabled(true);
		ImageView imageViewHeader = new ImageView(this);
		imageViewHeader.setMinimumHeight(LZPixelUtil.dp2px(15.0f));
		imageViewHeader.setImageResource(R.drawable.body_color);
		imageViewHeader.setScaleType(ImageView.ScaleType.FIT_XY);
		menuListView.addHeaderView(imageViewHeader);

		ImageView imageViewFooter = new ImageView(this);
		imageViewFooter.setMinimumHeight(LZPixelUtil.dp2px(15.0f));
		imageViewFooter.setImageResource(R.drawable.body_color);
		imageViewFooter.setScaleType(ImageView.ScaleType.FIT_XY);
		menuListView.addFooterView(imageViewFooter);
		menuListView.setBackgroundResource(R.drawable.body_color);

		// The list and the server count come from two separate MenuDB reads; they must agree for
		// the index check in ItemClickListener to take the right branch.
		menuLinkedList = new MenuDB(this).getMenusList();
		serverMenuListSize = new MenuDB(this).getServerMenusListSize();
		oaAdapter = new OAListAdapter(this, menuLinkedList, serverMenuListSize);
		oaAdapter.setCustomOnItemClickListenerdForOA(new ItemClickListener());
		menuListView.setAdapter(oaAdapter);
		initPullRefreshView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is handed to the shared MainActivity instance, which must already exist
		// when this screen receives keys.
		return MainActivity.mainInstance.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// The title is set again after the language update so it is re-read from resources in the
		// newly applied language; both language codes use the same string resource.
		super.updateIMLanguageWithType();
		switch (getSpUtil().getLZIMLanguage()) {
		// 根据语言选择重新设置一次
		case 1:
			nav_titleText.setText(getResources().getString(R.string.main_OA));
			break;
		case 2:
			nav_titleText.setText(getResources().getString(R.string.main_OA));
			break;
		}
		super.onResume();
		// The IQ callbacks live on the shared ImService.imSmack object and are overwritten on each
		// resume, so this screen receives them only while it was the last to register.
		registerIQListener();
		MainActivity.mainInstance.setMessageTabBadgeCount();
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
		LZImApplication.getInstance().setNowTabString(getCurrentActivityName());
	}

	@Override
	protected void registerIQListener() {
		// With no connection object nothing is registered, and menu replies do not reach this
		// screen until a later resume finds one.
		if (ImService.imSmack != null) {
			ImService.imSmack.iMessageInterface = new IMessageAbstract() {

				@Override
				public void receiveMessageToRefresh(String dialogID,
						boolean isInMessageActivity,
						ArrayList<ChatRecentModel> chatRecentModels) {
					L.d(TAG, "OA中的receiveMessageToRefresh被调用");
					Message msg = new Message();
					msg.what = HANDLE_FOR_OA_REFRESH;
					mHandler.sendMessage(msg);
				}
			};
			ImService.imSmack.iIQForMobileMenuInterface = new IIQForMobileMenuAbatract() {

				@Override
				public void receiveIQForMobileMenu() {
					L.d(TAG, "收到新的菜单数据");
					// The list is reloaded inside the callback and handed to the adapter only
					// later by the Handler, because views must be touched on the main thread.
					menuLinkedList = new MenuDB(OAActivity.this).getMenusList();
					Message msg = new Message();
					msg.what = HANDLE_RECEIVE_INFO;
					mHandler.sendMessage(msg);
				}
			};
		}
	}

	@Override
	protected void bindIMServiceFinish() {
		// getNetWorkState returns 0 when there is no network; in that case no menu request is
		// sent.
		if (NetUtil.getNetWorkState(this) != 0) {
			// 有网络时向服务端请求菜单数据
			imService.sendLZIQToXmppServer(R.string.iq_lztype_lzmobilemenu,
					R.string.iq_lztype_lzmobilemenu_proce_getmenu, null);
		}
	}

	/**
	 * 初始化界面Title
	 * 
	 */
	private void initMobileOATitleView() {
		super.getNavAreaControl();
		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(getResources().getString(R.string.main_OA));
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_RECEIVE_INFO:
				// Stops the pull-down spinner whether or not a pull started this refresh, then
				// re-reads the server count so the adapter's split matches the new list.
				pullToRefreshListView.onPullDownRefreshComplete();
				serverMenuListSize = new MenuDB(OAActivity.this)
						.getServerMenusListSize();
				oaAdapter.setMenuModels(menuLinkedList, serverMenuListSize);
				// A menu reply that arrives while the user is not authenticated starts a login
				// with the stored credentials.
				if (!imService.isAuthenticated()) {
					L.d(TAG, "验证用户名，密码");
					imService.loginAsyncTask(getSpUtil().getUserLoginName(),
							getSpUtil().getUserPassWord(), true);
				}
				break;
			case HANDLE_FOR_OA_REFRESH:
				MainActivity.mainInstance.setMessageTabBadgeCount();
				break;
			// Same steps as HANDLE_RECEIVE_INFO, using menuLinkedList as it stands without reading
			// it again.
			case HANDLE_PULL_DOWN_REFRESH_SUCCESS:
				pullToRefreshListView.onPullDownRefreshComplete();
				serverMenuListSize = new MenuDB(OAActivity.this)
						.getServerMenusListSize();
				oaAdapter.setMenuModels(menuLinkedList, serverMenuListSize);
				if (!imService.isAuthenticated()) {
					L.d(TAG, "验证用户名，密码");
					imService.loginAsyncTask(getSpUtil().getUserLoginName(),
							getSpUtil().getUserPassWord(), true);
				}
				break;
			default:
				break;

			}
		}
	};

	private void initPullRefreshView() {
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Without a connection object the spinner stops at once; otherwise it
						// keeps spinning until the menu reply arrives and the Handler completes
						// it.
						if (ImService.imSmack != null) {
							ImService.imSmack
									.sendLZIQToXmppServer(
											R.string.iq_lztype_lzmobilemenu,
											R.string.iq_lztype_lzmobilemenu_proce_getmenu,
											null);
							// Both image caches are cleared, so menu icons are loaded again for
							// the refreshed list.
							ImageLoader.getInstance().clearMemoryCache();
							ImageLoader.getInstance().clearDiscCache();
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
	 * 点击菜单事件
	 * 
	 * @Description: OA菜单页面
	 * 
	 */
	private class ItemClickListener implements OAListAdapter.CustomOnItemClickListenerdForOA {

		@Override
		public void onItemClick(View v, final MenuModel menuModel,
				final int itemId) {
			// With no network, only a notice is shown.
			if (NetUtil.getNetWorkState(OAActivity.this) == 0) {
				LZDialog.showRadioDialog(OAActivity.this,
						getString(R.string.public_dialog_title),
						getString(R.string.public_network_check),
						getString(R.string.public_ok), 8,
						null);
			} else {
				// Navigation happens only inside the ping callback, and only when the flag is
				// exactly "ping success"; any other flag ignores the tap without a message.
				isConnectedWithServer(new ActivitySupport.ConnectWithServerListener() {

					@Override
					public void onAfterReceivePingIQ(String connectFlag) {
						L.d(TAG, "点击了----" + menuModel.getMenuName());
						if (connectFlag.equals("ping success")) {
							// Example: with 5 server menus, itemId 0 to 4 opens OAWebViewActivity
							// with the menu model. itemId 5 or higher is a local entry and opens
							// the check-in screen only when its URL is LocationCheckInActivity.
							if (itemId < serverMenuListSize) {
								Intent webViewActivityIntent = new Intent(
										OAActivity.this,
										OAWebViewActivity.class);
								webViewActivityIntent.putExtra("type", "oa");
								webViewActivityIntent.putExtra("menumodel",
										menuModel);
								startActivity(webViewActivityIntent);
							} else {
								if (menuModel.getMenuUrl().equals(
										"LocationCheckInActivity")) {
									startActivity(new Intent(OAActivity.this,
											LocationCheckInActivity.class));
								}
							}
						}
					}

				});

			}
		}
	}

	public class PullDownRefreshAsyncTask implements Runnable {

		@Override
		public void run() {
			// Sends the getmenu request through the bound imService instead of ImService.imSmack.
			imService.sendLZIQToXmppServer(R.string.iq_lztype_lzmobilemenu,
					R.string.iq_lztype_lzmobilemenu_proce_getmenu, null);
		}
	}

	@Override
	protected void onPause() {
		// Drops the messages still queued when the screen leaves the foreground, so pending
		// refreshes do not run against a paused screen; messages posted later are still handled.
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The list is cleared and released only when it is non-empty; an empty list stays
		// referenced.
		if (menuLinkedList.size() > 0) {
			menuLinkedList.clear();
			menuLinkedList = null;
		}
		super.onDestroy();
	}
}
