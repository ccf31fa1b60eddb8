/*
 * Settings screen with three list rows for clearing local data. Row 0 asks for confirmation and
 * then deletes cache files on a background task. Row 1 clears recent chats and row 2 clears chat
 * logs, both right away on the UI thread. onCreate builds the list, opens the database helpers and
 * creates the progress dialog, so all of them exist before any row can be clicked. The progress
 * dialog is shown in confirm() and dismissed in the task's onPostExecute, so it is shared state
 * between the click handler and the task.
 */
package com.obrobex.im.activity.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.adapter.SetCleanDataCacheAdapter;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.MenuDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

public class SetCleanDataCacheActivity extends ActivitySupport implements View.OnClickListener,  AdapterView.OnItemClickListener {

	
	private LZPullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private SetCleanDataCacheAdapter cleanDataCacheAdapter;
	/**
	 * Created once in onCreate. Both the show and the dismiss are guarded by null and isShowing
	 * checks, so a second confirm while the task runs does not stack dialogs.
	 */
	private Dialog cleanCacheDialog;
	
	//数据库操作
	private UserDB userDB;
	private ChatRecentDB chatRecentDB;
	private ChatLogDB chatLogDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_clean_cache);
		ExitAppliation.getInstance().addActivity(this);
		
		initSetCleanCacheView();
		initDB();
		ininCleanCacheDialog();
	}

	private void initSetCleanCacheView() {
		super.getNavAreaControl();
		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(getResources().getString(R.string.set_clean_cache));
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn.setText(getResources().getString(R.string.public_back));
		nav_text_left_btn.setOnClickListener(this);
		
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.set_cleancache_listview);
		
		// The pull-to-refresh wrapper only hosts the inner ListView. The adapter and the row click
		// listener go on that inner view, not on the wrapper.
		listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setPullRefreshEnabled(true);
		
		cleanDataCacheAdapter = new SetCleanDataCacheAdapter();
		listView.setAdapter(cleanDataCacheAdapter);
		listView.setOnItemClickListener(this);
	}
	
	
	private void initDB() {
		userDB = new UserDB(getApplicationContext());
		chatRecentDB = new ChatRecentDB(getApplicationContext());
		chatLogDB = new ChatLogDB(getApplicationContext());
	}
	
	@Override
	protected void registerIQListener() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pullToRefreshListView = null;
		listView = null;
		// Must run before the field is nulled on the next line, or the adapter could no longer be
		// reached.
		cleanDataCacheAdapter.cleanChatAdapterData();
		cleanDataCacheAdapter = null;
		userDB = null;
		chatRecentDB = null;
		chatLogDB = null;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;

		default:
			break;
		}
	}
	
	private void ininCleanCacheDialog() {
		cleanCacheDialog = DialogUtil.getProgressDialog(this);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position is used as the row index: 0 for cache files, 1 for recent chats and 2 for chat
		// logs. Any other position does nothing.
		switch (position) {
		case 0:	// 清除缓存文件
			LZDialog.showSelectDialog(SetCleanDataCacheActivity.this, getString(R.string.public_dialog_title), 
					getString(R.string.set_clean_data_toast), 
					getString(R.string.public_ok), getString(R.string.public_cancel), 0, new LZDialog.DialogClickListener() {
			
				public void confirm() {
					// Shows the progress dialog before the task starts, so it is up for the whole
					// deletion.
					if(cleanCacheDialog != null && !cleanCacheDialog.isShowing()) {
						cleanCacheDialog.show();
					}
					// The deletion runs on LZAsyncTask's pooled executor instead of the UI thread.
					// The result dialog appears from onPostExecute.
					new DelCacheFileAsyncTask().executeOnExecutor(LZAsyncTask.THREAD_POOL_EXECUTOR);
				}
	
				public void cancel() {
					
				}
			});
			
			break;
	
		case 1:	// 最近聊天记录	
			// The flag is raised before the recent chats are deleted, so code that reads it can
			// reload the message list.
			LZDataManager.isNeedRefreshMsgListView = true;
			chatRecentDB.deleteAllRecentModelWithTest();
			break;
	
		case 2:	// 所有聊天记录
			chatLogDB.deleteAllChatLogWithTest();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 删除所有的聊天记录
	 */
	private void deleteAllData() {
		LZDataManager.isNeedRefreshMsgListView = true;
		chatRecentDB.deleteAllRecentModelWithTest();
		chatLogDB.deleteAllChatLogWithTest();
	}
	
	/**
	 *	清除缓存线程任务
	 */
	private class DelCacheFileAsyncTask extends LZAsyncTask<Void, Void, Void> {
	
		@Override
		protected Void doInBackground(Void... params) {
			
			// The head-icon and site-icon directories are not deleted as whole directories. Each
			// is passed to delOldHeadioc together with the icon list read from its database.
			String headFilePath = FilePathUtil.getFileHeadIconDir(SetCleanDataCacheActivity.this);
			String menuSiteFilePaht = FilePathUtil.getFileSiteIconDic(SetCleanDataCacheActivity.this);
			
			// If any step throws, the rest of the steps are skipped. The exception is caught and
			// printed, so onPostExecute still runs.
			try {
				FileUtil.delFileByPath(FilePathUtil.getAppSoftDir(SetCleanDataCacheActivity.this));
				FileUtil.delFileByPath(FilePathUtil.getLogFilePath(SetCleanDataCacheActivity.this));
				FileUtil.delFileByPath(FilePathUtil.getFileScreenShotCacheDic(SetCleanDataCacheActivity.this));
				
				// Both database helpers are built here on the background thread, using the
				// application context.
				UserInfoDB userInfoDB =new UserInfoDB(getApplicationContext());
				FileUtil.delOldHeadioc(headFilePath,userInfoDB.getAllUserHeadIcon());
				
				MenuDB menuDB=new MenuDB(getApplicationContext());
				FileUtil.delOldHeadioc(menuSiteFilePaht,menuDB.getAllMenuIcon());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			if(cleanCacheDialog != null && cleanCacheDialog.isShowing()) {
				cleanCacheDialog.dismiss();
			}
			
			// The success message is shown after every run, including a run whose steps threw and
			// were caught.
			LZDialog.showRadioDialog(SetCleanDataCacheActivity.this, getString(R.string.public_dialog_title), 
					getString(R.string.public_dialog_file_delete_success), 
					getString(R.string.public_ok), 8, null);
		}
	}
	
}
