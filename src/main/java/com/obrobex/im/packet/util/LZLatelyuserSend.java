/*
 * Sends the two recent-contact requests: one asks the server for its list, the other uploads local
 * recent entries. sendLZIQToXmppServer sets the shared header fields, keeps the parameter map and
 * dispatches on the process-type resource id. It then clears the map and drops the reference if
 * the field is still set. The get request also raises LZDataManager.isNeedRefreshMsgListView and
 * sends the chat log's latest send time as lasttime.
 */
package com.obrobex.im.packet.util;

import android.text.TextUtils;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.LZDateUtil;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class LZLatelyuserSend extends LZBasePacket {
    private String lztype;
    private String from;
    private String to;
    private HashMap<String, Object> otherPara;

    /**
     * An id that matches no case sends nothing.
     */
    public void sendLZIQToXmppServer(XMPPConnection xmppConnection, int processtype, HashMap<String, Object> otherPara) {
        lztype = getApplicationContext().getString(R.string.iq_lztype_latelyuser);
        from = xmppConnection.getUser();
        to = getSpUtil().getXmppServerHost();
        this.otherPara = otherPara;
        switch (processtype) {
            case R.string.iq_lztype_latelyuser_proce_getlatelyuser:
                this.sendLZIQForGetlatelyuser(xmppConnection, processtype);
                break;
            case R.string.iq_lztype_latelyuser_proce_savelatelyuser:
                this.sendLZIQForSavelatelyuser(xmppConnection, processtype);
            default:
                break;
        }
        if (this.otherPara != null) {
            this.otherPara.clear();
            this.otherPara = null;
        }
    }

    private void sendLZIQForGetlatelyuser(XMPPConnection xmppConnection, int processtype) {
        // 标记需要刷新消息列表
        LZDataManager.isNeedRefreshMsgListView = true;
        ChatLogDB chatLogDB = new ChatLogDB(getApplicationContext());
        String lasttime = chatLogDB.getLastSendTime();
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", getApplicationContext().getString(processtype));
        lziq.setAttribute("userid", getSpUtil().getCurrentUserID());
        // With no stored time, lasttime is sent as an empty string, so the attribute is always
        // present.
        if (!TextUtils.isEmpty(lasttime)) {
            lziq.setAttribute("lasttime", lasttime);
        } else {
            lziq.setAttribute("lasttime", "");
        }
        xmppConnection.sendPacket(lziq);
        // This nulls the field itself, so sendLZIQToXmppServer finds it null and leaves the
        // caller's map uncleared for this process type.
        otherPara = null;
    }

    /**
     * otherPara must map "chatRecentModelList" to a List of ChatRecentModel. A missing key
     * throws on iteration, and an empty list sends an IQ with no user children.
     */
    private void sendLZIQForSavelatelyuser(XMPPConnection xmppConnection, int processtype) {
        @SuppressWarnings("unchecked")
        List<ChatRecentModel> chatRecentModelList = (List<ChatRecentModel>) otherPara.get("chatRecentModelList");
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "set");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", getApplicationContext().getString(processtype));
        String currentUserID = getCurrentUserID();
        // An empty list still sends the IQ, with no user children.
        for (ChatRecentModel chatRecentModel : chatRecentModelList) {
            // 「只保存最近联系人」
            if (chatRecentModel.getType() == 99) {
                Element element = lziq.createElement("user");
                String dialogID = chatRecentModel.getDialogID();// 消息的dilogID
                // For "chat", the groupid sent is the peer id derived from the dialog id, which
                // LZLatelyuserParse turns back into a dialog id. For group kinds, the dialog id is
                // sent as is. A null msgType throws, and any other value gets no groupid.
                String recevierID = LZDataManager.GetReceiveUserIDByDialogID(
                        dialogID, currentUserID);
                String type = chatRecentModel.getMsgType();
                if (type.equals("chat")) {
                    element.setAttribute("groupid", recevierID);
                } else if (type.equals("lzpublicgroup")) {
                    element.setAttribute("groupid", chatRecentModel.getDialogID());
                } else if (type.equals("groupchat")) {
                    element.setAttribute("groupid", chatRecentModel.getDialogID());
                }
                element.setAttribute("grouptype", chatRecentModel.getMsgType());
                // 消息发送时间
                String lastTime = LZDateUtil.date2Str(chatRecentModel.getSendTime());
                element.setAttribute("lasttime", lastTime);
                element.setAttribute("lastcontent", chatRecentModel.getLastContent());
                element.setAttribute("lastsenderid", chatRecentModel.getSenderID());
                lziq.addChild(element);
            }
        }
        xmppConnection.sendPacket(lziq);
    }

}
