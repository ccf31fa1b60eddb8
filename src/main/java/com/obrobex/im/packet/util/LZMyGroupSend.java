/*
 * Builds group-management IQ requests and sends them over an XMPP connection. sendLZIQToXmppServer
 * first fills the shared fields: the connection's user as sender, the server host from preferences
 * as receiver, the group IQ type text, and the caller's parameter map. It then switches on the
 * string resource id passed as processtype. Each private builder reads its own keys from the map,
 * sets the common attributes plus its own, and sends the packet. In the finally block the map is
 * cleared and dropped, so the caller's map is empty after every call.
 */
package com.obrobex.im.packet.util;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 发送LZIQ包工具类
 */
public class LZMyGroupSend extends LZBasePacket {

	/**
	 * Holds the caller's own map rather than a copy, so clearing it in the finally block empties
	 * the caller's map too.
	 */
	private HashMap<String, Object> otherPara;// 发送的其他参数
	private String from;// 发送方（本机用户的）
	private String to;// 接收方（服务器地址）
	private String lztype;// IQ类型值：用户分组（添加、修改、减少好友等操作）
	private final static String TAG = "LZMyGroupSend";// 打印日志的标记

	/**
	 * 发送增加、修改、删除分组、修改好友数请求包
	 */
	public void sendLZIQToXmppServer(XMPPConnection connection,
			int processtype, HashMap<String, Object> otherPara) {
		lztype = getApplicationContext().getString(R.string.iq_lztype_lzmygroup);
		from = connection.getUser();
		to = getSpUtil().getXmppServerHost();
		this.otherPara = otherPara;
		try {
			// processtype is a string resource id. The builders turn it into text for the
			// processtype attribute. An id matching no case sends nothing.
			switch (processtype) {
			case R.string.iq_lztype_lzmygroup_proce_add:// 添加分组
				sendLZIQForAdd(connection, processtype);
				break;
			case R.string.iq_lztype_lzmygroup_proce_mod:// 修改分组
				sendLZIQForMod(connection, processtype);
				break;
			case R.string.iq_lztype_lzmygroup_proce_delete:// 删除分组
				sendLZIQForDelete(connection, processtype);
				break;
			case R.string.iq_lztype_lzmygroup_proce_adduser:// 添加好友到自定义分组
				sendLZIQForAddUser(connection, processtype);
				break;
			case R.string.iq_lztype_lzmygroup_proce_deluser:// 删除好友
				sendLZIQForDelUser(connection, processtype);
				break;
			case R.string.iq_lztype_lzmygroup_proce_clearuser:// 清空分组好友
				sendLZIQForClearUser(connection, processtype);
				break;
			case R.string.iq_lztype_lzmygroup_proce_modshowindex:// 修改分组显示顺序
				sendLZIQForModShowIndex(connection, processtype);
				break;
			}
		} catch (Exception e) {
			L.d(TAG, "客户端进行用户分组操作时产生异常: " + e.getMessage());
			return;
		} finally {
			// Runs after success and failure alike, so no parameters carry over into the next
			// call.
			if (this.otherPara != null) {
				this.otherPara.clear();
				this.otherPara = null;
			}
		}
	}

	/**
	 * 客户端添加分组，发送请求包
	 */
	private void sendLZIQForAdd(XMPPConnection connection, int processtype) {
		// Requires userid, groupid and groupname as any objects, which are turned into text with
		// toString, and showindex as an Integer.
		String userid = otherPara.get("userid").toString();
		String groupid = otherPara.get("groupid").toString();
		String groupname = otherPara.get("groupname").toString();
		// The cast needs an Integer; a Long, for example, throws ClassCastException, which the
		// caller logs.
		int showindex = (Integer) otherPara.get("showindex");
		LZIQ iq = new LZIQ();
		// Every request built in this class uses type "set", with the same from, to and lztype
		// values.
		iq.setAttribute("type", "set");
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", getApplicationContext().getString(processtype));
		iq.setAttribute("userid", userid);
		iq.setAttribute("groupid", groupid);
		iq.setAttribute("groupname", groupname);
		// Sent as decimal text; LZMyGroupParse keeps a received showindex only when it is all
		// digits.
		iq.setAttribute("showindex", Integer.toString(showindex));
		connection.sendPacket(iq);
	}

	/**
	 * 客户端修改分组，传递组信息给服务器
	 */
	private void sendLZIQForMod(XMPPConnection connection, int processtype) {
		String groupid = otherPara.get("groupid").toString();
		String groupname = otherPara.get("groupname").toString();
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", "set");
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", getApplicationContext().getString(processtype));
		iq.setAttribute("groupid", groupid);
		iq.setAttribute("groupname", groupname);
		connection.sendPacket(iq);
	}

	/**
	 * 客户端发送删除组请求给服务器
	 */
	private void sendLZIQForDelete(XMPPConnection connection, int processtype) {
		String groupid = otherPara.get("groupid").toString();
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", "set");
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", getApplicationContext().getString(processtype));
		iq.setAttribute("groupid", groupid);
		connection.sendPacket(iq);
	}

	/**
	 * 客户端发送添加好友到某个分组请求给服务器
	 */
	private void sendLZIQForAddUser(XMPPConnection connection, int processtype) {
		String groupid = otherPara.get("groupid").toString();
		// Must be an ArrayList of UserModel. Each element becomes one user child carrying its
		// userid; an empty list sends the packet with no children.
		ArrayList<UserModel> list = (ArrayList<UserModel>) otherPara.get("checkedUserModelList");
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", "set");
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", getApplicationContext().getString(processtype));
		iq.setAttribute("groupid", groupid);
		for (int i = 0; i < list.size(); i++) {
			Element user = iq.createElement("user");
			user.setAttribute("userid", list.get(i).getUserID());
			iq.addChild(user);
		}
		connection.sendPacket(iq);
		// Clears the caller's list after sending, on top of the map clearing in the finally block.
		list.clear();
	}

	/**
	 * 客户端发送删除某个分组好友请求给服务器
	 */
	private void sendLZIQForDelUser(XMPPConnection connection, int processtype) {
		String groupid = otherPara.get("groupid").toString();
		String userid = otherPara.get("userid").toString();
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", "set");
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", getApplicationContext().getString(processtype));
		iq.setAttribute("groupid", groupid);
		// 传递子节点更新
		Element user = iq.createElement("user");
		user.setAttribute("userid", userid);
		iq.addChild(user);
		connection.sendPacket(iq);
	}

	/**
	 * 客户端发送清空某个分组好友请求给服务器
	 */
	private void sendLZIQForClearUser(XMPPConnection connection, int processtype) {
		String groupid = otherPara.get("groupid").toString();
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", "set");
		iq.setAttribute("from", from);
		iq.setAttribute("to", to);
		iq.setAttribute("lztype", lztype);
		iq.setAttribute("processtype", getApplicationContext().getString(processtype));
		iq.setAttribute("groupid", groupid);
		connection.sendPacket(iq);
	}

	/**
	 * 客户端发送更改分组顺序请求给服务器
	 */
	private void sendLZIQForModShowIndex(XMPPConnection connection,
			int processtype) {
		// 暂未实现
	}
}
