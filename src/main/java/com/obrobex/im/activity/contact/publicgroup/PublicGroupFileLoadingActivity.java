/*
 * Shows and drives the upload queue for one group's shared files that have not finished uploading.
 * On create it reads the group passed in the intent, loads that group's unfinished files from
 * PublicGroupFileDB into the list, and starts uploading the first file with status 0 on a
 * background executor. The upload runnable reports progress, success and failure only by posting
 * messages to mHandler, so list, database and view changes are applied on the main thread. Row
 * buttons and the long-press delete dialog post to the same handler to pause, resume, retry or
 * delete files. Each call to beginUploadFiles starts at most one upload, and
 * currentUploadingPublicGroupFile records which file that is.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.adapter.PublicGroupFileLoadingAdapter;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.db.PublicGroupFileDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferUploadProgressListener;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class PublicGroupFileLoadingActivity extends ActivitySupport implements View.OnClickListener{
	private static final String TAG = "PublicGroupFileLoadingActivity";
	private PublicGroupModel publicGroupModel;
	private PublicGroupFileDB publicGroupFileDB;
	/** 当前上传的文件 */
	private PublicGroupFileModel currentUploadingPublicGroupFile;
	private LZPullToRefreshListView pullToRefreshListView;
	private ListView publidgroup_file_loading_main_listview;
	private PublicGroupFileLoadingAdapter publicGroupFileLoadingAdapter;
	private LinearLayout publicgroup_file_upload_done;
	
	//上传文件标识
	public final int HANDLE_FILE_UPLOADING = 1;
	/**
	 * Codes 1 to 3 come from the upload runnable and 4 from the long-press delete dialog. Codes 5
	 * to 7 come from a row's button, chosen by that row's status of 0, 2 or 3.
	 */
	public final int HANDLE_FILE_UPLOADSUCCESS = 2;
	public final int HANDLE_FILE_UPLOADFAIL = 3;	
	public final int HANDLE_FILE_DELETE = 4;
	public final int HANDLE_FILE_BTN_UPLOADING = 5;
	public final int HANDLE_FILE_BTN_UPLOADFAIL = 6;
	public final int HANDLE_FILE_BTN_UPLOADPAUSE = 7;
	@SuppressWarnings("unused")
	private final int HANDLE_DEL_BUTTON_GONE = 8;
	
	/**
	 * Holds the group's files whose uploads are unfinished. After a success or a delete it is
	 * replaced by a fresh database query, and that new list is then handed to the adapter.
	 */
	private LinkedList<PublicGroupFileModel> noFinishPublicGroupFileModelList = new LinkedList<PublicGroupFileModel>();
	/**
	 * One runnable is reused for every upload: it is created lazily, and beginUploadFiles sets a
	 * new FileModel on it before each execute.
	 */
	private GroupFileLoadingAsyncTask fileLoadingAsyncTask;
	/**
	 * Set at the start of onDestroy so that mHandler drops any message that arrives afterwards,
	 * including results posted by an upload that is still running.
	 */
	private boolean activityDestroyed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicgroup_file_loading_view);
		ExitAppliation.getInstance().addActivity(this);
		//接收传递过来的群数据
		publicGroupModel = (PublicGroupModel) getIntent().getSerializableExtra("publicGroupModel");
		publicGroupFileDB = new PublicGroupFileDB(this.getApplicationContext());
		currentUploadingPublicGroupFile = null;
		
		initPublicGroupFileLoadingTitleView();
		
		initPublicGroupFileLoadingView();
		
		// Runs last because it scans the list that initPublicGroupFileLoadingView has just filled
		// from the database.
		beginUploadFiles();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		this.registerIQListener();
	}
	
	@Override
	protected void registerIQListener() {
		
	}
	
	
	
	/**
	 * 初始化标题布局信息
	 */
	private void initPublicGroupFileLoadingTitleView() {
		
		super.getNavAreaControl();
		nav_TitleView.setVisibility(View.VISIBLE);
		nav_titleText.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_titleText.setText(R.string.contact_chatinfo_publicgroup_files_loading_title);
		nav_text_left_btn.setText(R.string.contact_chatinfo_publicgroup_files);
		
		// The left text button ends the activity through onClick.
		nav_text_left_btn.setOnClickListener(this);
	}
	
	/**
	 * 初始化正在上传、等待上传的群文件布局信息
	 */

	private void initPublicGroupFileLoadingView() {
		publicgroup_file_upload_done = (LinearLayout) findViewById(R.id.publicgroup_file_upload_done);
		// 实例化自定义的pulltorefreshlistview对象
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.publicgroup_file_loading_listview);
		// 获取listview可用部分的实例
		publidgroup_file_loading_main_listview = pullToRefreshListView.getRefreshableView();
		// Needs the publicGroupModel extra, because the group id it supplies selects which files
		// are loaded.
		noFinishPublicGroupFileModelList = publicGroupFileDB.getNoUploadPublicGroupFiles(publicGroupModel.getGroupID());
		publicGroupFileLoadingAdapter = new PublicGroupFileLoadingAdapter(this, noFinishPublicGroupFileModelList);
		publidgroup_file_loading_main_listview.setAdapter(publicGroupFileLoadingAdapter);
		
		publidgroup_file_loading_main_listview.setOnItemLongClickListener(onItemLongClickListener);
		
		// Taps on a row's button become mHandler messages through GroupFileLoadItemClickListener.
		publicGroupFileLoadingAdapter.setPublicGroupFileLoadBtClickListener(new GroupFileLoadItemClickListener());
	}
	
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final PublicGroupFileModel publicGroupFileModel = (PublicGroupFileModel) publidgroup_file_loading_main_listview.getItemAtPosition(position);
			if(publicGroupFileModel != null){
				// Delete is offered only for rows whose status is not 0. Long-pressing a row that
				// is uploading is consumed without showing a dialog.
				if(publicGroupFileModel.getUploadStatus() != 0){
					LZDialog.showAlertDialog(PublicGroupFileLoadingActivity.this, 
							PublicGroupFileLoadingActivity.this.getString(R.string.contact_chatinfo_publicgroup_files_loading_title), new LZDialog.AlertDialogItemClickListener() {
								@Override
								public void onDialogDismiss() {}
								@Override
								public void confirm(String result) {
									// The confirmed delete is posted as HANDLE_FILE_DELETE rather
									// than done here, so the database and adapter changes run
									// inside the handler.
									Message msg = new Message();
									msg.getData().putString("fileid", publicGroupFileModel.getFileID());
									msg.what = HANDLE_FILE_DELETE;
									mHandler.sendMessage(msg);
								}
							});		
				}
			}
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};
	

	/**
	 * 开始上传群文件，上传列表中第一个状态为正在上传的群文件
	 */
	private void beginUploadFiles() {
		// Broadcasts before scanning, so receivers of the group file action are notified even when
		// nothing is left to upload.
		sendBroadCast();
		PublicGroupFileModel publicGroupFileModel = null;
		// Scans in list order and takes the earliest file with status 0, skipping failed (2) and
		// paused (3) files. For example, statuses [3, 2, 0, 0] pick index 2.
		for(int i = 0;i < noFinishPublicGroupFileModelList.size();i++){
			if(noFinishPublicGroupFileModelList.get(i).getUploadStatus() == 0){
				// 取第一个正在上传的群文件
				publicGroupFileModel = noFinishPublicGroupFileModelList.get(i);
				break;
			}
		}
		// When no file is found, nothing starts and currentUploadingPublicGroupFile keeps its
		// value.
		if(publicGroupFileModel != null){
			currentUploadingPublicGroupFile = publicGroupFileModel;
			FileModel fileModel = new FileModel(publicGroupFileModel.getFileID(), new File(publicGroupFileModel.getFilePathClient()));
			if(fileLoadingAsyncTask == null){
				fileLoadingAsyncTask = new GroupFileLoadingAsyncTask();
			}
			fileLoadingAsyncTask.setFileModel(fileModel);
			// Runs on LZAsyncTask's dual-thread executor, off the main thread.
			LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(fileLoadingAsyncTask);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		activityDestroyed = true;
		if(fileLoadingAsyncTask != null){
			removeFileUploadingAsyncTask(fileLoadingAsyncTask);
		}
		// Clears every queued message code this handler processes, so pending progress or results
		// never reach the destroyed screen.
		mHandler.removeMessages(HANDLE_FILE_UPLOADING);
		mHandler.removeMessages(HANDLE_FILE_UPLOADSUCCESS);
		mHandler.removeMessages(HANDLE_FILE_UPLOADFAIL);
		mHandler.removeMessages(HANDLE_FILE_DELETE);
		mHandler.removeMessages(HANDLE_FILE_BTN_UPLOADING);
		mHandler.removeMessages(HANDLE_FILE_BTN_UPLOADFAIL);
		mHandler.removeMessages(HANDLE_FILE_BTN_UPLOADPAUSE);
		super.onDestroy();
	}
	

	/**
	 * 移除上传文件的异步任务
	 * 
	 * @param fileLoadingAsyncTask
	 */
	private void removeFileUploadingAsyncTask(
			GroupFileLoadingAsyncTask fileLoadingAsyncTask) {
		if (fileLoadingAsyncTask != null) {
			mHandler.removeCallbacks(fileLoadingAsyncTask);
			L.d(TAG, "上传成功或失败，移除异步任务.....");
		}
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stops late messages from an upload that is still running from touching views or the
			// database after onDestroy.
			if (activityDestroyed) {
				return;
			}
			switch (msg.what) {
			case HANDLE_FILE_UPLOADING: // 更新文件上传的进度
				fileUpdateProgress(msg);				
				break;
			case HANDLE_FILE_UPLOADSUCCESS: // 更新界面文件上传成功
				fileUplodSuccess(msg);
				// The done area is shown after every success, even when more files remain in the
				// queue.
				publicgroup_file_upload_done.setVisibility(View.VISIBLE);
				break;
			case HANDLE_FILE_UPLOADFAIL: // 更新界面文件上传失败
				fileUplodFail(msg);
				break;
			case HANDLE_FILE_DELETE: // 删除当前群文件
				fileDelete(msg);
				break;	
			case HANDLE_FILE_BTN_UPLOADING: // 点击右边按钮，暂停上传
				fileBtnLoading(msg);
				break;	
			case HANDLE_FILE_BTN_UPLOADFAIL: // 点击右边按钮，恢复上传
				fileBtnFail(msg);
				break;	
			case HANDLE_FILE_BTN_UPLOADPAUSE: // 点击右边按钮，开始上传
				fileBtnPause(msg);
				break;	
			default:
				break;
			}
		}
	};
	
	/**
	 * 更新进度文件上传的进度
	 * @param msg
	 */
	private void fileUpdateProgress(Message msg) {
		String fileID = msg.getData().getString("fileid");
		int progress = msg.getData().getInt("progress");
		// Passing -1 leaves the row's stored status unchanged; the value returned is an adapter
		// index.
		int position = getPositionByFileID(fileID,-1);
		if(position != -1){
			// Converts the adapter index into an index among visible children. For example,
			// position 7 with first visible position 5 gives child 2. A row that is scrolled off
			// screen yields null and is only logged.
			View view = publidgroup_file_loading_main_listview.getChildAt(position - publidgroup_file_loading_main_listview.getFirstVisiblePosition());
			if(view != null){
				L.d(TAG, "已下载进度:" + progress);
				ProgressBar	progressBar = (ProgressBar) view.findViewById(R.id.publicgroup_file_progressbar);
				progressBar.setProgress(progress);
			}else{
				L.d(TAG, "未找到对应的View---position："+position);
			}
		}
	}
	
	/**
	 * 群文件上传成功，通知服务器并继续上传下一个群文件
	 * @param msg
	 */
	private void fileUplodSuccess(Message msg){
		String fileID = msg.getData().getString("fileid");	
		// 发送IQ消息通知服务器群共享的新增文件
		HashMap<String, Object> otherPara = new HashMap<String, Object>();
		// The IQ tells the server that the group has a new shared file, identified by group id and
		// file id.
		otherPara.put("groupid", publicGroupModel.getGroupID());
		otherPara.put("fileid", fileID);
		imService.sendLZIQToXmppServer(R.string.iq_lztype_lzpgsharefile,
				R.string.iq_lztype_lzpgsharefile_addsharefile,
				otherPara);
		//更新数据库对应的群文件状态为上传成功
		publicGroupFileDB.updatePublicGroupFileStatus(fileID, 1);
			
		//获取更新上传状态后的未上传群文件的集合
		noFinishPublicGroupFileModelList = publicGroupFileDB.getNoUploadPublicGroupFiles(publicGroupModel.getGroupID());
		//刷新列表数据
		publicGroupFileLoadingAdapter.setPublicGroupFileModels(noFinishPublicGroupFileModelList);
		//去除当前的群文件实体
		currentUploadingPublicGroupFile = null;
			
		// The next upload starts only after the list has been reloaded without the file now marked
		// 1. An OutOfMemoryError while starting it is logged, and no upload is running until a
		// retry or resume calls beginUploadFiles again.
		try {
			beginUploadFiles ();
		} catch (OutOfMemoryError e) {	
			L.d(TAG, "上传群文件出现内存溢出........");
		}
	}
	
	/**
	 * 群文件上传失败
	 * @param msg
	 */
	private void fileUplodFail(Message msg){
		String fileID = msg.getData().getString("fileid");	
		// Unlike success, the list is not reloaded here. Instead the row's adapter model and
		// button are set to status 2 before the database is updated and the queue moves on.
		changeRightButton(fileID,2);
		// 更新数据库对应的群文件状态为上传失败2
		publicGroupFileDB.updatePublicGroupFileStatus(fileID, 2);
		//去除当前的群文件实体
		currentUploadingPublicGroupFile = null;
		//继续上传列表里下一个状态为正在上传的群文件
		beginUploadFiles ();
	}
	
	/**
	 * 删除当前群文件
	 * @param msg
	 */
	private void fileDelete(Message msg){
		String fileID = msg.getData().getString("fileid");	
		// Deletes the database record and then rebuilds the list from the database instead of
		// removing the row in place. The broadcast lets receivers refresh too.
		publicGroupFileDB.deleteByFileID(fileID);
		//获取删除后的未上传群文件的集合
		noFinishPublicGroupFileModelList = publicGroupFileDB.getNoUploadPublicGroupFiles(publicGroupModel.getGroupID());
		publicGroupFileLoadingAdapter.setPublicGroupFileModels(noFinishPublicGroupFileModelList);
		sendBroadCast();
	}
	
	/**
	 * 点击按钮，暂停上传文件 
	 * @param msg
	 */
	private void fileBtnLoading(Message msg){
		// Steps run in this order: the id is handed to the shared file transfer as paused, the row
		// shows continue (3), the database records 3, and only then does the queue advance.
		String fileID = msg.getData().getString("fileid");	
		//添加暂停上传的群文件id
		LZFileTransferMain.getFileTransfer().addPauseUploadFile(fileID);
		//更改adapter对应的item按钮的状态
		changeRightButton(fileID,3);
		//更新数据库对应的群文件状态为上传暂停3
		publicGroupFileDB.updatePublicGroupFileStatus(fileID, 3);
		//判断当前上传的群文件是否是点击的群文件，是的话就上传其它群文件
		if(currentUploadingPublicGroupFile.getFileID().equals(fileID)){
			currentUploadingPublicGroupFile = null;
			beginUploadFiles ();
		}
	}
	
	/**
	 * 点击按钮，恢复上传
	 * @param msg
	 */
	private void fileBtnFail(Message msg){
		final String fileID = msg.getData().getString("fileid");	
		// The record is read from the database only to put the file name into the confirmation
		// message.
		final PublicGroupFileModel publicGroupFileModel = publicGroupFileDB.getPublicFileModel(fileID);
		LZDialog.showSelectDialog(PublicGroupFileLoadingActivity.this,
				getString(R.string.contact_chatinfo_publicgroup_files_recover_title), 
				publicGroupFileModel.getFileName() + getString(R.string.contact_chatinfo_publicgroup_files_recover_meg),
				getString(R.string.contact_chatinfo_publicgroup_files_recover_title), 
				getString(R.string.public_cancel),
				0, 
				new LZDialog.DialogClickListener() {
					@Override
					public void confirm() {
						// On confirm, the row and the database go back to 0. The file starts right
						// away only when no upload is current; otherwise it waits for a later
						// scan.
						changeRightButton(fileID,0);
						//更新数据库对应的群文件状态为上传正在上传0
						publicGroupFileDB.updatePublicGroupFileStatus(fileID, 0);
						//进行恢复上传
						if(currentUploadingPublicGroupFile == null){
							beginUploadFiles ();
						}
					}
					
					@Override
					public void cancel() {}
				});
	}
	
	/**
	 * 点击按钮，继续上传群文件
	 * @param msg
	 */
	private void fileBtnPause(Message msg){
		// Unlike a retry after failure, resuming a paused file needs no confirmation.
		String fileID = msg.getData().getString("fileid");	
		//更改adapter对应的item按钮的状态
		changeRightButton(fileID,0);
		//更新数据库对应的群文件状态为上传正在上传0
		publicGroupFileDB.updatePublicGroupFileStatus(fileID, 0);
		//恢复上传
		if(currentUploadingPublicGroupFile == null){
			beginUploadFiles ();
		}
	}
	
	
	/**
	 * 通过fileID获取群文件项对应的position
	 * @param fileID
	 * @param uploadStatus 
	 * @return
	 */
	private int  getPositionByFileID(String fileID, int uploadStatus){
		// Searches from the end and returns the adapter index of the matching id, or -1. Any
		// status other than -1 is also written into the matching model, which keeps the adapter's
		// status in step with the button being redrawn.
		int position = -1;
		LinkedList<PublicGroupFileModel> publicGroupFileModels = publicGroupFileLoadingAdapter.getPublicGroupFileModels();	
		for ( int i = publicGroupFileLoadingAdapter.getCount()-1; i >= 0; i--) {			
			if (publicGroupFileModels.get(i).getFileID().equals(fileID)) {
				position = i;
				// 设置item的上传状态,-1表示不修改
				if(uploadStatus != -1){
					publicGroupFileModels.get(i).setUploadStatus(uploadStatus);
				}
				break;
			}
		}
		return position;
	}

	
	/**
	 * 改变按钮的状态
	 * @param fileID
	 * @param uploadStatus
	 */
	private void changeRightButton(String fileID, int uploadStatus){
		// The model's status is updated even when the row is not visible; only the button redraw
		// is skipped in that case.
		int position = getPositionByFileID(fileID,uploadStatus);
		if(position != -1){
			View view = publidgroup_file_loading_main_listview.getChildAt(position - publidgroup_file_loading_main_listview.getFirstVisiblePosition());
			if(view != null){
				Button publicgroup_file_loading_operate_btn = (Button) view.findViewById(R.id.publicgroup_file_loading_operate_btn);
				publicgroup_file_loading_operate_btn.setVisibility(View.VISIBLE);
				// Status 0 shows the pause text, status 2 shows the fail image with no text and a
				// 10dp right margin, and status 3 shows the continue text. Any other status leaves
				// the now-visible button as it was.
				switch (uploadStatus) {
				case 0:
					publicgroup_file_loading_operate_btn.setText(R.string.contact_chatinfo_publicgroup_files_loading_pause);
					Drawable dLoading = getResources().getDrawable(
							R.drawable.download_bt_bj);
					publicgroup_file_loading_operate_btn.setBackgroundDrawable(dLoading);
					LinearLayout.LayoutParams marginLoading = 
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
															  LinearLayout.LayoutParams.WRAP_CONTENT);
					marginLoading.gravity = Gravity.CENTER_VERTICAL;
					marginLoading.setMargins(0, 0, 0, 0);
					publicgroup_file_loading_operate_btn.setLayoutParams(marginLoading);
					break;
				case 2:
					publicgroup_file_loading_operate_btn.setText("");
					Drawable dLoadFail = getResources().getDrawable(
							R.drawable.chat_send_fail);
					publicgroup_file_loading_operate_btn.setBackgroundDrawable(dLoadFail);
					LinearLayout.LayoutParams marginFail = 
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
															  LinearLayout.LayoutParams.WRAP_CONTENT);
					marginFail.gravity = Gravity.CENTER_VERTICAL;
					marginFail.setMargins(0, 0, LZPixelUtil.dp2px(10.0F), 0);
					publicgroup_file_loading_operate_btn.setLayoutParams(marginFail);
					break;
				case 3:
					publicgroup_file_loading_operate_btn.setText(R.string.contact_chatinfo_publicgroup_files_loading_continue);
					Drawable dPause = getResources().getDrawable(
							R.drawable.download_bt_bj);
					publicgroup_file_loading_operate_btn.setBackgroundDrawable(dPause);
					LinearLayout.LayoutParams marginPause = 
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
															  LinearLayout.LayoutParams.WRAP_CONTENT);
					marginPause.gravity = Gravity.CENTER_VERTICAL;
					marginPause.setMargins(0, 0, 0, 0);
					publicgroup_file_loading_operate_btn.setLayoutParams(marginPause);
					break;
				default:
					break;
				}
			}else{
				L.d(TAG, "未找到对应的View---position："+position);
			}
		}
	}
	
	/**
	 * 上传群文件异步任务
	 */
	
	public class GroupFileLoadingAsyncTask implements Runnable {
		/**
		 * Set before each execute and read once at the start of run.
		 */
		private FileModel mFileModel;
		
		public void setFileModel(FileModel fileModel) {
			this.mFileModel = fileModel;
		}
		
		@Override
		public void run() {
			// Copied at the start so that a later setFileModel for the next file cannot change
			// which id this run reports in its failure path.
			final FileModel uploadFileModel = mFileModel;
			try {
				ILZFileTransfer fileTransfer = LZFileTransferMain
						.getFileTransfer();
				fileTransfer.Init();
				// Uploads into the server directory for group shared files, reporting through the
				// step names handled below.
				fileTransfer.uploadFile(uploadFileModel, FileUtil
						.getCurretnServerPGShareFileDirectroy(),
						new ILZFileTransferUploadProgressListener() {

							@Override
							public void onUploadProgress(String currentStep,
									long uploadProcess, FileModel fileModel) {
								// Each step name is matched exactly; a step that matches none of
								// them is ignored. Every outcome is posted to mHandler as a
								// message, so the main thread applies it.
								if (currentStep.equals("ftp文件上传成功")) {
									Message msg = new Message();
									msg.getData().putString("fileid",
											fileModel.getFileID());
									msg.what = HANDLE_FILE_UPLOADSUCCESS;
									mHandler.sendMessage(msg);
								} else if (currentStep.equals("ftp文件正在上传")) {
									Message msg = new Message();
									msg.getData().putString("fileid",
											fileModel.getFileID());
									L.d(TAG, "文件上传进度：" + uploadProcess);
									msg.getData().putInt("progress",
											(int) uploadProcess);
									msg.what = HANDLE_FILE_UPLOADING;
									mHandler.sendMessage(msg);
								} else if (currentStep.equals("ftp连接失败")
										|| currentStep.equals("ftp文件上传失败")) {
									L.d(TAG, "上传文件失败");
									Message msg = new Message();
									msg.getData().putString("fileid",
											fileModel.getFileID());
									msg.what = HANDLE_FILE_UPLOADFAIL;
									mHandler.sendMessage(msg);
								}
							}
						});
			} catch (IOException e) {
				// An IOException thrown by Init or uploadFile follows the same failure path as a
				// failure step, using the copied file id.
				L.d(TAG, "上传文件失败");
				Message msg = new Message();
				msg.getData().putString("fileid",uploadFileModel.getFileID());
				msg.what = HANDLE_FILE_UPLOADFAIL;
				mHandler.sendMessage(msg);
			}
			
		}
	}
	private class GroupFileLoadItemClickListener implements PublicGroupFileLoadingAdapter.PublicGroupFileLoadBtClickListener {
		@Override
		public void onGroupFileLoadItemBtClick(PublicGroupFileModel publicGroupFileModel, int position) {
			Message msg = new Message();
			msg.getData().putString("fileid", publicGroupFileModel.getFileID());			
			// Maps the row's current status to an action code: 0 pauses, 2 asks to retry, and 3
			// resumes.
			switch (publicGroupFileModel.getUploadStatus()) {
			case 0:
				msg.what = HANDLE_FILE_BTN_UPLOADING;	
				break;
			case 2:
				msg.what = HANDLE_FILE_BTN_UPLOADFAIL;	
				break;
			case 3:
				msg.what = HANDLE_FILE_BTN_UPLOADPAUSE;	
				break;
			default:
				break;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 发送群文件广播
	 */
	private void sendBroadCast(){
		// The broadcast action name is read from string resources, so receivers must register for
		// that same resource value.
		String publicGroupFileAction = getString(R.string.action_publicgroup_file);
		Intent intent = new Intent();
		intent.setAction(publicGroupFileAction);
		this.sendBroadcast(intent);
	}	
	
}
