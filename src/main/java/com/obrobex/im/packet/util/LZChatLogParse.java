/*
 * Handles chat-log IQ packets from the server. parser reads the packet's process type and routes
 * it to one of four handlers: one stores chat-log settings in preferences, two store downloaded
 * one-to-one or group history, one deletes a dialog's history, and one syncs recent history in
 * bulk. Each handler reads the packet's kxml2 document and turns message items other than those
 * with msgtype info into ChatLogModel rows in ChatLogDB. It then reports back through the
 * IIQForChatLogInterface callback. Which callback fires, if any, depends on the current screen
 * name. The handlers rely on parser having set the callback and that screen name in shared fields
 * first.
 */
package com.obrobex.im.packet.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.interfaces.IIQForChatLogAbatract;
import com.obrobex.im.interfaces.IIQForChatLogInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.GZipBase64Util;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The fields below are written by parser and read by the handler it calls, so overlapping calls on
 * one instance would share them.
 */
public class LZChatLogParse extends LZBasePacket {

    private static final String TAG = "LZChatLogParse";

    /**
     * Callback for results. Wherever a result is reported and this is null, it is first replaced
     * by a new IIQForChatLogAbatract, so no report goes through null.
     */
    private IIQForChatLogInterface iIQForChatLogInterface;

    /**
     * Process type of the packet being parsed; parser sets it before dispatch and clears it after
     * the handler returns normally.
     */
    private String processType;

    /**
     * Screen name read from getCurrentActivity when parser starts. The error branch and
     * getDownloadchatlogbytime compare it against fixed names such as chatuserdetailinfoactivity
     * to pick which callback to fire.
     */
    private String currentActivity;

