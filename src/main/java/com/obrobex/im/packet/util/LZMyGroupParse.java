/*
 * Parses group-management IQ packets from the server, applies each change to the local group
 * tables, and reports the outcome through a callback. parser stores the callback in a field and
 * chooses a handler by comparing the packet's process type with string resources, and in some
 * cases also its type attribute ("result" or "set"). Each handler reads attributes such as groupid
 * from the document's root element and writes through UserGroupDB or UserGroupMapDB. It then
 * passes the boolean result to the callback. parser is synchronized because it writes the shared
 * fields, and it logs and drops any exception raised during dispatch.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.UserGroupMapModel;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.db.UserGroupMapDB;
import com.obrobex.im.interfaces.IIQForMyGroupAbstract;
import com.obrobex.im.interfaces.IIQForMyGroupInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 客户端收到服务器发的“用户分组处理"包，之后进行LZIQ包解析工具类
 */
public class LZMyGroupParse extends LZBasePacket {

	private final static String TAG = "LZMyGroupParse";// 打印日志的标记
	/**
	 * Holds the process type of the packet being dispatched; it is reset to null in parser's
	 * finally block.
	 */
	private String processType;// 处理的类型
	private String currentActivity;// 当前Activity的标识
	/**
	 * Set on every parser call and read by every handler; a handler that finds it null stores an
	 * IIQForMyGroupAbstract instance here, which stays until the next parser call replaces it.
	 */
	private IIQForMyGroupInterface iIQForMyGroupInterface;// 用户分组时的接口回调

	public synchronized void parser(LZIQ iq,
			IIQForMyGroupInterface iIQForMyGroupInterface)
			throws XmlPullParserException, IOException {
		L.d(TAG, iq.toXML());
		this.iIQForMyGroupInterface = iIQForMyGroupInterface;
		currentActivity = getCurrentActivity();
		String type = iq.getAttribute("type");// 请求类型
		processType = iq.getProcesstype();// 处理类型
		Context context = getApplicationContext();
		// Any exception raised here is logged and dropped, including one from a null processType
		// or type. A handler that fails before its callback line therefore reports nothing.
		try {
			// 按处理类型分发服务端的分组操作报文
			if (processType.equals(context
					.getString(R.string.iq_lztype_lzmygroup_proce_add))) {
				// For an add, a "result" reply and a "set" push go to the same handler; any other
				// type is ignored.
				if (type.equals("result")) {
					getMyGroupForAdd(context, iq);
				} else if (type.equals("set")) {
					getMyGroupForAdd(context, iq);
				}
			} else if (processType.equals(context
					.getString(R.string.iq_lztype_lzmygroup_proce_mod))) {
				// A "result" reply and a server-pushed "set" both end in updatePublicGroupName,
				// through separate handlers.
				if (type.equals("result")) {
					getMyGroupForMod(context, iq);
				} else if (type.equals("set")) {
					setMyGroupForMod(context, iq);
				}
			} else if (processType.equals(context
					.getString(R.string.iq_lztype_lzmygroup_proce_deluser))) {
				// The deluser, delete and adduser branches ignore the type attribute.
				getMyGroupForDelUser(context, iq);
			} else if (processType.equals(context
					.getString(R.string.iq_lztype_lzmygroup_proce_delete))) {
				getMyGroupForDelete(context, iq);
			} else if (processType.equals(context
					.getString(R.string.iq_lztype_lzmygroup_proce_adduser))) {
				getMyGroupForAddUser(context, iq);
			} else if (processType.equals(context
					.getString(R.string.iq_lztype_lzmygroup_proce_clearuser))) {
				// A clearuser packet is handled only when its type is "set".
				if (type.equals("set")) {
					setMyGroupForClearUser(context, iq);
				}
			}
		} catch (Exception e) {
			L.d(TAG, "用户分组操作解析异常: " + e.getMessage());
		} finally {
			// Runs whether dispatch succeeded or threw, so the field never keeps the previous
			// packet's process type.
			processType = null;
		}
	}

	/**
	 * 添加分组的报文：本地增加后回调给UI
	 */
	public void getMyGroupForAdd(Context context, LZIQ iq) {
		L.d(TAG, "解析添加分组");
		boolean addGroupResult = false;
		UserGroupDB userGroupDB = new UserGroupDB(context);
		UserGroupModel model = new UserGroupModel();
		LinkedList<UserGroupModel> list = new LinkedList<UserGroupModel>();
		Document doc = iq.getDocument();
		Element root = doc.getRootElement();
		String userid = root.getAttributeValue("userid");
		String groupid = root.getAttributeValue("groupid");
		String groupname = root.getAttributeValue("groupname");
		// 9999 is kept when showindex is absent, empty or not all digits: "3" gives 3, while "-1"
		// or "a2" give 9999. A digit string too large for int, such as "99999999999", makes
		// Integer.valueOf throw, and parser logs that without any callback.
		int showindex = 9999;
		if (!TextUtils.isEmpty(root.getAttributeValue("showindex"))) {
			String strOrgShowIndex = root.getAttributeValue("showindex");
			if (strOrgShowIndex.matches("[0-9]+")) {
				showindex = Integer.valueOf(strOrgShowIndex);
			}
		}
		// 先完成本地增加操作，再回调
		model.setGroupID(groupid);
		model.setGroupName(groupname);
		model.setShowIndex(showindex);
		// A new group is stored with isNew 0 and zero total and online user counts.
		model.setIsNew(0);
		model.setAllUserCount(0);
		model.setOnlinesCount(0);
		list.add(model);
		// The DB method takes a list, so the single model is wrapped in a one-element list.
		if (userGroupDB.addUserGroupWithList(list)) {
			addGroupResult = true;
		}
		// 同时通知对应界面
		if (iIQForMyGroupInterface == null) {
			iIQForMyGroupInterface = new IIQForMyGroupAbstract();
		}
		iIQForMyGroupInterface.receiveIQForAdd(addGroupResult);
	}

