/*
 * Builds custom LZIQ packets for the task and reminder features and sends them over an XMPP
 * connection. sendLZIQToXmppServer first copies the sender JID, server host, current user ID and
 * the caller's extra parameters into fields. It then hands off to one private builder chosen by
 * the processtype resource id. Query builders send type "get", and the state-update and delete
 * builders send type "set". The fields are rewritten on every call, so the builders depend on that
 * entry point running first and read shared per-instance state.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.TaskDB;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 待办提醒发送包
 */
public class LZTaskSend {
	private static final String TAG = "LZTaskSend";
	private Context context;
	private String from;
	private String to;
	/**
	 * Filled from a string resource on each send; not set before the first sendLZIQToXmppServer
	 * call.
	 */
	private String lztype;//IQ类型
	private String type_get = "get";//IQ请求类型
	private String type_set = "set";//IQ设置类型
	private LZSharePreferenceUtil spUtil;
	private String currentUserID;
	/**
	 * Optional caller parameters: the paging builders check for null and missing keys, while
	 * update and delete read tktype and tkid without checks.
	 */
	private HashMap<String,Object> otherPara;
	
	public LZTaskSend(Context context) {
		this.context = context;
		spUtil = LZImApplication.getInstance().getSpUtil();
	}
	
	
	/**
	 * 按处理类型发送待办、提醒相关的LZIQ数据包到XMPP服务器
	 * @param con
	 * @param processtype
	 * @param otherPara
	 */
	public void sendLZIQToXmppServer(XMPPConnection con,int processtype,HashMap<String, Object> otherPara) {
		// These fields are refreshed on every dispatch, so values from a previous call never leak
		// into the next packet.
		lztype = context.getString(R.string.iq_lztype_lztask);//获取待办提醒消息
		from = con.getUser();//connection.getUser():获取到用户JID
		to = spUtil.getXmppServerHost();//设置服务器主机
		currentUserID = spUtil.getCurrentUserID();//获取当前用户ID，参数userID
		this.otherPara = otherPara;//其他参数
		// processtype is a string resource id: it selects the builder here, and its text becomes
		// the packet's processtype attribute; an id matching no case sends nothing.
		switch (processtype) {
		case R.string.iq_lztype_lztask_proce_tasksetting:
			sendLZIQForTaskSetting(con, processtype);
			break;
		case R.string.iq_lztype_lztask_proce_gettask:
			sendLZIQForGetTask(con, processtype);
			break;
		case R.string.iq_lztype_lztask_proce_getremind:
			sendLZIQForGetRemind(con, processtype);
			break;
		case R.string.iq_lztype_lztask_proce_updatetaskstate:
			sendLZIQForUpdateTaskState(con, processtype);
			break;
		case R.string.iq_lztype_lztask_proce_deltask:
			sendLZIQForDelTask(con, processtype);
			break;
		}
	}
	
	/**
	 * 获取待办、提醒配置信息
	 * @param con
	 * @param processtype
	 */
	private void sendLZIQForTaskSetting(XMPPConnection con,int processtype) {
		MD5DB md5DB = new MD5DB(context);
		
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", type_get);//设置IQ请求类型，例如type="get"
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", context.getString(processtype));
		iq.setAttribute("userid", currentUserID);
		iq.setAttribute("loginip", spUtil.getXmppServerHost());
		
		//发送数据包到XMPP服务器
		try {
			// A send failure is only logged; the caller gets no signal that the packet was not
			// sent.
			con.sendPacket(iq);
		} catch (Exception ex) {
			L.d(TAG, "sendLZIQForTaskSetting：获取待办、提醒配置信息");
		}
	}
	
