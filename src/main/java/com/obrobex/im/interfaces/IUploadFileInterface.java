package com.obrobex.im.interfaces;

/**
 * 上传附件回调
 * 
 */
public interface IUploadFileInterface {
	/** 弹出窗口及操作 */
	void popupWindowCheckedListener(String checkedValue);

	/** 显示上传Dialog */
	void showUploadDialog(String showDialogMsg);

	/** 释放内存 */
	void releaseMemoryListener();

	/**
	 * 取消上传Dialog
	 */
	void closeUploadDialog();

	/**
	 * 上传附件FTP开始
	 */
	void uploadFileStart();

	/**
	 * 上传附件FTP进度
	 */
	void uploadFileLoading(int percentage, int currentLength, int totalLength);

	/**
	 * 上传附件FTP成功
	 */
	void uploadFileSuccess();

	/**
	 * 上传附件FTP失败
	 */
	void uploadFileFail(int errorNum, String errorMsg);

	/**
	 * 上传附件FTP结束
	 */
	void uploadFileFinish(String message);

	/**
	 * 上传附件IQ失败
	 */
	void uploadFileError(String Error);

	/**
	 * 是最后一个上传附件
	 */
	void isLastUploadFile(boolean isLast);
	/**
	 * Toast提示
	 */
	public void publicToast(String toastString); 
}
