/*
 * Asks the IM server whether a newer Android build exists and, once the user confirms, downloads
 * and installs it. The two-argument constructor hooks a version-reply callback into ImSmack, and
 * checkLZIMIsNeedUpdateSendIQ sends the query. The reply is posted to mHandler, which compares
 * versions, records the result in preferences, shows or hides the MainActivity badge and may open
 * a dialog. Confirming starts a SoftWareUpdateThread, which downloads the file and reports each
 * step back to mHandler as a message. A successful download is checked against the installed app's
 * signatures and installed; a failure or mismatch offers a retry. createDownLoadingDialog must run
 * before the thread starts, because progress messages write to the views it creates.
 */
package com.obrobex.im.bll;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForAndroidVersionInterface;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferDownloadProgressListener;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.LZStringUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZDialog.DialogClickListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Title: SoftWareUpdateBll.java
 * Description: IM软件更新BLL
 */
public class SoftWareUpdateBll {

    private final static String TAG = "SoftWareUpdateBll";
    /**
     * Builds the dialogs and starts the installer. getScreenWidth and getScreenHeight cast it to
     * Activity, so the dialog-sizing paths need an Activity here.
     */
    private Context mContext;
    /**
     * Only the two-argument constructor sets this. The query path, and the install path reached
     * after a successful download, both call it.
     */
    private ImSmack mImSmack;
    private Dialog downloadDialog;
    /**
     * Last download percentage. The download thread writes it, and the handler resets it to 0 when
     * a check result or a successful download is handled.
     */
    private int mDownLoadApkProcess;
    private SoftWareUpdateThread downLoadApkThread;
    /**
     * Each createDownLoadingDialog call replaces this and dialogText, and progress messages write
     * into both.
     */
    private ProgressBar progressBar;
    private TextView dialogText;
    /**
     * The download thread reads this when it runs. createDownLoadApkThread sets it before starting
     * the thread.
     */
    private String mFilename;
    /**
     * It is private and never assigned in this class, so downloadFile and addPauseDownFile both
     * receive null.
     */
    private String fileID;
    /**
     * Holds the same name as mFilename, and the retry dialog reuses it after a failed or rejected
     * download.
     */
    private String refilename;

    /**
     * handleMessage switches on msg.what alone, so each of these codes must stay distinct.
     */
    private static final int HANDLE_MESSAGE_RECEIVER_RESULT = 13;
    private static final int HANDLE_MESSAGE_FILEDOWNLOAD_SUCCESS = 14;
    private static final int HANDLE_MESSAGE_FILEDOWNLOAD_PROGRESS = 15;
    private static final int HANDLE_MESSAGE_FILEDOWNLOAD_FAILED = 16;
    private static final int HANDLE_MESSAGE_CANCEL_DOWNLOAD_APK = 17;
    private static final int HANDLE_MESSAGE_CHECK_ANDROID_APK_ERROR = 18;

    /**
     * At most one retry dialog is kept. Before building a new one, the old one is dismissed.
     */
    private Dialog showReDownloadApkDialog;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. Every
     * callback and the download thread post here, so dialogs and views are touched on that thread
     * and never on the caller's thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HANDLE_MESSAGE_RECEIVER_RESULT:

                    // receiveIQForAndroidVersion builds this map and autoboxes the long version
                    // into a Long, so the cast matches.
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> resultData = (HashMap<String, Object>) msg.obj;
                    long version = (Long) resultData.get("version");
                    String filename = resultData.get("filename").toString();
                    String remark = resultData.get("remark").toString();

                    // Resets the stored progress, compares versions and decides which dialog, if
                    // any, to show.
                    checkLZIMIsNeedUpdateWithIQResult(version, filename, remark);
                    break;
                case HANDLE_MESSAGE_FILEDOWNLOAD_SUCCESS:
                    // Closes the progress dialog before the installer or the retry dialog opens.
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                    mDownLoadApkProcess = 0;
                    File apkfile = (File) msg.obj;
                    String fileName = msg.getData().getString("filename");
                    String filePath = msg.getData().getString("filepath");

                    L.d(TAG, "filePath为: " + filePath);
                    L.d(TAG, "fileName为: " + fileName);

                    // Installs only when the archive parses, names this package and carries the
                    // same signatures as the installed app. Otherwise the user may download the
                    // same server file again.
                    if (apkfile != null && isSignedLikeInstalledApp(apkfile)) {
                        installingApk(apkfile);
                    } else {
                        showReDownloadApkDialog(refilename);
                    }
                    break;
                case HANDLE_MESSAGE_FILEDOWNLOAD_PROGRESS:

