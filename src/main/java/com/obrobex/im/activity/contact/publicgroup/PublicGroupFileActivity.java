/*
 * Shows the shared files of one public group, taken from the group model in the launching intent,
 * and lets the user sort them, download or open them, delete their own files and pick new files to
 * upload. The list is always read from the local PublicGroupFileDB for the current group and sort
 * key. Server replies, a broadcast and pull-to-refresh mostly just cause such a reload; a
 * confirmed delete instead removes the row in memory. Downloads run on LZAsyncTask's executor and
 * report back through mHandler, which updates the database, the row's button and its progress bar
 * on the UI thread. Each row carries an integer download status: 1 opens the file, 4 offers pause,
 * 3 offers continue, 2 shows a failure icon, and tapping a row in status 0, 2 or 3 starts a
 * download. The ListView has one header row holding the sort buttons, so list positions are one
 * greater than indexes into the adapter's model list.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.control.choosefile.ChooseFileActivity;
import com.obrobex.im.activity.control.choosefile.ChoosePhotoActivity;
import com.obrobex.im.activity.control.choosefile.ChooseVideoActivity;
import com.obrobex.im.adapter.PublicGroupFileAdapter;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.db.PublicGroupFileDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForPublicGroupFileAbstract;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferDownloadProgressListener;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import loadimage.ImageLoader;

/**
 * 群文件
 * 
 */
public class PublicGroupFileActivity extends ActivitySupport implements View.OnClickListener {

	private static final String TAG = "PublicGroupFileActivity";
	/**
	 * 按时间过滤,该作为参数调用数据库函数
	 */
	public static String SHOWTYPE_ORDERBY_TIME = "Time";
	/**
	 * 按类型过滤,该作为参数调用数据库函数
	 */
	public static String SHOWTYPE_ORDERBY_FILETYPE = "FileType";
	/**
	 * 按提交人过滤,该作为参数调用数据库函数
	 */
	public static String SHOWTYPE_ORDERBY_OWNER = "Owner";

	/**
	 * 群文件列表空时，显示该图表
	 */
	private LinearLayout publicgroup_file_nofile;

	/**
	 *  提交文件 popuwindow
	 */
	private PopupWindow commitPopupWindow;

	/**
	 * 提交文件弹出框的内容View
	 */
	private View popupView;

	/**
	 * select file
	 */
	private RelativeLayout select_file;
	/**
	 * select picture
	 */
	private RelativeLayout select_picture;
	/**
	 * select video
	 */
	private RelativeLayout select_video;

	/**
	 * 群文件列表中的头部，含分类按钮
	 */
	private LinearLayout groupFileBtnView;

	/**
	 * 按时间排序按钮
	 */
	private Button btnByTime;
	/**
	 * 按文件类型排序按钮
	 */
	private Button btnByType;
	/**
	 * 按提交人排序按钮
	 */
	private Button btnByOwner;

	/**
	 * 群组模型实例
	 */
	private PublicGroupModel publicGroupModel;
	/**
	 * 群文件访问实例
	 */
	private PublicGroupFileDB publicGroupFileDB;
	/**
	 * 群文件列表
	 */
	private ListView publicGroupFileListView;
	/**
	 * 列表适配器
	 */
	private PublicGroupFileAdapter publicGroupFileAdapter;

	/**
	 * 群文件下拉刷新控件
	 */
	private LZPullToRefreshListView pullToRefreshListView;
	/**
	 * Handle 收到群文件信息
	 */
	private final int HANDLE_RECEIVE_INFO = 1;
	/**
	 * Handle 下载中
	 */
	private final int HANDLE_DOWNLOADING = 2;
	/**
	 * Handle 下载成功
	 */
	private final int HANDLE_DOWNSUCCESS = 3;
	/**
	 * Handle 下载失败
	 */
	private final int HANDLE_DOWNFAIL = 4;
	/**
	 * Handle 下载暂停
	 */
	private final int HANDLE_DOWNPAUSE = 5;
	/**
	 * Handle 删除群文件成功
	 */
	private final int HANDLE_REMOVE_GROUPFILE_SUCCESS = 7;
	/**
	 * Handle 删除群文件
	 */
	private final int HANDLE_DELETE_GROUPFILE = 8;
	/**
	 * Handle 收到群文件广播
	 */
	private final int HANDLE_RECEIVE_GROUPFILE_BROADCAST = 9;
	/**
	 * Handle 取消文件删除的删除按钮
	 */
	private final int HANDLE_DEL_BUTTON_GONE = 11;

	/**
	 * 群文件队列
	 */
	private LinkedList<PublicGroupFileModel> publicGroupFileModelList = new LinkedList<PublicGroupFileModel>();
	/**
	 * 当前显示的排序方式
	 */
	private String currentShowType = "";
	
	/**
	 * 文件状态接收器
	 */
	private PublicGroupFileReceiver publivGroupFileReceiver = null;

	/**
	 * 群文件下拉刷新标记:true：开始进行刷新，false：未刷新
	 */
	private boolean isPullToRefresh = false;

	/** 
	 * ActivityForResult RequestCode:选择文件
	 */
	public static final int PUBLICGROUPFILEACTIVITY_CHOOSEFILE = 1;
	/** 
	 * ActivityForResult RequestCode:选择图片
	 */
	public static final int PUBLICGROUPFILEACTIVITY_CHOOSEPICTURE = 2;
	/** 
	 * ActivityForResult RequestCode:选择视频
	 */
	public static final int PUBLICGROUPFILEACTIVITY_CHOOSEVIDEO = 3;

	/**
	 * 待删除的文件索引，由删除文件动作中恢复现场
	 */
	private int delGroupFilePosition;

