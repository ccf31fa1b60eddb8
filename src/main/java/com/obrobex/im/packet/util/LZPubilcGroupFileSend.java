/*
 * Builds public group shared-file IQ packets and sends them over an XMPP connection.
 * sendLZIQToXmppServer first fills the shared fields: sender from the connection user, receiver
 * from the configured server host, the lztype resource string, the current user id and the
 * caller's parameter map. It then switches on the resource id given as processtype to one of four
 * builders. Each builder also resolves that same id to a string for the "processtype" attribute.
 * Builders read "groupid" and/or "fileid" from the map, and send failures are mostly just logged.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.common.LZMessage;
import com.obrobex.im.db.PublicGroupFileDB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.HashMap;
import java.util.UUID;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class LZPubilcGroupFileSend extends LZBasePacket {
	private final static String TAG = "LZPubilcGroupFileSend";
	private String type_get = "get";// get
	private String type_set = "set";// set
	private String from;
	private String to;
	private String lztype;
	private String currentUserID;
	/**
	 * Replaced on every call; builders call toString on the values they need, so a missing key
	 * throws NullPointerException before anything is sent.
	 */
	private HashMap<String, Object> otherPara;

	/**
	 * The shared fields are assigned here before the switch, so the builders must only be reached
	 * through this method.
	 */
	public void sendLZIQToXmppServer(XMPPConnection connection, int processtype, HashMap<String, Object> otherPara) 
	{
		Context context = this.getApplicationContext();
		lztype = context.getString(R.string.iq_lztype_lzpgsharefile);// 与服务器约定的特征值
		from = connection.getUser();
		to = LZImApplication.getInstance().getSpUtil().getXmppServerHost();
		currentUserID = this.getCurrentUserID();
		this.otherPara = otherPara;
		// processtype is a string resource id, not the string itself; any id not listed reaches
		// default and nothing is sent.
		switch (processtype) 
		{
		case R.string.iq_lztype_lzpgsharefile_getpgsharefiles: //获得公共群文件
			sendLZIQForGetPgSharefiles(context,connection, processtype);
			break;
		case R.string.iq_lztype_lzpgsharefile_addsharefile: //增加群共享文件
			sendLZIQForAddShareFile(context,connection, processtype);
			break;
		case R.string.iq_lztype_lzpgsharefile_removesharefile: //移除群共享文件
			sendLZIQForRemoveShareFile(context,connection, processtype);
			break;
		case R.string.iq_lztype_lzpgsharefile_adddlfilerecord: //增加一条下载记录
			sendLZIQForAdddlfilerecord(context,connection, processtype);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 获得群-文件列表（含下载数）
	 * @param context
	 * @param connection
	 * @param processtype
	 */
	private void sendLZIQForGetPgSharefiles(Context context,
			XMPPConnection connection, int processtype) {
		// Local rows for this group with isnew 1 are deleted before the request. The reply,
		// handled in LZPubilcGroupFileParse.getPgSharefiles, saves the returned items again with
		// isnew 1.
		String groupID = otherPara.get("groupid").toString();
		//删除该群isnew状态为1的文件记录
		new PublicGroupFileDB(context).deleteIsNewStatusFor1(groupID);
		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", type_get);
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", context.getString(processtype));
		lziq.setAttribute("groupid", groupID);
		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForGetPgSharefiles：取得群共享文件的IQ");
		}
	}
	

	/**
	 * 增加群共享文件
	 * @param context
	 * @param connection
	 * @param processtype
	 */
	private void sendLZIQForAddShareFile(Context context, XMPPConnection connection,
			int processtype) {
		String groupID = otherPara.get("groupid").toString();
		String fileID = otherPara.get("fileid").toString();
		// The item attributes come from the local row for this file id, so the file must already
		// be saved in PublicGroupFileDB; a null result throws on the first getter below.
		PublicGroupFileModel publicGroupFileModel = new PublicGroupFileDB(context).getPublicFileModel(fileID);
		
		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", type_set);
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", context.getString(processtype));
		lziq.setAttribute("userid", currentUserID);
		lziq.setAttribute("groupid", groupID);
		// The file is described in an "item" child with id, name, size, server path and lose time.
		Element eleitem = lziq.createElement("item");
		eleitem.setAttribute("fileid", publicGroupFileModel.getFileID());
		eleitem.setAttribute("filename", publicGroupFileModel.getFileName());
		eleitem.setAttribute("filesize", publicGroupFileModel.getFileSize());
		eleitem.setAttribute("savepath", publicGroupFileModel.getFilePathServer());
		eleitem.setAttribute("losetime", LZDateUtil.date2Str(publicGroupFileModel.getLoseTime()));
		lziq.addChild(eleitem);
		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAddShareFile：增加一条群共享文件，发送IQ");
		}
		
		
		// After the IQ, a normal message flagged with pgsharefilesysmsg="true" goes to the group
		// id so members see a notice. It is built and sent even if the IQ send failed, because
		// that exception is only logged.
		LZMessage lzmessage=new LZMessage();//公共群通知消息
		lzmessage.setAttribute("type", "normal");// 消息类型
		lzmessage.setAttribute("lzmessagetype", "lzpublicgroup");// 消息类别
		lzmessage.setAttribute("from", from);
		lzmessage.setAttribute("to", groupID);// 发给谁
		// A random UUID gives each notice its own message id.
		lzmessage.setAttribute("id", UUID.randomUUID().toString());
		// The send time is the current time from LZDataManager, formatted with the same date
		// helper used for the lose time.
		lzmessage.setAttribute("sendtime", LZDateUtil.date2Str(LZDataManager.GetCurrentDateTime()));
		lzmessage.setAttribute("pgsharefilesysmsg", "true");
		Element eleBody = lzmessage.createElement("body");// 消息内容
		eleBody.setText(context.getString(R.string.contact_chatinfo_publicgroup_files_message));
		lzmessage.addChild(eleBody);
		try {
			connection.sendPacket(lzmessage);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAddShareFile：消息发送失败");
		}
		
	}

	/**
	 * 移除群共享文件
	 * @param context
	 * @param connection
	 * @param processtype
	 */
	private void sendLZIQForRemoveShareFile(Context context,
			XMPPConnection connection, int processtype) {
		String groupID = otherPara.get("groupid").toString();
		String fileID = otherPara.get("fileid").toString();
		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", type_set);
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", context.getString(processtype));
		lziq.setAttribute("userid", currentUserID);
		lziq.setAttribute("groupid", groupID);
		Element eleitem = lziq.createElement("item");
		eleitem.setAttribute("fileid", fileID);
		lziq.addChild(eleitem);
		try {
			// On any send failure, the code reconnects and resends once. Only an XMPPException
			// from that retry is caught, so other exceptions from the retry propagate to the
			// caller.
			connection.sendPacket(lziq);
		} catch (Exception e) {
			try {
				connection.connect();
				connection.sendPacket(lziq);
			} catch (XMPPException e1) {
				e1.printStackTrace();
			}
			L.d(TAG, "sendLZIQForRemoveShareFile：移除一条群共享文件");
		}
	}

	/**
	 *增加一条下载记录
	 * @param context
	 * @param connection
	 * @param processtype
	 */
	private void sendLZIQForAdddlfilerecord(Context context,
			XMPPConnection connection, int processtype) {
		String fileID = otherPara.get("fileid").toString();
		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", type_set);
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", context.getString(processtype));
		// The download record puts fileid and userid directly on the IQ with no child element,
		// unlike the add and remove requests.
		lziq.setAttribute("fileid", fileID);
		lziq.setAttribute("userid", currentUserID);
		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAdddlfilerecord：增加一条下载记录");
		}	
	}
}
