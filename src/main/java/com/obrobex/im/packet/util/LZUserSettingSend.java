/*
 * Builds and sends user-setting packets: the bulk all-user setting sync request, and "set" packets
 * for contact details, personal message, notification settings and head icon. sendLZIQToXmppServer
 * fills lztype, from, to, otherPara and currentUserID, passes control on a string resource ID to
 * one builder, then clears the parameter map. Each builder reads its values from otherPara by
 * fixed keys, puts them on an LZIQ (mostly on an "item" child) and sends it. LZUserSettingParse
 * matches the same processtype strings on incoming packets.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 登录用户设置信息发送类
 */
public class LZUserSettingSend extends LZBasePacket {

    private static final String TAG = "LZUserSettingSend";


    private String lztype;

    private String from;

    private String to;

    /**
     * Used only by the head-icon builder, as the item's userid.
     */
    private String currentUserID;

    /**
     * Points to the caller's map during one send; builders require specific keys in it.
     */
    private HashMap<String, Object> otherPara;

    public LZUserSettingSend() {
    }

    /**
     * 发送lziq数据包到服务器
     *
     * @param processtype 数据包的类型
     */
    public void sendLZIQToXmppServer(XMPPConnection connection, int processtype, HashMap<String, Object> otherPara) {
        Context context = getApplicationContext();
        lztype = context.getString(R.string.iq_lztype_lzusersetting);
        from = connection.getUser();
        to = getSpUtil().getXmppServerHost();
        this.otherPara = otherPara;
        currentUserID = getCurrentUserID();

        // An ID that matches no case sends nothing, but the map is still cleared below.
        switch (processtype) {
            case R.string.iq_lztype_lzusersetting_proce_allusersomesetting:
                sendLZIQForAllusersomSetting(getApplicationContext(), connection, processtype);
                break;
            case R.string.iq_lztype_lzusersetting_proce_userinfo:
                sendLZIQForUserInfo(connection, processtype);
                break;
            case R.string.iq_lztype_lzusersetting_proce_updatepersonalmsg:
                sendLZIQForPersonalmsg(connection, processtype);
                break;
            case R.string.iq_lztype_lzusersetting_proce_iossetting:
                sendLZIQForIOSSetting(connection, processtype);
                break;
            case R.string.iq_lztype_lzusersetting_proce_icon:
                sendLZIQForHeadIcon(connection, processtype);
                break;

        }

        // The field is the caller's map, so clear() also empties the map the caller passed in.
        if (this.otherPara != null) {

            this.otherPara.clear();

            this.otherPara = null;
        }

    }


    /**
     * 发送获取系统所有用户的头像（路径）个人信息（个性签名）
     *
     * @param context     上下文对象
     * @param connection  XmppConnection
     * @param processtype 协议处理类型信息
     */
    private void sendLZIQForAllusersomSetting(Context context, XMPPConnection connection, int processtype) {

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", context.getString(processtype));

        MD5DB md5DB = new MD5DB(context);

        // Reads the digest under the same key that LZUserSettingParse compares against and stores
        // after a complete sync.
        String digest = md5DB.getMD5Value(context.getString(R.string.md5_name_allsomesetting));

        lziq.setAttribute("digest", digest);

        // Asks for JSON, gzip-compressed data, which is the format the parser's JSON branch
        // decodes.
        lziq.setAttribute("dataformat", "json");

        lziq.setAttribute("compress", "gzip");

        try {
            connection.sendPacket(lziq);
        } catch (Exception e) {

            L.d(TAG, "sendLZIQForAllusersomSetting：获取用户头像，个性签名");

        }

    }