	/**
	 * Created in a field initializer, so it runs every message on the looper of the thread that
	 * builds the activity, the UI thread. Download callbacks from the executor, IQ callbacks and
	 * the receiver task all post here instead of touching views themselves. Each download message
	 * carries the file ID under "fileid" in its data Bundle.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Reloads the list from the database for the current sort key.
			case HANDLE_RECEIVE_INFO:
				refreshFileListViewThread();
				break;
			case HANDLE_DOWNLOADING:
				dowloading(msg);
				break;
			case HANDLE_DOWNSUCCESS:

				// Status and local path are stored and the visible row is redrawn first.
				// notifyDataSetChanged then rebinds all rows, so rows that were scrolled off
				// screen show the new state when they come back.
				fileUplodSuccess(msg);
				publicGroupFileAdapter.notifyDataSetChanged();
				break;
			case HANDLE_DOWNFAIL:
				fileUplodFail(msg);
				break;
			case HANDLE_DOWNPAUSE:
				fileDownPause(msg);
				break;
			case HANDLE_REMOVE_GROUPFILE_SUCCESS:
				L.d(TAG, "删除的文件对应的索引为:" + delGroupFilePosition);
				// delGroupFilePosition is the ListView position recorded when the delete was
				// requested, and it counts the sort-button header, so one is subtracted to get the
				// model index. Example: the first file row sits at list position 1, so index 0 is
				// removed. The value is the one stored by the latest HANDLE_DELETE_GROUPFILE
				// message.
				publicGroupFileModelList.remove(delGroupFilePosition - 1);
				publicGroupFileAdapter.setPublicGroupFileModels(publicGroupFileModelList);
				break;
			case HANDLE_DELETE_GROUPFILE:
				// Built by the long-press handler after the connection check. It holds the row's
				// model under "publicGroupFileModel" and its ListView position under
				// "delPosition".
				HashMap<String, Object> msgData = (HashMap<String, Object>) msg.obj;
				PublicGroupFileModel publicGroupFileModel = (PublicGroupFileModel) msgData
						.get("publicGroupFileModel");
				// Kept in a field because the server's answer arrives later through
				// receiverIQForRemoveShareFile, which carries only a boolean and no file or
				// position.
				delGroupFilePosition = (Integer) msgData.get("delPosition");
				HashMap<String, Object> otherPara = new HashMap<String, Object>();
				otherPara.put("groupid", publicGroupModel.getGroupID());
				otherPara.put("fileid", publicGroupFileModel.getFileID());
				// Asks the server to remove the file from the group. Nothing changes locally until
				// the success callback posts HANDLE_REMOVE_GROUPFILE_SUCCESS.
				imService.sendLZIQToXmppServer(R.string.iq_lztype_lzpgsharefile,
						R.string.iq_lztype_lzpgsharefile_removesharefile, otherPara);
				L.d(TAG, "执行群文件删除操作，向服务器发送IQ....");
				break;
			case HANDLE_RECEIVE_GROUPFILE_BROADCAST:
				// Swaps in the list that PublicGroupFileReceiverRunnable loaded off the UI thread.
				// Unlike the other reload paths, this one leaves the visibility of the empty-list
				// placeholder as it is.
				publicGroupFileModelList = (LinkedList<PublicGroupFileModel>) msg.obj;
				publicGroupFileAdapter.setPublicGroupFileModels(publicGroupFileModelList);

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 下载时更新进度条
	 * 
	 * @param msg
	 */
	private void dowloading(Message msg) {
		// Called on the UI thread for each progress callback. The progress value goes straight to
		// a bar whose maximum is 100, so it is treated as a percentage.
		String fileID = msg.getData().getString("fileid");
		int progress = msg.getData().getInt("progress");
		// Passing -1 searches only and leaves the model's status unchanged.
		int position = getPositionByFileID(fileID, -1);
		// Adds one for the header row and subtracts the first visible position, because getChildAt
		// counts only the rows currently on screen. Example: model index 5 with first visible
		// position 3 gives child 3. A row scrolled off screen yields null, so the update is
		// skipped and the adapter rebuilds the row later from its model.
		View view = publicGroupFileListView.getChildAt(position + 1 - publicGroupFileListView.getFirstVisiblePosition());
		if (position != -1 && view != null) {
			L.d(TAG, "已下载进度:" + progress);
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.publicgroup_progressbar);
			// The bar starts hidden; the first update after it was hidden shows it and sets the
			// maximum of 100.
			if (progressBar.getVisibility() == View.GONE) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
			}
			progressBar.setProgress(progress);
		} else {
			L.d(TAG, "未找到对应的View---position：" + position);
		}
	}

	/**
	 * 下载成功后调用
	 * 
	 * @param msg
	 */
	private void fileUplodSuccess(Message msg) {
		// The listener builds this local path from the receive directory and the unique disk name.
		String fileID = msg.getData().getString("fileid");
		String filePathClient = msg.getData().getString("filepathclient");
		HashMap<String, Object> otherPara = new HashMap<String, Object>();
		otherPara.put("fileid", fileID);
		// Tells the server that this file was downloaded, identified by its file ID only.
		imService.sendLZIQToXmppServer(R.string.iq_lztype_lzpgsharefile,
				R.string.iq_lztype_lzpgsharefile_adddlfilerecord, otherPara);
		// Stores status 1 and the local path, so a later reload from the database shows the row as
		// openable.
		publicGroupFileDB.downPublicGroupFileStatus(fileID, 1);
		publicGroupFileDB.updateFilePathClient(fileID, filePathClient);

		// Sets status 1 on the in-memory model and switches the visible row's button to the open
		// label. It returns the model index, or -1 when the file is not found.
		int position = changeRightButton(fileID, 1);

		// The model's path must be set as well, because tapping a status-1 row opens
		// getFilePathClient from the model, not from the database.
		if (position != -1) {
			publicGroupFileAdapter.getPublicGroupFileModels().get(position)
					.setFilePathClient(filePathClient);
		}
		hideProgressBar(fileID);

	}

	/**
	 * 下载失败后调用
	 * 
	 * @param msg
	 */
	private void fileUplodFail(Message msg) {
		String fileID = msg.getData().getString("fileid");
		// Status 2 is stored and shown as a failure icon. Tapping such a row later asks for
		// confirmation before the download is retried.
		publicGroupFileDB.downPublicGroupFileStatus(fileID, 2);
		changeRightButton(fileID, 2);
		hideProgressBar(fileID);
	}

	/**
	 * 下载暂停
	 * 
	 * @param msg
	 */
	private void fileDownPause(Message msg) {
		String fileID = msg.getData().getString("fileid");
		// Status 3 is stored and the button becomes the continue action; tapping it runs
		// beginDownLoadFile again.
		publicGroupFileDB.downPublicGroupFileStatus(fileID, 3);
		changeRightButton(fileID, 3);
		hideProgressBar(fileID);
		// This call is the only one here that tells the file transfer layer about the pause; the
		// lines above update the database and the row.
		LZFileTransferMain.getFileTransfer().addPauseDownFile(fileID);
	}

	/**
	 * 修改View中的button文字内容和box
	 * 
	 * @param fileID
	 * @param downloadStatus
	 * @return 修改的下标
	 */
	private int changeRightButton(String fileID, int downloadStatus) {
		// Also writes the new status into the matching adapter model, so the change is kept even
		// when the row is off screen and its button is not touched.
		int position = getPositionByFileID(fileID, downloadStatus);
		if (position != -1) {
			// Maps the model index to an on-screen child the same way as dowloading: add one for
			// the header, subtract the first visible position.
			View view = publicGroupFileListView.getChildAt(position + 1
					- publicGroupFileListView.getFirstVisiblePosition());
			if (view != null) {
				TextView fileName = (TextView) view.findViewById(R.id.publicgroup_file_name);
				L.d(TAG, "文件名称---" + fileName.getText());
				Button publicgroup_operate_btn = (Button) view.findViewById(R.id.publicgroup_operate_btn);
				// Each handled status makes the button visible, even if the row layout had hidden
				// it.
				publicgroup_operate_btn.setVisibility(View.VISIBLE);

				switch (downloadStatus) {
				// Failure shows the icon only, with no text and with 10dp side margins converted
				// to pixels.
				case 2:
					publicgroup_operate_btn.setText("");

					Drawable dLoadFail = getResources().getDrawable(R.drawable.chat_send_fail);
					publicgroup_operate_btn.setBackgroundDrawable(dLoadFail);

					LinearLayout.LayoutParams marginFail = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					marginFail.gravity = Gravity.CENTER_VERTICAL;
					marginFail.setMargins(LZPixelUtil.dp2px(10.0F), 0, LZPixelUtil.dp2px(10.0F), 0);
					publicgroup_operate_btn.setLayoutParams(marginFail);
					break;
				// Paused shows the continue label on the normal button background. Margins are
				// reset to zero in case the failure branch had set them on this reused row.
				case 3:
					publicgroup_operate_btn.setText(R.string.contact_chatinfo_publicgroup_files_loading_continue);
					Drawable dContinue = getResources().getDrawable(R.drawable.download_bt_bj);
					publicgroup_operate_btn.setBackgroundDrawable(dContinue);

					LinearLayout.LayoutParams marginContinue = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					marginContinue.gravity = Gravity.CENTER_VERTICAL;
					marginContinue.setMargins(0, 0, 0, 0);
					publicgroup_operate_btn.setLayoutParams(marginContinue);
					break;
				// Downloading shows the pause label; tapping a row in status 4 posts
				// HANDLE_DOWNPAUSE.
				case 4:
					publicgroup_operate_btn.setText(R.string.contact_chatinfo_publicgroup_files_loading_pause); // 暂停
					Drawable dPause = getResources().getDrawable(R.drawable.download_bt_bj);
					publicgroup_operate_btn.setBackgroundDrawable(dPause);

					LinearLayout.LayoutParams marginPause = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					marginPause.gravity = Gravity.CENTER_VERTICAL;
					marginPause.setMargins(0, 0, 0, 0);
					publicgroup_operate_btn.setLayoutParams(marginPause);
					break;
				// Done shows the open label; tapping a row in status 1 opens the local file.
				case 1:
					publicgroup_operate_btn.setText(R.string.contact_chatinfo_publicgroup_files_open); // 打开
					Drawable dLoadSuccess = getResources().getDrawable(R.drawable.download_bt_bj);
					publicgroup_operate_btn.setBackgroundDrawable(dLoadSuccess);

					LinearLayout.LayoutParams marginSuccess = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					marginSuccess.gravity = Gravity.CENTER_VERTICAL;
					marginSuccess.setMargins(0, 0, 0, 0);
					publicgroup_operate_btn.setLayoutParams(marginSuccess);

					break;
				default:
					break;
				}
			} else {
				L.d(TAG, "未找到对应的View---position：" + position);
			}
		}
		// Returns the model index even when the row view was not found, so callers can still
		// update the model.
		return position;
	}

	/**
	 * 通过FileID获取群文件的Position，失败还回-1
	 * 
	 * @param fileID
	 * @param downloadStatus
	 * @return 成功还回position,失败返回-1
	 */
	private int getPositionByFileID(String fileID, int downloadStatus) {
		int position = -1;
		LinkedList<PublicGroupFileModel> publicGroupFileModels = publicGroupFileAdapter
				.getPublicGroupFileModels();
		int count = publicGroupFileAdapter.getCount();
		// Scans from the last model to the first and stops at the first match, so with duplicate
		// IDs the match nearest the end wins. Example: with models A, B and C, searching for B
		// returns 1. Any status other than -1 is also stored on the matched model.
		for (int i = count - 1; i >= 0; i--) {
			String fileId2 = publicGroupFileModels.get(i).getFileID();
			// equals is called on the model's ID, so a null fileID argument never matches.
			if (fileId2.equals(fileID)) {
				position = i;
				if (downloadStatus != -1)
					publicGroupFileModels.get(i).setDownLoadStatus(downloadStatus);
				break;
			}
		}
		return position;
	}

	/**
	 * 文件下载成功或失败时，停止显示进度条
	 * 
	 * @param fileID
	 *            需要停止显示进度条
	 */
	private void hideProgressBar(String fileID) {
		// Looks up the row without changing its status; nothing happens when the file is no longer
		// in the adapter.
		int position = getPositionByFileID(fileID, -1);
		if (position != -1) {
			View view = publicGroupFileListView.getChildAt(position + 1
					- publicGroupFileListView.getFirstVisiblePosition());
			if (view != null) {
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.publicgroup_progressbar);
				// Resets the bar to zero before hiding it. dowloading and beginDownLoadFile then
				// find it GONE and show it from an empty state next time.
				progressBar.setMax(100);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
			} else {
				L.d(TAG, "未找到对应的View---position：" + position);
			}
		}
	}

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicgroup_file_main);

		// Registers the activity with the app-wide ExitAppliation list.
		ExitAppliation.getInstance().addActivity(this);
		// Clears LZAsyncTask's shared BLOCKING_QUEUE before this screen queues its own work; the
		// picture picker path clears it again.
		LZAsyncTask.BLOCKING_QUEUE.clear();

		// Every later query and IQ uses this model's group ID, so the launching intent must carry
		// it under "publicGroupModel".
		publicGroupModel = (PublicGroupModel) getIntent().getSerializableExtra("publicGroupModel");
		publicGroupFileDB = new PublicGroupFileDB(this);

		// Order matters here. The title setup inflates popupView, which initChooseFilePopupView
		// wraps in the popup, and it counts pending uploads through publicGroupFileDB, which must
		// already exist. The list setup then loads the first rows from the database.
		initPublicGroupFileTitleView();
		initChooseFilePopupView();
		initPublicGroupFileView();

		publivGroupFileReceiver = new PublicGroupFileReceiver();
		IntentFilter filter = new IntentFilter(getString(R.string.action_publicgroup_file));
		// Priority 1000 puts this receiver early when the broadcast is delivered in order. The
		// receiver is unregistered in onDestroy.
		filter.setPriority(1000);
		registerReceiver(publivGroupFileReceiver, filter);
	}

	/**
	 * 监听activity中特殊按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Dismisses the upload popup when Back arrives while the activity is already finishing.
		// The key is then passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isFinishing()) {
			popupWindowDismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and drops any handler messages still queued, so none of them
		// runs against the views of a destroyed activity.
		unregisterReceiver(publivGroupFileReceiver);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/***
	 * 程序结束
	 */
	protected void onDestory() {
		publicGroupFileAdapter.cleanAdapterData();
		unregisterReceiver(publivGroupFileReceiver);
		publicGroupFileModelList.clear();
		publicGroupFileModelList = null;

		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		super.onDestroy();
	}

	/**
	 * Activity进入前台时
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Scrolls the header's content back to its origin each time the screen returns.
		groupFileBtnView.scrollTo(0, 0);

		// Only shows the list here; hiding it for an empty list is left to the reload methods.
		if (publicGroupFileModelList.size() > 0) {
			publicgroup_file_nofile.setVisibility(View.GONE);
			pullToRefreshListView.setVisibility(View.VISIBLE);
		}
		// Reinstalls the group-file IQ callbacks on every resume. This replaces whatever listener
		// the shared ImService.imSmack field held, so a listener set by another screen in between
		// is overridden when this one comes back.
		registerIQListener();
	}

	/**
	 * 注册群文件IQ监听
	 */
	@Override
	protected void registerIQListener() {
		// The listener is a single field on the static imSmack, so only the most recently
		// registered screen receives these callbacks.
		ImService.imSmack.iIQForPublicGroupFileInterface = new IIQForPublicGroupFileAbstract() {

			/**
			 * IQ处理收到群文件列表
			 * @param groupid 群组ID
			 */
			@Override
			public void receiverIQForGetPGShareFiles(String groupid) {
				L.d(TAG, "收到群文件数据");
				// Replies for other groups are ignored.
				if (groupid.equals(publicGroupModel.getGroupID())) {

					// During a pull-down, the reload must also close the refresh header, and only
					// beginRefreshListView does that; it also clears isPullToRefresh.
					if (isPullToRefresh) {
						// Clears the inherited isGettingOnLineUser flag before finishing the pull
						// refresh.
						isGettingOnLineUser = false;
						beginRefreshListView();
					} else {
						refreshFileListViewThread();
					}

				}
			}

			/**
			 * IQ处理删除群文件成功
			 */
			@Override
			public void receiverIQForRemoveShareFile(boolean removeSharefilesResult) {
				// Only a successful removal changes the list. On false the row stays and nothing
				// is shown.
				if (removeSharefilesResult) {
					L.d(TAG, "移除群文件信息");
					// The removal itself happens in the handler, which reads the index saved by
					// HANDLE_DELETE_GROUPFILE.
					Message msg = new Message();
					msg.what = HANDLE_REMOVE_GROUPFILE_SUCCESS;
					mHandler.sendMessage(msg);
				}
			}
		};
	}

	/**
	 * 初始化titleView
	 */
	private void initPublicGroupFileTitleView() {
		// popupView is inflated here rather than in initChooseFilePopupView, so this method has to
		// run first.
		popupView = View.inflate(this, R.layout.publicgroup_file_popup_view, null);
		// Looks up the inherited nav_* views that the calls below use.
		super.getNavAreaControl();
		nav_TitleView.setVisibility(View.VISIBLE);
		nav_titleText.setVisibility(View.VISIBLE);
		nav_add_button.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);

		nav_titleText.setText(R.string.contact_chatinfo_publicgroup_files);
		// The right button opens the upload-choice popup, and the left one, labelled with the
		// group info string, closes this screen; both go through onClick.
		nav_add_button.setText(R.string.contact_chatinfo_publicgroup_files_commit);
		nav_text_left_btn.setText(R.string.contact_chatinfo_publicgroup_infos);

		nav_add_button.setOnClickListener(this);
		nav_text_left_btn.setOnClickListener(this);
		// The file icon opens PublicGroupFileLoadingActivity for this group.
		nav_publicgroup_file_icon.setOnClickListener(this);

		// Shows the pending-upload badge right away; the broadcast receiver refreshes it later.
		setUploadingCount();
	}

	/**
	 * 初始化群文件列表
	 */
	private void initPublicGroupFileView() {
		publicgroup_file_nofile = (LinearLayout) findViewById(R.id.publicgroup_file_nofile);
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.publicgroup_file_main_listview);
		// The pull-to-refresh control wraps the real ListView. The header, adapter and listeners
		// go on that inner view.
		publicGroupFileListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setPullRefreshEnabled(true);
		groupFileBtnView = (LinearLayout) View.inflate(this, R.layout.publicgroup_file_header, null);
		// The header takes list position 0. This is why every conversion between position and
		// index in this class adds or subtracts one.
		publicGroupFileListView.addHeaderView(groupFileBtnView);

		btnByTime = (Button) groupFileBtnView.findViewById(R.id.publicgroupfile_btn_bytime);
		btnByType = (Button) groupFileBtnView.findViewById(R.id.publicgroupfile_btn_bytype);
		btnByOwner = (Button) groupFileBtnView.findViewById(R.id.publicgroupfile_btn_bycommit);

		btnByTime.setOnClickListener(this);
		btnByType.setOnClickListener(this);
		btnByOwner.setOnClickListener(this);

		// Starts in time order, matching the sort key given to the adapter and to currentShowType
		// below.
		setHeaderButtonSelected(btnByTime);

		publicGroupFileListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses only during a fling and resumes on touch scroll or when
				// scrolling stops. When scrolling stops, the adapter also redraws so that rows
				// skipped during the fling load their images.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().setPauseWork(false);
					if (publicGroupFileAdapter != null)
						publicGroupFileAdapter.notifyDataSetChanged();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader.getInstance().setPauseWork(false);
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					ImageLoader.getInstance().setPauseWork(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// The adapter starts with the still-empty field list. Reloads later replace that field
		// with new list instances, so each reload must also call setPublicGroupFileModels. Row
		// buttons report their clicks through GroupFileBtClickListener, and a long press starts
		// the delete flow.
		publicGroupFileAdapter = new PublicGroupFileAdapter(publicGroupFileModelList,
				PublicGroupFileActivity.SHOWTYPE_ORDERBY_TIME);
		publicGroupFileListView.setAdapter(publicGroupFileAdapter);
		// 注册内容listview点击事件
		publicGroupFileAdapter.setPublicGroupFileBtClickListener(new GroupFileBtClickListener());

		// 注册长按事件
		publicGroupFileListView.setOnItemLongClickListener(onItemLongClickListener);

		currentShowType = PublicGroupFileActivity.SHOWTYPE_ORDERBY_TIME;
		// Fills the list from the database straight away, before any server reply arrives.
		beginRefreshListView();

		// The refresh listener is attached only after the first load.
		initPullRefreshView();
	}

	/**
	 * 群文件列表点击事件
	 */
	private class GroupFileBtClickListener implements PublicGroupFileAdapter.PublicGroupFileBtClickListener {

		@Override
		public void onGroupFileItemBtClick(final View v, final PublicGroupFileModel publicGroupFileModel, int position) {

			// Status 1 means the file is local, so the stored client path is opened.
			if (publicGroupFileModel.getDownLoadStatus() == 1) {
				FileUtil.openFile(PublicGroupFileActivity.this, publicGroupFileModel.getFilePathClient());
			} else if ((publicGroupFileModel.getDownLoadStatus() == 0)
					|| (publicGroupFileModel.getDownLoadStatus() == 3)
					|| (publicGroupFileModel.getDownLoadStatus() == 2)) {

				// After a failure, the user confirms before the download is retried; cancel does
				// nothing.
				if (publicGroupFileModel.getDownLoadStatus() == 2) {// 下载失败弹出框进行提示

					LZDialog.showSelectDialog(PublicGroupFileActivity.this, getString(
							R.string.contact_chatinfo_publicgroup_files_recover_down_title),
							publicGroupFileModel.getFileName()
									+ getString(R.string.contact_chatinfo_publicgroup_files_recover_down_meg),
							getString(R.string.contact_chatinfo_publicgroup_files_recover_down_title),
							getString(R.string.public_cancel), 0, new LZDialog.DialogClickListener() {

								@Override
								public void confirm() {
									// v is the row view passed by the adapter; beginDownLoadFile
									// finds that row's progress bar inside it.
									beginDownLoadFile(v, publicGroupFileModel);
								}

								@Override
								public void cancel() {
								}

							});
				} else {
					beginDownLoadFile(v, publicGroupFileModel);
				}
			} else if (publicGroupFileModel.getDownLoadStatus() == 4) {
				// 点击暂停按钮

				Message msg = new Message();
				// The pause goes through the handler like the download callbacks, so the database,
				// button and progress bar are updated in one place.
				Bundle data = msg.getData();
				data.putString("fileid", publicGroupFileModel.getFileID());
				msg.what = HANDLE_DOWNPAUSE;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 长按删除函数
	 */
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions here count the header, and the null check below relies on
			// getItemAtPosition returning null for the header.
			final PublicGroupFileModel publicGroupFileModel = (PublicGroupFileModel) publicGroupFileListView
					.getItemAtPosition(position);
			// 列表头部没有对应的群文件
			if (publicGroupFileModel == null) {
				return false;
			}

			// Only the uploader, whose owner ID equals getCurrentUserID, gets the delete dialog.
			// For other users the press returns true and nothing else happens.
			boolean isUseDel = publicGroupFileModel.getFileOwner().equals(getCurrentUserID());
			if (isUseDel) {
				LZDialog.showAlertDialog(PublicGroupFileActivity.this,
						getResources().getString(R.string.contact_chatinfo_publicgroup_files),
						new LZDialog.AlertDialogItemClickListener() {

							@Override
							public void onDialogDismiss() {
							}

							/**
							 * 点击确定按钮后删除
							 */
							@Override
							public void confirm(String result) {
								// Checks the server connection first, and the delete is queued
								// only from the ping callback. The callback's state string is not
								// examined, so the message is posted whenever the callback runs.
								PublicGroupFileActivity.super
										.isConnectedWithServer(new ConnectWithServerListener() {

											@Override
											public void onAfterReceivePingIQ(final String state) {
												HashMap<String, Object> msgData = new HashMap<String, Object>();
												msgData.put("publicGroupFileModel", publicGroupFileModel);
												// Stores the raw ListView position, header included;
												// the success handler subtracts one.
												msgData.put("delPosition", position);

												Message message = new Message();
												message.what = HANDLE_DELETE_GROUPFILE;
												message.obj = msgData;
												mHandler.sendMessage(message);
											}
										});

							}
						});
			}
			return true;
		}
	};

	/**
	 * 更新群共享文件列表刷新事件 ，在主线程中调用
	 */
	private void refreshFileListViewThread() {
		// Despite the name, this work runs on the UI thread: both the database read and the
		// adapter update happen inside runOnUiThread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Replaces the field with a fresh list for the current group and sort key; the
				// adapter is given the new instance below.
				publicGroupFileModelList = publicGroupFileDB.getPublicGroupFiles(publicGroupModel.getGroupID(),
						currentShowType);
				L.d(TAG, "群文件数量为:" + publicGroupFileModelList.size() + "个");

				// An empty result swaps the list for the no-file placeholder, and a non-empty one
				// restores the list.
				if (publicGroupFileModelList.size() <= 0) {
					publicgroup_file_nofile.setVisibility(View.VISIBLE);
					pullToRefreshListView.setVisibility(View.GONE);
				} else {
					publicgroup_file_nofile.setVisibility(View.GONE);
					pullToRefreshListView.setVisibility(View.VISIBLE);
				}

				publicGroupFileAdapter.setPublicGroupFileModels(publicGroupFileModelList);
			}
		});
	}

	/**
	 * 显示未上传的群文件数量
	 */
	private void setUploadingCount() {
		// Counts this group's files that the database reports as not yet uploaded; a count of zero
		// hides the badge.
		int count = publicGroupFileDB.getNoUploadPublicGroupFilesCount(publicGroupModel.getGroupID());
		if (count > 0) {
			nav_publicgroup_file_layout.setVisibility(View.VISIBLE);
			nav_publicgroup_file_count.setText(count + "");
		} else {
			nav_publicgroup_file_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * 通过IQ获取群文件，在bindIMServiceFinish中呼叫
	 */
	@Override
	protected void bindIMServiceFinish() {
		// 有网络时通过IQ获取群文件
		if (NetUtil.getNetWorkState(this) != 0) {
			// A network state of 0 counts as offline. In that case no request is sent and the list
			// stays as loaded from the database.
			getPublicGroupShareFilesForIQ();
		}
	}

	/**
	 * 通过IQ获取群文件
	 */
	private void getPublicGroupShareFilesForIQ() {
		// Nothing is sent while the inherited imService is null.
		if (imService != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("groupid", publicGroupModel.getGroupID());
			// The reply arrives through receiverIQForGetPGShareFiles, which reloads the list from
			// the database.
			imService.sendLZIQToXmppServer(R.string.iq_lztype_lzpgsharefile,
					R.string.iq_lztype_lzpgsharefile_getpgsharefiles, otherPara);
		}
	}

	/**
	 * 设置按钮状态
	 * 
	 * @param v
	 */
	public void setHeaderButtonSelected(View v) {
		// Resets all three buttons to unselected blue first, so at most one ends up selected with
		// white text.
		btnByTime.setSelected(false);
		btnByTime.setTextColor(getResources().getColor(R.color.action_sheet_button_blue));
		btnByType.setSelected(false);
		btnByType.setTextColor(getResources().getColor(R.color.action_sheet_button_blue));
		btnByOwner.setSelected(false);
		btnByOwner.setTextColor(getResources().getColor(R.color.action_sheet_button_blue));

		// Also sets currentShowType, which the next database reload uses as its ordering key. A
		// view with any other ID leaves the key unchanged and no button selected.
		switch (v.getId()) {
		case R.id.publicgroupfile_btn_bytime:
			currentShowType = SHOWTYPE_ORDERBY_TIME;

			btnByTime.setSelected(true);
			btnByTime.setTextColor(Color.WHITE);

			break;
		case R.id.publicgroupfile_btn_bytype:
			currentShowType = SHOWTYPE_ORDERBY_FILETYPE;
			btnByType.setSelected(true);
			btnByType.setTextColor(Color.WHITE);

			break;
		case R.id.publicgroupfile_btn_bycommit:
			currentShowType = SHOWTYPE_ORDERBY_OWNER;
			btnByOwner.setSelected(true);
			btnByOwner.setTextColor(Color.WHITE);

			break;
		}
	}

	/**
	 * 按钮监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the popup, then the screen.
		case R.id.text_left_btn:
			popupWindowDismiss();
			finish();
			break;
		case R.id.add_btn:
			// Shows the upload choices as a drop-down under the title bar.
			setPopupWindow(commitPopupWindow, nav_TitleView);
			break;
		// This is the popup's full-screen root, so a tap outside the three choices closes it.
		case R.id.publicgroup_file_layout: // 点击弹出框空白处关闭
			popupWindowDismiss();
			break;
		case R.id.publicgroup_file_icon:
			Intent publicGroupFileLoadingIntent = new Intent(this, PublicGroupFileLoadingActivity.class);
			publicGroupFileLoadingIntent.putExtra("publicGroupModel", publicGroupModel);
			startActivity(publicGroupFileLoadingIntent);
			break;
		// Each sort button changes the key and reloads from the database; no server request is
		// made.
		case R.id.publicgroupfile_btn_bytime:
			setHeaderButtonSelected(v);
			refreshFileListViewThread();
			break;
		case R.id.publicgroupfile_btn_bytype:
			setHeaderButtonSelected(v);
			refreshFileListViewThread();
			break;
		case R.id.publicgroupfile_btn_bycommit:
			setHeaderButtonSelected(v);
			refreshFileListViewThread();
			break;
		// All three pickers are started for a result with the same "name" extra. Their chosen
		// files come back in onActivityResult under the matching request code.
		case R.id.select_file: // 文件上传
			Intent selectFileIntent = new Intent(this, ChooseFileActivity.class);
			selectFileIntent.putExtra("name", "publicgroupfileactivity");
			startActivityForResult(selectFileIntent, PUBLICGROUPFILEACTIVITY_CHOOSEFILE);
			popupWindowDismiss();
			break;
		case R.id.select_picture: // 图片上传
			// Only the picture picker clears LZAsyncTask's queue before it starts.
			LZAsyncTask.BLOCKING_QUEUE.clear();
			Intent selectPictureIntent = new Intent(this, ChoosePhotoActivity.class);
			selectPictureIntent.putExtra("name", "publicgroupfileactivity");
			startActivityForResult(selectPictureIntent, PUBLICGROUPFILEACTIVITY_CHOOSEPICTURE);
			popupWindowDismiss();
			break;
		case R.id.select_video: // 视频上传
			Intent selectVideoIntent = new Intent(this, ChooseVideoActivity.class);
			selectVideoIntent.putExtra("name", "publicgroupfileactivity");
			startActivityForResult(selectVideoIntent, PUBLICGROUPFILEACTIVITY_CHOOSEVIDEO);
			popupWindowDismiss();
			break;
		}

	}
	
	/**
	 * 开始下载文件
	 * @param v
	 * @param publicGroupFileModel
	 */
	private void beginDownLoadFile(final View v, final PublicGroupFileModel publicGroupFileModel) {
		// The database and the visible row switch to status 4, the pause button, before the thread
		// starts, so a quick second tap takes the pause branch.
		publicGroupFileDB.downPublicGroupFileStatus(publicGroupFileModel.getFileID(), 4);
		changeRightButton(publicGroupFileModel.getFileID(), 4); 
		// The download is launched only when the row's bar is hidden, so a row whose bar is
		// already visible is not downloaded twice. The status change above happens either way.
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.publicgroup_progressbar);
		if (progressBar.getVisibility() == View.GONE) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(100);

			// 点击下载按钮后，进行下载
			LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new DownLoadGroupFileRunnable(publicGroupFileModel));
		}
	}

	/**
	 * 初始化选择文件的对话框
	 */
	private void initChooseFilePopupView() {
		// The popup fills the screen and is focusable, so it takes input until it is dismissed.
		commitPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// The root layout uses this activity as its click listener, so a tap on blank space
		// dismisses the popup.
		LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.publicgroup_file_layout);

		select_file = (RelativeLayout) popupView.findViewById(R.id.select_file);
		select_picture = (RelativeLayout) popupView.findViewById(R.id.select_picture);
		select_video = (RelativeLayout) popupView.findViewById(R.id.select_video);

		// The dismiss listener does nothing.
		commitPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}

		});

		layout.setOnClickListener(this);
		select_file.setOnClickListener(this);
		select_picture.setOnClickListener(this);
		select_video.setOnClickListener(this);
	}

	/**
	 * 关闭对话框
	 */
	private void popupWindowDismiss() {
		// Does nothing while the popup field is still null.
		if (commitPopupWindow != null) {
			commitPopupWindow.dismiss();
		}
	}

	/**
	 * 位于titleIcon根部的弹出框
	 * 
	 * @param popup
	 * @param titleView
	 */
	public void setPopupWindow(PopupWindow popup, View titleView) {

		// Nothing is shown once the activity is finishing.
		if (!this.isFinishing()) {
			// An empty BitmapDrawable background is set before the popup is shown; together with
			// outside-touchable and update below, it lets a touch outside the popup close it.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.showAsDropDown(titleView);
			// The animation style and focus flags are applied after showAsDropDown, and update()
			// pushes them to the popup that is already on screen.
			popup.setAnimationStyle(R.style.popwin_anim_style);

			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			popup.update();
		}
	}

	/**
	 * 选择文件返回处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(TAG, "收到回执");
		// The list starts empty, so a cancelled picker or an unknown request code leaves its size
		// at zero and nothing is saved.
		ArrayList<FileModel> fileModelList = new ArrayList<FileModel>();
		Date loseDate = null;
		switch (requestCode) {
		case PublicGroupFileActivity.PUBLICGROUPFILEACTIVITY_CHOOSEFILE:
			// All three pickers return the same extras: the chosen files under "commitfilemodels"
			// and a date under "loseDate", which is stored as each file's lose time.
			if (resultCode == Activity.RESULT_OK) {
				fileModelList = (ArrayList<FileModel>) data.getSerializableExtra("commitfilemodels");
				loseDate = (Date) data.getSerializableExtra("loseDate");
			}
			break;
		case PublicGroupFileActivity.PUBLICGROUPFILEACTIVITY_CHOOSEPICTURE:
			if (resultCode == Activity.RESULT_OK) {
				fileModelList = (ArrayList<FileModel>) data.getSerializableExtra("commitfilemodels");
				loseDate = (Date) data.getSerializableExtra("loseDate");
			}
			break;
		case PublicGroupFileActivity.PUBLICGROUPFILEACTIVITY_CHOOSEVIDEO:
			if (resultCode == Activity.RESULT_OK) {
				fileModelList = (ArrayList<FileModel>) data.getSerializableExtra("commitfilemodels");
				loseDate = (Date) data.getSerializableExtra("loseDate");
			}
			break;
		}

		if (fileModelList.size() > 0) {
			// This local list shadows the field, so the displayed list is left alone; the new rows
			// appear through the loading screen and later reloads.
			LinkedList<PublicGroupFileModel> publicGroupFileModelList = new LinkedList<PublicGroupFileModel>();
			for (FileModel fileModel : fileModelList) {
				// The name is trimmed before use, so the trimmed form also drives type and
				// extension detection.
				String fileName = fileModel.getFile().getName().trim(); // 文件名尾空格移去
				// Each file takes its own current time as its upload time.
				Date currentDate = LZDataManager.GetCurrentDateTime();

				PublicGroupFileModel publicGroupFileModel = new PublicGroupFileModel();
				publicGroupFileModel.setFileID(fileModel.getFileID());
				publicGroupFileModel.setGroupID(publicGroupModel.getGroupID());
				publicGroupFileModel.setFileName(fileName);
				// The size is the local file length in bytes, stored as a string.
				publicGroupFileModel.setFileSize(fileModel.getFile().length() + "");

				switch (requestCode) {
				case PublicGroupFileActivity.PUBLICGROUPFILEACTIVITY_CHOOSEFILE:
					// Only the general file picker classifies by extension, case-insensitively
					// with Locale.US. Example: "Plan.DOCX" becomes "plan.docx" and gets type DOC,
					// while "notes.txt" falls through to Other.
					String fileNameLower = fileName.toLowerCase(Locale.US);
					if (fileNameLower.endsWith(".doc") || fileNameLower.endsWith(".docx")) {
						publicGroupFileModel.setFileType("DOC"); // 文档
					} else if (fileNameLower.endsWith(".jpeg") || fileNameLower.endsWith(".jpg")
							|| fileNameLower.endsWith(".bmp") || fileNameLower.endsWith(".gif")
							|| fileNameLower.endsWith(".png")) {
						publicGroupFileModel.setFileType("Image"); // 图片
					} else if (fileNameLower.endsWith(".3gpp") || fileNameLower.endsWith(".3gp")
							|| fileNameLower.endsWith(".asf") || fileNameLower.endsWith(".avi")
							|| fileNameLower.endsWith(".m4u") || fileNameLower.endsWith(".m4v")
							|| fileNameLower.endsWith(".mov") || fileNameLower.endsWith(".mp4")
							|| fileNameLower.endsWith(".mpe")) {
						publicGroupFileModel.setFileType("Video"); // 视频
					} else if (fileNameLower.endsWith(".rar") || fileNameLower.endsWith(".zip")) {
						publicGroupFileModel.setFileType("Rar"); // 压缩文件
					} else {
						publicGroupFileModel.setFileType("Other"); // 其他
					}
					break;
				case PublicGroupFileActivity.PUBLICGROUPFILEACTIVITY_CHOOSEPICTURE:
					// Everything from the picture picker is typed Image, whatever its extension.
					publicGroupFileModel.setFileType("Image");
					break;
				// Video picks get no type set here.
				case PublicGroupFileActivity.PUBLICGROUPFILEACTIVITY_CHOOSEVIDEO:
					break;

				}
				// The extension keeps its leading dot and uses only the last dot, so
				// "report.final.pdf" gives ".pdf". A name without a dot is stored whole as the
				// extension. The download path later appends this value to the file ID.
				if (fileName.contains("."))
					publicGroupFileModel.setFileExt(fileName.substring(fileName.lastIndexOf(".")));
				else
					publicGroupFileModel.setFileExt(fileName);
				publicGroupFileModel.setUploadTime(currentDate);
				publicGroupFileModel.setLoseTime(loseDate);
				// The server directory comes from FileUtil; with the file ID and extension it
				// forms the path built in DownLoadGroupFileRunnable.
				publicGroupFileModel.setFilePathServer(FileUtil.getCurretnServerPGShareFileDirectroy());
				publicGroupFileModel.setFileOwner(getSpUtil().getCurrentUserID());
				publicGroupFileModel.setDownLoadCount(0);
				publicGroupFileModel.setUploadProgress("0");
				// An upload progress of "0" and an upload status of 0 are the starting upload
				// state for each new row.
				publicGroupFileModel.setUploadStatus(0);

				publicGroupFileModel.setIsnew(0);
				publicGroupFileModel.setFilePathClient(fileModel.getFile().getAbsolutePath());
				// Download status 1 with the picked file's own absolute path lets the uploader
				// open the file locally without downloading it.
				publicGroupFileModel.setDownLoadStatus(1);
				publicGroupFileModelList.add(publicGroupFileModel);
			}

			// Recreates the database helper on the application context if the field is null.
			if (this.publicGroupFileDB == null) {
				this.publicGroupFileDB = new PublicGroupFileDB(this.getApplicationContext());
			}

			try {
				// Saves all new rows in one call and then opens PublicGroupFileLoadingActivity;
				// that screen is not started if saving throws.
				publicGroupFileDB.addPublicGroupFileWithList(publicGroupFileModelList);

				Intent publicGroupFileLoadingIntent = new Intent(this, PublicGroupFileLoadingActivity.class);
				publicGroupFileLoadingIntent.putExtra("publicGroupModel", publicGroupModel);
				startActivity(publicGroupFileLoadingIntent);
			} catch (Exception ex) {
				// Any exception from saving or from starting the screen shows a one-button dialog,
				// and nothing is retried.
				LZDialog.showRadioDialog(this, this.getString(R.string.public_dialog_title),
						this.getString(R.string.contact_chatinfo_publicgroup_files_can_not_upload),
						this.getString(R.string.public_ok), 0, new LZDialog.DialogClickListener() {

							@Override
							public void confirm() {
							}

							@Override
							public void cancel() {
							}
						});
			}
		}
	}

	/**
	 * 下拉刷新
	 */
	private void initPullRefreshView() {
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The flag is set first so that the IQ reply, if one comes, takes the
				// beginRefreshListView path and closes the refresh header.
				isPullToRefresh = true; // 群文件在开始进行刷新时，将标记置为true
				// When offline (state 0), this only reloads from the database, which also
				// completes the pull.
				if (NetUtil.getNetWorkState(PublicGroupFileActivity.this) == 0) {

					beginRefreshListView();

				} else {
					// With no service, neither the request nor the timeout task is started, and
					// isPullToRefresh stays true.
					if (imService != null) {
						// Queues PullRefreshTimeOut on the service's handler before sending the
						// request.
						ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());
						getPublicGroupShareFilesForIQ();
					}
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

	}

	@Override
	protected void beginRefreshListView() {
		// Works like refreshFileListViewThread but also ends the pull-down animation and clears
		// isPullToRefresh. Unlike that method, it never shows the list again after an empty
		// result; onResume and refreshFileListViewThread do that.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				publicGroupFileModelList = publicGroupFileDB.getPublicGroupFiles(publicGroupModel.getGroupID(),
						currentShowType);

				if (publicGroupFileModelList.size() <= 0) {
					publicgroup_file_nofile.setVisibility(View.VISIBLE);
					pullToRefreshListView.setVisibility(View.GONE);
				}

				publicGroupFileAdapter.setPublicGroupFileModels(publicGroupFileModelList);

				// Called even when no pull was in progress, as at the first load.
				pullToRefreshListView.onPullDownRefreshComplete();

				// 刷新完成，重置下拉刷新标记
				isPullToRefresh = false;
			}
		});
	}

	/**
	 * 文件下载
	 * 
	 */
	public class DownLoadGroupFileRunnable implements Runnable {

		/**
		 * The model whose file this task downloads. It is also passed to the transfer as user data
		 * and handed back in each callback.
		 */
		private PublicGroupFileModel mPublicGroupFileModel;

		public DownLoadGroupFileRunnable(PublicGroupFileModel publicGroupFileModel) {
			mPublicGroupFileModel = publicGroupFileModel;
		}
		
		@SuppressWarnings("deprecation")
        @Override
		public void run() {

			try {
				
				String fileName = mPublicGroupFileModel.getFileName();
				
				// The file is saved in the public-group directory under the name
				// createUniqueFileName returns for that directory.
				String recvFileDir = FilePathUtil.getFilePublicGroupDic(PublicGroupFileActivity.this);			
				String diskFileName = FileUtil.createUniqueFileName(fileName, recvFileDir);
				// The server path is a slash, the server directory, a slash, then the file ID and
				// extension. Example: directory "share", ID "a1" and extension ".png" give
				// "/share/a1.png". The original file name is used only for the local copy.
				String serverPath = "/" + mPublicGroupFileModel.getFilePathServer() + "/"
						+ mPublicGroupFileModel.getFileID() + mPublicGroupFileModel.getFileExt();
				
				ILZFileTransfer fileTransfer = LZFileTransferMain.getFileTransfer();
				// Init runs on the shared transfer object before each download.
				fileTransfer.Init();
				fileTransfer.downloadFile(serverPath, recvFileDir, diskFileName,
						mPublicGroupFileModel.getFileID(), mPublicGroupFileModel, new ILZFileTransferDownloadProgressListener() {
					
					@Override
					public void onDownloadProgress(String currentStep, long downProcess,File file,Object userData) {
						L.d(TAG, "curretnstep-----" + currentStep);
						Message msg;
						// Runs on whatever thread the transfer uses, so it only builds messages
						// for mHandler; the file ID comes from the user-data model.
						PublicGroupFileModel asynPublicGroupFileModel=(PublicGroupFileModel)userData;
						
						// Steps are matched by their exact text, and any other step string is
						// ignored.
						if (currentStep.equals("ftp文件下载成功")){
							L.d(TAG, "文件下载成功");
							msg = new Message();
							msg.getData().putString("fileid", asynPublicGroupFileModel.getFileID());
							// The client path is the directory and the disk name joined as
							// strings.
							msg.getData().putString("filepathclient", recvFileDir + diskFileName);
							msg.what = HANDLE_DOWNSUCCESS;
							mHandler.sendMessage(msg);
						}else if (currentStep.equals("ftp文件正在下载")){
							L.d(TAG, "-----xiazai---" + downProcess + "%");
							msg = new Message();
							msg.getData().putString("fileid", asynPublicGroupFileModel.getFileID());
							// Progress is cast to int and drawn against a maximum of 100.
							msg.getData().putInt("progress", (int) downProcess);
							msg.what = HANDLE_DOWNLOADING;
							mHandler.sendMessage(msg);
						}else if(currentStep.equals("ftp文件下载失败")){
							L.d(TAG, "文件下载失败");
							msg = new Message();
							msg.getData().putString("fileid", asynPublicGroupFileModel.getFileID());
							msg.what = HANDLE_DOWNFAIL;
							mHandler.sendMessage(msg);
						}
					}
				});
				
				
				
			} catch (Exception ex) {
				// Any exception while setting up or running the download is reported as a failure
				// for this file.
				Message msg = new Message();
				msg.getData().putString("fileid", mPublicGroupFileModel.getFileID());
				msg.what = HANDLE_DOWNFAIL;
				mHandler.sendMessage(msg);
			}

		}

	};

	/**
	 * 群文件接收器
	 * 
	 */
	private class PublicGroupFileReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			L.d(TAG, "接收到了广播");
			// The broadcast first refreshes the pending-upload badge on the UI thread, as
			// setUploadingCount does.
			int count = publicGroupFileDB.getNoUploadPublicGroupFilesCount(publicGroupModel.getGroupID());
			if (count > 0) {
				nav_publicgroup_file_layout.setVisibility(View.VISIBLE);
				nav_publicgroup_file_count.setText(count + "");
			} else {
				nav_publicgroup_file_layout.setVisibility(View.GONE);
			}

			// The list reload runs on the executor and comes back through
			// HANDLE_RECEIVE_GROUPFILE_BROADCAST.
			LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new PublicGroupFileReceiverRunnable());
		}
	}

	/**
	 * 群文件接收器任务
	 * 
	 */
	public class PublicGroupFileReceiverRunnable implements Runnable {
		@Override
		public void run() {
			// 更新列表
			LinkedList<PublicGroupFileModel> fileModels = publicGroupFileDB.getPublicGroupFiles(publicGroupModel.getGroupID(), currentShowType);

			// The database read above runs off the UI thread with the sort key current at run
			// time, and the list travels in message.obj.
			Message message = new Message();
			message.what = HANDLE_RECEIVE_GROUPFILE_BROADCAST;
			message.obj = fileModels;
			mHandler.sendMessage(message);
		}
	}

}
