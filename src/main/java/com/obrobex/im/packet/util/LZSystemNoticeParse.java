/*
 * Turns a system-notice IQ packet into local user records, but only when its process type matches
 * the add-new-user string resource. Under each "item" child of the root, every "user" element
 * yields a user row and a contact-info row, and every "org" element yields a user-to-organization
 * mapping. Contact info is merged and saved per user as soon as it is read. User rows and mappings
 * are collected and written in two batches after the whole document has been walked, users first.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bean.UserOrgMapModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.db.UserOrgMapDB;
import com.obrobex.im.packet.util.base.LZBasePacket;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 人员组织机构改变xml解析
 * 
 * 
 */
public class LZSystemNoticeParse extends LZBasePacket {

	/**
	 * 人员组织机构改变xml解析
	 * 
	 * @param packet
	 * @throws XmlPullParserException
	 * @throws java.io.IOException
	 */
	public void parser(LZIQ packet) throws XmlPullParserException, IOException {
		Context context = getApplicationContext();

		// Any other process type is ignored, so the packet is dropped without any database change.
		if (packet.getProcesstype().equals(
				context.getString(R.string.iq_lztype_lzsystemnotice_proc_addnewuser))) {
			getAddNewUser(context, packet);
		}

	}

	/**
	 * 增加新人员
	 * 
	 * @param context
	 * @param packet
	 */
	private void getAddNewUser(Context context, LZIQ packet) {
		// Both lists fill during the walk and are persisted only at the end, so a packet with no
		// user or org elements still makes the two batch calls, with empty lists.
		ArrayList<UserModel> userModelList = new ArrayList<UserModel>();
		ArrayList<UserOrgMapModel> userOrgMapModelList = new ArrayList<UserOrgMapModel>();
		UserInfoDB userInfoDB = new UserInfoDB(context);
		Document document = packet.getDocument();
		Element root = document.getRootElement();
		for (int i = 0; i < root.getChildCount(); i++) {
			Element elementChild = root.getElement(i);
			// Only direct root children named "item" are examined, and within them only "user" and
			// "org" children; other names and deeper nesting are skipped.
			if (elementChild.getName().equals("item")) {
				for (int j = 0; j < elementChild.getChildCount(); j++) {
					Element eleChild = elementChild.getElement(j);

					if (eleChild.getName().equals("user")) {
						// 获取user节点值
						String userid = eleChild
								.getAttributeValue("userid");

						UserModel userModel = new UserModel();
						userModel.setUserID(userid);
						userModel.setLoginName(eleChild
								.getAttributeValue("loginname"));
						userModel.setUserName(eleChild
								.getAttributeValue("username"));
						userModel.setUserName_Ext(eleChild
								.getAttributeValue("username_ext"));
						// The sort index falls back to 9999 when the attribute is missing, empty
						// or not purely digits: "12" gives 12, while "-3" or "1a" keep 9999.
						int orgShowIndex = 9999;
						if (!TextUtils.isEmpty(eleChild
								.getAttributeValue("usershowindex"))) {
							String strOrgShowIndex = eleChild.getAttributeValue(
									"usershowindex").toString();
							if (strOrgShowIndex.matches("[0-9]+")) {
								orgShowIndex = Integer
										.valueOf(strOrgShowIndex);
							}
						}
						userModel.setUserShowIndex(orgShowIndex);
						userModel.setSimpleSpell(eleChild
								.getAttributeValue("simplespell"));
						userModel.setFullSpell(eleChild
								.getAttributeValue("fullspell"));
						userModel.setFirstChar(eleChild
								.getAttributeValue("firstchar"));
						userModel.setOrgName(eleChild
								.getAttributeValue("orgname"));
						userModel.setOPName(eleChild
								.getAttributeValue("opname"));
						userModel.setQueryField(eleChild
								.getAttributeValue("queryfield"));

						userModel.setUserNameEn(eleChild
								.getAttributeValue("usernameen"));
						userModel.setUserNameEn_Ext(eleChild
								.getAttributeValue("usernameen_ext"));
						userModel.setOrgNameEn(eleChild
								.getAttributeValue("orgnameen"));
						userModel.setOPNameEn(eleChild
								.getAttributeValue("opnameen"));

						// New user rows are marked with isnew 0, and the org mapping below is
						// marked the same way.
						userModel.setIsnew(0);
						userModelList.add(userModel);

						// An existing info model is loaded by user id and reused, so it keeps its
						// other fields; only user id, email, telephone and mobile are overwritten
						// on it.
						UserInfoModel userInfoModel = userInfoDB
								.getUserInfoModel(userid);
						if (userInfoModel == null) {
							userInfoModel = new UserInfoModel();
						}
						userInfoModel.setUserID(userid);

						userInfoModel.setEmail(eleChild
								.getAttributeValue("email"));
						userInfoModel.setTelePhone(eleChild
								.getAttributeValue("telephone"));
						userInfoModel.setMobile(eleChild
								.getAttributeValue("mobile"));

						// This save runs inside the loop, so contact info is stored before the
						// matching user row is written at the end.
						userInfoDB.addUserInfoWithModel(userInfoModel);

					} else if (eleChild.getName().equals("org")) {
						// 获取org节点值
						UserOrgMapModel userOrgMapModel = new UserOrgMapModel();
						// The mapping's user id comes from the org element itself, not from a
						// preceding user element, so org elements stand on their own.
						userOrgMapModel.setUserID(eleChild
								.getAttributeValue("userid"));
						userOrgMapModel.setOrgID(eleChild
								.getAttributeValue("orgid"));
						userOrgMapModel.setPostName(eleChild
								.getAttributeValue("postname"));
						// The post level follows the same digits-only rule as the show index: a
						// missing or non-numeric value becomes 9999.
						int orgPostLevel = 9999;
						if (!TextUtils.isEmpty(eleChild
								.getAttributeValue("postlevel"))) {
							String strOrgShowIndex = eleChild.getAttributeValue(
									"postlevel").toString();

							if (strOrgShowIndex.matches("[0-9]+")) {
								orgPostLevel = Integer
										.valueOf(strOrgShowIndex);
							}
						}
						userOrgMapModel.setPostLevel(orgPostLevel);
						userOrgMapModel.setIsNew(0);
						userOrgMapModelList.add(userOrgMapModel);
					}
				}
			}
		}
		// Users are written before org mappings.
		UserDB userDB = new UserDB(context);
		userDB.addUserWithList(userModelList);

		UserOrgMapDB userOrgMapDB = new UserOrgMapDB(context);
		userOrgMapDB.addUserOrgMapWithList(userOrgMapModelList);
	}

}
