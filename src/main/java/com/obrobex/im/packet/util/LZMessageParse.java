/*
 * Parses one incoming LZMessage XML document and sends it to a handler chosen by its message type
 * or by the root "type" attribute. The kinds handled are unread-count updates, send receipts,
 * single chat text, public and mixed group text, file and folder downloads, and task reminders.
 * parser first stores the document root, the current activity name, the current user ID and the
 * only-save flags in instance fields, and every handler reads them from there, so handlers work
 * only during a parser call. Chat and file handlers build a ChatLogModel for each body or item
 * child and store it through ChatLogDB. Unless the only-save path skips it, they report it to the
 * server through ImService.imSmack, and then refreshUIAfterReceiveMessage updates badges, list
 * views, the chat screen, sound and service notifications. Task items are stored through TaskDB
 * and announced through refreshUIAfterReceiveTask.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.common.LZMessage;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.TaskDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IChatActivityInterface;
import com.obrobex.im.interfaces.IMessageInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZStringUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.jivesoftware.smack.XMPPConnection;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers such as getApplicationContext, getCurrentActivity, getCurrentUserID and getSpUtil are
 * called here but not defined in this class, so they come from LZBasePacket or its ancestors.
 */
public class LZMessageParse extends LZBasePacket {
    private static final String TAG = "LZMessageParse";
    /**
     * The message document and its root element are set at the start of parser and set back to
     * null at its end, so any handler that reads root outside a parser call would find it null.
     */
    private Document document;
    private Element root;
    /**
     * Taken from LZMessage.getLZMessageType; it selects the handler for every kind except chat and
     * groupchat, which are chosen by the root "type" attribute.
     */
    private String lzMessageType;
    /**
     * Compared against fixed names such as "chatactivity" or "messageactivity" to decide which
     * screen callbacks, badge updates and sounds apply.
     */
    private String currentActivity;
    /**
     * Compared with sender IDs to tell the user's own messages from other people's, which decides
     * between adding to a badge and clearing it.
     */
    private String currentUserID;
    /**
     * Holds the model most recently built by a chat or file handler; each body or item child
     * replaces it with a new instance.
     */
    private ChatLogModel chatLogModel;
    public IChatActivityInterface ichatActivityInterface;
    private IMessageInterface iMessageInterface;
    /**
     * Set only when the root has onlysave="true". It stops the text handlers from reporting the
     * message to the server and is passed on to the service's in-app notification calls.
     */
    private boolean isOnlySave = false;
    /**
     * Set together with isOnlySave; when true, the notification sound is skipped for both messages
     * and tasks.
     */
    private boolean isOnlySaveNeedMsgNotify = false;
    /**
     * True when an only-save message's sender resolves to the current user. It then picks the
     * recipient as the conversation partner and suppresses banners and service notifications for
     * the echoed message.
     */
    private boolean isOnlySaveFromSelf = false;

    public ImService mService;