                    L.d(TAG, "文件下载进行中，更新进度.....");

                    // The percentage arrives already narrowed to int. The views exist because
                    // createDownLoadingDialog ran before the thread started.
                    int downProcess = msg.getData().getInt("progress");

                    dialogText.setText(mContext.getString(R.string.set_update_msg_title) + downProcess + "%");
                    progressBar.setProgress(downProcess);
                    break;
                case HANDLE_MESSAGE_FILEDOWNLOAD_FAILED:
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                    // Stops the worker if its flag still reads true, then offers a retry with the
                    // last requested file name.
                    if (downLoadApkThread != null && downLoadApkThread.downLoadApkThreadIsRunning()) {
                        downLoadApkThread.stopThread();
                    }

                    showReDownloadApkDialog(refilename);

                    break;
                case HANDLE_MESSAGE_CANCEL_DOWNLOAD_APK:
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                    // On the stopDownLoadApk path, stopThread has already cleared the flag, so the
                    // thread is not stopped a second time here.
                    if (downLoadApkThread != null && downLoadApkThread.downLoadApkThreadIsRunning()) {
                        downLoadApkThread.stopThread();
                    }
                    break;
                case HANDLE_MESSAGE_CHECK_ANDROID_APK_ERROR:
                    // The server's error text is ignored, and the user sees a fixed check-failed
                    // message.
                    LZDialog.showRadioDialog(mContext, mContext.getString(R.string.public_dialog_title),
                            mContext.getString(R.string.set_update_checkversion_error), mContext.getString(R.string.public_ok), 0, null);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Assigning the field replaces any callback installed earlier, so only the most recently built
     * instance receives version replies.
     */
    public SoftWareUpdateBll(Context context, ImSmack mImSmack) {

        this.mContext = context;
        this.mImSmack = mImSmack;

        this.mImSmack.iIQForAndroidVersionInterface = new IIQForAndroidVersionInterface() {

            @Override
            public void receiveIQForAndroidVersion(long version, String filename, String remark) {

                L.d(TAG, "收到服务器返回数据，版本号: " + version + "文件名称:" + filename);
                // 更新文件名称
                LZImApplication.getInstance().getSpUtil().setUpdateVersionFileName(filename);
                L.d(TAG, "保存更新文件名称filename " + filename);

                // 接收IQ返回结果，更新UI
                HashMap<String, Object> resultData = new HashMap<String, Object>();
                resultData.put("version", version);
                resultData.put("filename", filename);
                resultData.put("remark", remark);

                // The result is posted to mHandler instead of being handled here, so the dialogs
                // and badge update on the handler's thread.
                Message message = new Message();
                message.obj = resultData;
                message.what = HANDLE_MESSAGE_RECEIVER_RESULT;
                mHandler.sendMessage(message);
            }

            @Override
            public void receiveIQForAndroidVersionError(String resultError) {
                Message message = new Message();
                message.obj = resultError;
                message.what = HANDLE_MESSAGE_CHECK_ANDROID_APK_ERROR;
                mHandler.sendMessage(message);
            }

        };

    }

    /**
     * Leaves mImSmack null. This form suits the version getters and the screen-size helpers, but
     * not the query path or a completed download, which logs out through mImSmack.
     */
    public SoftWareUpdateBll(Context context) {
        this.mContext = context;
    }

