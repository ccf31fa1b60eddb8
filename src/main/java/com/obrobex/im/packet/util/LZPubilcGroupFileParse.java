/*
 * Handles incoming IQ packets about public group shared files. parser picks a handler by comparing
 * the IQ's process type with two string resources. One handler turns each "item" child into a
 * PublicGroupFileModel, keeps the local download path and status when the file was downloaded
 * before, and saves the whole batch. The other deletes each listed file id from the local
 * database. Both handlers then notify the callback stored by parser, first replacing a null
 * callback with a default IIQForPublicGroupFileAbstract kept in the field.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.PublicGroupFileDB;
import com.obrobex.im.interfaces.IIQForPublicGroupFileAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupFileInterface;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 描述：LZIQ中关于公共群文件的处理操作
 */
public class LZPubilcGroupFileParse {
	private static final String TAG = "LZPubilcGroupFileParse";
	/**
	 * Set on every parser call, and replaced with the default implementation by a handler when
	 * null, so the callback persists in this object between calls.
	 */
	public IIQForPublicGroupFileInterface iIQForPublicGroupFileInterface;
	// 处理类别
		private String processType;
		// 上下文
		private Context context;

		/**
		 * The context is needed both for the process-type resource strings and for opening
		 * PublicGroupFileDB, so it must be usable before parser runs.
		 */
		public LZPubilcGroupFileParse(Context context) {
			this.context = context;
		}

		

	/**
	 * The callback is stored before dispatching because the handlers read the field rather than a
	 * parameter. A process type matching neither resource string leaves the database and callback
	 * untouched.
	 */
	public void parser(LZIQ iq, IIQForPublicGroupFileInterface iIQForPublicGroupFileInterface)throws XmlPullParserException, IOException {
		this.iIQForPublicGroupFileInterface = iIQForPublicGroupFileInterface;
		// 获得处理类别
		processType = iq.getProcesstype();
		iq.getAttribute("type");
		if (processType.equals(context.getString(R.string.iq_lztype_lzpgsharefile_getpgsharefiles)))// 获得公共群文件
		{
			getPgSharefiles(iq);// 处理
		} else if (processType.equals(context.getString(R.string.iq_lztype_lzpgsharefile_removesharefile)))// 移除群共享文件
		{
			getRemoveSharefiles(iq);
		}
		// Cleared so the field only holds a value while one parser call is in progress.
		processType = null;// 置空缓存
	}

