/*
 * Builds group-management IQ packets of one "lztype" and sends them over an XMPP connection. The
 * public method sendLZIQToXmppServer first fills the shared from, to and lztype fields and stores
 * the caller's parameter map. It then picks one private builder by the resource id it was given.
 * Each builder reads its values from that map, sets them as attributes or child elements on a new
 * LZIQ, and sends it; the two query builders first update local tables and attach a stored digest.
 * After dispatch the parameter map is emptied and dropped.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.AllPublicGroupDB;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * <iq type="" from="" to="" lztype="" processtype="" groupid="" />
 * 
 */
public class LZPublicGroupSend extends LZBasePacket {
	/**
	 * log tag
	 */
	private static final String TAG = "LZPublicGroupSend";
	/**
	 * lztype
	 */
	private String lztype;
	/**
	 * 发送给服务器：客户端的用户ID
	 */
	private String from;
	/**
	 * 发送给服务器：服务器用户ID
	 */
	private String to;
	/**
	 * 其他参数
	 */
	private HashMap<String, Object> otherPara;

	/**
	 * Precondition: processTypeId must be one of the R.string ids in the cases. Any other id
	 * matches no case, so nothing is sent, though the map is still cleared. Each builder turns the
	 * same id back into text for the processtype attribute, so the case label and the sent string
	 * agree. Builders call toString() on the map values they read, so a missing key or a null map
	 * throws NullPointerException before any packet is built.
	 */
	public void sendLZIQToXmppServer(XMPPConnection connection,
			int processTypeId, HashMap<String, Object> otherPara) {
		// lztype, from and to must be set before the switch because every builder reads these
		// fields instead of taking them as arguments. A builder reached any other way would send
		// stale or null values.
		lztype = getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup);
		// 发送给服务器：客户端的用户ID
		from = connection.getUser();
		// 发送给服务器：服务器用户ID
		to = getSpUtil().getXmppServerHost();
		// Only the reference is stored, so the clear below empties the caller's own map.
		this.otherPara = otherPara;
		// The two query cases pass getApplicationContext() explicitly; the other builders call it
		// themselves, so every builder resolves strings from the same context.
		switch (processTypeId) {
		case R.string.iq_lztype_lzpublicgroup_proce_getqueryallpublicgroup:
			sendLZIQForGetQueryAllPublicGroup(getApplicationContext(), connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_getpublicgroups:
			sendLZIQForGetPublicGroups(getApplicationContext(), connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_getpublicgroup:
			sendLZIQForGetPublicGroup(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_add:
			sendLZIQForAdd(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_mod:
			sendLZIQForMod(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_delete:
			sendLZIQForDelete(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_quit:
			sendLZIQForQuit(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_deluser:
			sendLZIQForDelUser(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_clearuser:
			sendLZIQForClearUser(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_adduser:
			sendLZIQForAddUser(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_agreeadd://同意邀请
			sendLZIQForAgreeAdd(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_refuseadd://拒绝邀请
			sendLZIQForRefuseAdd(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_join://申请加入群组
			sendLZIQForJoin(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_agreejoin://同意申请
			sendLZIQForAgreeJoin(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_refusejoin://拒绝申请
			sendLZIQForRefuseJoin(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_addadmin://添加成为管理员
			sendLZIQForAddAdmin(connection, processTypeId);
			break;
		case R.string.iq_lztype_lzpublicgroup_proce_removeadmin://取消管理员
			sendLZIQForRemoveAdmin(connection, processTypeId);
			break;
		}
		// Runs after any case, including an unmatched id, so a caller that wants to reuse its map
		// must not expect it to survive this call. If a builder throws (a missing key, or the
		// unguarded send in sendLZIQForQuit), this step is skipped.
		if (this.otherPara != null) {
			this.otherPara.clear();
			this.otherPara = null;
		}
	}

	/**
	 * Asks the server for every group. Before sending, it calls deleteIsNewStatusFor1 on the
	 * all-groups table. A send failure is only logged, so the caller gets no sign of it.
	 */
	private void sendLZIQForGetQueryAllPublicGroup(Context context, XMPPConnection connection, int processTypeId) {
		AllPublicGroupDB allPublicGroupDB = new AllPublicGroupDB(context);
		allPublicGroupDB.deleteIsNewStatusFor1();

		MD5DB md5DB = new MD5DB(context);

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "get");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", context.getString(processTypeId));
		// The digest is the value that MD5DB holds under the queryallpublicgroup MD5 name. The
		// dataformat and compress attributes ask for a JSON reply compressed with gzip.
		lziq.setAttribute("digest", md5DB.getMD5Value(context.getString(R.string.md5_name_queryallpublicgroup)));
		lziq.setAttribute("dataformat", "json");
		lziq.setAttribute("compress", "gzip");

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForGetQueryAllPublicGroup：获取系统中的所有群组");
		}
	}

	/**
	 * Asks for the current user's groups. Before sending, it runs deleteIsNewStatusFor1("0") on
	 * both the group table and the group-member table. It then attaches the digest stored under
	 * the publicgroup MD5 name and asks for JSON with gzip, as the all-groups query does.
	 */
	private void sendLZIQForGetPublicGroups(Context context, XMPPConnection connection, int processTypeId) {
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		publicGroupDB.deleteIsNewStatusFor1("0");
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(context);
		publicGroupFriendDB.deleteIsNewStatusFor1("0");

		MD5DB md5DB = new MD5DB(context);

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "get");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", context.getString(processTypeId));
		// The user ID here comes from getCurrentUserID(), not from the parameter map, which this
		// path never reads.
		lziq.setAttribute("userid", getCurrentUserID());
		lziq.setAttribute("digest", md5DB.getMD5Value(context.getString(R.string.md5_name_publicgroup)));
		lziq.setAttribute("dataformat", "json");
		lziq.setAttribute("compress", "gzip");

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForGetPublicGroups：获取当前用户的所有群组信息");
		}
	}

	/**
	 * Fetches one group; only "groupid" is required in the map.
	 */
	private void sendLZIQForGetPublicGroup(XMPPConnection connection, int processTypeId) {
		L.d(TAG, "获取指定的群组");
		// A null map or a missing "groupid" key throws here, before the IQ is created.
		String groupid = otherPara.get("groupid").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "get");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("userid", getCurrentUserID());
		lziq.setAttribute("groupid", groupid);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForGetPublicGroup：获取指定的群组");
		}
	}

	/**
	 * Creating a group is a "set" request and needs "groupid" and "groupname" in the map. The
	 * userid attribute comes from getCurrentUserID(), not from a map entry.
	 */
	private void sendLZIQForAdd(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();
		String groupname = otherPara.get("groupname").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("userid", getCurrentUserID());
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("groupname", groupname);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAdd：添加群组");
		}
	}

	/**
	 * Renaming sends only the group ID and the new name; unlike sendLZIQForAdd, it sets no userid
	 * attribute.
	 */
	private void sendLZIQForMod(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();
		String groupname = otherPara.get("groupname").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("groupname", groupname);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForMod：修改群组名称");
		}
	}

	/**
	 * Needs "groupid" and "userid" in the map, both sent as attributes on the IQ.
	 */
	private void sendLZIQForQuit(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();
		String userid = otherPara.get("userid").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("userid", userid);

		// This send has no try/catch. An exception from sendPacket therefore reaches the caller of
		// sendLZIQToXmppServer, and the parameter map is not cleared.
		connection.sendPacket(lziq);
	}

	/**
	 * Removes one member; needs "groupid" and "userid" in the map.
	 */
	private void sendLZIQForDelUser(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();
		String userid = otherPara.get("userid").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		// The removed member goes in a child <user userid="..."/> element, not in an attribute on
		// the IQ itself.
		Element elem = lziq.createElement("user");
		elem.setAttribute("userid", userid);
		lziq.addChild(elem);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForDelUser：删除群成员");
		}
	}

	/**
	 * Needs only "groupid"; the acting user comes from getCurrentUserID().
	 */
	private void sendLZIQForClearUser(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("userid", getCurrentUserID());
		lziq.setAttribute("groupid", groupid);


		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForClearUser：清空群成员");
		}
	}

	/**
	 * Deleting a group sends the group ID and a userid taken from the map, both as attributes on
	 * the IQ.
	 */
	private void sendLZIQForDelete(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();
		String userid = otherPara.get("userid").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("userid", userid);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForDelete：删除群组");
		}
	}

	/**
	 * Needs "userid", "groupid", "groupname" and "checkedUserModelList", the last an
	 * ArrayList<UserModel>.
	 */
	private void sendLZIQForAddUser(XMPPConnection connection, int processTypeId) {
		String userid = otherPara.get("userid").toString();
		String groupid = otherPara.get("groupid").toString();
		String groupname = otherPara.get("groupname").toString();
		// The cast is unchecked, so a list holding another element type only fails later at
		// getUserID(). A missing key yields null, which fails at size() with NullPointerException.
		@SuppressWarnings("unchecked")
		ArrayList<UserModel> checkedUserModelList = (ArrayList<UserModel>)otherPara.get("checkedUserModelList");

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("userid", userid);
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("groupname", groupname);
		// Adds one <user userid="..."/> child per checked user, in list order. With three users
		// the IQ carries three children; with an empty list it carries none and is still sent.
		for (int i = 0; i < checkedUserModelList.size(); i++) {
			Element elem = lziq.createElement("user");
			elem.setAttribute("userid", checkedUserModelList.get(i).getUserID());
			lziq.addChild(elem);
		}

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAddUser：邀请成员");
		}
	}

	/**
	 * Accepting an invitation needs "adduser", "groupid", "userid" and "groupname", all sent as
	 * attributes on the IQ.
	 */
	private void sendLZIQForAgreeAdd(XMPPConnection connection, int processTypeId) {
		String adduser = otherPara.get("adduser").toString();
		String groupid = otherPara.get("groupid").toString();
		String userid = otherPara.get("userid").toString();
		String groupname = otherPara.get("groupname").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("userid", userid);
		lziq.setAttribute("adduser", adduser);
		lziq.setAttribute("groupname", groupname);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAgreeAdd：同意邀请");
		}
	}

	/**
	 * Declining an invitation sends the same keys as accepting one, minus groupname.
	 */
	private void sendLZIQForRefuseAdd(XMPPConnection connection, int processTypeId) {
		String userid = otherPara.get("userid").toString();
		String adduser = otherPara.get("adduser").toString();
		String groupid = otherPara.get("groupid").toString();

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("adduser", adduser);
		lziq.setAttribute("userid", userid);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForRefuseAdd：拒绝邀请");
		}
	}