	/**
	 * 修改分组的返回结果：更新本地组名并回调
	 */
	public void getMyGroupForMod(Context context, LZIQ iq) {
		L.d(TAG, "解析修改分组");
		boolean modGroupResult = false;
		UserGroupDB userGroupDB = new UserGroupDB(context);
		Document doc = iq.getDocument();
		Element root = doc.getRootElement();
		String groupid = root.getAttributeValue("groupid");// 组ID
		String groupname = root.getAttributeValue("groupname");// 组名
		// The reported result is exactly the boolean returned by the name update.
		if (userGroupDB.updatePublicGroupName(groupid, groupname)) {
			modGroupResult = true;
		}
		iIQForMyGroupInterface.receiveIQForMod(modGroupResult);
	}

	/**
	 * 服务器推送的组名修改通知处理
	 */
	public void setMyGroupForMod(Context context, LZIQ iq) {
		Document doc = iq.getDocument();
		Element root = doc.getRootElement();
		String groupid = root.getAttributeValue("groupid");// 组ID
		String groupname = root.getAttributeValue("groupname");// 组名
		UserGroupDB userGroupDB = new UserGroupDB(context);
		boolean modGroupResult = userGroupDB.updatePublicGroupName(groupid,
				groupname);
		iIQForMyGroupInterface.receiveIQForMod(modGroupResult);
	}

	/**
	 * 解析删除分组中的好友
	 */
	public void getMyGroupForDelUser(Context context, LZIQ iq) {
		L.d(TAG, "解析删除好友");
		boolean delUserResult = false;
		UserGroupMapDB userGroupMapDB = new UserGroupMapDB(context);
		LinkedList<UserGroupMapModel> insertModels = new LinkedList<UserGroupMapModel>();
		Document doc = iq.getDocument();
		Element root = doc.getRootElement();
		String groupid = root.getAttributeValue("groupid");
		// Only direct children named "user" become rows; kdom returns null for non-element
		// children, and those are skipped. Every row takes the root's groupid and the child's
		// userid.
		for (int i = 0; i < root.getChildCount(); i++) {
			Element user_list = root.getElement(i);// 获取子节点
			if (user_list != null && user_list.getName().equals("user")) {
				UserGroupMapModel model = new UserGroupMapModel();
				model.setGroupID(groupid);
				model.setIsNew(0);
				String userid = user_list.getAttributeValue("userid");
				model.setUserID(userid);
				insertModels.add(model);
			}
		}
		// With no user children an empty list is passed, and the DB method alone decides the
		// result.
		boolean isOK = userGroupMapDB.deleteUserGroupMapWithList(insertModels);
		if (isOK) {
			delUserResult = true;
		}
		if (iIQForMyGroupInterface == null) {
			iIQForMyGroupInterface = new IIQForMyGroupAbstract();
		}
		iIQForMyGroupInterface.receiveIQForDelUser(delUserResult);
	}

	/**
	 * 解析删除分组
	 */
	public void getMyGroupForDelete(Context context, LZIQ iq) {
		L.d(TAG, "删除分组");
		boolean deleteGroupResult = false;
		Document doc = iq.getDocument();
		Element root = doc.getRootElement();
		String groupid = root.getAttributeValue("groupid");
		UserGroupDB userGroupDB = new UserGroupDB(context);
		// The callback also receives groupid, so the receiver knows which group the result refers
		// to.
		if (userGroupDB.deleteUserGroup(groupid)) {
			deleteGroupResult = true;
		}
		if (iIQForMyGroupInterface == null) {
			iIQForMyGroupInterface = new IIQForMyGroupAbstract();
		}
		iIQForMyGroupInterface.receiveIQForDelete(deleteGroupResult, groupid);
	}

	/**
	 * 添加好友至分组的报文：本地增加后回调
	 */
	public void getMyGroupForAddUser(Context context, LZIQ iq) {
		L.d(TAG, "解析添加好友");
		boolean addUserResult = false;
		UserGroupMapDB userGroupMapDB = new UserGroupMapDB(context);
		LinkedList<UserGroupMapModel> list = new LinkedList<UserGroupMapModel>();
		Document doc = iq.getDocument();
		Element root = doc.getRootElement();
		String groupid = root.getAttributeValue("groupid");
		// Children are filtered as in getMyGroupForDelUser; each "user" child becomes one mapping
		// row in the root's group.
		for (int i = 0; i < root.getChildCount(); i++) {
			Element user_list = root.getElement(i);
			if (user_list != null && user_list.getName().equals("user")) {
				String userid = user_list.getAttributeValue("userid");
				UserGroupMapModel model = new UserGroupMapModel();
				model.setGroupID(groupid);
				model.setUserID(userid);
				model.setIsNew(0);
				list.add(model);
			}
		}
		if (userGroupMapDB.addUserGroupMapWithList(list)) {
			addUserResult = true;
		}
		// 同时通知对应界面
		iIQForMyGroupInterface.receiveIQForAddUser(addUserResult);
	}

	/**
	 * 清空分组中的全部好友
	 */
	public void setMyGroupForClearUser(Context context, LZIQ iq) {
		Document doc = iq.getDocument();
		Element root = doc.getRootElement();
		String groupid = root.getAttributeValue("groupid");// 组ID
		UserGroupMapDB userGroupMapDB = new UserGroupMapDB(context);
		boolean modGroupResult = userGroupMapDB
				.clearUserGroupMapAllUserWithGroupID(groupid);
		iIQForMyGroupInterface.receiveIQForClearUser(modGroupResult, groupid);
	}

}
