/*
 * Application subclass that sets up app-wide state at start-up and offers it through a static
 * instance. onCreate publishes the instance, builds the emoticon table, installs the crash handler
 * and fills the user cache. Other code then reads shared preferences and a group-creator name
 * cache, and converts emoticon codes between their text form and an index form based on the
 * table's insertion order. It can also copy the app database directory into another directory. It
 * tracks the activities opened under the current tab, so reopening one closes it and everything
 * opened after it.
 */
package com.obrobex.im.common;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.LZStringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

public class LZImApplication extends LZIMBaseApplication {

    /**
     * Maps an emoticon code to a drawable id. Insertion order matters: a key's position is the
     * number used by ChangeTextToIndex and ChangeIndexToText, so "[/笑]" is 0 and "[/时间]" is 119.
     */
    public static final LinkedHashMap<String, Integer> mFaceMap = new LinkedHashMap<>();
    /**
     * 获得SharedPreference的文件名前缀
     */
    public static final String SP_FILE_NAME = "main_sp";
    /**
     * 输出Log时的TAG
     */
    private static final String TAG = "ImApplication";
    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static LZImApplication imApplication;
    public static LZSharePreferenceUtil mSpUtil;

    // 公开群的创建人昵称缓存
    private ConcurrentHashMap<String, String> publicGroupCreaterNameCache;

    //拷贝数据库文件
    private String url1 = "/data/data/com.obrobex.im/databases/"; //数据库所在目录
    /**
     * Set in onCreate from FilePathUtil.getFileDBDir; it is the copy target and is joined to file
     * names by plain string concatenation.
     */
    private String url2; //存放新的数据库的目录

    private UserInfoDB userInfoDB;

    /**
     * Snapshot of mFaceMap's keys in order, built lazily on the first conversion call and never
     * rebuilt, so keys added to mFaceMap afterwards are not seen by the conversions.
     */
    private static ArrayList<String> CHIN_FACE_ARRAYLIST = null;
    // 当前用户在哪个tab
    private String nowTabString = "";
    // 存储当前tab下打开的Activity
    private LinkedList<Activity> nowTabActivityList = new LinkedList<Activity>();

    public static LZImApplication getInstance() {
        return imApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that code run later in onCreate can already call getInstance.
        imApplication = this;

        userInfoDB = new UserInfoDB(this);

        url2 = FilePathUtil.getFileDBDir(this);

        L.d(TAG, "LZImApplication创建");

        // 公开群的创建人昵称缓存
        publicGroupCreaterNameCache = new ConcurrentHashMap<String, String>();

        // 初始化Emoji图表归档
        initFaceMap();

        // 捕捉未知异常
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        // Loads all user info into userFreshFilePathCache only while that cache is empty, using a
        // fresh UserInfoDB rather than the userInfoDB field.
        if (userFreshFilePathCache.size() == 0) {
            UserInfoDB userDB = new UserInfoDB(this);
            userDB.getAllUserInfoModelToCache();
        }
    }

