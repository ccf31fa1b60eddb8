/*
 * Builds custom IQ packets for public group message operations and sends them over an XMPP
 * connection: fetching group system messages, updating a message's state, and deleting a message.
 * The public entry point fills the shared fields (the connection's user as sender, the stored
 * server host as recipient, the lztype text, the current user id and the extra parameters). It
 * then dispatches on the process-type resource id to one private builder, which reads those
 * fields, sets attributes on a new LZIQ and sends it. The fields hold values only for the duration
 * of one call.
 */
package com.obrobex.im.packet.util;

import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

public class LZPubilcGroupMessageSend extends LZBasePacket{

    /**
     * Written by sendLZIQToXmppServer before dispatch and read by the builders, so the builders
     * must only run from that method.
     */
    private String from,to,lztype;
    private HashMap<String, Object> otherPara;
    private String currentUserID;

    private static final String TAG = "LZPubilcGroupMessageSend";

    public LZPubilcGroupMessageSend(){
        super();
    }

    /**
     * 发送LZIQ
     */
    public void sendLZIQToXmppServer(
            XMPPConnection connection,
            int processType,
            HashMap<String, Object>otherPara) {
        lztype = getApplicationContext().getString(R.string.iq_lztype_lzpgmessage);
        from = connection.getUser();
        to = getSpUtil().getXmppServerHost();
        currentUserID = getCurrentUserID();
        this.otherPara = otherPara;

        // An id that matches none of the cases sends nothing, but the parameter map is still
        // cleared below.
        switch (processType){
            case R.string.iq_lztype_lzpgmessage_proce_getpgmessages:{
                sendLZIQForGetPgMessage(connection,processType);
                break;
            }
            case R.string.iq_lztype_lzpgmessage_proce_updatemsgstate:{
                sendLZIQForUpdateMsgState(connection,processType);
                break;
            }
            case R.string.iq_lztype_lzpgmessage_proce_delmsg:{
                sendLZIQForDelMsg(connection,processType);
                break;
            }
        }

        // The field is the caller's map reference, so clearing it also empties the map the caller
        // passed in.
        if(this.otherPara != null){
            this.otherPara.clear();
            this.otherPara = null;
        }

    }


    /**
     * 发送LZIQ:取得群系统消息
     */
    private void sendLZIQForGetPgMessage(
            XMPPConnection connection,
            int processType){
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type","get");
        lziq.setAttribute("from",from);
        lziq.setAttribute("to",to);
        lziq.setAttribute("lztype",lztype);
        // The attribute carries the resource's text, not the integer id used for the dispatch.
        lziq.setAttribute("processtype",getApplicationContext().getString(processType));
        lziq.setAttribute("userid",currentUserID);
        try {
            connection.sendPacket(lziq);
        } catch (Exception e) {
            L.d(TAG,"sendLZIQForGetPgMessage："+"取得群系统消息");
        }
    }

    /**
     * 发送LZIQ:更新状态
     */
    private void sendLZIQForUpdateMsgState(

            XMPPConnection connection,
            int processType){
        // Expects both "msgid" and "processstate" entries in otherPara.
        String msgID = otherPara.get("msgid").toString();
        String processstate = otherPara.get("processstate").toString();
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type","set");
        lziq.setAttribute("from",from);
        lziq.setAttribute("to",to);
        lziq.setAttribute("to",to);
        lziq.setAttribute("lztype",lztype);
        lziq.setAttribute("processtype",getApplicationContext().getString(processType));
        lziq.setAttribute("msgid",msgID);
        lziq.setAttribute("processstate",processstate);
        try {
            connection.sendPacket(lziq);
        } catch (Exception e) {
            L.d(TAG,"sendLZIQForUpdateMsgState："+"更新状态");
        }
    }

    /**
     * 发送LZIQForDelMsg:删除消息
     */
    private void sendLZIQForDelMsg(
            XMPPConnection connection,
            int processType){
        // If the map or the "msgid" entry is absent, msgid stays empty and the packet is still
        // sent.
        String msgID = "";
        try{
            msgID = otherPara.get("msgid").toString();
        }catch (Exception e){
            msgID = "";
        }

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type","set");
        lziq.setAttribute("from",from);
        lziq.setAttribute("to",to);
        lziq.setAttribute("to",to);
        lziq.setAttribute("lztype",lztype);
        lziq.setAttribute("processtype",getApplicationContext().getString(processType));
        lziq.setAttribute("msgid",msgID);

        // Unlike the other builders, any exception from sendPacket reaches the caller.
        connection.sendPacket(lziq);
    }
}
