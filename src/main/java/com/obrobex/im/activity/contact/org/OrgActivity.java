/*
 * Hosts two fragments in the one R.id.fl_org container and switches between them with two title
 * buttons. Index 0 of both the button and fragment arrays is the group-contacts fragment and index
 * 1 is the all-users fragment. onClick sets fragmentIndex to the target, hides the fragment at
 * buttonIndex, shows the target, then copies fragmentIndex into buttonIndex. onDestroy unregisters
 * the activity from the app-wide lists, empties shared handler queues and nulls the fields.
 */
package com.obrobex.im.activity.contact.org;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.FragmentSupport;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.util.L;

import loadimage.ImageLoader;

/**
 * @ClassName: OrgActivity
 * @Description: 组织机构主界面，包含fragment嵌套显示全体联系人和组织机构界面
 */

public class OrgActivity extends FragmentActivity implements View.OnClickListener
{
	protected static final String TAG = "OrgActivity";

	private RelativeLayout orgTitleView;

	private Button orgAllUsersBt, orgUserGroupBt, backToContactBt;

	private Button orgRefreshBt;

	/**
	 * Filled in initOrgView, with each position matching the same position in orgFragmentsArray.
	 */
	private Button[] buttons;

	/**
	 * Position 0 is the group-contacts fragment and position 1 is the all-users fragment.
	 */
	private FragmentSupport[] orgFragmentsArray;

	private OrgZFragmentUsers orgAllUsersFragment;

	private OrgZFragmentOrgs orgUserGroupFragment;

	/**
	 * Index of the fragment the last click asked for.
	 */
	private int fragmentIndex;

	/**
	 * Index of the fragment currently shown. It starts at 0 because initFragmentView shows
	 * position 0 first.
	 */
	private int buttonIndex;

	private FragmentManager fragmentManager;

	/**
	 * Set in initFragmentView to orgFragmentsArray[1], the all-users fragment.
	 */
	public OnOrgZFragmentRefreshListener mCallBackForGroupFragment;

	/**
	 * Set in initFragmentView to orgFragmentsArray[0], the group-contacts fragment.
	 */
	public OnOrgZFragmentRefreshListener mCallBackForAllFragment;

	/**
	 * Static, so every instance shares it. It stays null until a tab button is clicked and is
	 * reset to null in recycleMemory.
	 */
	public static String currentOrgFrag;

	public boolean isClickRefreshOrgGroup = false;

