/*
 * Lets the user preview a camera photo or a passed list of images, pick a send size, and return
 * prepared upload models to the caller. onCreate binds the views, then reads the "name" extra. For
 * "chatactivity", LoadImagePreviewAsyncTask copies and processes the temp camera file to a
 * UUID-prefixed path, records path to UUID in imageIDMap, and fills the pager. For
 * "choosephotoactivity", the pager is filled from the passed list instead. Pressing send in camera
 * mode runs ProcessCameraImageAsyncTask, which builds FileModel entries and returns them through
 * setResult; onDestroy cancels both tasks and drops view and data references.
 */
package com.obrobex.im.activity.contact.chat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.adapter.ChatImagePagerAdapter;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.LZBitmapUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.photo.HackyViewPager;
import com.obrobex.im.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * 拍照/选择图片进行预览的Activity
 */
public class ChatTakePhotoPreviewActivity extends FragmentActivity implements View.OnClickListener {
	private Button backBt;
	private Button sendBt;// 预览的发送按钮
	private TextView titleText;
	private HackyViewPager viewPager;
	private ChatImagePagerAdapter imagePagerAdapter;
	private TextView currentImageTypeDescription;
	private RelativeLayout checkSelectSendImageType;
	private LZRecyclingImageView selectImageTypeNavIconView;// 选择发送类型的导航指示
	private CheckBox selectCheckBox;
	/**
	 * Temp camera file name, relative to the screenshot cache directory; only set in camera mode.
	 */
	private String localTempImageFileName;
	/**
	 * Label array reused each time the size dialog opens; once created it always has three
	 * entries, matching size types 1 to 3.
	 */
	private String[] items;
	/**
	 * ProcessCameraImageAsyncTask branches on this value, and the size dialog preselects it.
	 */
	private int isResultImageSizeType = 1;/* 1=小图,2=高清图片,3=原图 */
	/**
	 * Read from the "name" extra; every mode branch in this activity compares against it.
	 */
	private String stratActivityName;// 来源于哪个Activity，chatactivity,choosephotoactivity
	private int pagerPosition;// 选中的position
	/**
	 * Paths shown in the pager and processed on send; in camera mode it holds only the processed
	 * photo.
	 */
	private ArrayList<String> chatImageUrlsArray;
	/**
	 * Written on the background thread and read in onPostExecute on the main thread.
	 */
	private String cameraImagePath;

	/**
	 * Maps each processed camera path to the UUID used in its file name; the send task reuses the
	 * UUID to name the thumbnail and the FileModel.
	 */
	private HashMap<String, String> imageIDMap = new HashMap<String, String>();
	/**
	 * 异步读取图片
	 */
	private LoadImagePreviewAsyncTask loadImagePreviewAsyncTask;
	private ProcessCameraImageAsyncTask processCameraImageAsyncTask;
	/**
	 * Loading dialog shown during send processing; finishChoosePictureOperate dismisses it.
	 */
	private Dialog mDialog;
	/**
	 * 提交给服务器的文件类
	 */
	private ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();

	/**
	 * flq marks the "images present" state and flp the empty state; onPostExecute swaps between
	 * them.
	 */
	private Drawable choosePhotoNavFlqDrawable;
	private Drawable choosePhotoNavFlpDrawable;

