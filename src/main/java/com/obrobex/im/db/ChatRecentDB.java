/*
 * Keeps the ChatRecent table, which has one row per dialog keyed by CR_DialogID. Each row holds
 * the sender, send time, type (99 for chats, other values for task kinds), unread badge count and
 * a visibility flag, plus message type, last content and auto-download marks added by version
 * steps 6 and 9. Each public method checks LZDataManager.isUserSynchronized; when it is set, the
 * method locks on the helper before delegating to its Sync_ counterpart, which opens a database,
 * runs its SQL and closes it. The table must be created and then upgraded through
 * updateChatRecentTable before any insert or read that names the later columns. Reads filter rows
 * through UserDB, PublicGroupFriendDB, PublicGroupDB and TaskDB.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: 数据库操作类，针对最近会话表---ChatRecent。此表中记录所有的最近会话的记录，包括个人聊天、群聊天(数据库中都看作聊天)，及任务会话
 */
public class ChatRecentDB {
    /**
     * Helper behind every query and also the monitor for the synchronized blocks. In synchronized
     * mode it is the instance from LZIMDBHelper.getInstance, so every ChatRecentDB locks on that
     * same object; otherwise each object gets its own helper and no lock is taken.
     */
    private LZIMDBHelper lzimdbHelper;

    private static final String TAG = "ChatRecentDB";

    /**
     * Used to build the other table helpers during reads and to load the localized image, file and
     * folder labels.
     */
    private Context context;

    public ChatRecentDB(Context context) {
        // The helper is used as a lock only in synchronized mode, so only that mode takes it from
        // getInstance; the other mode creates a private helper.
        if (LZDataManager.isUserSynchronized) {
            lzimdbHelper = LZIMDBHelper.getInstance(context);
        } else {
            lzimdbHelper = new LZIMDBHelper(context);
        }
        this.context = context;
    }

