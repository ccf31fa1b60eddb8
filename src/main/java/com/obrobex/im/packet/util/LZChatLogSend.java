/*
 * Builds chat-log IQ requests and sends them to the XMPP server. sendLZIQToXmppServer sets the
 * shared header fields from the connection and stored settings, and keeps the caller's parameter
 * map. It then dispatches on a string resource id to one builder per process type. Each builder
 * reads those fields and the map, sets the IQ attributes and sends the packet. Once dispatch
 * returns, the caller's map is cleared and the reference is dropped, so the caller gets it back
 * empty.
 */
package com.obrobex.im.packet.util;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

public class LZChatLogSend extends LZBasePacket {
    private static final String TAG = "LZChatLogSend";
    /**
     * lztype, from and to are reset at the start of every sendLZIQToXmppServer call, and each
     * builder copies them as the common IQ header attributes.
     */
    private String lztype;
    private String from;
    private String to;
    /**
     * Holds the caller's parameters only during one sendLZIQToXmppServer call; it is null before
     * the first call and after each call.
     */
    private HashMap<String, Object> otherPara;

    /**
     * processtype is a resource id such as R.string.iq_lztype_lzchatlog_proce_chatlogsetting, and
     * the builders resolve that same id to text for the processtype attribute. An id that matches
     * no case sends nothing, but the map is still cleared.
     */
    public void sendLZIQToXmppServer(XMPPConnection xmppConnection, int processtype, HashMap<String, Object> otherPara) {
        lztype = getApplicationContext().getString(R.string.iq_lztype_lzchatlog);
        from = xmppConnection.getUser();
        to = getSpUtil().getXmppServerHost();
        this.otherPara = otherPara;
        switch (processtype) {
            case R.string.iq_lztype_lzchatlog_proce_chatlogsetting:
                this.sendLZIQForChatLogSetting(xmppConnection, processtype);
                break;
            case R.string.iq_lztype_lzchatlog_proce_downloadchatlog:
                this.sendLZIQForDownloadChatLog(xmppConnection, processtype);
                break;
            case R.string.iq_lztype_lzchatlog_proce_deletechatlog:
                this.sendLZIQForDeleteChatLog(xmppConnection, processtype);
                break;
            case R.string.iq_lztype_lzchatlog_proce_downloadchatlogbytime:
                this.sendLZIQForDownloadchatlogByTime(xmppConnection, processtype);
                break;
            default:
                break;
        }
        // The field refers to the caller's own HashMap, so clearing it empties the map the caller
        // passed in.
        if (this.otherPara != null) {
            this.otherPara.clear();
            this.otherPara = null;
        }
    }

    /**
     * The settings request carries only the header attributes and reads nothing from otherPara, so
     * a null map works here. Its send has no try block, so an exception from sendPacket reaches
     * the caller.
     */
    private void sendLZIQForChatLogSetting(XMPPConnection xmppConnection, int processtype) {
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", getApplicationContext().getString(processtype));
        xmppConnection.sendPacket(lziq);
    }

    /**
     * otherPara must hold "userid", "receiverid" and "groupid" plus an Integer under
     * "downloadtype". A missing key throws NullPointerException on toString or on unboxing, and a
     * non-Integer downloadtype throws ClassCastException, in both cases before anything is sent.
     */
    private void sendLZIQForDownloadChatLog(XMPPConnection xmppConnection, int processtype) {
        String userid = otherPara.get("userid").toString();
        String receiverid = otherPara.get("receiverid").toString();
        String groupid = otherPara.get("groupid").toString();
        int downloadtype = (Integer) otherPara.get("downloadtype");
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", getApplicationContext().getString(processtype));
        lziq.setAttribute("userid", userid);
        lziq.setAttribute("receiverid", receiverid);
        lziq.setAttribute("groupid", groupid);
        lziq.setAttribute("downloadtype", Integer.toString(downloadtype));
        // datetime is always sent empty here; sendLZIQForDownloadchatlogByTime is the builder that
        // sends a real time value.
        lziq.setAttribute("datetime", "");
        // A send failure is only logged, so the caller gets no signal that the request was not
        // sent.
        try {
            xmppConnection.sendPacket(lziq);
        } catch (Exception e) {
            L.d(TAG, "sendLZIQForDownloadChatLog：下载聊天记录");
        }
    }

    /**
     * Deletion goes out as a "set" IQ and needs "userid" and "groupid" in otherPara.
     */
    private void sendLZIQForDeleteChatLog(XMPPConnection xmppConnection, int processtype) {
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "set");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", getApplicationContext().getString(processtype));
        lziq.setAttribute("userid", otherPara.get("userid").toString());
        lziq.setAttribute("groupid", otherPara.get("groupid").toString());
        try {
            xmppConnection.sendPacket(lziq);
        } catch (Exception e) {
            L.d(TAG, "sendLZIQForDeleteChatLog：删除聊天记录");
        }
    }


    /**
     * "dialogid" and "downloadtype" are read through toString, so any object type is accepted
     * here, unlike the Integer cast in sendLZIQForDownloadChatLog. A missing key throws before the
     * IQ is built.
     */
    private void sendLZIQForDownloadchatlogByTime(XMPPConnection xmppConnection, int processtype) {
        String dialogid = otherPara.get("dialogid").toString();
        String downloadtype = otherPara.get("downloadtype").toString();

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", getApplicationContext().getString(processtype));
        lziq.setAttribute("dataformat", "json");
        lziq.setAttribute("compress", "gzip");
        // The per-request values go on an item child rather than on the root. The userid on that
        // child comes from stored settings, not from otherPara.
        Element itemElement = lziq.createElement("item");
        itemElement.setAttribute("userid", getSpUtil().getCurrentUserID());
        itemElement.setAttribute("dialogid", dialogid);
        itemElement.setAttribute("downloadtype", downloadtype);
        // msgid and datetime are optional and fall back to empty strings, so the item always
        // carries both attributes.
        if (otherPara.get("msgid") != null) {
            itemElement.setAttribute("msgid", otherPara.get("msgid").toString());
        } else {
            itemElement.setAttribute("msgid", "");
        }
        if (otherPara.get("datetime") != null) {
            itemElement.setAttribute("datetime", otherPara.get("datetime").toString());
        } else {
            itemElement.setAttribute("datetime", "");
        }
        lziq.addChild(itemElement);
        xmppConnection.sendPacket(lziq);
    }

}