    /**
     * 解析同步聊天记录
     *
     * @param lziq
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    public void parser(LZIQ lziq, IIQForChatLogInterface iIQForChatLogInterface)
            throws XmlPullParserException, IOException {
        // The callback passed in may be null; each handler then substitutes a default instance at
        // the point it reports.
        this.iIQForChatLogInterface = iIQForChatLogInterface;

        // Read once here, before any handler runs.
        currentActivity = getCurrentActivity();

        // Only consulted for the download-chat-log process type, where 1 selects the one-to-one
        // handler and 2 the group handler; any other value does nothing.
        String downloadtype = lziq.getAttribute("downloadtype");

        processType = lziq.getProcesstype();

        // Process types are compared with string resources. A type matching none of the four does
        // nothing beyond clearing processType.
        if (processType.equals(getApplicationContext().getString(
                R.string.iq_lztype_lzchatlog_proce_chatlogsetting))) {
            getChatLogSetting(lziq);
        } else if (processType.equals(getApplicationContext().getString(
                R.string.iq_lztype_lzchatlog_proce_downloadchatlog))) {
            if (downloadtype.equals("1")) {// 单人聊天下载聊天记录
                getChatLogForDownloadChatlogWithUser(lziq);
            } else if (downloadtype.equals("2")) {// 群组聊天下载聊天记录
                getChatLogForDownloadChatlogWithGroup(lziq);
            }
        } else if (processType.equals(getApplicationContext().getString(
                R.string.iq_lztype_lzchatlog_proce_deletechatlog))) {
            getChatLogForDeleteChatLog(lziq);
        } else if (processType.equals(getApplicationContext().getString(
                R.string.iq_lztype_lzchatlog_proce_downloadchatlogbytime))) {
            // A result reply carries history to store; an error reply carries none and stores
            // nothing.
            String type = lziq.getAttribute("type");
            if (type.equals("result")) {
                getDownloadchatlogbytime(lziq);
            } else if (type.equals("error")) {
                // On a server error the three detail screens are still told the download
                // succeeded, so they can move on to the chat log. Any other screen gets no
                // callback.
                if (iIQForChatLogInterface == null) {
                    iIQForChatLogInterface = new IIQForChatLogAbatract();
                }
                if (currentActivity.equals("chatuserdetailinfoactivity")) {
                    iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(true);
                } else if (currentActivity.equals("mixgroupinfoactivity")) {
                    iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(true);
                } else if (currentActivity.equals("publicgroupinfoactivity")) {
                    iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(true);
                }

                L.d(TAG, "同步错误，服务器返回error，此时如果用户执行的是下载聊天记录，就直接进入聊天记录界面");
            }
        }

        // Cleared so the process type of this packet is not left on the instance for the next one.
        processType = null;
    }

    /**
     * 解析聊天记录配置
     *
     * @param lziq
     */
    public void getChatLogSetting(LZIQ lziq) {
        // Reads three flags from item children of the root. If several item elements exist, the
        // last one wins, because each loop pass overwrites all three values, with null where an
        // attribute is absent.
        L.d(TAG, "解析取得聊天记录配置");

        Document document = lziq.getDocument();
        Element root = document.getRootElement();

        String openchatlogfunction = null;
        String isneedupload = null;
        String chatlogautodownload = null;

        for (int i = 0; i < root.getChildCount(); i++) {
            Element itemElement = root.getElement(i);

            if (itemElement != null && itemElement.getName().equals("item")) {
                openchatlogfunction = itemElement
                        .getAttributeValue("openchatlogfunction");

                isneedupload = itemElement.getAttributeValue("isneedupload");

                chatlogautodownload = itemElement
                        .getAttributeValue("chatlogautodownload");
            }
        }

        // Each flag is stored as true only for the exact string true. A missing attribute, no item
        // at all, or another spelling such as TRUE stores false.
        if (openchatlogfunction != null && openchatlogfunction.equals("true")) {
            getSpUtil().setOpenChatlogFunction(true);
        } else {
            getSpUtil().setOpenChatlogFunction(false);
        }

        if (isneedupload != null && isneedupload.equals("true")) {
            getSpUtil().setIsNeedUpload(true);
        } else {
            getSpUtil().setIsNeedUpload(false);
        }

        if (chatlogautodownload != null && chatlogautodownload.equals("true")) {
            getSpUtil().setChatLogAutoDownload(true);
        } else {
            getSpUtil().setChatLogAutoDownload(false);
        }
    }

