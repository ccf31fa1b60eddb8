/*
 * Takes the server's reply to the recent-contacts request and stores it in the local recent-chat
 * table. parser keeps the callback and passes only "result" replies to the get-recent-users
 * process on to getLatelyuser. When the server reports no recent contacts, getLatelyuser asks the
 * callback to upload the local ones. Otherwise it turns each user child into a ChatRecentModel,
 * keeps the local unread badge count and saves the model. The message list is told to refresh only
 * while the current activity name is "messageactivity".
 */
package com.obrobex.im.packet.util;

import android.text.TextUtils;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IIQForLatelyuserAbatract;
import com.obrobex.im.interfaces.IIQForLatelyuserInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZStringUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class LZLatelyuserParse extends LZBasePacket {
    private static final String TAG = "LZLatelyuserParse";
    /**
     * Set during parser and reset to null before parser returns.
     */
    private String processType;
    private IIQForLatelyuserInterface iIQForLatelyuserInterface;

    /**
     * A reply with no process type or no type attribute throws NullPointerException at the equals
     * calls.
     */
    public void parser(LZIQ lziq, IIQForLatelyuserInterface iIQForLatelyuserInterface) throws XmlPullParserException, IOException {
        this.iIQForLatelyuserInterface = iIQForLatelyuserInterface;
        String type = lziq.getAttribute("type");
        processType = lziq.getProcesstype();
        if (processType.equals(getApplicationContext().getString(R.string.iq_lztype_latelyuser_proce_getlatelyuser)) && type.equals("result")) {
            getLatelyuser(lziq);
        }
        processType = null;
    }

    private void getLatelyuser(LZIQ lziq) {
        L.d(TAG, lziq.toXML());
        UserDB userDB = new UserDB(getApplicationContext());
        Element element = lziq.getDocument().getRootElement();
        String ishaveuser = element.getAttributeValue("ishaveuser");
        L.d(TAG, "是否存在最近联系人 " + ishaveuser);
        // A null callback is replaced with a default IIQForLatelyuserAbatract instance, so the
        // later null checks always pass.
        if (iIQForLatelyuserInterface == null) {
            iIQForLatelyuserInterface = new IIQForLatelyuserAbatract();
        }

        // Only the exact value "false" triggers the upload flag. Any other value falls to the else
        // branch, where only "true" reads the children, so a missing attribute does nothing.
        if ("false".equals(ishaveuser) && iIQForLatelyuserInterface != null) {// 不存在最近联系人
            // 标记更新最近联系人
            iIQForLatelyuserInterface.receiveIQForUpLoadLatelyuser(true);
        } else {// 存在最近联系人，则解析结果，存入本地数据库中
            // kdom's getElement returns null for a child that is not an element, such as a text
            // node, which is why the null check below is needed.
            int count = element.getChildCount();

            if ("true".equals(ishaveuser)) {
                ChatRecentDB chatRecentDB = new ChatRecentDB(getApplicationContext());
                for (int i = 0; i < count; i++) {
                    Element userElement = element.getElement(i);
                    if (userElement != null
                            && "user".equals(userElement.getName())) {
                        // 解析结果，保存到本地
                        String msgType = userElement.getAttributeValue("grouptype");
                        String lastContent = LZStringUtil.flattenHTML(userElement.getAttributeValue("lastcontent"));
                        String senderID = userElement.getAttributeValue("lastsenderid");
                        String dialogID = null;
                        // For one-to-one chats, groupid and the current user id go into
                        // GetDialogID. The stored sender is then replaced by the id that
                        // GetReceiveUserIDByDialogID derives back from that dialog id.
                        if (msgType.equals("chat")) {// 单聊，组装出dialogID并取得最近联系人的id
                            dialogID = LZDataManager.GetDialogID(userElement.getAttributeValue("groupid"), this.getCurrentUserID());
                            senderID = LZDataManager.GetReceiveUserIDByDialogID(dialogID, this.getCurrentUserID());
                        } else if (msgType.equals("groupchat")) {// 混合群聊
                            dialogID = userElement.getAttributeValue("groupid");
                            UserModel userModel = userDB.getUserModelByIdOrJid(senderID);
                            if (userModel != null) {
                                senderID = userModel.getUserID();
                            }
                        } else if (msgType.equals("lzpublicgroup")) {// 公众群
                            dialogID = userElement.getAttributeValue("groupid");
                            UserModel userModel = userDB.getUserModelByIdOrJid(senderID);
                            if (userModel != null) {
                                senderID = userModel.getUserID();
                            }
                        }
                        L.d(TAG, "dialogID为: " + dialogID);
                        L.d(TAG, "消息内容为: " + lastContent);
                        // A grouptype that matches none of the three kinds leaves dialogID null,
                        // so that entry is skipped.
                        if (!TextUtils.isEmpty(dialogID)) {

                            // 插入最近联系人到数据库
                            ChatRecentModel chatRecentModel = new ChatRecentModel();
                            ChatRecentModel recentModel = chatRecentDB
                                    .getChatRecentModel(dialogID);
                            if (recentModel != null) {
                                // 消息框消息未读个数
                                chatRecentModel.setBadgeCount(recentModel
                                        .getBadgeCount());
                            }

                            Date lastTime = LZDateUtil.str2Date(userElement.getAttributeValue("lasttime"));

                            chatRecentModel.setDialogID(dialogID);
                            chatRecentModel.setSenderID(senderID);
                            chatRecentModel.setMsgType(msgType);
                            chatRecentModel.setSendTime(lastTime);
                            chatRecentModel.setLastContent(lastContent);
                            chatRecentModel.setIsShow(1);
                            // Type 99 is the marker that LZLatelyuserSend checks when it chooses
                            // which entries to upload.
                            chatRecentModel.setType(99);
                            chatRecentDB.addChatRecentWithModel(chatRecentModel);
                        }
                    }
                }
                // Runs once, after every child has been saved, and only while the message screen
                // is the current activity.
                if (this.getCurrentActivity().equals("messageactivity")
                        && iIQForLatelyuserInterface != null) {
                    // 更新消息列表
                    iIQForLatelyuserInterface
                            .receiveIQForGetLatelyuserList(true);
                }
            }
        }
    }
}
