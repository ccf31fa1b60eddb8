/*
 * Shows the user's contact groups, with a header row for creating a new group, and opens an editor
 * for a tapped group. Groups are read from UserGroupDB in onCreate and fed to the adapter. Each
 * child screen is started with the current update flag and hands one back. When the returned flag
 * is true, onResume reloads the list from the database. Back and the left button pass the same
 * flag up to whichever screen opened this one.
 */
package com.obrobex.im.activity.contact.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.ContactCreateUserGroupActivity;
import com.obrobex.im.adapter.ContactEditMyGroupAdapter;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.LZRecycleBitmapImageView;

import java.util.LinkedList;

public class ContactEditUserGroupManageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	private LZPullToRefreshListView pullToRefreshListView;
	private ListView group_listview;
	private ContactEditMyGroupAdapter groupItemAdapter;

	private Button backToContactBt;
	private TextView titleTextWidget;

	private RelativeLayout contact_adduser_newcreate_group;

	private View contact_adduser_mygroup_headerview;

	/**
	 * Replaced rather than filled in place by each load from the database; on refresh the adapter
	 * is handed the new list.
	 */
	private LinkedList<UserGroupModel> userGroupModels = new LinkedList<UserGroupModel>();

	private UserGroupDB userGroupDB;

	/**
	 * Once a child returns true this stays true, so every later resume reloads the groups.
	 */
	private boolean isNeedUpdateUserGroup = false;

	/**
	 * Used for both the create and the edit screen, so onActivityResult handles their results the
	 * same way.
	 */
	private static final int CREATE_USERGROUP_RESULT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit_group_admin);
		ExitAppliation.getInstance().addActivity(ContactEditUserGroupManageActivity.this);

		isNeedUpdateUserGroup = getIntent().getBooleanExtra("isNeedUpdateUserGroup", false);
		
		L.d("ContactGroupManageActivity", "分组管理界面创建");

		// Order matters: the list view must exist and the groups be loaded before
		// initContactGroupAdapter binds them.
		initContactGroupManageTitleView();
		initContactGroupManageView();
		initUserGroupModelData();
		initContactGroupAdapter();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		L.d("ContactGroupManageActivity", "分组管理界面对用户可见");

		if (isNeedUpdateUserGroup)
		{
			L.d("ContactGroupManageActivity", "更新分组数据.......");
			// When a child closes, onActivityResult runs before onResume, so a true flag from the
			// child is seen here and the list reloads at once.
			refreshUserGroupModels();
		}
	}

	private void initContactGroupManageTitleView()
	{

		titleTextWidget = (TextView) findViewById(R.id.title_text);

		backToContactBt = (Button) findViewById(R.id.text_left_btn);

		titleTextWidget.setText(getString(R.string.contact_edit_admin_usergroup));
		backToContactBt.setText(getString(R.string.main_contact));

		backToContactBt.setOnClickListener(this);

	}

	private void initContactGroupManageView()
	{

		contact_adduser_mygroup_headerview = View.inflate(this, R.layout.contact_adduser_for_select_mygroup_headerview, null);

		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.groupmodel_admin_list);

		group_listview = pullToRefreshListView.getRefreshableView();

		// The header holds the create-new row. Sitting at position 0, it shifts every group row
		// down by one, which onItemClick handles through getItemAtPosition.
		group_listview.addHeaderView(contact_adduser_mygroup_headerview);

		// A 15 dp image as footer leaves space under the last group.
		ImageView imageViewFooter = new LZRecycleBitmapImageView(this);
		imageViewFooter.setMinimumHeight(LZPixelUtil.dp2px(15.0F));
		imageViewFooter.setImageResource(R.drawable.body_color);
		imageViewFooter.setScaleType(ImageView.ScaleType.FIT_XY);
		group_listview.addFooterView(imageViewFooter);

		group_listview.setBackgroundResource(R.drawable.body_color);

		contact_adduser_newcreate_group = (RelativeLayout) contact_adduser_mygroup_headerview.findViewById(R.id.contact_adduser_newcreate_group);
		contact_adduser_newcreate_group.setOnClickListener(this);

	}

	private void initContactGroupAdapter()
	{
		groupItemAdapter = new ContactEditMyGroupAdapter(userGroupModels);
		group_listview.setAdapter(groupItemAdapter);
		group_listview.setOnItemClickListener(this);
	}

	private void refreshUserGroupModels()
	{
		// Runs the same query as on create and passes the new list to the adapter.
		userGroupModels = userGroupDB.getPublicGroupsList(true);
		groupItemAdapter.setUserGroupModels(userGroupModels);
	}

	/**
	 * 初始化Model数据
	 */
	private void initUserGroupModelData()
	{

		userGroupDB = new UserGroupDB(this
				.getApplicationContext());

		userGroupModels = userGroupDB.getPublicGroupsList(true);

	}

	@Override
	protected void onDestroy()
	{
		recycleMemory();
		super.onDestroy();
	}

	private void recycleMemory()
	{
		L.d("ContactGroupManageActivity", "执行垃圾回收");
		ExitAppliation.getInstance().removeActivity(this);

		contact_adduser_newcreate_group.setOnClickListener(null);

		backToContactBt.setOnClickListener(null);

		group_listview.setOnItemClickListener(null);

		group_listview.destroyDrawingCache();

		pullToRefreshListView = null;
		group_listview = null;

		contact_adduser_newcreate_group = null;

		userGroupDB = null;

		userGroupModels.clear();

		userGroupModels = null;

		groupItemAdapter.cleanAdapterData();

		groupItemAdapter = null;

		backToContactBt = null;

		// The collection request is made only when the shared flag is on, and it runs through the
		// service's executor rather than on this thread.
		if (LZDataManager.isRecycleGC)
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			synchronized (this)
			{
				Intent intent = new Intent();
				intent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
				setResult(RESULT_OK, intent);
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.text_left_btn:

				synchronized (this)
				{
					Intent intent = new Intent();
					intent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
					setResult(RESULT_OK, intent);
				}

				finish();
				break;

			case R.id.contact_adduser_newcreate_group:

				Intent contactGroupNewIntent = new Intent(ContactEditUserGroupManageActivity.this, ContactCreateUserGroupActivity.class);
				contactGroupNewIntent.putExtra("intentKey", "ContactEdit");
				// The flag is passed down so that a child returning it unchanged does not reset it
				// to false.
				contactGroupNewIntent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
				startActivityForResult(contactGroupNewIntent, CREATE_USERGROUP_RESULT);

				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// 点击页脚等无数据的行时不打开编辑界面
		Object item = group_listview.getItemAtPosition(position);
		// The header and footer were added without data, so getItemAtPosition gives null for them
		// and this returns early; group rows yield their model.
		if (!(item instanceof UserGroupModel))
		{
			return;
		}
		Intent editContactGroupIntent = new Intent(ContactEditUserGroupManageActivity.this, ContactEditUserGroupActivity.class);
		// The editor reads this model's name and ID when it starts, so the extra must be present.
		editContactGroupIntent.putExtra("userGroupModel", (UserGroupModel) item);
		editContactGroupIntent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
		startActivityForResult(editContactGroupIntent, CREATE_USERGROUP_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == CREATE_USERGROUP_RESULT && resultCode == RESULT_OK)
		{
			if (data != null)
			{
				// Data without the extra sets the flag to false, while null data keeps the current
				// value.
				isNeedUpdateUserGroup = data.getBooleanExtra("isNeedUpdateUserGroup", false);
			}
		}
	}

}