    /**
     * 创建最近会话表
     */
    public void createChatRecentTableIfNotExists() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_createChatRecentTableIfNotExists();
            }
        } else {
            Sync_createChatRecentTableIfNotExists();
        }
    }


    /**
     * Applies each schema step after minversion up to maxversion, in order. With minversion 5 and
     * maxversion 9 it runs step 6, passes over 7 and 8, then runs step 9; with minversion at or
     * above maxversion it does nothing. The column additions run without the helper lock, while
     * the version-6 backfills take it themselves.
     */
    public void updateChatRecentTable(int minversion, int maxversion) {
        int i;
        for (i = minversion + 1; i <= maxversion; i++) {
            L.d(TAG, "更新版本:" + i);
            switch (i) {
                case 6:
                    // Columns are added before the backfills below because those updates write
                    // into them.
                    lzimdbHelper.AddColumnToTableIfNotExist("ChatRecent", "CR_MsgType", "text");
                    lzimdbHelper.AddColumnToTableIfNotExist("ChatRecent", "CR_LastContent", "text");
                    // Order matters: the message type is copied first, then the text, file and
                    // image passes each fill only rows whose last content is still NULL or empty,
                    // so a row ends up with the value of the pass whose chat type matches its log
                    // entry.
                    updateFor6CR_MsgType();
                    updateFor6LastContent_ChatTypeText();
                    updateFor6LastContent_ChatTypeFile();
                    updateFor6LastContent_ChatTypeImage();
                    break;
                case 9:
                    lzimdbHelper.AddColumnToTableIfNotExist("ChatRecent", "CR_AutoDownLoadDatetime", "text");
                    lzimdbHelper.AddColumnToTableIfNotExist("ChatRecent", "CR_AutoDownLoadMsgId", "text");
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * 当建立一个与新联系人的对话时，调用此方法向最近会话表中添加记录
     *
     * @param chatRecentModel 此次对话的会话
     */
    public boolean addChatRecentWithModel(ChatRecentModel chatRecentModel) {
        // Returns false when the insert threw, for example when the model's sender ID is null.
        boolean addResult;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                addResult = Sync_addChatRecentWithModel(chatRecentModel);
            }
        } else {
            addResult = Sync_addChatRecentWithModel(chatRecentModel);
        }
        return addResult;
    }

    /**
     * 根据任务类型，查询此类型的任务是否有最近会话，有则让其badgecount-1
     */
    public void updateBadgeCountReduce(String taskType) {
        // Affects every row whose CR_Type equals taskType, not a single dialog.
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_updateBadgeCountReduce(taskType);
            }
        } else {
            Sync_updateBadgeCountReduce(taskType);
        }
    }

    /**
     * 根据任务model，按任务类型更新最近会话表中的记录
     */
    public void updateRecodeByTaskModel(TaskModel taskModel, int changeCount) {
        // changeCount selects the badge change: 1 adds one, 0 leaves it, -1 removes one without
        // going below zero; any other value changes nothing.
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_updateRecodeByTaskModel(taskModel, changeCount);
            }
        } else {
            Sync_updateRecodeByTaskModel(taskModel, changeCount);
        }
    }

    /**
     * 根据会话ID，向最近会话表中的badgecount字段增一
     *
     * @param dialogID 会话ID
     */
    public void updateBadgeCountAdd1ByDialogID(String dialogID) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_updateBadgeCountAdd1ByDialogID(dialogID);
            }
        } else {
            Sync_updateBadgeCountAdd1ByDialogID(dialogID);
        }
    }

    /**
     * 根据会话ID，将未读消息更新为0
     */
    public void updateBadgeCountTo0ByDialogID(String dialogID) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_updateBadgeCountTo0ByDialogID(dialogID);
            }
        } else {
            Sync_updateBadgeCountTo0ByDialogID(dialogID);
        }
    }

    /**
     * 根据会话ID，更新未读信息为某个值
     */
    public void updateBadgeCountToTargetCountWithDialogID(String dialogID, int targetCount) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_updateBadgeCountToTargetCountWithDialogID(dialogID, targetCount);
            }
        } else {
            Sync_updateBadgeCountToTargetCountWithDialogID(dialogID, targetCount);
        }
    }

    /**
     * 更新最后一次自动下载记录的时间
     */
    public void updateLastDownModel(ChatRecentModel recentModel) {
        // The stored marks are what getLastDownloadModel later returns.
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_updateLastDownModel(recentModel);
            }
        } else {
            Sync_updateLastDownModel(recentModel);
        }
    }

    /**
     * 根据会话ID删除最近会话表中的会话
     *
     * @param dialogID
     */
    public boolean deleteRecentModel(String dialogID) {
        // Only hides the dialog and clears its badge; the row stays, so a later
        // updateBadgeCountAdd1ByDialogID shows it again.
        boolean deleteResult;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                deleteResult = Sync_deleteRecentModel(dialogID);
            }
        } else {
            deleteResult = Sync_deleteRecentModel(dialogID);
        }
        return deleteResult;
    }

    /**
     * 删除所有聊天类型(CR_Type='99')的最近会话记录
     */
    public boolean deleteAllRecentModelWithTest() {
        // Unlike delAllLxr, which only hides chat rows, this removes them from the table.
        boolean deleteResult;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                deleteResult = Sync_deleteAllRecentModelWithTest();
            }
        } else {
            deleteResult = Sync_deleteAllRecentModelWithTest();
        }

        return deleteResult;
    }

    /**
     * 根据用户ID获取最近会话列表，应用于联系人列表的显示，以及搜索时显示结果
     *
     * @param userID 当前登录的用户ID
     * @param searchString 搜索的条件字段
     * @return 搜索结果的列表
     */
    public ArrayList<ChatRecentModel> getChatRecentListWithUserID(String userID, String searchString) {
        ArrayList<ChatRecentModel> chatRecentModelList;

        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                chatRecentModelList = Sync_getChatRecentListWithUserID(userID, searchString);
            }
        } else {
            chatRecentModelList = Sync_getChatRecentListWithUserID(userID, searchString);
        }

        return chatRecentModelList;
    }

    /**
     * 根据会话ID获取单个会话
     *
     * @param dialogID 会话ID
     * @return ChatRecentModel
     */
    public ChatRecentModel getChatRecentModel(String dialogID) {
        // null when the dialog has no row or the read fails.
        ChatRecentModel chatRecentModel;

        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                chatRecentModel = Sync_getChatRecentModel(dialogID);
            }
        } else {
            chatRecentModel = Sync_getChatRecentModel(dialogID);
        }

        return chatRecentModel;
    }

    /**
     * 获取所有聊天的未读信息
     *
     * @return 未读信息的总条数
     */
    public int getAllMessageBadgeCount() {
        // Totals unread counts across visible dialogs and tasks, using the filters in
        // Sync_getAllMessageBadgeCount.
        int chatCount;

        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                chatCount = Sync_getAllMessageBadgeCount();
            }
        } else {
            chatCount = Sync_getAllMessageBadgeCount();
        }

        return chatCount;
    }


    /**
     * 根据选中dialogID来判断，该对话是否已读
     *
     * @param dialogID 对话ID
     * @return 未读数是否是0
     */
    public boolean getChatMessageBageCountWithDialogID(String dialogID) {
        // true means the dialog has no unread messages or no row at all; false also results when
        // the query throws.
        boolean skipRefresh;

        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                skipRefresh = Sync_getChatMessageBageCountWithDialogID(dialogID);
            }
        } else {
            skipRefresh = Sync_getChatMessageBageCountWithDialogID(dialogID);
        }

        return skipRefresh;
    }


    /**
     * 根据任务类型获取此类型任务的badgecount
     *
     * @param taskType 任务的类型
     * @return 此类型任务的badgecount
     */
    public int getTaskBadgeCount(String taskType) {
        // Sync_getTaskBadgeCount is public, so calling it directly skips this locking step.
        int badgecount;

        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                badgecount = Sync_getTaskBadgeCount(taskType);
            }
        } else {
            badgecount = Sync_getTaskBadgeCount(taskType);
        }

        return badgecount;
    }


    /**
     * @param dialogid 会话ID
     * @return 单个对话最近下载的model
     */
    public ChatRecentModel getLastDownloadModel(String dialogid) {
        // Returns null unless both auto-download marks are set; Sync_getLastDownloadModel is
        // public, so calling it directly skips the lock.
        ChatRecentModel model;

        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                model = Sync_getLastDownloadModel(dialogid);
            }
        } else {
            model = Sync_getLastDownloadModel(dialogid);
        }

        return model;
    }

    //--------------------------------------华丽的分割线-----------------------------------------------//


    private void Sync_createChatRecentTableIfNotExists() {

        // A writable handle is needed because the table may be created in the same call.
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

        // Counts sqlite_master entries for this table name, so creation runs only when the table
        // is absent; IF NOT EXISTS in the statement guards the same case again.
        String countsql = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='ChatRecent'";
        Cursor cur = db.rawQuery(countsql, null);
        int chatCount = 0;
        if (cur.moveToFirst())
            chatCount = (cur.getInt(cur.getColumnIndex("CNT")));

        cur.close();

        if (chatCount == 0) {
            // Only the original seven columns are created here; the message type, last content and
            // auto-download columns come from updateChatRecentTable. CR_BadgeCount is a text
            // column that the badge updates still use in arithmetic.
            String CREATE_TABLE = "CREATE table IF NOT EXISTS ChatRecent (" +
                    "CR_DialogID varchar(100) PRIMARY KEY NOT NULL," +
                    "CR_FKID text," +
                    "CR_SenderID text," +
                    "CR_SendTime text," +
                    "CR_Type text," +
                    "CR_BadgeCount text," +
                    "CR_IsShow text)";

            db.execSQL(CREATE_TABLE);
        }
        db.close();
    }

    private boolean Sync_addChatRecentWithModel(ChatRecentModel chatRecentModel) {
        boolean addResult = false;
        SQLiteDatabase db = null;
        try {
            db = lzimdbHelper.getWritableDatabase();

            // INSERT OR REPLACE keys on CR_DialogID, so adding a dialog that already exists
            // replaces the whole row. Columns not listed here, such as CR_FKID and the
            // auto-download marks, are left empty in the new row.
            String INSERT_TABLE = "INSERT OR REPLACE INTO ChatRecent (" +
                    "CR_DialogID," +
                    "CR_SenderID," +
                    "CR_SendTime," +
                    "CR_Type," +
                    "CR_BadgeCount," +
                    "CR_IsShow," +
                    "CR_MsgType," +
                    "CR_LastContent) VALUES (?,?,?,?,?,?,?,?)";

            // Sender IDs are stored uppercased with Locale.US, so later comparisons against
            // CR_SenderID need an ID in that case. Numeric fields are written as decimal strings,
            // e.g. badge 3 becomes "3".
            db.execSQL(INSERT_TABLE, new String[]{
                    chatRecentModel.dialogid,
                    chatRecentModel.senderid.toUpperCase(Locale.US),
                    LZDateUtil.date2Str(chatRecentModel.sendtime),
                    chatRecentModel.type + "",
                    chatRecentModel.badgecount + "",
                    chatRecentModel.isshow + "",
                    chatRecentModel.msgType + "",
                    chatRecentModel.lastContent + ""
            });
            addResult = true;
        } catch (Exception e) {
            // Any failure, including a null sender ID, is logged and reported as false; the
            // finally block still closes the database.
            L.d("ChatRecentDB", "将会话聊天记录添加到数据库ChatRecentDB时发生异常: " + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
        return addResult;
    }

    private void Sync_updateBadgeCountReduce(String taskType) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // Decrements every row of the given type and holds a count of 0 at 0; e.g. counts 2 and 0
        // become 1 and 0.
        db.execSQL("Update ChatRecent Set " +
                        "CR_BadgeCount=(case CR_BadgeCount When 0 then 0 else CR_BadgeCount-1 end) " +
                        "Where CR_Type=?",
                new String[]{taskType});
        db.close();
    }

    private void Sync_updateRecodeByTaskModel(TaskModel taskModel, int changeCount) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

        // Each branch also points the type's row at this task: its dialog ID becomes the task ID,
        // and the sender and send time come from the task. Rows are matched by the task type
        // rendered as text, e.g. type 3 matches CR_Type '3'. If no row has that type, nothing
        // changes.
        if (changeCount == 1) {
            String updateStr = "Update ChatRecent Set " +
                    "CR_DialogID=?," +
                    "CR_SenderID=?," +
                    "CR_SendTime=?," +
                    "CR_BadgeCount=CR_BadgeCount+1 " +
                    "Where CR_Type=?";

            db.execSQL(updateStr, new String[]{taskModel.getTKID(), taskModel.getSenderID().toUpperCase(Locale.US), LZDateUtil.date2Str(taskModel.getSendDateTime()), new StringBuilder(String.valueOf(taskModel.getType())).toString()});
        } else if (changeCount == 0) {
            String updateStr = "Update ChatRecent Set " +
                    "CR_DialogID=?," +
                    "CR_SenderID=?," +
                    "CR_SendTime=? " +
                    "Where CR_Type=?";

            db.execSQL(updateStr, new String[]{taskModel.getTKID(), taskModel.getSenderID().toUpperCase(Locale.US), LZDateUtil.date2Str(taskModel.getSendDateTime()), new StringBuilder(String.valueOf(taskModel.getType())).toString()});
        } else if (changeCount == -1) {
            String updateStr = "Update ChatRecent Set " +
                    "CR_DialogID=?," +
                    "CR_SenderID=?," +
                    "CR_SendTime=?," +
                    "CR_BadgeCount=(case CR_BadgeCount When 0 then 0 else CR_BadgeCount-1 end) " +
                    "Where CR_Type=?";

            db.execSQL(updateStr, new String[]{taskModel.getTKID(), taskModel.getSenderID().toUpperCase(Locale.US), LZDateUtil.date2Str(taskModel.getSendDateTime()), new StringBuilder(String.valueOf(taskModel.getType())).toString()});
        }
        // Reached for every changeCount, so a value outside -1..1 still opens and closes the
        // database without writing.
        db.close();
    }

    /**
     * 根据会话ID，向最近会话表中的badgecount字段增一
     *
     * @param dialogID 会话ID
     */
    private void Sync_updateBadgeCountAdd1ByDialogID(String dialogID) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // Setting CR_IsShow to '1' makes a hidden dialog visible again when it gets a new unread
        // message.
        db.execSQL("Update ChatRecent Set " +
                        "CR_BadgeCount=CR_BadgeCount+1," +
                        "CR_IsShow='1' " +
                        "Where CR_DialogID=?",
                new String[]{dialogID});
        db.close();
    }

    /**
     * 根据会话ID，将未读消息更新为0
     */
    private void Sync_updateBadgeCountTo0ByDialogID(String dialogID) {
        SQLiteDatabase db = null;
        try {
            db = lzimdbHelper.getWritableDatabase();
            db.execSQL("Update ChatRecent Set " +
                            "CR_BadgeCount=0 " +
                            "Where CR_DialogID=?",
                    new String[]{dialogID});
        } catch (Exception e) {
            // Errors are only logged, so callers cannot tell whether the reset happened.
            L.d("ChatRecentDB", "将未读信息更新至0出现异常: " + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * 根据会话ID，更新未读信息为某个值
     */
    private void Sync_updateBadgeCountToTargetCountWithDialogID(String dialogID, int targetCount) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // targetCount is written as given, e.g. 5 becomes '5'; no lower or upper limit is applied.
        db.execSQL("Update ChatRecent Set " +
                        "CR_BadgeCount=? " +
                        "Where CR_DialogID=?",
                new String[]{Integer.toString(targetCount), dialogID});
        db.close();
    }


    /**
     * 更新最后一次自动下载记录的时间
     */
    private void Sync_updateLastDownModel(ChatRecentModel recentModel) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // A dialog without a row is left unchanged, because this only updates existing rows.
        db.execSQL("Update ChatRecent Set " +
                        "CR_AutoDownLoadDatetime=?," +
                        "CR_AutoDownLoadMsgId=? " +
                        "Where CR_DialogID=?",
                new String[]{recentModel.lastDownTime, recentModel.lastDownMsgID, recentModel.dialogid});
        db.close();
    }


    /**
     * 根据会话ID删除最近会话表中的会话
     *
     * @param dialogID
     */
    private boolean Sync_deleteRecentModel(String dialogID) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // Hiding instead of deleting keeps the row, its sender, type and auto-download marks.
        db.execSQL("Update ChatRecent Set " +
                        "CR_IsShow='0' " +
                        "Where CR_DialogID=?",
                new String[]{dialogID});
        // The database is closed before the badge reset, which goes through the public wrapper.
        // When the helper lock is already held, Java's reentrant monitors let that nested
        // synchronized block proceed.
        db.close();

        //将该对话框的提醒置0
        updateBadgeCountTo0ByDialogID(dialogID);
        // Always true; a failing statement throws instead of returning false.
        return true;
    }

    /**
     * 删除所有聊天类型(CR_Type='99')的最近会话记录
     */
    private boolean Sync_deleteAllRecentModelWithTest() {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // Removes every chat row (type 99) outright; task rows stay.
        db.execSQL("delete from ChatRecent where CR_Type='99'");
        db.close();

        return true;
    }


    /**
     * 隐藏所有聊天类型(CR_Type='99')的最近会话
     */
    private void Sync_deleAllLxr() {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // Hides every chat row without deleting it, so later badge increments can show single
        // dialogs again.
        db.execSQL("update ChatRecent set CR_IsShow='0' where CR_Type='99'");
        db.close();
    }

    public void delAllLxr() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_deleAllLxr();
            }
        } else {
            Sync_deleAllLxr();
        }
    }


    /**
     * 根据用户ID获取最近会话列表，应用于联系人列表的显示，以及搜索时显示结果
     *
     * @param userID 当前登录的用户ID
     * @param searchString 搜索的条件字段
     * @return 搜索结果的列表
     */
    private ArrayList<ChatRecentModel> Sync_getChatRecentListWithUserID(String userID, String searchString) {
        ArrayList<ChatRecentModel> chatRecentModelList = new ArrayList<ChatRecentModel>();

        SQLiteDatabase db = null;
        Cursor cur = null;

        // Settings supply the display language; the other table helpers resolve chat partners,
        // group membership, group names and tasks for each row.
        LZImApplication lzImApplication = LZImApplication.getInstance();
        LZSharePreferenceUtil spUtil = lzImApplication.getSpUtil();
        UserDB userDB = new UserDB(context);
        PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(context);
        PublicGroupDB publicGroupDB = new PublicGroupDB(context);
        TaskDB taskDB = new TaskDB(context);

        // Localized bracketed labels that replace stored image, file and folder prefixes in either
        // their English or Chinese form.
        String IMAGETYPESTR = "[" + context.getString(R.string.public_image) + "]";
        String FILETYPESTR = "[" + context.getString(R.string.public_file) + "]";
        String FOLDERTYPESTR = "[" + context.getString(R.string.public_folder) + "]";
        try {

            db = lzimdbHelper.getWritableDatabase();

            String getData = "Select " +
                    "CR_DialogID," +
                    "CR_SenderID," +
                    "CR_SendTime," +
                    "CR_Type," +
                    "CR_BadgeCount," +
                    "CR_IsShow," +
                    "CR_MsgType," +
                    "CR_LastContent,";

            getData += "User.username,";
            getData += "User.usernameen ";
            getData += "From ChatRecent ";
            // The inner join drops rows whose CR_SenderID has no matching User.userid, for chats
            // and tasks alike.
            getData += "inner join User on ChatRecent.CR_SenderID=User.userid ";
            // Only visible rows are read; rows come out grouped by CR_Type ascending, and within
            // each group by CR_SendTime descending as stored text.
            getData += "Where CR_IsShow='1' Order by CR_Type asc,CR_SendTime desc";

            cur = db.rawQuery(getData, null);

            while (cur.moveToNext()) {
                boolean needAdd = false;

                // With no search string, every row that survives the checks below is kept;
                // otherwise a row is kept only when one of the searches below matches.
                if (TextUtils.isEmpty(searchString))
                    needAdd = true;

                String dialogID = (cur.getString(cur.getColumnIndex("CR_DialogID")));
                String senderID = (cur.getString(cur.getColumnIndex("CR_SenderID")));
                Date sendTime = LZDateUtil.str2Date(cur.getString(cur.getColumnIndex("CR_SendTime")));
                int type = (cur.getInt(cur.getColumnIndex("CR_Type")));
                int badgecount = (cur.getInt(cur.getColumnIndex("CR_BadgeCount")));

                String msgType = (cur.getString(cur.getColumnIndex("CR_MsgType")));
                String lastContent = (cur.getString(cur.getColumnIndex("CR_LastContent")));
                // A null last content becomes empty so the prefix checks and the final search
                // never see a null.
                if (lastContent == null)
                    lastContent = "";
                String userName = (cur.getString(cur.getColumnIndex("username")));
                String userNameEN = (cur.getString(cur.getColumnIndex("usernameen")));

                // String.replace swaps every occurrence, not only the leading one; e.g.
                // "[File]a.txt" becomes FILETYPESTR followed by "a.txt".
                if (lastContent.startsWith("[Image]") || lastContent.startsWith("[图片]")) {
                    lastContent = lastContent.replace("[Image]", IMAGETYPESTR).replace("[图片]", IMAGETYPESTR);
                }
                if (lastContent.startsWith("[File]") || lastContent.startsWith("[文件]")) {
                    lastContent = lastContent.replace("[File]", FILETYPESTR).replace("[文件]", FILETYPESTR);
                }
                if (lastContent.startsWith("[Folder]") || lastContent.startsWith("[文件夹]")) {
                    lastContent = lastContent.replace("[Folder]", FOLDERTYPESTR).replace("[文件夹]", FOLDERTYPESTR);
                }


                ChatRecentModel chatRecentModel = new ChatRecentModel();
                // Type 99 rows are chats, and CR_MsgType chooses the branch. A chat row whose
                // msgType is neither "chat" nor a group type gets no title, and is kept only on an
                // empty search or a last-content match.
                if (type == 99) {//聊天
                    //挺有病啊 这个是检查msgtype
                    if (!TextUtils.isEmpty(msgType) && msgType.equals("chat")) {
                        chatRecentModel.setMsgType(msgType);
                        if (!TextUtils.isEmpty(lastContent)) {
                            chatRecentModel.setLastContent(lastContent);
                        }

                        //关键代码
                        String receiveUserID = LZDataManager.GetReceiveUserIDByDialogID(dialogID, userID);
                        // The other participant is derived from the dialog ID and the current
                        // user. A row is dropped from the list when no participant is found or
                        // when UserDB returns no info map for it.
                        if (TextUtils.isEmpty(receiveUserID))
                            continue;

                        ConcurrentHashMap<String, String> users = userDB.getChatRecentSomeInfo(receiveUserID);
                        if (users == null)
                            continue;

                        String new_userName = users.get("username_ext");
                        String new_userNameEN = users.get("usernameen_ext");
                        String queryField = users.get("queryfield");
                        String showStatus = users.get("showstatus");
                        String isOnLine = users.get("userModelIsOnLine");
                        String new_senderID = users.get("senderid");

                        // The row's own sender is kept even though the info map also carries a
                        // senderid entry.
                        chatRecentModel.setSenderID(senderID);//必须是senderID

                        // Online state is set only for the exact strings "true" and "false";
                        // anything else leaves the model's default.
                        if (!TextUtils.isEmpty(isOnLine) && isOnLine.equals("true")) {
                            chatRecentModel.setUserModelIsOnLine(true);
                        }
                        if (!TextUtils.isEmpty(isOnLine) && isOnLine.equals("false")) {
                            chatRecentModel.setUserModelIsOnLine(false);
                        }

                        chatRecentModel.setUserModelOnLineMode(showStatus);

                        // Language 1 titles with usernameen_ext and language 2 with username_ext,
                        // each falling back to the other when empty or the literal text "null".
                        // Language 0, or any other value, sets no title.
                        switch (spUtil.getLZIMLanguage()) {
                            case 0:
                                break;
                            case 1:
                                if (TextUtils.isEmpty(new_userNameEN) || new_userNameEN.equals("null"))
                                    new_userNameEN = new_userName;

                                chatRecentModel.setTitle(new_userNameEN);
                                break;
                            case 2:
                                if (TextUtils.isEmpty(new_userName) || new_userName.equals("null"))
                                    new_userName = new_userNameEN;

                                chatRecentModel.setTitle(new_userName);
                                break;
                        }
                        //queryfield中包含搜索字段时，应该显示
                        if (!TextUtils.isEmpty(queryField) && !TextUtils.isEmpty(searchString)) {
                            if (queryField.indexOf(searchString) >= 0)
                                needAdd = true;
                        }
                    } else if ((!TextUtils.isEmpty(msgType) && msgType.equals("lzpublicgroup"))
                            || (!TextUtils.isEmpty(msgType) && msgType.equals("groupchat"))) {
                        chatRecentModel.setMsgType(msgType);
                        chatRecentModel.setSenderID(senderID);
                        if (!TextUtils.isEmpty(lastContent)) {
                            chatRecentModel.setLastContent(lastContent);
                        }

                        //关键代码
                        String publicGroupID = dialogID;
                        // For group chats the dialog ID is the group ID; rows for groups the
                        // current user is not a member of are dropped.
                        boolean isExist = publicGroupFriendDB.checkUserIsInGroup(publicGroupID, userID);
                        if (!isExist)
                            continue;

                        // Same language fallback as above, but it uses the joined User columns and
                        // sets the sender name, because the group name becomes the title.
                        switch (spUtil.getLZIMLanguage()) {
                            case 0:
                                break;
                            case 1:
                                if (TextUtils.isEmpty(userNameEN) || userNameEN.equals("null"))
                                    userNameEN = userName;

                                chatRecentModel.setSenderName(userNameEN);
                                break;
                            case 2:
                                if (TextUtils.isEmpty(userName) || userName.equals("null"))
                                    userName = userNameEN;

                                chatRecentModel.setSenderName(userName);
                                break;
                        }


                        // The group name comes from PublicGroupDB, and a search match on it also
                        // keeps the row.
                        String groupName = publicGroupDB.getPublicGroupNameWithDialogID(dialogID);
                        chatRecentModel.setTitle(groupName);

                        if (!TextUtils.isEmpty(searchString) && groupName.indexOf(searchString) >= 0) {
                            needAdd = true;
                        }
                    }

                    // The last-content search applies to every chat row after the other matches,
                    // so e.g. search "ok" keeps a chat whose last message contains "ok" even when
                    // no name matches.
                    if (!TextUtils.isEmpty(searchString) && !needAdd && lastContent.indexOf(searchString) >= 0) {
                        needAdd = true;
                    }
                } else {
                    //关键代码
                    TaskModel taskModel = taskDB.getTaskModel(dialogID);
                    // Non-chat rows need a matching task from TaskDB or are dropped. They have no
                    // search test, so they appear only when searchString is empty.
                    if (taskModel == null)
                        continue;

                    chatRecentModel.setTaskModel(taskModel);
                }


                if (needAdd) {
                    // Common fields are filled only for rows that will be returned.
                    chatRecentModel.setDialogID(dialogID);

                    if (!TextUtils.isEmpty(msgType)) {
                        chatRecentModel.setMsgType(msgType);
                    }

                    chatRecentModel.setSendTime(sendTime);
                    chatRecentModel.setType(type);

                    //聊天且发送者是当前用户时，未读数置0
                    if (type == 99 && userID.equals(senderID)) {
                        // The current user's own last chat message counts as read. The comparison
                        // is exact, so userID must match the stored uppercased sender ID.
                        chatRecentModel.setBadgeCount(0);
                    } else {
                        chatRecentModel.setBadgeCount(badgecount);
                    }

                    chatRecentModelList.add(chatRecentModel);
                }
            }

        } catch (Exception e) {
            // An exception ends the loop; the rows gathered so far are still returned.
            L.d("ChatRecentDB", "从数据库中获取最近联系人列表发生异常: " + e.getMessage());
        } finally {

            if (db != null)
                db.close();

            if (cur != null)
                cur.close();
        }

        return chatRecentModelList;
    }


    /**
     * 根据会话ID获取单个会话
     *
     * @param dialogID 会话ID
     * @return ChatRecentModel
     */
    private ChatRecentModel Sync_getChatRecentModel(String dialogID) {
        ChatRecentModel chatRecentModel = null;
        SQLiteDatabase db = null;
        Cursor cur = null;

        try {

            // Reads only the seven original columns, so message type, last content and
            // auto-download marks stay unset in the result.
            db = lzimdbHelper.getReadableDatabase();

            String getDate = "Select " +
                    "CR_DialogID," +
                    "CR_SenderID," +
                    "CR_SendTime," +
                    "CR_Type," +
                    "CR_BadgeCount," +
                    "CR_IsShow" +
                    " From ChatRecent Where CR_DialogID=?";

            cur = db.rawQuery(getDate, new String[]{dialogID});

            // Returns null when no row matches or the query throws.
            if (cur.moveToFirst()) {
                chatRecentModel = new ChatRecentModel();

                chatRecentModel.dialogid = dialogID;
                chatRecentModel.senderid = cur.getString(cur.getColumnIndex("CR_SenderID"));
                chatRecentModel.sendtime = LZDateUtil.str2Date(cur.getString(cur.getColumnIndex("CR_SendTime")));
                chatRecentModel.type = cur.getInt(cur.getColumnIndex("CR_Type"));
                chatRecentModel.badgecount = cur.getInt(cur.getColumnIndex("CR_BadgeCount"));
                // CR_IsShow is read as an int, so '1' becomes 1 and '0' becomes 0.
                chatRecentModel.isshow = cur.getInt(cur.getColumnIndex("CR_IsShow"));
            }
        } catch (Exception e) {
            L.d("ChatRecentDB", "根据会话dialogID从数据库中获取ChatRecentModel发生异常: " + e.getMessage());
        } finally {
            if (cur != null)
                cur.close();

            if (db != null)
                db.close();
        }


        return chatRecentModel;
    }

    /**
     * 获取所有聊天的未读信息
     *
     * @return 未读信息的总条数
     */
    private int Sync_getAllMessageBadgeCount() {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        LZImApplication lzImApplication = LZImApplication.getInstance();
        LZSharePreferenceUtil spUtil = lzImApplication.getSpUtil();

        // The current user comes from settings, not from a parameter.
        String userID = spUtil.getCurrentUserID();

        int totalCount = 0;
        // The SQL keeps visible task rows, plus visible chat rows whose sender is set and is not
        // the current user. The loop then applies the same partner and membership checks that
        // Sync_getChatRecentListWithUserID uses.
        String getData = "Select " +
                "CR_DialogID," +
                "CR_Type," +
                "CR_MsgType," +
                "CR_BadgeCount " +
                "From ChatRecent " +
                "Where  CR_IsShow='1' and (" +
                "CR_Type<>? or (" +
                "CR_Type=? and CR_SenderID<>? and ifnull(CR_SenderID,'')<>''))";

        // The first two parameters take the chat type 99; the third excludes rows the current user
        // sent.
        Cursor cur = db.rawQuery(getData, new String[]{"99", "99", userID});
        try {

        UserDB userDB = new UserDB(LZImApplication.getInstance().getApplicationContext());
        String dialogID;
        int type;
        String msgType;
        int badgecount;

        while (cur.moveToNext()) {
            dialogID = (cur.getString(cur.getColumnIndex("CR_DialogID")));
            type = (cur.getInt(cur.getColumnIndex("CR_Type")));
            msgType = (cur.getString(cur.getColumnIndex("CR_MsgType")));
            badgecount = cur.getInt(cur.getColumnIndex("CR_BadgeCount"));

            // Example: a task row with 2, a one-to-one chat with 3 whose partner UserDB knows, and
            // a group chat with 4 for a group the user is not in give a total of 5.
            if (type == 99) {//消息
                if ("chat".equals(msgType)) {
                    String receiveUserID = LZDataManager.GetReceiveUserIDByDialogID(dialogID, userID);
                    if (!TextUtils.isEmpty(receiveUserID)) {
                        ConcurrentHashMap<String, String> users = userDB.getChatRecentSomeInfo(receiveUserID);//关键代码，注意！
                        if (users != null) {
                            totalCount += badgecount;
                        }
                    }
                } else if (("lzpublicgroup".equals(msgType) || "groupchat".equals(msgType)) && !TextUtils.isEmpty(dialogID)) {
                    // A new PublicGroupFriendDB is built for each group row.
                    boolean isExisit = new PublicGroupFriendDB(context).checkUserIsInGroup(dialogID, userID);//关键代码，注意！
                    if (isExisit)
                        totalCount += badgecount;
                }
            } else {
                // Task rows are added without any membership or partner check.
                totalCount += badgecount;
            }
        }

        } finally {
            // The finally block closes the cursor and database even if a helper lookup throws.
            cur.close();
            db.close();
        }

        return totalCount;
    }

    /**
     * 根据任务类型获取此类型任务的badgecount
     *
     * @param taskType 任务的类型
     * @return 此类型任务的badgecount
     */
    public int Sync_getTaskBadgeCount(String taskType) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

        int badgeCount = 0;
        String getData = "Select CR_BadgeCount From ChatRecent Where CR_Type=?";

        Cursor cur = db.rawQuery(getData, new String[]{taskType});

        // If several rows share the type, the last one read wins; with none the result is 0.
        while (cur.moveToNext()) {
            badgeCount = cur.getInt(cur.getColumnIndex("CR_BadgeCount"));
        }

        cur.close();
        db.close();

        return badgeCount;
    }

    /**
     * 根据选中dialogID来判断，该对话是否已读
     *
     * @param dialogID 对话ID
     * @return 未读数是否是0
     */
    private boolean Sync_getChatMessageBageCountWithDialogID(String dialogID) {
        boolean skipRefresh = false;
        SQLiteDatabase db = null;
        Cursor cur = null;

        try {
            db = lzimdbHelper.getWritableDatabase();

            String getData = "Select CR_BadgeCount From ChatRecent Where CR_DialogID=?";

            cur = db.rawQuery(getData, new String[]{dialogID});

            int badgeCount = 0;
            // When no row exists, badgeCount stays 0, which also reports skipRefresh as true.
            while (cur.moveToNext()) {
                badgeCount = cur.getInt(cur.getColumnIndex("CR_BadgeCount"));
            }

            if (badgeCount <= 0)
                skipRefresh = true;

        } catch (Exception e) {
            // On failure skipRefresh stays false.
            L.d("ChatRecentDB", "获取消息是否未读时发生异常: " + e.getMessage());
        } finally {
            if (db != null)
                db.close();

            if (cur != null)
                cur.close();
        }

        return skipRefresh;
    }

    /**
     * @param dialogid 会话ID
     * @return 单个对话最近下载的model
     */
    public ChatRecentModel Sync_getLastDownloadModel(String dialogid) {

        ChatRecentModel chatRecentModel = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        String LastDownTime = "";
        String LastDownMsgID = "";
        try {
            db = lzimdbHelper.getReadableDatabase();
            // ifnull turns missing marks into empty strings, so the emptiness check below covers
            // both NULL and ''.
            String getDate = "Select " +
                    "ifnull(CR_AutoDownLoadDatetime,'') as CR_AutoDownLoadDatetime," +
                    "ifnull(CR_AutoDownLoadMsgId,'') as CR_AutoDownLoadMsgId " +
                    "From ChatRecent Where CR_DialogID=?";

            cur = db.rawQuery(getDate, new String[]{dialogid});

            if (cur.moveToFirst()) {
                LastDownTime = cur.getString(cur.getColumnIndex("CR_AutoDownLoadDatetime"));
                LastDownMsgID = cur.getString(cur.getColumnIndex("CR_AutoDownLoadMsgId"));

                // Both marks must be present; otherwise null is returned, as it is for a missing
                // row or an error.
                if (!TextUtils.isEmpty(LastDownTime) && !TextUtils.isEmpty(LastDownMsgID)) {
                    chatRecentModel = new ChatRecentModel();
                    chatRecentModel.dialogid = dialogid;
                    chatRecentModel.lastDownTime = LastDownTime;
                    chatRecentModel.lastDownMsgID = LastDownMsgID;
                }
            }
        } catch (Exception e) {
            L.d("ChatRecentDB", "获取最后一次自动下载聊天记录时间发生异常: " + e.getMessage());
        } finally {
            if (cur != null)
                cur.close();

            if (db != null)
                db.close();
        }

        return chatRecentModel;
    }
    //下面的方法，是升级后，更新数据库用的

    private boolean updateFor6CR_MsgType() {
        // Each version-6 backfill takes the lock on its own, holding it for a single statement.
        boolean updateResult;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                updateResult = Sync_updateFor6CR_MsgType();
            }
        } else {
            updateResult = Sync_updateFor6CR_MsgType();
        }

        return updateResult;
    }

    private boolean updateFor6LastContent_ChatTypeText() {
        boolean updateResult;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                updateResult = Sync_updateFor6LastContent_ChatTypeText();
            }
        } else {
            updateResult = Sync_updateFor6LastContent_ChatTypeText();
        }

        return updateResult;

    }

    private boolean updateFor6LastContent_ChatTypeFile() {
        boolean updateResult;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                updateResult = Sync_updateFor6LastContent_ChatTypeFile();
            }
        } else {
            updateResult = Sync_updateFor6LastContent_ChatTypeFile();
        }

        return updateResult;

    }


    private boolean updateFor6LastContent_ChatTypeImage() {
        boolean updateResult;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                updateResult = Sync_updateFor6LastContent_ChatTypeImage();
            }
        } else {
            updateResult = Sync_updateFor6LastContent_ChatTypeImage();
        }

        return updateResult;

    }

    private boolean Sync_updateFor6CR_MsgType() {
        SQLiteDatabase db = null;
        boolean updateResult = false;
        try {
            db = lzimdbHelper.getWritableDatabase();

            // Copies the message type from the ChatLog_Log entry whose CL_MsgID equals the row's
            // CR_FKID; chat rows without such an entry get NULL.
            db.execSQL("update ChatRecent set CR_MsgType = " +
                            "(select a.CL_MsgType from ChatLog_Log a where a.CL_MsgID=ChatRecent.CR_FKID) " +
                            "Where CR_Type=?",
                    new String[]{Integer.toString(99)});

            updateResult = true;
        } catch (Exception e) {
            L.d("ChatRecentDB", "更新当前表中CR_MsgType字段内容，根据聊天记录ChatLog_Log表中的CL_MsgType，发生异常: " + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }

        return updateResult;
    }

    private boolean Sync_updateFor6LastContent_ChatTypeText() {
        // Always returns true; a failing statement throws instead of returning false.
        boolean updateResult = true;

        // Fills only chat rows whose last content is NULL or empty, using the text of their linked
        // log entry. Rows whose entry is not of type txt get NULL from the subquery, which keeps
        // them empty for the file and image passes.
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

        //最后聊天内容为“”（空字符串）
        String sql = "update ChatRecent set CR_LastContent = " +
                "(select a.CL_ContentText from ChatLog_Log a where a.CL_MsgID=ChatRecent.CR_FKID" +
                " and a.CL_ChatType='txt') " +
                "Where CR_Type='" + Integer.toString(99) + "' and ifnull(CR_LastContent,'')=''";

        db.execSQL(sql);

        db.close();

        return updateResult;
    }

    private boolean Sync_updateFor6LastContent_ChatTypeFile() {
        boolean updateResult = true;

        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

        // The label is built from the current string resource and joined in SQL in front of the
        // file entry's text, e.g. the label followed by "a.pdf".
        String FILETYPESTR = "[" + context.getString(R.string.public_file) + "]";
        String sql = "update ChatRecent set CR_LastContent = " +
                "(select '" + FILETYPESTR + "'||a.CL_ContentText from ChatLog_Log a where a.CL_MsgID=ChatRecent.CR_FKID" +
                " and a.CL_ChatType='file') " +
                "Where CR_Type='" + Integer.toString(99) + "' and ifnull(CR_LastContent,'')=''";

        db.execSQL(sql);

        db.close();

        return updateResult;
    }

    /**
     * Public, so calling it directly skips the lock that updateFor6LastContent_ChatTypeImage
     * takes.
     */
    public boolean Sync_updateFor6LastContent_ChatTypeImage() {
        boolean updateResult = true;

        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

        // Image rows get only the label, without the log entry's text.
        String IMAGETYPESTR = "[" + context.getString(R.string.public_image) + "]";
        String sql = "update ChatRecent set CR_LastContent = " +
                "(select '" + IMAGETYPESTR + "' from ChatLog_Log a where a.CL_MsgID=ChatRecent.CR_FKID" +
                " and a.CL_ChatType='image') " +
                "Where CR_Type='" + Integer.toString(99) + "' and ifnull(CR_LastContent,'')=''";

        db.execSQL(sql);

        db.close();

        return updateResult;
    }
}