    /**
     * 解释双人聊天记录
     *
     * @param lziq
     */
    public void getChatLogForDownloadChatlogWithUser(LZIQ lziq) {
        // Each item child of the root is one conversation batch, and its own item children are the
        // messages.
        L.d(TAG, "解析双人聊天记录");

        ChatLogDB chatLogDB = new ChatLogDB(
                getApplicationContext());

        ChatLogModel chatLogModel;

        Document document = lziq.getDocument();
        Element root = document.getRootElement();

        String msgid = null;
        String msgtype = null;
        String senderid = null;
        String groupid = null;
        String grouptype = null;
        String sendtime = null;
        String content = null;

        for (int i = 0; i < root.getChildCount(); i++) {
            Element itemElement = root.getElement(i);

            if (itemElement != null && itemElement.getName().equals("item")) {

                // An item with no children means there is no history. The callback is told the log
                // is empty, and the method returns at once, skipping any later items.
                if (itemElement.getChildCount() <= 0) {

                    boolean chatlogisnull = true;

                    if (iIQForChatLogInterface == null) {
                        iIQForChatLogInterface = new IIQForChatLogAbatract();
                    }

                    iIQForChatLogInterface.receiveIQForDownloadChatLogNull(chatlogisnull);
                    return;
                }

                // Reset per batch, so updateRecentInfo below gets the last message stored for this
                // batch. It is skipped when no child qualified.
                chatLogModel = null;

                for (int j = 0; j < itemElement.getChildCount(); j++) {
                    Element simpleElement = itemElement.getElement(j);

                    // Messages whose msgtype is info are not stored.
                    if (simpleElement != null && simpleElement.getName().equals("item")
                            && !simpleElement.getAttributeValue("msgtype")
                            .equals("info")) {

                        msgid = simpleElement.getAttributeValue("msgid");
                        msgtype = simpleElement.getAttributeValue("msgtype");
                        senderid = simpleElement.getAttributeValue("senderid");
                        groupid = simpleElement.getAttributeValue("groupid");
                        grouptype = simpleElement.getAttributeValue("grouptype");
                        sendtime = simpleElement.getAttributeValue("sendtime");
                        content = simpleElement.getAttributeValue("content");

                        // HTML in the content is flattened to plain text. The content field itself
                        // is stored empty, so only contentText carries the message.
                        String contentText = LZStringUtil.flattenHTML(content);

                        chatLogModel = new ChatLogModel();

                        chatLogModel.setMsgID(msgid);
                        // The msgType field takes the grouptype attribute, not msgtype; every row
                        // is stored as a txt entry with send status 1.
                        chatLogModel.setMsgType(grouptype);
                        chatLogModel.setChatType("txt");
                        chatLogModel.setSendTime(LZDateUtil.str2Date(sendtime));
                        chatLogModel.setSenderID(senderid);
                        chatLogModel.setSendStatus(1);
                        chatLogModel.setDialogID(groupid);
                        chatLogModel.setContent("");
                        chatLogModel.setContentText(contentText);
                        chatLogModel.setLinkUrl("");
                        chatLogModel.setFilePath("");

                        if (msgtype.equals("info")) {

                        } else if (msgtype.equals("message")) {

                        }

                        // Each message is written as soon as it is built, unlike the single
                        // batched write in getDownloadchatlogbytime.
                        chatLogDB.addChatLogModel(chatLogModel);
                    }
                }

                if (chatLogModel != null) {
                    chatLogDB.updateRecentInfo(chatLogModel);
                }

                boolean chatLogResult = true;

                if (iIQForChatLogInterface == null) {
                    iIQForChatLogInterface = new IIQForChatLogAbatract();
                }

                // Success is reported once per batch, and only while the user detail screen is
                // current. This handler reads the screen from preferences, not from
                // currentActivity.
                if (getSpUtil().getCurrentActiviry().equals("chatuserdetailinfoactivity")) {
                    iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(chatLogResult);
                }
            }
        }
    }

