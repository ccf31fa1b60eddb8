/*
 * Applies incoming user-setting packets to the local user database, the application caches and
 * shared preferences. parser stores the callback and the current activity name in fields, then
 * picks a handler by comparing the packet's processtype with string resources. Several branches
 * run their handler only for type "set". Each handler walks the root element's "item" children,
 * saves what they carry, and reports through the callback field, sometimes only when a named
 * activity is current. The bulk all-user sync is guarded by an MD5 digest kept in MD5DB, which is
 * updated only when the server marks the data as complete.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.interfaces.IIQForUserSettingInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.GZipBase64Util;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.LZStringUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 登录用户设置信息的解析类
 */
public class LZUserSettingParse extends LZBasePacket {

    private static final String TAG = "LZUserSettingParse";

    /**
     * May be null; every handler checks it before calling back.
     */
    private IIQForUserSettingInterface iIQForSetInterface;

    /**
     * Set only inside parser, from getCurrentActivity(). getSetForHeadIcon calls equals on it
     * before any null check, so it must be non-null when that handler runs.
     */
    private String currentActivity;

    /**
     * Holds the processtype only for the length of one parser call and is reset to null at the
     * end.
     */
    private String processType;

    /**
     * 构造函数
     */
    public LZUserSettingParse() {

        super();

    }

    /**
     * 解析获取到的iq包
     *
     * @param iq 解析到的iq对象
     */
    public void parser(LZIQ iq, IIQForUserSettingInterface iIQFofrset) throws XmlPullParserException, IOException {
        Context context = getApplicationContext();

        iIQForSetInterface = iIQFofrset;

        currentActivity = getCurrentActivity();

        String type = iq.getAttribute("type");

        processType = iq.getProcesstype();

        // The all-user sync is handled whatever the packet type is, because its data arrives in
        // the server's reply.
        if (processType.equals(context.getString(R.string.iq_lztype_lzusersetting_proce_allusersomesetting))) {

            getAllUserSomeSetting(context, iq);

        } else if (processType.equals(context.getString(R.string.iq_lztype_lzusersetting_proce_userinfo))) {
            // Only a "set" packet reaches the handler; "result" and every other type are ignored.
            if (!type.equals("result")) {
                if (type.equals("set")) {
                    getSetForUserInfo(context, iq);
                }

            }
        } else if (processType.equals(context.getString(R.string.iq_lztype_lzusersetting_proce_updatepersonalmsg))) {
            // Personal-message updates are applied whatever the type. The generic usersetting
            // processtype below also routes to the same handler, but only for "set".
            getSetForPersonalmsg(context, iq);
        } else if (processType.equals(context.getString(R.string.iq_lztype_lzusersetting))) {
            if (!type.equals("result")) {
                if (type.equals("set")) //设置
                {
                    getSetForPersonalmsg(context, iq);
                }
            }
        } else if (processType.equals(context.getString(R.string.iq_lztype_lzusersetting_proce_iossetting))) {
            // Notification settings are applied for every packet type with this processtype.
            getSetForIOSSetting(iq);

        } else if (processType.equals(context.getString(R.string.iq_lztype_lzusersetting_proce_icon))) {
            L.d(TAG, iq.toXML());
            if (!type.equals("result")) {
                if (type.equals("set"))//设置头像信息
                {
                    getSetForHeadIcon(context, iq);
                }
            }

        }

        processType = null;
    }

