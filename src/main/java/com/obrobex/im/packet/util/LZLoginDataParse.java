/*
 * Turns the login-data IQ packets from the XMPP server into local state. System, file and Android
 * settings go into shared preferences, and online users, organisations, users, user–organisation
 * links and user groups go into their database tables. parser compares the packet's process type
 * with string resources and hands it to one handler. On the final packet of a kind (infoend
 * "true"), each of the four directory handlers checks the server's datacount against a row count
 * from its table. On a match it records a success flag and the server digest in preferences. On a
 * mismatch it drops the stored digest and asks the server again, counting tries in static
 * LZDataManager counters. checkIsAllReceived then tests the four flags, and UpdateDataStatus moves
 * the recorded digests into MD5DB.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.contact.ContactZGroupFragment;
import com.obrobex.im.bean.MD5Model;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.UserGroupMapModel;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bean.UserOrgMapModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.db.UserGroupMapDB;
import com.obrobex.im.db.UserOrgMapDB;
import com.obrobex.im.interfaces.IIQForUserSettingInterface;
import com.obrobex.im.interfaces.IPresenceForOnLineUserInterface;
import com.obrobex.im.packet.util.base.LZLoginDataBaseParse;
import com.obrobex.im.util.GZipBase64Util;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.LZStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/*
 * 解析登录数据IQ：系统设置、文件设置、安卓版设置、在线用户、组织机构、用户、部门人员关系、用户分组
 * */
public class LZLoginDataParse extends LZLoginDataBaseParse {
	/**
	 * Process type of the packet being handled; set at the start of parser and reset to null at
	 * its end, so it is only meaningful during one call.
	 */
	private String processType;
	/**
	 * Callback handed in by parser; getOrgs calls its receiveIQForSettingLanguage after org data
	 * finishes loading while the language-setting preference is on.
	 */
	private IIQForUserSettingInterface iIQForUserSettingInterface;
	private static final String TAG = "LZLoginDataParse";
	private static final String TAG_1 = "LZLoginDataParse_1";
	private static final String TAG_2 = "LZLoginDataParse_2";
	private static final String TAG_3 = "LZLoginDataParse_3";
	private static final String TAG_CHANGEDATA = "LZLoginDataParse_ChangeData_Org";
	private static final String TAG_CHANGEDATA_ERROR = "LZLoginDataParse_ChangeData_Error";
	/**
	 * Online-user callback handed in by parser; getOnLineUsers checks it for null before notifying
	 * it on the last online-user packet.
	 */
	private IPresenceForOnLineUserInterface iIQForOnLineUserInterface;

