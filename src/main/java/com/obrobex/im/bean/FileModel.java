/*
 * Carries a local file together with its server-side ID, a purpose tag, a cache name and a real
 * display name. getFileServerName builds the name the file goes under on the server: the real name
 * if set, otherwise the server ID, followed by the extension taken from the local file's name.
 */
package com.obrobex.im.bean;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * 文件Model，某些地方需要传递文件的详细信息
 *
 */
public class FileModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	// 服务器的fileId
	private String fileID;
	
	// 实际的文件
	private File file;
	
	// 文件用来干什么的，0代表正常的
	private String forUse = "";

	//文件的缓存名称
	private String fileCacheName;

	//文件的真实名称
	private String phicialFileName;
	
	public FileModel() {
		
	}
	
	/**
	 * 构造函数
	 * @param fileid
	 * @param file
	 */
	public FileModel(String fileid, File file) {
		this.fileID = fileid;
		this.file = file;
	}
	
	/**
	 * 获得文件的服务器产生的ID
	 * @return
	 */
	public String getFileID() {
		return fileID;
	}

	/**
	 * 设置文件服务器端的ID
	 * @param fileid
	 */
	public void setFileID(String fileid) {
		this.fileID = fileid;
	}

	/**
	 * 将真实的文件名称转成保存在服务器中的文件名称
	 * @return
	 */
	public String getFileServerName(){
		//从在本地真实的名称中取得后缀-----文件类型
		String fileSuffixType = file.getName();

		String fileServerName;

		//有真实名称，就用真实名称当做服务器存储名称
		if (!TextUtils.isEmpty(phicialFileName)) {
			fileServerName = phicialFileName;
		}else{
			//没有真实名称，就直接用服务器存储的ID当服务器存储的真实名称
			fileServerName = fileID;
		}

		// Only the text after the last dot is appended; e.g. real name "report" and local file
		// "a.b.pdf" give "report.pdf", and a local name with no dot adds no suffix.
		if (fileSuffixType.lastIndexOf(".") >= 0) {
			fileServerName += "." + fileSuffixType.substring(fileSuffixType.lastIndexOf(".") + 1);
		}

		return fileServerName;
	}
	
	/**
	 * 获得文件本身
	 * @return
	 */
	public File getFile() {
		return file;
	}

	/**
	 * 设置文件本身
	 * @param file
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * 该文件是用来干什么的，0代表正常的
	 * @return
	 */
	public String getForUse() {
		return forUse;
	}

	/**
	 * 该文件是用来干什么的，0代表正常的
	 * @param forUse
	 */
	public void setForUse(String forUse) {
		this.forUse = forUse;
	}

	/**
	 * 返回文件保存在本地的名称（SP里面的存储名称）
	 * @return
     */
	public String getFileCacheName() {
		return fileCacheName;
	}

	/**
	 * 设置文件保存在本地的名称（SP里面的存储名称）
	 * @param fileCacheName
     */
	public void setFileCacheName(String fileCacheName) {
		this.fileCacheName = fileCacheName;
	}

	public String getPhicialFileName() {
		return phicialFileName;
	}

	public void setPhicialFileName(String phicialFileName) {
		this.phicialFileName = phicialFileName;
	}

}