    /**
     * 发送设置个人信息(电话号码、邮箱、手机)的IQ包
     *
     * @param connection  XmppConnection
     * @param processtype 协议处理类型信息
     */
    private void sendLZIQForUserInfo(XMPPConnection connection, int processtype) {


        // Precondition: all four keys must be present. A missing key gives null, and toString()
        // throws outside the try.
        String userid = otherPara.get("userid").toString();


        String telephone = otherPara.get("telephone").toString();

        String email = otherPara.get("email").toString();

        String mobile = otherPara.get("mobile").toString();


        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "set");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);

        Context context = getApplicationContext();

        lziq.setAttribute("processtype", context.getString(processtype));


        Element item = lziq.createElement("item");
        item.setAttribute("userid", userid);
        item.setAttribute("telephone", telephone);
        item.setAttribute("email", email);
        item.setAttribute("mobile", mobile);

        lziq.addChild(item);

        try {

            connection.sendPacket(lziq);

        } catch (Exception e) {
            L.d(TAG, "sendLZIQForUserInfo：设置个人信息(电话号码、邮箱、手机)");
        }
    }


    /**
     * 发送设置个人信息--个性签名--的IQ包
     *
     * @param connection  XmppConnection
     * @param processtype 协议处理类型信息
     */
    private void sendLZIQForPersonalmsg(XMPPConnection connection, int processtype) {

        String userid = otherPara.get("userid").toString();

        String personalmsg = otherPara.get("personalmsg").toString();

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "set");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);

        Context context = getApplicationContext();

        lziq.setAttribute("processtype", context.getString(processtype));


        Element item = lziq.createElement("item");
        item.setAttribute("userid", userid);
        item.setAttribute("personalmsg", personalmsg);

        lziq.addChild(item);

        try {
            connection.sendPacket(lziq);

        } catch (Exception e) {

            L.d(TAG, "sendLZIQForPersonalmsg：设置个性签名");
        }

    }

    private void sendLZIQForIOSSetting(XMPPConnection connection, int processtype) {


        String userid = otherPara.get("userid").toString();

        // Values must be a Boolean and an Integer. Another type throws ClassCastException, and
        // null throws NullPointerException on unboxing.
        boolean isopensound = ((Boolean) otherPara.get("isopensound")).booleanValue();

        boolean isopenshake = ((Boolean) otherPara.get("isopenshake")).booleanValue();

        int soundname = ((Integer) otherPara.get("soundname")).intValue();

        L.d("LZUserSettingSend", "当前设置的声音类型为: " + soundname);

        String isopensound_str = "";

        String isopenshake_str = "";

        // The empty strings only seed the array; the loop replaces each one. For example,
        // isopensound=true and isopenshake=false give ["true","false"].
        String[] valueArry = new String[]{isopensound_str, isopenshake_str};
        boolean[] valueBoolsArry = new boolean[]{isopensound, isopenshake};
        for (int i = 0; i < valueBoolsArry.length; i++) {
            if (valueBoolsArry[i]) {
                valueArry[i] = "true";
            } else {
                valueArry[i] = "false";
            }
        }

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "set");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);

        Context context = getApplicationContext();

        lziq.setAttribute("processtype", context.getString(processtype));

        // Here userid goes on the IQ root as an attribute, not on the item.
        lziq.setAttribute("userid", userid);


        Element item = lziq.createElement("item");

        item.setAttribute("isopensound", valueArry[0]);
        item.setAttribute("isopenshake", valueArry[1]);

        item.setAttribute("soundname", Integer.toString(soundname));

        lziq.addChild(item);

        try {

            connection.sendPacket(lziq);

        } catch (Exception e) {
            L.d(TAG, "sendLZIQForIOSSetting：ios更改设置");
        }

    }


    /**
     * 发送设置个人头像的IQ包
     *
     * @param connection  XmppConnection
     * @param processtype 协议处理类型信息
     */
    private void sendLZIQForHeadIcon(XMPPConnection connection, int processtype) {

        // Only "filepath" is read from the map; the user id comes from currentUserID.
        String filepath = otherPara.get("filepath").toString();

        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "set");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);

        Context context = getApplicationContext();

        lziq.setAttribute("processtype", context.getString(processtype));

        Element item = lziq.createElement("item");
        item.setAttribute("userid", currentUserID);
        item.setAttribute("filepath", filepath);

        lziq.addChild(item);

        // Unlike the other builders, this send is not wrapped in a try, so its exceptions reach
        // the caller of sendLZIQToXmppServer.
        connection.sendPacket(lziq);
    }

}
