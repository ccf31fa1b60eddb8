/*
 * Handles the server reply to the client's update-complete request by saving the returned profile
 * of the logged-in user into shared preferences. It acts only when the processtype matches; it
 * then reads attributes from the root's first child element, records the offset between server
 * time and device time, and keeps the previous login name and server before overwriting. It
 * returns true after all writes, and false for any other processtype or any exception.
 */
package com.obrobex.im.packet.util;

import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.Date;

public class LZUpdateInfoParse  extends LZBasePacket {
	private static final String TAG = "LZUpdateInfoParse";

	public boolean parser(LZIQ iq) {
		//手机客户端 处理完成
		boolean isUpdateComplate = iq.getProcesstype()
				.equals(getApplicationContext().getString(R.string.iq_lztype_lzupdateinfo_proce_updatecomplate));
		
		//手机客户端 获取我的个人信息
		if(isUpdateComplate) {
			try {
				L.d(TAG, iq.toXML());
				LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
				Document document = iq.getDocument();
				Element eleRoot = document.getRootElement();
				// The profile is expected as the first child; if it is absent, the attribute reads
				// throw, the catch swallows it, and false is returned before any preference is
				// written.
				Element eleUser = eleRoot.getElement(0);
				String userid = eleUser.getAttributeValue("","userid");
				String username = eleUser.getAttributeValue("","username");
				String displayname = eleUser.getAttributeValue("", "username_ext");
				String loginname = eleUser.getAttributeValue("", "loginname");
				String usercode = eleUser.getAttributeValue("","usercode");
				String telephone = eleUser.getAttributeValue("","telephone");
				String mobile = eleUser.getAttributeValue("", "mobile");
				String email = eleUser.getAttributeValue("","email");
				String simplespell = eleUser.getAttributeValue("","simplespell");
				String fullspell = eleUser.getAttributeValue("","fullspell");
				String firstchar = eleUser.getAttributeValue("","firstchar");
				String loginid = eleUser.getAttributeValue("", "loginid");
				String serverTime = eleUser.getAttributeValue("","servertime");
				//记录服务器时间与本机系统时间间隔
				if(!TextUtils.isEmpty(serverTime)) {
					Date serverDate = LZDateUtil.str2Date(eleUser.getAttributeValue("","servertime"));
					spUtil.setServerDateTime(LZDateUtil.getDiffMillsecond(serverDate, new Date(System.currentTimeMillis())));
				}
				//设置上次的用户登录名、xmpp服务器
				spUtil.setPreUserLoginName(spUtil.getUserLoginName());
				spUtil.setPreXmppServer(spUtil.getXmppServer());
				//把当前用户数据存储到SharePreference
				spUtil.setUserName(username);
				spUtil.setUserName_ext(displayname);
				spUtil.setCurrentUserID(userid);
				spUtil.setUserCode(usercode);
				spUtil.setUserFirstChar(firstchar);
				spUtil.setUserTelephone(telephone);
				spUtil.setUserMobile(mobile);
				spUtil.setUserEmail(email);
				spUtil.setUserLoginName(loginname);
				spUtil.setUserSimpleSpell(simplespell);
				spUtil.setUserFullSpell(fullspell);
				spUtil.setLoginId(loginid);
				// Only the exact value "true" enables multiple logins; an absent, empty or any
				// other value stores false.
				if (TextUtils.isEmpty(eleUser.getAttributeValue("", "allowmorelogin")) 
						|| !eleUser.getAttributeValue("", "allowmorelogin").equals("true")) {
					spUtil.setAllOwnerMoreLogin(false);
				} else {
					spUtil.setAllOwnerMoreLogin(true);
				}
				return true;
			}catch (Exception e) {
			}
		}
		return false;
	}

}
