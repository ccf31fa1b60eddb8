/*
 * Parses "result" IQs that carry lists of user elements and writes them into local databases.
 * parser routes by processtype either to the group-user path or to the all-user path; "set"
 * replies and other types do nothing. The group path stores presence and contact fields for each
 * user, then notifies the registered callback. The all-user path compares the packet's digest with
 * a locally stored MD5 and skips the rewrite when they match. On the final chunk it checks the
 * stored count against datacount before recording that initialisation succeeded.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.interfaces.IIQForUserInfoInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class LZUserInfoParse extends LZBasePacket {
	private static final String TAG = "LZUserInfoParse";
	/**
	 * Holds the current processtype only while parser runs and is reset to null afterwards.
	 */
	private String processType;
	/**
	 * Set by each parser call; getMyGroupForUser reads it, so a direct call uses whatever listener
	 * the last parser call left.
	 */
	private IIQForUserInfoInterface iIQForUserInfoInterface;
	
	public void parser(LZIQ iq,IIQForUserInfoInterface iIQForUserInfoInterface) throws XmlPullParserException, IOException {
		this.iIQForUserInfoInterface = iIQForUserInfoInterface;
		Context context = getApplicationContext();
		
		// Both type and processType are used with equals, so a packet lacking either attribute
		// throws here.
		String type = iq.getAttribute("type");
		processType = iq.getProcesstype();
		if(processType.equals(context.getString(R.string.iq_lztype_lzuserinfo_proce_user))) {//获取userID所在的组的用户信息列表
			if(type.equals("result")) {
				getMyGroupForUser(context, iq);
			}else if(type.equals("set")) {
			}
		}else if(processType.equals(context.getString(R.string.iq_lztype_lzuserinfo_proce_alluser))) {//获取所有用户信息列表
			if(type.equals("result")) {
				getAllUserInfo(context, iq);
			}else if(type.equals("set")) {
			}
		}
		processType = null;
	}
	
	public void getMyGroupForUser(Context context, LZIQ iq) {
		boolean isSuccess = false;
		UserInfoDB userInfoDB = new UserInfoDB(context);
		OnlineUserDB onlineUserDB = new OnlineUserDB(context);
		
		Document doc = iq.getDocument();
		Element rootElement = doc.getRootElement();
		String loginName = "";
		String state = "";
		
		for(int j = 0; j < rootElement.getChildCount();j++) {
			Element userElement = rootElement.getElement(j);//user
			// Skips non-element children and any element not named "user".
			if(userElement == null || !userElement.getName().equals("user")) {
				continue;
			}
			
			UserInfoModel userInfoModel = null;
			String userID = userElement.getAttributeValue("userid");
			loginName = userElement.getAttributeValue("loginname");
			String userCode = userElement.getAttributeValue("usercode");
			String mobile = userElement.getAttributeValue("telephone");
			String telephone = userElement.getAttributeValue("mobile");
			String email = userElement.getAttributeValue("email");
			state = userElement.getAttributeValue("showtype");
			String jid = userElement.getAttributeValue("userjid");
				// A null JID is normalised to empty, so the user below gets no online-user row.
				if (jid == null) {
					jid = "";
				}
			
			OnlineUserModel onlineUserModel = new OnlineUserModel();
			onlineUserModel.setUserID(userID);
			onlineUserModel.setUserJID(jid);
			onlineUserModel.setIsNew(0);
			//在线用户状态
			if(!TextUtils.isEmpty(jid)) {
				if(!TextUtils.isEmpty(state) && state.equals("chat")) {
					onlineUserModel.setShow(state);
					onlineUserModel.setStatus("online");
				}
				if(!TextUtils.isEmpty(state) && state.equals("dnd")) {
					onlineUserModel.setShow(state);
					onlineUserModel.setStatus("online");
				}
				if(!TextUtils.isEmpty(state) && state.equals("away")) {
					onlineUserModel.setShow(state);
					onlineUserModel.setStatus("离开");
				}
				onlineUserDB.addOnlineUserWithModel(onlineUserModel);
			}
			
			//取出本地的旧数据,存储新数据
			userInfoModel = userInfoDB.getUserInfoModel(userID);
			if(userInfoModel == null) {
				userInfoModel = new UserInfoModel();
			}
			//存储新数据
			userInfoModel.setUserID(userID);
			userInfoModel.setEmail(email);
			userInfoModel.setTelePhone(telephone);
			userInfoModel.setMobile(mobile);
			boolean isAddUserInfoSuccess = userInfoDB.addUserInfoWithModel(userInfoModel);
			// Overwritten for each user, so only the last write decides the callback; with three
			// users where the third write fails, no callback fires.
			isSuccess = isAddUserInfoSuccess;
		}//for(j)
		
		if(isSuccess && (iIQForUserInfoInterface != null)) {
			// loginName and state are those of the last user element in the packet.
			iIQForUserInfoInterface.receiveIQForUser(isSuccess, loginName, state);
		}
	}
	
	/**
	 * 获取所有用户信息列表
	 */
	public void getAllUserInfo(Context context, LZIQ iq) {
		LZSharePreferenceUtil spUtil = getSpUtil();
		ArrayList<UserInfoModel> userInfoModels = new ArrayList<UserInfoModel>();
		String userID = "";
		Document doc = iq.getDocument();
		Element rootElement = doc.getRootElement();
		UserInfoDB userInfoDB = new UserInfoDB(context);
		MD5DB md5DB = new MD5DB(context);
		//取本地md5值,和服务器传来的md5值对比,判断是否要取用户信息数据
		//本地md5值
		String md5Key = context.getString(R.string.md5_name_alluser);
		// The stored digest for the all-user list is looked up under a key taken from a string
		// resource.
		String localMD5 = md5DB.getMD5Value(md5Key);
		//服务器传来的md5值
		String serverMD5 = rootElement.getAttributeValue("digest");
		L.d(TAG, iq.toXML());
		// An unchanged digest skips the whole rewrite, but the infoend check below still runs.
		if(!localMD5.equals(serverMD5)) {
			for(int j = 0; j < rootElement.getChildCount();j++) {
				Element userElement = rootElement.getElement(j);//user
				if(userElement != null && userElement.getName().equals("user")) {
					userID = userElement.getAttributeValue("userid");
					String mobile = userElement.getAttributeValue("telephone");
					String telephone = userElement.getAttributeValue("mobile");
					String userCode = userElement.getAttributeValue("usercode");
					String loginName = userElement.getAttributeValue("loginname");
					String email = userElement.getAttributeValue("email");
					//取出本地的旧数据,存储新数据
					UserInfoModel oldInfoModel = userInfoDB.getUserInfoModel(userID);
					if(oldInfoModel != null) {//本地已有数据,更新旧数据
						oldInfoModel.setUserID(userID);
						oldInfoModel.setTelePhone(telephone);
						oldInfoModel.setMobile(mobile);
						oldInfoModel.setEmail(email);
						
						userInfoModels.add(oldInfoModel);
					}else {//本地没有数据,新建数据
						UserInfoModel newInfoModel = new UserInfoModel();
						newInfoModel.setUserID(userID);
						newInfoModel.setTelePhone(telephone);
						newInfoModel.setMobile(mobile);
						newInfoModel.setEmail(email);
						
						userInfoModels.add(newInfoModel);
					}
				}
			}
			//把新数据写进数据库
			userInfoDB.addUserInfoWithList(userInfoModels);
		}
		//判断用户信息数据是否初始化成功,
		String infoEnd = rootElement.getAttributeValue("infoend");
		// A missing infoend is treated as "not the last chunk".
		infoEnd = infoEnd == null ? "" : infoEnd;
		if(infoEnd.equals("true")) {
			if(!TextUtils.isEmpty(rootElement.getAttributeValue("datacount"))) {
				// A non-numeric datacount throws NumberFormatException, which is not caught and
				// leaves parser.
				int userCount = Integer.valueOf(rootElement.getAttributeValue("datacount"));
				// Example: datacount 120 with 120 stored rows counts as success; with 118 stored,
				// only a log line is written and no digest is saved, so a later reply with the
				// same digest is rewritten again.
				if(userCount == userInfoDB.getAllUserInfoCountWithLogin()) {
					//服务器返回数据与数据库中的数据相等;记录用户信息数据是否初始化成功，记录用户信息md5值
					L.d(TAG, "服务器返回的用户个人信息数量与当前已存储的用户个人信息数量相同，用户个人信息数据初始化成功");
					// When this setting is false, success and the digest go into preferences;
					// otherwise the digest is written to the MD5 table, and only when it changed.
					if(!spUtil.getLZIMLanguageSetting()) {
						spUtil.setLogDataRecvStateForUser(true);
						spUtil.setLogDataRecvStateForUserInfoMD5(serverMD5);
					}else {
						if(!localMD5.equals(serverMD5)) {
							md5DB.addMd5Info(md5Key, serverMD5);
						}
					}
				}else {
					//用户信息数据没初始化成功
					L.d(TAG, "服务器返回的用户个人信息数量与当前已存储的用户个人信息数量不同，用户个人信息数据初始化失败");
				}
			}
		}
	}

}
