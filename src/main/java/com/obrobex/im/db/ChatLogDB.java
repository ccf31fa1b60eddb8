/*
 * Stores chat messages in the ChatLog_Log SQLite table, reads them back for display, and keeps
 * each dialog's ChatRecent summary row in step with its newest message. Each public method is a
 * thin wrapper. When LZDataManager.isUserSynchronized is set, it locks on the shared LZIMDBHelper
 * before calling its Sync_ counterpart; otherwise it calls that counterpart directly on a helper
 * owned by this instance. Each Sync_ method opens the database, runs its SQL and closes the
 * database before returning, so no connection is held between calls. Reads that show a sender join
 * ChatLog_Log with the User table and pick a display name from the language setting.
 * Single-message insert and delete-by-dialog also write or remove ChatRecent rows through
 * ChatRecentDB.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class ChatLogDB {
    private static final String TAG = "ChatLogDB";
    /**
     * Either the process-wide helper from getInstance or a private one, chosen in the constructor;
     * it also serves as the lock object in every wrapper.
     */
    private LZIMDBHelper lzimdbHelper;
    /**
     * Kept to build ChatRecentDB instances and to read the string resources used as last-message
     * labels in the recent list.
     */
    private Context context;

    /**
     * The helper choice is fixed here, while the wrappers read the flag again on every call to
     * decide whether to lock.
     */
    public ChatLogDB(Context context) {
        if (LZDataManager.isUserSynchronized) {
            this.lzimdbHelper = LZIMDBHelper.getInstance(context);
        } else {
            this.lzimdbHelper = new LZIMDBHelper(context);
        }

        this.context = context;
    }

    /**
     * Each wrapper in this class follows the same pattern: under the shared helper calls are
     * serialized on that helper; with a private helper they run unlocked.
     */
    public void createChatLogTableIfNotExists() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_createChatLogTableIfNotExists();
            }
        } else {
            Sync_createChatLogTableIfNotExists();
        }
    }

    /**
     * Applies schema steps for every version after oldVersion up to newVersion inclusive. From 6
     * to 8, both step 7 (CL_Index) and step 8 (CL_OriginalSendTime) run; from 7 to 8, only step 8
     * runs; if oldVersion is not below newVersion, nothing runs.
     */
    public void updateChatLogTable(int oldVersion, int newVersion) {
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            L.d(TAG, "更新版本:" + i);
            switch (i) {
                case 7:
                    lzimdbHelper.AddColumnToTableIfNotExist("ChatLog_Log", "CL_Index", "text");
                    break;
                case 8:
                    lzimdbHelper.AddColumnToTableIfNotExist("ChatLog_Log", "CL_OriginalSendTime", "text");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when a row with this message ID is already stored.
     */
    public boolean checkChatLogIsExists(String messageId) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_checkChatLogIsExists(messageId);
            }
        } else {
            return Sync_checkChatLogIsExists(messageId);
        }
    }

    /**
     * Inserts only when the message ID is new; an existing row is left untouched and the call
     * still returns true.
     */
    public boolean addChatLogModel(ChatLogModel chatlogToASave) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_addChatLogModel(chatlogToASave);
            }
        } else {
            return Sync_addChatLogModel(chatlogToASave);
        }
    }

    /**
     * Overwrites any row with the same message ID, then refreshes the dialog's recent-list entry.
     */
    public boolean addChatLogWithModel(ChatLogModel model) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_addChatLogWithModel(model);
            }
        } else {
            return Sync_addChatLogWithModel(model);
        }
    }

    /**
     * Batch insert with replace semantics; returns false only if the transaction failed.
     */
    public boolean addChatLogModelWithList(ArrayList<ChatLogModel> chatlogsToASave) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_addChatLogModelWithList(chatlogsToASave);
            }
        } else {
            return Sync_addChatLogModelWithList(chatlogsToASave);
        }
    }

    /**
     * The update wrappers below return true even when no row has the given message ID.
     */
    public boolean updataContentText(String msgID, String contentText) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_updataContentText(msgID, contentText);
            }
        } else {
            return Sync_updataContentText(msgID, contentText);
        }
    }

    public boolean updataSendState(String msgID, int state) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_updataSendState(msgID, state);
            }
        } else {
            return Sync_updataSendState(msgID, state);
        }
    }

    public boolean updataFilePath(String msgID, String filepath) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_updataFilePath(msgID, filepath);
            }
        } else {
            return Sync_updataFilePath(msgID, filepath);
        }
    }

    /**
     * Removes every message of the dialog and the dialog's recent-list entry.
     */
    public boolean deleteByDialogID(String dialogID) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_deleteByDialogID(dialogID);
            }
        } else {
            return Sync_deleteByDialogID(dialogID);
        }
    }

    public boolean deleteByMsgID(String msgID) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_deleteByMsgID(msgID);
            }
        } else {
            return Sync_deleteByMsgID(msgID);
        }
    }

    public boolean deleteAllChatLogWithTest() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_deleteAllChatLogWithTest();
            }
        } else {
            return Sync_deleteAllChatLogWithTest();
        }
    }

    /**
     * Returns one page of a dialog's messages, counted back from the newest, in chronological
     * order.
     */
    public LinkedList<ChatLogModel> getChatLogsList(String dialogID, int startindex, int limit) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_getChatLogsList(dialogID, startindex, limit);
            }
        } else {
            return Sync_getChatLogsList(dialogID, startindex, limit);
        }
    }

    /**
     * Returns null when the message ID is unknown or its sender has no User row.
     */
    public ChatLogModel getChatLogModel(String msgID) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_getChatLogModel(msgID);
            }
        } else {
            return Sync_getChatLogModel(msgID);
        }
    }

    /**
     * Returns the latest time across stored messages and recent rows of type 99, or null when
     * there are none.
     */
    public String getLastSendTime() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_getLastSendTime();
            }
        } else {
            return Sync_getLastSendTime();
        }
    }

    public String getLastOriginalSendTime() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_getLastOriginalSendTime();
            }
        } else {
            return Sync_getLastOriginalSendTime();
        }
    }

    /**
     * Counts all messages of the dialog, without the User join that the page query applies.
     */
    public int getChatLogsCount(String dialogID) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_getChatLogsCount(dialogID);
            }
        } else {
            return Sync_getChatLogsCount(dialogID);
        }
    }

    /**
     * Counts messages of the dialog sent after readTime; returns 0 when the query fails.
     */
    public int getUnReadChatLogCountWithDialogID(String dialogid, String readTime) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                return Sync_getUnReadChatLogCountWithDialogID(dialogid, readTime);
            }
        } else {
            return Sync_getUnReadChatLogCountWithDialogID(dialogid, readTime);
        }
    }

    /**
     * Rebuilds the dialog's recent-list row from its newest stored message.
     */
    public void updateRecentInfo(ChatLogModel chatlogToASave) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_updateRecentInfo(chatlogToASave);
            }
        } else {
            Sync_updateRecentInfo(chatlogToASave);
        }
    }

    private void Sync_createChatLogTableIfNotExists() {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        // Looks the table up in sqlite_master so the CREATE only runs when no ChatLog_Log table
        // exists yet.
        String sql = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='ChatLog_Log'";
        Cursor cursor = database.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("CNT"));
        }
        cursor.close();
        if (count == 0) {
            // The created table has no CL_Index or CL_OriginalSendTime columns. The insert paths
            // name both, so updateChatLogTable steps 7 and 8 must have run before writing.
            database.execSQL("CREATE table IF NOT EXISTS ChatLog_Log (CL_MsgID varchar(50) PRIMARY KEY NOT NULL,"
                    + "CL_MsgType text," + "CL_ChatType text," + "CL_SenderID text," + "CL_Sender text," + "CL_SendTime text,"
                    + "CL_Content text," + "CL_ContentText text," + "CL_LinkUrl text," + "CL_FilePath text,"
                    + "CL_DialogID text," + "CL_SendStatus text" + ")");
        }
        database.close();
    }

    public boolean Sync_checkChatLogIsExists(String messageId) {
        boolean result = false;
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        String checkSql = "SELECT CL_MsgID from ChatLog_Log where CL_MsgID=?";
        Cursor chatlogCursor = database.rawQuery(checkSql, new String[]{messageId});
        if (chatlogCursor.moveToFirst()) {
            result = true;
        }
        chatlogCursor.close();
        database.close();
        return result;
    }

    private boolean Sync_addChatLogModel(ChatLogModel chatLogM) {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        String checkSql = "SELECT CL_MsgID from ChatLog_Log where CL_MsgID=?";
        Cursor chatlogCursor = database.rawQuery(checkSql, new String[]{chatLogM.getMsgID()});
        if (!chatlogCursor.moveToFirst()) {
            String insertSql = "INSERT INTO ChatLog_Log (CL_MsgID,CL_MsgType,CL_ChatType,CL_SenderID,CL_SendTime,CL_OriginalSendTime,CL_Content,CL_ContentText,CL_LinkUrl,[CL_FilePath],CL_DialogID,CL_SendStatus) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            // The sender ID is stored upper-cased with Locale.US so the form does not depend on
            // the device locale; a null sender ID throws here before anything is written. Times go
            // through LZDateUtil.date2Str, and the status is stored as text.
            database.execSQL(insertSql, new String[]{chatLogM.getMsgID(), chatLogM.getMsgType(), chatLogM.getChatType(), chatLogM.getSenderID().toUpperCase(Locale.US),
                    LZDateUtil.date2Str(chatLogM.getSendTime()), LZDateUtil.date2Str(chatLogM.getOriginalSendTime()), chatLogM.getContent(), chatLogM.getContentText(),
                    chatLogM.getLinkUrl(), chatLogM.getFilePath(), chatLogM.getDialogID(), chatLogM.getSendStatus() + ""});
        }
        chatlogCursor.close();
        database.close();
        // The result is true on both branches, so callers cannot tell an insert from a skipped
        // duplicate.
        return true;
    }

    private boolean Sync_addChatLogWithModel(ChatLogModel model) {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        // INSERT OR REPLACE keys on the CL_MsgID primary key, so saving the same message twice
        // replaces the whole row, including CL_Index.
        String insertSql = "INSERT OR REPLACE INTO ChatLog_Log (CL_MsgID,CL_MsgType,CL_ChatType,CL_SenderID,CL_SendTime,CL_OriginalSendTime,CL_Content,CL_ContentText,CL_LinkUrl,[CL_FilePath],CL_DialogID,CL_SendStatus,CL_Index) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        database.execSQL(insertSql, new String[]{model.msgid, model.msgtype, model.chattype, model.senderid.toUpperCase(Locale.US),
                LZDateUtil.date2Str(model.sendtime), LZDateUtil.date2Str(model.originalSendTime), model.content, model.contenttext,
                model.linkurl, model.filepath, model.dialogid, model.sendstatus + "", model.index});
        // The connection is closed before updateRecentInfo, which opens its own; calling through
        // the public wrapper re-enters the same monitor, which Java allows.
        database.close();
        updateRecentInfo(model);
        return true;
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSqlValue(String value) {
        // Doubling quotes keeps a value as one SQL literal in the batch insert, e.g. it's becomes
        // it''s inside '...'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes the whole list in one transaction, running one INSERT OR REPLACE with a single SELECT
     * row per model. For three models three statements run, each reading "INSERT ... Select ...".
     * An empty list returns true without opening the database. CL_Index is not
     * among the columns, so a replaced row ends up with no index. Recent-dialog info is not
     * refreshed here.
     */
    private boolean Sync_addChatLogModelWithList(ArrayList<ChatLogModel> chatlogsToASave) {
        boolean result = true;
        // The size is read before the loop because the list is cleared in the finally block.
        final int chatlogCount = chatlogsToASave.size();
        if (chatlogCount > 0) {
            SQLiteDatabase database = null;
            String strsql = "INSERT OR REPLACE INTO ChatLog_Log (CL_MsgID,CL_MsgType,CL_ChatType,CL_SenderID,CL_SendTime,CL_OriginalSendTime,CL_Content,CL_ContentText,CL_LinkUrl,CL_FilePath,CL_DialogID,CL_SendStatus)";
            try {
                database = lzimdbHelper.getWritableDatabase();
                database.beginTransaction();
                for (int i = 0; i < chatlogCount; i++) {
                    ChatLogModel model = chatlogsToASave.get(i);
                    // Every value, the int send status included, is quoted as a text literal, and
                    // twelve placeholders match the twelve listed columns in order.
                    String strsubsql = String.format(
                            " Select '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'", escapeSqlValue(model.getMsgID()),
                            escapeSqlValue(model.getMsgType()), escapeSqlValue(model.getChatType()),
                            escapeSqlValue(model.getSenderID().toUpperCase(Locale.US)), escapeSqlValue(LZDateUtil.date2Str(model.getSendTime())),
                            escapeSqlValue(LZDateUtil.date2Str(model.getOriginalSendTime())), escapeSqlValue(model.getContent()),
                            escapeSqlValue(model.getContentText()), escapeSqlValue(model.getLinkUrl()),
                            escapeSqlValue(model.getFilePath()), escapeSqlValue(model.getDialogID()), model.getSendStatus());
                    // Each row runs as its own statement inside the open transaction, so all rows
                    // are committed together or not at all.
                    database.execSQL(strsql + strsubsql);
                }
                // If any statement throws, this is skipped and endTransaction in finally rolls
                // back every row written so far, leaving the table as it was.
                database.setTransactionSuccessful();
                result = true;
            } catch (Exception e) {
                L.d(TAG, "向数据库中批量保存聊天记录发生异常: " + e.getMessage());
                result = false;
            } finally {
                if (database != null) {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    database.close();
                }
                // The caller's list is emptied after the call whether the batch succeeded or
                // failed.
                if (chatlogsToASave != null) {
                    chatlogsToASave.clear();
                }
            }
        }
        return result;
    }

    private boolean Sync_updataContentText(String msgID, String contentText) {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        String updateSql = "UPDATE ChatLog_Log set CL_ContentText =? where CL_MsgID=?";
        database.execSQL(updateSql, new String[]{contentText, msgID});
        database.close();
        return true;
    }

    /**
     * 进行和User表的关联更新，更新每条聊天中的发送人名称
     */
    private boolean Sync_updateChatLogSender() {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        // Correlated subquery: each row takes the username of the User row whose userid equals its
        // sender ID, and gets NULL when no such user exists.
        String updateSql = "update ChatLog_Log set CL_Sender = (select a.username from User a where a.userid=ChatLog_Log.CL_SenderID)";
        database.execSQL(updateSql);
        database.close();
        return true;
    }

    private boolean Sync_updataSendState(String msgID, int state) {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        String updateSql = "UPDATE ChatLog_Log set CL_SendStatus =? where CL_MsgID=?";
        // The status is written as text, matching how the insert paths store it.
        database.execSQL(updateSql, new String[]{state + "", msgID});
        database.close();
        return true;
    }

    private boolean Sync_updataFilePath(String msgID, String filepath) {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        String updateSql = "UPDATE ChatLog_Log set CL_FilePath =? where CL_MsgID=?";
        database.execSQL(updateSql, new String[]{filepath, msgID});
        database.close();
        return true;
    }

    private boolean Sync_deleteByDialogID(String dialogID) {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        database.execSQL("delete from ChatLog_Log where CL_DialogID=?", new String[]{dialogID});
        database.close();
        // The recent entry is removed through ChatRecentDB after this connection is closed.
        ChatRecentDB recentDB = new ChatRecentDB(this.context);
        recentDB.deleteRecentModel(dialogID);
        return true;
    }

    private boolean Sync_deleteByMsgID(String msgID) {
        boolean result;
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        database.execSQL("delete from ChatLog_Log where CL_MsgID=?", new String[]{msgID});
        database.close();
        result = true;
        return result;
    }

    private boolean Sync_deleteAllChatLogWithTest() {
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        database.execSQL("delete from ChatLog_Log");
        database.close();
        return true;
    }

    /**
     * 分页获取聊天记录列表
     *
     * @param dialogID   查询会话ID
     * @param startindex 开始索引
     * @param limt       获取数量
     */
    private LinkedList<ChatLogModel> Sync_getChatLogsList(String dialogID, int startindex, int limt) {
        ChatLogModel chatLogM;
        LinkedList<ChatLogModel> chatlogList = new LinkedList<ChatLogModel>();
        // 用这个作为发送失败的消息的判断条件
        LZSharePreferenceUtil sp = LZImApplication.getInstance().getSpUtil();
        // Taken once before the loop so every row of the page is judged against the same current
        // time.
        final Date nowDate = LZDataManager.GetCurrentDateTime(sp);
        SQLiteDatabase db = null;
        Cursor dialogueCursor = null;
        try {
            // 当前登录用户ID
            String currentAccount = sp.getCurrentUserID();
            db = lzimdbHelper.getWritableDatabase();
            // 获取当前分页条件中应返回条数的记录
            String strSql = "Select *  From ("
                    + "Select CL_SenderID,CL_ContentText,CL_SendTime,CL_OriginalSendTime,CL_LinkUrl,CL_FilePath,CL_SendStatus,CL_MsgID,CL_Content,CL_ChatType,CL_MsgType,CL_Index,"
                    + "User.username,User.usernameen" + " From ChatLog_Log inner join User on ChatLog_Log.CL_SenderID=User.userid"
                    + " Where CL_DialogID=?"
                    + " order by CL_SendTime desc,CAST(ifnull(CL_Index,0) as int)  desc limit ?,?"
                    + " ) tempTable Order by CL_SendTime, CAST(ifnull(CL_Index,0) as int) ";

            dialogueCursor = db.rawQuery(strSql, new String[]{dialogID, startindex + "", limt + ""});
            String senderid, contenttext, linkurl, filepath, msgid, content, chattype, msgtype;
            String username = "", usernameen = "", username_show = "";
            String sendtime = "", originalSendTime = "";
            Date msgTime = null, originalSendDate = null;
            int sendstate = 0;
            boolean isReceiveMessage;
            while (dialogueCursor.moveToNext()) {
                senderid = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_SenderID"));
                contenttext = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_ContentText"));
                sendtime = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_SendTime"));
                msgTime = LZDateUtil.str2Date(sendtime);

                originalSendTime = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_OriginalSendTime"));
                originalSendDate = LZDateUtil.str2Date(originalSendTime);

                linkurl = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_LinkUrl"));
                filepath = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_FilePath"));
                sendstate = dialogueCursor.getInt(dialogueCursor.getColumnIndex("CL_SendStatus"));
                msgid = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_MsgID"));
                content = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_Content"));
                chattype = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_ChatType"));
                msgtype = dialogueCursor.getString(dialogueCursor.getColumnIndex("CL_MsgType"));

                username = dialogueCursor.getString(dialogueCursor.getColumnIndex("username"));
                usernameen = dialogueCursor.getString(dialogueCursor.getColumnIndex("usernameen"));

                // A row whose sender equals the logged-in user's ID is treated as outgoing, which
                // matters only for the send-status check below.
                if (senderid.equals(currentAccount)) {
                    // 发送消息
                    isReceiveMessage = false;
                } else {
                    // 接收消息
                    isReceiveMessage = true;
                }
                chatLogM = new ChatLogModel();
                chatLogM.senderid = senderid;
                // Language 1 prefers the English name and language 2 the other name. Each falls
                // back to the other when the preferred one is empty or the literal text null. Any
                // other setting leaves the sender name unset.
                switch (sp.getLZIMLanguage()) {
                    case 1:
                        username_show = usernameen;
                        if (TextUtils.isEmpty(usernameen) || usernameen.equals("null")) {
                            username_show = username;
                        }
                        chatLogM.setMsgSender(username_show);
                        break;
                    case 2:
                        username_show = username;
                        if (TextUtils.isEmpty(username) || username.equals("null")) {
                            username_show = usernameen;
                        }
                        chatLogM.setMsgSender(username_show);
                        break;
                    default:
                        break;
                }
                chatLogM.sendtime = msgTime;
                chatLogM.originalSendTime = originalSendDate;
                chatLogM.contenttext = contenttext;
                chatLogM.linkurl = linkurl;
                chatLogM.filepath = filepath;

                // 文本消息，发送失败状态时间判断为2分钟，其他消息发送失败状态时间判断为10分钟
                if (chattype.equals("txt")) {
                    if (!isReceiveMessage && sendstate == 0) {
                        // 是发送消息
                        double span = LZDateUtil.getDiffMinute(nowDate, chatLogM.sendtime);
                        if (span > 2) {
                            chatLogM.sendstatus = 2;
                        } else {
                            chatLogM.sendstatus = sendstate;
                        }
                    } else {
                        chatLogM.sendstatus = sendstate;
                    }
                } else {
                    if (!isReceiveMessage && sendstate == 0) {
                        double span = LZDateUtil.getDiffMinute(nowDate, chatLogM.sendtime);
                        if (span > 10) {
                            chatLogM.sendstatus = 2;
                        } else {
                            chatLogM.sendstatus = sendstate;
                        }
                    } else {
                        chatLogM.sendstatus = sendstate;
                    }
                }

                chatLogM.msgid = msgid;
                chatLogM.content = content;
                chatLogM.chattype = chattype;
                chatLogM.msgtype = msgtype;
                // The dialog ID comes from the parameter rather than a column, since every row
                // matched CL_DialogID=? anyway.
                chatLogM.dialogid = dialogID;
                chatlogList.add(chatLogM);
            }
        } catch (Exception e) {
            L.d(TAG, "加载聊天记录出现异常 " + e.getMessage());
        } finally {
            if (dialogueCursor != null) {
                dialogueCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return chatlogList;
    }

    private ChatLogModel Sync_getChatLogModel(String msgID) {
        ChatLogModel chatLogM = null;
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        String sql = "Select CL_SenderID,CL_ChatType,CL_MsgType,CL_Content,CL_ContentText,CL_SendTime,CL_OriginalSendTime,CL_LinkUrl,CL_FilePath,CL_SendStatus,CL_MsgID,CL_DialogID,"
                + "User.username,User.usernameen" + " From ChatLog_Log "
                + " inner join User on ChatLog_Log.CL_SenderID=User.userid"
                + " Where CL_MsgID=?";
        Cursor cursor = database.rawQuery(sql, new String[]{msgID});
        // The cursor is empty when the ID is unknown or the inner join drops the row, and then
        // null is returned.
        if (cursor.moveToFirst()) {
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String usernameen = cursor.getString(cursor.getColumnIndex("usernameen"));
            String username_show = "";
            chatLogM = new ChatLogModel();
            chatLogM.senderid = cursor.getString(cursor.getColumnIndex("CL_SenderID"));
            chatLogM.chattype = cursor.getString(cursor.getColumnIndex("CL_ChatType"));
            chatLogM.msgtype = cursor.getString(cursor.getColumnIndex("CL_MsgType"));

            String sendtime = cursor.getString(cursor.getColumnIndex("CL_SendTime"));
            chatLogM.sendtime = LZDateUtil.str2Date(sendtime);

            String originalSendTime = cursor.getString(cursor.getColumnIndex("CL_OriginalSendTime"));
            chatLogM.originalSendTime = LZDateUtil.str2Date(originalSendTime);

            chatLogM.content = cursor.getString(cursor.getColumnIndex("CL_Content"));
            chatLogM.contenttext = cursor.getString(cursor.getColumnIndex("CL_ContentText"));
            chatLogM.linkurl = cursor.getString(cursor.getColumnIndex("CL_LinkUrl"));
            chatLogM.filepath = cursor.getString(cursor.getColumnIndex("CL_FilePath"));
            chatLogM.sendstatus = cursor.getInt(cursor.getColumnIndex("CL_SendStatus"));
            chatLogM.msgid = cursor.getString(cursor.getColumnIndex("CL_MsgID"));
            chatLogM.dialogid = cursor.getString(cursor.getColumnIndex("CL_DialogID"));
            // Same name choice as in the page query, but stored directly in the sender field; any
            // other language value leaves it unset.
            switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()) {
                case 1:
                    username_show = usernameen;
                    if (TextUtils.isEmpty(usernameen) || usernameen.equals("null")) {
                        username_show = username;
                    }
                    chatLogM.sender = username_show;
                    break;
                case 2:
                    username_show = username;
                    if (TextUtils.isEmpty(username) || username.equals("null")) {
                        username_show = usernameen;
                    }
                    chatLogM.sender = username_show;
                    break;
                default:
                    break;
            }
        }
        cursor.close();
        database.close();
        return chatLogM;
    }

    /**
     * 获取聊天记录表中最后一条记录的发送时间
     */
    private String Sync_getLastSendTime() {
        String result = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = lzimdbHelper.getWritableDatabase();
            // Merges message times with recent rows of type 99 and keeps the greatest. The
            // ordering compares the stored text, so the result is the latest time only as far as
            // the stored strings sort in time order.
            String sql = "Select CL_SendTime From (Select CL_SendTime From ChatLog_Log union all SELECT CR_SendTime as 'CL_SendTime' FROM ChatRecent Where CR_Type=?) tempTable Order by CL_SendTime desc limit 1";
            cursor = database.rawQuery(sql, new String[]{"99"});
            // The query has LIMIT 1, so this loop reads at most one value; null stays when both
            // sources are empty or the query fails.
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex("CL_SendTime"));
            }
        } catch (Exception e) {
            L.d(TAG, "获取最后一条消息的发送时间发生异常: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return result;
    }

    /**
     * 获取聊天记录表中最后一条记录的发送原始时间
     */
    private String Sync_getLastOriginalSendTime() {
        String result = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            // Unlike the other methods this only needs read access, and it orders by
            // CL_OriginalSendTime, with recent rows' CR_SendTime filling that column.
            database = lzimdbHelper.getReadableDatabase();
            String sql = "Select CL_OriginalSendTime From (Select CL_OriginalSendTime From ChatLog_Log union all SELECT CR_SendTime as 'CL_OriginalSendTime' FROM ChatRecent Where CR_Type=?) tempTable Order by CL_OriginalSendTime desc limit 1";
            cursor = database.rawQuery(sql, new String[]{"99"});
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex("CL_OriginalSendTime"));
            }
        } catch (Exception e) {
            L.d(TAG, "获取最后一条消息的发送原始时间发生异常: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return result;
    }

    private int Sync_getChatLogsCount(String dialogID) {
        int chatLogCount = 0;
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        // The inner ORDER BY clauses do not change the count; a dialog with no messages yields 0.
        String sql = "Select count(*) as count "
                + " From (Select CL_SenderID,CL_ContentText,CL_SendTime,CL_FilePath From ChatLog_Log Where CL_DialogID=? order by CL_SendTime desc"
                + ") tempTable Order by CL_SendTime";
        Cursor chatLogCursor = database.rawQuery(sql, new String[]{dialogID});
        while (chatLogCursor.moveToNext()) {
            chatLogCount = chatLogCursor.getInt(chatLogCursor.getColumnIndex("count"));
        }
        chatLogCursor.close();
        database.close();
        return chatLogCount;
    }

    /**
     * 根据会话DialogID获取会话中未读消息数量
     *
     * @param dialogId 会话ID
     * @param sendtime 会话的上一次阅读时间
     */
    private int Sync_getUnReadChatLogCountWithDialogID(String dialogId, String sendtime) {
        int unReadchatLogCount = 0;

        SQLiteDatabase db = null;
        Cursor unReadChatLogCursor = null;
        try {
            db = lzimdbHelper.getWritableDatabase();
            String strSql = "Select count(*) as count" + " From ChatLog_Log" + " Where CL_DialogID=?"
                    + " and datetime(CL_OriginalSendTime)>datetime(?)";
            // SQLite bind arguments may not be null, so a null dialog ID or read time throws here;
            // the catch then leaves the result at 0.
            unReadChatLogCursor = db.rawQuery(strSql, new String[]{dialogId, sendtime});
            while (unReadChatLogCursor.moveToNext()) {
                unReadchatLogCount = unReadChatLogCursor.getInt(unReadChatLogCursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            L.d(TAG, "根据会话dialogID获取会话中未读消息数量时出现异常 " + e.getMessage());
        } finally {
            if (unReadChatLogCursor != null) {
                unReadChatLogCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return unReadchatLogCount;
    }

    private void Sync_updateRecentInfo(ChatLogModel chatlogToASave) {
        ChatLogModel chatLogM = null;
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // 获取当前会话最后一条聊天记录
        String strSql = "Select CL_MsgType,CL_ChatType,CL_SenderID,CL_ContentText,CL_SendTime,CL_OriginalSendTime,CL_LinkUrl,CL_FilePath,CL_SendStatus,CL_MsgID,CL_DialogID" + " From ChatLog_Log"
                + " Where CL_DialogID=? " + " Order by CL_OriginalSendTime desc limit 1";
        Cursor myChatLogCusor = db.rawQuery(strSql, new String[]{chatlogToASave.getDialogID()});
        String senderid, contenttext, linkurl, filepath, msgid, chattype, msgtype;
        String sendtime = "", originalSendTime = "", dialogid = "";
        Date msgtime = null, originalMsgTime = null;
        int sendstate = 0;
        if (myChatLogCusor.moveToFirst()) {
            msgtype = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_MsgType"));
            chattype = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_ChatType"));
            senderid = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_SenderID"));
            contenttext = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_ContentText"));
            sendtime = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_SendTime"));
            msgtime = LZDateUtil.str2Date(sendtime);

            originalSendTime = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_OriginalSendTime"));
            originalMsgTime = LZDateUtil.str2Date(originalSendTime);

            linkurl = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_LinkUrl"));
            filepath = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_FilePath"));
            sendstate = myChatLogCusor.getInt(myChatLogCusor.getColumnIndex("CL_SendStatus"));
            msgid = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_MsgID"));
            dialogid = myChatLogCusor.getString(myChatLogCusor.getColumnIndex("CL_DialogID"));
            chatLogM = new ChatLogModel();
            chatLogM.senderid = senderid;
            chatLogM.sendtime = msgtime;
            chatLogM.originalSendTime = originalMsgTime;
            chatLogM.contenttext = contenttext;
            chatLogM.linkurl = linkurl;
            chatLogM.filepath = filepath;
            chatLogM.sendstatus = sendstate;
            chatLogM.msgid = msgid;
            chatLogM.dialogid = dialogid;
            chatLogM.msgtype = msgtype;
            chatLogM.chattype = chattype;
        }
        myChatLogCusor.close();
        db.close();
        // 添加或者更新会话
        if (chatLogM != null) {
            ChatRecentDB recentDB = new ChatRecentDB(context);
            // An existing recent row keeps its badge count; a new one starts at 0.
            ChatRecentModel recnetModel = recentDB.getChatRecentModel(chatLogM.dialogid);
            if (recnetModel == null) {
                recnetModel = new ChatRecentModel();
                recnetModel.badgecount = 0;
            }
            recnetModel.dialogid = chatLogM.dialogid;
            recnetModel.senderid = chatLogM.senderid.toUpperCase(Locale.US);
            // The recent row is stamped with the original send time, which getLastOriginalSendTime
            // reads back through CR_SendTime.
            recnetModel.sendtime = chatLogM.originalSendTime;
            // Type 99 is the value that getLastSendTime and getLastOriginalSendTime filter recent
            // rows on.
            recnetModel.type = 99;
            recnetModel.isshow = 1;
            msgtype = chatLogM.msgtype;
            chattype = chatLogM.chattype;
            recnetModel.setMsgType(msgtype);
            // txt shows the text or a title; image shows only a bracketed label; file and folder
            // show a label followed by the text. Any other chat type leaves lastContent as the
            // existing recent row had it, or unset for a new row.
            if (chattype.equals("txt")) {
                // The title comes from the model passed in, not from the newest row read above.
                if (!TextUtils.isEmpty(chatlogToASave.title)) {// 标题
                    recnetModel.lastContent = chatlogToASave.title;
                } else {
                    recnetModel.lastContent = chatLogM.contenttext;
                }
            } else if (chattype.equals("image")) {// 图片
                String flag = "[" + context.getString(R.string.public_image) + "]";
                recnetModel.lastContent = flag;
            } else if (chattype.equals("file")) {// 文件
                String flag = "[" + context.getString(R.string.public_file) + "]" + chatLogM.contenttext;
                recnetModel.lastContent = flag;
            } else if (chattype.equals("folder")) {// 文件夹
                String flag = "[" + context.getString(R.string.public_folder) + "]" + chatLogM.contenttext;
                recnetModel.lastContent = flag;
            }
            // With no messages left in the dialog, chatLogM stays null and no recent row is
            // written.
            recentDB.addChatRecentWithModel(recnetModel);
        }
    }

    private boolean Sync_updateFor8CL_OriginalSendTime() {
        boolean result = false;
        SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
        String updateSql = "update ChatLog_Log set CL_OriginalSendTime = (select a.CL_SendTime from ChatLog_Log a where a.CL_MsgID=a.CL_MsgID)";
        database.execSQL(updateSql);
        database.close();
        result = true;
        return result;

    }
}
