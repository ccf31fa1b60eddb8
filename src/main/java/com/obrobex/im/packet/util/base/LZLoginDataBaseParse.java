/*
 * Converts user, online-user, organization and user-organization records into their beans, where
 * each record arrives as either an XML element or a JSON object. Each method reads the same keys
 * from either source and swaps null strings for empty ones. It parses show-index and post-level
 * fields only when they are all digits, and stamps every model it builds with the isnew constant.
 * A null input returns null without logging, and an exception raised while reading is logged
 * through L.d and also yields null. An input of any other type still produces a model with empty
 * strings.
 */
package com.obrobex.im.packet.util.base;

import android.text.TextUtils;

import com.kxml2.kdom.Element;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bean.UserOrgMapModel;
import com.obrobex.im.util.L;

import org.json.JSONObject;

/**
 * 用户登录数据基础工具类
 */
public class LZLoginDataBaseParse extends LZBasePacket {

	/**
	 * Passed to the isnew setter of every model built in this class and never changed.
	 */
	private final int isnew = 1;

	/**
	 * 通过XML元素或JSON对象获取用户数据对象模型
	 */
	public UserModel createUserModelWithParseIQ(Object objectIQ, int updatetype) {
		UserModel userModel = null;
		String userid = null,
		loginname = null,
		username = null,
		username_ext = null,
		simplespell = null,
		fullspell = null,
		firstchar = null,
		orgname = null, 
		opname = null,
		queryfield = null,
		usernameen = null,
		usernameen_ext = null,
		orgnameen = null,
		opnameen = null;
		// Fallback sort index, kept when usershowindex is missing, empty or not all digits: "12"
		// gives 12, while "-3" or "1a" leave 9999. A digit run too long for an int makes
		// Integer.valueOf throw, so the method returns null.
		int userShowIndex = 9999;
		try {
			if (objectIQ != null) {
				if (objectIQ instanceof Element) {
					Element userElement = (Element) objectIQ;
					userid = userElement.getAttributeValue("userid");
					loginname = userElement.getAttributeValue("loginname");
					username = userElement.getAttributeValue("username");
					username_ext = userElement.getAttributeValue("username_ext");
					String strUserShowIndex = userElement.getAttributeValue("usershowindex");
					// TextUtils.isEmpty is true for null, so matches is never called on a missing
					// attribute.
					if (!TextUtils.isEmpty(strUserShowIndex) && strUserShowIndex.matches("[0-9]+")) {
						userShowIndex = Integer.valueOf(strUserShowIndex);
					}
					simplespell = userElement.getAttributeValue("simplespell");
					fullspell = userElement.getAttributeValue("fullspell");
					firstchar = userElement.getAttributeValue("firstchar");
					orgname = userElement.getAttributeValue("orgname");
					opname = userElement.getAttributeValue("opname");
					queryfield = userElement.getAttributeValue("queryfield");
					usernameen = userElement.getAttributeValue("usernameen");
					usernameen_ext = userElement.getAttributeValue("usernameen_ext");
					orgnameen = userElement.getAttributeValue("orgnameen");
					opnameen = userElement.getAttributeValue("opnameen");
				} else if (objectIQ instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) objectIQ;
					// optString gives an empty string for a missing key, so the JSON path yields
					// no null fields; the null checks below matter for XML input and for input of
					// neither type.
					userid = jsonObject.optString("userid");
					loginname = jsonObject.optString("loginname");
					username = jsonObject.optString("username");
					username_ext = jsonObject.optString("username_ext");
					// Reads usershowindex twice but applies the same digits-only rule as the XML
					// path.
					if (!TextUtils.isEmpty(jsonObject.optString("usershowindex"))) {
						String strOrgShowIndex = jsonObject.optString("usershowindex");
						if (strOrgShowIndex.matches("[0-9]+")) {
							userShowIndex = Integer.valueOf(strOrgShowIndex);
						}
					}
					simplespell = jsonObject.optString("simplespell");
					fullspell = jsonObject.optString("fullspell");
					firstchar = jsonObject.optString("firstchar");
					orgname = jsonObject.optString("orgname");
					opname = jsonObject.optString("opname");
					queryfield = jsonObject.optString("queryfield");
					usernameen = jsonObject.optString("usernameen");
					usernameen_ext = jsonObject.optString("usernameen_ext");
					orgnameen = jsonObject.optString("orgnameen");
					opnameen = jsonObject.optString("opnameen");
					// The JSON path replaces the caller's updatetype with 0, so the parameter
					// reaches the model only for XML input or input of neither type.
					updatetype = 0;
				}
				// These replacements guarantee every string setter below receives a non-null
				// value, whichever branch ran.
				if (userid == null) {
					userid = "";
				}
				if (username_ext == null) {
					username_ext = "";
				}
				if (usernameen_ext == null) {
					usernameen_ext = "";
				}
				if (username == null) {
					username = "";
				}
				if (usernameen == null) {
					usernameen = "";
				}
				if (loginname == null) {
					loginname = "";
				}
				if (simplespell == null) {
					simplespell = "";
				}
				if (fullspell == null) {
					fullspell = "";
				}
				if (firstchar == null) {
					firstchar = "";
				}
				if (queryfield == null) {
					queryfield = "";
				}
				if (opname == null) {
					opname = "";
				}
				if (orgname == null) {
					orgname = "";
				}
				if (orgnameen == null) {
					orgnameen = "";
				}
				if (opnameen == null) {
					opnameen = "";
				}
				// The model is created only after all parsing has finished, so a parsing failure
				// leaves userModel null instead of half filled.
				userModel = new UserModel();
				userModel.setUserID(userid);
				userModel.setLoginName(loginname);
				userModel.setUserName(username);
				userModel.setUserName_Ext(username_ext);
				userModel.setUserShowIndex(userShowIndex);
				userModel.setSimpleSpell(simplespell);
				userModel.setFullSpell(fullspell);
				userModel.setFirstChar(firstchar);
				userModel.setOrgName(orgname);
				userModel.setOPName(opname);
				userModel.setQueryField(queryfield);
				userModel.setUserNameEn(usernameen);
				userModel.setUserNameEn_Ext(usernameen_ext);
				userModel.setOrgNameEn(orgnameen);
				userModel.setOPNameEn(opnameen);
				userModel.setUpdateType(updatetype);
				userModel.setIsnew(isnew);
			}
		} catch (Exception e) {
			// Only logged at debug level; the caller must treat a null return as either a null
			// input or a failed parse.
			L.d("LZLoginDataBaseParse", "解析用户数据发生异常: " + e.getMessage());
		}
		return userModel;
	}

	/**
	 * 通过XML元素或JSON对象获取在线用户数据对象模型
	 */
	public OnlineUserModel createOnlineUserModelWithParseIQ(Object objectIQ) {
		// Reads four plain strings with no numeric parsing, so the only way to get null back is a
		// null input or an exception from the source object.
		OnlineUserModel onlineUserModel = null;
		String userid = null,
		userjid = null,
		show = null,
		status = null;
		try {
			if (objectIQ != null) {
				if (objectIQ instanceof Element) {
					Element onLineUserElement = (Element) objectIQ;
					userid = onLineUserElement.getAttributeValue("userid");
					userjid = onLineUserElement.getAttributeValue("userjid");
					// The source key is type, but its value fills the model's show field.
					show = onLineUserElement.getAttributeValue("type");
					status = onLineUserElement.getAttributeValue("status");
				} else if (objectIQ instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) objectIQ;
					userid = jsonObject.optString("userid");
					userjid = jsonObject.optString("userjid");
					show = jsonObject.optString("type");
					status = jsonObject.optString("status");
				}
				if (userid == null) {
					userid = "";
				}
				if (userjid == null) {
					userjid = "";
				}
				if (show == null) {
					show = "";
				}
				if (status == null) {
					status = "";
				}
				// A model is returned for any non-null input, even one lacking all four keys, in
				// which case every field is an empty string.
				onlineUserModel = new OnlineUserModel();
				onlineUserModel.setUserID(userid);
				onlineUserModel.setUserJID(userjid);
				onlineUserModel.setShow(show);
				onlineUserModel.setStatus(status);
				onlineUserModel.setIsNew(isnew);
			}
		} catch (Exception e) {
			L.d("LZLoginDataBaseParse", "解析在线用户数据发生异常: " + e.getMessage());
		}
		return onlineUserModel;
	}

	/**
	 * 通过XML元素或JSON对象获取组织机构数据对象模型
	 */
	public OrgModel createOrgModelWithParseIQ(Object objectIQ, int updatetype) {
		OrgModel orgModel = null;
		String orgid = null,
		orgname = null,
		orgpid = null,
		customshowindex = null;
		// Stays 9999 unless orgshowindex is all digits: "5" sets 5, while "" or "x5" keep 9999.
		int orgShowIndex = 9999;
		try {
			if (objectIQ != null) {
				if (objectIQ instanceof Element) {
					Element orgElement = (Element) objectIQ;
					orgid = orgElement.getAttributeValue("orgid");
					orgname = orgElement.getAttributeValue("orgname");
					orgpid = orgElement.getAttributeValue("orgpid");
					if (!TextUtils.isEmpty(orgElement.getAttributeValue("orgshowindex"))) {
						String strOrgShowIndex = orgElement.getAttributeValue("orgshowindex");
						if (strOrgShowIndex.matches("[0-9]+")) {
							orgShowIndex = Integer.valueOf(strOrgShowIndex);
						}
					}
					// Both recognized inputs set customshowindex to an empty string. An input of
					// neither type leaves it null, because it has no null check below.
					customshowindex = "";
				} else if (objectIQ instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) objectIQ;
					orgid = jsonObject.optString("orgid");
					orgname = jsonObject.optString("orgname");
					orgpid = jsonObject.optString("orgpid");
					if (!TextUtils.isEmpty(jsonObject.optString("orgshowindex"))) {
						String strOrgShowIndex = jsonObject.optString("orgshowindex");
						if (strOrgShowIndex.matches("[0-9]+")) {
							orgShowIndex = Integer.valueOf(strOrgShowIndex);
						}
					}
					customshowindex = "";
				}
				if (orgid == null) {
					orgid = "";
				}
				if (orgname == null) {
					orgname = "";
				}
				if (orgpid == null) {
					orgpid = "";
				}
				orgModel = new OrgModel();
				orgModel.setOrgID(orgid);
				orgModel.setOrgName(orgname);
				orgModel.setOrgPid(orgpid);
				orgModel.setOrgShowIndex(orgShowIndex);
				orgModel.setCustomShowIndex(customshowindex);
				// Unlike the user parser, the caller's updatetype is kept unchanged for both input
				// types.
				orgModel.setUpdateType(updatetype);
				orgModel.setIsNew(isnew);
			}
		} catch (Exception e) {
			L.d("LZLoginDataBaseParse", "解析组织机构数据发生异常: " + e.getMessage());
		}
		return orgModel;
	}

	/**
	 * 通过XML元素或JSON对象获取部门人员关系数据对象模型
	 */
	public UserOrgMapModel createUserOrgMapModelWithParseIQ(Object objectIQ) {
		UserOrgMapModel userOrgMapModel = null;
		String orgid = null,
		userid = null,
		postname = null;
		// postLevel falls back to 9999 and updatetype to 0; only the XML path can change
		// updatetype.
		int postLevel = 9999, updatetype = 0;
		try {
			if (objectIQ != null) {
				if (objectIQ instanceof Element) {
					Element userOrgMapElement = (Element) objectIQ;
					orgid = userOrgMapElement.getAttributeValue("orgid");
					userid = userOrgMapElement.getAttributeValue("userid");
					postname = userOrgMapElement.getAttributeValue("postname");
					if (!TextUtils.isEmpty(userOrgMapElement.getAttributeValue("postlevel"))) {
						String strOrgShowIndex = userOrgMapElement.getAttributeValue("postlevel");
						if (strOrgShowIndex.matches("[0-9]+")) {
							postLevel = Integer.valueOf(strOrgShowIndex);
						}
					}
					// Unlike the digit-checked fields, type is parsed without a pattern check, so
					// a value such as "a" throws NumberFormatException and the method returns
					// null.
					String updateTypeStr = userOrgMapElement.getAttributeValue("type");
					if (!TextUtils.isEmpty(updateTypeStr)) {
						updatetype = Integer.parseInt(updateTypeStr);
					}
				} else if (objectIQ instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) objectIQ;
					orgid = jsonObject.optString("orgid");
					userid = jsonObject.optString("userid");
					postname = jsonObject.optString("postname");
					// The JSON path reads no type key, so JSON records always get update type 0.
					if (!TextUtils.isEmpty(jsonObject.optString("postlevel"))) {
						String strOrgShowIndex = jsonObject.optString("postlevel");
						if (strOrgShowIndex.matches("[0-9]+")) {
							postLevel = Integer.valueOf(strOrgShowIndex);
						}
					}
				}
				if (orgid == null) {
					orgid = "";
				}
				if (userid == null) {
					userid = "";
				}
				if (postname == null) {
					postname = "";
				}
				userOrgMapModel = new UserOrgMapModel();
				userOrgMapModel.setOrgID(orgid);
				userOrgMapModel.setUserID(userid);
				userOrgMapModel.setPostName(postname);
				userOrgMapModel.setPostLevel(postLevel);
				userOrgMapModel.setUpdateType(updatetype);
				userOrgMapModel.setIsNew(isnew);
			}
		} catch (Exception e) {
			L.d("LZLoginDataBaseParse", "解析部门人员关系数据发生异常: " + e.getMessage());
		}
		return userOrgMapModel;
	}
}
