/*
 * Builds a location check-in IQ and sends it over the XMPP connection. The common attributes come
 * first, from the connection, shared preferences and the current user. Then processtype picks one
 * of two forms. A save is a set with one item child holding time, place, coordinates and remark
 * from otherPara. A get carries a start and end index.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 位置签到请求包：保存一次签到（save），按序号范围查询签到记录（get）
 */
public class LZLocationCheckInSend extends LZBasePacket {

	private static final String TAG = "LZLocationCheckInSend";

	/**
	 * processtype 为字符串资源ID，其文字即发送的 processtype 属性；其它ID不发送
	 */
	public void sendLZIQToXmppServer(XMPPConnection con, int processtype, HashMap<String, Object> otherPara) {
		Context context = getApplicationContext();
		LZIQ iq = new LZIQ();
		iq.setAttribute("from", con.getUser());
		iq.setAttribute("to", getSpUtil().getXmppServerHost());
		iq.setAttribute("lztype", context.getString(R.string.iq_lztype_locaton_check_in));
		// Resolved before the switch, so an ID that is not a string resource throws here even
		// though the default case would drop it.
		iq.setAttribute("processtype", context.getString(processtype));
		iq.setAttribute("userid", getCurrentUserID());
		switch (processtype) {
		case R.string.iq_lztype_locaton_check_in_save:
			iq.setAttribute("type", type_set);
			Element item = iq.createElement("item");
			// String.valueOf turns a missing key into the text "null". otherPara must not be null
			// for the save or get cases.
			item.setAttribute("time", String.valueOf(otherPara.get("locationTime")));
			item.setAttribute("location", String.valueOf(otherPara.get("locationPosition")));
			item.setAttribute("longitude", String.valueOf(otherPara.get("locationLongitude")));
			item.setAttribute("latitude", String.valueOf(otherPara.get("locationLatitude")));
			item.setAttribute("remark", String.valueOf(otherPara.get("locationRemark")));
			iq.addChild(item);
			break;
		case R.string.iq_lztype_locaton_check_in_get:
			iq.setAttribute("type", type_get);
			// The indexes are passed through as given; nothing here checks that start is not
			// greater than end.
			iq.setAttribute("startindex", String.valueOf(otherPara.get("startindex")));
			iq.setAttribute("endindex", String.valueOf(otherPara.get("endindex")));
			break;
		default:
			// Any other type returns without sending anything.
			return;
		}
		// A failed send is only logged.
		try {
			con.sendPacket(iq);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQToXmppServer：发送位置签到请求失败");
		}
	}
}