    /**
     * The order matters: fields are filled before the dispatch because every handler reads them,
     * and the message-type checks come first, so an "updatemsgstate" or "returnmsg" message never
     * reaches the chat branches even if its root type is "chat". The chat, file, public group and
     * mixed group branches first check the message ID against stored chat logs, so a repeated ID
     * is dropped and LZDataManager.msgCount only grows for new messages. Task reminders have no
     * such check and always add one to msgCount.
     */
    public void parser(IChatActivityInterface ichatActivityInterface,
                                    IMessageInterface iMessageInterface, LZMessage lzMessage,
                                    ImService aMyService, XMPPConnection connection) throws XmlPullParserException, IOException {
        // Evicts all entries of the shared chat text cache while holding that cache object's
        // monitor, so other code that synchronizes on it does not run alongside the eviction.
        synchronized (LZImApplication.chatTextCharSequenceCache) {
            LZImApplication.chatTextCharSequenceCache.evictAll();
        }
        // Logs the whole message XML before any parsing.
        L.d(TAG, lzMessage.toXML());
        Context context = getApplicationContext();
        this.ichatActivityInterface = ichatActivityInterface;
        this.iMessageInterface = iMessageInterface;
        currentActivity = getCurrentActivity();
        currentUserID = getCurrentUserID();

        document = lzMessage.getDocument();
        root = document.getRootElement();
        mService = aMyService;
        // Only the chat and groupchat branches use the root "type" attribute; the other branches
        // use the LZMessage type.
        String type = root.getAttributeValue("type");
        String onlysave = root.getAttributeValue("onlysave");
        // Comparing with "true".equals also handles a missing attribute, and any value other than
        // "true" leaves the three flags unchanged.
        if ("true".equals(onlysave)) {
            isOnlySave = true;
            isOnlySaveNeedMsgNotify = true;
            String from = root.getAttributeValue("from");
            // The sender is looked up by user ID or JID. If it is unknown or has an empty user ID,
            // isOnlySaveFromSelf is not touched.
            UserModel userModel = new UserDB(context).getUserModelByIdOrJid(from);
            if (userModel != null && !TextUtils.isEmpty(userModel.getUserID())) {
                isOnlySaveFromSelf = userModel.getUserID().equals(currentUserID);
            }
        }

        // Set for every incoming message, including receipts and messages that are later dropped
        // as duplicates.
        LZDataManager.isNeedRefreshMsgListView = true;
        lzMessageType = lzMessage.getLZMessageType();
        if ("updatemsgstate".equals(lzMessageType)) {//接口来消息
            processUpdateMsgState(context);
        } else if ("returnmsg".equals(lzMessageType)) {//消息回执
            getReturnMsg(context, lzMessage);
        } else if ("chat".equals(LZStringUtil.safe2String(type))) {//收到单聊消息
            String msgID = root.getAttributeValue("id");
            if (!new ChatLogDB(context).checkChatLogIsExists(msgID)) {
                getSingleChatMsg(context, lzMessage, connection);
                LZDataManager.msgCount += 1;
            }
        } else if ("lzfile".equals(lzMessageType) &&
                "downloadfile".equals(lzMessage.getAttribute("expandtype")) ||
                ("lzfolder".equals(lzMessageType) &&
                        "downloadfolder".equals(lzMessage.getAttribute("expandtype")))) {//文件及文件夹消息
            String msgID = root.getAttributeValue("id");
            if (!new ChatLogDB(context).checkChatLogIsExists(msgID)) {
                getSingleFileMsg(context, lzMessage, connection);
                LZDataManager.msgCount += 1;
            }
        } else if ("lzpublicgroup".equals(lzMessageType)) {//收到公共群聊消息
            String msgID = root.getAttributeValue("id");
            String dialogID = root.getAttributeValue("to");
            // A public group message is stored only when it is new and the current user is a
            // member of the group named by "to". Otherwise it is dropped without changing
            // msgCount.
            if (!new ChatLogDB(context).checkChatLogIsExists(msgID) && new PublicGroupFriendDB(context).checkUserIsInGroup(dialogID, currentUserID)) {
                getPublicGroupMsg(context, lzMessage, connection);
                LZDataManager.msgCount += 1;
            }
        } else if ("groupchat".equals(LZStringUtil.safe2String(type))) {//收到多人群聊消息
            String msgID = root.getAttributeValue("id");
            if (!new ChatLogDB(context).checkChatLogIsExists(msgID)) {
                getMixGroupMsg(context, lzMessage, connection);
                LZDataManager.msgCount += 1;
            }
        } else if ("lztask".equals(lzMessageType)) {//收到新任务消息
            // No duplicate check is made here; deletes and duplicates are dealt with inside
            // getNewTaskRemind.
            getNewTaskRemind(context, lzMessage);
            LZDataManager.msgCount += 1;
        }
        // Clears the per-message fields so the next parser call starts from the new document.
        document = null;
        root = null;
        lzMessageType = null;
    }

    /**
     * 处理接口消息 - 收到未读消息数量
     */

    private void processUpdateMsgState(Context context) {
        // Each "body" child holds one dialog ID as text. For each one, the unread count is
        // computed from stored logs newer than updatetime, the badge is set to that count if a
        // recent-conversation row exists, the list view refresh is scheduled, and the notification
        // is cancelled when the app is in the background. An exception stops the remaining bodies
        // and is only logged.
        L.d(TAG, "收到updatemsgstate");
        String msgID = root.getAttributeValue("id");
        String sendTime = root.getAttributeValue("sendtime");
        String updateTime = root.getAttributeValue("updatetime");
        Element childRoot = null;
        String dialogID = null;
        ChatRecentModel chatRecentModel;
        ChatRecentDB chatRecentDB = new ChatRecentDB(context);
        ChatLogDB chatLogDB = new ChatLogDB(context);
        try {
            for (int i = 0; i < root.getChildCount(); i++) {
                childRoot = root.getElement(i);
                if ((childRoot != null) && "body".equals(childRoot.getName())) {
                    dialogID = childRoot.getText();
                    // The count is computed even when no recent-conversation row exists; in that
                    // case it is simply not written.
                    int newunreadcount = chatLogDB.getUnReadChatLogCountWithDialogID(dialogID, updateTime);
                    chatRecentModel = chatRecentDB.getChatRecentModel(dialogID);
                    if ((chatRecentModel != null)) {
                        chatRecentDB.updateBadgeCountToTargetCountWithDialogID(dialogID, newunreadcount);
                    }
                    receiveMsgToRefreshView(dialogID);
                    // The notification is cancelled only while the app is in the background, and
                    // only when a service is attached.
                    if (mService != null && mService.isApplicationBroughtToBackground(context)) {//在后台
                        mService.cancelNotification();
                    }
                }
            }
        } catch (Exception e) {
            L.d(TAG, "更新未读消息数量产生异常 " + e.getMessage());
        } finally {
            msgID = null;
            sendTime = null;
            dialogID = null;
        }
    }