	/**
	 * Stores both callbacks in fields so the private handlers can reach them, then runs exactly
	 * one handler. For the org, user, map and group kinds it may go on to finish the whole
	 * login-data cycle.
	 */
	public void parser(LZIQ lziq,
			IIQForUserSettingInterface paramIIQForUserSettingInterface,
			IPresenceForOnLineUserInterface paramIIQForOnLineUserInterface)
			throws XmlPullParserException, IOException {
		iIQForUserSettingInterface = paramIIQForUserSettingInterface;
		iIQForOnLineUserInterface = paramIIQForOnLineUserInterface;
		// The process type decides the branch below; every branch compares it with a string
		// resource, so the match follows the strings defined for the app.
		this.processType = lziq.getProcesstype();
		Context context = getApplicationContext();

		// Branches are tested in order and only the first match runs; a process type that matches
		// none stores nothing and only clears processType.
		if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_syssetting))) {
			/**
			 * 系统设置
			 * */
			getSysSetting(lziq);
		} else if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_filesetting))) {
			/**
			 * 文件设置
			 * */
			getFileSetting(lziq);
		} else if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_androidsetting))) {
			/**
			 * 安卓版设置
			 * */
			getAndroidSetting(lziq);
		} else if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_onlineuser))) {
			/**
			 * 在线用户
			 * */
			getOnLineUsers(context, lziq);
		} else if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_org))) {
			/**
			 * 组织机构
			 * */
			getOrgs(context, lziq);
			// While the language-setting preference is on, the org and user steps skip the
			// completion check. In that mode getOrgs writes its own digest and signals the
			// callback instead.
			if (!getSpUtil().getLZIMLanguageSetting()) {
				/**
				 * 全部数据都已接收时，更新md5值及isnew状态
				 */
				if (this.checkIsAllReceived()) {
					// Runs only once all four success flags are set, so the digests and isnew
					// promotion are applied together after the last of the four kinds arrives.
					UpdateDataStatus(context);
				}
			}
		} else if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_user))) {
			/**
			 * 人员数据
			 * */
			getUsers(context, lziq);
			// Same guard as the org branch: in language-setting mode a finished user load does not
			// trigger the shared completion step.
			if (!getSpUtil().getLZIMLanguageSetting()) {
				if (this.checkIsAllReceived()) {
					UpdateDataStatus(context);
				}
			}
		} else if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_userorgmap))) {
			/**
			 * 部门人员关系数据
			 * */
			getUserOrgMap(context, lziq);
			// Unlike the org and user branches, the map and group branches run the completion
			// check whatever the language setting is.
			if (this.checkIsAllReceived()) {
				UpdateDataStatus(context);
			}
		} else if (this.processType
				.equals(context.getString(R.string.iq_lztype_lzlogingdata_proce_group))) {
			/**
			 * 用户分组关系数据
			 * */
			getGroup(context, lziq);
			if (this.checkIsAllReceived()) {
				UpdateDataStatus(context);
			}
		}
		// Reset so a later call never sees the previous packet's type.
		processType = null;
	}

	/**
	 * 解析系统设置
	 * */
	private void getSysSetting(LZIQ lziq) {
		// Accepts the packet only if the root's first child is named "syssetting", then copies its
		// attributes to preferences. After that it lets a matching per-server entry override the
		// address of the management site.
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		// The digest is read up front but written only after the element name has been confirmed,
		// so a packet of the wrong shape leaves the stored digest unchanged.
		String digest = root.getAttributeValue("digest");
		Element eleSysSetting = root.getElement(0);
		if (eleSysSetting == null)
			return;
		// Only child 0 is examined; a "syssetting" element at any other position is ignored and
		// nothing is stored.
		if (!eleSysSetting.getName().equals("syssetting")) {
			return;
		}
		sharePreferenceUtil.setSysDigest(digest);
		sharePreferenceUtil.setSysMisSiteIP(eleSysSetting
				.getAttributeValue("missiteip"));
		sharePreferenceUtil.setSysMisSitePath(eleSysSetting
				.getAttributeValue("missitepath"));
		sharePreferenceUtil.setSysMisSitePort(eleSysSetting
				.getAttributeValue("missiteport"));
		sharePreferenceUtil.setSysMisSiteProtocol(eleSysSetting
				.getAttributeValue("misprotocol"));
		sharePreferenceUtil.setSysMisSiteDotype(eleSysSetting
				.getAttributeValue("missitedotype"));
		sharePreferenceUtil.setSysName(eleSysSetting
				.getAttributeValue("systemname"));
		sharePreferenceUtil.setOrgSortType(eleSysSetting
				.getAttributeValue("orgsorttype"));
		// Walks every "servers" child and each "server" inside it, skipping null children and
		// other tag names.
		int eleSysSettingCount = eleSysSetting.getChildCount();
		for (int i = 0; i < eleSysSettingCount; i++) {
			Element serversElement = eleSysSetting.getElement(i);
			if (serversElement == null)
				continue;
			if (!serversElement.getName().equals("servers"))
				continue;
			int serversElementCount = serversElement.getChildCount();
			for (int j = 0; j < serversElementCount; j++) {
				Element serverElement = serversElement.getElement(j);
				if (serverElement == null)
					continue;
				if (!serverElement.getName().equals("server"))
					continue;
				// Both sides are lowercased with Locale.US, so the host comparison ignores case
				// and does not change with the device locale. For example, "IM.Example.ORG" and
				// "im.example.org" match.
				if (sharePreferenceUtil.getXmppServerHost()
						.toLowerCase(Locale.US)
						.equals(serverElement
								.getAttributeValue("loginip").toLowerCase(
										Locale.US))) {
					// Only the IP and port are overridden; path, protocol and dotype keep the
					// top-level values. If several servers match, the last one in document order
					// wins.
					sharePreferenceUtil.setSysMisSiteIP(serverElement
							.getAttributeValue("missiteip"));
					sharePreferenceUtil.setSysMisSitePort(serverElement
							.getAttributeValue("missiteport"));
				}
			}
		}
	}

	/**
	 * 解析文件设置
	 * */
	private void getFileSetting(LZIQ lziq) {
		// Same shape as getSysSetting: child 0 must be "filesetting". Its attributes go to
		// preferences, and an "android" server entry whose loginip matches the current host can
		// override the offline-file endpoint.
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		String digest = root.getAttributeValue("digest");
		Element eleFileSetting = root.getElement(0);

		if (eleFileSetting == null)
			return;
		if (!eleFileSetting.getName().equals("filesetting"))
			return;
		// The digest is stored only after the element name check passes.
		sharePreferenceUtil.setFileDigest(digest);
		sharePreferenceUtil.setFileOnlineProtocol(eleFileSetting
				.getAttributeValue("onlinefileprotocol"));
		sharePreferenceUtil.setFileOffLineSize(eleFileSetting
				.getAttributeValue("offlinefilesize"));
		sharePreferenceUtil.setFileOnlinePort(eleFileSetting
				.getAttributeValue("onlinefileport"));
		sharePreferenceUtil.setFileOnLineSize(eleFileSetting
				.getAttributeValue("onlinefilesize"));
		// The presence of offlinefileprotocol2 selects the second attribute set. In that branch
		// the FTP user name and password are not written, so the preferences keep whatever values
		// they held before.
		if (eleFileSetting.getAttributeValue("offlinefileprotocol2") == null) {
			sharePreferenceUtil.setFileOfflineProtocol(eleFileSetting
					.getAttributeValue("offlinefileprotocol"));
			sharePreferenceUtil.setFileServerIP(eleFileSetting
					.getAttributeValue("fileserverip"));
			sharePreferenceUtil.setFileServerPort(eleFileSetting
					.getAttributeValue("fileserverport"));
			sharePreferenceUtil.setFileFtpUserName(eleFileSetting
					.getAttributeValue("ftpusername"));
			sharePreferenceUtil.setFileFtpUserPassWord(eleFileSetting
					.getAttributeValue("ftppassword"));
		} else {
			sharePreferenceUtil.setFileOfflineProtocol(eleFileSetting
					.getAttributeValue("offlinefileprotocol2"));
			sharePreferenceUtil.setFileServerIP(eleFileSetting
					.getAttributeValue("fileserverip2"));
			sharePreferenceUtil.setFileServerPort(eleFileSetting
					.getAttributeValue("fileserverport2"));
		}
		// Per-server overrides follow the same loop structure as in getSysSetting.
		int eleFileSettingCount = eleFileSetting.getChildCount();
		for (int i = 0; i < eleFileSettingCount; i++) {
			Element serversElement = eleFileSetting.getElement(i);
			if (serversElement == null)
				continue;
			if (!serversElement.getName().equals("servers"))
				continue;
			int serversElementCount = serversElement.getChildCount();
			for (int j = 0; j < serversElementCount; j++) {
				Element serverElement = serversElement.getElement(j);
				if (serverElement == null)
					continue;
				if (!serverElement.getName().equals("server"))
					continue;
				// Only server entries whose clientresource is exactly "android" are considered;
				// entries for other clients are skipped before the host comparison.
				if (!serverElement.getAttributeValue("clientresource")
						.equals("android"))
					continue;
				if (sharePreferenceUtil.getXmppServerHost()
						.toLowerCase(Locale.US)
						.equals(serverElement
								.getAttributeValue("loginip").toLowerCase(
										Locale.US))) {
					// The same choice between the plain and the "2" attribute sets is made again
					// per server, with the same rule that the "2" set leaves the FTP credentials
					// untouched.
					if (serverElement
							.getAttributeValue("offlinefileprotocol2") == null) {
						sharePreferenceUtil.setFileOfflineProtocol(serverElement
								.getAttributeValue("offlinefileprotocol"));
						sharePreferenceUtil.setFileServerIP(serverElement
								.getAttributeValue("fileserverip"));
						sharePreferenceUtil
								.setFileServerPort(serverElement
										.getAttributeValue("fileserverport"));
						sharePreferenceUtil.setFileFtpUserName(serverElement
								.getAttributeValue("ftpusername"));
						sharePreferenceUtil.setFileFtpUserPassWord(serverElement
								.getAttributeValue("ftppassword"));
					} else {
						sharePreferenceUtil.setFileOfflineProtocol(serverElement
								.getAttributeValue("offlinefileprotocol2"));
						sharePreferenceUtil.setFileServerIP(serverElement
								.getAttributeValue("fileserverip2"));
						sharePreferenceUtil
								.setFileServerPort(serverElement
										.getAttributeValue("fileserverport2"));
					}
				}
			}
		}
	}

	/**
	 * 解析安卓版设置
	 * */
	private void getAndroidSetting(LZIQ lziq) {
		// Logs the full packet, then reads the settings from the root's "item" children.
		L.d(TAG, lziq.toXML());
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		// The starting values matter for the defaults below. The first five settings start as ""
		// and the last four as null, so a packet with no item element is treated differently from
		// an item that lacks an attribute.
		String isopensound = "";
		String isopenshake = "";
		String soundname = "";
		String openimageupload = "";
		String showusermobile = "";
		String openscanqrcode = null;
		String enableedit=null;
		String openlocationenabled=null;
		String serverenable=null;
		int childCount = root.getChildCount();
		// Every "item" child overwrites all nine values, so when several items are present the
		// last one wins for every attribute.
		for (int i = 0; i < childCount; i++) {
			Element itemElement = root.getElement(i);
			if (itemElement == null)
				continue;
			if (!itemElement.getName().equals("item"))
				continue;
			isopensound = itemElement.getAttributeValue("isopensound");
			isopenshake = itemElement.getAttributeValue("isopenshake");
			soundname = itemElement.getAttributeValue("soundname");
			openimageupload = itemElement.getAttributeValue("openimageupload");
			showusermobile = itemElement.getAttributeValue("showusermobile");
			openscanqrcode = itemElement.getAttributeValue("openscancode");
			enableedit= itemElement.getAttributeValue("enableeditinfo");
			openlocationenabled= itemElement.getAttributeValue("openlocation");
			serverenable=itemElement.getAttributeValue("serverenable");
		}
		// Scan code, edit-info and location are enabled only by the exact string "true"; null, ""
		// or "True" all turn them off.
		if("true".equals(openscanqrcode)){
			sharePreferenceUtil.setOpenScanQrCode(true);
		}else {
			sharePreferenceUtil.setOpenScanQrCode(false);
		}
		if("true".equals(enableedit)){
			sharePreferenceUtil.setOpenEnableedItInfo(true);
		}else{
			sharePreferenceUtil.setOpenEnableedItInfo(false);
		}
		if("true".equals(openlocationenabled)){
			sharePreferenceUtil.setOpenLocationEnabled(true);
		}else {
			sharePreferenceUtil.setOpenLocationEnabled(false);
		}
		// Sound is on unless the value is non-null and not exactly "True". A missing attribute
		// (null) gives on, "True" gives on, and "true" gives off. With no item element at all, the
		// initial "" gives off.
		if (isopensound != null && !isopensound.equals("True")) {
			sharePreferenceUtil.setMsgNotificationIsOpenSound(false);
		} else {
			sharePreferenceUtil.setMsgNotificationIsOpenSound(true);
		}

		// Shake follows the same rule and case sensitivity as sound.
		if (isopenshake != null && !isopenshake.equals("True")) {
			sharePreferenceUtil.setMsgNotificationIsOpenShake(false);
		} else {
			sharePreferenceUtil.setMsgNotificationIsOpenShake(true);
		}

		// The raw string, which may be "" or null, is passed to LZStringUtil.safe2Int, and its
		// result is stored as the notification sound index.
		int newSoundName = LZStringUtil.safe2Int(soundname);
		sharePreferenceUtil.setMsgNotificationSoundName(newSoundName);

		// Image upload and show-mobile follow the sound pattern but compare with lowercase "true".
		// A missing attribute turns them on, and with no item element the initial "" turns them
		// off.
		if (openimageupload != null && !openimageupload.equals("true")) {
			sharePreferenceUtil.setOpenImageUpload(false);
		} else {
			sharePreferenceUtil.setOpenImageUpload(true);
		}
		if(showusermobile!=null && !showusermobile.equals("true")){
			sharePreferenceUtil.setShowUserMobile(false);
		}else {
			sharePreferenceUtil.setShowUserMobile(true);
		}
		// Written only when present, so a packet without serverenable keeps the previously stored
		// value.
		if (serverenable!=null){
			sharePreferenceUtil.setServerEnable(serverenable);
		}
	}

	/**
	 * 解析在线用户
	 * */
	private void getOnLineUsers(Context paramContext, LZIQ lziq) {
		// Parses one packet of online users into models and stores them in one batch. On the
		// packet marked as the last one, it updates the isnew status and notifies the online-user
		// callback.
		LinkedList<OnlineUserModel> userOnlineModelList = new LinkedList<OnlineUserModel>();
		OnlineUserDB onlineUserDB = new OnlineUserDB(paramContext);
		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		String dataformat = root.getAttributeValue("dataformat");
		String datalist = root.getAttributeValue("datalist");
		// These static refresh flags are raised for every online-user packet, before any parsing,
		// so they are set even if the parse below fails.
		ContactZGroupFragment.isModifiedLanguage = true;
		LZDataManager.isNeedRefreshMsgListView = true;
		// 数据类型格式为json处理
		if ("json".equals(dataformat) && !TextUtils.isEmpty(datalist)) {
			// 先对datalist里面的经过编码的数据进行解密
			String compress = root.getAttributeValue("compress");
			// When compress is "gzip", the datalist attribute is decoded with GZipBase64Util
			// before the JSON parse; any other value is parsed as-is.
			if ("gzip".equals(compress)) {
				datalist = GZipBase64Util.decryptGZIP(datalist);
			}
			JSONArray jsonArray = null;
			// A JSONException ends the loop, but models added before the failing entry stay in the
			// list and are still stored below.
			try {
				jsonArray = new JSONArray(datalist);
				if (jsonArray != null)
					for (int i = 0; i < jsonArray.length(); i++) {
						OnlineUserModel userModel = super
								.createOnlineUserModelWithParseIQ(jsonArray
										.get(i));
						if (userModel != null) {
							userOnlineModelList.add(userModel);
						}
					}
			} catch (JSONException e) {
				L.d(TAG, "解析在线人员Json数据发生异常: " + e.getMessage());
			}
		} else {
			// XML branch, used when the format is not "json" or datalist is empty; children not
			// named "user" are skipped and the base class builds each model.
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				Element eleOnLineUser = root.getElement(i);
				if (!"user".equals(eleOnLineUser.getName()))
					continue;
				OnlineUserModel userModel = super
						.createOnlineUserModelWithParseIQ(eleOnLineUser);
				if (userModel != null) {
					userOnlineModelList.add(userModel);
				}
			}
		}
		// Stored in every case, including an empty or partly parsed list.
		onlineUserDB.addOnlineUserWithList(userOnlineModelList);
		// A missing infoend becomes "", so only the literal "true" marks the final packet and
		// triggers the status update and callbacks.
		String infoend = root.getAttributeValue("infoend");
		if (infoend == null)
			infoend = "";
		if (!TextUtils.isEmpty(infoend) && infoend.equals("true")) {
			onlineUserDB.updateIsNewStatus();
			if (iIQForOnLineUserInterface != null) {
				iIQForOnLineUserInterface.receiveIQForRefreshListView(true);
				iIQForOnLineUserInterface
						.receiveIQForPullDownRefreshListView(true);
				L.d(TAG, "接口返回在线用户数据");
			}
		}
	}

	/**
	 * 解析组织机构
	 * */
	private void getOrgs(Context paramContext, LZIQ lziq) {
		// Stores org rows from either a diff packet or a full load. On the final packet it decides
		// whether the load succeeded, then records the result or asks the server again.
		L.d(TAG_1, "收到服务器返回的组织机构数据");
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		/**
		 * 来自xmpp服务器的
		 * */
		ArrayList<OrgModel> orgModelList = new ArrayList<OrgModel>();
		OrgDB orgDB = new OrgDB(paramContext);
		MD5DB md5DB = new MD5DB(paramContext);
		String md5KeyType = paramContext.getString(R.string.md5_name_org);
		// The digest of the last successful org load, compared below with the server's digest to
		// decide whether a full load needs parsing at all.
		String oldMD5Value = md5DB.getMD5ModelWithType(md5KeyType).getMd5Value();
		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		String md5NewValue = root.getAttributeValue("digest");
		String updatetime = root.getAttributeValue("updatetime");

		// In language-setting mode the old digest is blanked, so the comparison below treats the
		// data as changed (unless the server digest is also "") and the full org list is parsed
		// again.
		if(sharePreferenceUtil.getLZIMLanguageSetting()){
			oldMD5Value="";
		}
		String ischangedata = root.getAttributeValue("ischangedata");

		// A packet counts as diff data only when ischangedata is "true" and updatetime is
		// non-empty; if either is missing the packet goes down the full-data path.
		if ("true".equals(ischangedata)
				&& !TextUtils.isEmpty(updatetime)) {
			L.d(TAG, "收到组织机构Org差异数据");
			L.d(TAG_CHANGEDATA, lziq.toXML());
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				Element eleOrg = root.getElement(i);
				if (!"item".equals(eleOrg.getName()))
					continue;
				String type = eleOrg.getAttributeValue("type");
				// Type "1" or "3" is passed on as the parsed int, and any other value, including a
				// missing one, becomes 2. For example, type="3" gives 3, and type absent gives 2.
				if ("1".equals(type) || "3".equals(type)) {
					OrgModel orgModel = super.createOrgModelWithParseIQ(eleOrg,
							Integer.parseInt(type));
					if (orgModel != null) {
						orgModelList.add(orgModel);
					}
				} else {
					OrgModel orgModel = super.createOrgModelWithParseIQ(eleOrg,
							2);
					if (orgModel != null) {
						orgModelList.add(orgModel);
					}
				}
			}
			// Diff mode records the server's update time and marks org data as changed in
			// preferences.
			sharePreferenceUtil.setLoginDataRecvStateForOrgUpdateTime(updatetime); // 组织
			sharePreferenceUtil.setLoginOrgDataIsChange(true);
		} else {
			L.d(TAG_CHANGEDATA_ERROR, "获取到了全部数据"+"----Org");
			L.d(TAG_CHANGEDATA_ERROR, lziq.toXML());
			
			// Full data is parsed only when the digest differs from the stored one. With an equal
			// digest the list stays empty and nothing is added, but the completion check below
			// still runs.
			if (!md5NewValue.equals(oldMD5Value)) {
				L.d(TAG, "目前不存在组织机构Org差异数据，登录正常接收组织机构Org数据");
				String dataformat = root.getAttributeValue("dataformat");
				String datalist = root.getAttributeValue("datalist");
				// XML parsing is used unless dataformat is exactly "json" and datalist is
				// non-empty.
				if (dataformat == null || !dataformat.equals("json")
						|| datalist == null || !(datalist.length() > 0)) {
					int childCount = root.getChildCount();
					for (int i = 0; i < childCount; i++) {
						Element eleOrg = root.getElement(i);
						if (!eleOrg.getName().equals("org"))
							continue;
						OrgModel orgModel = super.createOrgModelWithParseIQ(
								eleOrg, 0);
						if (orgModel != null) {
							orgModelList.add(orgModel);
						}
					}
				} else {
					String compress = root.getAttributeValue("compress");
					if ("gzip".equals(compress)) {
						datalist = GZipBase64Util.decryptGZIP(datalist);
					}
					JSONArray jsonArray = null;
					// If the JSON parse fails, jsonArray stays null and this packet adds no rows.
					try {
						jsonArray = new JSONArray(datalist);
					} catch (JSONException e) {
						L.d(TAG, "获取组织机构的jsonArray发生异常 "
								+ e.getMessage());
					}
					if (jsonArray != null) {
						int size = jsonArray.length();
						for (int j = 0; j < size; j++) {
							// The first entry that throws stops the loop; rows built before it are
							// kept and stored.
							try {

								OrgModel orgModel = super
										.createOrgModelWithParseIQ(
												jsonArray.get(j), 0);
								if (orgModel != null) {
									orgModelList.add(orgModel);
								}
							} catch (Exception e) {
								L.d(TAG, "登录解析组织机构Org json数据时发生异常: "
										+ e.getMessage());
								break;
							}
						}
					}
				}
			}
		}
		// Batch insert of everything parsed from this packet; on the digest-equal path this is an
		// empty list.
		orgDB.addOrgWithList(orgModelList);
		int count = 0;
		String infoend = root.getAttributeValue("infoend");
		if (infoend == null)
			infoend = "";
		// The org check needs datacount as well as infoend "true"; a final packet without
		// datacount is not evaluated at all, unlike the user, map and group handlers.
		if (infoend.equals("true") && !TextUtils.isEmpty(root.getAttributeValue("datacount"))) {
			String datacount = root.getAttributeValue("datacount");
			if (!TextUtils.isEmpty(datacount)) {
				count = Integer.valueOf(datacount);
			}
			// Success rule: diff data always passes. Otherwise datacount must equal a row count
			// from OrgDB, read with argument 1 when the digest changed and 0 when it did not. For
			// example, datacount "120" with 120 rows counted under argument 1 passes, while 119
			// rows fails.
			boolean flag = false;
			if ("true".equals(root.getAttributeValue("ischangedata"))) { // 表示这次的数据是:差异数据
				flag = true;
			} else if (!md5NewValue.equals(oldMD5Value)) {
				if (TextUtils.isEmpty(datacount))
					flag = true;
				if (count == orgDB.getOrgCountWithLogin(1)) {
					flag = true;
					L.d(TAG, "Md5值不同，服务器返回的组织机构数量与当前已存储的组织机构数量相同，组织机构数据初始化成功");
				}
			} else {
				if (TextUtils.isEmpty(datacount))
					flag = true;
				if (count == orgDB.getOrgCountWithLogin(0)) {
					flag = true;
					L.d(TAG, "Md5值相同，服务器返回的组织机构数量与当前已存储的组织机构数量相同，组织机构数据初始化成功");
				}
			}

			// Normal mode only records the flag and digest and leaves MD5DB and isnew to
			// UpdateDataStatus. Language mode does both here at once and then tells the settings
			// callback.
			if (flag) {
				sharePreferenceUtil.setLoginDataRecvStateForOrgUpdateTime(updatetime);
				if(!sharePreferenceUtil.getLZIMLanguageSetting()){
					sharePreferenceUtil.setLogDataRecvStateForOrg(true);
					sharePreferenceUtil.setLogDataRecvStateForOrgMd5(md5NewValue);
				}else {
					orgDB.updateIsNewStatus();
	        		
					md5DB.addMd5Info(md5KeyType, md5NewValue);
					sharePreferenceUtil.setLZIMLanguageOrgRecvFinish(true);
					iIQForUserSettingInterface.receiveIQForSettingLanguage();
				}
			} else {
				// Failure: dropping the stored digest makes the next org packet look changed, and
				// login data is marked unfinished. If the client connection exists and fewer than
				// 5 retries were made, the failed rows are deleted and org data is requested
				// again.
				md5DB.deleteMd5WithType(md5KeyType); // 删除一个md5值
				sharePreferenceUtil.setGetLoginDataIsFinish(false);
				if (ImService.imSmack != null) {
					if (LZDataManager.getOrgCountWithLogin < 5) {
						orgDB.deleteOrgWithLoginDataFailed();
						ImService.imSmack.sendLZIQToXmppServer(
								R.string.iq_lztype_lzlogingdata,
								R.string.iq_lztype_lzlogingdata_proce_org, null);
						LZDataManager.getOrgCountWithLogin++;
					}
				}
				// The counter is raised from 5 to 6 in the same call as the fifth retry. For
				// example, starting from 4: a request is sent, the counter becomes 5, and this
				// step makes it 6. checkIsAllReceived then sees a value above 5 and keeps login
				// data marked unfinished.
				if (LZDataManager.getOrgCountWithLogin == 5) {
					LZDataManager.getOrgCountWithLogin++;
				}
			}
		}
	}

	/**
	 * 解析用户
	 * */
	private void getUsers(Context paramContext, LZIQ lziq) {
		// Mirrors getOrgs for user rows: diff or full parsing, then a count check on the final
		// packet with up to five re-requests. On success it also copies the current user's English
		// names to preferences.
		L.d(TAG_1, "收到服务器返回的用户数据");
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		/**
		 * 来自xmpp服务器的
		 * */
		ArrayList<UserModel> userModelList = new ArrayList<UserModel>();
		UserDB userDB = new UserDB(paramContext);
		MD5DB md5DB = new MD5DB(paramContext);
		String md5KeyType = paramContext.getString(R.string.md5_name_user);
		String oldMD5Value = md5DB.getMD5ModelWithType(md5KeyType).getMd5Value();
		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		String md5NewValue = root.getAttributeValue("digest");
		L.d(TAG_2, "getUser服务器返回的MD5值: " + md5NewValue);
		String updatetime = root.getAttributeValue("updatetime");
		String ischangedata = root.getAttributeValue("ischangedata");
		if ("true".equals(ischangedata)
				&& !TextUtils.isEmpty(updatetime)) {
			L.d(TAG_CHANGEDATA, "收到用户差异数据");
			L.d(TAG_CHANGEDATA, lziq.toXML());
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				Element eleUser = root.getElement(i);
				// Null children and tags other than "user" are skipped in diff mode.
				if (eleUser == null || !"user".equals(eleUser.getName())) {
					continue;
				}
				String type = eleUser.getAttributeValue("type");
				// Same type mapping as for orgs: "1" and "3" pass through as ints, and anything
				// else becomes 2.
				if ("1".equals(type) || "3".equals(type)) {
					UserModel userModel = super.createUserModelWithParseIQ(
							eleUser, Integer.parseInt(type));
					if (userModel != null) {
						userModelList.add(userModel);
					}
				} else {
					UserModel userModel = super.createUserModelWithParseIQ(
							eleUser, 2);
					if (userModel != null) {
						userModelList.add(userModel);
					}
				}
			}
			// Diff mode records the update time and marks user data as changed.
			sharePreferenceUtil.setLoginDataRecvStateForUserUpdateTime(updatetime); // 用户
			sharePreferenceUtil.setLoginUserDataIsChange(true);
		} else {
			L.d(TAG_CHANGEDATA_ERROR, "获取到了全部数据"+"----User");
			L.d(TAG_CHANGEDATA_ERROR, lziq.toXML());
			// Full user data is parsed only when the server digest differs from the stored one; an
			// equal digest adds no rows.
			if (!md5NewValue.equals(oldMD5Value)) {
				String dataformat = root.getAttributeValue("dataformat");
				String datalist = root.getAttributeValue("datalist");
				// XML unless dataformat is "json" and datalist is non-empty.
				if (dataformat == null || !dataformat.equals("json")
						|| datalist == null || !(datalist.length() > 0)) {
					L.d(TAG_3, "接收并解析服务器返回的用户数据");
					int childCount = root.getChildCount();
					for (int i = 0; i < childCount; i++) {
						Element eleUser = root.getElement(i);
						if (!eleUser.getName().equals("user"))
							continue;
						UserModel userModel = super.createUserModelWithParseIQ(
								eleUser, 0);
						if (userModel != null) {
							userModelList.add(userModel);
						}
					}
				} else {
					L.d(TAG_3, "接收并解析服务器返回的用户数据");
					String compress = root.getAttributeValue("compress");
					if ("gzip".equals(compress)) {
						datalist = GZipBase64Util.decryptGZIP(datalist);
					}
					JSONArray jsonArray = null;
					// A JSONException stops parsing here; users built before the failing entry
					// remain in the list and are stored.
					try {
						jsonArray = new JSONArray(datalist);
						if (jsonArray != null) {
							int size = jsonArray.length();
							for (int j = 0; j < size; j++) {
								UserModel userModel = super
										.createUserModelWithParseIQ(jsonArray.get(j), 0);
								if (userModel != null) {
									userModelList.add(userModel);
								}
							}
						}
					} catch (JSONException e) {
						L.d(TAG, "处理Json格式的用户数据发生异常: "
								+ e.getMessage());
					}
				}
			}
		}
		userDB.addUserWithList(userModelList);
		int count = 0;
		String infoend = root.getAttributeValue("infoend");
		if (infoend == null)
			infoend = "";
		// Unlike getOrgs, the check runs on any final packet; an empty datacount leaves count at 0
		// and sets the flag directly.
		if (infoend.equals("true")) {
			String datacount = root.getAttributeValue("datacount");
			if (!TextUtils.isEmpty(datacount)) {
				count = Integer.valueOf(datacount);
			}
			boolean flag = false;
			if ("true".equals(root.getAttributeValue("ischangedata"))) { // 表示这次的数据是:差异数据
				flag = true;
				L.d(TAG_3, "存在用户差异数据，数据接收成功-------");
			} else {
				L.d(TAG_3, "不存在用户差异数据，继续进行验证-------");
				// A changed digest compares datacount with users counted under argument 1, and an
				// unchanged digest compares with argument 0, as in getOrgs.
				if (!md5NewValue.equals(oldMD5Value)) {
					if (TextUtils.isEmpty(datacount))
						flag = true;
					if (count == userDB.getUserCountWithLogin(1)) {
						flag = true;
						L.d(TAG_3, "服务器返回的用户数量为: " + count);
						L.d(TAG_3, "数据库中isnew为1的新增用户数量为: "
								+ userDB.getUserCountWithLogin(1));
						L.d(TAG_3, "数据库中isnew为0的新增用户数量为: "
								+ userDB.getUserCountWithLogin(0));
						L.d(TAG_3, "Md5值不同，服务器返回的用户数量与当前已存储的用户数量相同，用户数据初始化成功");
					} else {
						L.d(TAG_3, "不存在用户差异数据，但MD5值不同，且用户数量验证不通过");
					}
				} else {
					L.d(TAG_3, "MD5值相同111111111111111111");
					if (TextUtils.isEmpty(datacount)) {
						flag = true;
					}
					if (count == userDB.getUserCountWithLogin(0)) {
						flag = true;
						L.d(TAG_3, "Md5值相同，服务器返回的用户数量与当前已存储的用户数量相同，用户数据初始化成功");
					}
				}
			}

			// The user flag, digest and update time are written together, so UpdateDataStatus
			// later sees matching values.
			if (flag) {
				sharePreferenceUtil.setLogDataRecvStateForUser(true);
				sharePreferenceUtil.setLogDataRecvStateForUserMD5(md5NewValue);
				sharePreferenceUtil.setLoginDataRecvStateForUserUpdateTime(updatetime);
			} else {
				L.d(TAG, "所有用户数据初始化失败");
				// Failure clears the stored user digest, marks login data unfinished, deletes the
				// failed rows and re-requests users while fewer than 5 retries were made and the
				// connection exists.
				md5DB.deleteMd5WithType(md5KeyType); // 删除一个md5值
				sharePreferenceUtil.setGetLoginDataIsFinish(false);
				if (ImService.imSmack != null) {
					if (LZDataManager.getUserCountWithLogin < 5) {
						userDB.deleteUserWithLoginDataFailed();
						ImService.imSmack.sendLZIQToXmppServer(
								R.string.iq_lztype_lzlogingdata,
								R.string.iq_lztype_lzlogingdata_proce_user,
								null);
						LZDataManager.getUserCountWithLogin++;
						L.d(TAG, "第"
								+ LZDataManager.getUserCountWithLogin
								+ "次尝试，重新获取用户数据");
					}
				}
				// The same 5-to-6 step as for orgs, so a fifth failure pushes the counter past the
				// limit checked in checkIsAllReceived.
				if (LZDataManager.getUserCountWithLogin == 5) {
					L.d(TAG, "用户数据请求已达到: "
							+ LZDataManager.getUserCountWithLogin + "次");
					LZDataManager.getUserCountWithLogin++;
				}
			}
			// Runs on every final packet, but the English name fields are copied only when the
			// load succeeded and the current user's row was found.
			UserModel userModel = userDB.getUserModel(super.getCurrentUserID());
			if (flag && userModel != null) {
				sharePreferenceUtil.setUserNameEn(userModel.getUserNameEn());
				sharePreferenceUtil.setUserNameEn_ext(userModel.getUserNameEn_Ext());
			}
		}
	}

	/**
	 * 解析部门人员关系
	 * */
	private void getUserOrgMap(Context paramContext, LZIQ lziq) {
		// Stores user–organisation link rows from a diff or full packet, then checks the final
		// packet and re-requests on failure like getOrgs. Its failure path also clears the stored
		// update time and digest preferences.
		L.d(TAG_1, "收到服务器返回的部门人员关系数据");
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		/**
		 * 来自xmpp服务器的
		 * */
		ArrayList<UserOrgMapModel> userOrgMapModelList = new ArrayList<UserOrgMapModel>();
		ArrayList<String> orgIDList = new ArrayList<String>();
		UserOrgMapDB userOrgMapDB = new UserOrgMapDB(paramContext);
		UserDB userDB = new UserDB(paramContext);
		MD5DB md5DB = new MD5DB(paramContext);
		String md5KeyType = paramContext.getString(R.string.md5_name_orgmap);
		// Reads the stored digest through getMD5Value, not through the model lookup used for orgs
		// and users.
		String oldMD5Value = md5DB.getMD5Value(md5KeyType);

		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		String md5NewValue = root.getAttributeValue("digest");
		String updatetime = root.getAttributeValue("updatetime");

		String ischangedata = root.getAttributeValue("ischangedata");
		if ("true".equals(ischangedata)
				&& !TextUtils.isEmpty(updatetime)) {
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				Element eleUserOrgMap = root.getElement(i);
				if (eleUserOrgMap == null
						|| !"item".equals(eleUserOrgMap.getName()))
					continue;
				
				// These log lines sit inside the loop, so the whole packet is logged once for each
				// item element.
				L.d(TAG_CHANGEDATA, "收到差异的部门人员关系数据");
				L.d(TAG_CHANGEDATA, lziq.toXML());
				String type = eleUserOrgMap.getAttributeValue("type");
				// Both branches build the model the same way, so the item's type has no effect on
				// how link rows are parsed here.
				if ("1".equals(type) || "3".equals(type)) {
					UserOrgMapModel userOrgMapModel = super
							.createUserOrgMapModelWithParseIQ(eleUserOrgMap);
					if (userOrgMapModel != null) {
						userOrgMapModelList.add(userOrgMapModel);
					}
				} else {
					UserOrgMapModel userOrgMapModel = super
							.createUserOrgMapModelWithParseIQ(eleUserOrgMap);
					if (userOrgMapModel != null) {
						userOrgMapModelList.add(userOrgMapModel);
					}
				}
			}
			// Diff mode records the update time and marks map data as changed.
			sharePreferenceUtil.setLoginDataRecvStateForUserOrgMapUpdateTime(updatetime); // 用户机构联系
			sharePreferenceUtil.setLoginUserOrgMapDataIsChange(true);
		} else {
			L.d(TAG_CHANGEDATA_ERROR, "获取到了全部数据"+"----UserOrgMap");
			L.d(TAG_CHANGEDATA_ERROR, lziq.toXML());
			// Full data is parsed only when the server digest differs from the stored one.
			if (!md5NewValue.equals(oldMD5Value)) {
				// 检查下datlist和dataformat，如果存在且datalist不为空，则以json的解析方式进行解析
				String dataformat = root.getAttributeValue("dataformat");
				String datalist = root.getAttributeValue("datalist");
				if (dataformat == null || !dataformat.equals("json")
						|| datalist == null || TextUtils.isEmpty(datalist)) {
					// xml格式解析
					int childCount = root.getChildCount();
					for (int i = 0; i < childCount; i++) {
						Element eleUserOrgMap = root.getElement(i);
						// In the full XML form the link rows are "user" elements, not the "item"
						// elements used in diff packets.
						if (!eleUserOrgMap.getName().equals("user"))
							continue;
						UserOrgMapModel userOrgMapModel = super
								.createUserOrgMapModelWithParseIQ(eleUserOrgMap);
						if (userOrgMapModel != null) {
							userOrgMapModelList.add(userOrgMapModel);
						}
					}
				} else {
					// json格式解析
					String compress = root.getAttributeValue("compress");
					// compress is null-checked here; only "gzip" triggers decoding.
					if (compress != null && compress.equals("gzip")) {
						datalist = GZipBase64Util.decryptGZIP(datalist);
					}
					// 将jsonStr字符串转换成jsonArray(本文用org.json格式)
					JSONArray jsonArray = null;
					try {
						jsonArray = new JSONArray(datalist);
					} catch (JSONException e) {
						L.d(TAG, "处理部门用户关系jsonStr，获取部门用户关系jsonArray时发生异常: "
								+ e.getMessage());
					}
					if (jsonArray != null) {	
						L.d(TAG_CHANGEDATA, "正常接收并存储部门人员关系差异数据 "+lziq.toXML());
						// Unlike getOrgs, a JSONException on one entry is logged and the loop goes
						// on with the next entry.
						for (int i = 0; i < jsonArray.length(); i++) {
							try {
								JSONObject jsonObject = (JSONObject) jsonArray
										.get(i);
								UserOrgMapModel userOrgMapModel = super
										.createUserOrgMapModelWithParseIQ(jsonObject);
								if (userOrgMapModel != null) {
									userOrgMapModelList.add(userOrgMapModel);
								}
							} catch (JSONException e) {
								L.d(TAG, "json解析部门用户关系数据时发生异常: "
										+ e.getMessage());
							}
						}
					}
				}
			}
		}

		// 这里需要把数据都初始换到数据库中
		userOrgMapDB.addUserOrgMapWithList(userOrgMapModelList);
		int count = 0;
		String infoend = root.getAttributeValue("infoend");
		if (infoend == null)
			infoend = "";
		// Same success rule as getUsers: diff data passes, an empty datacount passes, and
		// otherwise the count must match rows counted with argument 1 (digest changed) or 0
		// (digest unchanged).
		if (infoend.equals("true")) {
			String datacount = root.getAttributeValue("datacount");
			if (!TextUtils.isEmpty(datacount)) {
				count = Integer.valueOf(datacount);
			}
			boolean flag = false;
			if ("true".equals(root.getAttributeValue("ischangedata"))) { // 表示这次的数据是:差异数据
				flag = true;
			} else {
				if (!md5NewValue.equals(oldMD5Value)) {
					if (TextUtils.isEmpty(datacount))
						flag = true;
					if (count == userOrgMapDB.getUserOrgMapCountWithLogin(1)) {
						flag = true;
					}
				} else {
					if (TextUtils.isEmpty(datacount))
						flag = true;
					if (count == userOrgMapDB.getUserOrgMapCountWithLogin(0)) {
						flag = true;
					}
				}
			}

			if (flag) {
				sharePreferenceUtil
						.setLoginDataRecvStateForUserOrgMapUpdateTime(updatetime);
				sharePreferenceUtil.setLogDataRecvStateForUserOrgMap(true);
				sharePreferenceUtil.setLogDataRecvStateForUserOrgMapMD5(md5NewValue);
				L.d(TAG_CHANGEDATA, "部门人员关系数据接收成功");
			} else {

				// Besides dropping the MD5DB digest, this clears the map update time and digest
				// preferences, so a later UpdateDataStatus cannot reuse the failed values.
				md5DB.deleteMd5WithType(md5KeyType); // 删除一个md5值
				sharePreferenceUtil
						.setLoginDataRecvStateForUserOrgMapUpdateTime("");
				sharePreferenceUtil.setLogDataRecvStateForUserOrgMapMD5("");
				sharePreferenceUtil.setGetLoginDataIsFinish(false);
				if (ImService.imSmack != null) {
					// Failed rows are deleted before the re-request, up to 5 tries while the
					// connection exists.
					if (LZDataManager.getUserOrgMapCountWithLogin < 5) {
						userOrgMapDB.deleteUserOrgMapWithLoginDataFailed();
						ImService.imSmack
								.sendLZIQToXmppServer(
										R.string.iq_lztype_lzlogingdata,
										R.string.iq_lztype_lzlogingdata_proce_userorgmap,
										null);
						LZDataManager.getUserOrgMapCountWithLogin++;
						L.d(TAG, "第"
								+ LZDataManager.getUserOrgMapCountWithLogin
								+ "次尝试，重新获取用户部门关系数据");
					}
				}
				// At 5 the counter is raised to 6, which makes checkIsAllReceived mark login data
				// unfinished.
				if (LZDataManager.getUserOrgMapCountWithLogin == 5) {
					LZDataManager.getUserOrgMapCountWithLogin++;
				}
			}
		}
	}

	/**
	 * 解析用户分组
	 * */
	private void getGroup(Context paramContext, LZIQ lziq) {
		// Handles user groups in XML form only, with no diff mode. Each "group" element becomes a
		// group row, and each "user" child becomes a link between that group and the user.
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		/**
		 * 来自xmpp服务器的
		 * */
		LinkedList<UserGroupModel> userGroupModelList = new LinkedList<UserGroupModel>();
		LinkedList<UserGroupMapModel> userGroupMapModellList = new LinkedList<UserGroupMapModel>();
		UserGroupDB userGroupDB = new UserGroupDB(paramContext);
		UserGroupMapDB userGroupMapDB = new UserGroupMapDB(paramContext);
		MD5DB md5DB = new MD5DB(paramContext);
		String md5KeyType = paramContext.getString(R.string.md5_name_usergroup);
		// Stored group digest; if it equals the server's digest the packet is not parsed and only
		// the completion check runs.
		String oldMD5Value = md5DB.getMD5Value(md5KeyType);

		Document iqDoc = lziq.getDocument();
		Element root = iqDoc.getRootElement();
		String md5NewValue = root.getAttributeValue("digest");

		if (!oldMD5Value.equals(md5NewValue)) {
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				Element eleUserGroup = root.getElement(i);
				if (!eleUserGroup.getName().equals("group"))
					continue;
				UserGroupModel userGroupModel = new UserGroupModel();
				String grup_id = eleUserGroup.getAttributeValue("groupid");
				userGroupModel.setGroupID(grup_id);
				String group_name = eleUserGroup.getAttributeValue("groupname");
				userGroupModel.setGroupName(group_name);
				// 9999 is the fallback order when showindex is missing or not all digits. For
				// example, "12" gives 12, while "-3" or "1a" give 9999.
				int showindex = 9999;
				if (!TextUtils.isEmpty(eleUserGroup
						.getAttributeValue("showindex"))) {
					String strOrgShowIndex = eleUserGroup
							.getAttributeValue("showindex");
					if (strOrgShowIndex.matches("[0-9]+")) {
						showindex = Integer.valueOf(strOrgShowIndex);
					}
				}
				userGroupModel.setShowIndex(showindex);
				// New rows are stored with isnew 1; UpdateDataStatus calls updateIsNewStatus on
				// both group tables once every kind has loaded.
				userGroupModel.setIsNew(1);
				userGroupModelList.add(userGroupModel);
				// Each "user" child is linked to the enclosing group's id; other child tags are
				// skipped.
				int childCount2 = eleUserGroup.getChildCount();
				for (int j = 0; j < childCount2; j++) {
					Element eleUserGroupMap = eleUserGroup.getElement(j);
					if (!eleUserGroupMap.getName().equals("user"))
						continue;
					UserGroupMapModel userGroupMapModel = new UserGroupMapModel();
					userGroupMapModel.setGroupID(grup_id);
					String user_id = eleUserGroupMap
							.getAttributeValue("userid");
					userGroupMapModel.setUserID(user_id);
					userGroupMapModel.setIsNew(1);
					userGroupMapModellList.add(userGroupMapModel);
				}
			}
			// Both lists are stored only on the digest-changed path, and within one packet the
			// groups are stored before their links.
			userGroupDB.addUserGroupWithList(userGroupModelList);
			userGroupMapDB.addUserGroupMapWithList(userGroupMapModellList);
		}

		int count = 0;
		String infoend = root.getAttributeValue("infoend");
		if (infoend == null)
			infoend = "";
		if (infoend.equals("true")) {
			String datacount = root.getAttributeValue("datacount");
			if (!TextUtils.isEmpty(datacount)) {
				count = Integer.valueOf(datacount);
			}
			boolean flag = false;
			// The count check compares datacount with groups only (argument 1 when changed, 0 when
			// unchanged); link rows are not counted.
			if (!oldMD5Value.equals(md5NewValue)) {
				if (TextUtils.isEmpty(datacount))
					flag = true;
				if (count == userGroupDB.getUserGroupCountWithLogin(1)) {
					flag = true;

				}
			} else {
				if (TextUtils.isEmpty(datacount))
					flag = true;
				if (count == userGroupDB.getUserGroupCountWithLogin(0)) {
					flag = true;
				}
			}

			if (flag) {
				sharePreferenceUtil.setLogDataRecvStateForGroup(true);
				sharePreferenceUtil.setLogDataRecvStateForGroupMD5(md5NewValue);
			} else {
				// Failure drops the stored digest, calls deleteIsNewStatusFor1 on the group table
				// and sets the group flag to false. Unlike the other handlers it does not mark
				// login data unfinished here, and it re-requests without deleting link rows.
				md5DB.deleteMd5WithType(md5KeyType); // 删除一个md5值
				userGroupDB.deleteIsNewStatusFor1();
				sharePreferenceUtil.setLogDataRecvStateForGroup(false);
				if (ImService.imSmack != null) {
					if (LZDataManager.getUserGroupCountWithLogin < 5) {
						ImService.imSmack.sendLZIQToXmppServer(
								R.string.iq_lztype_lzlogingdata,
								R.string.iq_lztype_lzlogingdata_proce_group,
								null);
						LZDataManager.getUserGroupCountWithLogin++;
						L.d(TAG, "第"
								+ LZDataManager.getUserGroupCountWithLogin
								+ "次尝试，重新获取用户分组数据");
					}
				}
				// At 5 the counter is raised to 6, past the limit tested in checkIsAllReceived.
				if (LZDataManager.getUserGroupCountWithLogin == 5) {
					LZDataManager.getUserGroupCountWithLogin++;
				}
			}
		}
	}

	/**
	 * Reads the four success flags and returns true only when all are set, saving the overall
	 * finished state in the same step.
	 */
	public boolean checkIsAllReceived() {
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		boolean logDataRecvStateForOrg = sharePreferenceUtil.getLogDataRecvStateForOrg();
		boolean logDataRecvStateForUser = sharePreferenceUtil.getLogDataRecvStateForUser();
		boolean logDataRecvStateForUserOrgMap = sharePreferenceUtil
				.getLogDataRecvStateForUserOrgMap();
		boolean logDataRecvStateForGroup = sharePreferenceUtil
				.getLogDataRecvStateForGroup();
		// Any kind whose retry counter went past 5 marks login data unfinished. This is
		// overwritten just below if all four flags are nevertheless set.
		if (LZDataManager.getUserOrgMapCountWithLogin > 5
				|| LZDataManager.getUserCountWithLogin > 5
				|| LZDataManager.getOrgCountWithLogin > 5
				|| LZDataManager.getUserGroupCountWithLogin > 5) {
			sharePreferenceUtil.setGetLoginDataIsFinish(false);
		}

		// For example, with org, user and map done but group still false, the method returns false
		// and leaves the finished state as set earlier.
		if (logDataRecvStateForOrg && logDataRecvStateForUser
				&& logDataRecvStateForUserOrgMap && logDataRecvStateForGroup) {
			sharePreferenceUtil.setGetLoginDataIsFinish(true);
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For each of the four kinds it compares the digest in MD5DB with the one saved in preferences
	 * by the handler. When they differ, it calls updateIsNewStatus on that table and writes the
	 * new digest to MD5DB. When they are equal, that kind is left alone.
	 */
	public void UpdateDataStatus(Context paramContext) {
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		String logDataRecvStateForOrgMd5ValueNew = sharePreferenceUtil
				.getLogDataRecvStateForOrgMd5();
		String logDataRecvStateForUserMD5ValueNew = sharePreferenceUtil
				.getLogDataRecvStateForUserMD5();
		String logDataRecvStateForUserOrgMapMD5ValueNew = sharePreferenceUtil
				.getLogDataRecvStateForUserOrgMapMD5();
		String logDataRecvStateForGroupMD5ValueNew = sharePreferenceUtil
				.getLogDataRecvStateForGroupMD5();

		String logDataRecvStateForUserUpdateTime = sharePreferenceUtil.getLoginDataRecvStateForUserUpdateTime();
		String logDataRecvStateForOrgUpdateTime = sharePreferenceUtil.getLoginDataRecvStateForOrgUpdateTime();
		String logDataRecvStateForUserOrgMapUpdateTime = sharePreferenceUtil.getLoginDataRecvStateForUserOrgMapUpdateTime();
		
		MD5DB md5db = new MD5DB(paramContext);
		OrgDB orgDB = new OrgDB(paramContext);
		UserDB userDB = new UserDB(paramContext);
		UserOrgMapDB userOrgMapDB = new UserOrgMapDB(paramContext);
		UserGroupDB userGroupDB = new UserGroupDB(paramContext);
		UserGroupMapDB userGroupMapDB = new UserGroupMapDB(paramContext);

		String orgMd5Type = paramContext.getString(R.string.md5_name_org);
		String orgMd5 = md5db.getMD5Value(orgMd5Type);

		// Org, user and map entries are saved as MD5Model records that also carry the update time
		// the handler stored, converted with LZDateUtil.str2Date.
		if (!orgMd5.equals(logDataRecvStateForOrgMd5ValueNew)) {

			orgDB.updateIsNewStatus();

			MD5Model orgMD5Model = new MD5Model();
			orgMD5Model.setType(orgMd5Type);
			orgMD5Model.setMd5Value(logDataRecvStateForOrgMd5ValueNew);
			orgMD5Model.setUpdatetime(LZDateUtil.str2Date(logDataRecvStateForOrgUpdateTime));
			md5db.addMD5Model(orgMD5Model);
		}

		String userMD5Type = paramContext.getString(R.string.md5_name_user);
		String String_md5DB_MD5 = md5db.getMD5Value(userMD5Type);
		// A second run with unchanged preferences finds equal digests and does nothing, so calling
		// this method twice does not update isnew again.
		if (!String_md5DB_MD5.equals(logDataRecvStateForUserMD5ValueNew)) {

			userDB.updateIsNewStatus();

			MD5Model userMD5Model = new MD5Model();
			userMD5Model.setType(userMD5Type);
			userMD5Model.setMd5Value(logDataRecvStateForUserMD5ValueNew);
			userMD5Model.setUpdatetime(LZDateUtil.str2Date(logDataRecvStateForUserUpdateTime));
			md5db.addMD5Model(userMD5Model);
			L.d(TAG_3, "更新用户数据相关的MD5值，记录到MD5DB中");
		}

		String String_md5_user_org_Type = paramContext
				.getString(R.string.md5_name_orgmap);
		String String_md5DB_USER_ORG_MD5 = md5db.getMD5Value(String_md5_user_org_Type);		

		MD5Model mdb_usergroup_model = md5db.getMD5ModelWithType(String_md5_user_org_Type);
		Date updateMd5DB_orgmap = mdb_usergroup_model.getUpdatetime();
		String oldTime = null;
		if(updateMd5DB_orgmap!= null){
			oldTime =LZDateUtil.date2Str(updateMd5DB_orgmap);
		}

		// The map digest saved by getUserOrgMap is compared here; its failure path sets that
		// preference to "", so a failed load would write "" as the map digest if this ever ran.
		if (!String_md5DB_USER_ORG_MD5
				.equals(logDataRecvStateForUserOrgMapMD5ValueNew)) {
			userOrgMapDB.updateIsNewStatus();

			MD5Model userOrgMapMd5Model = new MD5Model();
			userOrgMapMd5Model.setType(String_md5_user_org_Type);
			userOrgMapMd5Model.setMd5Value(logDataRecvStateForUserOrgMapMD5ValueNew);
			userOrgMapMd5Model.setUpdatetime(LZDateUtil.str2Date(logDataRecvStateForUserOrgMapUpdateTime));
			md5db.addMD5Model(userOrgMapMd5Model);
		}

		String usergroup_md5_Type = paramContext
				.getString(R.string.md5_name_usergroup);
		String String_md5_DB_USER_GROUP = md5db.getMD5Value(usergroup_md5_Type);
		// Groups update both the group and the link tables, and the digest is saved with
		// addMd5Info, which is given no update time.
		if (!String_md5_DB_USER_GROUP
				.equals(logDataRecvStateForGroupMD5ValueNew)) {
			userGroupDB.updateIsNewStatus();
			userGroupMapDB.updateIsNewStatus();
			md5db.addMd5Info(usergroup_md5_Type,
					logDataRecvStateForGroupMD5ValueNew);
		}
	}

	/**
	 * 清空部门、人员、部门关系、分组数据的接收标志
	 * */
	public void UpdateKeyStatus() {
		// Leaves the retry counters, stored digests and preference digests untouched, so
		// checkIsAllReceived returns false until each handler succeeds again.
		LZSharePreferenceUtil sharePreferenceUtil = getSpUtil();
		sharePreferenceUtil.setLogDataRecvStateForGroup(false);
		sharePreferenceUtil.setLogDataRecvStateForOrg(false);
		sharePreferenceUtil.setLogDataRecvStateForUser(false);
		sharePreferenceUtil.setLogDataRecvStateForUserOrgMap(false);
	}
}
