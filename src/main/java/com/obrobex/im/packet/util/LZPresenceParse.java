/*
 * Reads an incoming presence packet and, for another user, records their show and status in the
 * online user table, then notifies a listener. All direct children are scanned for show and status
 * text. The packet is used only when userid is present and differs from the current user, and show
 * and status are both non-empty. If the stored current activity is "contactactivity", the listener
 * gets receivePresenceForOnLineUser; otherwise it gets receivePresenceIsUpdate with true.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.common.LZPresence;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.interfaces.IChatActivityInterface;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.interfaces.IPresenceForOnLineUserInterface;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 在线用户状态、出席报文解析类
 * 
 */
public class LZPresenceParse {

	private Context context;// 上下文参数
	private Document document;
	private Element root;
	/**
	 * Replaced on every parser call; when it is null, parser stores a default
	 * IPresenceForOnLineUserAbstract here.
	 */
	public IPresenceForOnLineUserInterface iPresenceForOnLineUserInterface;// 用户列表页面更新接口
	public IChatActivityInterface ichatActivityInterface;// 聊天页面更新接口
	private final static String TAG = "LZPresenceParse";// 打印日志的标记
	private LZSharePreferenceUtil spUtil;// SharedPreferences封装类

	public LZPresenceParse(Context context) {
		this.context = context;
		spUtil = LZImApplication.getInstance().getSpUtil();
	}

	public void parser(LZPresence lzPresencee,
			IPresenceForOnLineUserInterface iPresenceForOnLineUserInterface)
			throws XmlPullParserException, IOException {
		this.iPresenceForOnLineUserInterface = iPresenceForOnLineUserInterface;
		document = lzPresencee.getDocument();
		root = document.getRootElement();
		String currentUserID = spUtil.getCurrentUserID();
		String userID = root.getAttributeValue("userid");// 用户ID
		String userjid = root.getAttributeValue("from");// 用户名@域
		String show = "";// 当前状态
		String status = "";// 状态描述
		// If a child appears more than once, the last show or status wins. A non-element child
		// comes back as null, makes getName throw, and is skipped by the catch.
		for (int i = 0; i < root.getChildCount(); i++) {
			Element eleItem = root.getElement(i);
			String eleitemName;
			try {
				eleitemName = eleItem.getName();
			} catch (Exception e) {
				continue;
			}
			if (eleitemName != null && eleitemName.equals("show")) {
				show = eleItem.getText();
			}
			if (eleitemName != null && eleitemName.equals("status")) {
				status = eleItem.getText();
			}
		}
		L.d(TAG, "Presence：userid--" + userID + "-show--"
				+ show.toString() + "---status---" + status);
		// Example: a presence with show "away" but no status child is ignored entirely, with no DB
		// write and no callback.
		if (!TextUtils.isEmpty(userID) && !userID.equals(currentUserID)
				&& !TextUtils.isEmpty(show) && !TextUtils.isEmpty(status)) {
			OnlineUserModel model = new OnlineUserModel();
			model.setUserID(userID);
			model.setUserJID(userjid);
			model.setShow(show);
			model.setStatus(status);
			model.setIsNew(0);
			new OnlineUserDB(context).addOnlineUserWithModel(model);
			if (this.iPresenceForOnLineUserInterface == null) {
				this.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract();
			}
			// The listener is told which user changed either way; only the method differs,
			// depending on whether the contact page is current.
			if (spUtil.getCurrentActiviry().equals("contactactivity")) {
				this.iPresenceForOnLineUserInterface.receivePresenceForOnLineUser(
						userID, status);
			} else {
				this.iPresenceForOnLineUserInterface.receivePresenceIsUpdate(true,
						userID, status);
			}
		}
	}
}