    /**
     * 处理接口消息 -消息回执
     */
    private void getReturnMsg(Context context, LZMessage lzMessage) {
        // Each "item" child carries a message ID and a result. Only "success" changes anything:
        // after a 100 ms pause the stored send state becomes 1, and the re-read model is passed to
        // the chat screen callback. Any exception in those steps is logged and the loop moves on
        // to the next item.
        ChatLogDB chatLogDB = new ChatLogDB(context);
        for (int i = 0; i < root.getChildCount(); i++) {
            Element childRoot = root.getElement(i);
            if (childRoot.getName().equals("item")) {
                String msgid = childRoot.getAttributeValue("msgid");
                String result = childRoot.getAttributeValue("result");
                ChatLogModel chatLogModel = chatLogDB.getChatLogModel(msgid);
                if (chatLogModel != null
                        && !chatLogModel.senderid.equals(currentUserID)) {//不是当前用户发送的消息，不作处理
                    // Only this item is skipped once its stored message has a different sender,
                    // and later items in the same receipt are still handled. An item whose
                    // message is not stored at all still goes on to the result check.
                    continue;
                }
                if (result.equals("success")) {
                    try {
                        // The pause runs on the parsing thread, so a receipt with n successful
                        // items blocks it for about n × 100 ms.
                        Thread.sleep(100);
                        chatLogDB.updataSendState(msgid, 1);
                        // The model is read again after the update, so the callback gets the
                        // stored state 1 and not a copy from before the update.
                        ichatActivityInterface.receiveSendStateForChatMessage(chatLogDB.getChatLogModel(msgid));
                    } catch (Exception e) {
                        L.d(TAG, "收到消息回执，更新失败");
                    }
                }
            }
        }
    }

    /**
     * 处理单聊消息
     */
    private void getSingleChatMsg(Context context, LZMessage lzMessage, XMPPConnection connection) {
        // The dialog ID pairs the current user with the other party. For an echoed own message the
        // other party is the recipient in "to"; otherwise it is the sender in "from". If the
        // sender is not found, the method returns and stores nothing.
        UserDB userDB = new UserDB(context);
        ChatLogDB chatLogDB = new ChatLogDB(context);
        String msgID = root.getAttributeValue("id");
        String from = root.getAttributeValue("from");
        String originalSendTime = root.getAttributeValue("sendtime");
        // For sendtime, the original timestamp is kept separately, while the displayed time may be
        // replaced by the current time, as decided in getResetSendTime.
        String sendTime = getResetSendTime(originalSendTime, lzMessage);
        String to = root.getAttributeValue("to");
        UserModel fromUserModel = userDB.getUserModelByIdOrJid(from);
        UserModel toUserModel = userDB.getUserModelByIdOrJid(to);
        String dialogID;
        if (isOnlySaveFromSelf) {
            dialogID = LZDataManager.GetDialogID(toUserModel.getUserID(), currentUserID);
        } else {
            if (fromUserModel == null) {
                return;
            }
            dialogID = LZDataManager.GetDialogID(fromUserModel.getUserID(), currentUserID);
        }
        Element childRoot = null;
        int jCount = root.getChildCount();
        // Every "body" child produces its own stored log and UI update, all with the same message
        // ID; children with other names are ignored.
        for (int j = 0; j < jCount; j++) {
            childRoot = root.getElement(j);
            if (childRoot != null) {
                if (childRoot.getName().equals("body")) {
                    String content = childRoot.getText();
                    // Only the flattened text is kept in contenttext, and content is left empty.
                    String contentText = LZStringUtil.flattenHTML(content);
                    chatLogModel = new ChatLogModel();
                    chatLogModel.msgid = msgID;
                    chatLogModel.msgtype = "chat";
                    chatLogModel.chattype = "txt";
                    if (isOnlySaveFromSelf) {
                        chatLogModel.senderid = currentUserID;
                        // For an echoed own message, the sender name comes from the current user's
                        // own record and not from the "from" attribute.
                        chatLogModel.sender = userDB.getUserModel(currentUserID).getShowUserName();
                    } else {
                        chatLogModel.senderid = fromUserModel.getUserID();
                        chatLogModel.sender = fromUserModel.getShowUserName();
                    }
                    chatLogModel.sendtime = LZDateUtil.str2Date(sendTime);
                    chatLogModel.originalSendTime = LZDateUtil.str2Date(originalSendTime);
                    chatLogModel.content = "";
                    chatLogModel.contenttext = contentText;
                    chatLogModel.linkurl = "";
                    chatLogModel.filepath = "";
                    // Received text is stored with send status 1, while file messages use -1.
                    chatLogModel.sendstatus = 1;
                    chatLogModel.dialogid = dialogID;
                    chatLogModel.index = LZDataManager.getChatlogMaxIndex();
                    chatLogDB.addChatLogWithModel(chatLogModel);

                    // When only saving, the server is not told about the stored log, but the UI
                    // refresh below still runs.
                    if (!isOnlySave) {
                        String latelycontent = chatLogModel.contenttext;
                        HashMap<String, Object> requestMap = new HashMap<String, Object>();
                        // The request map marks this as a received, non-file chat log and sends
                        // the flattened text as the latest content of the conversation.
                        requestMap.put("saverecvchatlog", true);
                        requestMap.put("isfile", false);
                        requestMap.put("latelycontent", latelycontent);
                        ImService.imSmack.sendLZMessageToXmppServer(null, chatLogModel, requestMap);
                    }
                    refreshUIAfterReceiveMessage(context, chatLogModel);
                }
            }
        }
        userDB = null;
        chatLogDB = null;
        if (fromUserModel != null) {
            fromUserModel = null;
        }
        if (toUserModel != null) {
            toUserModel = null;
        }
    }