    /**
     * 解释群组聊天记录
     *
     * @param lziq
     */
    @SuppressLint("DefaultLocale")
    public void getChatLogForDownloadChatlogWithGroup(LZIQ lziq) {
        // Same batch and message layout as the one-to-one handler. Here the success callback fires
        // once, after all batches.
        L.d(TAG, "解析群组聊天记录");

        ChatLogDB chatLogDB = new ChatLogDB(
                getApplicationContext());

        String linkurl;
        ChatLogModel chatLogModel;

        Document document = lziq.getDocument();
        Element root = document.getRootElement();

        String msgid = null;
        String senderid = null;
        String groupid = null;
        // Starts as an empty string, so if no message is read neither final branch matches and no
        // success callback fires.
        String grouptype = "";
        String sendtime = null;
        String content = null;

        for (int i = 0; i < root.getChildCount(); i++) {
            Element itemElement = root.getElement(i);

            if (itemElement != null && itemElement.getName().equals("item")) {

                // Only a batch tagged chatlog with no children counts as empty. An empty item with
                // another tag is passed over by the inner loop.
                if (itemElement.getAttributeValue("tag").equals("chatlog")
                        && itemElement.getChildCount() <= 0) {

                    boolean chatlogisnull = true;

                    if (iIQForChatLogInterface == null) {
                        iIQForChatLogInterface = new IIQForChatLogAbatract();
                    }

                    iIQForChatLogInterface.receiveIQForDownloadChatLogNull(chatlogisnull);
                    return;
                }

                chatLogModel = null;

                for (int j = 0; j < itemElement.getChildCount(); j++) {
                    Element groupElement = itemElement.getElement(j);

                    if (groupElement != null && groupElement.getName().equals("item")
                            && !groupElement.getAttributeValue("msgtype").equals("info")) {

                        msgid = groupElement.getAttributeValue("msgid");
                        senderid = groupElement.getAttributeValue("senderid");
                        linkurl = groupElement.getAttributeValue("linkurl");
                        groupid = groupElement.getAttributeValue("groupid");
                        grouptype = groupElement.getAttributeValue("grouptype");
                        sendtime = groupElement.getAttributeValue("sendtime");
                        content = groupElement.getAttributeValue("content");

                        // Same field mapping as the one-to-one handler; linkurl is read only for
                        // the file case below.
                        String contentText = LZStringUtil.flattenHTML(content);

                        chatLogModel = new ChatLogModel();

                        chatLogModel.setMsgID(msgid);
                        chatLogModel.setMsgType(grouptype);
                        chatLogModel.setChatType("txt");
                        chatLogModel.setSendTime(LZDateUtil.str2Date(sendtime));
                        chatLogModel.setSenderID(senderid);
                        chatLogModel.setSendStatus(1);
                        chatLogModel.setDialogID(groupid);
                        chatLogModel.setContent("");

                        chatLogModel.setContentText(contentText);
                        chatLogModel.setLinkUrl("");
                        chatLogModel.setFilePath("");

                        // A message whose text is exactly the file-received notice, in Chinese or
                        // English, is replaced by its link URL. The URL is lower-cased only for
                        // the image check, so the stored content and file path keep its original
                        // case.
                        if (contentText.equals("文件接收成功") || contentText.equals("File receive success")) {
                            chatLogModel.setContentText(linkurl);
                            chatLogModel.setContent(linkurl);

                            String fileName = linkurl.toLowerCase();
                            if (FileUtil.checkFileIsImage(fileName)) {
                                chatLogModel.setChatType("image");
                                chatLogModel.setFilePath(linkurl);
                            }
                        }

                        chatLogDB.addChatLogModel(chatLogModel);
                    }
                }

                // Per batch, the recent-dialog entry is updated from the last message stored in
                // that batch.
                if (chatLogModel != null) {
                    chatLogDB.updateRecentInfo(chatLogModel);
                }
            }
        }

        boolean chatLogResult = true;

        if (iIQForChatLogInterface == null) {
            iIQForChatLogInterface = new IIQForChatLogAbatract();
        }

        // grouptype holds the value from the last message read across all batches. groupchat sends
        // success to the mix group screen and lzpublicgroup to the public group screen. Any other
        // pairing of type and screen fires nothing.
        if (grouptype.equals("groupchat")
                && getSpUtil().getCurrentActiviry().equals("mixgroupinfoactivity")) {
            L.d(TAG, "返回讨论组聊天记录下载状态......返回至mixgroupinfoactivity");
            iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(chatLogResult);
        } else if (grouptype.equals("lzpublicgroup")
                && getSpUtil().getCurrentActiviry().equals("publicgroupinfoactivity")) {
            L.d(TAG, "返回群组聊天记录下载状态......返回至publicgroupinfoactivity");
            iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(chatLogResult);
        }
    }

    /**
     * 解释删除聊天记录
     *
     * @param lziq
     */
    public void getChatLogForDeleteChatLog(LZIQ lziq) {
        // The dialog to clear is named by the root element's groupid attribute.
        L.d(TAG, "解析删除聊天记录");

        ChatLogDB chatDB = new ChatLogDB(getApplicationContext());

        boolean deleteChatLogResult = false;

        Document document = lziq.getDocument();
        Element root = document.getRootElement();

        String groupid = root.getAttributeValue("groupid");
        boolean result = chatDB.deleteByDialogID(groupid);

        if (result) {
            deleteChatLogResult = true;
        }

        if (iIQForChatLogInterface == null) {
            iIQForChatLogInterface = new IIQForChatLogAbatract();
        }

        // The callback always fires, carrying the value returned by deleteByDialogID.
        iIQForChatLogInterface.receiveIQForDeleteChatLog(deleteChatLogResult);
    }

