/*
 * Builds and sends user-info query packets over a Smack XMPP connection. sendLZIQToXmppServer
 * first fills the shared fields lztype, from, to and otherPara. It then passes control on a string
 * resource ID to one builder, which reads those fields, and finally empties the parameter map.
 * Each packet is a "get" LZIQ whose processtype attribute is the resolved text of that resource
 * ID.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

public class LZUserInfoSend extends LZBasePacket {

    private static final String TAG = "LZUserInfoSend";


    private String lztype;

    private String from;

    private String to;

    private String currentUserID;

    /**
     * Points to the caller's map only during one sendLZIQToXmppServer call. The builders read keys
     * from it, so it is assigned before the switch.
     */
    private HashMap<String, Object> otherPara;

    /**
     * 构造函数
     */
    public LZUserInfoSend() {
        super();
    }

    /**
     * 发送lziq数据包到服务器
     *
     * @param processtype 数据包的类型
     */
    public void sendLZIQToXmppServer(XMPPConnection connection, int processtype, HashMap<String, Object> otherPara) {
        Context context = getApplicationContext();

        lztype = context.getString(R.string.iq_lztype_lzuserinfo);

        from = connection.getUser();

        to = LZImApplication.getInstance().getSpUtil().getXmppServerHost();

        currentUserID = getCurrentUserID();

        this.otherPara = otherPara;

        // processtype is a string resource ID compared with R.string constants. An ID that matches
        // neither case sends nothing.
        switch (processtype) {
            case R.string.iq_lztype_lzuserinfo_proce_user:
                sendLZIQForUser(context, connection, processtype);
                break;
            case R.string.iq_lztype_lzuserinfo_proce_alluser:
                sendLZIQForAllUser(context, connection, processtype);
                break;

        }

        // The field is the caller's own map, not a copy, so clear() also empties the map the
        // caller passed in.
        if (this.otherPara != null) {

            this.otherPara.clear();

            this.otherPara = null;
        }

    }

    /**
     * 发送获取用户信息的IQ包
     */
    private void sendLZIQForUser(Context context, XMPPConnection connection, int processtype) {

        L.d(TAG, "获取用户信息");

        // Precondition: otherPara must hold "userid". A missing key gives null, and toString()
        // throws here, outside the try below.
        String userid = otherPara.get("userid").toString();

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", context.getString(processtype));

        lziq.setAttribute("userid", userid);

        try {
            connection.sendPacket(lziq);

        } catch (Exception e) {

            L.d(TAG, "sendLZIQForUser：获取用户信息");
        }
    }

    /**
     * 发送获取所有用户信息的IQ包
     */
    private void sendLZIQForAllUser(Context context, XMPPConnection connection, int processtype) {
        MD5DB md5DB = new MD5DB(context);

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", context.getString(processtype));

        // Sends the MD5 digest stored under the all-user key, so the server can compare it with
        // its own copy of the user list.
        lziq.setAttribute("digest", md5DB.getMD5Value(context.getString(R.string.md5_name_alluser)));

        // This send is not wrapped in a try, so exceptions from sendPacket reach the caller of
        // sendLZIQToXmppServer.
        connection.sendPacket(lziq);

    }

}