    /**
     * 接收公共群聊消息
     */
    private void getPublicGroupMsg(Context context, LZMessage lzMessage, XMPPConnection connection) {
        // The dialog ID is the group ID from "to", and the sender always comes from "from"; there
        // is no own-echo branch here as in single chat.
        ChatLogDB chatLogDB = new ChatLogDB(context);
        String msgID = root.getAttributeValue("id");
        String originalSendTime = root.getAttributeValue("sendtime");
        String sendTime = getResetSendTime(originalSendTime, lzMessage);
        String dialogID = root.getAttributeValue("to");
        String from = root.getAttributeValue("from");
        String title = root.getAttributeValue("title");
        UserDB userDB = new UserDB(context);
        UserModel userModel = userDB.getUserModelByIdOrJid(from);
        Element childRoot = null;
        int jCount = root.getChildCount();
        for (int j = 0; j < jCount; j++) {
            childRoot = root.getElement(j);
            if (childRoot != null) {
                if (childRoot.getName().equals("body")) {
                    String content = childRoot.getText();
                    String contentText = LZStringUtil.flattenHTML(content);
                    chatLogModel = new ChatLogModel();
                    chatLogModel.msgid = msgID;
                    chatLogModel.msgtype = "lzpublicgroup";
                    chatLogModel.chattype = "txt";
                    chatLogModel.senderid = userModel.getUserID();
                    chatLogModel.sender = userModel.getShowUserName();
                    chatLogModel.originalSendTime = LZDateUtil.str2Date(originalSendTime);
                    chatLogModel.sendtime = LZDateUtil.str2Date(sendTime);
                    chatLogModel.content = "";
                    // A non-empty title is stored on the model and also prefixed to the text. For
                    // example, title "Notice" and body "Hi" give contenttext "Notice\nHi".
                    // refreshUIAfterReceiveMessage later shows the title alone in the in-app
                    // banner.
                    if (!TextUtils.isEmpty(title)) {
                        chatLogModel.title = title;
                        chatLogModel.contenttext = new StringBuilder(title).append("\n").append(contentText).toString();
                    } else {
                        chatLogModel.contenttext = contentText;
                    }
                    chatLogModel.linkurl = "";
                    chatLogModel.filepath = "";
                    chatLogModel.sendstatus = 1;
                    chatLogModel.dialogid = dialogID;
                    chatLogModel.index = LZDataManager.getChatlogMaxIndex();
                    chatLogDB.addChatLogWithModel(chatLogModel);
                    if (!isOnlySave) {
                        String latelycontent = chatLogModel.contenttext;
                        HashMap<String, Object> requestMap = new HashMap<String, Object>();
                        requestMap.put("saverecvchatlog", true);
                        requestMap.put("isfile", false);
                        requestMap.put("latelycontent", latelycontent);
                        ImService.imSmack.sendLZMessageToXmppServer(null, chatLogModel, requestMap);
                    }
                    refreshUIAfterReceiveMessage(context, chatLogModel);
                }
            }
        }
    }

    /**
     * 接收多人群聊消息
     */
    private void getMixGroupMsg(Context context, LZMessage lzMessage, XMPPConnection connection) {
        // Same flow as public group text but without a title, with message type "groupchat", and
        // with values written through setters instead of fields.
        ChatLogDB chatLogDB = new ChatLogDB(context);
        String msgID = root.getAttributeValue("id");
        String originalSendTime = root.getAttributeValue("sendtime");
        String sendTime = getResetSendTime(originalSendTime, lzMessage);
        String dialogID = root.getAttributeValue("to");
        String from = root.getAttributeValue("from");
        UserDB userDB = new UserDB(context);
        UserModel userModel = userDB.getUserModelByIdOrJid(from);
        Element childRoot = null;
        int jCount = root.getChildCount();
        for (int j = 0; j < jCount; j++) {
            childRoot = root.getElement(j);
            if (childRoot != null) {
                if (childRoot.getName().equals("body")) {
                    String content = childRoot.getText();
                    String contentText = LZStringUtil.flattenHTML(content);
                    chatLogModel = new ChatLogModel();
                    chatLogModel.setMsgID(msgID);
                    chatLogModel.setMsgType("groupchat");
                    chatLogModel.setChatType("txt");
                    chatLogModel.setSenderID(userModel.getUserID());
                    chatLogModel.setMsgSender(userModel.getShowUserName());
                    chatLogModel.setOriginalSendTime(LZDateUtil.str2Date(originalSendTime));
                    chatLogModel.setSendTime(LZDateUtil.str2Date(sendTime));
                    chatLogModel.setContent("");
                    chatLogModel.setContentText(contentText);
                    chatLogModel.setLinkUrl("");
                    chatLogModel.setFilePath("");
                    chatLogModel.setSendStatus(1);
                    chatLogModel.setDialogID(dialogID);
                    chatLogModel.setIndex(LZDataManager.getChatlogMaxIndex());
                    chatLogDB.addChatLogWithModel(chatLogModel);
                    if (!isOnlySave) {
                        String latelycontent = chatLogModel.getContentText();
                        HashMap<String, Object> requestMap = new HashMap<String, Object>();
                        requestMap.put("saverecvchatlog", true);
                        requestMap.put("isfile", false);
                        requestMap.put("latelycontent", latelycontent);
                        ImService.imSmack.sendLZMessageToXmppServer(null, chatLogModel, requestMap);
                    }
                    refreshUIAfterReceiveMessage(context, chatLogModel);
                }
            }
        }
    }