    /**
     * 聊天记录自动同步，此时的同步将最近7天的聊天记录
     *
     * @param lziq
     */
    public void getDownloadchatlogbytime(LZIQ lziq) {

        // History arrives either as a JSON array in the root's datalist attribute or as nested
        // item elements. Info messages and any msgid already stored are skipped. The new rows are
        // then written in one call, and the newest message is recorded as the dialog's last
        // download point.
        L.d(TAG, "聊天记录自动同步，同步最近7天的聊天记录....");

        ChatLogDB chatLogDB = new ChatLogDB(
                getApplicationContext());

        String msgid, sendtime, senderid, groupid, grouptype, content, linkurl;

        // Track the newest message seen so far. dialogID simply follows the last model added.
        String dialogID = "";
        String lastDownMsgID = "";
        String lastDownTime = "";

        ArrayList<ChatLogModel> chatLogModelList = new ArrayList<ChatLogModel>();

        Document document = lziq.getDocument();
        Element root = document.getRootElement();

        int rootCount = root.getChildCount();

        String dataformat = root.getAttributeValue("dataformat");
        String jsonStr = root.getAttributeValue("datalist");

        // Resolved up front because the XML branch may report and return from inside its loops.
        if (iIQForChatLogInterface == null) {
            iIQForChatLogInterface = new IIQForChatLogAbatract();
        }

        // JSON is used only when dataformat is exactly json and datalist is non-empty. Otherwise
        // the child elements are read, even if dataformat says json.
        if (dataformat != null && dataformat.equals("json")
                && jsonStr != null && jsonStr.length() > 0) {
            //获得服务器传过来的是否压缩标示
            String compress = root.getAttributeValue("compress");
            // A gzip flag marks a compressed datalist, which GZipBase64Util.decryptGZIP turns back
            // into JSON text before parsing.
            if (compress != null && compress.equals("gzip")) {
                jsonStr = GZipBase64Util.decryptGZIP(jsonStr);
            }

            JSONArray chatLogJsonArray = null;
            // A malformed array is only logged. The method then goes on with an empty list, so
            // nothing is stored, but the final callbacks still fire.
            try {
                chatLogJsonArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                L.d(TAG, "聊天记录自动同步功能，jsonArray转换异常。");
            }
            if (chatLogJsonArray != null) {
                int jsonArrayLength = chatLogJsonArray.length();
                for (int i = 0; i < jsonArrayLength; i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) chatLogJsonArray.get(i);
                        // optString yields an empty string for a missing msgtype, so such entries
                        // are kept as messages.
                        if (jsonObject != null && !jsonObject.optString("msgtype").equals("info")) {
                            msgid = jsonObject.optString("msgid");
                            //检查数据库是否存储了此条聊天记录
                            if (chatLogDB.checkChatLogIsExists(msgid)) {
                                continue;
                            }

                            senderid = jsonObject.optString("senderid");
                            sendtime = jsonObject.optString("sendtime");

                            content = jsonObject.optString("content");

                            linkurl = jsonObject.optString("linkurl");

                            groupid = jsonObject.optString("groupid");
                            grouptype = jsonObject.optString("grouptype");

                            String contentText = LZStringUtil.flattenHTML(content);

                            ChatLogModel chatLogModel = new ChatLogModel();
                            chatLogModel.setDialogID(groupid);
                            chatLogModel.setMsgID(msgid);
                            chatLogModel.setMsgType(grouptype);
                            chatLogModel.setChatType("txt");
                            chatLogModel.setSendTime(LZDateUtil.str2Date(sendtime));
                            // The original send time is set from the same parsed sendtime as the
                            // send time.
                            chatLogModel.setOriginalSendTime(LZDateUtil.str2Date(sendtime));
                            chatLogModel.setSenderID(senderid);
                            chatLogModel.setSendStatus(1);
                            if (TextUtils.isEmpty(contentText)) {
                                chatLogModel.setContentText("");
                            } else {
                                // Non-empty flattened text passes through ChangeIndexToText before
                                // it is stored.
                                contentText = LZImApplication.getInstance().ChangeIndexToText(contentText);
                                chatLogModel.setContentText(contentText);
                            }
                            if (TextUtils.isEmpty(linkurl)) {
                                chatLogModel.setLinkUrl("");
                            } else {
                                chatLogModel.setLinkUrl(linkurl);
                            }
                            chatLogModel.setContent("");
                            chatLogModel.setFilePath("");

                            chatLogModelList.add(chatLogModel);

                            dialogID = chatLogModel.dialogid;

                            // Keeps the latest send time. For messages at 10:00, 09:00 and 11:00,
                            // the first seeds both values, 09:00 is not later and is ignored, and
                            // 11:00 replaces them with its own msgid. A later message whose
                            // sendtime does not parse leaves them unchanged.
                            if (TextUtils.isEmpty(lastDownTime) || TextUtils.isEmpty(lastDownMsgID)) {
                                lastDownTime = sendtime;
                                lastDownMsgID = chatLogModel.msgid;
                            } else {
                                if (chatLogModel.sendtime != null) {
                                    Date preSendTime = LZDateUtil.str2Date(lastDownTime);
                                    if (chatLogModel.sendtime.compareTo(preSendTime) > 0) {
                                        lastDownTime = sendtime;
                                        lastDownMsgID = chatLogModel.msgid;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on any one entry, such as an element that is not an object,
                        // stops the loop. Rows collected before it are still saved below.
                        L.d(TAG, "json解析聊天记录自动同步功能失败");
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < rootCount; i++) {
                Element itemElement = root.getElement(i);
                if (itemElement != null && itemElement.getName().equals("item")) {

                    // Only items tagged chatlog hold messages; any other item is handled in the
                    // else branch.
                    if (itemElement != null && itemElement.getAttributeValue("tag") != null
                            && itemElement.getAttributeValue("tag").equals("chatlog")) {

                        // An empty chatlog item reports an empty log and returns without saving,
                        // but only while a detail screen is current. Elsewhere it is passed over
                        // and parsing goes on.
                        if (itemElement.getChildCount() == 0
                                && (currentActivity.equals("chatuserdetailinfoactivity")
                                || currentActivity.equals("mixgroupinfoactivity")
                                || currentActivity.equals("publicgroupinfoactivity"))) {

                            iIQForChatLogInterface.receiveIQForDownloadChatLogNull(true);
                            return;
                        }

                        for (int j = 0; j < itemElement.getChildCount(); j++) {
                            Element chatLogItemElement = itemElement.getElement(j);
                            // Unlike the outer loop, children here are not checked for the item
                            // name; only info messages are filtered out.
                            if (chatLogItemElement != null && !chatLogItemElement.getAttributeValue("msgtype").equals("info")) {

                                ChatLogModel chatLogModel = new ChatLogModel();

                                msgid = chatLogItemElement.getAttributeValue("msgid");

                                //检查数据库是否存储了此条聊天记录
                                if (chatLogDB.checkChatLogIsExists(msgid)) {
                                    continue;
                                }

                                senderid = chatLogItemElement.getAttributeValue("senderid");
                                sendtime = chatLogItemElement.getAttributeValue("sendtime");

                                content = chatLogItemElement.getAttributeValue("content");

                                linkurl = chatLogItemElement.getAttributeValue("linkurl");

                                groupid = chatLogItemElement.getAttributeValue("groupid");
                                grouptype = chatLogItemElement.getAttributeValue("grouptype");

                                String contentText = LZStringUtil.flattenHTML(content);

                                chatLogModel.setDialogID(groupid);
                                chatLogModel.setMsgID(msgid);
                                chatLogModel.setMsgType(grouptype);
                                chatLogModel.setChatType("txt");
                                chatLogModel.setSendTime(LZDateUtil.str2Date(sendtime));
                                chatLogModel.setOriginalSendTime(LZDateUtil.str2Date(sendtime));
                                chatLogModel.setSenderID(senderid);
                                chatLogModel.setSendStatus(1);
                                if (TextUtils.isEmpty(contentText)) {
                                    chatLogModel.setContentText("");
                                } else {
                                    contentText = LZImApplication.getInstance().ChangeIndexToText(contentText);
                                    chatLogModel.setContentText(contentText);
                                }
                                if (TextUtils.isEmpty(linkurl)) {
                                    chatLogModel.setLinkUrl("");
                                } else {
                                    chatLogModel.setLinkUrl(linkurl);
                                }
                                chatLogModel.setContent("");
                                chatLogModel.setFilePath("");

                                chatLogModelList.add(chatLogModel);

                                dialogID = chatLogModel.dialogid;

                                if (TextUtils.isEmpty(lastDownTime) || TextUtils.isEmpty(lastDownMsgID)) {
                                    lastDownTime = sendtime;
                                    lastDownMsgID = chatLogModel.msgid;
                                } else {
                                    if (chatLogModel.sendtime != null) {
                                        Date preSendTime = LZDateUtil.str2Date(lastDownTime);
                                        if (chatLogModel.sendtime.compareTo(preSendTime) > 0) {
                                            lastDownTime = sendtime;
                                            lastDownMsgID = chatLogModel.msgid;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // An item with any other tag, or none, ends the method. Detail screens are
                        // told the log is empty, and rows collected so far are not saved.
                        if (currentActivity.equals("chatuserdetailinfoactivity")) {
                            iIQForChatLogInterface.receiveIQForDownloadChatLogNull(true);
                        } else if (currentActivity.equals("mixgroupinfoactivity")) {
                            iIQForChatLogInterface.receiveIQForDownloadChatLogNull(true);
                        } else if (currentActivity.equals("publicgroupinfoactivity")) {
                            iIQForChatLogInterface.receiveIQForDownloadChatLogNull(true);
                        }
                        return;
                    }
                }
            }
        }

        // All new rows from either branch are written together here; an empty list still reaches
        // this call.
        chatLogDB.addChatLogModelWithList(chatLogModelList);
        // The last-download point is recorded only when at least one new message was collected,
        // keyed by the dialog of the last one added.
        if (!TextUtils.isEmpty(lastDownTime) && !TextUtils.isEmpty(lastDownMsgID)) {
            ChatRecentModel chatRecentModel = new ChatRecentModel();
            chatRecentModel.dialogid = dialogID;
            chatRecentModel.lastDownTime = lastDownTime;
            chatRecentModel.lastDownMsgID = lastDownMsgID;
            new ChatRecentDB(getApplicationContext()).updateLastDownModel(chatRecentModel);
        }

        // The screen is read again here rather than taken from currentActivity. On the chat log
        // screen no callback fires, and the chat screen receives the new rows themselves. Detail
        // screens are told the sync succeeded.
        if (!"chatlogactivity".equals(getCurrentActivity())) {
            if (currentActivity.equals("chatactivity")) {
                iIQForChatLogInterface.receiveIQForDownloadChatLogByTime(true, chatLogModelList);
            } else if (currentActivity.equals("chatuserdetailinfoactivity")) {
                iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(true);
            } else if (currentActivity.equals("mixgroupinfoactivity")) {
                iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(true);
            } else if (currentActivity.equals("publicgroupinfoactivity")) {
                iIQForChatLogInterface.receiveIQForDownloadChatLogSuccess(true);
            }
        }
    }
}