    /**
     * 把数据库目录下的文件和文件夹拷贝到指定文件目录
     */
    public void copyIMDB_File() {
        // Creates url2 and any missing parents; an existing directory is left as is.
        new File(url2).mkdirs(); //新建文件目录，与拷贝前的不同

        //拷贝前源文件下所有文件
        File[] file = (new File(url1)).listFiles();

        // Any exception, including the one raised when listFiles returns null because url1 cannot
        // be listed, ends the loop in the empty catch below; files already copied stay in place.
        try {
            //使用文件流对文件的读写操作，可以同时读写内容、文件夹或二进制文件
            for (int i = 0; i < file.length; i++) {
                //若复制的是文件，使用文件流的拷贝方法
                if (file[i].isFile()) {
                    File sourceFile = file[i];
                    //定位拷贝到的目标文件
                    File targetFile = new File(url2 + file[i].getName());
                    copyFile(sourceFile, targetFile);
                }
                //若复制的是文件夹，用递归思想
                if (file[i].isDirectory()) {
                    String dir1 = url1 + file[i].getName();
                    String dir2 = url2 + file[i].getName();
                    copyDirectiory(dir1, dir2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies bytes in 5120-byte (1024 * 5) chunks; an existing target is truncated and overwritten
     * by FileOutputStream, and IOExceptions go to the caller.
     */
    private void copyFile(File sourceFile, File targetFile) throws IOException {
        L.d(TAG, "执行文件复制操作，原路径为: " + sourceFile.getAbsolutePath() + "新路径为: " + targetFile.getAbsolutePath());

        //新建文件输入流并对它进行缓冲
        BufferedInputStream inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
        // The nested try/finally blocks close the output stream and then the input stream even
        // when reading or writing throws; if opening the output fails, the input is still closed.
        try {
            //新建文件输出流并对它进行缓冲
            BufferedOutputStream outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            try {
                //缓冲数组
                byte[] b = new byte[1024 * 5];
                int len;
                // read returns -1 at end of file; only len bytes are written because the last
                // chunk is usually shorter than the buffer.
                while ((len = inBuff.read(b)) != -1) {
                    outBuff.write(b, 0, len);
                }
                //刷新此缓冲的输出流
                outBuff.flush();
            } finally {
                //关闭流
                outBuff.close();
            }
        } finally {
            inBuff.close();
        }
    }

    /**
     * Recursively mirrors sourceDir into targetDir, creating it first, copying each file with
     * copyFile and recursing into each subdirectory.
     */
    private void copyDirectiory(String sourceDir, String targetDir) throws IOException {
        //新建目标目录
        (new File(targetDir)).mkdirs();
        //获取源文件夹当前下的文件或目录
        File[] file = (new File(sourceDir)).listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                //源文件
                File sourceFile = file[i];
                //目标文件
                File targetFile = new File(new File(targetDir).getAbsolutePath() + File.separator + file[i].getName());
                copyFile(sourceFile, targetFile);
            }
            if (file[i].isDirectory()) {
                //准备复制的源文件夹
                String dir1 = sourceDir + "/" + file[i].getName();
                //准备复制的目标文件夹
                String dir2 = targetDir + "/" + file[i].getName();
                copyDirectiory(dir1, dir2);
            }
        }
    }

    /**
     * 判断并缓存群主昵称
     */
    public void addPublicGroupCreaterNameToCache(String groupid, String createrName) {
        // Keeps only the first name stored for a group: null or empty ids and names are ignored,
        // and an id already present is not overwritten.
        if (this != null && !TextUtils.isEmpty(groupid) && !TextUtils.isEmpty(createrName) && !publicGroupCreaterNameCache.containsKey(groupid)) {
            if (publicGroupCreaterNameCache == null) {
                publicGroupCreaterNameCache = new ConcurrentHashMap<String, String>();
            }
            if (!publicGroupCreaterNameCache.containsKey(groupid)) {
                publicGroupCreaterNameCache.put(groupid, createrName);
            }
        }
    }

    /**
     * Returns null when nothing is cached for groupid; a null groupid makes ConcurrentHashMap.get
     * throw NullPointerException.
     */
    public String getPublicGroupModelCreaterNameWithCache(String groupid) {
        return publicGroupCreaterNameCache.get(groupid);
    }

    public boolean isContainsKeyPublicGroupModelCreaterNameWithCache(String groupid) {
        return publicGroupCreaterNameCache.containsKey(groupid);
    }

    /**
     * Creates the preferences helper once, with double-checked locking on the
     * LZSharePreferenceUtil class object; it is kept in the static mSpUtil, so every caller gets
     * the same helper for the "main_sp" name.
     */
    public LZSharePreferenceUtil getSpUtil() {
        if (mSpUtil == null) {
            synchronized (LZSharePreferenceUtil.class) {
                if (mSpUtil == null) {
                    mSpUtil = new LZSharePreferenceUtil(LZImApplication.SP_FILE_NAME);
                }
            }
        }
        return mSpUtil;
    }

    /**
     * Runs from onCreate. Because mFaceMap is static, a later call re-puts the same keys, and
     * LinkedHashMap keeps each existing key in its first position, so the indexes stay stable;
     * faceN is put at position N.
     */
    private synchronized void initFaceMap() {
        mFaceMap.put("[/笑]", R.drawable.face0);
        mFaceMap.put("[/撇嘴]", R.drawable.face1);
        mFaceMap.put("[/色]", R.drawable.face2);
        mFaceMap.put("[/发呆]", R.drawable.face3);
        mFaceMap.put("[/得意]", R.drawable.face4);
        mFaceMap.put("[/流泪]", R.drawable.face5);
        mFaceMap.put("[/害羞]", R.drawable.face6);
        mFaceMap.put("[/闭嘴]", R.drawable.face7);
        mFaceMap.put("[/睡]", R.drawable.face8);
        mFaceMap.put("[/大哭]", R.drawable.face9);
        mFaceMap.put("[/尴尬]", R.drawable.face10);
        mFaceMap.put("[/发怒]", R.drawable.face11);
        mFaceMap.put("[/调皮]", R.drawable.face12);
        mFaceMap.put("[/呲牙]", R.drawable.face13);
        mFaceMap.put("[/惊讶]", R.drawable.face14);
        mFaceMap.put("[/难过]", R.drawable.face15);
        mFaceMap.put("[/酷]", R.drawable.face16);
        mFaceMap.put("[/冷汗]", R.drawable.face17);
        mFaceMap.put("[/抓狂]", R.drawable.face18);
        mFaceMap.put("[/吐]", R.drawable.face19);
        mFaceMap.put("[/偷笑]", R.drawable.face20);
        mFaceMap.put("[/可爱]", R.drawable.face21);
        mFaceMap.put("[/白眼]", R.drawable.face22);
        mFaceMap.put("[/傲慢]", R.drawable.face23);
        mFaceMap.put("[/饥饿]", R.drawable.face24);
        mFaceMap.put("[/困]", R.drawable.face25);
        mFaceMap.put("[/惊恐]", R.drawable.face26);
        mFaceMap.put("[/流汗]", R.drawable.face27);
        mFaceMap.put("[/憨笑]", R.drawable.face28);
        mFaceMap.put("[/大兵]", R.drawable.face29);
        mFaceMap.put("[/奋斗]", R.drawable.face30);
        mFaceMap.put("[/咒骂]", R.drawable.face31);
        mFaceMap.put("[/疑问]", R.drawable.face32);
        mFaceMap.put("[/嘘..]", R.drawable.face33);
        mFaceMap.put("[/晕]", R.drawable.face34);
        mFaceMap.put("[/折磨]", R.drawable.face35);
        mFaceMap.put("[/衰]", R.drawable.face36);
        mFaceMap.put("[/骷髅]", R.drawable.face37);
        mFaceMap.put("[/敲打]", R.drawable.face38);
        mFaceMap.put("[/再见]", R.drawable.face39);
        mFaceMap.put("[/擦汗]", R.drawable.face40);
        mFaceMap.put("[/抠鼻]", R.drawable.face41);
        mFaceMap.put("[/鼓掌]", R.drawable.face42);
        mFaceMap.put("[/糗大了]", R.drawable.face43);
        mFaceMap.put("[/坏笑]", R.drawable.face44);
        mFaceMap.put("[/左哼哼]", R.drawable.face45);
        mFaceMap.put("[/右哼哼]", R.drawable.face46);
        mFaceMap.put("[/哈欠]", R.drawable.face47);
        mFaceMap.put("[/鄙视]", R.drawable.face48);
        mFaceMap.put("[/委屈]", R.drawable.face49);
        mFaceMap.put("[/快哭了]", R.drawable.face50);
        mFaceMap.put("[/奸笑]", R.drawable.face51);
        mFaceMap.put("[/亲亲]", R.drawable.face52);
        mFaceMap.put("[/吓]", R.drawable.face53);
        mFaceMap.put("[/可怜]", R.drawable.face54);
        mFaceMap.put("[/菜刀]", R.drawable.face55);
        mFaceMap.put("[/西瓜]", R.drawable.face56);
        mFaceMap.put("[/啤酒]", R.drawable.face57);
        mFaceMap.put("[/篮球]", R.drawable.face58);
        mFaceMap.put("[/乒乓]", R.drawable.face59);
        mFaceMap.put("[/咖啡]", R.drawable.face60);
        mFaceMap.put("[/饭]", R.drawable.face61);
        mFaceMap.put("[/猪头]", R.drawable.face62);
        mFaceMap.put("[/玫瑰]", R.drawable.face63);
        mFaceMap.put("[/凋谢]", R.drawable.face64);
        mFaceMap.put("[/示爱]", R.drawable.face65);
        mFaceMap.put("[/爱心]", R.drawable.face66);
        mFaceMap.put("[/心碎]", R.drawable.face67);
        mFaceMap.put("[/蛋糕]", R.drawable.face68);
        mFaceMap.put("[/闪电]", R.drawable.face69);
        mFaceMap.put("[/炸弹]", R.drawable.face70);
        mFaceMap.put("[/刀]", R.drawable.face71);
        mFaceMap.put("[/足球]", R.drawable.face72);
        mFaceMap.put("[/瓢虫]", R.drawable.face73);
        mFaceMap.put("[/便便]", R.drawable.face74);
        mFaceMap.put("[/月亮]", R.drawable.face75);
        mFaceMap.put("[/太阳]", R.drawable.face76);
        mFaceMap.put("[/礼物]", R.drawable.face77);
        mFaceMap.put("[/拥抱]", R.drawable.face78);
        mFaceMap.put("[/强]", R.drawable.face79);
        mFaceMap.put("[/弱]", R.drawable.face80);
        mFaceMap.put("[/握手]", R.drawable.face81);
        mFaceMap.put("[/胜利]", R.drawable.face82);
        mFaceMap.put("[/抱拳]", R.drawable.face83);
        mFaceMap.put("[/勾引]", R.drawable.face84);
        mFaceMap.put("[/拳头]", R.drawable.face85);
        mFaceMap.put("[/差劲]", R.drawable.face86);
        mFaceMap.put("[/爱你]", R.drawable.face87);
        mFaceMap.put("[/NO]", R.drawable.face88);
        mFaceMap.put("[/OK]", R.drawable.face89);
        mFaceMap.put("[/爱情]", R.drawable.face90);
        mFaceMap.put("[/飞吻]", R.drawable.face91);
        mFaceMap.put("[/跳跳]", R.drawable.face92);
        mFaceMap.put("[/发抖]", R.drawable.face93);
        mFaceMap.put("[/恼火]", R.drawable.face94);
        mFaceMap.put("[/转圈]", R.drawable.face95);
        mFaceMap.put("[/磕头]", R.drawable.face96);
        mFaceMap.put("[/回头]", R.drawable.face97);
        mFaceMap.put("[/跳绳]", R.drawable.face98);
        mFaceMap.put("[/Byebye]", R.drawable.face99);
        mFaceMap.put("[/激动]", R.drawable.face100);
        mFaceMap.put("[/街舞]", R.drawable.face101);
        mFaceMap.put("[/献吻]", R.drawable.face102);
        mFaceMap.put("[/左太极]", R.drawable.face103);
        mFaceMap.put("[/右太极]", R.drawable.face104);
        mFaceMap.put("[/非典]", R.drawable.face105);
        mFaceMap.put("[/闪人]", R.drawable.face106);
        mFaceMap.put("[/找]", R.drawable.face107);
        mFaceMap.put("[/美眉]", R.drawable.face108);
        mFaceMap.put("[/猫]", R.drawable.face109);
        mFaceMap.put("[/狗]", R.drawable.face110);
        mFaceMap.put("[/钱]", R.drawable.face111);
        mFaceMap.put("[/灯泡]", R.drawable.face112);
        mFaceMap.put("[/酒杯]", R.drawable.face113);
        mFaceMap.put("[/音乐]", R.drawable.face114);
        mFaceMap.put("[/药丸]", R.drawable.face115);
        mFaceMap.put("[/吻]", R.drawable.face116);
        mFaceMap.put("[/会议]", R.drawable.face117);
        mFaceMap.put("[/电话]", R.drawable.face118);
        mFaceMap.put("[/时间]", R.drawable.face119);

    }

    /**
     * Copies the keys into a new list in insertion order, so list index N is the key put Nth, e.g.
     * index 1 is "[/撇嘴]".
     */
    public ArrayList<String> GetFaceKeyArray() {
        Set<String> keySet = mFaceMap.keySet();
        ArrayList<String> translateArray = new ArrayList<>();
        translateArray.addAll(keySet);
        return translateArray;
    }

    /**
     * Replaces each EMOTION_URL match found in the key list with "[/N]", N being its list
     * position. Only matches shorter than 8 characters are considered: "[/撇嘴]" (5 characters)
     * becomes "[/1]", while a 9-character match like "[/Byebye]" would stay. Matches missing from
     * the list are left unchanged.
     */
    public String ChangeTextToIndex(String strTextContent) {
        if (CHIN_FACE_ARRAYLIST == null) {
            synchronized (LZImApplication.class) {
                if (CHIN_FACE_ARRAYLIST == null) {
                    CHIN_FACE_ARRAYLIST = GetFaceKeyArray();
                }
            }
        }

        // Matching runs over the original text while replacements go into strTextContent;
        // String.replace changes every occurrence, so a code repeated in the message is converted
        // at its first match.
        Matcher localMatcher = EMOTION_URL.matcher(SpannableString.valueOf(strTextContent));
        while (localMatcher.find()) {
            String textValue = localMatcher.group(0);
            if (localMatcher.end() - localMatcher.start() < 8) {
                int faceIndex = CHIN_FACE_ARRAYLIST.indexOf(textValue);
                if (faceIndex >= 0) {
                    String strnew = "[/" + faceIndex + "]";
                    strTextContent = strTextContent.replace(textValue, strnew);
                }
            }
        }
        return strTextContent;

    }

    /**
     * Reverse of ChangeTextToIndex. Each match gives the text between "[/" and the last "]". When
     * LZStringUtil.isInteger accepts it, the match is under 8 characters and 0 <= N < 120 (the key
     * count), "[/N]" is replaced by the key at N. Example: "[/5]" becomes "[/流泪]", while "[/120]"
     * is out of range and stays.
     */
    public String ChangeIndexToText(String strTextContent) {
        if (CHIN_FACE_ARRAYLIST == null) {
            synchronized (LZImApplication.class) {
                if (CHIN_FACE_ARRAYLIST == null) {
                    CHIN_FACE_ARRAYLIST = GetFaceKeyArray();
                }
            }
        }

        Matcher localMatcher = EMOTION_URL.matcher(SpannableString.valueOf(strTextContent));
        while (localMatcher.find()) {
            String textValue = localMatcher.group(0);
            String strIndex = textValue.substring(textValue.indexOf("[/") + 2, textValue.lastIndexOf("]"));
            if (LZStringUtil.isInteger(strIndex)) {
                if (localMatcher.end() - localMatcher.start() < 8) {
                    int index = Integer.parseInt(strIndex);
                    if (index >= 0 && index < CHIN_FACE_ARRAYLIST.size()) {
                        String strCH = CHIN_FACE_ARRAYLIST.get(index);
                        strTextContent = strTextContent.replace(textValue, strCH);
                    }
                }
            }
        }
        return strTextContent;

    }

    /**
     * Switching tabs empties the tracked list without calling finish on the activities it held.
     */
    public void setNowTabString(String nowTabString) {
        this.nowTabActivityList.clear();
        this.nowTabString = nowTabString;

    }

    public String getNowTabString() {
        return nowTabString;
    }

    /**
     * 添加新的Activity，并且添加前会先判断是否重复添加，并移除栈中重复的Activity
     *
     * @param activity
     */
    public void addNowTabActivity(Activity activity) {

        // Takes the simple class name from toString: the text after the last "." and before "@",
        // so "a.b.MainActivity@1f" gives "MainActivity".
        String addActivityName = activity.toString().substring(activity.toString().lastIndexOf(".") + 1, activity.toString().indexOf("@"));
        // Defaults to the list size, which makes the removal loop below do nothing when no tracked
        // activity has the same name.
        int theAddActivityIndex = this.nowTabActivityList.size();

        // Activity栈中存在相同名字的Activity，更新要打开的Activity，并且关闭之前的，修改theAddActivityIndex值
        for (int i = this.nowTabActivityList.size() - 1; i >= 0; i--) {
            Activity theActivity = this.nowTabActivityList.get(i);
            String theActivityName = theActivity.toString().substring(theActivity.toString().lastIndexOf(".") + 1, theActivity.toString().indexOf("@"));
            L.d(TAG, "窗体的名称1为：" + theActivityName);
            if (addActivityName.equals(theActivityName)) {
                theAddActivityIndex = i;
                break;
            }
        }

        // Finishes and removes every tracked activity from the match to the newest. Example: with
        // [A, B, C] and a new B, the match is at 1, so C and then B are finished and removed,
        // leaving [A], and appending gives [A, B].
        for (int i = this.nowTabActivityList.size() - 1; i >= theAddActivityIndex; i--) {
            Activity theActivity = this.nowTabActivityList.get(i);
            String theActivityName = theActivity.toString().substring(theActivity.toString().lastIndexOf(".") + 1, theActivity.toString().indexOf("@"));
            L.d(TAG, "移除的窗体的名称1为：" + theActivityName);
            theActivity.finish();
            this.removeNowTabActivity(theActivity);
        }

        this.nowTabActivityList.add(activity);

    }

    public void removeNowTabActivity(Activity activity) {
        this.nowTabActivityList.remove(activity);
    }

}