    /**
     * 接收单聊后台发送过来的文件，图片消息
     */
    private void getSingleFileMsg(Context context, LZMessage lzMessage, XMPPConnection connection) {
        // Handles "item" children of a file or folder download. An unknown sender stops the method
        // before anything is stored. Unlike the text handlers, this one always reports to the
        // server, even on the only-save path.
        ChatLogDB chatLogDB = new ChatLogDB(context);
        String msgID = root.getAttributeValue("id");
        String from = root.getAttributeValue("from");
        String originalSendTime = root.getAttributeValue("sendtime");
        String sendTime = getResetSendTime(originalSendTime, lzMessage);
        UserDB userDB = new UserDB(context);
        UserModel userModel = userDB.getUserModelByIdOrJid(from);
        if (userModel == null) {
            return;
        }
        Element childRoot = null;
        int jCount = root.getChildCount();
        for (int j = 0; j < jCount; j++) {
            childRoot = root.getElement(j);
            if (childRoot != null) {
                if (childRoot.getName().equals("item")) {
                    chatLogModel = new ChatLogModel();
                    chatLogModel.setMsgID(msgID);
                    String isCutScreen = childRoot.getAttributeValue("iscutscreen");
                    // An item marked iscutscreen="true" is stored as an image and any other item
                    // as a file; the folder check that follows overrides both.
                    if (!TextUtils.isEmpty(isCutScreen) && isCutScreen.equals("true")) {
                        chatLogModel.setChatType("image");
                    } else {
                        chatLogModel.setChatType("file");
                    }
                    if ("lzfolder".equals(lzMessage.getLZMessageType()) && "downloadfolder".equals(lzMessage.getAttribute("expandtype"))) {
                        chatLogModel.setChatType("folder");
                    }
                    if (userModel != null && userModel.getUserID() != null) {
                        chatLogModel.setSenderID(userModel.getUserID());
                    }
                    chatLogModel.setMsgSender(userModel.getShowUserName());
                    chatLogModel.setOriginalSendTime(LZDateUtil.str2Date(originalSendTime));
                    chatLogModel.setSendTime(LZDateUtil.str2Date(sendTime));
                    // For files, content holds the file size, contenttext holds the trimmed file
                    // name and linkurl holds the server file path; the local file path starts
                    // empty.
                    chatLogModel.setContent(childRoot.getAttributeValue("filesize"));
                    String fileName = childRoot.getAttributeValue("filename").trim();
                    chatLogModel.setContentText(fileName);
                    chatLogModel.setLinkUrl(childRoot.getAttributeValue("filepath"));
                    chatLogModel.setFilePath("");
                    // Stored with send status -1, unlike the status 1 of received text.
                    chatLogModel.setSendStatus(-1);
                    // The conversation comes from the item's groupid attribute, not from the
                    // sender.
                    String dialogID = childRoot.getAttributeValue("groupid");
                    chatLogModel.setDialogID(dialogID);
                    chatLogModel.setIndex(LZDataManager.getChatlogMaxIndex());
                    // The message type is copied only for "chat", "lzpublicgroup" or "groupchat";
                    // any other grouptype leaves it unset on the model.
                    String groupType = childRoot.getAttributeValue("grouptype");
                    if (groupType.equals("chat")) {
                        chatLogModel.setMsgType("chat");
                    } else if (groupType.equals("lzpublicgroup")) {
                        chatLogModel.setMsgType("lzpublicgroup");
                    } else if (groupType.equals("groupchat")) {
                        chatLogModel.setMsgType("groupchat");
                    }
                    chatLogDB.addChatLogWithModel(chatLogModel);

                    HashMap<String, Object> requestMap = new HashMap<String, Object>();
                    String latelycontent;
                    String imageType = new StringBuilder("[").append(context.getString(R.string.public_image)).append("]").toString();
                    String fileType = new StringBuilder("[").append(context.getString(R.string.public_file)).append("]").toString();
                    // The latest-content text is a bracketed localized label followed by the file
                    // name. With a label L and file a.txt it is "[L]a.txt", and a folder download
                    // replaces it with the folder label.
                    if (!TextUtils.isEmpty(isCutScreen) && isCutScreen.equals("true")) {
                        latelycontent = new StringBuilder(imageType).append(fileName).toString();
                    } else {
                        latelycontent = new StringBuilder(fileType).append(fileName).toString();
                    }
                    if (lzMessage.getLZMessageType().equals("lzfolder") && lzMessage.getAttribute("expandtype").equals("downloadfolder")) {
                        latelycontent = new StringBuilder("[").append(context.getString(R.string.public_folder)).append("]").append(fileName).toString();
                    }
                    requestMap.put("saverecvchatlog", true);
                    requestMap.put("latelycontent", latelycontent);
                    requestMap.put("isfile", true);
                    ImService.imSmack.sendLZMessageToXmppServer(null, chatLogModel, requestMap);
                    refreshUIAfterReceiveMessage(context, chatLogModel);
                }
            }
        }
    }