	public boolean isPullToRefreshListView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		L.d(TAG, "进入组织机构界面");
		setContentView(R.layout.contact_org_main);
		ExitAppliation.getInstance().addActivity(this);
		LZImApplication.getInstance().addNowTabActivity(this);
		// The order matters: initOrgView uses the buttons found by initOrganizationTitleView, and
		// onClick needs the arrays built here.
		initOrganizationTitleView();
		initFragmentView();
		initOrgView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		// Shows the title bar again, since setTitleViewVisibility may have hidden it.
		orgTitleView.setVisibility(View.VISIBLE);
		// Records the simple class name produced by getCurrentActivityName as the current
		// activity.
		LZImApplication.getInstance().getSpUtil().setCurrentActiviry(getCurrentActivityName());
	}

	protected String getCurrentActivityName()
	{
		String name = this.toString();
		// This relies on the default "package.Class@hash" form of toString. For example,
		// "com.obrobex.im.activity.contact.org.OrgActivity@41a2" gives "OrgActivity". Without an
		// "@", substring throws.
		name = name.substring(name.lastIndexOf(".") + 1, name.indexOf("@"));
		L.d(TAG, name);
		return name;
	}

	/**
	 * 初始化titleview的控件
	 */
	private void initOrganizationTitleView()
	{

		orgTitleView = (RelativeLayout) findViewById(R.id.titleview);
		orgAllUsersBt = (Button) findViewById(R.id.bt_all);
		orgUserGroupBt = (Button) findViewById(R.id.bt_group);
		backToContactBt = (Button) findViewById(R.id.text_left_btn);
		orgRefreshBt = (Button) findViewById(R.id.add_btn);
		backToContactBt.setText(getString(R.string.main_contact));
		orgRefreshBt.setText(getString(R.string.public_refresh_bt));
		backToContactBt.setTextColor(android.graphics.Color.WHITE);

	}

	public Button getOrgRefreshBt()
	{
		// Falls back to a fresh lookup while the field is still null, for example if this is
		// called before onCreate has set it.
		if (orgRefreshBt == null)
		{
			orgRefreshBt = (Button) findViewById(R.id.add_btn);
		}
		return orgRefreshBt;
	}

	/**
	 * 隐藏actiivity的titleview
	 */
	public void setTitleViewVisibility()
	{
		// Only onResume makes the title bar visible again.
		orgTitleView.setVisibility(View.GONE);
	}

	/**
	 * 初始化Fragment的控件
	 */
	private void initFragmentView()
	{
		fragmentManager = getSupportFragmentManager();
		// After a restore, the FragmentManager has already recreated fragments under these tags.
		// Reusing them avoids adding duplicate fragments to fl_org.
		OrgZFragmentUsers restoredUsers = (OrgZFragmentUsers) fragmentManager.findFragmentByTag("OrgZFragmentUsers");
		OrgZFragmentOrgs restoredOrgs = (OrgZFragmentOrgs) fragmentManager.findFragmentByTag("OrgZFragmentOrgs");
		orgAllUsersFragment = restoredUsers != null ? restoredUsers : new OrgZFragmentUsers();
		orgUserGroupFragment = restoredOrgs != null ? restoredOrgs : new OrgZFragmentOrgs();
		orgFragmentsArray = new FragmentSupport[] {
				orgUserGroupFragment, orgAllUsersFragment
		};
		FragmentTransaction initFt = fragmentManager.beginTransaction();
		if (!orgFragmentsArray[0].isAdded())
		{
			initFt.add(R.id.fl_org, orgFragmentsArray[0], "OrgZFragmentOrgs");
		}
		if (!orgFragmentsArray[1].isAdded())
		{
			initFt.add(R.id.fl_org, orgFragmentsArray[1], "OrgZFragmentUsers");
		}
		// Shows the group fragment first, which matches buttons[0] being selected and buttonIndex
		// starting at 0.
		initFt.hide(orgFragmentsArray[1]).show(orgFragmentsArray[0]).commit();
		// Both casts throw ClassCastException unless each fragment implements
		// OnOrgZFragmentRefreshListener.
		mCallBackForGroupFragment = (OnOrgZFragmentRefreshListener) orgFragmentsArray[1];
		mCallBackForAllFragment = (OnOrgZFragmentRefreshListener) orgFragmentsArray[0];
	}

	/**
	 * 初始化切换按钮的选中状态及点击监听
	 */
	private void initOrgView()
	{
		buttons = new Button[2];
		buttons[0] = orgUserGroupBt;
		buttons[1] = orgAllUsersBt;
		buttons[0].setSelected(true);
		buttons[1].setSelected(false);
		orgUserGroupBt.setSelected(true);
		orgAllUsersBt.setSelected(false);
		backToContactBt.setOnClickListener(this);
		orgAllUsersBt.setOnClickListener(this);
		orgUserGroupBt.setOnClickListener(this);
	}

	/**
	 * @param keyCode
	 * @param event
	 * @return
	 * @Description:监听返回键，关闭当前界面
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The key is still passed to super afterwards, and its result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Deregistration happens before super.onDestroy, and memory cleanup happens after it.
		ExitAppliation.getInstance().removeActivity(this);
		LZImApplication.getInstance().removeNowTabActivity(this);
		super.onDestroy();

		recycleMemory();
	}

	/**
	 * @Description 内存回收及垃圾回收
	 */
	private void recycleMemory()
	{
		// 移除ImService中handler的回调队列
		if (ImService.getLZIMServiceHandler() != null)
		{
			// A null token removes every pending callback and message on this handler.
			ImService.getLZIMServiceHandler().removeCallbacksAndMessages(null);
		}

		// 移除ImService类中，当前activity的接口引用
		if (ImService.imSmack != null && ImService.imSmack.lzLoginDataParse != null)
		{
			// Drops the listener references held by the static imSmack object.
			ImService.imSmack.lzLoginDataParse = null;
		}

		if (ImService.imSmack != null && ImService.imSmack.iPresenceForOnLineUserInterface != null)
		{
			ImService.imSmack.iPresenceForOnLineUserInterface = null;
		}

		// 垃圾回收
		L.d(TAG, "执行垃圾回收");
		// 移除图片加载配置中Handler的所有回调对象
		if (LZImApplication.getInstance().getOptionsLocal() != null)
		{
			LZImApplication.getInstance().getOptionsLocal().getHandler().removeCallbacksAndMessages(null);
		}

		// 移除共享线程池执行的线程回调
		LZAsyncTask.BLOCKING_QUEUE.clear();
		LZAsyncTask.sHandler.removeCallbacksAndMessages(null);

		backToContactBt.setOnClickListener(null);
		orgAllUsersBt.setOnClickListener(null);
		orgUserGroupBt.setOnClickListener(null);
		fragmentIndex = 0;
		buttonIndex = 0;
		orgTitleView = null;
		orgAllUsersBt = null;
		orgUserGroupBt = null;
		backToContactBt = null;
		orgAllUsersFragment = null;
		orgUserGroupFragment = null;
		orgFragmentsArray = null;
		fragmentManager = null;
		mCallBackForGroupFragment = null;
		mCallBackForAllFragment = null;
		currentOrgFrag = null;
		// A GC is requested only when the flag is set and the service handler exists. It then runs
		// through that handler.
		if (LZDataManager.isRecycleGC && ImService.getLZIMServiceHandler() != null)
		{
			ImService.getLZIMServiceHandler().execute(new Runnable()
			{
				@Override
				public void run()
				{
					System.gc();
				}
			});
		}
	}

	@Override
	public void onClick(View v)
	{
		L.d(TAG, "当前碎片" + currentOrgFrag);
		L.d(TAG, "" + buttons[0].isSelected());
		switch (v.getId())
		{
			case R.id.text_left_btn:

				finish();
				break;
			case R.id.bt_group:

				currentOrgFrag = "OrgZFragmentOrgs";

				fragmentIndex = 0;
				// Fragment lifecycle methods are called directly here. They run even when the
				// tapped tab is already showing.
				orgFragmentsArray[0].onResume();
				orgFragmentsArray[1].onPause();
				break;
			case R.id.bt_all:

				currentOrgFrag = "OrgZFragmentUsers";
				fragmentIndex = 1;
				((OrgZFragmentUsers) orgFragmentsArray[1]).initIQListenerUsers();
				((OrgZFragmentUsers) orgFragmentsArray[1]).initOrgAllUserRefreshBtOnClickListener();
				orgFragmentsArray[1].onResume();
				orgFragmentsArray[0].onPause();
				break;

		}
		// Example: with the group tab showing (buttonIndex 0), tapping bt_all sets fragmentIndex
		// to 1, so this hides [0] and shows [1]. The back button leaves fragmentIndex unchanged,
		// so no transaction runs.
		if (buttonIndex != fragmentIndex)
		{
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.hide(orgFragmentsArray[buttonIndex]);
			if (!orgFragmentsArray[fragmentIndex].isAdded())
			{
				// This add has no tag, unlike the tagged adds in initFragmentView.
				ft.add(R.id.fl_org, orgFragmentsArray[fragmentIndex]);
			}
			ft.show(orgFragmentsArray[fragmentIndex]).commit();
		}
		// Deselecting before selecting means that when the two indexes are equal, the same button
		// still ends up selected.
		buttons[buttonIndex].setSelected(false);
		buttons[fragmentIndex].setSelected(true);
		buttonIndex = fragmentIndex;
	}

	/**
	 * @ClassName: OnOrgZFragmentRefreshListener
	 * @Description: 组织机构碎片刷新接口
	 */
	public interface OnOrgZFragmentRefreshListener
	{
		/**
		 * @Description: 刷新全体成员碎片对象
		 */
		public void onRefreshAllFragment();

		/**
		 * @Description: 刷新组通讯录碎片对象
		 */
		public void onRefreshGroupFragment();

		/**
		 * @Description: 获取组通讯录碎片对象中listview头部的高度
		 */
		public int onGetGroupFragmentHeaderHeight();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with onActivityResume in onResume.
		ImageLoader.getInstance().onActivityPause();
	}
}
