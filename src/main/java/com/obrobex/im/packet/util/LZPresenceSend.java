/*
 * Sends this user's presence to the server, but only for type "unavailable"; any other type, or an
 * empty one, sends nothing. The packet carries from, userid and type attributes plus a show child
 * whose text is "xa". A send failure is logged and not rethrown.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Element;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.common.LZPresence;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * 发送出席、在线状态报文工具类
 * 
 */
public class LZPresenceSend {

	private Context context;// 上下文参数
	private String from;// 发送方
	private final static String TAG = "LZPresenceSend";// 打印日志的标记
	private LZSharePreferenceUtil spUtil;// SharedPreferences封装类

	public LZPresenceSend(Context context) {
		this.context = context;
		spUtil = LZImApplication.getInstance().getSpUtil();
	}

	public void sendLZPresenceToXmppServer(XMPPConnection connection, String type) {
		// The sender is read from the connection on each call, before the type check.
		from = connection.getUser();
		String userid = spUtil.getCurrentUserID();
		if (!TextUtils.isEmpty(type) && type.equals("unavailable")) {
			LZPresence lzPresence = new LZPresence(Presence.Type.unavailable);
			lzPresence.setAttribute("from", from);
			lzPresence.setAttribute("userid", userid);
			lzPresence.setAttribute("type", type);
			Element show = lzPresence.createElement("show");
			// The show text is fixed at "xa" and does not depend on any argument.
			show.setText("xa");
			lzPresence.addChild(show);
			try {
				connection.sendPacket(lzPresence);
			} catch (Exception e) {
				L.d(TAG, "sendLZPresenceToXmppServer：发送出席");
			}
		}
	}
}