    /**
     * 接收到消息后UI处理
     */

    private void refreshUIAfterReceiveMessage(Context context, ChatLogModel chatlogmodel) {
        // Updates the UI in three cases: the chat screen showing this dialog, the chat screen
        // showing another dialog, or any other screen. Then it notifies the service unless the
        // message is an echoed own message. A failure at any step, such as a null currentActivity,
        // is logged and skips the remaining steps.
        ChatLogDB chatLogDB = new ChatLogDB(context);
        ChatRecentDB chatRecentDB = new ChatRecentDB(context);
        PublicGroupDB publicGroupDB = new PublicGroupDB(context);
        String dialogID = chatlogmodel.dialogid;
        String senderID = chatlogmodel.senderid;
        String contentText = chatlogmodel.contenttext;
        String msgSender = chatlogmodel.sender;
        // Records the dialog of the latest received message globally before any UI branch runs.
        LZDataManager.currentDialogID = dialogID;
        String chattype = chatlogmodel.chattype;
        try {
            if (currentActivity.equals("chatactivity")) {
                // The dialog currently open in the chat screen is read from getSpUtil().
                String currentDialogID = getSpUtil().getCurrentChatDailogID();//当前正处于该会话的聊天界面
                if (currentDialogID.equals(dialogID)) {
                    if (!senderID.equals(currentUserID)) {
                        chatRecentDB.updateBadgeCountAdd1ByDialogID(dialogID);
                    }
                    // While the dialog is open, a received image gets send state 0 in both the
                    // database and the model before it is handed to the chat screen.
                    if (chattype.equals("image")) {
                        chatLogDB.updataSendState(chatlogmodel.getMsgID(), 0);
                        chatlogmodel.setSendStatus(0);
                    }
                    // The message is passed to the open chat screen unless it is an only-save echo
                    // whose sender is not the current user.
                    if (!isOnlySaveFromSelf || senderID.equals(currentUserID)) {
                        ichatActivityInterface.receiveNewSingeleChatMessage(chatlogmodel);
                    }
                } else {
                    // In the chat screen but on another dialog, the badge grows for other people's
                    // messages and is cleared for the user's own.
                    if (!currentUserID.equals(senderID)) {//不在该会话的聊天界面时，收到他人消息要更新角标，接收自己发的消息不用更新角标
                        chatRecentDB.updateBadgeCountAdd1ByDialogID(dialogID);
                    } else {
                        chatRecentDB.updateBadgeCountTo0ByDialogID(dialogID);
                    }
                    if (!isOnlySaveFromSelf) {
                        String msgType = chatlogmodel.getMsgType();
                        //应用在前台
                        if (mService != null && !mService.isApplicationBroughtToBackground(context)) {
                            if (msgType.equals("chat")) {
                                ichatActivityInterface.receiveMsgToChatUI(msgType, senderID, null, msgSender, contentText);
                            } else if (msgType.equals("groupchat") || msgType.equals("lzpublicgroup")) {
                                String publicGroupName = publicGroupDB.getPublicGroupNameWithDialogID(dialogID);
                                if (!TextUtils.isEmpty(chatlogmodel.title)) {
                                    ichatActivityInterface.receiveMsgToChatUI(msgType, dialogID, publicGroupName, msgSender, chatlogmodel.title);
                                } else {
                                    ichatActivityInterface.receiveMsgToChatUI(msgType, dialogID, publicGroupName, msgSender, contentText);
                                }
                            }
                        }
                    }
                }
            } else {//不在聊天界面，处理会话标签
                // Outside the chat screen, the badge rule is the same as for the other-dialog
                // case, followed by a delayed list refresh and a sound unless the message came
                // through the only-save path.
                if (!currentUserID.equals(senderID)) {
                    synchronized (chatRecentDB) {
                        chatRecentDB.updateBadgeCountAdd1ByDialogID(dialogID);
                    }
                } else {
                    chatRecentDB.updateBadgeCountTo0ByDialogID(dialogID);
                }
                //更新服务列表和消息列表
                receiveMsgToRefreshView(dialogID);
                if (!isOnlySaveNeedMsgNotify) {
                    useTheSound(dialogID);
                }
            }
            if (!isOnlySaveFromSelf) {
                mService.receiveNewMessageInApp(chatlogmodel, isOnlySave);
            }
        } catch (Exception e) {
            L.d(TAG, "接收到消息执行回调更新发生异常 " + e.getMessage());
        }
    }