	/**
	 * 获取待办数据
	 * @param con
	 * @param processtype
	 */
	private void sendLZIQForGetTask(XMPPConnection con,int processtype) {
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", type_get);
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", context.getString(processtype));
		//请求参数：用户ID、页码、页记录数、查询内容
		Element itemElement = iq.createElement("item");
		itemElement.setAttribute("userid", currentUserID);
		// Each value is sent as its toString form, so an Integer 3 becomes "3".
		if(otherPara != null && otherPara.containsKey("pageindex")) {//设置页码
			itemElement.setAttribute("pageindex", otherPara.get("pageindex").toString());
		} else {
			// Missing paging values default to page "1" with page size "1"; for example
			// {pageindex=3} gives pageindex "3", pagesize "1".
			itemElement.setAttribute("pageindex", "1");
		}
		if(otherPara != null && otherPara.containsKey("pagesize")) {//设置页记录数
			itemElement.setAttribute("pagesize", otherPara.get("pagesize").toString());
		} else {
			itemElement.setAttribute("pagesize", "1");
		}
		// Without a content key the attribute is left off entirely rather than sent empty.
		if(otherPara != null && otherPara.containsKey("content")) {//查询内容，默认为空
			itemElement.setAttribute("content", otherPara.get("content").toString());
		}
		iq.addChild(itemElement);
		//如果页码为1，则删除本地的待办
		TaskDB taskDB = null;
		// Compares the string form, so an Integer 1 or "1" triggers the clear but "01" does not.
		if(itemElement.getAttributeValue("pageindex").equals("1")) {
			taskDB = new TaskDB(context);
			// Local rows of type "0" are cleared before the send, so they are already gone even if
			// sending fails.
			taskDB.deleteAllTaskByType("0", false);
			L.d(TAG, "删除任务");
		}
		
		//发送数据包到XMPP服务器
		try {
			con.sendPacket(iq);
		} catch (Exception ex) {
			L.d(TAG, "sendLZIQForGetTask：获取任务数据");
		}
	}
	
	/**
	 * 获取提醒数据
	 * @param con
	 * @param processtype
	 */
	private void sendLZIQForGetRemind(XMPPConnection con,int processtype) {
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", type_get);
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", context.getString(processtype));
		//请求参数：用户ID、页码、页记录数、查询内容
		Element itemElement = iq.createElement("item");
		itemElement.setAttribute("userid", currentUserID);
		if(otherPara != null && otherPara.containsKey("pageindex")) {//设置页码
			itemElement.setAttribute("pageindex", otherPara.get("pageindex").toString());
		} else {
			itemElement.setAttribute("pageindex", "1");
		}
		if(otherPara != null && otherPara.containsKey("pagesize")) {//设置页记录数
			itemElement.setAttribute("pagesize", otherPara.get("pagesize").toString());
		} else {
			itemElement.setAttribute("pagesize", "1");
		}
		if(otherPara != null && otherPara.containsKey("content")) {//查询内容，默认为空
			itemElement.setAttribute("content", otherPara.get("content").toString());
		}
		iq.addChild(itemElement);
		//如果页码为1，则删除本地的提醒
		TaskDB taskDB = null;
		if(itemElement.getAttributeValue("pageindex").equals("1")) {
			taskDB = new TaskDB(context);
			// Same as the task path, but rows of type "1" are cleared.
			taskDB.deleteAllTaskByType("1", false);
			L.d(TAG, "删除提醒");
		}
		
		//发送数据包到XMPP服务器
		try {
			con.sendPacket(iq);
		} catch (Exception ex) {
			L.d(TAG, "sendLZIQForGetRemind：获取提醒数据");
		}
	}
	
	/**
	 * 更新任务状态
	 * @param con
	 * @param processtype
	 */
	private void sendLZIQForUpdateTaskState(XMPPConnection con,int processtype) {
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", type_set);
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", context.getString(processtype));
		// Fixed to "false" so the update applies only to the one task named by taskid.
		iq.setAttribute("isupdateall", "false");
		// Runs outside the try block: a null otherPara or a missing tktype/tkid throws before
		// anything is sent.
		iq.setAttribute("tasktype", otherPara.get("tktype").toString());
		iq.setAttribute("taskid", otherPara.get("tkid").toString());
		iq.setAttribute("userid", currentUserID);
		
		//发送数据包到XMPP服务器
		try {
			con.sendPacket(iq);
		} catch (Exception ex) {
			L.d(TAG, "sendLZIQForUpdateTaskState：更新任务状态");
		}
	}
	
	/**
	 * 删除任务
	 * @param con
	 * @param processtype
	 */
	private void sendLZIQForDelTask(XMPPConnection con,int processtype) {
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", type_set);
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", context.getString(processtype));
		// Fixed to "false" so only the single task identified below is deleted.
		iq.setAttribute("isdelall", "false");
		// Like the update path, tktype and tkid must be present, or this throws before the send.
		iq.setAttribute("tasktype", otherPara.get("tktype").toString());
		iq.setAttribute("taskid", otherPara.get("tkid").toString());
		iq.setAttribute("userid", currentUserID);
		
		//发送数据包到XMPP服务器
		try {
			con.sendPacket(iq);
		} catch (Exception ex) {
			L.d(TAG, "sendLZIQForDelTask：删除任务");
		}
	}
}