    /**
     * @return Discription:获取IM当前版本ID
     */
    public int getLZIMCurrentVersionCode() {
        // Looks up the package named by the app_identifier resource and returns 0 when that
        // package is not found.
        int versionCode = 0;
        PackageManager pm = this.mContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getString(R.string.app_identifier), 0);
            versionCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {

            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * @return Discription: 获取IM当前版本号
     */
    public String getLZIMCurrentVersionName() {

        // Callers receive null when the lookup fails.
        String versionName = null;
        PackageManager pm = mContext.getPackageManager();

        try {
            PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (NameNotFoundException e) {
            L.d(TAG, "获取程序versionName发生异常: " + e.getMessage());
        }
        return versionName;
    }

    /**
     * @param iqResultVersion
     * @return
     * @throws Exception Discription: 检测当前版本是否需要更新
     */
    private boolean checkNeedUpdate(long iqResultVersion) throws Exception {
        boolean isNeedUpdate;
        // The installed versionName is parsed into a number and compared with the server value. If
        // it parses to 4, a server version of 5 means an update is needed, while 4 or 3 means
        // none.
        String version = this.getLZIMCurrentVersionName();
        long currentVersion = LZStringUtil.getLongValue(version);
        if (iqResultVersion > currentVersion) {
            // 需要升级
            isNeedUpdate = true;
            // Both branches store the flag and set the MainActivity badge, so
            // MainActivity.mainInstance must be non-null by this point.
            LZImApplication.getInstance().getSpUtil().setIsNeedUpdateVersion(isNeedUpdate);
            MainActivity.mainInstance.setVersionUpdateTabBadgeVisibility();
        } else {
            isNeedUpdate = false;
            LZImApplication.getInstance().getSpUtil().setIsNeedUpdateVersion(isNeedUpdate);
            MainActivity.mainInstance.setVersionUpdateTabBadgeGone();
        }

        // Every completed comparison clears the global need-check flag.
        LZDataManager.isNeedCheckVersion = false;

        return isNeedUpdate;
    }

    /**
     * Discription:检测IM是否需要更新——发送IQ
     */
    public void checkLZIMIsNeedUpdateSendIQ() {
        // Only sends the query. The answer arrives later through the callback installed by the
        // two-argument constructor.
        mImSmack.sendLZIQToXmppServer(R.string.iq_lztype_androidversion, R.string.iq_lztype_androidversion_proce_getversion, null);
    }

    private void checkLZIMIsNeedUpdateWithIQResult(long version, String filename, String remark) {

        try {
            mDownLoadApkProcess = 0;
            boolean isUpdate = checkNeedUpdate(version);
            if (isUpdate) {
                // Taken together, the outer and inner tests show the update dialog only while
                // setactivity is the current activity recorded in preferences.
                if (!LZImApplication.getInstance().getSpUtil().getCurrentActiviry().equals("messageactivity")) {
                    if (LZImApplication.getInstance().getSpUtil().getCurrentActiviry().equals("setactivity")) {
                        showUpdateVersionDialog(filename, remark);
                    }
                }
            } else {
                // The no-update notice needs four things: MainActivity is not showing its message
                // tab, this context is not a MainActivity, setactivity is current, and the user
                // started the check. The flag is then cleared, so one click gives one notice.
                if (!(LZImApplication.getInstance().getSpUtil().getCurrentActiviry().equals("mainactivity") && MainActivity.mainInstance.getCurrentTabTag().equals(
                        "message"))) {
                    if (!(this.mContext instanceof MainActivity)) {
                        if (LZImApplication.getInstance().getSpUtil().getCurrentActiviry().equals("setactivity")) {
                            if (LZDataManager.isClickCheckUpdateVersion) {
                                LZDialog.showRadioDialog(this.mContext, this.mContext.getString(R.string.public_dialog_title),
                                        this.mContext.getString(R.string.set_update_noupdate), this.mContext.getString(R.string.public_ok), 0, null);
                                LZDataManager.isClickCheckUpdateVersion = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the comparison, including access to MainActivity, are only printed,
            // and no dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * @param filename
     * @param remark
     * Discription:显示是否更新IM版本对话框
     */
    private void showUpdateVersionDialog(final String filename, String remark) {
        // When a version name is stored, the title gains it in parentheses, e.g. the update title
        // followed by "(2.1)".
        LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
        String versionName = spUtil.getUpdateVersionName();
        String dialogTitle = this.mContext.getString(R.string.set_update_msg_title);
        if (!TextUtils.isEmpty(versionName)) {
            dialogTitle += "(" + versionName + ")";
        }
        // With release notes, the dialog shows them next to a download button; without them, a
        // generic confirm dialog appears. Either confirm starts downloading filename, and cancel
        // does nothing.
        if (!TextUtils.isEmpty(remark)) {
            LZDialog.showUpdateVersionDialog(this.mContext, dialogTitle, remark,
                    this.mContext.getString(R.string.contact_chatinfo_publicgroup_files_download),
                    this.mContext.getString(R.string.public_cancel), 0, new DialogClickListener() {

                        @Override
                        public void confirm() {
                            createDownLoadApkThread(filename);
                        }

                        @Override
                        public void cancel() {

                        }
                    });
        } else {
            LZDialog.showSelectDialog(this.mContext, dialogTitle, this.mContext.getString(R.string.set_update),
                    this.mContext.getString(R.string.public_ok), this.mContext.getString(R.string.public_cancel), 0,
                    new DialogClickListener() {

                        @Override
                        public void confirm() {
                            createDownLoadApkThread(filename);
                        }

                        @Override
                        public void cancel() {

                        }
                    });
        }
    }

    /**
     * Returns false when the archive cannot be parsed, has no signatures, or names another
     * package. Arrays.equals then needs the same count, order and contents of signatures. If the
     * installed package cannot be found, the result is also false.
     */
    private boolean isSignedLikeInstalledApp(File apkfile) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !mContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    private void installingApk(File apkfile) {

        // Clears the stored login flag and ends the ImSmack session before handing the file to the
        // system installer.
        LZImApplication.getInstance().getSpUtil().setAppIsLoginIn(false);
        mImSmack.logout(true);

        Intent i = new Intent(Intent.ACTION_VIEW);
        // This MIME type makes the intent resolve to the package installer.
        i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        mContext.startActivity(i);

    }

    /**
     * The parameter shadows the field of the same name. Confirm downloads this value again.
     */
    private void showReDownloadApkDialog(final String refilename) {
        if (showReDownloadApkDialog != null && showReDownloadApkDialog.isShowing()) {
            showReDownloadApkDialog.dismiss();
        }

        showReDownloadApkDialog = new Dialog(mContext, R.style.DialogStyle);
        showReDownloadApkDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(mContext).inflate(R.layout.update_re_downloadapk_dialog, null);
        TextView point = (TextView) view.findViewById(R.id.point);
        point.setText(mContext.getString(R.string.public_dialog_title));
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        TextView toast = (TextView) view.findViewById(R.id.toast);
        cancel.setText(mContext.getString(R.string.public_cancel));
        confirm.setText(mContext.getString(R.string.public_ok));
        toast.setText(mContext.getString(R.string.set_update_downloadfailed));
        showReDownloadApkDialog.setContentView(view);
        Window mWindow = showReDownloadApkDialog.getWindow(); // 窗口设定，设置对话框尺寸
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Landscape sets only the height and portrait only the width, each to 8/10 of the screen
        // with the division done first. A width of 1080 gives (1080/10)*8 = 864, and 1085 also
        // gives 864.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏

            lp.height = (getScreenHeight(mContext) / 10) * 8; // 高度设置为屏幕的8/10
        } else { // 竖屏

            lp.width = (getScreenWidth(mContext) / 10) * 8; // 宽度设置为屏幕的8/10
        }
        mWindow.setAttributes(lp);

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showReDownloadApkDialog != null && showReDownloadApkDialog.isShowing()) {
                    showReDownloadApkDialog.dismiss();
                }
            }
        });

        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showReDownloadApkDialog != null && showReDownloadApkDialog.isShowing()) {
                    showReDownloadApkDialog.dismiss();
                }
                // A retry builds a new progress dialog and starts a new thread for the same file.
                createDownLoadApkThread(refilename);
            }
        });

        if (showReDownloadApkDialog != null && !showReDownloadApkDialog.isShowing()) {
            showReDownloadApkDialog.show();
        }
    }