	/**
	 * 接收到公共群文件列表
	 * 
	 * @param iq
	 */
	public void getPgSharefiles(LZIQ iq) {
		// Models are collected here and written in one batch after the loop, so a failure partway
		// through the items writes none of them.
		LinkedList<PublicGroupFileModel> publicGroupFileModelList=new LinkedList<PublicGroupFileModel>();
		PublicGroupFileDB pulicGroupFileDB = new PublicGroupFileDB(context);
		// 设置解析内容,返回解析后内容
		Document document = iq.getDocument();
		Element root = document.getRootElement();
		// The group id comes from the root element and is stamped on every file model built below.
		String groupid = root.getAttributeValue("groupid");
		for (int i = 0; i < root.getChildCount(); i++) {
			//群文件
			Element elePublicGroupFile = root.getElement(i);
			// Children that are missing or not named "item" are skipped.
			if (elePublicGroupFile != null && elePublicGroupFile.getName().equals("item")) {
				String fileid = elePublicGroupFile.getAttributeValue("fileid");
				String filename = elePublicGroupFile.getAttributeValue("filename");
				String fileext = elePublicGroupFile.getAttributeValue("fileext");
				String filetype = elePublicGroupFile.getAttributeValue("filetype");
				String filesize = elePublicGroupFile.getAttributeValue("filesize");
				String savepath = elePublicGroupFile.getAttributeValue("savepath");
				Date uploadtime = LZDateUtil.str2Date(elePublicGroupFile.getAttributeValue("uploadtime"));
				Date losetime = LZDateUtil.str2Date(elePublicGroupFile.getAttributeValue("losetime"));
				String fileowner = elePublicGroupFile.getAttributeValue("fileowner");
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// downloadcount; nothing here catches it, so it leaves parser before anything is
				// saved.
				int downloadcount = Integer.parseInt(elePublicGroupFile.getAttributeValue("downloadcount"));
				PublicGroupFileModel publicGroupFileModel = new PublicGroupFileModel();
				publicGroupFileModel.setFileID(fileid);
				publicGroupFileModel.setGroupID(groupid);
				publicGroupFileModel.setFileName(filename);
				publicGroupFileModel.setFileSize(filesize);
				publicGroupFileModel.setFileType(filetype);
				publicGroupFileModel.setFileExt(fileext);
				publicGroupFileModel.setUploadTime(uploadtime);
				publicGroupFileModel.setLoseTime(losetime);
				publicGroupFileModel.setFilePathServer(savepath);
				publicGroupFileModel.setFileOwner(fileowner);
				publicGroupFileModel.setDownLoadCount(downloadcount);
				// Every received file starts with upload progress "0", upload status 1 and isnew
				// 1; updateIsNewStatus(groupid) is then applied to the whole group after saving.
				publicGroupFileModel.setUploadProgress("0");			
				publicGroupFileModel.setUploadStatus(1);		
				publicGroupFileModel.setIsnew(1);	
				//判断这个文件是否下载过
				PublicGroupFileModel orgPublicGroupFileModel = pulicGroupFileDB.getTheDownLoadFile(fileid);
				// A null result means no local download record, so the client path is empty and
				// download status is 0. Otherwise the stored path and status are copied, so
				// refreshing the list keeps what the user already downloaded.
				if(orgPublicGroupFileModel==null){
					//文件没有下载过
					publicGroupFileModel.setFilePathClient("");
					publicGroupFileModel.setDownLoadStatus(0);
				}else{
					//存在下载过的文件
					publicGroupFileModel.setFilePathClient(orgPublicGroupFileModel.getFilePathClient());
					publicGroupFileModel.setDownLoadStatus(orgPublicGroupFileModel.getDownLoadStatus());
				}
				publicGroupFileModelList.add(publicGroupFileModel);
			}
		}		
		//保存该群所有文件
		pulicGroupFileDB.addPublicGroupFileWithList(publicGroupFileModelList);
		//更新该群文件的新文件状态
		pulicGroupFileDB.updateIsNewStatus(groupid);
		if(iIQForPublicGroupFileInterface==null){
			//没有回调时使用默认实现
			iIQForPublicGroupFileInterface=new IIQForPublicGroupFileAbstract();
		}
		// Called only after both database writes, so a listener that reloads the group's files
		// sees the new list.
		iIQForPublicGroupFileInterface.receiverIQForGetPGShareFiles(groupid);		
	}

	/**
	 * 删除群共享文件
	 * 
	 * @param iq
	 */
	public void getRemoveSharefiles(LZIQ iq) {
		// Deletion goes item by item straight to the database, with no batch.
		PublicGroupFileDB publicGroupFileDB=new PublicGroupFileDB(context);
		// 设置解析内容,返回解析后内容
		Document document = iq.getDocument();
		Element root = document.getRootElement();
		for (int i = 0; i < root.getChildCount(); i++) {
			Element elePublicGroupFile = root.getElement(i);
			if (elePublicGroupFile != null) {
				if (elePublicGroupFile.getName().equals("item")) {
					String fileid = elePublicGroupFile.getAttributeValue("fileid");
					// Each "item" child deletes the row whose file id matches; items without a
					// fileid attribute pass whatever getAttributeValue returns.
					publicGroupFileDB.deleteByFileID(fileid);
				}
			}
		}
		L.d(TAG,"删除群文件");
		if(iIQForPublicGroupFileInterface==null){
			//没有回调时使用默认实现
			iIQForPublicGroupFileInterface=new IIQForPublicGroupFileAbstract();
		}
		// Always reports true, whether the packet named zero, one or many files.
		iIQForPublicGroupFileInterface.receiverIQForRemoveShareFile(true);
	}
}
