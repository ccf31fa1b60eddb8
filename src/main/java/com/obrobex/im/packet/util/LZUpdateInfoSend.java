/*
 * Sends the client's update-complete "set" IQ, filled with the JID, server host, login name and
 * XMPP resource taken from shared preferences. Any other processtype is ignored, and an optional
 * isgetdata flag is forwarded when present.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

public class LZUpdateInfoSend {
	private static final String TAG = "LZUpdateInfoSend";
	private Context context;
	private String from;
	private String to;
	private String loginname;
	private String resource;
	private String lztype;//IQ类型
	private String type = "set";//IQ设置类型
	private LZSharePreferenceUtil spUtil;
	
	private HashMap<String, Object> otherPara;
	
	public LZUpdateInfoSend(Context context) {
		this.context = context;
		spUtil = LZImApplication.getInstance().getSpUtil();
	}
	
	/**
	 * Fields are refreshed from preferences on every call; otherPara is stored but is only read
	 * within this call.
	 */
	public void sendLZIQtoXmppServer(XMPPConnection con, int processtype, HashMap<String, Object> otherPara) {
		lztype = context.getString(R.string.iq_lztype_lzupdateinfo);//客户端更新信息
		//connection.getUser():获取到用户JID
		from = con.getUser();
		//设置服务器主机
		to = spUtil.getXmppServerHost();
		//登录名
		loginname = spUtil.getUserLoginName();
		//获取XMPP资源名称
		resource = spUtil.getXMPPResource();
		//其他参数
		this.otherPara = otherPara;
		
		// Only this processtype builds a packet; any other id returns without sending.
		if(processtype == R.string.iq_lztype_lzupdateinfo_proce_updatecomplate) {//手机客户端 处理完成
			LZIQ iq = new LZIQ();
			iq.setAttribute("from", from);
			iq.setAttribute("to", to);
			iq.setAttribute("type", type);
			iq.setAttribute("lztype", lztype);
			iq.setAttribute("processtype", context.getString(processtype));
			iq.setAttribute("loginname", loginname);
			iq.setAttribute("resource", resource);
			
			//是否获取自己的信息
			if (otherPara != null && otherPara.containsKey("isgetdata")) {
				// Forwarded as its toString form, and omitted when the key is absent or otherPara
				// is null.
				String isgetdata = otherPara.get("isgetdata").toString();
				iq.setAttribute("isgetdata", isgetdata);
			}
			try {
				// Send errors are logged only, so the caller is not told the request failed.
				con.sendPacket(iq);
			} catch (Exception ex) {
				L.d(TAG, "sendLZIQtoXmppServer：发送LZIQ数据包到XMPP服务器，获取我的个人信息");
			}
		}
	}
	
}
