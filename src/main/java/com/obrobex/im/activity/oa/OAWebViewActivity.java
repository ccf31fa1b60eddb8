/*
 * Runs a WebView page picked by the "type" extra ("oa", "task" or "qrcode") and gives its script a
 * native bridge named AndroidOpe for downloads, file uploads, titles, back navigation and closing.
 * Bridge methods and upload-presenter callbacks do not touch views themselves. They post Message
 * codes to the handler, which was created on the main thread and does the view work there. Upload
 * progress and selection live in static fields shared with the presenter, and releaseMemory resets
 * them after each batch. onCreate must set type and htmlUrl before setWebViewConfig, because
 * whether the bridge is attached depends on both.
 */
package com.obrobex.im.activity.oa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.control.choosefile.ChooseFileActivity;
import com.obrobex.im.activity.control.choosefile.ChoosePhotoActivity;
import com.obrobex.im.bean.MenuModel;
import com.obrobex.im.bll.LZIMQRCodeBll;
import com.obrobex.im.bll.SoftWareUpdateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IUploadFileInterface;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.HttpFileDownLoadUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZStringUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;
import com.obrobex.im.view.LZPullToRefreshWebView;
import com.obrobex.im.view.refresh.HeaderLoadingLayout;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens to the two nav buttons and implements IUploadFileInterface so UploadFilePresenter can
 * report upload progress back to this activity.
 */
