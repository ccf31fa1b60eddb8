/*
 * Lets the user browse storage roots and folders, tick up to 20 files, and hand them back to the
 * calling activity as a result. onResume rebuilds the root list through getListFiles. Item clicks
 * either descend into a directory, replacing listFiles and parentFile, or toggle a file in
 * mSelectedFiles. backOperate walks back up using rootMap and currentRootItem. On confirm, the
 * caller name from the "name" extra picks the path: return the raw files, or build FileModel
 * objects on a worker thread that posts to the handler, which sets the result and finishes on the
 * main thread.
 */
package com.obrobex.im.activity.control.choosefile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.control.choosefile.ChooseFileAdapter.FileHoldView;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZBitmapUtil;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.view.LZCalendarDialog;
import com.obrobex.im.view.LZCalendarDialog.CalendarSelectClickListener;
import com.obrobex.im.view.LZDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 选择文件页面
 * 
 */
public class ChooseFileActivity extends ActivitySupport implements
		OnClickListener {
	private static final String TAG = "ChooseFileActivity";

	/**
	 * Handler message codes: 1 and 2 refresh the confirm button and size label, 3 shows the
	 * progress dialog, and 4 and 5 close it, set the result and finish; 5 also carries an expiry
	 * date.
	 */
	private static final int HANDLE_MESSAGE_ADDFILE = 1;
	private static final int HANDLE_MESSAGE_REMOVEFILE = 2;
	private static final int HANDLE_MESSAGE_SHOWDIALOG = 3; // 显示对话框
	private static final int HANDLE_MESSAGE_DISMISSDIALOG = 4; // 隐藏对话框
	private static final int HANDLE_MESSAGE_DISMISSDIALOG_LOSE_DATE = 5; // 隐藏对话框
	
	private Button btOk;// 确定按钮
	private TextView textViewSelected; // 已选文件大小字段
	private TextView textView_currentPath; // 显示文件路径
	private ListView listView;
	private ChooseFileAdapter fileListAdapter;
	/**
	 * The same list instance is passed to the adapter on every update, so selections survive
	 * moving between folders; selectCurrentFile caps it at 20 entries.
	 */
	private ArrayList<File> mSelectedFiles = new ArrayList<File>(); // 已选文件列表
	/**
	 * Directory currently listed; null means the root list is showing, and backOperate then
	 * finishes the activity instead of going up.
	 */
	private File parentFile;
	/**
	 * Entries currently displayed; onItemClick indexes it by list position, so it must always
	 * match what was last given to the adapter.
	 */
	private File[] listFiles;
	private boolean isRoot = true;// 判断当前是否根目录
	private String stratActivityName; 
	
	private Dialog loginDialog;
	
	/**
	 * Index in the root list of the root the user last entered from the root level; backOperate
	 * compares its rootMap path with parentFile to know when to return to the root list.
	 */
	private int currentRootItem = 0;             //记录根目录操作记录
	private List<String> externalStoragePathList = null;  //可扩展 SDCard 存储列表
	/**
	 * Filled by getListFiles with root-list index to absolute path, e.g. 0 to "/" and 1 to the
	 * default external storage directory.
	 */
	private Map<Integer,String> rootMap = null;  //阔扩展SDCard 存储列表的路径
	
	// 用于页面更新的Handler
	private Handler handler = new Handler() {
		// The handler is created while the activity is constructed, so this runs on the main
		// thread; the worker threads below post here instead of touching views or finishing
		// directly.
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			// Adding and removing render the same way, e.g. 3 selected gives " OK(3) " in white on
			// the highlighted background, and 0 gives "(0)" in gray; the label text comes from the
			// public_ok resource.
			case HANDLE_MESSAGE_ADDFILE:
				if (mSelectedFiles.size() > 0) {
					btOk.setText(" "
							+ getResources().getString(R.string.public_ok)
							+ "(" + mSelectedFiles.size() + ") ");
					btOk.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl);
					btOk.setTextColor(Color.WHITE);
				} else {
					btOk.setText(" "
							+ getResources().getString(R.string.public_ok)
							+ "(0) ");
					btOk.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
					btOk.setTextColor(Color.GRAY);
				}
				textViewSelected
						.setText(getString(R.string.choosefile_bottom_selected)
								+ FileUtil.getFileListSize(mSelectedFiles));
				break;
			case HANDLE_MESSAGE_REMOVEFILE:
				if (mSelectedFiles.size() > 0) {
					btOk.setText(" "
							+ getResources().getString(R.string.public_ok)
							+ "(" + mSelectedFiles.size() + ") ");
					btOk.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl);
					btOk.setTextColor(Color.WHITE);
				} else {
					btOk.setText(" "
							+ getResources().getString(R.string.public_ok)
							+ "(0) ");
					btOk.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
					btOk.setTextColor(Color.GRAY);
				}
				textViewSelected
						.setText(getString(R.string.choosefile_bottom_selected)
								+ FileUtil.getFileListSize(mSelectedFiles));
				break;
			case HANDLE_MESSAGE_SHOWDIALOG:
				if (!isFinishing() && loginDialog != null)
					loginDialog.show();
				break;
				
			case HANDLE_MESSAGE_DISMISSDIALOG:
				if (loginDialog != null && loginDialog.isShowing())
					loginDialog.dismiss();
				
				// obj is the list placed there by the one-argument finishChooseFileOperate; the
				// caller reads it back under "commitfilemodels".
				@SuppressWarnings("unchecked")
				ArrayList<FileModel> commitFileModels = (ArrayList<FileModel>)msg.obj;
				
				Intent intent = new Intent();
				intent.putExtra("commitfilemodels", commitFileModels);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
				
			case HANDLE_MESSAGE_DISMISSDIALOG_LOSE_DATE:
				if (loginDialog != null && loginDialog.isShowing())
					loginDialog.dismiss();
				
				// obj is the map built by the two-argument finishChooseFileOperate, holding the
				// model list and the expiry date under these two keys.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>)msg.obj;
				@SuppressWarnings("unchecked")
				ArrayList<FileModel> commitFileModelsList = (ArrayList<FileModel>) data.get("commitfilemodels");
				Date loseDate = (Date)data.get("loseDate");
				Intent intentLoseDate = new Intent();
				intentLoseDate.putExtra("commitfilemodels", commitFileModelsList);
				intentLoseDate.putExtra("loseDate", loseDate);
				setResult(Activity.RESULT_OK, intentLoseDate);
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The "name" extra read here decides what the confirm button does later. Storage paths are
		// scanned only once, so a card mounted while the page is open is not listed until the
		// activity is recreated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosefile_main);
		
		ExitAppliation.getInstance().addActivity(this);
		
		stratActivityName = getIntent().getStringExtra("name");
		
		externalStoragePathList = SDCardScanner.getExtSDCardPaths();
		rootMap = new HashMap<Integer, String>();
		
		// 初始化标题栏
		initSelectFileTitleView();
		// 初始化页面组件
		initSelectFileView();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Every resume resets the view to the root list, but mSelectedFiles is kept, so earlier
		// selections still count.
		super.onResume();
		// 初始化数据
		initFileData();
		// 注册系统事件监听
		registerIQListener();
	}

	/**
	 * Left empty: this page listens for no system events.
	 */
	@Override
	protected void registerIQListener() {
		
	}

	/**
	 * 
	 * 功能描述： 选择文件页面标题栏
	 * 
	 */
	private void initSelectFileTitleView() {

		// 设置左按钮
		super.getNavAreaControl();
		// The navigation views come from ActivitySupport through getNavAreaControl; the left
		// button goes up a folder, and the right one cancels without a result.
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn
				.setBackgroundResource(R.drawable.settings_title_back_bt_bg);
		nav_text_left_btn.setText(R.string.public_back);
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_text_left_btn.setTextSize(14);
		// 设置标题
		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(R.string.public_select_file);
		// 设置右按钮
		nav_add_button.setVisibility(View.VISIBLE);
		nav_add_button.setText(R.string.public_cancel);
		nav_add_button.setTextColor(Color.WHITE);
		nav_add_button.setTextSize(14);
		// 设置事件监听
		nav_text_left_btn.setOnClickListener(this);
		nav_add_button.setOnClickListener(this);
	}

	/**
	 * 
	 * 功能描述：初始化页面组件
	 * 
	 */
	private void initSelectFileView() {
		// These starting texts match what the handler writes when nothing is selected.
		btOk = (Button) findViewById(R.id.choosefile_bottom_ok);
		btOk.setText(" " + getResources().getString(R.string.public_ok)
				+ "(0) ");
		btOk.setOnClickListener(this);
		textViewSelected = (TextView) findViewById(R.id.choosefile_bottom_selected);
		textViewSelected.setText(getString(R.string.choosefile_bottom_selected)
				+ "0.00B");
		listView = (ListView) findViewById(R.id.listview_files);
		textView_currentPath = (TextView) findViewById(R.id.local_File_title);
	}

	/**
	 * 
	 * 功能描述：初始化文件数据
	 * 
	 */
	private void initFileData() {
		// A new adapter is created on each call, sharing mSelectedFiles, and the click listener is
		// reattached to it.
		listFiles = getListFiles();
		isRoot = true;
		parentFile = null;
		fileListAdapter = new ChooseFileAdapter(listFiles, listView,
				mSelectedFiles, isRoot);
		listView.setAdapter(fileListAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * 
	 * 功能描述：获取文件列表
	 */
	private File[] getListFiles() {
		// Builds the root entries: "/" is always at index 0; if external storage is mounted, its
		// default directory is at 1 and extra card paths start at 2. With two extra paths the
		// array has length 4. It also assigns the listFiles field and clears the path label.
		File fileRoot = new File("/");
		File fileSDCoard = null;

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (Environment.getExternalStorageState().equals("mounted")) {
			fileSDCoard = Environment.getExternalStorageDirectory();       //获取手机默认存储路径
		}

		textView_currentPath.setText("");

		if (fileSDCoard == null) {
			listFiles = new File[] { fileRoot };
			rootMap.put(0, "/");
		} else {

			listFiles = new File[externalStoragePathList.size() + 2];
			listFiles[0] = fileRoot;
			listFiles[1] = fileSDCoard;

			rootMap.put(0, "/");
			rootMap.put(1, fileSDCoard.getAbsolutePath());

			L.d(TAG, "fileSDCoard : " + fileSDCoard);
			if (externalStoragePathList.size() > 0) {
				// 依次加入可扩展存储路径
				for (int i = 0; i < externalStoragePathList.size(); i++) {
					L.d(TAG, externalStoragePathList.get(i));
						if(!externalStoragePathList.contains(fileSDCoard)){
							File expansionFile = new File(externalStoragePathList.get(i));
							listFiles[i+2] = expansionFile;
							rootMap.put(i+2, externalStoragePathList.get(i));
						}
				}
			}
		}
		
		return listFiles;
	}

	/**
	 * 功能描述：文件和文件夹点击事件
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// File.listFiles returns null when a directory cannot be read, so that case shows the
			// no-permission toast and leaves the view unchanged.
			if (listFiles[position].isDirectory()) {
				File[] tempFiles = listFiles[position]
						.listFiles(new MyFileFilter());
				if (tempFiles == null) {
					Toast.makeText(ChooseFileActivity.this,
							R.string.choosefile_noright, Toast.LENGTH_SHORT)
							.show();

				} else {
					// 进入文件夹
					if (isRoot) {
						currentRootItem = position;
						nav_text_left_btn.setText(R.string.choosefile_title_pre);
					}
					parentFile = listFiles[position];
					textView_currentPath.setText(listFiles[position]
							.getAbsolutePath());

					// The directory is listed again with the same filter and then ordered by
					// FileUtil.sort before the adapter is refreshed.
					listFiles = listFiles[position].listFiles(new MyFileFilter());
					listFiles = FileUtil.sort(listFiles);

					isRoot = false;
					fileListAdapter.update(listFiles, mSelectedFiles, isRoot);
					listView.setSelection(0);
				}
			} else {
				// The tag is the adapter's row holder. The checkbox is toggled first, and
				// selectCurrentFile reads its new state to pick the icon, or toggles it back if
				// the add is refused.
				if (view.getTag() instanceof ChooseFileAdapter.FileHoldView) {
					FileHoldView holdView = (FileHoldView) view.getTag();
					holdView.cbSelectFile.toggle();
					selectCurrentFile(listFiles[position], holdView);
				}
			}
		}

	};

	/**
	 * Toggles membership of the file. Example: with 20 already selected, tapping a 21st file shows
	 * the limit toast, reverts the checkbox and leaves the list unchanged.
	 */
	private void selectCurrentFile(File file, FileHoldView holdView) {
		if (!mSelectedFiles.contains(file)) {
			if (mSelectedFiles.size() >= 20) {
				Toast.makeText(this,
						getResources().getString(R.string.public_select_file_count),
						Toast.LENGTH_SHORT).show();
				holdView.cbSelectFile.toggle();
			} else {
				mSelectedFiles.add(file);
				// The button refresh runs later on the handler, after this click handling has
				// finished.
				Message message = new Message();
				message.what = HANDLE_MESSAGE_ADDFILE;
				handler.sendMessage(message);
				if (holdView.cbSelectFile.isChecked()) {
					holdView.imgSelectFile.setImageResource(R.drawable.cellblueselected);
				} else {
					holdView.imgSelectFile.setImageResource(R.drawable.cellnotselected);
				}
			}
		} else {
			mSelectedFiles.remove(file);
			Message message = new Message();
			message.what = HANDLE_MESSAGE_REMOVEFILE;
			handler.sendMessage(message);
			if (holdView.cbSelectFile.isChecked()) {
				holdView.imgSelectFile.setImageResource(R.drawable.cellblueselected);
			} else {
				holdView.imgSelectFile.setImageResource(R.drawable.cellnotselected);
			}
		}
	}

	/**
	 * The back key is routed to backOperate. The method returns true for every key code, so all
	 * key-down events are consumed here, including ones it does nothing with.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			try {
				backOperate();
			} catch (Exception e) {
			}
		}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// The left button goes up one level, the right button finishes with no result set, and OK
		// behaves according to the caller name.
		switch (v.getId()) {
		// 设置左按钮事件(返回)
		case R.id.text_left_btn:
			try {
				backOperate();

			} catch (Exception e) {
			}

			break;
		case R.id.add_btn:
			finish();
			break;
		case R.id.choosefile_bottom_ok:
			L.d(TAG, "文件选择完毕");
			// For this caller the raw File list is returned under "mSelectedFiles"; with nothing
			// selected the tap does nothing.
			if (stratActivityName.equals("oawebviewactivity")) {
				if (mSelectedFiles.size()!=0) {
					Intent intent = new Intent();
					intent.putExtra("mSelectedFiles", mSelectedFiles);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				
			} else {
				// For the public group caller the dialog is not shown here; it is shown only
				// through HANDLE_MESSAGE_SHOWDIALOG after a valid date is picked in the calendar.
				loginDialog = DialogUtil.getLoginDialog(this);
				if (loginDialog != null) {
					if(!stratActivityName.equals("publicgroupfileactivity")){
						if(!isFinishing()){
							loginDialog.show();	
						}
					}
					((TextView) loginDialog.findViewById(R.id.dialogText)).setText(R.string.choosefile_operate);
				}
				this.afterChooseFileOperate();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * 功能描述：向上级文件回退
	 * 
	 */
	private void backOperate() {
		// Example: the user entered "/" from index 0 and is viewing "/sdcard". Back sets
		// parentFile to "/" and lists it. Back again matches rootMap entry 0, so the root list
		// returns, and the next back finishes the activity.
		if (this.parentFile != null) {
			// 向上级文件回退

			if (this.rootMap != null&&rootMap.size()>currentRootItem && rootMap.get(currentRootItem).equals(parentFile.getAbsolutePath())) {
				this.parentFile = null;
				listFiles = getListFiles();
				isRoot = true;
				nav_text_left_btn.setText(R.string.public_back);
				fileListAdapter.update(listFiles, mSelectedFiles, isRoot);
			} else {
				this.parentFile = this.parentFile.getParentFile();
				listFiles = this.parentFile.listFiles(new MyFileFilter());
				listFiles = FileUtil.sort(listFiles);
				isRoot = false;
				fileListAdapter.update(listFiles, mSelectedFiles, isRoot);
				textView_currentPath.setText(this.parentFile.getAbsolutePath());
			}
			// When the adapter holds saved list state, the adapter is reattached and the ListView
			// state is restored from it.
			if(ChooseFileAdapter.state !=null){
				listView.setAdapter(fileListAdapter);
				listView.onRestoreInstanceState(ChooseFileAdapter.state);
			}

		} else
			finish();
	}
	
	
	/**
	 * 功能描述：点击完成按钮后进行操作 chatactivity为发送文件 publicgroupfileactivity为群文件
	 */
	private void afterChooseFileOperate(){
		
		// Chat caller. Each selected file gets a random UUID id on a worker thread. Images are
		// written into the send directory, by cmpressImage when larger than 15 MiB (15,728,640
		// bytes) and otherwise by processTakePhoto. A 240x240 thumbnail also goes to the cache
		// directory. Other files are passed through as they are.
		if (stratActivityName.equals("chatactivity")) {
			new Thread(){
				@Override
				public void run() {
					
					String sendFileDir = FilePathUtil.getFileSendOriDic(ChooseFileActivity.this);
					String sendFileCacheDir = FilePathUtil.getFileSendCacheDic(ChooseFileActivity.this);
					ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();
					for (File file : mSelectedFiles) { // 依次处理选中的文件
						String fileID = UUID.randomUUID().toString();
						String filePath = file.getAbsolutePath();
						String newFilePath = sendFileDir+ new File(filePath).getName();
						// The {width} and {height} placeholders stay literal in this name; the
						// thumbnail path actually stored is the one cmpressImage returns.
						String compressFilePath=sendFileCacheDir+ new File(filePath).getName()+ "_size_{width}_{height}.jpg";
						FileModel fileModel = null;
						
						if (FileUtil.checkFileIsImage(filePath)) { // 图片：压缩原图并生成缩略图
							
							if (file.length() > 15*1024 * 1024) {
								newFilePath = LZBitmapUtil.cmpressImage(file, filePath, newFilePath, 1);
								
							}else {
								newFilePath = LZBitmapUtil.processTakePhoto(filePath,newFilePath, 3);
							}
							compressFilePath = LZBitmapUtil.cmpressImage(filePath,compressFilePath, 240, 240,5);
							
							fileModel=new FileModel(fileID, new File(newFilePath));
							fileModel.setFileCacheName(compressFilePath);
							fileModel.setForUse("picture");
							
						} else {
							fileModel=new FileModel(fileID, file);
						}
						
						commitFileModels.add(fileModel);
					}
					
					finishChooseFileOperate(commitFileModels);
				};
			}.start();
		}else if(stratActivityName.equals("publicgroupfileactivity")){
			// The stored value is a number of days added with Calendar.DATE, e.g. 7 gives an
			// expiry one week from the current date-time; -1 means none is stored, so the user
			// picks a date in the calendar.
			if(getSpUtil().getPublicGroupFileLoseTime() != -1){
				Date currentDate = LZDataManager.GetCurrentDateTime();
				Calendar cLoseDate = Calendar.getInstance();
				cLoseDate.setTime(currentDate);
				cLoseDate.add(Calendar.DATE, getSpUtil().getPublicGroupFileLoseTime());
				Date loseDate = cLoseDate.getTime();
				this.createResultCommitFileThread(loseDate);
			}else{
				LZCalendarDialog.showCalendarSelectDialog
				(this, new CalendarSelectClickListener() {			
					
					@Override
					public void confirm(int selectYear, int selectMonth, int selectDay) {
						L.d(TAG, "群文件超时时间为: "+selectYear+"年" + selectMonth + "月" + selectDay + "日");
						Date currentDate = LZDataManager.GetCurrentDateTime();
						// The calendar fields are set explicitly, and MONTH takes selectMonth - 1
						// because Calendar months count from zero while the dialog supplies
						// 1-based months.
						Date selectDate = new Date(selectYear,selectMonth,selectDay);
						Calendar cLoseDate = Calendar.getInstance();
						cLoseDate.setTime(selectDate);
						cLoseDate.set(Calendar.YEAR, selectYear);
						cLoseDate.set(Calendar.MONTH, selectMonth - 1);
						cLoseDate.set(Calendar.DAY_OF_MONTH, selectDay);
						Date loseDate = cLoseDate.getTime();
						// Only a result of 1 from compareWithDate starts processing. Any other
						// result closes the progress dialog and asks the user to choose another
						// expiry time.
						int compareResultCode = LZDateUtil.compareWithDate(loseDate, currentDate);
						if(compareResultCode == 1){
							// 过期时间有效，显示对话框并在线程中处理选中的文件
							Message message = new Message();
							message.what = HANDLE_MESSAGE_SHOWDIALOG;
							handler.sendMessage(message);
							createResultCommitFileThread(loseDate);
						}else{
							loginDialog.dismiss();
			   				LZDialog.showRadioDialog(ChooseFileActivity.this, 
			   						ChooseFileActivity.this.getString(R.string.public_dialog_title), 
			   						ChooseFileActivity.this.getString(R.string.contact_chatinfo_publicgroup_files_reset_losetime), 
			   						ChooseFileActivity.this.getString(R.string.public_ok), 0, null);
						}
					}
				}, this.getString(R.string.contact_chatinfo_publicgroup_files_losetime_dialogTitle));
			}
		}
	
	}
	
	/**
	 * Works on a copy of mSelectedFiles, so the worker thread iterates its own list. A path that
	 * contains "/file_publicgroup/" after its first character is used as is. Other images are
	 * processed into the public group directory, and other non-image files keep their original
	 * path.
	 */
	private void createResultCommitFileThread(final Date loseDate){
		final String publicGroupFileDir = FilePathUtil.getFilePublicGroupDic(ChooseFileActivity.this);
		final ArrayList<File> selectedFiles = new ArrayList<File>(mSelectedFiles);
		
		new Thread(){
			public void run() {
				ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();
				for (File file : selectedFiles) { // 依次处理选中的文件
					
					String fileID = UUID.randomUUID().toString();
					String absolutePath = file.getAbsolutePath();
					FileModel fileModel = null;

					if(absolutePath.toLowerCase().indexOf("/file_publicgroup/")>0){
						fileModel=new FileModel(fileID, file);
					}else{
						String newFilePath = publicGroupFileDir+ new File(file.getAbsolutePath()).getName();
						if (FileUtil.checkFileIsImage(absolutePath)) { // 图片需压缩处理
							newFilePath = LZBitmapUtil.processTakePhoto(file.getAbsolutePath(),newFilePath, 3);
							
							fileModel=new FileModel(fileID, new File(newFilePath));
						} else {
							fileModel=new FileModel(fileID, new File(absolutePath));
						}
					}
					
					commitFileModels.add(fileModel);
					
				}
				
				// From the callers shown, this is reached only with the public group name, so the
				// variant that carries the date is the one used.
				if(stratActivityName.equals("publicgroupfileactivity")){
					finishChooseFileOperate(commitFileModels,loseDate);
				}else{
					finishChooseFileOperate(commitFileModels);
				}
			};
		}.start();
		
	
	}
	/**
	 * Called from worker threads; the handler closes the dialog, sets the result and finishes on
	 * the main thread.
	 */
	private void finishChooseFileOperate(ArrayList<FileModel> commitFileModels){
		Message message = new Message();
		message.obj = commitFileModels;
		message.what = HANDLE_MESSAGE_DISMISSDIALOG;
		handler.sendMessage(message);
	}
	
	private void finishChooseFileOperate(ArrayList<FileModel> commitFileModels,Date loseDate){
		// Both values travel in a single map, because a Message has only one obj slot for them.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("loseDate", loseDate);
		data.put("commitfilemodels", commitFileModels);
		Message message = new Message();
		message.obj = data;
		message.what = HANDLE_MESSAGE_DISMISSDIALOG_LOSE_DATE;
		handler.sendMessage(message);
	}

}
