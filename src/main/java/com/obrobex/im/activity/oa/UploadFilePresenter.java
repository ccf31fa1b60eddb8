/*
 * Runs the OA page's three upload flows: one camera photo, gallery photos that are first processed
 * in the background, and a list of chosen files. Each entry point resets the collected result
 * string, shows the upload dialog, skips names found in OAWebViewActivity.filterFiles, and works
 * out which remaining file is last. It then submits one UploadFileAsyncTask per file to the shared
 * executor. The tasks upload under a fresh UUID and report progress, failure and success back
 * through IUploadFileInterface. Each successful task appends one record to saveFileInfosForResult,
 * and the task flagged as last passes the collected records to uploadFileFinish.
 */
package com.obrobex.im.activity.oa;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.obrobex.im.R;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IUploadFileInterface;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferUploadProgressListener;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZBitmapUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class UploadFilePresenter {
    /**
     * Every flow casts this to Activity, and the gallery and file flows also cast it to
     * OAWebViewActivity, so it must be that activity or a subclass.
     */
    private IUploadFileInterface mIUploadFileInterface;
    /**
     * Runs every UploadFileAsyncTask. Whether uploads overlap depends on the executor passed in,
     * and all tasks share saveFileInfosForResult.
     */
    private ExecutorService mUploadFileExecutors;
    private static final String TAG = "OAWebViewActivity";  // 调试用Tag
    /**
     * Overwritten for each file inside the upload loops. Each task copies the value at
     * construction, so later changes don't reach tasks already submitted.
     */
    private boolean isLastFileForUpload; // 是否为最后一条上传文件
    /**
     * Comma-joined upload records. Every entry point resets it to null before submitting tasks, so
     * a new batch doesn't carry the previous batch's records.
     */
    private String saveFileInfosForResult; //区别多条保存语句
    /**
     * Scratch holder for the name being checked against filterFiles; the last-file search sets it
     * to null once it finds a match.
     */
    private String mCurrentUploadFileName; // 正在上传的文件

    public UploadFilePresenter(IUploadFileInterface mIUploadFileInterfaceImpl, ExecutorService mUploadFileExecutorsImpl){
        mIUploadFileInterface = mIUploadFileInterfaceImpl;
        mUploadFileExecutors = mUploadFileExecutorsImpl;
    }

    /**
     * Reuses the given popup when it is non-null. Otherwise it builds one whose confirm callback
     * forwards the chosen type to popupWindowCheckedListener. This method keeps no reference to a
     * new popup, so a null argument builds a fresh one on every call.
     */
    public void showUploadFilePopupWindowListener(String  selectType,MyPopupWindow myPopupWindow,FrameLayout fltitleBar){
        MyPopupWindow popupWindow;
        if (myPopupWindow ==null){
            // 实例化popupWindow对象
            popupWindow = new MyPopupWindow(((Activity) mIUploadFileInterface),selectType,new MyPopupWindow.OnPopupWindowItemListener() {
                @Override
                public void confirm(String  selectType) {
                    mIUploadFileInterface.popupWindowCheckedListener(selectType);
                }
            });
        }else{
            popupWindow = myPopupWindow;
        }
        // 显示popupWindow
        popupWindow.showPopupWindow(fltitleBar);
    }

    /**
     * 上传拍照得到的图片
     */
    public void uploadPhotographForActivityResult(String photoName){
        saveFileInfosForResult = null;
        // A single photo is always the last file, so the view is told once, before the upload
        // starts.
        isLastFileForUpload = true;
        mIUploadFileInterface.isLastUploadFile(isLastFileForUpload);
        // The dialog must still be showing when the task runs, or the task uploads nothing.
        mIUploadFileInterface.showUploadDialog(LZImApplication.getInstance().getApplicationContext().getString(R.string.oa_upload_photograph_dialog_title));
        // 拍照文件路径
        String photographPath = FilePathUtil.getFileUploadForOADic((Activity)mIUploadFileInterface) + photoName;
        // The photo is looked for inside the OA upload directory, with photoName appended directly
        // to that path, so photoName must be a bare file name.
        final File photoFile = new File(photographPath);
        // 判断拍照文件是否存在
        if (!photoFile.exists()) {
            // A missing file ends the flow here: the toast is shown, the dialog just opened is
            // closed, and no task is submitted.
            mIUploadFileInterface.publicToast(LZImApplication.getInstance().getApplicationContext().getString(R.string.oa_upload_photograph_exists_toast));
            mIUploadFileInterface.closeUploadDialog();
        }else{
            // A photo whose name is in filterFiles is not uploaded. The current-upload id is set
            // to the marker NoFileUpload and the dialog closes.
            if (OAWebViewActivity.filterFiles.indexOf(photoName) == -1){
                // The folder lookup runs only when both folderType and folder are non-empty, and
                // it is started before the task is submitted.
                if (!(TextUtils.isEmpty(OAWebViewActivity.folderType))&&!(TextUtils.isEmpty(OAWebViewActivity.folder))){
                    //获取上传选择文件路径
                    new MobileDateService().getUploadFolderPath(((Activity)mIUploadFileInterface),OAWebViewActivity.folderType,OAWebViewActivity.folder);
                }
                // Position 1, last-file true and type code 1 mark a single camera photo. The type
                // code is passed through unchanged to uploadFileLoading.
                mUploadFileExecutors.execute(new UploadFileAsyncTask(photoFile,1,true,1,OAWebViewActivity.isSaveFileInfo));

            }else{
                OAWebViewActivity.mCurrentUploadingFileId = "NoFileUpload";
                mIUploadFileInterface.closeUploadDialog();
            }
        }
    }

    /**
     * 先在后台处理选中的图片，处理完成后上传
     */
    public void uploadPhotoForActivityResult(int isResultImageSizeType){
        saveFileInfosForResult = null;
        // False here; the real last-file flag is set for each photo after processing.
        isLastFileForUpload = false;
        // The dialog text is the front string, then the selected count, then the tail string; for
        // example, a count of 3 puts "3" between the two strings.
        mIUploadFileInterface.showUploadDialog(((OAWebViewActivity)mIUploadFileInterface).getString(R.string.oa_preparing_upload_file_toast_front)+OAWebViewActivity.mSelectedFileCount+((OAWebViewActivity)mIUploadFileInterface).getString(R.string.oa_uploading_photo_toast_later));
        // Processing runs on AsyncTask's background thread. Uploads start only from onPostExecute,
        // after every selected photo has been handled.
        ProcessAndResultPhotoAsync resultPhotoAsync = new ProcessAndResultPhotoAsync();
        // 启动图片处理任务
        resultPhotoAsync.execute(isResultImageSizeType);
    }
    /**
     * Rewrites each selected photo into the upload directory and repoints its entry in
     * mSelectedPhotoSparseArray, then submits the uploads from the main thread.
     */
    private class ProcessAndResultPhotoAsync extends AsyncTask<Integer, Void, Void>
    {
        @Override
        protected Void doInBackground(Integer ... params){
            // 改变正在上传的文件id
            OAWebViewActivity.mCurrentUploadingFileId = "compressionImage";
            // 上传文件路径
            String sendFileDir = FilePathUtil.getFileUploadForOADic(LZImApplication.getInstance().getApplicationContext());
            // execute must be given one Integer, the size type; it is read from params[0].
            int isResultImageSizeType = params[0];
            // 遍历当选文件，处理选择上传的文件
            for(int i=0;i<OAWebViewActivity.mSelectedFileCount;i++){
                // The target path keeps the source file name, e.g. a source ending in a.jpg maps
                // to the upload directory plus a.jpg. Names in filterFiles are neither processed
                // nor repointed.
                L.d(TAG, "=========异步任务执行中========="+(i+1));
                // 如果上传提示框已关闭，则取消任务
                if(OAWebViewActivity.uploadDialog!=null&&!OAWebViewActivity.uploadDialog.isShowing()&&!isCancelled()){
                    L.d(TAG, "------------取消异步任务------------"+(i+1));
                    cancel(true);
                    break;
                }
                // 获取选中文件路径
                String imageFilePath = LZImApplication.mSelectedPhotoSparseArray.valueAt(i);
                // 处理后文件路径
                String newFilePath = sendFileDir+imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1);
                // 跳过无需上传的文件
                if (OAWebViewActivity.filterFiles.indexOf(imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1)) == -1){
                    // 获取文件对象
                    File file = new File(imageFilePath);
                    try{
                        // Types 1 and 2 go through cmpressImage with the type passed on, and type
                        // 3 goes through processTakePhoto.
                        switch (isResultImageSizeType){
                            case 1:
                                newFilePath = LZBitmapUtil.cmpressImage(file, imageFilePath, newFilePath,isResultImageSizeType);
                                break;
							case 2:
                                newFilePath = LZBitmapUtil.cmpressImage(file, imageFilePath, newFilePath,isResultImageSizeType);
                                break;
                            case 3:
                                newFilePath = LZBitmapUtil.processTakePhoto(imageFilePath, newFilePath,3);
                                break;
                            // With any other type, newFilePath stays the non-empty
                            // upload-directory path, so the entry is still repointed there with no
                            // processing done.
                            default:break;
                        }
                        // 如果文件路径为空，不作变换
                        if(!TextUtils.isEmpty(newFilePath))LZImApplication.mSelectedPhotoSparseArray.setValueAt(i, newFilePath);
                    } catch ( Exception e ){
                        // A processing error is only logged. The entry keeps its previous path, so
                        // the original file is uploaded instead.
                        L.d(TAG, "文件复制出错"+e.getMessage());
                    }
                }
            }
            return null;
        }
        // 任务取消后释放资源
        @Override
        protected void onCancelled(){
            // Called on the main thread after cancel(true), in place of onPostExecute for this
            // task.
            mIUploadFileInterface.releaseMemoryListener();
            L.d(TAG, "************取消文件压缩上传操作************");
        }
        // 执行图片上传
        @Override
        protected void onPostExecute(Void result){
            L.d(TAG, "+++++++++++++++文件压缩上传操作成功+++++++++++++++");
            // 找到最后一个要上传文件
            for(int j = OAWebViewActivity.mSelectedFileCount-1;j >= 0;j--){
                // 获取压缩后文件对象
                mCurrentUploadFileName =LZImApplication.mSelectedPhotoSparseArray.valueAt(j).substring(LZImApplication.mSelectedPhotoSparseArray.valueAt(j).lastIndexOf("/") + 1);
                // 是否在无需上传文件中
                if (OAWebViewActivity.filterFiles.indexOf(mCurrentUploadFileName) == -1){
                    // Scanning backwards, the first index not in filterFiles belongs to the last
                    // file to upload. For example, with three photos where only the third is
                    // filtered, this stores 1.
                    OAWebViewActivity.mLastUploadFileIndex = j;
                    mCurrentUploadFileName =null;
                    break;
                }
            }
            // 判断是否存在要上传文件
            if (OAWebViewActivity.mLastUploadFileIndex == -1){
                // -1 means there is nothing to upload. The search above writes
                // mLastUploadFileIndex only when it finds a match, so the field must already be -1
                // beforehand for this branch to run.
                OAWebViewActivity.mCurrentUploadingFileId = "NoFileUpload";
                mIUploadFileInterface.closeUploadDialog();
                mIUploadFileInterface.releaseMemoryListener();
            }else{
                if (!(TextUtils.isEmpty(OAWebViewActivity.folderType))&&!(TextUtils.isEmpty(OAWebViewActivity.folder))){
                    //获取上传选择文件路径
                    new MobileDateService().getUploadFolderPath(((Activity)mIUploadFileInterface),OAWebViewActivity.folderType,OAWebViewActivity.folder);
                }
                // 上传选择的照片
                for(int i=0;i<OAWebViewActivity.mSelectedFileCount;i++){
                    // 获取压缩后文件对象
                    mCurrentUploadFileName =LZImApplication.mSelectedPhotoSparseArray.valueAt(i).substring(LZImApplication.mSelectedPhotoSparseArray.valueAt(i).lastIndexOf("/") + 1);
                    // 判断i是否为最后一个上传文件
                    isLastFileForUpload = (i== OAWebViewActivity.mLastUploadFileIndex)? true:false;
                    // Every iteration reports its flag to the view, filtered entries included; in
                    // the example above the calls pass false, true, false. Uploads get the 1-based
                    // position i+1 and type code 2.
                    mIUploadFileInterface.isLastUploadFile(isLastFileForUpload);
                    // 跳过无需上传的文件
                    if (OAWebViewActivity.filterFiles.indexOf(mCurrentUploadFileName) == -1){
                        // 获取压缩后文件对象
                        File mSelectedPhotos = new File(LZImApplication.mSelectedPhotoSparseArray.valueAt(i));
                        //上传文件
                        mUploadFileExecutors.execute(new UploadFileAsyncTask(mSelectedPhotos,i+1,isLastFileForUpload,2,OAWebViewActivity.isSaveFileInfo));
                    }else{
                        // A filtered photo only resets the current-upload id. The dialog is closed
                        // here when that entry is flagged last and mUploadFilesCount is 0.
                        OAWebViewActivity.mCurrentUploadingFileId = "NoFileUpload";
                        if(isLastFileForUpload&&OAWebViewActivity.mUploadFilesCount == 0){
                            mIUploadFileInterface.closeUploadDialog();
                        }
                    }
                }
            }
        }
    }

    /**
     * 上传文件方法
     */
    public void uploadFileForActivityResult(List<File> mSelectedFiles){
        saveFileInfosForResult = null;
        isLastFileForUpload = false;
        mIUploadFileInterface.showUploadDialog(((OAWebViewActivity)mIUploadFileInterface).getString(R.string.oa_preparing_upload_file_toast_front)+OAWebViewActivity.mSelectedFileCount+((OAWebViewActivity)mIUploadFileInterface).getString(R.string.oa_uploading_file_toast_later));
        // 找到最后一个要上传文件
        for(int j = OAWebViewActivity.mSelectedFileCount-1;j >= 0;j--){
            // 获取当前选择文件名称
            mCurrentUploadFileName =mSelectedFiles.get(j).getName();
            // 是否在无需上传文件中
            if (OAWebViewActivity.filterFiles.indexOf(mCurrentUploadFileName) == -1){
                // Same backward search as in the photo flow, but on File names; chosen files are
                // uploaded from where they are, with no copy or processing.
                OAWebViewActivity.mLastUploadFileIndex = j;
                mCurrentUploadFileName =null;
                break;
            }else{
                mCurrentUploadFileName =null;
            }
        }
        // 判断最后要上传文件是否存在，如果mLastUploadFileIndex = -1;表示没有需要上传的文件
        if (OAWebViewActivity.mLastUploadFileIndex == -1){
            // As in the photo flow, this branch depends on mLastUploadFileIndex already being -1
            // when no name matched above.
            OAWebViewActivity.mCurrentUploadingFileId = "NoFileUpload";
            mIUploadFileInterface.closeUploadDialog();
            mIUploadFileInterface.releaseMemoryListener();
        }else{
            if (!(TextUtils.isEmpty(OAWebViewActivity.folderType))&&!(TextUtils.isEmpty(OAWebViewActivity.folder))){
                //获取上传选择文件路径
                new MobileDateService().getUploadFolderPath(((Activity)mIUploadFileInterface),OAWebViewActivity.folderType,OAWebViewActivity.folder);
            }
            // 上传选择的文件
            for(int i=0;i<OAWebViewActivity.mSelectedFileCount;i++){
                // 获取当前选择文件名称
                mCurrentUploadFileName = mSelectedFiles.get(i).getName();
                // 判断i是否为最后一个上传文件
                isLastFileForUpload = (i== OAWebViewActivity.mLastUploadFileIndex)? true:false;
                // 将上传文件标示告诉Activity
                mIUploadFileInterface.isLastUploadFile(isLastFileForUpload);
                //上传文件
                if (OAWebViewActivity.filterFiles.indexOf(mCurrentUploadFileName) == -1){
                    // Files get the 1-based position i+1 and type code 3. isSaveFileInfo is read
                    // when the task is built, so later changes don't affect tasks already
                    // submitted.
                    mUploadFileExecutors.execute(new UploadFileAsyncTask(mSelectedFiles.get(i),i+1,isLastFileForUpload, 3,OAWebViewActivity.isSaveFileInfo));
                }else{
                    // Unlike the photo flow, the break below stops the loop once a filtered last
                    // entry has closed the dialog.
                    OAWebViewActivity.mCurrentUploadingFileId = "NoFileUpload";
                    if(isLastFileForUpload&&OAWebViewActivity.mUploadFilesCount==0){
                        mIUploadFileInterface.closeUploadDialog();
                        break;
                    }
                }
            }
        }
    }

    /**
     *  实现上传图片或者文件功能
     */
    public class UploadFileAsyncTask implements Runnable{
        /**
         * Built in run and read by the success callback for the local name, the length and the
         * physical name.
         */
        private FileModel mFileModel = null;
        private File mUploadFile = null;
        private int mUploadFileIndex;
        private boolean mIsLastUploadFile = false;
        /**
         * "1" makes the success callback ask MobileDateService for the record; any other value
         * builds the record locally.
         */
        private String mIsSaveFileInfo = null;
        /**
         * 1 is a camera photo, 2 a gallery photo and 3 a chosen file, as set by the three entry
         * points. It is passed only to uploadFileLoading.
         */
        private int mUploadFileType;
        public UploadFileAsyncTask(File uploadFile,int uploadFileIndex,boolean isLastUploadFile,int uploadFileType,String isSaveFileInfo){
            mUploadFile = uploadFile;
            mUploadFileIndex = uploadFileIndex;
            mIsLastUploadFile = isLastUploadFile;
            mUploadFileType = uploadFileType;
            mIsSaveFileInfo = isSaveFileInfo;
        }
        @Override
        public void run(){
            try{
                // Does nothing once the dialog is no longer showing, so closing the dialog skips
                // tasks that have not started yet.
                if (OAWebViewActivity.uploadDialog.isShowing()){
                    // 生成本次上传的文件ID
                    OAWebViewActivity.mCurrentUploadingFileId = UUID.randomUUID().toString();

                    //上传文件开始
                    mIUploadFileInterface.uploadFileStart();
                    // The UUID is both the model id and the physical file name, so the stored name
                    // differs from the local one. The record's name and extension still come from
                    // the local name.
                    mFileModel = new FileModel(OAWebViewActivity.mCurrentUploadingFileId,mUploadFile);
                    mFileModel.setPhicialFileName(OAWebViewActivity.mCurrentUploadingFileId);
                    // 创建文件传输对象，设置服务器协议、地址和端口号
                    ILZFileTransfer fileTransfer = LZFileTransferMain.getFileTransfer();
                    final LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
                    // Protocol, host and port are read from shared preferences on each run, so
                    // changed settings apply to the next task. Init is called only after all three
                    // are set.
                    fileTransfer.addParams("protocol", spUtil.getOAFileUploadServerProtocol());
                    fileTransfer.addParams("host", spUtil.getOAFileUploadServer());
                    fileTransfer.addParams("port", spUtil.getOAFileUploadServerPort());
                    fileTransfer.Init();
                    // 传递回调函数，进行进度条绑定数据更新
                    fileTransfer.uploadFile(mFileModel, spUtil.getOAFileUploadPath(), new ILZFileTransferUploadProgressListener() {
                        @Override
                        public void onUploadProgress(String currentStep,long uploadProcess, FileModel fileModel) {
                            // The listener acts on three step strings: success builds a record,
                            // in-progress forwards progress if the activity isn't finishing, and
                            // failure reports the position and local name. Any other step is
                            // ignored.
                            if (currentStep.equals("ftp文件上传成功")) {
                                L.d(TAG, "文件上传成功！");
                                // 名字
                                String mFileName;
                                // 类型
                                String mFileExtendName;
                                //  如果文件名带"."，则：例如文件名为“3303291.png”，则：文件名称分割为filename:"3303291",fileextendname:"png"
                                if (mFileModel.getFile().getName().lastIndexOf(".") == -1){
                                    // The last dot splits the name: report.v2.pdf gives name
                                    // report.v2 and extension pdf, while README, with no dot,
                                    // gives README and an empty extension.
                                    mFileName = mFileModel.getFile().getName();
                                    mFileExtendName = "";
                                }else{
                                    // 文件名称（去掉后缀名）
                                    mFileName = mFileModel.getFile().getName().substring(0,mFileModel.getFile().getName().lastIndexOf(".")) ;
                                    // 文件后缀名
                                    mFileExtendName = mFileModel.getFile().getName().substring(mFileModel.getFile().getName().lastIndexOf(".")+1);
                                }
                                // 文件的长度
                                String mFileLength = FileUtil.getFileSizeForKB(mFileModel.getFile());
                                L.d(TAG, mFileName+"==="+mFileExtendName);
                                // Any Throwable from the service is logged and that file's record
                                // is left out, but uploadFileSuccess is still called.
                                if(mIsSaveFileInfo.equals("1")){
                                    try {
                                        // 第一条信息
                                        if(TextUtils.isEmpty(saveFileInfosForResult)){
                                            // The first record starts the string and later ones
                                            // are joined with a comma, e.g. A, then A,B.
                                            saveFileInfosForResult = new MobileDateService().getSaveUploadFileInfoFromServer(mFileName, mFileExtendName, mFileModel.getPhicialFileName(), mFileLength, OAWebViewActivity.folder);
                                        }else{
                                            // 多条信息用","隔开
                                            saveFileInfosForResult = saveFileInfosForResult+","+new MobileDateService().getSaveUploadFileInfoFromServer(mFileName, mFileExtendName, mFileModel.getPhicialFileName(), mFileLength, OAWebViewActivity.folder);
                                        }
                                    } catch (Throwable e) {

                                        L.d(TAG, "MobileDateService().saveUploadFileInfo()出错"+e.getMessage());
                                    }
                                }else{
                                    // 第一条信息
                                    if(TextUtils.isEmpty(saveFileInfosForResult)){
                                        // A locally built record is wrapped in braces and holds
                                        // filename, fileextendname, filephicialname and
                                        // filelength, each value in double quotes.
                                        saveFileInfosForResult = "{filename:\""+mFileName+"\"fileextendname:\""+mFileExtendName+"\"filephicialname:\""+mFileModel.getPhicialFileName()+"\"filelength:\""+mFileLength+"\"}";
                                    }else{
                                        saveFileInfosForResult = saveFileInfosForResult+",{filename:\""+mFileName+"\""+"fileextendname:"+"\""+mFileExtendName+"\""+"filephicialname:"+"\""+mFileModel.getPhicialFileName()+"\""+"filelength:"+"\""+mFileLength+"\"}";
                                    }
                                }
                                // 上传文件成功
                                mIUploadFileInterface.uploadFileSuccess();
                            } else if (currentStep.equals("ftp文件正在上传")){
                                // 界面未关闭时更新进度
                                if(!((Activity)mIUploadFileInterface).isFinishing())mIUploadFileInterface.uploadFileLoading(mUploadFileIndex, (int)uploadProcess, mUploadFileType);
                            } else if (currentStep.equals("ftp文件上传失败")) {
                                // The failure goes to the view, but for the last task the finish
                                // check below still runs.
                                mIUploadFileInterface.uploadFileFail(mUploadFileIndex,mUploadFile.getName());
                                L.d(TAG, "文件上传失败，更新UI"+mUploadFile.getName());
                            }
                        }
                    });

                    // 最后一个文件上传后通知结束
                    if(mIsLastUploadFile&&OAWebViewActivity.uploadDialog.isShowing()){
                        // Runs in the task flagged last, right after uploadFile returns, and only
                        // while the dialog is showing. It passes whatever records have been
                        // collected by then.
                        mIUploadFileInterface.uploadFileFinish(saveFileInfosForResult);
                        L.d(TAG, "===============================finish===========================");
                    }
                }
            }catch(Exception e){
                // Any exception from setup or transfer is reported with its message. When the
                // message is null, toString is used instead, which gives just the exception's
                // class name.
                mIUploadFileInterface.uploadFileError(e.getMessage() != null ? e.getMessage() : e.toString());
                L.d(TAG, "=============文件上传出错==============="+e.getMessage());
            }
        }
    }
}
