/*
 * Holds one file shared in a public group and is serializable so it can be passed or stored whole.
 * It carries the file's identity and group, name, size, type and extension, upload time and
 * losetime, client and server paths, the owner id plus the owner's UserModel, download count,
 * transfer states and progress, and header-row display fields. Every member is a plain
 * getter/setter pair with no checks, so codes and formats are whatever callers write. The download
 * thread sits beside the data but is transient, so serialization does not carry it.
 */
package com.obrobex.im.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * <p>公共群组中的文件</p>
 */
public class PublicGroupFileModel implements Serializable {
	/**
	 * Fixed at 1; a serialized copy loads only into a class with the same value.
	 */
	private static final long serialVersionUID = 1L;
	private String fileid;   
	private String groupid;   
	private String filename;   
	/**
	 * Size is kept as text, so any sorting or arithmetic must parse it first; null or non-numeric
	 * text is stored without complaint.
	 */
	private String filesize;   
	private String filetype;   
	private String fileext;
	private Date uploadtime;   
	private Date losetime;   
	/**
	 * Device path and server path are independent fields; setting one never changes the other.
	 */
	private String filepathclient;  
	private String filepathserver;
	private String fileowner;
	/**
	 * Plain counter with no bounds; it changes only through the setter.
	 */
	private int downloadcount;
	/**
	 * 0 为下载完成 
	 * 1 重新载入 
	 * 2 下载中
	 */
	private int downloadstatus;   
	/**
	 * 0 为上传完成
	 * 1 重新上传
	 * 2 上传中
	 */
	private int uploadstatus;
	/**
	 * Progress is text, not a number, so its format is set by whoever writes it.
	 */
	private String uploadprogress;   
	private String currentuserid;
	/**
	 * 1为有新文件
	 */
	private int isnew;
	/**
	 * 该文件属于谁
	 */
	private UserModel fileownermodel;
	/**
	 * 表头的显示文字（显示于表头的顶栏）
	 */
	private String headertitle;
	/**
	 * 是否是表头文字(显示于表头的顶栏)
	 */
	private boolean isshowheadertitle;
	/**
	 * 用于记录下载的线程
	 */
	private transient Thread downthread = null;
	
	public String getFileID() {
		return fileid;
	}

	public void setFileID(String fileid) {
		this.fileid = fileid;
	}

	public String getGroupID() {
		return groupid;
	}

	public void setGroupID(String groupid) {
		this.groupid = groupid;
	}

	public String getFileName() {
		return filename;
	}

	public void setFileName(String filename) {
		this.filename = filename;
	}

	public String getFileSize() {
		return filesize;
	}

	public void setFileSize(String filesize) {
		this.filesize = filesize;
	}

	public String getFileType() {
		return filetype;
	}

	public void setFileType(String filetype) {
		this.filetype = filetype;
	}

	public String getFileExt() {
		return fileext;
	}

	public void setFileExt(String fileext) {
		this.fileext = fileext;
	}
	
	public Date getUploadTime() {
		return uploadtime;
	}

	public void setUploadTime(Date uploadtime) {
		this.uploadtime = uploadtime;
	}

	public Date getLoseTime() {
		return losetime;
	}

	public void setLoseTime(Date losetime) {
		this.losetime = losetime;
	}

	public String getFilePathClient() {
		return filepathclient;
	}

	public void setFilePathClient(String filepathclient) {
		this.filepathclient = filepathclient;
	}

	public String getFilePathServer() {
		return filepathserver;
	}

	public void setFilePathServer(String filepathserver) {
		this.filepathserver = filepathserver;
	}

	public String getFileOwner() {
		return fileowner;
	}

	public void setFileOwner(String fileowner) {
		this.fileowner = fileowner;
	}

	public int getDownLoadCount() {
		return downloadcount;
	}

	public void setDownLoadCount(int downloadcount) {
		this.downloadcount = downloadcount;
	}

	public int getDownLoadStatus() {
		return downloadstatus;
	}

	public void setDownLoadStatus(int downloadstatus) {
		this.downloadstatus = downloadstatus;
	}

	public String getUploadProgress() {
		return uploadprogress;
	}

	public void setUploadProgress(String uploadprogress) {
		this.uploadprogress = uploadprogress;
	}
	
	public int getUploadStatus() {
		return this.uploadstatus;
	}
	
	public void setUploadStatus(int uploadstatus) {
		this.uploadstatus = uploadstatus;
	}

	public String getCurrentUserID() {
		return currentuserid;
	}

	public void setCurrentUserID(String currentuserid) {
		this.currentuserid = currentuserid;
	}

	public int getIsNew() {
		return isnew;
	}

	public void setIsnew(int isnew) {
		this.isnew = isnew;
	}
	
	/**
	 * UserModel is Serializable, so the owner model travels with this object; it is independent of
	 * the fileowner string, and either may be set without the other.
	 */
	public UserModel getFileOwnerModel() {
		return fileownermodel;
	}

	public void setFileOwnerModel(UserModel fileownermodel) {
		this.fileownermodel = fileownermodel;
	}
	
	public String getHeaderTitle() {
		return headertitle;
	}

	public void setHeaderTitle(String headertitle) {
		this.headertitle = headertitle;
	}
	
	/**
	 * Defaults to false, so a row shows no header text unless this is set.
	 */
	public boolean getIsShowHeaderTitle() {
		return isshowheadertitle;
	}
	
	public void setIsShowHeaderTitle(boolean isshowheadertitle) {
		this.isshowheadertitle = isshowheadertitle;
	}
	
	/**
	 * Returns null before any setter call and after deserialization, because the field is
	 * transient; check before use.
	 */
	public Thread getDownThread() {
		return downthread;
	}
	
	/**
	 * Only stores the reference; it does not start, stop or interrupt the thread, so the caller
	 * manages the thread's lifecycle.
	 */
	public void setDownThread(Thread downthread) {
		this.downthread = downthread;
	}
}