	/**
	 * Views must be bound before initIntentData, because it sets visibility and the title on them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_choose_or_camera_photo_preview);
		// Registered so an app-wide exit can close it; recycleMemory removes it again.
		ExitAppliation.getInstance().addActivity(this);
		initPhotoPreview();
		initIntentData();
	}

	private void initPhotoPreview() {
		titleText = (TextView) findViewById(R.id.chat_choose_or_camera_photo_title_text);
		backBt = (Button) findViewById(R.id.chat_choose_or_camera_photo_backbt);
		sendBt = (Button) findViewById(R.id.chat_choose_or_camera_photo_sendBt);
		viewPager = (HackyViewPager) findViewById(R.id.view_pager);
		currentImageTypeDescription = (TextView) findViewById(R.id.chat_choose_or_camera_photo_imagetype_text);
		selectImageTypeNavIconView = (LZRecyclingImageView) findViewById(R.id.chat_choose_or_camera_photo_choosephoto_fl);
		checkSelectSendImageType = (RelativeLayout) findViewById(R.id.chat_choose_or_camera_photo_select_sendimagetype);
		selectCheckBox = (CheckBox) findViewById(R.id.chat_choose_or_camera_photo_checkbox);
		choosePhotoNavFlqDrawable = getResources().getDrawable(R.drawable.flq);
		choosePhotoNavFlpDrawable = getResources().getDrawable(R.drawable.flp);
		checkSelectSendImageType.setOnClickListener(this);
		backBt.setOnClickListener(this);
		sendBt.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_choose_or_camera_photo_backbt:
			finish();
			break;
		case R.id.chat_choose_or_camera_photo_sendBt:
			// In camera mode the list stays empty until LoadImagePreviewAsyncTask finishes, so
			// send does nothing before the photo is ready.
			if(chatImageUrlsArray != null && chatImageUrlsArray.size() > 0){
				mDialog = DialogUtil.getLoginDialog(this);
				if (mDialog != null) {
					mDialog.show();
					((TextView) mDialog.findViewById(R.id.dialogText))
							.setText(R.string.choosefile_operate);
				}
				// Only camera mode starts processing here; the dialog stays open until the task's
				// onPostExecute dismisses it.
				if (stratActivityName.equals("chatactivity")) {
					processCameraImageAsyncTask = new ProcessCameraImageAsyncTask();
					processCameraImageAsyncTask.execute();
				} else if (stratActivityName.equals("choosephotoactivity")) {
				}
			}
			break;
		case R.id.chat_choose_or_camera_photo_select_sendimagetype:
			if(chatImageUrlsArray != null && chatImageUrlsArray.size() > 0){
				showDialogSendImageTypeWithFromActivity();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照预览 显示选择发送图片的类型对话框
	 */
	private void showDialogSendImageTypeWithFromActivity() {
		// Clears the previous labels instead of allocating a new array.
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i] = null;
			}
		} else {
			items = new String[3];
		}
		if (stratActivityName.equals("chatactivity")) {
			// Sizes are estimates from the first file's length: for a 2,000,000-byte file the
			// labels show about a quarter (500,000 bytes), about a half (1,000,000) and the full
			// size, formatted by changeLongToFileSize.
			File file = new File(chatImageUrlsArray.get(0));
			long size = file.length();
			String smallPhoto = getString(R.string.public_small_photo) + "(" + getString(R.string.public_about)
					+ FileUtil.changeLongToFileSize(size / 4) + ")";
			String definitionPhoto = getString(R.string.public_definition_photo) + "(" + getString(R.string.public_about)
					+ FileUtil.changeLongToFileSize(size / 2) + ")";
			String largePhoto = getString(R.string.public_large_photo) + "(" + FileUtil.changeLongToFileSize(size) + ")";
			items[0] = smallPhoto;
			items[1] = definitionPhoto;
			items[2] = largePhoto;
			// confirm maps results 1, 2 and 3 to the size types; any other value falls back to the
			// small type.
			LZDialog.showChoosePhotoListDialog(this, getString(R.string.public_select_photo_size), items,
					isResultImageSizeType, new LZDialog.ChoosePhotoDialogItemClickListener() {

						public void confirm(int result) {
							switch (result) {
							case 1:
								isResultImageSizeType = 1;
								currentImageTypeDescription.setText(getString(R.string.public_small_photo));
								break;
							case 2:
								isResultImageSizeType = 2;
								currentImageTypeDescription.setText(getString(R.string.public_definition_photo));
								break;
							case 3:
								isResultImageSizeType = 3;
								currentImageTypeDescription.setText(getString(R.string.public_large_photo));
								break;
							default:
								isResultImageSizeType = 1;
								currentImageTypeDescription.setText(getString(R.string.public_small_photo));
								break;
							}
						}
					});
		} else if (stratActivityName.equals("choosephotoactivity")) {

		}

	}

	/**
	 * 初始化传递过来的Intent数据
	 */
	@SuppressWarnings("unchecked")
	private void initIntentData() {
		stratActivityName = getIntent().getStringExtra("name");
		/**
		 * 当拍照和重新选择图片时用这个Brower
		 */
		if (ImageLoader.chatImageBrowerInstance == null) {
			// The shared browser loader is initialized once, with the application's configuration;
			// later openings reuse the existing instance.
			ImageLoader.getChatImageBrowerInstance().init(
					LZImApplication.getInstance().getChatImageBrowerImageLoaderConfiguration());
		}
		// 初始化
		imagePagerAdapter = new ChatImagePagerAdapter(getSupportFragmentManager());
		//根据传递过来的值，进行相应的处理
		if (stratActivityName.equals("chatactivity")) {
			// 来源于Activity
			selectCheckBox.setVisibility(View.GONE);
			// Combined with the screenshot cache directory inside LoadImagePreviewAsyncTask.
			localTempImageFileName = getIntent().getStringExtra("localTempImageFileName");
			// ViewPager clamps the current item to the last page, so with the single camera image
			// page 0 is shown.
			pagerPosition = 1;
			titleText.setText(getString(R.string.public_preview));

			// Starts empty; onPostExecute of the load task adds the processed photo.
			chatImageUrlsArray = new ArrayList<String>();
			initFromTakeCameraPhoto();
		} else if (stratActivityName.equals("choosephotoactivity")) {
			selectCheckBox.setVisibility(View.VISIBLE);
			// 接收到的position
			pagerPosition = getIntent().getIntExtra("image_index", 0);
			// 图片列表
			chatImageUrlsArray = (ArrayList<String>) getIntent().getSerializableExtra("image_urls");
			// pager适配器
			initViewPagerAdapter();
		} else {
			// Any other source loads nothing and leaves the list null, so the click guards ignore
			// send and size selection.
			selectCheckBox.setVisibility(View.GONE);
		}
	}

	/**
	 * 当使用拍照上传图片时，从相机过来
	 */
	private void initFromTakeCameraPhoto() {
		// Copying and compressing the photo runs off the main thread.
		loadImagePreviewAsyncTask = new LoadImagePreviewAsyncTask();
		loadImagePreviewAsyncTask.execute();
	}

	/**
	 * 发送拍照的图片
	 */
	private void finishChoosePictureOperate() {
		// The dialog is dismissed before finish so its window does not outlive the activity.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		Intent intent = new Intent();
		/**
		 * 文件序列化，并通过setResult(-1，intent)返回
		 */
		synchronized (intent) {
			// The caller reads the prepared models under the "commitfilemodels" key.
			intent.putExtra("commitfilemodels", commitFileModels);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	//初始化viewpager：设置适配器，设置滑动监听viewPagerOnPageChangeListener，设置默认位置viewpager.setCurrentItem(pagerPosition)
	private void initViewPagerAdapter() {
		// The adapter gets its list before it is attached, and setCurrentItem follows setAdapter
		// so the index applies to the filled pager.
		imagePagerAdapter.setImageFileList(chatImageUrlsArray);
		viewPager.setAdapter(imagePagerAdapter);
		viewPager.setOnPageChangeListener(viewPagerOnPageChangeListener);
		viewPager.setCurrentItem(pagerPosition);
	}

	/**
	 * 预览图片Pager滑动监听
	 */
	private ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		// All three callbacks are empty; the listener is set only so the pager has one.
		public void onPageSelected(int position) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * 读取拍照图片，异步预览操作
	 */
	private class LoadImagePreviewAsyncTask extends AsyncTask<Void, Void, Object> {
		/**
		 * UUID of the new file name, carried from doInBackground to onPostExecute.
		 */
		private String newImageUUID;

		@Override
		protected Object doInBackground(Void... params) {
			// 拍照
			ImageLoader.getChatImageBrowerInstance().clearMemoryCache();// 先清除之前加载的缓存
			//进行文件复制，并压缩，存入文件系统和内存系统
			File file = new File(FilePathUtil.getFileScreenShotCacheDic(ChatTakePhotoPreviewActivity.this)
					+ localTempImageFileName);
			String oldFilePath = file.getAbsolutePath();
			String newDirFilePath = FilePathUtil.getFileSendOriDic(ChatTakePhotoPreviewActivity.this);
			// New name is the send-original directory, then a random UUID, then the temp name; for
			// example "IMG.jpg" becomes "<uuid>IMG.jpg", so two shots with the same temp name do
			// not collide.
			String newFileUUID = UUID.randomUUID().toString();
			String newFilePath = newDirFilePath + newFileUUID + file.getName();
			// The returned path, not newFilePath, is what the pager shows and what is keyed in
			// imageIDMap.
			cameraImagePath = LZBitmapUtil.processTakePhoto2(oldFilePath, newFilePath); // 预览处理后的图片
			newImageUUID = newFileUUID;
			return params;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// List and map are changed here on the main thread, after the background work is done.
			chatImageUrlsArray.add(cameraImagePath);
			imageIDMap.put(cameraImagePath, newImageUUID);
			//初始化viewpager
			initViewPagerAdapter();

			// The list is non-empty right after the add, so the enabled send styling applies; the
			// else branch holds the disabled look.
			if (chatImageUrlsArray.size() > 0) {
				sendBt.setText(getResources().getString(R.string.public_send));
				sendBt.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl);
				sendBt.setTextColor(Color.WHITE);
				currentImageTypeDescription.setTextColor(getResources().getColor(R.color.action_sheet_button_blue));
				selectImageTypeNavIconView.setImageDrawable(choosePhotoNavFlqDrawable);
			} else {
				sendBt.setText(getResources().getString(R.string.public_send));
				sendBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
				sendBt.setTextColor(Color.GRAY);
				currentImageTypeDescription.setTextColor(getResources().getColor(R.color.text_gray));
				selectImageTypeNavIconView.setImageDrawable(choosePhotoNavFlpDrawable);
			}
		}

	}

	/**
	 * 处理拍照发送图片,异步加载
	 */
	private class ProcessCameraImageAsyncTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			// The count is read once before the loop, and the result list is pre-sized to match.
			int count = chatImageUrlsArray.size();
			commitFileModels.ensureCapacity(count);
			for (int i = 0; i < count; i++) {
				String localImageUrl = chatImageUrlsArray.get(i);
				File localImageFile = new File(localImageUrl);
				// For the camera photo this is the UUID stored by the load task; the thumbnail
				// file name is built from it plus a size template.
				String UUID = imageIDMap.get(localImageUrl);
				String pcacheFileLocalPath = FilePathUtil.getFileSendCacheDic(ChatTakePhotoPreviewActivity.this) + UUID
						+ "_size_{width}_{height}" + ".jpg"; // 压缩后的路径
				String textLocalPath = localImageUrl; // 文件名称
				// Types 1 and 2 compress to a new path and type 3 keeps the original. If
				// compression throws, textLocalPath keeps its initial value, so the original file
				// is used.
				try {
					/* 1=小图,2=高清图片,3=原图 */
					switch (isResultImageSizeType) {
					case 1:
						textLocalPath = LZBitmapUtil.cmpressImage(localImageFile,localImageUrl, textLocalPath, isResultImageSizeType);
						break;
					case 2:
						textLocalPath = LZBitmapUtil.cmpressImage(localImageFile,localImageUrl, textLocalPath, isResultImageSizeType);
						break;
					case 3:
						textLocalPath = localImageUrl;
						break;
					}
				} catch (Exception e) {
				}
				// 生成预览图
				pcacheFileLocalPath = LZBitmapUtil.cmpressImage(textLocalPath, pcacheFileLocalPath, 240, 240, 5);
				// Each model pairs the image UUID with the file to upload and is tagged "picture".
				FileModel fileModel = new FileModel(UUID, new File(textLocalPath));
				fileModel.setFileCacheName(pcacheFileLocalPath);
				fileModel.setForUse("picture");
				commitFileModels.add(fileModel); // 保存压缩后的原图，加入上载类表中
			}
			return params;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Runs on the main thread after every image is processed, returning the models and
			// closing the activity.
			finishChoosePictureOperate();
		}
	}

	@Override
	protected void onDestroy() {
		// References are released before the superclass teardown.
		recycleMemory();
		super.onDestroy();
	}

	/**
	 * Drops listeners and references so the views and lists can be collected after the activity
	 * ends.
	 */
	private void recycleMemory() {
		ExitAppliation.getInstance().removeActivity(this);
		if (titleText != null) {
			titleText.setText(null);
			titleText = null;
		}
		if (backBt != null) {
			backBt.setOnClickListener(null);
			backBt = null;
		}
		if (sendBt != null) {
			sendBt.setOnClickListener(null);
			sendBt = null;
		}
		if (checkSelectSendImageType != null) {
			checkSelectSendImageType.setOnClickListener(null);
			checkSelectSendImageType = null;
		}
		if (selectCheckBox != null) {
			selectCheckBox.setOnCheckedChangeListener(null);
			selectCheckBox = null;
		}

		if (imagePagerAdapter != null) {
			imagePagerAdapter.recycleMemory();
			imagePagerAdapter = null;
		}
		if (viewPager != null) {
			viewPager.setAdapter(null);
			viewPager.setOnPageChangeListener(null);
			viewPager = null;
		}
		if (currentImageTypeDescription != null) {
			currentImageTypeDescription.setText(null);
			currentImageTypeDescription = null;
		}
		// Resets the size type and pager index along with the other state.
		isResultImageSizeType = 0;
		pagerPosition = 0;

		if (!TextUtils.isEmpty(localTempImageFileName)) {
			localTempImageFileName = null;
		}
		if (!TextUtils.isEmpty(stratActivityName)) {
			stratActivityName = null;
		}
		if (!TextUtils.isEmpty(cameraImagePath)) {
			cameraImagePath = null;
		}
		if (chatImageUrlsArray != null) {
			chatImageUrlsArray.clear();
			chatImageUrlsArray = null;
		}
		if (items != null) {
			items = null;
		}
		if (imageIDMap != null) {
			imageIDMap.clear();
			imageIDMap = null;
		}
		// Cancelling a running AsyncTask means its onPostExecute is not called, so neither task
		// touches the fields nulled above.
		if (loadImagePreviewAsyncTask != null) {
			loadImagePreviewAsyncTask.cancel(true);
			loadImagePreviewAsyncTask = null;
		}
		if (processCameraImageAsyncTask != null) {
			processCameraImageAsyncTask.cancel(true);
			processCameraImageAsyncTask = null;
		}
		// Removing the callback detaches the drawable from any view that still references it.
		if (choosePhotoNavFlqDrawable != null) {
			choosePhotoNavFlqDrawable.setCallback(null);
			choosePhotoNavFlqDrawable = null;
		}
		if (choosePhotoNavFlpDrawable != null) {
			choosePhotoNavFlpDrawable.setCallback(null);
			choosePhotoNavFlpDrawable = null;
		}
	}

}
