/*
 * Converts public-group listings, single groups and group members into their beans, where each
 * record arrives as an XML element or a JSON object. Every method reads the same keys from either
 * source and replaces null strings with empty ones. Where a group index is read, it keeps 9999
 * unless the value is all digits, and every model is stamped with the isnew constant. Creation
 * times are turned into Date values by LZDateUtil.str2Date. A null input returns null, and an
 * exception during parsing is logged through L.d and also yields null.
 */
package com.obrobex.im.packet.util.base;

import android.text.TextUtils;

import com.kxml2.kdom.Element;
import com.obrobex.im.bean.AllPublicGroupModel;
import com.obrobex.im.bean.PublicGroupFriendModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * 公共群组数据基础工具类
 */
public class LZPublicGroupBaseParse extends LZBasePacket {

	/**
	 * Passed to the isnew setter of every model built in this class and never changed.
	 */
	private final int isnew = 1;

	/**
	 * 通过XML元素或JSON对象获取所有公共群组数据对象模型
	 */
	public AllPublicGroupModel createAllPublicGroupModelWithParseIQ(Object objectIQ) {
		AllPublicGroupModel allPublicGroupModel = null;
		String groupid = null,
		groupname = null,
		creater = null;
		Date createTime = null;
		int userCount = 0;
		int publicGroupShowIndex = 9999;
		try {
			if (objectIQ != null) {
				if (objectIQ instanceof Element) {
					Element allPublicGroupElement = (Element) objectIQ;
					groupid = allPublicGroupElement.getAttributeValue("groupid");
					groupname = allPublicGroupElement.getAttributeValue("groupname");
					creater = allPublicGroupElement.getAttributeValue("creater");
					if (!TextUtils.isEmpty(allPublicGroupElement.getAttributeValue("showindex"))) {
						String strOrgShowIndex = allPublicGroupElement.getAttributeValue("showindex");
						if (strOrgShowIndex.matches("[0-9]+")) {
							publicGroupShowIndex = Integer.valueOf(strOrgShowIndex);
						}
					}
					// str2Date receives the raw createtime string, and whatever it returns is
					// stored without further checks.
					createTime = LZDateUtil.str2Date(allPublicGroupElement.getAttributeValue("createtime"));
					// userCount has no fallback, so an empty, missing or non-numeric usercount
					// makes Integer.valueOf throw and drops the whole group to a null result.
					userCount = Integer.valueOf(allPublicGroupElement.getAttributeValue(("usercount")));
				} else if (objectIQ instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) objectIQ;
					groupid = jsonObject.optString("groupid");
					groupname = jsonObject.optString("groupname");
					creater = jsonObject.optString("creater");
					if (!TextUtils.isEmpty(jsonObject.optString("showindex"))) {
						String strOrgShowIndex = jsonObject.optString("showindex");
						if (strOrgShowIndex.matches("[0-9]+")) {
							publicGroupShowIndex = Integer.valueOf(strOrgShowIndex);
						}
					}
					createTime = LZDateUtil.str2Date(jsonObject.optString("createtime"));
					userCount = Integer.valueOf(jsonObject.optString("usercount"));
				}
				// Only the string fields are normalized; createTime keeps whatever str2Date
				// produced, and userCount stays 0 for input of neither type.
				if (groupid == null) {
					groupid = "";
				}
				if (groupname == null) {
					groupname = "";
				}
				if (creater == null) {
					creater = "";
				}
				allPublicGroupModel = new AllPublicGroupModel();
				allPublicGroupModel.setGroupID(groupid);
				allPublicGroupModel.setGroupName(groupname);
				allPublicGroupModel.setShowIndex(publicGroupShowIndex);
				allPublicGroupModel.setCreater(creater);
				allPublicGroupModel.setCreateTime(createTime);
				allPublicGroupModel.setUserCount(userCount);
				allPublicGroupModel.setIsNew(isnew);
			}
		} catch (Exception e) {
			L.d("LZPublicGroupBaseParse", "解析所有群组数据发生异常: " + e.getMessage());
		}
		return allPublicGroupModel;
	}

	/**
	 * 通过XML元素或JSON对象获取群组数据对象模型
	 */
	public PublicGroupModel createPublicGroupModelWithParseIQ(Object objectIQ, String type) {
		PublicGroupModel publicGroupModel = null;
		String groupid = null,
		groupname = null,
		creater = null;
		Date createTime = null;
		// renamestate starts at 0 and becomes 1 only on the exact string checked below; the show
		// index keeps 9999 unless it is all digits.
		int publicGroupShowIndex = 9999;
		int renamestate = 0;
		try {
			if (objectIQ != null) {
				if (objectIQ instanceof Element) {
					Element publicGroupElement = (Element) objectIQ;
					groupid = publicGroupElement.getAttributeValue("groupid");
					groupname = publicGroupElement.getAttributeValue("groupname");
					if (!TextUtils.isEmpty(publicGroupElement.getAttributeValue("showindex"))) {
						String strOrgShowIndex = publicGroupElement.getAttributeValue("showindex");
						if (strOrgShowIndex.matches("[0-9]+")) {
							publicGroupShowIndex = Integer.valueOf(strOrgShowIndex);
						}
					}
					creater = publicGroupElement.getAttributeValue("creater");
					createTime = LZDateUtil.str2Date(publicGroupElement.getAttributeValue("createtime"));
					// Only the exact string "1" sets renamestate to 1, so "0", "true", an empty or
					// a missing value keep 0. Putting the literal first avoids calling equals on
					// null.
					if (("1").equals(publicGroupElement.getAttributeValue("renamestate"))) {
						renamestate = 1;
					}
				} else if (objectIQ instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) objectIQ;
					groupid = jsonObject.optString("groupid");
					groupname = jsonObject.optString("groupname");
					if (!TextUtils.isEmpty(jsonObject.optString("showindex"))) {
						String strOrgShowIndex = jsonObject.optString("showindex");
						if (strOrgShowIndex.matches("[0-9]+")) {
							publicGroupShowIndex = Integer.valueOf(strOrgShowIndex);
						}
					}
					creater = jsonObject.optString("creater");
					createTime = LZDateUtil.str2Date(jsonObject.optString("createtime"));
					if (("1").equals(jsonObject.optString("renamestate"))) {
						renamestate = 1;
					}
				}
				if (groupid == null) {
					groupid = "";
				}
				if (groupname == null) {
					groupname = "";
				}
				if (creater == null) {
					creater = "";
				}
				publicGroupModel = new PublicGroupModel();
				publicGroupModel.setGroupID(groupid);
				publicGroupModel.setGroupName(groupname);
				publicGroupModel.setShowIndex(publicGroupShowIndex);
				publicGroupModel.setCreater(creater);
				publicGroupModel.setCreateTime(createTime);
				// type comes straight from the caller and has no null check, so a null argument is
				// stored as null.
				publicGroupModel.setType(type);
				publicGroupModel.setIsNew(isnew);
				publicGroupModel.setRenameState(renamestate);
			}
		} catch (Exception e) {
			L.d("LZPublicGroupBaseParse", "解析群组数据发生异常: " + e.getMessage());
		}
		return publicGroupModel;
	}
	
	/**
	 * 通过XML元素或JSON对象获取群组中的成员数据对象模型
	 */
	public PublicGroupFriendModel createPublicGroupFriendModelWithParseIQ(Object objectIQ, String groupid, String type) {
		PublicGroupFriendModel publicGroupFriendModel = null;
		String userid = null,
		usertype = null;
		try {
			if (objectIQ != null) {
				if (objectIQ instanceof Element) {
					Element publicGroupFriendElement = (Element) objectIQ;
					userid = publicGroupFriendElement.getAttributeValue("userid");
					// The record's own type key goes to the user type, while the type parameter
					// fills the model's type field.
					usertype = publicGroupFriendElement.getAttributeValue("type");
				} else if (objectIQ instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) objectIQ;
					userid = jsonObject.optString("userid");
					usertype = jsonObject.optString("type");
				}
				// groupid and type come from the caller rather than the record, and get the same
				// null-to-empty treatment as the parsed fields.
				if (groupid == null) {
					groupid = "";
				}
				if (userid == null) {
					userid = "";
				}
				if (type == null) {
					type = "";
				}
				if (usertype == null) {
					usertype = "";
				}
				publicGroupFriendModel = new PublicGroupFriendModel();
				publicGroupFriendModel.setUserID(userid);
				publicGroupFriendModel.setGroupID(groupid);
				publicGroupFriendModel.setType(type);
				publicGroupFriendModel.setUserType(usertype);
				publicGroupFriendModel.setIsNew(isnew);
			}
		} catch (Exception e) {
			L.d("LZPublicGroupBaseParse", "解析群组中的成员数据发生异常: " + e.getMessage());
		}
		return publicGroupFriendModel;
	}
}