	/**
	 * Join request; the userid sent is the map's value, not getCurrentUserID().
	 */
	private void sendLZIQForJoin(XMPPConnection connection, int processTypeId) {
		String userid = otherPara.get("userid").toString();//当前登录用户的ID
		String groupid = otherPara.get("groupid").toString();//指定群的ID

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("userid", userid);
		lziq.setAttribute("groupid", groupid);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForJoin：申请加入群组");
		}
	}

	/**
	 * Approving a join request carries exactly the same four attributes as sendLZIQForRefuseJoin,
	 * so only the processtype string tells the server which answer was given.
	 */
	private void sendLZIQForAgreeJoin(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();//指定群的ID
		String userid = otherPara.get("userid").toString();//想要加入群的用户ID
		String adminuser = otherPara.get("adminuser").toString();//当前这个群的管理员
		String joinmsgid = otherPara.get("joinmsgid").toString();//申请加入的日志ID

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("userid", userid);
		lziq.setAttribute("adminuser", adminuser);
		lziq.setAttribute("joinmsgid", joinmsgid);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAgreeJoin：同意用户加入到我的群组中");
		}
	}

	/**
	 * Mirrors sendLZIQForAgreeJoin; a missing key among the four throws before anything is sent.
	 */
	private void sendLZIQForRefuseJoin(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();//指定群的ID
		String userid = otherPara.get("userid").toString();//想要加入群的用户ID
		String adminuser = otherPara.get("adminuser").toString();//当前这个群的管理员
		String joinmsgid = otherPara.get("joinmsgid").toString();//申请加入的日志ID

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		lziq.setAttribute("groupid", groupid);
		lziq.setAttribute("userid", userid);
		lziq.setAttribute("adminuser", adminuser);
		lziq.setAttribute("joinmsgid", joinmsgid);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForRefuseJoin：拒绝用户加入到我的群组中");
		}
	}

	/**
	 * Unlike the other set requests, the group ID, target user and adminuser go inside one child
	 * <item> element. The IQ itself carries only the routing and type attributes.
	 */
	private void sendLZIQForAddAdmin(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();//指定群的ID
		String userid = otherPara.get("userid").toString();//想要添加成为管理员的用户ID
		String adminuser = otherPara.get("adminuser").toString();//当前这个群的群主

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		// Both admin builders share this <item> layout; a server parsing them must read these
		// values from the child, not from the IQ.
		Element elem = lziq.createElement("item");
		elem.setAttribute("groupid", groupid);
		elem.setAttribute("userid", userid);
		elem.setAttribute("adminuser", adminuser);
		lziq.addChild(elem);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForAddAdmin：添加群管理员");
		}
	}

	/**
	 * Same layout and required keys as sendLZIQForAddAdmin; only the processtype string differs.
	 */
	private void sendLZIQForRemoveAdmin(XMPPConnection connection, int processTypeId) {
		String groupid = otherPara.get("groupid").toString();//指定群的ID
		String userid = otherPara.get("userid").toString();//要移除管理员身份的用户ID
		String adminuser = otherPara.get("adminuser").toString();//当前这个群的群主

		LZIQ lziq = new LZIQ();
		lziq.setAttribute("type", "set");
		lziq.setAttribute("from", from);
		lziq.setAttribute("to", to);
		lziq.setAttribute("lztype", lztype);
		lziq.setAttribute("processtype", getApplicationContext().getString(processTypeId));
		Element elem = lziq.createElement("item");
		elem.setAttribute("groupid", groupid);
		elem.setAttribute("userid", userid);
		elem.setAttribute("adminuser", adminuser);
		lziq.addChild(elem);

		try {
			connection.sendPacket(lziq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQForRemoveAdmin：移除群管理员");
		}
	}

}
