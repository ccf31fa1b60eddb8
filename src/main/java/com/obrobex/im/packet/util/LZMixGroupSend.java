/*
 * Builds and sends the discussion-group IQ requests over an XMPP connection: listing the user's
 * groups, fetching one group, creating one, renaming it, adding members and quitting. The public
 * sendLZIQToXmppServer stores lztype, from and to in fields and keeps the caller's parameter map.
 * It then switches on the processtype string-resource ID to one private sender, which reads those
 * fields and map entries, adds its own attributes or user children, and sends. Each sender catches
 * any send exception and only logs it, so callers get no failure signal, and once the sender
 * returns the caller's map is cleared and dropped.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

public class LZMixGroupSend extends LZBasePacket {

	private static final String TAG = "LZMixGroupSend";
	
	//{-------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 会从调用地方传过来
	 */
	private HashMap<String, Object> otherPara;
	//}-------------------------------------------------------------------------------------------------------------------------------------
	
	private String lztype;
	/**
	 * from is the connection's own JID and to is the server host from shared preferences. Both,
	 * with lztype, are overwritten on each sendLZIQToXmppServer call and read by the private
	 * senders, so those must only run after that method has set them.
	 */
	private String from;
	private String to;
	
	/**
	 * processtype is an R.string ID: it picks the case below and is also resolved to its text for
	 * the IQ's processtype attribute, and an ID matching no case sends nothing. Keys each sender
	 * reads from other: groupid (get one); groupid, groupname, usermodellist (add); groupid,
	 * groupname, renamestate (mod); userModelList, mixGroupModel (add user); mixGroupModel (quit).
	 */
	public void sendLZIQToXmppServer(XMPPConnection xmppServer,int processtype,HashMap<String, Object> other) {
		
		lztype = getApplicationContext().getString(R.string.iq_lztype_lzmixgroup);
		from = xmppServer.getUser();
		to = getSpUtil().getXmppServerHost();
		
		this.otherPara = other;
		
		switch (processtype) {
		case R.string.iq_lztype_lzmixgroup_proce_getmixgroups:
			/**
			 * 发送获取当前用户的所有讨论组IQ
			 */
			sendLZIQForGetMixGroups(getApplicationContext(),xmppServer,processtype);
			break;
		case R.string.iq_lztype_lzmixgroup_proce_getmixgroup:
			/**
			 * 发送获取单个讨论组IQ
			 */
			sendLZIQForGetMixGroup(getApplicationContext(),xmppServer,processtype);
			break;
		case R.string.iq_lztype_lzmixgroup_proce_add:
			/**
			 * 发送新建讨论组IQ
			 */
			sendLZIQForAdd(getApplicationContext(),xmppServer,processtype);
			break;
		case R.string.iq_lztype_lzmixgroup_proce_mod:
			/**
			 * 发送修改讨论组IQ
			 */
			sendLZIQForMod(getApplicationContext(),xmppServer,processtype);		
			break;
		case R.string.iq_lztype_lzmixgroup_proce_adduser:
			/**
			 * 发送添加成员IQ
			 */
			sendLZIQForAddUser(getApplicationContext(),xmppServer,processtype);		
			break;
		case R.string.iq_lztype_lzmixgroup_proce_quit:
			/**
			 * 发送退出讨论组IQ
			 */
			sendLZIQForQuit(getApplicationContext(),xmppServer,processtype);		
			break;
		default:
			break;
		}
		// Runs after every case, so the map the caller passed in is emptied and must not be
		// reused. Only the map's entries are removed; a list it held, such as the one the add-user
		// sender extends, keeps its contents.
		if (this.otherPara != null) {
			otherPara.clear();
			otherPara = null;
		}
	}
	
	/**
	 * 发送获取当前用户的所有讨论组IQ
	 * @param xmppServer
	 */
	private void sendLZIQForGetMixGroups(Context context,XMPPConnection xmppServer,int processType){
		
		/**
		 * 获取所有讨论组信息前，重置讨论组及讨论组成员数据中isNew为1的状态
		 */
		new PublicGroupDB(context).deleteIsNewStatusFor1("1");
		// Both resets run before the request is built, whatever the outcome of the send.
		new PublicGroupFriendDB(context).deleteIsNewStatusFor1("1");
		
		LZIQ iqPacket = 
				new LZIQ();
		iqPacket.setAttribute("type", "get"); 
		iqPacket.setAttribute("from", from); 
		iqPacket.setAttribute("to", to);
		iqPacket.setAttribute("lztype", lztype);
		iqPacket.setAttribute("processtype", context.getString(processType));
		iqPacket.setAttribute("userid", getCurrentUserID());
		// The digest is whatever MD5DB holds for the mix-group key, read at send time.
		iqPacket.setAttribute("digest", new MD5DB(context).getMD5Value(context.getString(R.string.md5_name_mixgroup)));
		iqPacket.setAttribute("dataformat", "json");
		iqPacket.setAttribute("compress", "gzip");
		
		// A failed send is only logged; the isNew resets above are not undone.
		try {
			xmppServer.sendPacket(iqPacket);
		} catch (Exception e) {
			L.d(TAG,"sendLZIQForGetMixGroups：获取当前用户的所有讨论组信息");
		}
	}
	
	/**
	 * 发送新建讨论组IQ
	 * @param xmppServer
	 */
	@SuppressWarnings("unchecked")
	private void sendLZIQForAdd(Context context,XMPPConnection xmppServer,int processType){
		LZIQ iqPacket = 
				new LZIQ();
		iqPacket.setAttribute("type", "set"); 
		iqPacket.setAttribute("from", from); 
		iqPacket.setAttribute("to", to);
		iqPacket.setAttribute("lztype", lztype);
		iqPacket.setAttribute("processtype", context.getString(processType));
		iqPacket.setAttribute("userid", getCurrentUserID());
		
		/**
		 * otherPara格式：
		 * otherPara.put("groupid", "316900");
		 * otherPara.put("groupname", "新建讨论组");
		 * otherPara.put("usermodellist", usermodellist);
		 */
		iqPacket.setAttribute("groupid", otherPara.get("groupid").toString());
		// Like groupid just above, groupname must be present: a null entry throws
		// NullPointerException at toString, before anything is sent.
		Object groupnameObject = otherPara.get("groupname");
		L.d(TAG, "讨论组名称为: " + groupnameObject.toString());
		iqPacket.setAttribute("groupname", groupnameObject.toString());
		
		// The key here is lower-case usermodellist, unlike the add-user sender's userModelList.
		// One user child with a userid attribute is appended per entry, in list order; an empty
		// list sends no children.
		ArrayList<UserModel> usermodellist = (ArrayList<UserModel>) otherPara.get("usermodellist");
		for (int i = 0; i < usermodellist.size(); i++) {
			Element useridElement = iqPacket.createElement("user");
			useridElement.setAttribute("userid", usermodellist.get(i).getUserID());
			iqPacket.addChild(useridElement);
		}
		
		try {
			xmppServer.sendPacket(iqPacket);
		} catch (Exception e) {
			L.d(TAG,"sendLZIQForAdd：添加讨论组");
		}
	}
	
	/**
	 * 发送修改讨论组IQ
	 * @param xmppServer
	 */
	private void sendLZIQForMod(Context context,XMPPConnection xmppServer,int processType){
		LZIQ iqPacket = 
				new LZIQ();
		iqPacket.setAttribute("type", "set"); 
		iqPacket.setAttribute("from", from); 
		iqPacket.setAttribute("to", to);
		iqPacket.setAttribute("lztype", lztype);
		iqPacket.setAttribute("processtype", context.getString(processType));
		iqPacket.setAttribute("userid", getCurrentUserID());
		
		/**
		 * otherPara格式：
		 * otherPara.put("groupid", "316900");			//讨论组ID
		 * otherPara.put("groupname", "新建讨论组");	//讨论组名称
		 * otherPara.put("renamestate", "1");			//讨论组名称是否手动修改过(0:没有修改过；1:修改过)
		 */
		iqPacket.setAttribute("groupid", otherPara.get("groupid").toString());
		// renamestate must be present; its text is passed on unchanged.
		iqPacket.setAttribute("groupname", otherPara.get("groupname").toString());
		iqPacket.setAttribute("renamestate", otherPara.get("renamestate").toString());
		
		try {
			xmppServer.sendPacket(iqPacket);
		} catch (Exception e) {
			L.d(TAG,"sendLZIQForMod：修改讨论组");
		}
	}
	
	/**
	 * 发送添加成员IQ
	 * @param xmppServer
	 */
	@SuppressWarnings("unchecked")
	private void sendLZIQForAddUser(Context context,XMPPConnection xmppServer,int processType){
		
		// Both entries are read before the packet is built; a missing mixGroupModel throws
		// NullPointerException at getGroupID below.
		ArrayList<UserModel> userModelList = (ArrayList<UserModel>) otherPara.get("userModelList");
		PublicGroupModel mixGroupModel = (PublicGroupModel) otherPara.get("mixGroupModel");
		
		LZIQ iqPacket = 
				new LZIQ();
		iqPacket.setAttribute("type", "set"); 
		iqPacket.setAttribute("from", from); 
		iqPacket.setAttribute("to", to);
		iqPacket.setAttribute("lztype", lztype);
		iqPacket.setAttribute("processtype", context.getString(processType));
		iqPacket.setAttribute("userid", getCurrentUserID());
		
		
		iqPacket.setAttribute("groupid", mixGroupModel.getGroupID());
		// The rename state is sent as its decimal text and then also decides how groupname is set.
		String renamestate = Integer.toString(mixGroupModel.getRenameState());
		iqPacket.setAttribute("renamestate", renamestate);
		
		switch (mixGroupModel.getRenameState()) {
		case 0:
			/**
			 * 讨论组名称没有修改过
			 */
			
			/**
			 * 获取当前讨论组的成员
			 */
			ArrayList<UserModel> currentMixGroupUserList = new UserDB(context).getUsersAndSortList(3, mixGroupModel.getGroupID(), true, null);
			// Existing members are appended to the caller's userModelList itself, so the new users
			// come first. The same list both names the group and fills the user children below,
			// and the caller sees the longer list afterwards.
			for (int i = 0; i < currentMixGroupUserList.size(); i++) {
				userModelList.add(currentMixGroupUserList.get(i));
			}
			
			String mixGroupModelName = "";
			// Joins display names with the ideographic comma, stops once the text reaches 20
			// characters, then cuts it to 20. Example: three 8-character names give 8, then 9 with
			// the separator, 17, 18, then 26 with the third name, which breaks the loop and is cut
			// to 20.
			for (int i = 0; i < userModelList.size(); i++) {
				mixGroupModelName += userModelList.get(i).getShowUserName();
				if (i != (userModelList.size()-1)) {
					mixGroupModelName += "、";
				}
				if (mixGroupModelName.length() >= 20) {
					break;
				}
			}
			if (mixGroupModelName.length() >= 20) {
				mixGroupModelName = mixGroupModelName.substring(0, 20);
			}
			
			iqPacket.setAttribute("groupname", mixGroupModelName);
			
			break;
			
		case 1:
			/**
			 * 讨论组名称修改过
			 */
			iqPacket.setAttribute("groupname", mixGroupModel.getGroupName());
			break;

		// A rename state other than 0 or 1 sends no groupname attribute.
		default:
			break;
		}
		
		
		// Runs for every rename state; with state 0 the list already holds the new users followed
		// by the current members.
		for (int i = 0; i < userModelList.size(); i++) {
			Element useridElement = iqPacket.createElement("user");
			useridElement.setAttribute("userid", userModelList.get(i).getUserID());
			iqPacket.addChild(useridElement);
		}
		
		try {
			xmppServer.sendPacket(iqPacket);
		} catch (Exception e) {
			L.d(TAG,"sendLZIQForAddUser：添加成员");
		}
	}
	
	/**
	 * 发送退出讨论组IQ
	 * @param xmppServer
	 */
	private void sendLZIQForQuit(Context context,XMPPConnection xmppServer,int processType){
		
		// Only mixGroupModel is read from the map, and this request carries no user children: just
		// the group ID, rename state and recomputed name.
		PublicGroupModel mixGroupModel = (PublicGroupModel) otherPara.get("mixGroupModel");
		
		LZIQ iqPacket = 
				new LZIQ();
		iqPacket.setAttribute("type", "set"); 
		iqPacket.setAttribute("from", from); 
		iqPacket.setAttribute("to", to);
		iqPacket.setAttribute("lztype", lztype);
		iqPacket.setAttribute("processtype", context.getString(processType));
		iqPacket.setAttribute("userid", getCurrentUserID());
		
		iqPacket.setAttribute("groupid", mixGroupModel.getGroupID());
		String renamestate = Integer.toString(mixGroupModel.getRenameState());
		iqPacket.setAttribute("renamestate", renamestate);
		
		String mixGroupModelName = "";
		ArrayList<UserModel> mixGroupUserList = null;
		switch (mixGroupModel.getRenameState()) {
		case 0:
			/**
			 * 讨论组名称没有修改过
			 */
			
			/**
			 * 获取当前讨论组的成员
			 */
			mixGroupUserList = new UserDB(context).getUsersAndSortList(3, mixGroupModel.getGroupID(), true, null);
			// Unlike the add-user name, this one skips entries whose ID equals the current user's.
			// Example: members A (5 chars), the current user and B (4 chars) give A、B, 10
			// characters.
			int mixGroupUserListCount = mixGroupUserList.size();
			for (int i = 0; i < mixGroupUserListCount; i++) {
				UserModel userModel = mixGroupUserList.get(i);
				if (!userModel.getUserID().equals(getCurrentUserID())) {
					// The separator goes before every kept name except the first one.
					if (mixGroupModelName.length() > 0) {
						mixGroupModelName += "、";
					}
					mixGroupModelName += userModel.getShowUserName();
					if (mixGroupModelName.length() >= 20) {
						break;
					}
				}
			}
			// Same 20-character cap as the add-user name. A shorter name is kept whole, and if
			// every member is the current user the name stays empty.
			if (mixGroupModelName.length() >= 20) {
				mixGroupModelName = mixGroupModelName.substring(0, 20);
			}
			
			L.d(TAG, "讨论组名称未修改过，重新排序处理后的名称为: " + mixGroupModelName);
			iqPacket.setAttribute("groupname", mixGroupModelName);
			
			break;
			
		case 1:
			/**
			 * 讨论组名称修改过
			 */
			mixGroupModelName = mixGroupModel.getGroupName();
			
			
			L.d(TAG, "讨论组名称修改过,讨论组名称为: " + mixGroupModelName);
			iqPacket.setAttribute("groupname", mixGroupModelName);
			break;

		default:
			break;
		}

		try {
			xmppServer.sendPacket(iqPacket);
		} catch (Exception e) {
			L.d(TAG,"sendLZIQForQuit：退出讨论组");
		}
	}
	
	/**
	 * 根据groupid，向服务器发送IQ，获取讨论组数据
	 * @param context
	 * @param xmppServer
	 * @param processType
	 */
	private void sendLZIQForGetMixGroup(Context context,XMPPConnection xmppServer,int processType){
		
		// groupid must be present; unlike the other senders, this request carries no userid
		// attribute.
		String groupid = otherPara.get("groupid").toString();
		
		LZIQ iqPacket = 
				new LZIQ();
		iqPacket.setAttribute("type", "get"); 
		iqPacket.setAttribute("from", from); 
		iqPacket.setAttribute("to", to);
		iqPacket.setAttribute("lztype", lztype);
		iqPacket.setAttribute("processtype", context.getString(processType));
		iqPacket.setAttribute("groupid", groupid);
		
		try {
			xmppServer.sendPacket(iqPacket);
		} catch (Exception e) {
			L.d(TAG,"sendLZIQForGetMixGroup：根据groupid，向服务器发送IQ，获取讨论组数据");
		}
	}
}