    /**
     * Discription: 创建一个正在下载文件的对话框
     */
    private void createDownLoadingDialog() {
        // Each call builds a new dialog and rebinds dialogText and progressBar to its views.
        downloadDialog = new Dialog(mContext, R.style.DialogStyle);
        downloadDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.updateprogress_dialog, null);

        TextView cancel = (TextView) view.findViewById(R.id.updateprogress_dialog_cancel);
        dialogText = (TextView) view.findViewById(R.id.point);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        downloadDialog.setContentView(view);

        // The dialog shows 0% until the first progress message arrives.
        dialogText.setText(mContext.getString(R.string.set_update_msg_title) + 0 + "%");

        Window mWindow = downloadDialog.getWindow(); // 窗口设定，设置对话框尺寸
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏

            lp.height = (getScreenHeight(mContext) / 10) * 8; // 高度设置为屏幕的8/10
        } else { // 竖屏

            lp.width = (getScreenWidth(mContext) / 10) * 8; // 宽度设置为屏幕的8/10
        }
        mWindow.setAttributes(lp);

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling goes through stopDownLoadApk, which stops the thread and then
                // dismisses the dialog via the handler.
                stopDownLoadApk();
            }

        });
        downloadDialog.show();
    }

    /**
     * Discription:停止正在后台下载的线程，并隐藏下载窗口
     */
    public void stopDownLoadApk() {
        // Does nothing if no download was ever started. Otherwise it stops the thread first, then
        // posts the cancel message so the dialog is dismissed on the handler's thread.
        if (downLoadApkThread != null) {
            downLoadApkThread.stopThread();
            Message message = new Message();
            message.what = HANDLE_MESSAGE_CANCEL_DOWNLOAD_APK;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Discription:显示下载窗口，并创建启动后台下载线程
     */
    public void createDownLoadApkThread(String filename) {
        // Both names are set before the thread starts, because run reads mFilename.
        this.refilename = filename;
        this.mFilename = filename;
        // The dialog is created first so that progress messages find its views.
        createDownLoadingDialog();
        // A new thread is made on each call, and the previous reference is replaced without being
        // stopped here.
        downLoadApkThread = new SoftWareUpdateThread();
        downLoadApkThread.startThread();
    }

    /**
     * Title: SoftWareUpdateThread.java
     * Description:软件后台下载线程
     */
    public class SoftWareUpdateThread extends Thread {

        /**
         * Only stopThread clears this; returning from run does not. After a completed transfer it
         * still reads true, so the failure handler would call stopThread.
         */
        private boolean isRunning;

        public boolean downLoadApkThreadIsRunning() {
            return isRunning;
        }

        public SoftWareUpdateThread() {
            this.setPriority(MAX_PRIORITY);
        }

        public void startThread() {
            // The flag is set before start, so a check made right afterwards already sees the
            // thread as running.
            this.isRunning = true;
            start();
        }

        @Override
        public void run() {
            try {
                String recvFileDir = FilePathUtil.getAppSoftDir(mContext);
                // diskFileName is only logged and put into the success message. The transfer
                // itself gets recvFileDir and mFilename.
                final String diskFileName = FileUtil.createUniqueFileName(mFilename, recvFileDir);
                // The server path is the configured prefix followed by the file name.
                String serverPath = mContext.getString(R.string.app_ftpserverpath) + mFilename;

                L.d(TAG, "serverPath为:" + serverPath);
                L.d(TAG, "fileName为:" + mFilename);
                L.d(TAG, "recvFileDir为:" + recvFileDir);
                L.d(TAG, "diskFileName为:" + diskFileName);

                ILZFileTransfer fileTransfer = LZFileTransferMain.getFileTransfer();
                // Init is called on the shared transfer object before each download.
                fileTransfer.Init();
                fileTransfer.downloadFile(serverPath, recvFileDir, mFilename, fileID, null, new ILZFileTransferDownloadProgressListener() {

                    @Override
                    public void onDownloadProgress(String currentStep, long downProcess, File file, Object object) {
                        if (currentStep.equals("ftp文件下载成功")) {
                            String clientFilePath = file.getAbsolutePath();

                            Message message = new Message();
                            message.what = HANDLE_MESSAGE_FILEDOWNLOAD_SUCCESS;
                            message.getData().putString("filename", diskFileName);
                            message.getData().putString("filepath", clientFilePath);
                            message.obj = file;
                            mHandler.sendMessage(message);

                        } else if (currentStep.equals("ftp文件正在下载")) {
                            Message message = new Message();
                            message.what = HANDLE_MESSAGE_FILEDOWNLOAD_PROGRESS;
                            // The long percentage is narrowed to int both for the message bundle
                            // and for mDownLoadApkProcess.
                            message.getData().putInt("progress", (int) downProcess);
                            mHandler.sendMessage(message);
                            mDownLoadApkProcess = (int) downProcess;

                            L.d(TAG, "当前下载进度为: " + downProcess);

                        } else if (currentStep.equals("ftp文件下载失败")) {
                            Message message = new Message();
                            message.what = HANDLE_MESSAGE_FILEDOWNLOAD_FAILED;
                            mHandler.sendMessage(message);
                        }
                    }
                });

            } catch (Exception e) {
                // Any exception during setup or transfer is reported like a failed step, which
                // leads to the retry dialog.
                Message message = new Message();
                message.what = HANDLE_MESSAGE_FILEDOWNLOAD_FAILED;
                mHandler.sendMessage(message);
            }

        }

        /**
         * Clears the flag, passes fileID to the transfer layer's pause list, then interrupts this
         * thread.
         */
        public void stopThread() {
            this.isRunning = false;
            LZFileTransferMain.getFileTransfer().addPauseDownFile(fileID);
            this.interrupt();
        }
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. Returns the default
     * display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Needs an Activity in the same way and returns the default display's height in pixels.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