    /**
     *获取系统用户的个人设置信息
     */
    private void getAllUserSomeSetting(Context context, LZIQ iq) {

        MD5DB md5DB = new MD5DB(context);

        String md5Key = context.getString(R.string.md5_name_allsomesetting);

        // Digest saved after the last complete sync, read under the same key the sender puts on
        // its request.
        String oldDigest=md5DB.getMD5Value(md5Key);

        ArrayList<UserInfoModel> allUserSomeSetArrayData = new ArrayList<>();

        UserInfoDB userInfoDB = new UserInfoDB(context);

        Element root = iq.getDocument().getRootElement();
        String newDigest=root.getAttributeValue("digest");
        iq.toXML();

       // Equal digests mean the stored data already matches the server's, so the whole packet is
       // skipped.
       if(!oldDigest.equals(newDigest)){

            //新的md5(解析)
            String dataformat = root.getAttributeValue("dataformat");

           String datalist = root.getAttributeValue("datalist");



            // The JSON path needs dataformat exactly "json" and a non-empty datalist. Any other
            // packet, including a JSON one with an empty datalist, falls through to reading "item"
            // children.
            if (dataformat != null && dataformat.equals("json") && datalist != null && datalist.length() > 0) {

                String compress = root.getAttributeValue("compress");

                // The datalist is decoded with GZipBase64Util only when compress is "gzip", which
                // is the compression the sender asks for.
                if (compress != null && compress.equals("gzip")) {
                    datalist = GZipBase64Util.decryptGZIP(datalist);
                }

                // On a JSONException jsonArray stays null, so no user is updated from this packet,
                // but the infoend check further down still runs.
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(datalist);
                } catch (JSONException e) {
                    L.d(TAG, "获取所有用户的个人设置信息时，jsonArray转换异常。");
                }

                if (jsonArray != null) {
                    try {

                        int jsonCount = jsonArray.length();

                        for (int i = 0; i < jsonCount; i++) {

                            // An element that is not a JSON object throws ClassCastException,
                            // which the outer catch takes. That stops the loop, but users parsed
                            // before it stay in the list and are still written by the batch
                            // insert.
                            JSONObject jsonobj = (JSONObject) jsonArray.get(i);

                            if (jsonobj != null) {

                                String userid = jsonobj.optString("userid");

                                // An existing row is reused, so fields the packet does not carry
                                // keep their stored values.
                                UserInfoModel userInfoModal = userInfoDB.getUserInfoModel(userid);

                                if (userInfoModal == null) {

                                    userInfoModal = new UserInfoModel();
                                }

                                String personalmsg = jsonobj.optString("personalmsg");

                                //存数据库

                                userInfoModal.userId = userid;

                                userInfoModal.personalmsg = personalmsg;

                                String filePath = jsonobj.optString("filepath");

                                userInfoModal.freshFilePath = filePath;

                               // The model has already taken the raw value. Only the cache calls
                               // below get "" in place of an empty path or user id.
                               if (TextUtils.isEmpty(filePath)) {

                                    filePath = "";
                                }

                                if (TextUtils.isEmpty(userid)) {

                                    userid = "";
                                }

                                LZImApplication lzImAppliacation = LZImApplication.getInstance();

                                lzImAppliacation.addUserFreshFilePathToCaches(userid, filePath);

                                lzImAppliacation.addUserPersonalToCaches(userid, personalmsg);

                                // On the JSON path models are collected here and written together
                                // by the batch insert after the branches.
                                allUserSomeSetArrayData.add(userInfoModal);

                            }
                        }

                    } catch (Exception e) {

                        L.d(TAG, "json解析获取系统所有用户个人设置信息失败");

                    }
                }


            } else {

                //获取这个节点的个数
                int childCount = root.getChildCount();

                for (int i = 0; i < childCount; i++) {

                    Element ele = root.getElement(i);

                    // Children other than "item" are skipped.
                    if (ele.getName().equals("item")) {

                        String userid = ele.getAttributeValue("userid");

                        UserInfoModel userInfoModal = userInfoDB.getUserInfoModel(userid);

                        if (userInfoModal == null) {
                            userInfoModal = new UserInfoModel();
                        }

                        String personalmsg = ele.getAttributeValue("personalmsg");

                        userInfoModal.userId = userid;

                        userInfoModal.personalmsg = personalmsg;

                        String filePath = ele.getAttributeValue("filepath");

                        userInfoModal.freshFilePath = filePath;


                        if (TextUtils.isEmpty(filePath)) {

                            filePath = "";
                        }

                        if (TextUtils.isEmpty(userid)) {

                            userid = "";
                        }

                        LZImApplication lzImAppliacation = LZImApplication.getInstance();

                        lzImAppliacation.addUserFreshFilePathToCaches(userid, filePath);

                        lzImAppliacation.addUserPersonalToCaches(userid, personalmsg);



                        // On the XML path each model is written at once, so
                        // allUserSomeSetArrayData stays empty and the later batch insert adds
                        // nothing for this path.
                        userInfoDB.addUserInfoWithModel(userInfoModal);
                    }
                }

            }

            userInfoDB.addUserInfoWithList(allUserSomeSetArrayData);

           String infoend=root.getAttributeValue("infoend");

           if(infoend==null){

               infoend="";
           }


           // The digest is stored only when infoend is exactly "true". For a sync split into two
           // packets where only the second has infoend="true", the digest is saved after the
           // second. If the sync stops earlier, the stored digest still differs from the server's.
           if(infoend.equals("true")){

               //信息结束

              md5DB.addMd5Info(md5Key, newDigest);



           }

        }

    }

    /**
     * 获取到个人用户信息（电话、邮箱、手机号）
     */
    public void getSetForUserInfo(Context context, LZIQ iq) {

        L.d(TAG,iq.toXML());

        Document doc = iq.getDocument();

        Element root = doc.getRootElement();

        UserInfoDB userInfoDB = new UserInfoDB(context);

        String userid = "";

        String telephone = "";

        String email = "";

        String mobile = "";

        // Each item overwrites the locals, so the callback below reports only the last item's
        // values, or "" if there were none.
        for (int i = 0; i < root.getChildCount(); i++) {
            Element element = root.getElement(i);

            if (element != null) {

                if (element.getName().equals("item")) {

                    userid = element.getAttributeValue("userid");
                    telephone = element.getAttributeValue("telephone");
                    email = element.getAttributeValue("email");
                    mobile = element.getAttributeValue("mobile");

                    // An existing user's row is reused so that its other columns survive the save.
                    UserInfoModel userInfoModal = userInfoDB.getUserInfoModel(userid);

                    if (userInfoModal == null) {
                        userInfoModal = new UserInfoModel();
                    }

                    userInfoModal.setUserID(userid);
                    userInfoModal.setEmail(email);
                    userInfoModal.setTelePhone(mobile);
                    userInfoModal.setMobile(telephone);



                    userInfoDB.addUserInfoWithModel(userInfoModal);

                }
            }

        }

        //返回给解析结果出去
        if (iIQForSetInterface != null) {


            // The result is reported only while one of these two activities is current; otherwise
            // the database is updated silently.
            if (currentActivity.equals("chatusercontactinfoactivity")) {

                iIQForSetInterface.receiveIQForUserInfo(userid, telephone, email, mobile);

            } else if (currentActivity.equals("setuserinfoactivity")) {

                iIQForSetInterface.receiveIQForUserInfo(userid, telephone, email, mobile);

            }
        }

    }

    /**
     * 设置个人信息——个性签名
     *
     * @param context 上下文对象
     * @param iq      解析到的iq对象
     */
    public void getSetForPersonalmsg(Context context, LZIQ iq) {

        // Becomes true if at least one item was inserted or updated, and stays false when the
        // packet has no items.
        boolean usersettingResult = false;

        UserInfoDB userInfoDB = new UserInfoDB(context);

        String userid = "";

        String personalmsg = "";

        Document doc = iq.getDocument();

        Element root = doc.getRootElement();

        for (int i = 0; i < root.getChildCount(); i++) {

            Element element = root.getElement(i);

            if (element != null) {

                if (element.getName().equals("item")) {

                    userid = element.getAttributeValue("userid");
                    personalmsg = element.getAttributeValue("personalmsg");

                    UserInfoModel userInfoModal = userInfoDB.getUserInfoModel(userid);

                    // An unknown user gets a new row, and the insert counts as success without
                    // checking its outcome.
                    if (userInfoModal == null) {
                        UserInfoModel newUserInfoModal = new UserInfoModel();

                        newUserInfoModal.setUserID(userid);
                        newUserInfoModal.setPersonalMsg(personalmsg);

                        userInfoDB.addUserInfoWithModel(newUserInfoModal);

                        usersettingResult = true;

                    } else {

                        // For a known user, the return value of updatePersonalMsg decides success.
                        boolean updateResult = userInfoDB.updatePersonalMsg(personalmsg, userid);

                        if (updateResult) {
                            usersettingResult = true;
                        }
                    }
                }
            }
        }

        if (iIQForSetInterface != null) {
            // userid and personalmsg are those of the last item, or "" when there was none.
            iIQForSetInterface.receiveIQForPersonalmsg(usersettingResult, userid, personalmsg);
        }
    }

    /**
     * Copies notification sound, vibration and sound-ID settings from the packet's item into
     * shared preferences and always reports success.
     */
    public void getSetForIOSSetting(LZIQ iq) {

        LZSharePreferenceUtil spUtil = getSpUtil();

        Document doc = iq.getDocument();

        Element root = doc.getRootElement();

        String isopensound = "";

        String isopenshake = "";

        String soundname = "";

        // When several items are present, the last one's values win.
        for (int i = 0; i < root.getChildCount(); i++) {
            Element element = root.getElement(i);

            if (element != null) {
                if (element.getName().equals("item")) {

                    isopensound = element.getAttributeValue("isopensound");
                    isopenshake = element.getAttributeValue("isopenshake");
                    soundname = element.getAttributeValue("soundname");
                }
            }
        }

        // Only the exact string "true" turns the option on; any other value turns it off.
        if (isopensound.equals("true")) {

            spUtil.setMsgNotificationIsOpenSound(true);

        } else {

            spUtil.setMsgNotificationIsOpenSound(false);
        }

        if (isopenshake.equals("true")) {

            spUtil.setMsgNotificationIsOpenShake(true);

        } else {

            spUtil.setMsgNotificationIsOpenShake(false);
        }

        // The sound ID travels as a decimal string (the sender writes it with Integer.toString)
        // and is stored as an int.
        int soundname_int = LZStringUtil.safe2Int(soundname);

        spUtil.setMsgNotificationSoundName(soundname_int);

        // No step above reports failure, so the callback always receives true.
        boolean usersettingResult = true;

        if (iIQForSetInterface != null) {
            iIQForSetInterface.receiveIQForUserSetting(usersettingResult);
        }
    }

    /**
     * 设置头像更改
     *
     * @param context 上下文对象
     * @param iq      解析到的iq包对象
     */
    public void getSetForHeadIcon(Context context, LZIQ iq) {

        UserInfoDB userInfoDB = new UserInfoDB(context);

        Document doc = iq.getDocument();

        Element root = doc.getRootElement();

        String filepath = "";

        String userid = "";


        // Only the last item's filepath and userid are kept and applied.
        for (int i = 0; i < root.getChildCount(); i++) {

            Element element = root.getElement(i);

            if (element != null) {

                if (element.getName().equals("item")) {

                    filepath = element.getAttributeValue("filepath");

                    userid = element.getAttributeValue("userid");

                }
            }
        }

        //更改头像更新路径
        userInfoDB.updatePersonalIcon(filepath, userid);

        // 其他界面按缓存中的路径加载头像：换成新路径并丢掉内存中的旧头像
        LZImApplication.getInstance().removeUserFreshFilePathByUserID(userid);
        LZImApplication.getInstance().addUserFreshFilePathToCaches(userid, filepath);
        loadimage.ImageLoader.getInstance().removeMemCacheByKey(userid);

        // Only when the change is for the logged-in user is the path also written to preferences
        // as that user's own icon.
        if (getCurrentUserID().equals(userid)) {

            //更新当前的头像路径
            LZSharePreferenceUtil spUtil = getSpUtil();

            spUtil.setUserHeadIconPath(filepath);
        }

        // currentActivity is dereferenced before the callback null check, so it must be set. The
        // callback fires only while "setactivity" is current.
        if (currentActivity.equals("setactivity") && iIQForSetInterface != null) {
            iIQForSetInterface.receiveIQForHeadIcon();
        }
    }


}