public class OAWebViewActivity extends ActivitySupport implements
		View.OnClickListener, IUploadFileInterface {
	public static final String TAG = "OAWebViewActivity";

	private WebView webView;

	/**
	 * Handler codes: 0–6 and 13 here and 34–40 below share one switch in the handler, so every
	 * value must stay distinct.
	 */
	public final int SHOW_SELECTED_FILE_POPUPWINDOW = 13;
	public static final int HANDLE_MESSAGE_DOWN_BEGIN = 0;
	public static final int HANDLE_MESSAGE_DOWN_ING = 1;
	public static final int HANDLE_MESSAGE_DOWN_FAIL = 2;
	public static final int HANDLE_MESSAGE_DELETE_TASK = 4;
	public static final int HANDLE_MESSAGE_FINISH = 5;
	public static final int HANDLE_MESSAGE_SET_TITLE = 3;
	public static final int HANDLE_MESSAGE_SESSIONOUTOFTIME = 6;

	private LinearLayout downLinerLayout;
	private ProgressBar downloadbar;
	private TextView downResultView;
	private HttpFileDownLoadUtil downLoader;

	private Dialog loadingDialog;

	/**
	 * Decides how the start URL is built, whether the bridge is attached, and how
	 * HANDLE_MESSAGE_FINISH closes the page; for any other value htmlUrl stays null.
	 */
	private String type = null;

	private String htmlUrl;

	/**
	 * Holds the page's answer to the back check; true makes CheckIsCanGoBackForAndroid navigate
	 * inside the page instead of closing.
	 */
	private boolean isCanGoBack = false;

	/**
	 * Filled only for "task" launches; for other types the delete-task IQ would carry "" and 0.
	 */
	private String tkid = "";
	private int tkType = 0;

	private MenuModel menuModel;

	/**
	 * Pending file-chooser callback from the WebView; onActivityResult delivers exactly one value
	 * to it and then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;

	// oa网页上传文件相关静态变量
	public static String folderType = null;
	/**
	 * Like folderType, these statics are set in the SHOW_SELECTED_FILE_POPUPWINDOW case, read by
	 * the presenter and cleared by releaseMemory; being static, they outlive this activity.
	 */
	public static String folder = null;
	public static String isSaveFileInfo = null;
	public static String filterFiles = null;
	public static Dialog uploadDialog = null;
	/**
	 * Read by the dismiss listener: null or empty means nothing is uploading; "NoFileUpload" means
	 * dismiss is ignored; any other value ends the batch.
	 */
	public static String mCurrentUploadingFileId = null;
	/**
	 * Incremented on UPLOAD_FILES_START, decremented on UPLOAD_FILES_SUCCESS, and reset to 0 on
	 * finish, end or error.
	 */
	public static int mUploadFilesCount = 0;
	/**
	 * Used as the total in the "(index/total)" progress text.
	 */
	public static int mSelectedFileCount = 0;
	/**
	 * -1 means no file of the current batch has been handled yet.
	 */
	public static int mLastUploadFileIndex = -1;

	// 于 onCreate 方法中初始化，在 onDestroy 方法中销毁
	private ExecutorService uploadFileExecutors = null;

	// 关闭软键盘
	private InputMethodManager imm = null;
	public MyPopupWindow myPopupWindow = null;
	private FrameLayout flTitleBar = null;
	private UploadFilePresenter uploadFilePresenter;
	private String saveFileInfosForResult = "";
	private Boolean mIsLastUploadFile = false;
	private LZPullToRefreshWebView mPullWebView;
	// 相机拍照文件的名称
	private String localTempImageFileName;
	// 记录上传失败的文件
	private Map<Integer, String> uploadFailFiles = new HashMap<Integer, String>();

	// 上传文件类型
	private static final int CHOOSE_TAKE_PHOTO = 31;// 拍照
	private static final int CHOOSE_PHOTO_ALBUM = 32;// 相册
	private static final int CHOOSE_LOCATION_FILE = 33;// 选择文件

	// 上传文件顺序
	private static final int UPLOAD_FILES_START = 34;
	/**
	 * For the LOADING code, arg1 carries the percent and arg2 the source: 1 camera, 2 album, 3
	 * file.
	 */
	private static final int UPLOAD_FILES_LOADING = 35;
	private static final int UPLOAD_FILES_FINISH = 36;
	private static final int UPLOAD_FILES_SUCCESS = 37;
	private static final int UPLOAD_FILES_ERROR = 38;
	private static final int UPLOAD_FILES_FAIL = 39;
	private static final int UPLOAD_FILES_END = 40;

	/**
	 * Only assigned when initUploadDialog builds a new dialog, so it always points at the current
	 * dialog's text view.
	 */
	private TextView mUploadDialogTitleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oa_webview);
		ExitAppliation.getInstance().addActivity(this);
		L.d(OAWebViewActivity.class.getSimpleName(),
				"OAWebViewActivity onCreate");

		// The executor is created first because the presenter takes it in its constructor.
		uploadFileExecutors = Executors.newSingleThreadExecutor();
		uploadFilePresenter = new UploadFilePresenter(OAWebViewActivity.this,
				uploadFileExecutors);

		// 得到上传文件"正在上传中"对话框
		initUploadDialog();

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Fills the nav_* fields from the base class; this must run before the type branches below
		// call nav_titleText.setText.
		initWebViewTitleView();

		// Shown while pages load; see onPageStarted and onPageFinished.
		loadingDialog = DialogUtil.getLoginDialog(OAWebViewActivity.this);
		TextView titleText = (TextView) loadingDialog
				.findViewById(R.id.dialogText);

		String login_getdata = getString(R.string.login_getdata);
		// Sizes the text view to the message length in ems, so the dialog fits the text.
		titleText.setEms(login_getdata.length());
		titleText.setText(login_getdata);

		// The launching intent must carry an extras bundle, because getExtras() is dereferenced
		// directly.
		type = this.getIntent().getExtras().getString("type");

		if ("oa".equals(type)) {
			menuModel = (MenuModel) getIntent().getSerializableExtra(
					"menumodel");

			String theme = getString(R.string.oa_soft_theme);
			String userid = getSpUtil().getCurrentUserID();

			// Bridge objects are created here only to reuse their helpers; the version string is
			// "0" when the version lookup throws.
			String appID = new JavaContactPlugin().GetAppID();
			String appVersion = new JavaContactPlugin().GetAppVersion();
			String deviceType = "";

			String setSessionUrl = getString(R.string.oa_url_setsession);

			// Builds the session-setting URL; deviceType is empty, so the query includes
			// "appdevicetype=" with no value, and the menu ID is URL-encoded into targeturl before
			// the page is reached.
			htmlUrl = LZDataManager.GetMisSiteHost()
					+ setSessionUrl
					+ "?mobiletheme="
					+ theme
					+ "&appdevicecode=Android"
					+ "&appdevicetype="
					+ deviceType
					+ "&appid="
					+ appID
					+ "&appversion="
					+ appVersion
					+ "&userid="
					+ userid
					+ "&TokenId="
					+ getSpUtil().getLoginId()
					+ "&targeturl="
					+ URLEncoder.encode(menuModel.getMenuID())
					+ "&urltype=0";

			// Root URL later handed to the page's back check in onBackPressed.
			menuRootUrl = menuModel.getMenuUrl();
			nav_titleText.setText(menuModel.getMenuName());

		} else if ("task".equals(type)) {
			// "task" launches get their URL, root URL and title ready-made from the caller.
			tkid = getIntent().getExtras().getString("tkid");
			tkType = getIntent().getExtras().getInt("tktype");

			htmlUrl = getIntent().getExtras().getString("url");
			menuRootUrl = getIntent().getExtras().getString("rooturl");
			nav_titleText.setText(getIntent().getExtras().getString("title"));

		} else if ("qrcode".equals(type)) {
			// "qrcode" sets no root URL, so menuRootUrl stays null and onBackPressed concatenates
			// it as the text "null".
			htmlUrl = getIntent().getExtras().getString("url");
			nav_titleText.setText(getIntent().getExtras().getString("title"));
		}

		mPullWebView = (LZPullToRefreshWebView) findViewById(R.id.oa_webview);
		mPullWebView.setPullRefreshEnabled(true);
		HeaderLoadingLayout headerValues = (HeaderLoadingLayout) mPullWebView
				.getHeaderLoadingLayout();
		headerValues.setHintTextValue("正在刷新...");
		// The pull-to-refresh wrapper owns the real WebView; all later calls go to this inner
		// view.
		webView = mPullWebView.getRefreshableView();
		webView.loadUrl(htmlUrl);

		// 下载进度条
		downLinerLayout = (LinearLayout) findViewById(R.id.oa_webview_linerDownLoadProgressBar);
		downloadbar = (ProgressBar) findViewById(R.id.oa_webview_downloadbar);
		downResultView = (TextView) findViewById(R.id.oa_webview_download_result);
		// Kept hidden until a download begins; DownLoadFile treats a visible bar as "a download is
		// running" and refuses to start another.
		downLinerLayout.setVisibility(View.GONE);
		flTitleBar = (FrameLayout) findViewById(R.id.webview_fl_title_bar);

		// Runs after type and htmlUrl are known, because attaching the bridge depends on both.
		setWebViewConfig();

		setWebViewRefresh();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every resume so that, if another instance replaced the shared static
		// dialog, this page rebuilds its own and re-attaches its dismiss listener.
		initUploadDialog();
		registerIQListener();
	}

	/**
	 * Deliberately empty: this page registers no IQ listener when onResume calls the base hook.
	 */
	@Override
	protected void registerIQListener() {
	}

	private void initWebViewTitleView() {
		super.getNavAreaControl();
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn.setBackgroundResource(R.drawable.settings_title_back_bt_bg);
		nav_text_left_btn.setText(R.string.public_back);
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_text_left_btn.setTextSize(14);
		nav_text_right_btn.setVisibility(View.VISIBLE);
		nav_text_right_btn.setText(getString(R.string.public_close));
		nav_titleText.setVisibility(View.VISIBLE);
		nav_text_right_btn.setOnClickListener(this);
		nav_text_left_btn.setOnClickListener(this);
	}

	/**
	 * A pull-down stops any running download and hides its bar before reloading; onPageFinished
	 * then ends the refresh animation.
	 */
	private void setWebViewRefresh() {
		mPullWebView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<WebView> refreshView) {
						downLinerLayout.setVisibility(View.GONE);
						if (downLoader != null) {
							downLoader.isStop = true;
						}
						// 执行刷新View逻辑
						webView.reload();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<WebView> refreshView) {
					}
				});
	}

	@SuppressLint({ "SetJavaScriptEnabled" })
	private void setWebViewConfig() {

		// JavaScript is required because the bridge, the back check and the upload callback all
		// work through page script.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);// 设置可访问文件
		webView.getSettings().setBuiltInZoomControls(true);// 设置出现缩放工具
		webView.getSettings().setUseWideViewPort(true);

		webView.setBackgroundColor(Color.argb(255, 231, 227, 231));
		webView.requestFocus();
		webView.setPadding(0, 0, 0, 0);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				handler.cancel(); // 证书校验失败时取消加载
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				L.d(OAWebViewActivity.class.getSimpleName(),
						"要加载网页的Url " + url);
				// Skipped during a pull refresh, where the pull header already shows progress; the
				// isFinishing check avoids showing a dialog on a window that is closing.
				if (loadingDialog != null && !mPullWebView.isPullRefreshing()) {
					if (!isFinishing()) {
						loadingDialog.show();
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Called on every finished load, not only refresh-triggered ones, so any pending
				// refresh animation always ends.
				mPullWebView.onPullDownRefreshComplete();

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				L.d(OAWebViewActivity.class.getSimpleName(), "error="
						+ description);
				// Shows the code and text joined by a slash, for example "-2/" followed by the
				// description.
				Toast.makeText(
						OAWebViewActivity.this,
						new StringBuilder().append(errorCode).append("/")
								.append(description).toString(),
						Toast.LENGTH_LONG).show();

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			@SuppressLint({ "SetJavaScriptEnabled" })
			public void onProgressChanged(WebView view, int newProgress) {
				OAWebViewActivity.this.setTitle("页面加载中，请稍候..." + newProgress
						+ "%");
				OAWebViewActivity.this.setProgress(newProgress * 100);
				if (newProgress == 100) {
					OAWebViewActivity.this.setTitle(R.string.app_name);
				}
			}

			// 获取标题
			@Override
			public void onReceivedTitle(WebView view, String title) {
				OAWebViewActivity.this.setTitle(title);
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Returning true tells the WebView the app handles the alert; result.confirm()
				// must run or the page's script stays blocked, and a non-cancelable dialog makes
				// OK the only way out.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OAWebViewActivity.this);
				builder.setTitle(R.string.oa_alert_title);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				// OK sends confirm (true to the script) and Cancel sends cancel (false); the
				// dialog cannot be dismissed any other way.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OAWebViewActivity.this);
				builder.setTitle("带选择的对话框");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				builder.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}

		});

		// A scanned code may open any site; only the MIS site's pages get the native bridge.
		if (!"qrcode".equals(type) || LZIMQRCodeBll.isMisSiteUrl(htmlUrl)) {
			// "AndroidOpe" is the name page scripts, including the one built in onBackPressed, use
			// to reach these methods.
			webView.addJavascriptInterface(
					OAWebViewActivity.this.new JavaContactPlugin(), "AndroidOpe");
		}

		webView.setWebChromeClient(new CustomWebChromeClient(
				new WebChromeClient()) {

			// All three overloads cover the different chooser callback signatures; each stores the
			// callback and opens a system chooser for any MIME type, ignoring acceptType and
			// capture, and the answer arrives in onActivityResult under FILECHOOSER_RESULTCODE.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i,
						getString(R.string.public_select_file)),
						FILECHOOSER_RESULTCODE);

			}

			public void openFileChooser(ValueCallback uploadMsg,
					String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i,
						getString(R.string.public_select_file)),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i,
						getString(R.string.public_select_file)),
						FILECHOOSER_RESULTCODE);
			}

		});

		// Downloads started by page links (not through DownLoadFile) are handed to whatever app
		// views the URL.
		webView.setDownloadListener(new MyWebViewDownLoadListener());

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == FILECHOOSER_RESULTCODE) {
			// With no pending callback this returns early, before the upload-state reset and the
			// upload branches below are reached.
			if (null == mUploadMessage)
				return;
			// A cancelled chooser or missing data sends null, which still releases the page's
			// pending chooser.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

		// Every result, including a cancelled picker, clears the previous batch's id, result text,
		// last-file flag and index before a new batch.
		mCurrentUploadingFileId = null;
		saveFileInfosForResult = null;
		mIsLastUploadFile = false;
		mLastUploadFileIndex = -1;

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 拍照
			case CHOOSE_TAKE_PHOTO:
				L.d(TAG, "webview 拍照返回结果处理");
				uploadFilePresenter
						.uploadPhotographForActivityResult(localTempImageFileName);
				break;
			// 相册
			case CHOOSE_PHOTO_ALBUM:
				L.d(TAG, "webview 图片返回结果处理");
				// Made non-cancelable until UPLOAD_FILES_START makes it cancelable again, so the
				// dialog can't be dismissed while photos are prepared.
				uploadDialog.setCancelable(false);
				mLastUploadFileIndex = -1;
				mSelectedFileCount = LZImApplication.mSelectedPhotoSparseArray
						.size();
				// -1 is the default when the picker did not report a size choice.
				final int isResultImageSizeType = intent.getIntExtra(
						"isResultImageSizeType", -1);

				uploadFilePresenter
						.uploadPhotoForActivityResult(isResultImageSizeType);
				break;
			// 选择文件
			case CHOOSE_LOCATION_FILE:
				L.d(TAG, "webview 文件返回结果处理");
				mLastUploadFileIndex = -1;
				// The picker returns the chosen files as a serializable list; its size becomes the
				// "total" in progress text.
				List<File> mSelectedFiles = (ArrayList<File>) intent
						.getSerializableExtra("mSelectedFiles");
				mSelectedFileCount = mSelectedFiles.size();
				uploadFilePresenter.uploadFileForActivityResult(mSelectedFiles);
				break;

			}
		}
	}

	/**
	 * Asks the page whether to go back instead of calling super: if the page defines
	 * checkIsCanGoBackForAndroid it gets the root URL, for example
	 * checkIsCanGoBackForAndroid("/p/list"); print views (showtype=print in the URL) go back in
	 * history; otherwise the bridge is told false and the page closes. With no URL, or the text
	 * "null", it closes directly.
	 */
	@Override
	public void onBackPressed() {
		isCanGoBack = false;
		L.d(TAG, "Url地址为：" + webView.getOriginalUrl());
		if (!TextUtils.isEmpty(webView.getOriginalUrl())
				&& !webView.getOriginalUrl().equalsIgnoreCase("null")) {
			webView.loadUrl("javascript:"
					+ "if(window.checkIsCanGoBackForAndroid){checkIsCanGoBackForAndroid(\""
					+ menuRootUrl
					+ "\");}"
					+ "else{if(document.location.href.toLowerCase().indexOf('showtype=print')>=0){ history.back(); } "
					+ "else {AndroidOpe.CheckIsCanGoBackForAndroid(false);} }");
		} else {
			new JavaContactPlugin().CheckIsCanGoBackForAndroid(false);
		}
	}

	/**
	 * Passes the download URL to an ACTION_VIEW intent; the other download details are not used.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	/**
	 * Starts as the menu or intent root URL and is replaced by the page through ResetRootUrl.
	 */
	private String menuRootUrl;

	public class JavaContactPlugin {

		@JavascriptInterface
		public String GetUseMode() {
			return "cs";
		}

		@JavascriptInterface
		public String GetAppID() {
			return getString(R.string.app_id);
		}

		@JavascriptInterface
		public String GetAppVersion() {
			// Returns the version code as a decimal string, or "0" when the lookup throws.
			String version = "";
			int currentVersion = 0;

			try {
				currentVersion = new SoftWareUpdateBll(OAWebViewActivity.this)
						.getLZIMCurrentVersionCode();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			version = "" + currentVersion;

			return version;
		}

		@JavascriptInterface
		public String DownLoadFile(final String uploadMode, final String afiid,
				final String filename, final String downloadUrl) {
			// 如果下载进度条还为显示状态则不执行下载
			int visibily = ((LinearLayout) findViewById(R.id.oa_webview_linerDownLoadProgressBar))
					.getVisibility();
			if (visibily != View.VISIBLE) {
				Message msg = handler.obtainMessage();
				msg.what = HANDLE_MESSAGE_DOWN_BEGIN;
				handler.sendMessage(msg);
				String localPath = FilePathUtil
						.getFileOADownloadDic(OAWebViewActivity.this);
				// Name collisions get a numeric suffix built from the base name each time: if
				// "report.pdf" exists, "report-1.pdf" is tried next, then "report-2.pdf"; a name
				// with no dot such as "readme" becomes "readme-1".
				int indexName = 1;
				// 只取文件名部分，文件始终保存在下载目录中
				String baseFilename = new File(filename).getName();
				String diskFilename = baseFilename;

				/*** 判断下载的文件名是否存在，如果存在则自动将文件名+1 ***/
				while (true) {
					File fileDown = new File(localPath, diskFilename);
					if (!fileDown.exists()) {
						break;
					}

					// 没有扩展名时整个文件名作为名称
					int dotIndex = baseFilename.lastIndexOf(".");
					String onlyName = dotIndex >= 0 ? baseFilename.substring(0,
							dotIndex) : baseFilename;
					String expandName = dotIndex >= 0 ? baseFilename
							.substring(dotIndex) : "";

					diskFilename = onlyName + "-" + indexName + expandName;
					indexName++;
				}

				final String diskFilenameResult = diskFilename;
				final String savePathResult = localPath;
				// downloadUrl is a template whose {uploadmode} and {afiid} placeholders are filled
				// in inside the thread.
				final String path = LZDataManager.GetMisSiteHost()
						+ downloadUrl;
				// Tries the given mode, then swaps "http" and "ftp" (any other mode falls back to
				// "http"); if both fail, run() repeats while tryTimes is below 5, so at most 6
				// runs and 12 attempts happen before DOWN_FAIL is posted.
				new Thread(new Runnable() {
					int tryTimes = 0;

					@Override
					public void run() {

						try {
							String pathResult = path.replace("{uploadmode}",
									uploadMode).replace("{afiid}", afiid);
							downLoader = new HttpFileDownLoadUtil(
									OAWebViewActivity.this, pathResult,
									savePathResult, diskFilenameResult);
							// The maximum is set from the file size before downloading so the
							// handler can turn byte counts into percentages.
							downloadbar.setMax(downLoader.getFileSize());

							downLoader
									.download(new HttpFileDownLoadUtil.DownloadProgressListener() {
										// Every size report posts DOWN_ING with the full saved
										// path and the reported size; the handler opens the file
										// once progress reaches the maximum.
										public void onDownloadSize(int size) {
											Message msg = handler
													.obtainMessage();
											msg.what = HANDLE_MESSAGE_DOWN_ING;
											msg.getData()
													.putString(
															"filepath",
															new StringBuilder()
																	.append(savePathResult)
																	.append("/")
																	.append(diskFilenameResult)
																	.toString());
											msg.getData().putInt("size",
													size);
											handler.sendMessage(msg);// 发送消息
										}
									});
						} catch (Exception e) {
							try {
								String substituteMode = "";
								if ("http".equals(uploadMode)) {
									substituteMode = "ftp";
								} else {
									substituteMode = "http";
								}

								String pathResult = path.replace("{uploadmode}",
										substituteMode).replace("{afiid}",
										afiid);
								downLoader = new HttpFileDownLoadUtil(
										OAWebViewActivity.this, pathResult,
										savePathResult, diskFilenameResult);
								downloadbar.setMax(downLoader.getFileSize());

								downLoader
										.download(new HttpFileDownLoadUtil.DownloadProgressListener() {
											public void onDownloadSize(int size) {
												Message msg = handler
														.obtainMessage();
												msg.what = HANDLE_MESSAGE_DOWN_ING;
												msg.getData()
														.putString(
																"filepath",
																new StringBuilder()
																		.append(savePathResult)
																		.append("/")
																		.append(diskFilenameResult)
																		.toString());
												msg.getData().putInt("size",
														size);
												handler.sendMessage(msg);// 发送消息
											}
										});
							} catch (Exception es) {
								if (tryTimes < 5) {
									tryTimes++;
									run();
								} else {
									Message msg = handler.obtainMessage();
									msg.what = HANDLE_MESSAGE_DOWN_FAIL;
									handler.sendMessage(msg);// 发送消息
								}
							}
						}
					}
				}).start();
			}

			// Always returns "", so the page learns nothing about the outcome.
			return "";
		}

		@JavascriptInterface
		public void CheckIsCanGoBackForAndroid(boolean clientIsCanGoBack) {
			isCanGoBack = clientIsCanGoBack;
			// Any running download is stopped whichever way the answer goes.
			if (downLoader != null) {
				downLoader.isStop = true;
			}

			if (isCanGoBack) {
				// The page calls this on the bridge's thread; the views are touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:" + "backForAndroid()");
						downLinerLayout.setVisibility(View.GONE);
					}
				});
			} else {
				// False closes the page through HANDLE_MESSAGE_FINISH, whose action depends on
				// type.
				Message msg = handler.obtainMessage();
				msg.what = HANDLE_MESSAGE_FINISH;
				handler.sendMessage(msg);// 发送消息
			}
		}

		@JavascriptInterface
		public void setFinishForTask() {
			L.d("----", "------------------------11111-");
			// Asks the server to delete the task, then returns "finish"=true to the caller and
			// closes.
			Message msg = handler.obtainMessage();
			msg.what = HANDLE_MESSAGE_DELETE_TASK;
			handler.sendMessage(msg);

			Intent intent = new Intent();
			intent.putExtra("finish", true);
			setResult(RESULT_OK, intent);
			finish();

		}

		@JavascriptInterface
		public void SetToolBarTitle(String title) {
			// Goes through the handler because this call arrives off the main thread.
			Message msg = handler.obtainMessage();
			msg.what = HANDLE_MESSAGE_SET_TITLE;
			msg.getData().putString("title", title);
			handler.sendMessage(msg);// 发送消息
		}

		@JavascriptInterface
		public void SelectFile(String folderType, String folder,
							   String isSaveFileInfo, String filterFiles, String selectType,
							   String otherPara) {
			L.d(TAG, "folderType= " + folderType + "--" + "folder= "
					+ folder + "--" + "isSaveFileInfo= " + isSaveFileInfo
					+ "--" + "filterFiles= " + filterFiles + "--" + "selectType= "
					+ selectType);
			// otherPara is not passed on; the other values travel in the bundle and are copied
			// into the static fields on the main thread.
			Message msg = handler.obtainMessage();
			msg.what = SHOW_SELECTED_FILE_POPUPWINDOW;
			msg.getData().putString("folderType", folderType);
			msg.getData().putString("folder", folder);
			msg.getData().putString("isSaveFileInfo", isSaveFileInfo);
			msg.getData().putString("filterFiles", filterFiles);
			msg.getData().putString("selectType", selectType);
			handler.sendMessage(msg);// 发送消息
		}

		@JavascriptInterface
		public void ResetRootUrl(String url, String otherPara) {
			menuRootUrl = url.replace(LZDataManager.GetMisSiteHost(), "")
					.replace(LZDataManager.GetMisSite(), "");
		}

		@JavascriptInterface
		public void SessionOutOfTime() {
			// The handler shows a toast and then closes the page the same way a finished page
			// closes.
			Message msg = handler.obtainMessage();
			msg.what = HANDLE_MESSAGE_SESSIONOUTOFTIME;
			handler.sendMessage(msg);// 发送消息
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			onBackPressed();
			break;
		case R.id.text_right_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_MESSAGE_DOWN_BEGIN:
				// Resets the bar before showing it, so leftovers from an earlier download never
				// appear.
				downloadbar.setProgress(0);
				downResultView.setText("0%");
				downLinerLayout.setVisibility(View.VISIBLE);
				break;
			case HANDLE_MESSAGE_DOWN_ING:
				String filePath = msg.getData().getString("filepath");
				downloadbar.setProgress(msg.getData().getInt("size"));
				// The percent is truncated: 512 of 2048 gives 0.25, shown as "25%".
				float num = (float) downloadbar.getProgress()
						/ (float) downloadbar.getMax();
				int result = (int) (num * 100);
				downResultView.setText(result + "%");
				// On reaching the maximum the bar hides, the downloader is stopped, the saved file
				// is opened and the bar is reset for the next download.
				if (downloadbar.getProgress() == downloadbar.getMax()) {
					downLinerLayout.setVisibility(View.GONE);
					if (downLoader != null) {
						downLoader.isStop = true;
					}
					FileUtil.openFile(OAWebViewActivity.this, filePath);
					downloadbar.setProgress(0);
					downResultView.setText("0%");
				}
				break;

			case HANDLE_MESSAGE_DOWN_FAIL:
				Toast.makeText(OAWebViewActivity.this,
						getString(R.string.oa_down_error), Toast.LENGTH_LONG)
						.show();
				downLinerLayout.setVisibility(View.GONE);
				if (downLoader != null) {
					downLoader.isStop = true;
				}
				downloadbar.setProgress(0);
				downResultView.setText("0%");
				break;
			case HANDLE_MESSAGE_SET_TITLE:
				String toolBarText = msg.getData().getString("title");
				if (nav_titleText != null) {
					nav_titleText.setText(toolBarText);
				}
				break;
			case HANDLE_MESSAGE_DELETE_TASK:

				// Sends the task id and type from the launch intent to the server.
				HashMap<String, Object> otherPara = new HashMap<String, Object>();
				otherPara.put("tkid", tkid);
				otherPara.put("tktype", tkType);

				imService
						.sendLZIQToXmppServer(R.string.iq_lztype_lztask,
								R.string.iq_lztype_lztask_proce_deltask,
								otherPara);
				break;
			case HANDLE_MESSAGE_FINISH:
				L.d(TAG, "关闭窗口");
				// "oa" returns to the main activity, "task" and "qrcode" just finish, and any
				// other type leaves the page open.
				if ("oa".equals(type)) {
					ExitAppliation.getInstance().backToMainActivity();
				} else if ("task".equals(type)) {
					OAWebViewActivity.this.finish();
				} else if ("qrcode".equals(type)) {
					OAWebViewActivity.this.finish();
				}
				break;
			case HANDLE_MESSAGE_SESSIONOUTOFTIME:
				// Warns the user, then closes using the same per-type rules as
				// HANDLE_MESSAGE_FINISH.
				Toast.makeText(OAWebViewActivity.this,
						getString(R.string.oa_session_outoftime),
						Toast.LENGTH_LONG).show();

				if ("oa".equals(type)) {
					ExitAppliation.getInstance().backToMainActivity();
				} else if ("task".equals(type)) {
					OAWebViewActivity.this.finish();
				} else if ("qrcode".equals(type)) {
					OAWebViewActivity.this.finish();
				}
				break;
			case SHOW_SELECTED_FILE_POPUPWINDOW:
				// 显示带选择上传方式列表
				folderType = msg.getData().getString("folderType");
				folder = msg.getData().getString("folder");
				isSaveFileInfo = msg.getData().getString("isSaveFileInfo");
				filterFiles = msg.getData().getString("filterFiles");
				String selectType = msg.getData().getString("selectType");

				// Hides the keyboard first, unless the window's soft-input mode is already
				// "hidden", so it does not cover the popup.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					// 先隐藏软键盘
					if (getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				uploadFilePresenter.showUploadFilePopupWindowListener(
						selectType, myPopupWindow, flTitleBar);
				break;
			case UPLOAD_FILES_START:
				// Once a file actually starts, the dialog becomes cancelable; dismissing it then
				// pauses the transfer through the dismiss listener.
				uploadDialog.setCancelable(true);
				mUploadFilesCount++;
				break;
			case UPLOAD_FILES_LOADING:
				int uploadProgress = msg.arg1;
				String spaceFill = "";
				// Padding keeps the text width steady: 5 gets four spaces ("5%    "), 42 gets two,
				// and 100 gets none.
				if (uploadProgress < 10 && uploadProgress >= 0) {
					spaceFill = "    ";
				} else if (uploadProgress < 100 && uploadProgress >= 10) {
					spaceFill = "  ";
				}

				// A camera photo is a single file, so it shows only the percent; album and file
				// uploads show, for example, "(2/5)" from the message's index and
				// mSelectedFileCount.
				if (msg.arg2 == 1) {
					mUploadDialogTitleText.setText(getString(R.string.oa_upload_file_loading_pz)
									+ " " + uploadProgress + "%");
				} else if (msg.arg2 == 2) {
					mUploadDialogTitleText.setText(
							getString(R.string.oa_uploading_file_toast_front)
									+ "("
									+ msg.getData().getString(
											"indexUploadFiles")
									+ "/"
									+ mSelectedFileCount
									+ ")"
									+ getString(R.string.oa_uploading_photo_toast_later)
									+ " "
									+ uploadProgress
									+ "%"
									+ spaceFill);
					L.d(TAG, "相册照片正在上传....." + mUploadDialogTitleText.getText());
				} else if (msg.arg2 == 3) {
					mUploadDialogTitleText.setText(
							getString(R.string.oa_uploading_file_toast_front)
									+ "("
									+ msg.getData().getString(
											"indexUploadFiles")
									+ "/"
									+ mSelectedFileCount
									+ ")"
									+ getString(R.string.oa_uploading_file_toast_later)
									+ " "
									+ uploadProgress
									+ "%"
									+ spaceFill);
				}
				break;
			case UPLOAD_FILES_SUCCESS:
				mUploadFilesCount--;
				break;
			case UPLOAD_FILES_FINISH:
				L.d(TAG, "上传完成---------");
				mUploadFilesCount = 0;
				// The id is cleared before the dialog closes so the dismiss listener does not also
				// post UPLOAD_FILES_END.
				mCurrentUploadingFileId = null;
				closeUploadDialog();
				// With folder "docs" and infos "{a},{b}", this yields
				// {Folder:"docs",ErrorMsg:"",Files:[{a},{b}]}, which is escaped and passed to the
				// page callback as a quoted string.
				saveFileInfosForResult = "{Folder:\"" + folder
						+ "\",ErrorMsg:\"\",Files:["
						+ msg.getData().getString("saveFileInfosForResult")
						+ "]}";
				webView.loadUrl("javascript:LeadingMIS.McApi.UploadFileCallBack("
						+ "'"
						+ LZStringUtil.escape(saveFileInfosForResult)
						+ "')");

				// The page receives the successful files; the user is told separately how many
				// failed.
				if (uploadFailFiles.size() != 0) {
					Toast.makeText(
							OAWebViewActivity.this,
							getString(R.string.oa_upload_file_fail_toast_front)
									+ uploadFailFiles.size()
									+ getString(R.string.oa_upload_file_fail_toast_later), Toast.LENGTH_LONG)
							.show();
				}

				if (L.isDebug) {
					L.d(TAG,
							"--- saveFileInfosForResult ---" + LZStringUtil.escape(saveFileInfosForResult));
					L.d(TAG,
							"=== saveFileInfosForResult ===" + saveFileInfosForResult);
					for (int i = 0; i < uploadFailFiles.size(); i++) {
						L.d(TAG, "文件" + (i + 1) + ":"
								+ uploadFailFiles.get((i + 1)) + "-----"
								+ "上传失败");
					}
				}
				// Clears the statics only after the callback string has been built from folder.
				releaseMemory();
				break;
			case UPLOAD_FILES_END:
				// Reached when the user dismisses the dialog during an upload; the dismiss
				// listener has already paused the transfer.
				mUploadFilesCount = 0;
				Toast.makeText(
						OAWebViewActivity.this,
						getString(R.string.oa_upload_file_cancel_toast),
						Toast.LENGTH_LONG).show();
				releaseMemory();
				break;
			case UPLOAD_FILES_ERROR:
				Toast.makeText(
						OAWebViewActivity.this,
						getString(R.string.oa_upload_file_error_toast_str),
						Toast.LENGTH_LONG).show();
				mUploadFilesCount = 0;
				// Clearing the id before closing keeps this error path from also posting
				// UPLOAD_FILES_END through the dismiss listener.
				mCurrentUploadingFileId = null;
				closeUploadDialog();
				releaseMemory();
				break;
			case UPLOAD_FILES_FAIL:
				// 文件上传完成后如果上传失败记录
				if (!uploadFailFiles.containsKey(msg.arg1)) {
					uploadFailFiles.put(msg.arg1,
							msg.getData().getString("mUploadFile"));
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * "正在上传中"对话框
	 */
	private void initUploadDialog() {
		// The dialog is shared, so another page's dialog is replaced by one of this page's own.
		if (uploadDialog == null || uploadDialog.getOwnerActivity() != this) {
			uploadDialog = DialogUtil.getLoginDialog(OAWebViewActivity.this);
			uploadDialog.setOwnerActivity(OAWebViewActivity.this);
			RelativeLayout uploadDialogLayout = (RelativeLayout) uploadDialog
					.findViewById(R.id.dialogRoot);
			uploadDialogLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			uploadDialog.setContentView(uploadDialogLayout);
			mUploadDialogTitleText = (TextView) uploadDialog
					.findViewById(R.id.dialogText);
			// A fixed width of 13 ems keeps the dialog from resizing as the progress text changes.
			mUploadDialogTitleText.setEms(13);
		}

		// The listener is re-attached on every call, including when the existing dialog is kept.
		uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// A real upload id pauses that transfer and ends the batch; "compressionImage"
				// skips the pause but still ends it; "NoFileUpload", null or empty does nothing.
				if (!TextUtils.isEmpty(mCurrentUploadingFileId)) {
					L.d(TAG,
							"mCurrentUploadingFileId==========" + mCurrentUploadingFileId);
					if (!mCurrentUploadingFileId.equals("NoFileUpload")) {
						if (!mCurrentUploadingFileId.equals("compressionImage")){
							LZFileTransferMain.getFileTransfer()
									.addPauseUploadFile(mCurrentUploadingFileId);
						}
						Message msg = handler.obtainMessage();
						msg.what = UPLOAD_FILES_END;
						handler.sendMessage(msg);
					}
				}
			}
		});

	}

	// 上传文件时弹出正在上传文件的提示框
	@Override
	public void showUploadDialog(String titleText) {
		// Skipped when there is no dialog, it is already showing, or the activity is finishing, so
		// a showing dialog keeps its title.
		if (uploadDialog == null || uploadDialog.isShowing() || isFinishing()) {
			return;
		}

		mUploadDialogTitleText.setText(titleText);
		uploadDialog.show();
	}

	// 关闭上传文件时上传文件对话框
	@Override
	public void closeUploadDialog() {
		if (uploadDialog != null && uploadDialog.isShowing()) {
			uploadDialog.dismiss();
		}
	}

	// 文件开始上传时更新UI
	@Override
	public void uploadFileStart() {
		// These callbacks only post messages, so the handler does the UI work on the main thread
		// whatever thread the presenter calls from.
		Message msg = handler.obtainMessage();
		msg.what = UPLOAD_FILES_START;
		handler.sendMessage(msg);
	}

	// 文件上传成功时更新UI
	@Override
	public void uploadFileSuccess() {
		Message msg = handler.obtainMessage();
		msg.what = UPLOAD_FILES_SUCCESS;
		handler.sendMessage(msg);
	}

	// 显示文件上传进度
	@Override
	public void uploadFileLoading(int uploadFileIndex, int uploadProgress,
			int uploadFileType) {
		Message msg = handler.obtainMessage();
		// Progress goes in arg1, the source type in arg2, and the file index as a string in the
		// bundle.
		msg.arg1 = uploadProgress;
		msg.arg2 = uploadFileType;
		msg.getData().putString("indexUploadFiles",
				new StringBuilder().append(uploadFileIndex).toString());
		msg.what = UPLOAD_FILES_LOADING;
		handler.sendMessage(msg);
	}

	// 文件上传失败时更新UI
	@Override
	public void uploadFileFail(int uploadFileIndex, String fileName) {
		Message msg = handler.obtainMessage();
		msg.what = UPLOAD_FILES_FAIL;
		msg.getData().putString("mUploadFile", fileName);
		// The index becomes the failure map's key, which stops duplicate reports from being
		// counted.
		msg.arg1 = uploadFileIndex;
		handler.sendMessage(msg);
	}

	// 文件上传错误时更新UI，并吐司提示文件上传失败
	@Override
	public void uploadFileError(String errorMsg) {
		Message msg = handler.obtainMessage();
		// errorMsg is put in the bundle, but the ERROR case shows a fixed message instead.
		msg.getData().putString("errorMsg", errorMsg);
		msg.what = UPLOAD_FILES_ERROR;
		handler.sendMessage(msg);
	}

	// 上传完成后回调图片或文件信息给web
	@Override
	public void uploadFileFinish(String saveFileInfosForResult) {
		Message overMsg = handler.obtainMessage();
		overMsg.getData().putString("saveFileInfosForResult",
				saveFileInfosForResult);
		overMsg.what = UPLOAD_FILES_FINISH;
		handler.sendMessage(overMsg);
	}

	// 在带选择列表窗口点击某一项后，获取该项的值
	@Override
	public void popupWindowCheckedListener(String result) {
		// Picks the action by comparing the chosen label with string resources; a label matching
		// none of the three does nothing.
		if (result.equals(getString(R.string.oa_upload_photograph))) {
			localTempImageFileName = "";
			// The file is named from the current time in milliseconds plus ".jpg", and the name is
			// kept for onActivityResult to upload.
			localTempImageFileName = String.valueOf(new Date().getTime())
					+ ".jpg";
			L.d(TAG, "拍照图片的名称： " + localTempImageFileName);
			// 拍照操作
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// 拍照完成后系统将图片保存到OA上传文件目录下
			File f = new File(FilePathUtil.getFileUploadForOADic(this)
					+ localTempImageFileName);
			// The upload directory string is joined directly to the name, and the camera writes
			// its image to that file URI.
			Uri u = Uri.fromFile(f);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
			startActivityForResult(intent, CHOOSE_TAKE_PHOTO);
		} else if (result.equals(getString(R.string.oa_upload_image))) {
			Intent intent = new Intent(OAWebViewActivity.this,
					ChoosePhotoActivity.class);
			intent.putExtra("name", "oawebviewactivity");
			startActivityForResult(intent, CHOOSE_PHOTO_ALBUM);
		} else if (result.equals(getString(R.string.oa_upload_file))) {
			Intent intent = new Intent(OAWebViewActivity.this,
					ChooseFileActivity.class);
			intent.putExtra("name", "oawebviewactivity");
			startActivityForResult(intent, CHOOSE_LOCATION_FILE);
		}
	}

	@Override
	public void publicToast(String toastMsg) {
		// Uses the application context rather than this activity for the toast.
		Toast.makeText(
				LZImApplication.getInstance().getApplicationContext(),
				toastMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void isLastUploadFile(boolean isLastUploadFile) {
		// Stores the presenter's flag; onActivityResult and releaseMemory reset it to false.
		mIsLastUploadFile = isLastUploadFile;
	}

	@Override
	public void releaseMemoryListener() {
		releaseMemory();
	}

	/**
	 * Returns every static and per-batch field to its idle value and empties the shared photo
	 * selection, so the next batch starts from zero.
	 */
	private void releaseMemory() {
		L.d(TAG, "***** OaWebViewActivity 内存释放 *****");
		folderType = null;
		folder = null;
		isSaveFileInfo = null;
		filterFiles = null;
		saveFileInfosForResult = null;
		mCurrentUploadingFileId = null;
		mIsLastUploadFile = false;
		localTempImageFileName = null;
		if (uploadFailFiles != null) {
			uploadFailFiles.clear();
		}

		if (LZImApplication.mSelectedPhotoSparseArray != null) {
			LZImApplication.mSelectedPhotoSparseArray.clear();
		}
		mLastUploadFileIndex = -1;
		mUploadFilesCount = 0;
		mSelectedFileCount = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is closed while the upload id is still set, so the dismiss listener can pause
		// an active transfer before releaseMemory clears the id.
		closeUploadDialog();
		releaseMemory();
		// 释放uploadFilePresenter
		if (uploadFilePresenter != null) {
			uploadFilePresenter = null;
		}
		if (uploadFileExecutors != null) {
			// shutdown accepts no new upload jobs; jobs already submitted are not interrupted.
			uploadFileExecutors.shutdown();
		}
		if (myPopupWindow != null) {
			myPopupWindow = null;
		}

		// Drops the static dialog reference so no other code keeps a dialog bound to this
		// destroyed activity.
		if (uploadDialog != null) {
			uploadDialog = null;
		}

	}

}