    /**
     * 刷新
     */
    private void receiveMsgToRefreshView(final String dialogID) {
        //尚未处于聊天界面，接收到消息，更新消息标签
        if (iMessageInterface != null &&
                (currentActivity.equals("messageactivity") || currentActivity.equals("mainactivity") ||
                        currentActivity.equals("contactactivity") || currentActivity.equals("oaactivity") ||
                        currentActivity.equals("setactivity")) &&
                ImService.getLZIMServiceHandler() != null) {
            if (LZDataManager.receiveMsgDialogID.equals(dialogID)) {
                LZDataManager.receiveMsgDelayMillis = 1000;
                LZDataManager.receiveMsgCount += 1;
                L.d(TAG, "dialogID与记录的会话ID相同，更新会话次数");
            } else {
                LZDataManager.receiveMsgDelayMillis = 500;
                LZDataManager.receiveMsgCount = 0;
                L.d(TAG, "dialogID与记录的会话ID不同，将会话次数复位");
            }
            LZDataManager.receiveMsgDialogID = dialogID;
            // The seconds in this log use integer division, so 500 ms prints as 0 and 1000 ms as
            // 1.
            L.d(TAG, "尚未处于聊天界面，接收到新消息，" + LZDataManager.receiveMsgDelayMillis / 1000 + "秒后更新消息标签......");
            // Scheduling happens while holding the ImService class lock.
            synchronized (ImService.class) {
                ImService.getLZIMServiceHandler().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // When it runs, the task sets the delay back to 500 ms, reloads the
                        // current user's recent list, and clears the recorded dialog ID, so the
                        // next message starts a new sequence.
                        LZDataManager.receiveMsgDelayMillis = 500;
                        iMessageInterface.receiveMessageToRefresh(dialogID, true
                                , new ChatRecentDB(getApplicationContext()).getChatRecentListWithUserID(currentUserID, null));
                        LZDataManager.receiveMsgDialogID = "";
                    }
                }, LZDataManager.receiveMsgDelayMillis);
            }
        }
    }

    /**
     * Chooses the displayed send time. A message without a non-empty isoffline attribute always
     * uses the current time. An offline message uses the current time when getDiffSeconds between
     * now and its original time is under 120, and otherwise keeps its original string. For
     * example, a difference of 30 gives the current time and a difference of 600 keeps the
     * original.
     */
    private String getResetSendTime(String originaSendTime, LZMessage lzMessage) {
        String sendTime = originaSendTime;
        String isoffline = root.getAttributeValue("isoffline");
        if (TextUtils.isEmpty(isoffline)) {//非离线消息，取当前时间
            sendTime = LZDateUtil.date2Str((LZDataManager.GetCurrentDateTime()));
        } else {
            boolean isOver = LZDateUtil.getDiffSeconds(LZDataManager.GetCurrentDateTime(),
                    LZDateUtil.str2Date(originaSendTime)) < 2 * 60;//原始发送时间和当前时间差值是否小于两分钟
            if (isOver) {//差值小于两分钟  取当前时间
                sendTime = LZDateUtil.date2Str((LZDataManager.GetCurrentDateTime()));
            }
        }
        return sendTime;
    }

    /**
     * 处理新任务提醒
     */
    private void getNewTaskRemind(final Context context, LZMessage lzMessage) {
        // Each "item" child becomes a TaskModel. Items whose content is "deletetask" delete the
        // stored task with that id, and all others are collected and stored in one batch. tasktype
        // and content end up holding the values of the last item, and isExistsData holds the
        // result of the last delete.
        TaskDB taskDB = new TaskDB(context);
        LinkedList<TaskModel> taskModelList = new LinkedList<>();
        String tasktype = "", content = "";
        TaskModel newestTaskModel = null;
        boolean isExistsData = true;//默认会话列表中存在会话记录或者是删除任务之后状态是正确的
        for (int i = 0; i < root.getChildCount(); i++) {
            Element childRoot = root.getElement(i);
            if (childRoot.getName().equals("item")) {
                String tkid = childRoot.getAttributeValue("id");
                String taskid = childRoot.getAttributeValue("taskid");
                String recvuserid = childRoot.getAttributeValue("recvuserid");
                String msgid = childRoot.getAttributeValue("msgid");
                Date senddatetime = LZDateUtil.str2Date(childRoot.getAttributeValue("senddatetime"));
                content = childRoot.getAttributeValue("content");
                String title = childRoot.getAttributeValue("title");
                String url = childRoot.getAttributeValue("url");
                // Only a readed value of "1" marks the task as read; any other value counts as
                // unread.
                boolean readed = childRoot.getAttributeValue("readed").equals("1") ? true : false;
                String senderid = childRoot.getAttributeValue("senderid");
                tasktype = childRoot.getAttributeValue("tasktype");
                // An empty sender ID is replaced by a fixed sender ID.
                if (TextUtils.isEmpty(senderid)) {
                    senderid = "SU000000000001";
                }
                newestTaskModel = new TaskModel();
                newestTaskModel.setTKID(tkid);
                newestTaskModel.setTaskID(taskid);
                newestTaskModel.setMsgID(msgid);
                newestTaskModel.setRecvUserID(recvuserid);
                newestTaskModel.setSenderID(senderid);
                newestTaskModel.setSendDateTime(senddatetime);
                newestTaskModel.setTitle(title);
                newestTaskModel.setContent(content);
                newestTaskModel.setUrl(url);
                newestTaskModel.setReaded(readed);
                // A non-numeric tasktype makes parseInt throw NumberFormatException, which leaves
                // this method and parser.
                newestTaskModel.setType(Integer.parseInt(tasktype));

                if (content.equals("deletetask")) {//删除任务
                    isExistsData = taskDB.deleteTask(tkid);
                } else {
                    taskModelList.add(newestTaskModel);
                }
            }
        }
        // Runs even when no task was collected, in which case an empty list is passed.
        taskDB.addTaskWithList(taskModelList);
        // tasktype holds the value of the last item, and the badge is updated when any task was
        // queued. The badge becomes new tasks plus the existing badge; for example, 3 queued
        // tasks and a badge of 2 give 5.
        if (!TextUtils.isEmpty(tasktype) && taskModelList.size() > 0) {
            ChatRecentDB chatRecentDB = new ChatRecentDB(context);
            int badgecount = chatRecentDB.getTaskBadgeCount(tasktype);
            taskDB.updateChatRecentInfo(Integer.parseInt(tasktype), taskModelList.size() + badgecount);
        }
        if (!isExistsData) {
            //同步服务器会话列表
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("pageindex", "1");
            hashMap.put("pagesize", getApplicationContext().getString(R.string.message_taskremind_pagetaskcount));
            // A failed delete triggers a resync from page 1. Type 0 requests gettask and type 1
            // requests getremind, and any other type requests gettask.
            if (tasktype.equals("0")) {//请求服务器获取最新的消息列表
                mService.sendLZIQToXmppServer(R.string.iq_lztype_lztask, R.string.iq_lztype_lztask_proce_gettask, hashMap);
            } else if (tasktype.equals("1")) {
                mService.sendLZIQToXmppServer(R.string.iq_lztype_lztask, R.string.iq_lztype_lztask_proce_getremind, hashMap);
            } else {
                mService.sendLZIQToXmppServer(R.string.iq_lztype_lztask, R.string.iq_lztype_lztask_proce_gettask, hashMap);
            }
        }
        // The UI is refreshed only for collected tasks. The task shown is the last collected one,
        // not newestTaskModel, which may belong to a delete item.
        if (!isOnlySaveFromSelf && taskModelList.size() > 0 && newestTaskModel != null) {
            refreshUIAfterReceiveTask(taskModelList.size(), taskModelList.getLast());
        }
    }


    /**
     * On the task list screen, only the new task count is passed on. On the five list screens, the
     * recent list is reloaded on the service handler without delay, and the sound plays unless the
     * task came through the only-save path, with the task ID passed in as the dialog ID. In every
     * case except an only-save echo, the service is then told about the task.
     */
    private void refreshUIAfterReceiveTask(final int taskCount, final TaskModel newestTaskModel) {
        if (currentActivity.equals("messagetaskremindlistactivity")) {
            iMessageInterface.receiveNewSingeleTask(taskCount);
        } else {
            if (iMessageInterface != null &&
                    (currentActivity.equals("messageactivity") || currentActivity.equals("mainactivity") ||
                            currentActivity.equals("contactactivity") || currentActivity.equals("oaactivity") ||
                            currentActivity.equals("setactivity")) &&
                    mService != null &&
                    ImService.getLZIMServiceHandler() != null) {
                ImService.getLZIMServiceHandler().execute(new Runnable() {
                    @Override
                    public void run() {
                        iMessageInterface.receiveMessageToRefresh(null, false
                                , new ChatRecentDB(getApplicationContext()).getChatRecentListWithUserID(currentUserID, null));
                    }
                });
            }
            if (!isOnlySaveNeedMsgNotify) {
                useTheSound(newestTaskModel.getTaskID());
            }
        }
        if (!isOnlySaveFromSelf) {
            mService.receiveNewTaskInApp(newestTaskModel, isOnlySave);
        }

    }

    /**
     * Nothing happens on the login screen. parser adds to msgCount only after the handler returns,
     * so the first counted message still sees the earlier total. A positive count records the
     * dialog and sets a 3000 ms notification delay, while zero sets 1000 ms. The sound plays only
     * when sound is enabled, while holding the service's lock.
     */
    private void useTheSound(String dialogID) {
        if (!currentActivity.equals("loginactivity")) {
            if (LZDataManager.msgCount > 0) {
                LZDataManager.currentDialogID = dialogID;
                LZDataManager.msgNotificationDelayMillis = 3000;
            } else {
                LZDataManager.msgNotificationDelayMillis = 1000;
            }
            if (LZDataManager.isUseSound) {
                synchronized (mService) {
                    mService.useMsgNotificationSound();
                }
            }
        }
    }

}
