/*
 * Lets the user pick videos from the device's media store and hands copies of them back to the
 * calling screen as FileModel results. onResume queries the store again and rebuilds the grid
 * adapter each time, while the chosen paths stay in mSelectedVideos and drive the OK button's
 * count and color. On OK, the "name" extra read in onCreate decides the route. From the chat
 * screen the files are copied at once; from the public group files screen an expiry date is first
 * taken from a stored day count or from a calendar dialog. Copies run on a new thread, which puts
 * the results into the result intent and finishes the activity, dismissing the wait dialog if it
 * is showing.
 */
package com.obrobex.im.activity.control.choosefile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.view.LZCalendarDialog;
import com.obrobex.im.view.LZDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * 选择视频页面
 */
public class ChooseVideoActivity extends ActivitySupport implements
		OnClickListener {
	private final static String TAG = "ChooseVideoActivity";
	private GridView gridView;
	private ChooseVideoGridAdapter gridViewAdapter;
	private ArrayList<String> mVideos = new ArrayList<String>();
	/**
	 * Paths the user has checked, kept free of duplicates by the item listener. The list survives
	 * resumes and is handed to each new adapter.
	 */
	private ArrayList<String> mSelectedVideos = new ArrayList<String>();
	private Button btOk;
	/**
	 * Wait dialog shown while files are copied. It is created on each OK click and dismissed by
	 * either finish method or after a rejected date.
	 */
	private Dialog loginDialog;

	// 页面跳转的起始activity判断
	private String stratActivityName;

	// handler 常量
	private static final int HANDLE_MESSAGE_SHOWDIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosevideo_main);

		// The "name" extra must be present, because every later branch compares it with equals.
		// Only "chatactivity" and "publicgroupfileactivity" lead anywhere on OK.
		ExitAppliation.getInstance().addActivity(this);
		// 得到跳转过来activity名称
		stratActivityName = getIntent().getStringExtra("name");
		initSelectVideoTitleView();
		initSelectVideoView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from another screen picks up newly added videos
		// while earlier choices are kept.
		initVideoData();
		registerIQListener();
	}

	@Override
	protected void registerIQListener() {
	}

	/**
	 * 初始化TitleNAV
	 */
	private void initSelectVideoTitleView() {
		super.getNavAreaControl();
		this.nav_titleText.setVisibility(View.VISIBLE);
		this.nav_titleText.setText(R.string.choosevideo_title);
		this.nav_add_button.setVisibility(View.VISIBLE);
		this.nav_add_button.setText(R.string.public_cancel);
		this.nav_add_button.setTextColor(Color.WHITE);
		this.nav_add_button.setTextSize(14);
		// 添加监听事件
		this.nav_text_left_btn.setOnClickListener(this);
		this.nav_add_button.setOnClickListener(this);
	}

	/**
	 * 初始化选择视频控件
	 */
	private void initSelectVideoView() {
		btOk = (Button) findViewById(R.id.choosevideo_bottom_ok);
		// The label starts as OK with a count of 0. The item listener rewrites it, giving for
		// example " OK(3) " after three videos are checked.
		btOk.setText(" " + getResources().getString(R.string.public_ok)
				+ "(0) ");
		btOk.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.choosevideo_grid);

	}

	/**
	 * 初始化选择视频展示数据
	 */
	private void initVideoData() {
		// Each call builds a new adapter and gives it the same selection list, so earlier choices
		// can be marked again.
		gridViewAdapter = new ChooseVideoGridAdapter(this, getVideos(),
				mSelectedVideos);
		gridView.setAdapter(gridViewAdapter);
		gridViewAdapter
				.setOnItemClickListener(new ChooseVideoGridAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(ToggleButton togglebutton,
							int position, String photoPath, boolean isChecked) {
						L.d(TAG, "文件路径：" + photoPath);
						// A path is added only if absent and removed only if present, so the count
						// on the button matches the checked cells.
						if (isChecked) {
							if (!mSelectedVideos.contains(photoPath)) {
								mSelectedVideos.add(photoPath);
							}
						} else {
							if (mSelectedVideos.contains(photoPath)) {
								mSelectedVideos.remove(photoPath);
							}
						}
						btOk.setText(" "
								+ getResources().getString(R.string.public_ok)
								+ "(" + mSelectedVideos.size() + ") ");

						// The button is highlighted with white text while at least one video is
						// chosen, and is grey otherwise.
						if (mSelectedVideos.size() > 0) {
							btOk.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl);
							btOk.setTextColor(Color.WHITE);
						} else {

							btOk.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
							btOk.setTextColor(Color.GRAY);
						}

					}
				});
	}

	/**
	 * 获取视频数据
	 */
	@SuppressLint("DefaultLocale")
	private ArrayList<String> getVideos() {
		ArrayList<String> videos = new ArrayList<String>();
		ContentResolver mContentResolver = getContentResolver();
		String[] columns = { MediaStore.Video.Media.DATA };

		String mVideoTimeString = "date_added";
		// Rows come sorted by date_added ascending, and the loop walks back from the last row, so
		// the list ends up newest first.
		Cursor mCursor = mContentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null,
				null, mVideoTimeString);
		if (mCursor != null) {
			// On an empty cursor this move fails, but the loop then runs zero times.
			mCursor.moveToLast();// 定位到最后一条记录

			int fileNum = mCursor.getCount();
			for (int counter = 0; counter < fileNum; counter++) {
				Log.w("tag",
						"---shipin---file is:"
								+ mCursor.getString(mCursor
										.getColumnIndex(MediaStore.Images.Media.DATA)));
				// Videos in the app's own send, receive-cache or public group folders under
				// "/leading/im/" are skipped. The match ignores case and must start after the
				// first character of the path.
				String path = mCursor.getString(mCursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				// 跳过本应用收发文件目录下的视频
				if (path.toLowerCase().indexOf("/leading/im/") > 0
						&& (path.toLowerCase().indexOf("/file_send/") > 0
								|| path.toLowerCase().indexOf("/cache/file_recv/") > 0 || path
								.toLowerCase().indexOf("/file_publicgroup/") > 0)) {

					// The cursor must step back before continue, or the next pass would read the
					// same row again.
					mCursor.moveToPrevious();
					continue;
				}
				videos.add(path);
				mCursor.moveToPrevious();

			}
			mCursor.close();
			return videos;
		}
		return videos;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_btn:
			// 取消选择
			finish();
			break;
		case R.id.choosevideo_bottom_ok:
			// 选择视频完毕做出的响应
			L.d(TAG, "视频选择完毕");
			// From the public group files screen the dialog stays hidden here. The handler shows
			// it only in the calendar path, after a valid date is picked.
			loginDialog = DialogUtil.getLoginDialog(this);
			if (loginDialog != null) {
				// 群文件跳转过来不显示dalog。
				if (!stratActivityName.equals("publicgroupfileactivity")) {
					loginDialog.show();
				}

				((TextView) loginDialog.findViewById(R.id.dialogText))
						.setText(R.string.choosefile_operate);
			}
			// Runs on every OK click, even with nothing chosen, in which case an empty result list
			// is returned.
			afterChooseVideoOperate();
			break;
		default:
			break;
		}

	}

	// 选择完毕视频操作流程
	private void afterChooseVideoOperate() {

		// 判断 跳转选着视频页面来自于哪一个Activity
		// 1.来自于ChatActivity 公共群页面
		if (stratActivityName.equals("chatactivity")) {
			// Copying runs on a worker thread. A failed copy is logged and left out of the
			// result. Selected files with the same name from different folders map
			// to one target path.
			final String publicGroupFileDir = FilePathUtil
					.getFilePublicGroupDic(this);

			new Thread() {
				public void run() {
					// 响应给调用页面的Intent结果集

					ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();
					// Each file gets a new random UUID as its id. Its target is the group folder
					// plus the file's own name, so a source named clip.mp4 becomes the group
					// folder followed by clip.mp4.
					for (String filePath : mSelectedVideos) {
						String fileID = UUID.randomUUID().toString();
						// 复制文件到指定目录
						String newFilePath = publicGroupFileDir
								+ new File(filePath).getName();
						try {
							FileUtil.copyFile(filePath, newFilePath);
						} catch (Exception e) {
							L.d(TAG, "文件复制出错" + e.getMessage());
							continue;
						}

						FileModel fileModel = new FileModel(fileID, new File(
								newFilePath));
						commitFileModels.add(fileModel);
					}
					// Called from the worker thread once every copy has been tried. The chat route
					// never passes an expiry date.
					finishChooseVideoOperate(commitFileModels);

				};
			}.start();

		} else if (stratActivityName.equals("publicgroupfileactivity")) {// 2.来自于PublicGroupfileactivity 公屏文件页面
			// 得到设置文件过期时间（lose_time）
			// 1.若已经设置过（lose_time!=-1），直接获得lose_time时间
			// 2.若没有设置过（lose_time=-1），通过dialog获取过期时间，并且判断是否合法
			if (getSpUtil().getPublicGroupFileLoseTime() != -1) {
				// 获得当前时间
				Date currentDate = LZDataManager.GetCurrentDateTime();
				// The stored day count is added to the current time. With 7 stored days and a
				// current date of the 10th, the expiry is the 17th at the same time of day. No
				// wait dialog is shown on this path.
				Calendar cLoseDate = Calendar.getInstance();
				cLoseDate.setTime(currentDate);
				cLoseDate.add(Calendar.DATE,
						getSpUtil().getPublicGroupFileLoseTime());
				Date loseDate = cLoseDate.getTime();
				// 根据文件过期时间，开启一条线程，上传文件
				createResultCommitVideoThread(loseDate);
			} else {
				// 使用Dialog获取选择过期时间
				LZCalendarDialog
						.showCalendarSelectDialog(
								ChooseVideoActivity.this,
								new LZCalendarDialog.CalendarSelectClickListener() {
									@Override
									public void confirm(int selectYear,
											int selectMonth, int selectDay) {
										L.d(TAG, "群文件超时时间为: "
												+ selectYear + "年"
												+ +selectMonth + "月"
												+ selectDay + "日");
										// 获取当前时间：currentDate转为Calendar cLoseDate
										// ，进行比较（如果小于当前时间，提示狭小，请选择当前时间之后的时间）
										Date currentDate = LZDataManager
												.GetCurrentDateTime();
										// Its year, month and day are replaced just below, so only
										// its time of day, midnight, carries over into the expiry.
										Date selectDate = new Date(selectYear,
												selectMonth, selectDay);
										Calendar cLoseDate = Calendar
												.getInstance();
										cLoseDate.setTime(selectDate);
										cLoseDate.set(Calendar.YEAR, selectYear);
										// The picked month is treated as 1-based: a pick of 3 sets
										// Calendar.MONTH to 2, which is March.
										cLoseDate.set(Calendar.MONTH,
												selectMonth - 1);
										cLoseDate.set(Calendar.DAY_OF_MONTH,
												selectDay);
										Date loseDate = cLoseDate.getTime();
										// 比较选择时间与当前时间是否满足大于关系
										int compareResultCode = LZDateUtil
												.compareWithDate(loseDate,
														currentDate);
										// Only a result of 1, meaning the pick is later than now,
										// starts the upload. Any other result dismisses the wait
										// dialog and shows a notice asking for a later date, and
										// the activity stays open.
										if (compareResultCode == 1) {// 大于当前时间
											// 显示上传圈圈
											Message message = new Message();
											message.what = HANDLE_MESSAGE_SHOWDIALOG;
											handler.sendMessage(message);
											// 根据文件过期时间，开启一条线程，上传文件
											createResultCommitVideoThread(loseDate);

										} else {
											// 提示狭小，请选择当前时间之后的时间
											loginDialog.dismiss();
											LZDialog.showRadioDialog(
													ChooseVideoActivity.this,
													getString(R.string.public_dialog_title),
													getString(R.string.contact_chatinfo_publicgroup_files_reset_losetime),
													getString(R.string.public_ok),
													0, null);
										}

									}
								},
								getString(R.string.contact_chatinfo_publicgroup_files_losetime_dialogTitle));

			}
		}

	}

	// 根据文件过期时间，开启一条线程，上传文件
	private void createResultCommitVideoThread(final Date loseDate) {
		final String publicGroupFileDir = FilePathUtil
				.getFilePublicGroupDic(this);
		// The selection is copied before the thread starts, so later changes to mSelectedVideos do
		// not affect this upload.
		final ArrayList<String> selectedVideos = new ArrayList<String>(
				mSelectedVideos);

		new Thread() {
			public void run() {
				// 响应给调用页面的Intent结果集
				ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();
				for (String filePath : selectedVideos) {
					String fileID = UUID.randomUUID().toString();
					// 复制文件到指定目录
					String newFilePath = publicGroupFileDir
							+ new File(filePath).getName();
					try {
						FileUtil.copyFile(filePath, newFilePath);
					} catch (Exception e) {
						L.d(TAG, "文件复制出错" + e.getMessage());
						continue;
					}
					FileModel fileModel = new FileModel(fileID, new File(
							newFilePath));
					commitFileModels.add(fileModel);
				}

				// 1.若跳转页面为公屏群文件，切多选文件，返回的Intent需要携带返回的过期时间
				if (stratActivityName.equals("publicgroupfileactivity")) {
					finishChooseVideoOperate(commitFileModels, loseDate);
				} else {
					// 2.返回页面为chatactivity
					finishChooseVideoOperate(commitFileModels);
				}
			};
		}.start();
	}

	/**
	 * 完成选择视频附件操作
	 */
	private void finishChooseVideoOperate(ArrayList<FileModel> commitFileModels) {
		// Dismissal is conditional because on some routes the dialog was never shown. The results
		// go back under the "commitfilemodels" key.
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		Intent intent = new Intent();
		intent.putExtra("commitfilemodels", commitFileModels);

		setResult(RESULT_OK, intent);
		ChooseVideoActivity.this.finish();
	}

	/**
	 * 完成选择视频附件操作
	 */
	private void finishChooseVideoOperate(ArrayList<FileModel> commitFileModels,
			Date loseDate) {
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		Intent intent = new Intent();
		intent.putExtra("commitfilemodels", commitFileModels);
		// The expiry goes back as a serializable Date under "loseDate", next to the file list.
		intent.putExtra("loseDate", loseDate);

		setResult(RESULT_OK, intent);
		ChooseVideoActivity.this.finish();
	}

	/**
	 * Only the show-dialog message is handled, and it relies on loginDialog having been created by
	 * the OK click.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case HANDLE_MESSAGE_SHOWDIALOG:
				loginDialog.show();
				break;
			default:
				break;
			}

		}
	};

}
