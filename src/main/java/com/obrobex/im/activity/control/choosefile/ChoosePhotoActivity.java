/*
 * Lets the user pick photos from the device's image store and returns them to the calling screen
 * through the activity result. A background task queries MediaStore newest first and groups the
 * rows into albums. When it finishes, it fills the grid with up to 100 recent photos and builds
 * the album popup. Selections are kept in the application-wide map keyed by image id. The "name"
 * extra sets the mode: a QR-scan caller gets one path back at once, a chat caller gets compressed
 * copies plus 240x240 thumbnails, a public-group caller also gets an expiry date, and a web-view
 * caller gets only the chosen size type. onDestroy releases views, lists, shared task queues and
 * running tasks.
 */
package com.obrobex.im.activity.control.choosefile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.control.choosefile.bean.AlbumModel;
import com.obrobex.im.activity.control.choosefile.bean.PhotoModel;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZBitmapUtil;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.view.LZCalendarDialog;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZRecycleRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the click listener for the title and bottom-bar buttons and as the item listener for the
 * album list in the popup; the photo grid reports taps through its own adapter listener.
 */
public class ChoosePhotoActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private static final String TAG = "ChoosePhotoActivity";
	private Button choosePhotoBackBt;
	private Button choosePhotoSendBt;
	private Button albumNameTextView;
	private GridView photoGridView;
	private ListView albumListView;
	private LZRecycleRelativeLayout choosePhotoTitleView;
	private LZRecycleRelativeLayout choosePhotoBottomView;
	private LZRecycleRelativeLayout choosePhotoSelectImageSize;
	private TextView choosePhotoOriginalImage;
	/**
	 * Every image row in query order, newest DATE_TAKEN first; it also serves as the list of the
	 * all-photos album.
	 */
	private ArrayList<PhotoModel> mPhotos = new ArrayList<PhotoModel>();
	/**
	 * The first 100 entries of mPhotos, or all of them when fewer exist; this is the list the grid
	 * shows by default.
	 */
	private ArrayList<PhotoModel> recentPhotos = new ArrayList<PhotoModel>();
	/**
	 * Albums in popup order: the recent and all-photos entries at index 0 and 1 when any row
	 * exists, then one entry per bucket in order of first appearance.
	 */
	private ArrayList<AlbumModel> listImageInfo = new ArrayList<AlbumModel>();
	/**
	 * Maps a bucket name to its album during the scan, so a later row finds the album already
	 * created for its bucket.
	 */
	private ConcurrentHashMap<String, AlbumModel> myhash = new ConcurrentHashMap<String, AlbumModel>();
	private PopupWindow photoFolderPopWindow;
	private View photoFolderPopupView;
	private ChoosePhotoAdapter choosePhotoAdapter;
	private ImageAsyncTask imageAsyncTask;
	private Cursor cursor;
	private AlbumPopupWindowAdapter albumListAdapter;
	/**
	 * Three labels for the size dialog, reused each time that dialog opens.
	 */
	private String[] items;
	private ImageView choosePhotoNav;
	private Drawable choosePhotoNavFlqDrawable,choosePhotoNavFlpDrawable;
	private Dialog mDialog;
	private ProcessAndResultPhotoAsync resultPhotoAsync;
	/**
	 * Files of the currently selected photos, rebuilt each time the size dialog opens.
	 */
	private ArrayList<File>originalImageSizeArray = new ArrayList<File>();
	/**
	 * Value of the "name" extra that sets the mode; it is compared with fixed keys such as
	 * chatactivity and captureactivity.
	 */
	private String stratActivityName;
	/**
	 * Set at the end of the image scan; until then the album button does nothing, because the
	 * popup does not exist yet.
	 */
	private boolean loadPhotoSuccess = false;
	
	//原图类型，表示那种类型大小
	private int isResultImageSizeType = 1;
	public int mScreenWidth, mScreenHeight,languageType = 0;
	private AlbumModel allAlbumModel,recentAlbumModel;
	/**
	 * Scratch values of processImageSize: the last file's length in bytes and the same length in
	 * KB.
	 */
	private long fileLength = 0,fileSize = 0;
	/**
	 * Size estimates in KB taken from the last file passed to processImageSize, and the current
	 * count of selected photos.
	 */
	private int smallImageSize = 0,definitionImageSize = 0,selectedPhotoSize = 0;
	/**
	 * Path of the first scanned row, which is the newest photo; it becomes the cover of both the
	 * recent and the all-photos album.
	 */
	private String allPhotoPathFile = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_photo_view);
		ExitAppliation.getInstance().addActivity(this);
		// Empties the image loader's memory cache and drops pending messages of the local display
		// options before anything loads.
		ImageLoader.getInstance().clearMemoryCache();
		if(LZImApplication.getInstance().getOptionsLocal() != null) LZImApplication.getInstance().getOptionsLocal().getHandler().removeCallbacksAndMessages(null);
		// The selection map is static and outlives this activity, so entries left from an earlier
		// visit are cleared before any count is shown.
		if(LZImApplication.mSelectedPhotoSparseArray.size() > 0) LZImApplication.mSelectedPhotoSparseArray.clear();
		// Views must be bound first, because initChoosePhotoData writes to them and starts the
		// scan.
		initChoosePhotoView();
		initChoosePhotoData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen comes to the front, its short class name is stored in shared
		// preferences as the current activity.
		LZImApplication.getInstance().getSpUtil().setCurrentActiviry(getCurrentActivityName());
	}
	
	/**
	 * 返回当前Activity的类名
	 * @return	当前Activity的类名
	 */
	private String getCurrentActivityName(){
		String locaName = this.toString();
		// Default toString gives package.Class@hash, and the text between the last dot and the @
		// is the class name; for example, ...choosefile.ChoosePhotoActivity@41a2 yields
		// ChoosePhotoActivity.
		locaName = locaName.substring(locaName.lastIndexOf(".") + 1, locaName.indexOf("@"));
		L.d(TAG, locaName);
		return locaName;
	}

	private void initChoosePhotoView(){
		choosePhotoBackBt = (Button)findViewById(R.id.choosephoto_backbt);
		choosePhotoSendBt = (Button)findViewById(R.id.choosephoto_sendBt);
		albumNameTextView = (Button)findViewById(R.id.all_photo_album);
		photoGridView = (GridView)findViewById(R.id.choosephoto_gridview);
		choosePhotoTitleView = (LZRecycleRelativeLayout)findViewById(R.id.choosephoto_titleview);
		choosePhotoBottomView = (LZRecycleRelativeLayout)findViewById(R.id.choosephoto_bottomview);
		choosePhotoSelectImageSize = (LZRecycleRelativeLayout)findViewById(R.id.choosephoto_imagesize);
		choosePhotoOriginalImage = (TextView)findViewById(R.id.choosephoto_originalimage);
		choosePhotoNav = (ImageView)findViewById(R.id.choosephoto_fl);
		
		choosePhotoBackBt.setOnClickListener(this);
		choosePhotoSendBt.setOnClickListener(this);
		albumNameTextView.setOnClickListener(this);
		choosePhotoSelectImageSize.setOnClickListener(this);
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metric = new DisplayMetrics();
		display.getMetrics(metric);
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
		// Half the display width is written to a shared static in LZDataManager for other code to
		// read; for example, a 1080-pixel-wide display gives 540.
		LZDataManager.CHOOSE_PHOTO_IMAGE_SIZE = display.getWidth() / 2;
		
		//nav图标
		choosePhotoNavFlqDrawable = getResources().getDrawable(R.drawable.flq);
		choosePhotoNavFlpDrawable = getResources().getDrawable(R.drawable.flp);
	}
	
	/**
	 * Called once from ImageAsyncTask.onPostExecute, after listImageInfo is complete; the popup
	 * must exist before showPopupWindow runs.
	 */
	private void initChoosePhotoPopupView(){
		//专辑适配器
		albumListAdapter = new AlbumPopupWindowAdapter();
		
		photoFolderPopupView = View.inflate(getApplicationContext(), R.layout.choosephoto_popupview, null);
		// The popup spans the full screen width and 71.8 percent of its height; on a
		// 1920-pixel-high screen, (int)(1920 * 0.718) gives 1378.
		photoFolderPopWindow = new PopupWindow(photoFolderPopupView, mScreenWidth, (int)(mScreenHeight * 0.718), true);
		photoFolderPopWindow.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable, so that touches outside
        // the popup dismiss it.
        photoFolderPopWindow.setBackgroundDrawable(new BitmapDrawable()); 
		
		albumListView = (ListView)photoFolderPopupView.findViewById(R.id.choosephoto_popup_listview);
        albumListView.setAdapter(albumListAdapter);
        // Passes the list the scan filled; refreshAlbumData stores it back into listImageInfo and
        // notifies the list view.
        albumListAdapter.refreshAlbumData(listImageInfo);
        albumListView.setOnItemClickListener(this);
	}
	
	/**
	 * 弹出选择照片列表PopupWindow
	 */
	public void showPopupWindow(){
		// Shows the popup only while the activity is not finishing; photoFolderPopWindow must
		// already exist, which the album button ensures by checking loadPhotoSuccess.
		if(!isFinishing()){
			// The popup drops down below the bottom bar.
			photoFolderPopWindow.showAsDropDown(choosePhotoBottomView);
			photoFolderPopWindow.setAnimationStyle(R.style.choose_photo_popwin_anim_style);
			photoFolderPopWindow.setFocusable(true);
			photoFolderPopWindow.setOutsideTouchable(true);
			photoFolderPopWindow.update();
		}
	}
	
	/**
	 * 初始化照片
	 */
	private void initChoosePhotoData(){
		// languageType is read once here and later sets the format of the album count in the
		// popup.
		languageType = LZImApplication.getInstance().getSpUtil().getLZIMLanguage();
		stratActivityName = getIntent().getStringExtra("name");
		// Chat, public-group and web-view callers see the size choice and the nav icon, and each
		// gets its own send label. The QR-scan caller gets neither, nor a send button, and picks
		// with a single tap. Any other caller hides only the size choice and the icon.
		if(stratActivityName.equals("chatactivity")){
			choosePhotoOriginalImage.setVisibility(View.VISIBLE);
			choosePhotoNav.setVisibility(View.VISIBLE);
			choosePhotoNav.setImageDrawable(choosePhotoNavFlpDrawable);
			choosePhotoSendBt.setText(getString(R.string.public_send));
		}else if(stratActivityName.equals("publicgroupfileactivity")||stratActivityName.equals("oawebviewactivity")){
			choosePhotoOriginalImage.setVisibility(View.VISIBLE);
			choosePhotoNav.setVisibility(View.VISIBLE);
			choosePhotoNav.setImageDrawable(choosePhotoNavFlpDrawable);
			choosePhotoSendBt.setText(getString(R.string.contact_chatinfo_publicgroup_files_commit));
		}else if(stratActivityName.equals("captureactivity")){
			choosePhotoOriginalImage.setVisibility(View.GONE);
			choosePhotoNav.setVisibility(View.GONE);
			choosePhotoSendBt.setVisibility(View.GONE);
			
		}else{
			choosePhotoOriginalImage.setVisibility(View.GONE);
			choosePhotoNav.setVisibility(View.GONE);
		}
		
		// The grid starts on the still-empty mPhotos; the background scan fills the lists and
		// switches the grid to recentPhotos when it ends.
		choosePhotoAdapter = new ChoosePhotoAdapter(mPhotos);
		photoGridView.setAdapter(choosePhotoAdapter);
		photoGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		choosePhotoAdapter.setOnItemClickListener(new ChoosePhotoAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(ToggleButton toggleButton, ImageView imageView, int position, int imageID, String path, boolean isChecked) {
				L.d(TAG, "文件路径：" + path);
				// In QR-scan mode a tap returns that one photo at once, under a random id, without
				// touching the selection map.
				if(stratActivityName.equals("captureactivity")){
					imageView.setVisibility(View.GONE);
					//返回文件路径
					FileModel fileModel = new FileModel(UUID.randomUUID().toString(), new File(path));
					ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();
					commitFileModels.add(fileModel);
					finishChoosePictureOperateForQRCode(commitFileModels);
				}else{
					// Checking adds the id only if it does not already map to this path.
					// Unchecking removes it only when the stored path matches, so an id holding
					// another path is left alone.
					if(isChecked){
						if(!LZImApplication.mSelectedPhotoSparseArray.get(imageID, "").equals(path)){
							LZImApplication.mSelectedPhotoSparseArray.put(imageID, path);
						}
					}else{
						if(LZImApplication.mSelectedPhotoSparseArray.get(imageID, "").equals(path)){
							LZImApplication.mSelectedPhotoSparseArray.remove(imageID);
						}
					}
					
					/**
					 * 更新已选择图片数量
					 */
					selectedPhotoSize = LZImApplication.mSelectedPhotoSparseArray.size();
					// The label first resets to the plain send text, then gets a count suffix when
					// something is selected.
					choosePhotoSendBt.setText(getResources().getString(R.string.public_send));
					if(selectedPhotoSize > 0){
						if(stratActivityName.equals("chatactivity")){
							// Chat shows the count against a limit of nine; three picks give the
							// send string followed by (3/9).
							choosePhotoSendBt.setText(" "+getResources().getString(R.string.public_send) + "("+selectedPhotoSize+"/9" + ")");
						}else if(stratActivityName.equals("publicgroupfileactivity")||stratActivityName.equals("oawebviewactivity")){
							// Reads the language setting again instead of using languageType.
							// Value 1 shows only the count, 2 shows it over nine, and any other
							// value keeps the plain send text set above.
							switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()) {
							case 1:
								choosePhotoSendBt.setText(getResources().getString(R.string.contact_chatinfo_publicgroup_files_commit) + "(" + selectedPhotoSize + ")");
								break;
							case 2:
								choosePhotoSendBt.setText(getResources().getString(R.string.contact_chatinfo_publicgroup_files_commit) + "(" + selectedPhotoSize + "/9" + ")");
								break;
							}
						}
						
						// Any selection highlights the send button and the size label, and
						// switches the nav icon to flq.
						choosePhotoSendBt.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl);
						choosePhotoSendBt.setTextColor(Color.WHITE);
						choosePhotoOriginalImage.setTextColor(getResources().getColor(R.color.action_sheet_button_blue));
						
						choosePhotoNav.setImageDrawable(choosePhotoNavFlqDrawable);
					}else{
						if(stratActivityName.equals("chatactivity")){
							choosePhotoSendBt.setText(getResources().getString(R.string.public_send));
						}else if(stratActivityName.equals("publicgroupfileactivity")||stratActivityName.equals("oawebviewactivity")){
							choosePhotoSendBt.setText(getResources().getString(R.string.contact_chatinfo_publicgroup_files_commit));
						}
						// With nothing selected, the size choice falls back to type 1. Of the two
						// setText calls on the size label the second wins, so the label shows the
						// small-photo text.
						choosePhotoOriginalImage.setText(getString(R.string.public_original_image));
						choosePhotoSendBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
						choosePhotoSendBt.setTextColor(Color.GRAY);
						isResultImageSizeType = 1;
						choosePhotoOriginalImage.setText(getString(R.string.public_small_photo));
						choosePhotoOriginalImage.setTextColor(getResources().getColor(R.color.text_gray));
						
						choosePhotoNav.setImageDrawable(choosePhotoNavFlpDrawable);
					}
					
				}
			}

			@Override
			public void onItemNotClick() {
				// Shows the public_select_photo_count message as a short toast.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.public_select_photo_count), Toast.LENGTH_SHORT).show();
			}
		});
		// listImageInfo is cleared first, so the recent and all-photos entries land at index 0 and
		// 1; the scan then runs on LZAsyncTask's two-thread executor.
		listImageInfo.clear();
		imageAsyncTask = new ImageAsyncTask();
		imageAsyncTask.executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choosephoto_backbt:{
			finish();
			break;
		}
		case R.id.all_photo_album:{
			// Ignored until the scan has finished and built the popup.
			if(loadPhotoSuccess == true) showPopupWindow();
			break;
		}
		case R.id.choosephoto_sendBt:{
			// Does nothing when no photo is selected; the send button is grey in that state.
			if(selectedPhotoSize != 0){
				// The web-view caller gets only the size type, from 1 to 3. The selected paths
				// stay in the shared selection map, and nothing is compressed here.
				if(stratActivityName.equals("oawebviewactivity")){
					//返回文件路径
					Intent intent = new Intent();
					intent.putExtra("isResultImageSizeType", isResultImageSizeType);
					setResult(RESULT_OK, intent);
					finish();
					return ;
				}
				mDialog = DialogUtil.getChooseDialog(this);
				if(mDialog != null){
					// For the public-group caller the dialog is not shown yet, since a date dialog
					// may come first; createResultCommitPictureThread shows it when the work
					// starts.
					if(!stratActivityName.equals("publicgroupfileactivity"))mDialog.show();
					((TextView)mDialog.findViewById(R.id.dialogText)).setText(R.string.choosefile_operate);
				}
				afterChoosePictureOperate();
			}
			break;
		}
		case R.id.choosephoto_imagesize:{
			if(selectedPhotoSize > 0){
				originalImageSizeArray.clear();
				// items is reused between opens: its three slots are set to null, or the array is
				// created on first use.
				if(items != null){
					for(int i=0;i<items.length;i++){
						items[i] = null;
					}
				}else{
					items = new String[3];
				}
				// processImageSize overwrites the shared estimates on each pass, so after the loop
				// smallImageSize and definitionImageSize hold the values for the last selected
				// file only.
				for(int i=0;i<selectedPhotoSize;i++){
					File file = new File(LZImApplication.mSelectedPhotoSparseArray.valueAt(i));
					originalImageSizeArray.add(file);
					L.d(TAG, "原图路径为: " + file.getPath());
					processImageSize(file);
				}
				
				DecimalFormat dFormat = new DecimalFormat("#.00");
				String smallStringSize = null,definitionStringSize = null;
				// The total bytes of all selected files sets the unit. Below 1024 the estimates
				// are a quarter and a half of the total in bytes, so 800 gives 200.00B and
				// 400.00B.
				long fileLongLength = FileUtil.getFileListLength(originalImageSizeArray);
				if(fileLongLength < 1024){
					smallStringSize = dFormat.format(fileLongLength / 4.0) + "B"; 
					definitionStringSize = dFormat.format(fileLongLength / 2.0) + "B"; 
				}else if(fileLongLength >= 1024 && fileLongLength < 1048576 ){
					// Kilobytes come from whole-number division first: 300000 bytes gives 292,
					// then 73.00KB and 146.00KB.
					smallStringSize = dFormat.format(fileLongLength/1024/4.0) + "KB";
					definitionStringSize = dFormat.format(fileLongLength/1024/2.0) + "KB";
				}
				// Above one megabyte, the estimate is the last file's per-file figure times the
				// file count; 100 KB times 12 files is 1200, shown as 1200/1000 = 1MB.
				if(fileLongLength < 1073741824 && fileLongLength >  1048576){
					if(smallImageSize * originalImageSizeArray.size() < 1024){
						smallStringSize = Integer.toString(smallImageSize * originalImageSizeArray.size()) + "KB";
					}else{
						smallStringSize = Integer.toString((smallImageSize * originalImageSizeArray.size() / 1000) ) + "MB";
					}
					if(definitionImageSize * originalImageSizeArray.size() < 1024){
						definitionStringSize = Integer.toString(definitionImageSize * originalImageSizeArray.size()) + "KB";
					}else{
						definitionStringSize = Integer.toString((definitionImageSize * originalImageSizeArray.size() / 1000)) + "MB";
					}
				}
				
				String small = getString(R.string.public_small_photo) + "(" + getString(R.string.public_about) + smallStringSize + ")";
				String definition = getString(R.string.public_definition_photo) + "(" + getString(R.string.public_about) + definitionStringSize + ")";
				// The large option shows the real total as formatted by FileUtil, not an estimate.
				String large = getString(R.string.public_large_photo) + "(" + FileUtil.getFileListSize(originalImageSizeArray) + ")";
				items[0] = small;
				items[1] = definition;
				items[2] = large;
				
				// The dialog opens with the current type preselected. A result of 1, 2 or 3 sets
				// the type and the label; any other value falls back to small.
				LZDialog.showChoosePhotoListDialog(this, getString(R.string.public_select_photo_size), items, isResultImageSizeType, new LZDialog.ChoosePhotoDialogItemClickListener() {
					
					@Override
					public void confirm(int result) {
						switch (result) {
						case 1:
							isResultImageSizeType = 1;
							choosePhotoOriginalImage.setText(getString(R.string.public_small_photo));
							break;
						case 2:
							isResultImageSizeType = 2;
							choosePhotoOriginalImage.setText(getString(R.string.public_definition_photo));
							break;
						case 3:
							isResultImageSizeType = 3;
							choosePhotoOriginalImage.setText(getString(R.string.public_large_photo));
							break;
						default:
							isResultImageSizeType = 1;
							choosePhotoOriginalImage.setText(getString(R.string.public_small_photo));
							break;
						}
					}
				});
			}
			break;
		}

		default:
			break;
		}
	}
	
	/**
	 * 根据单个原图大小估算小图和高清图的大小(KB)
	 * @param file
	 */
	private void processImageSize(File file){
		
		// Only files under 1 MB and between 1 and 199 KB get scaled estimates; a 140 KB file gives
		// 70 KB small and 100 KB definition. Every other size, including files under 1 KB whose KB
		// value is 0, gets 100 and 200.
		fileLength = file.length();
		if(fileLength < 1048576){
			fileSize = fileLength / 1024;
			if(fileSize < 200 && fileSize > 0){
				smallImageSize = (int)(fileSize / 2);
				definitionImageSize = (int)(fileSize / 1.4);
				L.d(TAG, "图像大小为100-200KB之间");
			}else{
				smallImageSize = 100;
				definitionImageSize = 200;
			}
		}else if(fileLength < 1073741824){
			//M
			smallImageSize = 100;
			definitionImageSize = 200;
		}else{
			//G
			smallImageSize = 100;
			definitionImageSize = 200;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Switching album drops the image-load work pending in LZAsyncTask's shared queue and
		// handler, so queued loads for the previous album do not run.
		LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		LZAsyncTask.BLOCKING_QUEUE.clear();
		
		AlbumModel albumModel = (AlbumModel) albumListView.getItemAtPosition(position);
		if(albumModel != null && !TextUtils.isEmpty(albumModel.getName_album())){
			// The two virtual albums are matched by their localized names and show the activity's
			// own lists; any other album shows its own photo list.
			if(getString(R.string.public_all_photo).equals(albumModel.getName_album())){
				albumNameTextView.setText(albumModel.getName_album());
				choosePhotoAdapter.refreshPhotoData(mPhotos);
			}else if(getString(R.string.public_recent_photo).equals(albumModel.getName_album())){
				albumNameTextView.setText(albumModel.getName_album());
				choosePhotoAdapter.refreshPhotoData(recentPhotos);
			}else{
				albumNameTextView.setText(albumModel.getName_album());
				choosePhotoAdapter.refreshPhotoData(albumModel.getList());
			}
		}
		if(photoFolderPopWindow != null && photoFolderPopWindow.isShowing())
		photoFolderPopWindow.dismiss();
		
		// Looks up the user stored under the literal key "userid" and only logs the id; nothing on
		// screen uses the result.
		SearchUserInfo searchUserInfo = new SearchUserInfo();
		searchUserInfo.executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR, "userid");
	}
	
	/**
	 * 个人聊天将压缩的图片生成新的文件，公共群组文件在此返回压缩图片
	 */
	private void afterChoosePictureOperate(){
		// Chat compresses on an LZAsyncTask and returns from its onPostExecute, and public group
		// first needs an expiry date. Other caller keys do nothing here.
		if(stratActivityName.equals("chatactivity")){
			//处理压缩文件
			resultPhotoAsync = new ProcessAndResultPhotoAsync();
			resultPhotoAsync.execute();
		}else if(stratActivityName.equals("publicgroupfileactivity")){
			//判断是否已经设置过群组默认失效时间，已设置则不弹出对话框
			if(LZImApplication.getInstance().getSpUtil().getPublicGroupFileLoseTime() != -1){
				Date currentDate = LZDataManager.GetCurrentDateTime();
				Calendar cLoseDate = Calendar.getInstance();
				cLoseDate.setTime(currentDate);
				cLoseDate.add(Calendar.DATE, LZImApplication.getInstance().getSpUtil().getPublicGroupFileLoseTime());
				Date loseDate = cLoseDate.getTime();
				
				createResultCommitPictureThread(loseDate);
			}else{
				//选择日期，返回time
				LZCalendarDialog.showCalendarSelectDialog(this, new LZCalendarDialog.CalendarSelectClickListener() {
					@Override
					public void confirm(int selectYear, int selectMonth, int selectDay) {
						L.d(TAG, "群文件超时时间为: " + selectYear + "年" + selectMonth + "月" + selectDay + "日");
						Date currentDate = LZDataManager.GetCurrentDateTime();
						Date selectDate = new Date(selectYear, selectMonth, selectDay);
						Calendar cLoseDate = Calendar.getInstance();
						cLoseDate.setTime(selectDate);
						cLoseDate.set(Calendar.YEAR, selectYear);
						// The selected month is one-based and Calendar.MONTH is zero-based, so a
						// selected 3 becomes 2; year and day are set as given.
						cLoseDate.set(Calendar.MONTH, selectMonth - 1);
						cLoseDate.set(Calendar.DAY_OF_MONTH, selectDay);
						Date loseDate = cLoseDate.getTime();
						int compareResultCode = LZDateUtil.compareWithDate(loseDate, currentDate);
						// Only a compareWithDate result of 1 goes on to compression. Any other
						// result shows the reset notice, and the activity stays open with the
						// selection kept.
						if(compareResultCode == 1){
							createResultCommitPictureThread(loseDate);
						}else{
							LZDialog.showRadioDialog(ChoosePhotoActivity.this,
									getString(R.string.public_dialog_title), 
									getString(R.string.contact_chatinfo_publicgroup_files_reset_losetime),
									getString(R.string.public_ok), 0, null);
						}
					}
				}, getString(R.string.contact_chatinfo_publicgroup_files_losetime_dialogTitle));
			}
		}
	}
	
	/**
	 * 返回选择的图片文件
	 * @param commitFileModels
	 */
	private void finishChoosePictureOperate(ArrayList<FileModel> commitFileModels){
		// Dismisses the progress dialog if it is showing, then hands the list back under
		// commitfilemodels and finishes.
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		
		//返回文件路径
		Intent intent = new Intent();
		synchronized (intent) {
			intent.putExtra("commitfilemodels",commitFileModels);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	
	/**
	 * 适用于群文件：后台压缩选中的图片并返回结果
	 * @param loseDate
	 */
	private void createResultCommitPictureThread(Date loseDate){
		// Shows the progress dialog that onClick held back for the public-group caller.
		if(mDialog != null && !mDialog.isShowing()){
			mDialog.show();
		}
		// The directory is resolved on the calling thread, before the work moves to the executor.
		final String publicGroupFileDir = FilePathUtil.getFilePublicGroupDic(ChoosePhotoActivity.this);
		LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();
				commitFileModels.ensureCapacity(selectedPhotoSize);
				for(int i=0;i<selectedPhotoSize;i++){
					//转换图片
					String fileID = UUID.randomUUID().toString();
					String imagePath = LZImApplication.mSelectedPhotoSparseArray.valueAt(i);
					File file = new File(imagePath);
					// Each copy keeps the source file name inside the public-group directory.
					// Types 1 and 2 go through cmpressImage and type 3 through processTakePhoto;
					// any other type keeps this target path as it is.
					String newFilePath = publicGroupFileDir + new File(imagePath).getName();
					try {
						switch (isResultImageSizeType) {
						case 1:
							newFilePath = LZBitmapUtil.cmpressImage(file, imagePath, newFilePath, isResultImageSizeType);
							break;
						case 2:
							newFilePath = LZBitmapUtil.cmpressImage(file, imagePath, newFilePath, isResultImageSizeType);
							break;
						case 3:
							newFilePath = LZBitmapUtil.processTakePhoto(imagePath, newFilePath, 3);
							break;

						default:
							break;
						}
						FileModel fileModel = new FileModel(fileID, new File(newFilePath));
						commitFileModels.add(fileModel);
					} catch (Exception e) {
						L.d(TAG, "处理压缩图像出现异常: " + e.getMessage());
					}
				}
				// The public-group caller also receives loseDate; any other key gets back only the
				// files.
				if(stratActivityName.equals("publicgroupfileactivity")){
					finishChoosePictureOperate(commitFileModels,loseDate);
				}else{
					finishChoosePictureOperate(commitFileModels);
				}
				
			}
		});
	}
	
	/**
	 * 适用于群文件：支持修改失效时间，传入参数不同
	 * @param commitFileModels
	 */
	private void finishChoosePictureOperate(ArrayList<FileModel> commitFileModels,Date loseDate){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		
		//返回文件路径
		Intent intent = new Intent();
		synchronized (intent) {
			intent.putExtra("commitfilemodels",commitFileModels);
			// Same as the single-argument version, except that loseDate is added under its own
			// key.
			intent.putExtra("loseDate", loseDate);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	
	/**
	 * 扫一扫完整图片，扫描二维码时使用 
	 * @param commitFileModels
	 */
	private void finishChoosePictureOperateForQRCode(ArrayList<FileModel> commitFileModels){
		// Uses the same result key as the other variants; the list holds exactly one FileModel,
		// built from the QR-scan tap.
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		
		//返回文件路径
		Intent intent = new Intent();
		synchronized (intent) {
			intent.putExtra("commitfilemodels",commitFileModels);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	
	/**
	 * Reads every image from MediaStore on a worker thread, then fills the album data and the
	 * popup in onPostExecute.
	 */
	private class ImageAsyncTask extends LZAsyncTask<Void, Void, Object>{

		@Override
		protected Object doInBackground(Void... params) {
			try {
				//指定查询的列
				String[] columns = { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.DATA };
				// The query selects id, bucket name and file path of every external image, newest
				// DATE_TAKEN first, so mPhotos and each album list come out newest first.
				cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
						null, null,
						MediaStore.Images.Media.DATE_TAKEN + " DESC");
				if(cursor != null) mPhotos.ensureCapacity(cursor.getCount());
				recentAlbumModel = new AlbumModel();
				allAlbumModel = new AlbumModel();
				// The recent and all-photos entries are added only when at least one row exists;
				// with no rows, listImageInfo stays empty.
				if (cursor != null && cursor.moveToFirst()) {
					//"最近照片" "所有照片"
					recentAlbumModel.setName_album(getString(R.string.public_recent_photo));
					allAlbumModel.setName_album(getString(R.string.public_all_photo));
					listImageInfo.add(recentAlbumModel);
					listImageInfo.add(allAlbumModel);
					
					int cursorCount = cursor.getCount();
					for (int i = 0; i < cursorCount; i++) {
						cursor.moveToPosition(i);
						// 获取图片ID
						int _id = 0, image_id = cursor.getInt(cursor.getColumnIndex(columns[0]));
						// 获得图片绝对路径
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)).toString();
						// 获得图片所在相册名
						String album = cursor.getString(cursor.getColumnIndex(columns[1]));
						// 专辑所显示的图片
						ArrayList<PhotoModel> stringList = new ArrayList<PhotoModel>();
						PhotoModel photoModel = new PhotoModel();
						
						// An album already seen is looked up in myhash and its index found in
						// listImageInfo. The photo is appended to its list, and the model is put
						// back in both places.
						if (myhash.containsKey(album)) {
							AlbumModel albumModel = myhash.remove(album);
							if (listImageInfo.contains(albumModel))
								_id = listImageInfo.indexOf(albumModel);
							photoModel.image_id = image_id;
							photoModel.path_file = path;
							if(TextUtils.isEmpty(allPhotoPathFile)) allPhotoPathFile = path;
							photoModel.path_absolute = path;
							mPhotos.add(photoModel);
							albumModel.list.add(photoModel);
							listImageInfo.set(_id, albumModel);
							myhash.put(album, albumModel);
						} else {
							if(TextUtils.isEmpty(allPhotoPathFile)) allPhotoPathFile = path;
							// The first row of a new bucket, which is that bucket's newest photo,
							// becomes its cover.
							AlbumModel albumModel = new AlbumModel();
							stringList.clear();
							photoModel.image_id = image_id;
							photoModel.path_file = path;
							photoModel.path_absolute = path;
							mPhotos.add(photoModel);
							stringList.add(photoModel);
							albumModel.image_id = image_id;
							albumModel.path_file = path;
							albumModel.path_absolute = path;
							albumModel.name_album = album;
							albumModel.list = stringList;
							listImageInfo.add(albumModel);
							myhash.put(album, albumModel);
						}
					}
				}
			} catch (Exception e) {
				L.d(TAG, "获取设备中的图像出现异常: " + e.getMessage());
			} finally {
				// The cursor is closed here whether or not the scan threw.
				if(cursor != null && !cursor.isClosed()) cursor.close();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				allAlbumModel.setPath_file(allPhotoPathFile);
				allAlbumModel.setList(mPhotos);
				//默认显示最近的100张照片
				for(int i=0;i<100;i++){
					recentPhotos.add(mPhotos.get(i));
				}
				recentAlbumModel.setPath_file(allPhotoPathFile);
				recentAlbumModel.setList(recentPhotos);
			} catch (Exception e) {
				allAlbumModel.setPath_file(allPhotoPathFile);
				allAlbumModel.setList(mPhotos);
				recentAlbumModel.setPath_file(allPhotoPathFile);
				recentAlbumModel.setList(recentPhotos);
				// This refresh to mPhotos is followed at once by the refresh to recentPhotos
				// below.
				choosePhotoAdapter.refreshPhotoData(mPhotos);
			}
			choosePhotoAdapter.refreshPhotoData(recentPhotos);
			albumNameTextView.setText(recentAlbumModel.getName_album());
			// The popup is built only now, once listImageInfo is complete, and loadPhotoSuccess
			// then lets the album button open it.
			initChoosePhotoPopupView();
			if(cursor != null){
				if(!cursor.isClosed()) cursor.close();
				cursor = null;
			}
			loadPhotoSuccess = true;
		}
	}
	
	/**
	 * Lists the albums in the popup, reading the activity's listImageInfo field directly.
	 */
	class AlbumPopupWindowAdapter extends BaseAdapter{
		
		public void refreshAlbumData(ArrayList<AlbumModel> albumModels){
			// Replaces the activity field with the given list; the only caller passes
			// listImageInfo itself.
			listImageInfo = albumModels;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return listImageInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return listImageInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlbumModel albumModel = (AlbumModel) getItem(position);
			ViewHolder viewHolder = null;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choosephoto_popupview_album_item, null);
				viewHolder.album_lineTop = convertView.findViewById(R.id.choosephoto_line_top);
				viewHolder.album_lineBottom = convertView.findViewById(R.id.choosephoto_line_bottom);
				viewHolder.album_count = (TextView)convertView.findViewById(R.id.album_count);
				viewHolder.album_name = (TextView)convertView.findViewById(R.id.album_name);
				viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.album_image);
				viewHolder.album_checked = (ImageView)convertView.findViewById(R.id.album_checked);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mImageView.setTag(albumModel.path_file);
			ImageLoader.getInstance().displayImage("file://"+albumModel.path_file, viewHolder.mImageView, LZImApplication.getInstance().getOptionChatImage());
			viewHolder.album_name.setText(albumModel.getName_album());
			// Language 1 shows the bare count and 2 appends 张; other values set no count text.
			switch (languageType) {
			case 1:
				viewHolder.album_count.setText("" + albumModel.getList().size());
				break;
			case 2:
				viewHolder.album_count.setText(albumModel.getList().size() + "张");
				break;
			}
			
			// Only the first row shows the top divider.
			if(position == 0){
				viewHolder.album_lineTop.setVisibility(View.VISIBLE);
			}else{
				viewHolder.album_lineTop.setVisibility(View.GONE);
			}
			
			// The check mark goes on the album whose name matches the current title, which
			// onItemClick updates on each pick.
			if(!TextUtils.isEmpty(albumModel.getName_album()) && !TextUtils.isEmpty(albumNameTextView.getText().toString()) && albumModel.getName_album().equals(albumNameTextView.getText().toString())){
				viewHolder.album_checked.setVisibility(View.VISIBLE);
			}else{
				viewHolder.album_checked.setVisibility(View.GONE);
			}
			
			L.d(TAG, "文件夹路径为: " + albumModel.getPath_absolute());
			return convertView;
		}

	}
	
	/**
	 * Holds the child views of one album row, so getView looks them up only when it inflates a new
	 * row.
	 */
	public static class ViewHolder {
		public ImageView mImageView,album_checked;
		public TextView album_name,album_count;
		public View album_lineTop,album_lineBottom;
	}
	
	/**
	 * 异步任务处理图片压缩，压缩逻辑放在doInBackground中，避免占用UI线程
	 */
	private class ProcessAndResultPhotoAsync extends LZAsyncTask<Void, Void, ArrayList<FileModel>>{

		@Override
		protected ArrayList<FileModel> doInBackground(Void... params) {
			final String sendFileDir = FilePathUtil.getFileSendOriDic(getApplicationContext());
			final String sendFileCacheDir = FilePathUtil.getFileSendCacheDic(getApplicationContext());
			ArrayList<FileModel> commitFileModels = new ArrayList<FileModel>();
			commitFileModels.ensureCapacity(selectedPhotoSize);
			for(int i=0;i<selectedPhotoSize;i++){
				String imageFilePath = LZImApplication.mSelectedPhotoSparseArray.valueAt(i);
				String fileID = UUID.randomUUID().toString();

				//新路径
				String newFilePath = sendFileDir + fileID;
				//缓存压缩图路径
				String compressFilePath = sendFileCacheDir + fileID + "_size_{width}_{height}.jpg";
				//获取文件类型
				if(imageFilePath.lastIndexOf(".") >= 0){
					String oriFileType = imageFilePath.substring(imageFilePath.lastIndexOf(".") + 1);
					newFilePath = newFilePath + "." + oriFileType;
				}
				File file = new File(imageFilePath);
				try {
					switch (isResultImageSizeType) {
					case 1:
						newFilePath = LZBitmapUtil.cmpressImage(file, imageFilePath, newFilePath, isResultImageSizeType);
						break;
					case 2:
						newFilePath = LZBitmapUtil.cmpressImage(file, imageFilePath, newFilePath, isResultImageSizeType);
						break;
					case 3:
						newFilePath = LZBitmapUtil.processTakePhoto(imageFilePath, newFilePath, 3);
						break;

					default:
						break;
					}
				} catch (Exception e) {
					L.d(TAG, "文件复制出错"+e.getMessage());
					// On failure the path is cleared, so this photo is skipped below.
					newFilePath = null;
				}
				fileSize = 0;
				
				if(!TextUtils.isEmpty(newFilePath)){
					//缓存图片
					compressFilePath = LZBitmapUtil.cmpressImage(newFilePath, compressFilePath, 240, 240, 5);
					
					//构造上传文件对象
					FileModel fileModel = new FileModel(fileID, new File(newFilePath));
					fileModel.setFileCacheName(compressFilePath);
					fileModel.setForUse("picture");
					commitFileModels.add(fileModel);
				}
			}
			return commitFileModels;
		}
		
		@Override
		protected void onPostExecute(ArrayList<FileModel> result) {
			finishChoosePictureOperate(result);
		}
	}
	
	/**
	 * Loads a user from UserDB on a worker thread and logs its id when one is found.
	 */
	private class SearchUserInfo extends LZAsyncTask<String, Void, UserModel>{

		@Override
		protected UserModel doInBackground(String... params) {
			UserDB userDB = new UserDB(getApplicationContext());
			return userDB.getUserModel(params[0]);
		}
		
		@Override
		protected void onPostExecute(UserModel result) {
			if(result != null){
				L.d(TAG, result.getUserID());
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		// Back finishes the activity and still passes the event on to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cleanup runs before super.onDestroy.
		recyclerMemory();
		super.onDestroy();
	}

	/**
	 * Releases in stages: shared loaders and queues first, then view listeners and enabled states,
	 * then lists and fields set to null, and finally the running tasks, which are cancelled.
	 */
	private void recyclerMemory() {
		if(LZImApplication.getInstance().getOptionChatImage() != null) LZImApplication.getInstance().getOptionChatImage().getHandler().removeCallbacksAndMessages(null);
		// LZAsyncTask's queue and handler are static, so clearing them drops the pending work of
		// any screen that uses them, not only this one.
		LZAsyncTask.BLOCKING_QUEUE.clear();
		if(LZAsyncTask.sHandler != null) LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		ImageLoader.getInstance().clearMemoryCache();
		choosePhotoBackBt.setOnClickListener(null);
		choosePhotoSendBt.setOnClickListener(null);
		albumNameTextView.setOnClickListener(null);
		choosePhotoSelectImageSize.setOnClickListener(null);
		photoGridView.setAdapter(null);
		photoGridView.setOnScrollListener(null);
		choosePhotoAdapter.setOnItemClickListener(null);
		if(albumListView != null) albumListView.setOnItemClickListener(null);
		
		choosePhotoBackBt.setEnabled(false);
		choosePhotoSendBt.setEnabled(false);
		albumNameTextView.setEnabled(false);
		photoGridView.clearDisappearingChildren();
		photoGridView.clearAnimation();
		photoGridView.clearFocus();
		photoGridView.clearTextFilter();
		photoGridView.setEnabled(false);
		if(albumListView != null){
			albumListView.clearDisappearingChildren();
			albumListView.clearAnimation();
			albumListView.clearFocus();
			albumListView.clearTextFilter();
			albumListView.setEnabled(false);
		}
		if(photoFolderPopupView != null) photoFolderPopupView.setEnabled(false);
		choosePhotoTitleView.setEnabled(false);
		choosePhotoBottomView.setEnabled(false);
		choosePhotoSelectImageSize.setEnabled(false);
		
		choosePhotoNavFlpDrawable.clearColorFilter();
		choosePhotoNavFlpDrawable.setCallback(null);
		choosePhotoNavFlqDrawable.clearColorFilter();
		choosePhotoNavFlqDrawable.setCallback(null);
		
		if(mDialog != null){
			if(mDialog.isShowing())mDialog.dismiss();
			mDialog = null;
		}
		
		choosePhotoBackBt = null;
		choosePhotoSendBt = null;
		albumNameTextView = null;
		stratActivityName = null;
		loadPhotoSuccess = false;
		
		// Each album's photo list is emptied before the album list itself is cleared.
		for(int i=0;i<listImageInfo.size();i++){
			listImageInfo.get(i).getList().clear();
		}
		if(items != null){
			for(int i=0;i<items.length;i++){
				items[i] = null;
			}
			items = null;
		}
		listImageInfo.clear();
		listImageInfo = null;
		mPhotos.clear();
		mPhotos = null;
		recentPhotos.clear();
		recentPhotos = null;
		myhash.clear();
		myhash = null;
		photoGridView = null;
		albumListView = null;
		if(photoFolderPopWindow != null) photoFolderPopWindow.setAnimationStyle(0);
		photoFolderPopWindow = null;
		photoFolderPopupView = null;
		choosePhotoTitleView = null;
		choosePhotoBottomView = null;
		choosePhotoSelectImageSize = null;
		
		if(choosePhotoAdapter != null){
			choosePhotoAdapter.recycleMemory();
			choosePhotoAdapter = null;
		}
		originalImageSizeArray.clear();
		originalImageSizeArray = null;
		isResultImageSizeType = 0;
		mScreenWidth = 0;
		mScreenHeight = 0;
		languageType = 0;
		fileLength = 0;
		fileSize = 0;
		smallImageSize = 0;
		definitionImageSize = 0;
		albumListAdapter = null;

		choosePhotoNavFlqDrawable = null;
		choosePhotoNavFlpDrawable = null;
		
		if(allAlbumModel != null){
			if(allAlbumModel.getList() != null) allAlbumModel.getList().clear();
			allAlbumModel.list = null;
		}
		allAlbumModel = null;
		if(recentAlbumModel != null){
			if(recentAlbumModel.getList() != null) recentAlbumModel.getList().clear();
			recentAlbumModel.list = null;
		}
		recentAlbumModel = null;
		// Background tasks are cancelled with interruption allowed, after the lists they fill have
		// been cleared.
		if(resultPhotoAsync != null) {
			resultPhotoAsync.cancel(true);
			resultPhotoAsync = null;
		}
		if(imageAsyncTask != null){
			imageAsyncTask.cancel(true);
			imageAsyncTask = null;
		}
		// The mode extra is removed, and the activity leaves ExitAppliation's list, matching
		// addActivity in onCreate.
		getIntent().removeExtra("name");
		ExitAppliation.getInstance().removeActivity(this);
	}
	
}
