/*
 * Sends the request for the mobile-office menu as a get IQ carrying the current user ID and the
 * digest stored under the menu MD5 key. That key is the one LZMobileMenuParse updates after
 * writing a changed menu list, and a reply whose digest matches it leaves the stored menu
 * untouched.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.MenuDB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import org.jivesoftware.smack.XMPPConnection;

public class LZMobileMenuSend extends LZBasePacket {
	
	private static final String TAG = "LZMobileMenuSend";
	
	private String from;
	private String to;
	
	public void sendLZIQToXmppServer(XMPPConnection xmppServer) {
		Context context = getApplicationContext();
		from = xmppServer.getUser();
		to = getSpUtil().getXmppServerHost();
		
		MD5DB  md5DB = new MD5DB(context);
		MenuDB menuDB = new MenuDB(context);
		
		/**
		 * 重置菜单中isNew为1的状态
		 */
		menuDB.deleteIsNewStatusFor1();
		
		LZIQ iqPacket = 
				new LZIQ();
		iqPacket.setAttribute("type", "get"); 
		iqPacket.setAttribute("from", from); 
		iqPacket.setAttribute("to", to);
		iqPacket.setAttribute("lztype", context.getString(R.string.iq_lztype_lzmobilemenu)); 
		iqPacket.setAttribute("processtype", context.getString(R.string.iq_lztype_lzmobilemenu_proce_getmenu));
		iqPacket.setAttribute("userid", getCurrentUserID());
		iqPacket.setAttribute("digest", md5DB.getMD5Value(context.getString(R.string.md5_name_oamenu)));
		
		// A failed send is only logged; the isNew reset already made is kept.
		try {
			xmppServer.sendPacket(iqPacket);
		} catch (Exception e) {
			L.d(TAG, "sendLZIQToXmppServer：获取移动办公菜单信息");
		}
	}
}
