/*
 * Handles incoming group-related custom IQ packets. parser reads the packet's process type,
 * matches it against string resources and, for most types, against the IQ type attribute ("result"
 * or "set"), then hands the packet to one handler. Each handler reads attributes and child
 * elements of the packet's root element and writes group, member, notification or digest rows
 * through the database helpers. It then reports to the two listener interfaces that parser stored
 * in fields just before dispatch, so handlers depend on that order. Some handlers also send
 * follow-up IQs over ImService.imSmack, whose replies come back through parser.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.bean.AllPublicGroupModel;
import com.obrobex.im.bean.PublicGroupFriendModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.AllPublicGroupDB;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.PublicGroupNotificationDB;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupInterface;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationInterface;
import com.obrobex.im.packet.util.base.LZPublicGroupBaseParse;
import com.obrobex.im.util.GZipBase64Util;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Title: LZPublicGroupParse
 * Description: 自定义IQ协议解析公有部分解析类
 */
public class LZPublicGroupParse extends LZPublicGroupBaseParse {

	/**
	 * Log tag passed to every L.d call in this class.
	 */
	private static final String TAG = "LZPublicGroupParse";

	/**
	 * Group listener that parser sets on each call. Many handlers replace a null value with an
	 * IIQForPublicGroupAbstract instance so that their callbacks can run without a registered
	 * screen.
	 */
	private IIQForPublicGroupInterface iIQForPublicGroupInterface;

	/**
	 * Notification listener that parser sets on each call. Some handlers replace a null value with
	 * an IIQForPublicGroupNotificationAbatract instance before calling it; others only check it
	 * for null or call it directly.
	 */
	private IIQForPublicGroupNotificationInterface iIQForPublicGroupNotificationInterface;

	/**
	 * Process type of the packet being dispatched. It is set from the packet at the start of
	 * parser and reset to null once the handler returns.
	 */
	private String processType;

	/**
	 * Name of the foreground screen, read once per packet in parser. Handlers compare it with
	 * fixed names such as "publicgroupactivity" to decide which callbacks to fire and whether to
	 * send a message-state update.
	 */
	private String currentActivity;

	/**
	 * Service handed in by parser. getPublicGroups retries its group-list request only while this
	 * is non-null.
	 */
	public ImService mService;

	/**
	 * 父亲解析方法，参考名称空间，规则进行解析
	 * 
	 * @param packet
	 *            传递过来的IQ协议
	 */
	public void parser(LZIQ packet, ImService mService,
			IIQForPublicGroupInterface iIQForPublicGroupInterface,
			IIQForPublicGroupNotificationInterface iIQForPublicGroupNotificationInterface) throws XmlPullParserException,
			IOException {
		// The application context resolves every process-type resource string compared below and
		// is passed on to each handler, which builds its database helpers from it.
		Context context = getApplicationContext();

		// These fields are assigned before dispatch because handlers read them rather than taking
		// them as parameters. A null argument here replaces whatever listener an earlier packet
		// left in place.
		this.iIQForPublicGroupInterface = iIQForPublicGroupInterface;
		this.iIQForPublicGroupNotificationInterface = iIQForPublicGroupNotificationInterface;
		this.mService = mService;
		// The activity name is captured once, so every handler for this packet sees the same
		// screen name even if the screen changes during handling.
		currentActivity = getCurrentActivity();
		// IQ type attribute. Where a process type has both a "result" and a "set" handler, this
		// value alone picks between them; any other value makes that branch do nothing.
		String type = packet.getAttribute("type");
		// The process type is compared with resource strings in a fixed order. The first match
		// wins, and a type matching none of them is ignored apart from the reset at the end.
		processType = packet.getProcesstype();
		// Query-all, get-groups, get-group, rights and add are dispatched without looking at the
		// IQ type.
		if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_getqueryallpublicgroup))) {
			// 获取系统中所有群组
			getQueryAllPublicGroup(context, packet);
		} else if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_getpublicgroups))) {
			// 获取当前用户群组及群组成员应用于用户每次登陆后
			getPublicGroups(context, packet);
		} else if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_getpublicgroup))) {
			// 获取单个群组
			getPublicGroup(context, packet);
		} else if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_publicgroupidright))) {
			// 获取群权限
			getPublicGroupRight(packet);
		} else if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_add))) {
			// 添加群组，包含添加群成员
			getPublicGroupForAdd(context, packet);
		} else if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_mod))) {
			// For rename, "result" runs getPublicGroupForMod and "set" runs setPublicGroupForMod;
			// each updates the stored group name.
			if (type.equals("result")) {
				// 主动修改群名称
				getPublicGroupForMod(context, packet);
			} else if (type.equals("set")) {
				// 被动修改群名称
				setPublicGroupForMod(context, packet);
			}
		} else {
			// The remaining types sit in nested else blocks. Matching still behaves like one flat
			// chain, where the first equal resource string wins.
			if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_quit))) {
				// 群成员退出群组
				if (type.equals("result")) {
					// 主动退出群组
					getPublicGroupForQuit(context, packet);
				} else if (type.equals("set")) {
					// 被动退出群组
					setPublicGroupForQuit(context, packet);
				}
			} else {
				// Member removal: "result" removes the listed members directly, while "set" also
				// deletes the whole local group when the current user is among those removed.
				if (processType
						.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_deluser))) {
					// 删除群成员
					if (type.equals("result")) {
						// 主动删除群成员
						getPublicGroupForDelUser(context, packet);
					} else if (type.equals("set")) {
						// 被动删除群成员
						setPublicGroupForDelUser(context, packet);
					}
				} else {
					// Clearing members is dispatched for any IQ type.
					if (processType
							.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_clearuser))) {
						// 清空群成员
						getPublicGroupForClearUser(context, packet);
					} else {
						// Group deletion: "result" deletes the local group unconditionally, while
						// "set" first checks the sender against the stored creator.
						if (processType
								.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_delete))) {
							// 删除群组
							if (type.equals("result")) {
								// 主动删除群组
								getPublicGroupForDelete(context, packet);
							} else if (type.equals("set")) {
								// 被动删除群组
								setPublicGroupForDelete(context, packet);
							}
						} else {
							// Invitation: the "result" handler only logs. The "set" handler stores
							// a pending notification for the invited user.
							if (processType
									.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_adduser))) {
								// 邀请群成员
								if (type.equals("result")) {
									// 主动邀请成员
									getPublicGroupForAddUser(packet);
								} else if (type.equals("set")) {
									// 被动邀请成员
									setPublicGroupForAddUser(context, packet);
								}
							} else {
								// For agree-to-invite only "set" is handled here; other IQ types
								// for this process type have no effect.
								if (processType
										.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_agreeadd))) {
									// 同意邀请
									if (type.equals("set")) {
										// 被动邀请操作
										setPublicGroupForAgreeAdd(context,
												packet);
									}
								} else {
									// Refused invitation: "result" only logs, and "set" stores a
									// notification and may send a message-state update.
									if (processType
											.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_refuseadd))) {
										// 拒绝邀请
										if (type.equals("result")) {
											// 主动拒绝邀请
											getPublicGroupForRefuseAdd(packet);
										} else if (type.equals("set")) {
											// 被动拒绝邀请
											setPublicGroupForRefuseAdd(context,
													packet);
										}
									} else {
										// Join request: "result" only logs, and "set" stores a
										// pending notification for the group owner's side.
										if (processType
												.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_join))) {
											// 申请加入群组
											if (type.equals("result")) {
												// 我申请加入别人的群组
												getPublicGroupForJoin(packet);
											} else if (type.equals("set")) {
												// 用户申请加入我的群组
												setPublicGroupForJoin(context,
														packet);
											}
										} else {
											if (processType
													.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_agreejoin))) {
												// 同意加入群组
												if (type.equals("result")) {
													// The agreement reply carries the whole group with
													// its members as child elements, so this path
													// rebuilds the group locally.
													getPublicGroupForAgreeJoin(
															context, packet);
												} else if (type.equals("set")) {
													// Pushed agreement: adds the applicant as a member
													// and creates or updates the join notification keyed
													// by joinmsgid.
													setPublicGroupForAgreeJoin(
															context, packet);
												}
											} else {
												// For refused join only "result" is handled. The
												// admin-add and admin-remove checks are chained onto
												// this condition as plain else-if branches.
												if (processType
														.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_refusejoin))) {
													// 拒绝加入群组
													if (type.equals("result")) {
														// 主动拒绝别人加入群组
														getPublicGroupForRefuseJoin(
																context, packet);
													}
												} else if (processType
														.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_addadmin))) {
													// 添加群管理员
													if (type.equals("result")) {
														// 主动添加群管理员
														getPublicGroupForAddAdmin(
																context, packet);
													} else if (type
															.equals("set")) {
														// 被动添加群管理员
														setPublicGroupForAddAdmin(
																context, packet);
													}
												} else if (processType
														.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_removeadmin))) {
													// 移除群管理员
													if (type.equals("result")) {
														// Same flow as the add-admin "result" handler, but
														// it writes user type "2" instead of "1".
														getPublicGroupForRemoveAdmin(
																context, packet);
													} else if (type.equals("set")) {
														// Pushed admin removal, which ignores a packet whose
														// pkid already has a stored notification.
														setPublicGroupForRemoveAdmin(
																context, packet);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		
		// Cleared so the field holds a value only while a packet is being dispatched.
		processType = null;
	}

	/**
	 * 重新请求当前用户的群组列表
	 */
	private void getProcePublicGroups() {
		// Sends nothing unless imSmack, its connection and a live connection all exist. No retry
		// is queued when the check fails.
		if (ImService.imSmack != null && ImService.imSmack.getXmppConnection() != null
				&& ImService.imSmack.getXmppConnection().isConnected()) {
			// The reply to this request arrives as a getpublicgroups packet and is handled by
			// getPublicGroups.
			LZPublicGroupSend lzPublicGroupSend = new LZPublicGroupSend();
			lzPublicGroupSend.sendLZIQToXmppServer(ImService.imSmack.getXmppConnection(), R.string.iq_lztype_lzpublicgroup_proce_getpublicgroups, null);
		}
	}

	/**
	 * Asks the server for one group by id. The reply is handled by getPublicGroup, which stops
	 * without storing anything if the group already exists locally.
	 */
	private void getPublicGroupWithGroupID(String groupid) {
		if (ImService.imSmack != null && ImService.imSmack.getXmppConnection() != null
				&& ImService.imSmack.getXmppConnection().isConnected()) {
			// The only request parameter is "groupid"; the send helper turns the map into the
			// outgoing IQ.
			HashMap<String, Object> publicGroupParaMap = new HashMap<String, Object>();
			publicGroupParaMap.put("groupid",
					groupid);
			LZPublicGroupSend lzPublicGroupSend = new LZPublicGroupSend();
			lzPublicGroupSend.sendLZIQToXmppServer(ImService.imSmack.getXmppConnection(), R.string.iq_lztype_lzpublicgroup_proce_getpublicgroup, publicGroupParaMap);
		}
	}

	/**
	 * 解析系统中所有群组
	 */
	private void getQueryAllPublicGroup(Context context, LZIQ packet) {
		// Holds the packet's "infoend" attribute, normalised to "" when absent.
		String state = "";
		LinkedList<AllPublicGroupModel> allPublicGroupModelList = new LinkedList<AllPublicGroupModel>();
		AllPublicGroupDB allPublicGroupDB = new AllPublicGroupDB(context);
		MD5DB md5DB = new MD5DB(context);

		// Resource string used as the key under which the digest of the all-groups list is stored
		// in MD5DB.
		String queryAllPublicGroupTag = context.getString(R.string.md5_name_queryallpublicgroup);
		// 客户端现有群user的MD5值
		String digestMD5 = md5DB.getMD5Value(queryAllPublicGroupTag);
		// 服务器返回群user的MD5值
		Element prefs = packet.getDocument().getRootElement();
		// The server's digest for the current all-groups list. Matching the stored value means the
		// local copy is current, and the whole update below is skipped, including the listener
		// callback.
		String newMd5 = prefs.getAttributeValue("digest");

		// Guarantees the final receiveIQForQueryAllPublicGroup call has a target.
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		// 如果md5值不相同则更新数据库为服务器返回最新数据
		if (!digestMD5.equals(newMd5)) {
			// The list comes either as JSON text in the "datalist" attribute or as "group" child
			// elements.
			String dataformat = prefs.getAttributeValue("dataformat");
			String dataList = prefs.getAttributeValue("datalist");
			// JSON is used only when dataformat is exactly "json" and datalist is non-empty. Any
			// other combination falls back to the child elements, so a JSON packet with an empty
			// datalist stores an empty list.
			if(dataformat != null && dataformat.equals("json") && dataList != null && dataList.length() > 0){
				String compressType = prefs.getAttributeValue("compress");
				// With compress="gzip", datalist is decoded by GZipBase64Util.decryptGZIP before
				// JSON parsing. Any other compress value is parsed as is.
				if("gzip".equals(compressType)){
					dataList = GZipBase64Util.decryptGZIP(dataList);
				}
				JSONArray allPublicGroupJsonArray  = null;
				// A JSONException ends the loop early and is only logged. Groups parsed before the
				// error stay in the list and are still stored below.
				try {
					allPublicGroupJsonArray = new JSONArray(dataList);
					if(allPublicGroupJsonArray != null){
						int allPublicGroupJsonArrayLength = allPublicGroupJsonArray.length();
						for(int i=0; i<allPublicGroupJsonArrayLength; i++){
							JSONObject allPublicGroupJsonObjectForList = (JSONObject)allPublicGroupJsonArray.get(i);
							if(allPublicGroupJsonObjectForList != null){
								// The base-class builder maps one JSON object to a model; a null
								// result is skipped rather than stored.
								AllPublicGroupModel allPublicGroupModelJson = super.createAllPublicGroupModelWithParseIQ(allPublicGroupJsonObjectForList);
								if(allPublicGroupModelJson != null){
									allPublicGroupModelList.add(allPublicGroupModelJson);
								}
							}
						}
					}
				} catch (JSONException e) {
					L.d(TAG, "json解析获取系统中所有群组失败 " + e.getMessage());
				}
			}else{
				// XML fallback: only children named "group" are turned into models, and other
				// child elements are ignored.
				for (int i = 0; i < prefs.getChildCount(); i++) {
					Element elePublicGroup = prefs.getElement(i);
					if ("group".equals(elePublicGroup.getName())) {
						AllPublicGroupModel allPublicGroupModelXml = super.createAllPublicGroupModelWithParseIQ(elePublicGroup);
						if(allPublicGroupModelXml != null){
							allPublicGroupModelList.add(allPublicGroupModelXml);
						}
					}
				}
			}
			// Rows are written for every packet with a changed digest, not only the last one, so a
			// list sent over several packets builds up across calls.
			allPublicGroupDB
					.addAllPublicGroupWithList(allPublicGroupModelList);

			// Only a packet marked infoend="true" completes the update. If the sequence stops
			// before that packet, the old digest stays stored and the next query sees a mismatch
			// and rewrites again.
			state = prefs.getAttributeValue("infoend");
			if (state == null) {
				state = "";
			}
			if (state.equals("true")) {
				// On completion the "new" markers are updated, the server digest is saved, and the
				// listener is told to refresh; the digest is stored last, after the data.
				allPublicGroupDB.updateIsNewStatus();
				md5DB.addMd5Info(queryAllPublicGroupTag, newMd5);
				iIQForPublicGroupInterface.receiveIQForQueryAllPublicGroup();
			}
		}

		// Logged whether or not anything changed.
		L.d(TAG, "更新UI");
	}

	/**
	 * 解析获取单个群组
	 */
	private void getPublicGroup(Context context, LZIQ packet) {
		// Builds group and member models from the "group" children of the reply to
		// getPublicGroupWithGroupID and stores them only if the group is not already known.
		L.d(TAG, "解析获取单个群组");
		boolean flag = false;

		String groupID = "";
		String groupName = "";
		// Default display order used when "showindex" is absent or not purely digits. For example,
		// "12" gives 12, while "-3" or "1a" leave 9999.
		int showIndex = 9999;
		String creater = "";
		Date createTime = null;
		PublicGroupModel publicGroupModel = null;
		PublicGroupFriendModel publicGroupFriendModel = null;
		LinkedList<PublicGroupModel> publicGroupModelList = new LinkedList<PublicGroupModel>();
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);

		Document document = packet.getDocument();
		Element prefs = document.getRootElement();

		// Ensures the final callback has a target.
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		int nCount = prefs.getChildCount();

		for (int i = 0; i < nCount; i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("group")) {
					publicGroupModel = new PublicGroupModel();
					groupID = eleSubItem
							.getAttributeValue("groupid");

					// An existing local group with this id stops the method at once: nothing is
					// stored and no callback is made, even for later groups in the packet.
					if (publicGroupDB.getPublicGroupModel(groupID) != null) {
						L.d(TAG, "当前用户已经在这个群组中，不再继续执行...");
						return;
					}
					groupName = eleSubItem
							.getAttributeValue("groupname");
					String strShowIndex = "";
					if (!TextUtils
							.isEmpty(eleSubItem
									.getAttributeValue("showindex"))) {
						strShowIndex = eleSubItem
								.getAttributeValue("showindex");
						// Only an all-digit string is parsed, so signs, spaces and letters fall
						// back to the default order.
						if (strShowIndex.matches("[0-9]+")) {
							showIndex = Integer.valueOf(strShowIndex);
						}
					}

					creater = eleSubItem
							.getAttributeValue("creater");
					createTime = LZDateUtil
							.str2Date(eleSubItem
									.getAttributeValue("createtime"));
					publicGroupModel.setGroupID(groupID);
					publicGroupModel.setCreater(creater);
					publicGroupModel.setGroupName(groupName);
					publicGroupModel.setShowIndex(showIndex);
					publicGroupModel.setCreateTime(createTime);
					// Groups and members written by this handler all get type "0" and an is-new
					// value of 0.
					publicGroupModel
							.setType("0");
					// A "renamestate" of exactly "1" stores 1; any other value, or no attribute,
					// stores 0.
					if (eleSubItem.getAttributeValue("renamestate") != null) {
						if (eleSubItem
								.getAttributeValue("renamestate")
								.equals("1")) {
							publicGroupModel.setRenameState(1);
						} else {
							publicGroupModel.setRenameState(0);
						}
					} else {
						publicGroupModel.setRenameState(0);
					}
					publicGroupModel
							.setIsNew(0);
					publicGroupModelList.add(publicGroupModel);

					// Each "user" child becomes a member row tied to the enclosing group's id,
					// keeping the member's "type" attribute as its user type.
					int subCount = eleSubItem.getChildCount();

					for (int j = 0; j < subCount; j++) {
						Element eleItemSub = eleSubItem.getElement(j);
						if (eleItemSub != null) {
							if (eleItemSub.getName()
									.equals("user")) {
								String user = eleItemSub
										.getAttributeValue("userid");
								String userType = eleItemSub
										.getAttributeValue("type");
								publicGroupFriendModel = new PublicGroupFriendModel();
								publicGroupFriendModel.setGroupID(groupID);
								publicGroupFriendModel.setUserID(user);
								publicGroupFriendModel
										.setType("0");
								publicGroupFriendModel.setUserType(userType);
								publicGroupFriendModel
										.setIsNew(0);
								publicGroupFriendModelList
										.add(publicGroupFriendModel);
							}
						}
					}
				}
			}
		}

		// Both inserts must report true for success. Because of the short-circuit &&, members are
		// not written at all when the group insert returns false.
		if (publicGroupDB.addPublicGroupWithList(publicGroupModelList)
				&& publicGroupFriendDB
						.addPublicGroupFiendWithList(publicGroupFriendModelList)) {
			flag = true;
		}

		// The listener's boolean reports whether both inserts succeeded.
		if (null != iIQForPublicGroupInterface) {
			if (flag) {
				iIQForPublicGroupInterface.receiveIQForGetPublicGroup(true);
			} else {
				iIQForPublicGroupInterface.receiveIQForGetPublicGroup(false);
			}
		}
	}

	/**
	 * 解析当前用户的群组及群组成员
	 */
	private void getPublicGroups(Context context, LZIQ packet) {
		// Holds the "infoend" attribute, normalised to "" when absent.
		String state = "";
		PublicGroupModel publicGroupModel = null;
		LinkedList<PublicGroupModel> publicGroupModelList = new LinkedList<PublicGroupModel>();
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();

		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		MD5DB md5DB = new MD5DB(context);

		// Key for the stored digest of the current user's own group list, separate from the
		// all-groups digest.
		String publicGroupTag = context
				.getString(R.string.md5_name_publicgroup);
		// 客户端现有群组的MD5值
		String digestMD5 = md5DB.getMD5Value(publicGroupTag);
		// 服务器返回群组的MD5值
		Element prefs = packet.getDocument().getRootElement();
		// Server digest compared with the stored one. It decides both whether to rewrite data here
		// and which count query to use in the completeness check below.
		String newMd5 = prefs
				.getAttributeValue("digest");

		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		// 如果md5值不相同则更新数据库为服务器返回最新数据
		if (!digestMD5.equals(newMd5)) {
			String dataformat = prefs.getAttributeValue("dataformat");
			String dataList = prefs.getAttributeValue("datalist");
			// Same JSON-or-XML choice as the all-groups parse, with gzip decoding when
			// compress="gzip".
			if(dataformat != null && dataformat.equals("json") && dataList != null && dataList.length() > 0){
				String compressType = prefs.getAttributeValue("compress");
				if("gzip".equals(compressType)){
					dataList = GZipBase64Util.decryptGZIP(dataList);
				}
				JSONArray publicGroupJsonArray = null;
				try {
					publicGroupJsonArray = new JSONArray(dataList);
					if(publicGroupJsonArray != null){
						int publicGroupJsonArrayLength = publicGroupJsonArray.length();
						for(int i=0; i<publicGroupJsonArrayLength; i++){
							JSONObject publicGroupJsonObject = (JSONObject)publicGroupJsonArray.get(i);
							if(publicGroupJsonObject != null){
								// The group id is read first so that each member model built below
								// is tied to this group.
								String jsonGroupID = publicGroupJsonObject.optString("groupid");
								PublicGroupModel publicGroupModelJson = super.createPublicGroupModelWithParseIQ(publicGroupJsonObject, "0");
								if(publicGroupModelJson != null){
									publicGroupModelList.add(publicGroupModelJson);
								}
								
								// getJSONArray throws when a group has no "users" array. The catch
								// below then stops processing the remaining groups, keeping the
								// models already collected.
								JSONArray publicGroupUserListJsonArray = publicGroupJsonObject.getJSONArray("users");
								for (int j = 0; j < publicGroupUserListJsonArray.length(); j++) {
									// The base-class builder receives each raw entry of the users
									// array together with the group id and type "0".
									PublicGroupFriendModel publicGroupFriendModelJson = super.createPublicGroupFriendModelWithParseIQ(publicGroupUserListJsonArray.get(j), jsonGroupID, "0");
									if(publicGroupFriendModelJson != null){
										publicGroupFriendModelList.add(publicGroupFriendModelJson);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					L.d(TAG, "json解析获取当前用户群组及群组成员出现异常: " + e.getMessage());
				}
			}else{
				// XML fallback: each "group" child yields one group model, and its "user" children
				// yield member models with the same group id.
				for (int i = 0; i < prefs.getChildCount(); i++) {
					Element elePublicGroup = prefs.getElement(i);
					if (elePublicGroup.getName().equals("group")) {
						String groupID = elePublicGroup.getAttributeValue("groupid");
						publicGroupModel = super.createPublicGroupModelWithParseIQ(elePublicGroup, "0");
						if(publicGroupModel != null){
							publicGroupModelList.add(publicGroupModel);
						}

						for (int j = 0; j < elePublicGroup.getChildCount(); j++) {
							Element elePublicGroupFriend = elePublicGroup.getElement(j);
							if ("user".equals(elePublicGroupFriend.getName())) {
								PublicGroupFriendModel publicGroupFriendModel = super.createPublicGroupFriendModelWithParseIQ(elePublicGroupFriend, groupID, "0");
								if(publicGroupFriendModel != null){
									publicGroupFriendModelList.add(publicGroupFriendModel);
								}
							}
						}
					}
				}
			}
			// Groups and members are stored for every packet with a changed digest, before the
			// infoend check decides whether the data set is complete.
			publicGroupDB.addPublicGroupWithList(publicGroupModelList);
			publicGroupFriendDB
					.addPublicGroupFiendWithList(publicGroupFriendModelList);
		}
		
		int publicGroupDataCount = 0;
		// From here on, only a packet with infoend="true" triggers verification, success handling
		// or the retry below.
		state = prefs.getAttributeValue("infoend");
		if (state == null) {
			state = "";
		}
		if (state.equals("true")) {
			// Server's total group count. When present, it is saved to the shared preferences
			// helper and used as the expected count.
			String publicGroupCount = prefs
					.getAttributeValue("datacount");
			if(!TextUtils.isEmpty(publicGroupCount)){
				publicGroupDataCount = Integer.valueOf(publicGroupCount);
				LZImApplication.getInstance().getSpUtil().setPublicGroupLoginDataCount(publicGroupDataCount);
			}
			
			// The data counts as received if the server sent no count, or if the count matches the
			// local count. The local count comes from getPublicGroupCountWithLogin with first
			// argument 1 after a digest change and 0 when the digest matched. For example,
			// datacount="3" passes only if that query returns 3.
			boolean isRecvSuccess = false;
			
			if (!digestMD5.equals(newMd5)) {
				if(TextUtils.isEmpty(publicGroupCount)){
					isRecvSuccess = true;
				}
				if (publicGroupDataCount == publicGroupDB.getPublicGroupCountWithLogin(1, "0")) {
					isRecvSuccess = true;
				}
			} else {
				if(TextUtils.isEmpty(publicGroupCount)){
					isRecvSuccess = true;
				}
				if (publicGroupDataCount == publicGroupDB.getPublicGroupCountWithLogin(0, "0")) {
					isRecvSuccess = true;
				}
			}
			if (isRecvSuccess) {
				// New digest only: the "new" markers are updated for type "0" groups and members,
				// and the digest is saved, so a later identical reply skips the rewrite.
				if (!digestMD5.equals(newMd5)) {
					publicGroupDB.updateIsNewStatus("0");
					publicGroupFriendDB.updateIsNewStatus("0");
					md5DB.addMd5Info(publicGroupTag, newMd5);
				}
				// The success callback fires only when the shared preferences helper reports
				// "publicgroupactivity", not based on the currentActivity field.
				if(null != iIQForPublicGroupInterface 
						&& "publicgroupactivity".equals(LZImApplication.getInstance().getSpUtil().getCurrentActiviry())){
					iIQForPublicGroupInterface.receiveIQForGetPublicGroups(true);
				}
				
			} else {
				// Failed check: the stored digest is deleted so the next reply is treated as
				// changed, and type "0" group data is removed before the list is requested again.
				md5DB.deleteMd5WithType(publicGroupTag);
				// 清空之前获取的用户群组数据，重新获取
				publicGroupDB.deletePublicGroupWithType("0");
				publicGroupFriendDB.deleteIsNewStatusFor1("0");
				if (mService != null) {
					if (ImService.imSmack != null) {
						// The static counter limits retries. Starting from 0, requests go out
						// while it is 0 to 4, so at most five resends happen, and it is not reset
						// in this class.
						if(LZDataManager.getPublicGroupCountWithLogin < 5){
							ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup, R.string.iq_lztype_lzpublicgroup_proce_getpublicgroups, null);
							LZDataManager.getPublicGroupCountWithLogin++;
							L.d(TAG, "第" + LZDataManager.getPublicGroupCountWithLogin + "次尝试，重新获取当前用户的群组数据");
						}
					}
				}
				// When the counter reaches 5, the limit is logged once. The counter then moves to
				// 6, so neither another send nor this log happens on later failures.
				if(LZDataManager.getPublicGroupCountWithLogin == 5){
					L.d(TAG, "用户数据请求已达到: " + LZDataManager.getPublicGroupCountWithLogin + "次");
					LZDataManager.getPublicGroupCountWithLogin++;
				}
			}
			
		}
	}

	/**
	 * 解析群组权限
	 */
	private void getPublicGroupRight(LZIQ packet) {
		// Reads the group quota values that the server sends in response to the rights query.
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();

		// Only the first child element is examined, and it must be named "item".
		Element eleSubItem = prefs.getElement(0);
		L.d(TAG, "群组权限");
		if (eleSubItem != null) {
			if (eleSubItem.getName().equals("item")) {
				L.d(TAG, "群组权限信息");
				// Each of the four attributes is parsed with Integer.valueOf. A missing or
				// non-numeric value throws NumberFormatException, and the setters after it do not
				// run.
				LZImApplication
						.getInstance()
						.getSpUtil()
						.setPublicGroupCreateCount(
								Integer.valueOf(eleSubItem
										.getAttributeValue("publicgroupcreatecount")));
				LZImApplication
						.getInstance()
						.getSpUtil()
						.setPublicGroupPersonCount(
								Integer.valueOf(eleSubItem
										.getAttributeValue("publicgrouppersoncount")));
				LZImApplication
						.getInstance()
						.getSpUtil()
						.setPublicGroupAdminCount(
								Integer.valueOf(eleSubItem
										.getAttributeValue("publicgroupadmincount")));
				LZImApplication
						.getInstance()
						.getSpUtil()
						.setPublicGroupFileLoseTime(
								Integer.valueOf(eleSubItem
										.getAttributeValue("shafilelosetime")));
			}
		}
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForAdd(Context context, LZIQ packet) {
		L.d(TAG, "解析添加群组");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}
		
		// Groups and members created here all use type "0".
		String type = "0";
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		PublicGroupModel publicGroupModel = new PublicGroupModel();
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// The creator is the root's "userid". The group id and name come from the same root
		// element.
		String creater = prefs.getAttributeValue("userid");
		String groupID = prefs.getAttributeValue("groupid");
		String groupName = prefs.getAttributeValue("groupname");
		
		publicGroupModel.setCreater(creater);
		publicGroupModel.setGroupID(groupID);
		publicGroupModel.setGroupName(groupName);
		// Creation time is this device's current time, not a value from the packet.
		publicGroupModel.setCreateTime(LZDataManager.GetCurrentDateTime());
		int showIndex = 9999;
		// Same rule as elsewhere: a purely numeric "showindex" is used, otherwise 9999.
		if (!TextUtils.isEmpty(prefs.getAttributeValue("showindex"))) {
			String strShowIndex = prefs.getAttributeValue("showindex");
			if(strShowIndex.matches("[0-9]+")){
				showIndex = Integer.valueOf(strShowIndex);
			}
		}
		publicGroupModel.setShowIndex(showIndex);
		publicGroupModel.setType(type);
		publicGroupModel.setIsNew(0);
		publicGroupModel.setRenameState(0);

		// 把群主添加到LinkedList
		PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
		publicGroupFriendModel.setUserID(creater);
		publicGroupFriendModel.setGroupID(groupID);
		publicGroupFriendModel.setType(type);
		publicGroupFriendModel.setUserType("0");
		publicGroupFriendModel
				.setIsNew(0);
		publicGroupFriendModelList.add(publicGroupFriendModel);

		// The group row is inserted first, so the name update below finds it.
		publicGroupDB.addPublicGroupWithModel(publicGroupModel);
		publicGroupFriendDB
				.addPublicGroupFiendWithList(publicGroupFriendModelList);
		// The callback depends only on the rename call returning true. The listener then receives
		// the model reloaded from the database rather than the one built here.
		if (publicGroupDB.updatePublicGroupName(groupID, groupName)) {
			publicGroupModel = publicGroupDB.getPublicGroupModel(groupID);
			// 群组成员更新
			LZDataManager.isRefreshGroupModelListView = true;

			iIQForPublicGroupInterface.receiveIQForAdd(publicGroupModel);
		}
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForMod(Context context, LZIQ packet) {
		L.d(TAG, "解析主动修改群组名称");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		String groupID = "";
		String groupName = "";
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// The group id and new name both come from the root attributes of the reply.
		groupID = prefs.getAttributeValue("groupid");
		groupName = prefs.getAttributeValue("groupname");

		// The listener hears only about a rename that the database call reports as applied.
		if (publicGroupDB.updatePublicGroupName(groupID, groupName)) {
			iIQForPublicGroupInterface.receiveIQForGetMod(groupID);
		}
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForMod(Context context, LZIQ packet) {
		L.d(TAG, "解析被动修改群组名称");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		String groupID = "";
		String oldGroupName = "";
		String newGroupName = "";
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		groupID = prefs.getAttributeValue("groupid");
		// The old name is read before the update so the listener gets both names. The group must
		// already exist locally, because getPublicGroupModel's result is dereferenced directly.
		oldGroupName = publicGroupDB.getPublicGroupModel(groupID).getGroupName();
		newGroupName = prefs.getAttributeValue("groupname");
		publicGroupDB.updatePublicGroupName(groupID, newGroupName);

		// The rename callback fires only on these five screens. The refresh flag below is set on
		// every path.
		if (currentActivity.equals("publicgroupactivity") 
				|| currentActivity.equals("publicgroupinfoactivity")
				|| currentActivity.equals("publicuserlistactivity") 
				|| currentActivity.equals("publicgroupsetnameactivity")
				|| currentActivity.equals("chatactivity")) {
			iIQForPublicGroupInterface.receiveIQForSetMod(groupID,
					oldGroupName, newGroupName);
		}
		//群组成员更新
		LZDataManager.isRefreshGroupModelListView = true;
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForQuit(Context context, LZIQ packet) {
		L.d(TAG, "解析群成员主动退出群组");
		L.d(TAG, packet.toXML());
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		String groupid = "";
		String userid = "";
		boolean flag = false;
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// The group id from the reply selects which local group to drop.
		groupid = prefs.getAttributeValue("groupid");
		userid = prefs.getAttributeValue("userid");

		// deletePublicGroupModel1 removes the whole local group. Its boolean becomes the result
		// sent to the listener, and the refresh flag is set only on success.
		if (publicGroupDB.deletePublicGroupModel1(groupid)) {
			flag = true;
			LZDataManager.isRefreshGroupModelListView = true;
		}
		
		// The listener is called on every path, with null as its second argument.
		iIQForPublicGroupInterface.receiverIQForQuit(flag, null);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForQuit(Context context, LZIQ packet) {
		L.d(TAG, "解析群成员被动退出群组");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		String groupid = "";
		String userid = "";
		// Member rows written or removed here use type "0".
		String type = "0";
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		groupid = prefs.getAttributeValue("groupid");
		userid = prefs.getAttributeValue("userid");

		// The member row is deleted only if checkUserIsInGroup confirms it exists; otherwise the
		// table is left unchanged.
		if (publicGroupFriendDB.checkUserIsInGroup(groupid, userid)) {
			LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
			PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
			publicGroupFriendModel.setGroupID(groupid);
			publicGroupFriendModel.setUserID(userid);
			publicGroupFriendModel.setType(type);
			publicGroupFriendModelList.add(publicGroupFriendModel);
			publicGroupFriendDB
					.deletePublicGroupFiendWithList(publicGroupFriendModelList);
		}
		// Each of the five screens gets the same callback with true. Any other screen gets no
		// callback, but the refresh flag is still set.
		if(currentActivity.equals("publicgroupactivity")){
			iIQForPublicGroupInterface.receiverIQForSetQuit(true, groupid, userid);
		} else if(currentActivity.equals("publicgroupinfoactivity")){
			L.d(TAG, "退出者id为: " + userid);
			iIQForPublicGroupInterface.receiverIQForSetQuit(true, groupid, userid);
		}else if(currentActivity.equals("publicuserlistactivity")){
			iIQForPublicGroupInterface.receiverIQForSetQuit(true, groupid, userid);
		}else if(currentActivity.equals("publicgroupsetadminactivity")){
			iIQForPublicGroupInterface.receiverIQForSetQuit(true, groupid, userid);
		}else if(currentActivity.equals("chatactivity")){
			iIQForPublicGroupInterface.receiverIQForSetQuit(true, groupid, userid);
		}
		
		//群组成员更新
		LZDataManager.isRefreshGroupModelListView = true;
		//退出者是当前登录用户时，重新获取群组列表
		if(userid.equals(getCurrentUserID())){
			getProcePublicGroups();
		}
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForDelUser(Context context, LZIQ packet) {
		L.d(TAG, "解析主动删除群成员");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		String userid = "";
		String groupid = "";
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// The group id is on the root; removed members are listed as "user" children.
		groupid = prefs.getAttributeValue("groupid");

		// 遍历被删除的群成员
		int count = prefs.getChildCount();
		for (int i = 0; i < count; i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("user")) {
					userid = eleSubItem.getAttributeValue("userid");
					// Each removed member's stored row is loaded from the database, added to the
					// list and passed to the delete call.
					PublicGroupFriendModel publicGroupFriendModel = publicGroupFriendDB.getPublicGroupFriendModel(groupid, userid);
					publicGroupFriendModelList.add(publicGroupFriendModel);
					publicGroupFriendDB.deletePublicGroupFiendWithList(publicGroupFriendModelList);
				}
			}
		}
		// 群组成员更新
		LZDataManager.isRefreshGroupModelListView = true;
		
		// userid holds the last "user" child's id, or "" if there were none. The group model is
		// read after the deletions.
		iIQForPublicGroupInterface.receiverIQForGetDelUser(groupid, userid, publicGroupDB.getPublicGroupModel(groupid));
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForDelUser(Context context, LZIQ packet) {
		L.d(TAG, "解析被动删除群成员");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		boolean flag = false;
		String userid = "";
		String groupid = "";
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(context);
		
		// The group id is on the root; affected members are listed as "user" children.
		groupid = prefs.getAttributeValue("groupid");

		// 遍历user子元素，获取被删除成员的userid
		int count = prefs.getChildCount();
		for (int i = 0; i < count; i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("user")) {
					userid = eleSubItem.getAttributeValue("userid");
					// 判断获取userid是不是登录用户
					if (userid.equals(getCurrentUserID())) {
						if(publicGroupDB.deletePublicGroupModel1(groupid)){
							flag = true;
						}
					} else {
						// 只针对被删除的群成员处理
						publicGroupFriendDB.deletePublicGroupFiendWithGroupIDAndUserID(groupid, userid);
						flag = true;
					}
				}
			}
		}
		//群组成员更新
		LZDataManager.isRefreshGroupModelListView = true;
		// userid passed to the listener is the last "user" child read, and flag stays false if
		// there were none.
		iIQForPublicGroupInterface.receiverIQForSetDelUser(flag, userid, groupid);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForClearUser(Context context, LZIQ packet) {
		L.d(TAG, "解析清空群成员");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		boolean flag = false;
		String groupid = "";
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		groupid = prefs.getAttributeValue("groupid");

		// deletePublicGroupUser's boolean is passed straight to the listener. Unlike the other
		// membership handlers, this one does not set the refresh flag.
		if (publicGroupDB.deletePublicGroupUser(groupid)) {
			flag = true;
		}
		iIQForPublicGroupInterface.receiverIQForClearUser(flag, groupid);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForDelete(Context context, LZIQ packet) {
		L.d(TAG, "解析主动删除群组");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		boolean flag = false;
		String groupid = "";
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		groupid = prefs.getAttributeValue("groupid");

		// The local group is deleted with no check on who requested it. The listener receives only
		// whether the delete succeeded.
		if (publicGroupDB.deletePublicGroupModel1(groupid)) {
			flag = true;
		}
		// 群组成员更新
		LZDataManager.isRefreshGroupModelListView = true;
		
		iIQForPublicGroupInterface.receiveIQForDelete(flag);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForDelete(Context context, LZIQ packet) {
		L.d(TAG, "解析被动删除群组");
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}

		boolean flag = false;
		String groupid = "";
		String creater = "";
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// "userid" on the root identifies the user who deleted the group.
		creater = prefs.getAttributeValue("userid");
		groupid = prefs.getAttributeValue("groupid");

		// The local copy is deleted only when its stored creator equals the sender. The group must
		// exist locally, since getPublicGroupModel's result is dereferenced directly.
		if (publicGroupDB.getPublicGroupModel(groupid).getCreater().equals(creater)) {
			publicGroupDB.deletePublicGroupModel1(groupid);
			flag = true;
		}

		// The listener is called on every path; flag is false when the sender is not the stored
		// creator.
		iIQForPublicGroupInterface.receiveIQForSetDelete(flag, groupid, creater);
		// When the deleter is the current user himself, the screen showing the group gets its own
		// callback. Only these five screens are notified.
		if(creater.equals(getCurrentUserID())){
			// 删除者是当前登录用户时，通知当前所在界面
			if(currentActivity.equals("chatactivity")){
				iIQForPublicGroupInterface.receiveIQForSetDeletePCAndAndroidOnline(groupid);
			} else if(currentActivity.equals("publicgroupsetnameactivity")){
				iIQForPublicGroupInterface.receiveIQForSetDeletePCAndAndroidOnlineWithSetNameView(groupid);
			} else if(currentActivity.equals("publicgroupinfoactivity")){
				iIQForPublicGroupInterface.receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupInfoView(groupid);
			} else if(currentActivity.equals("publicuserlistactivity")){
				iIQForPublicGroupInterface.receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupUserListView(groupid);
			} else if(currentActivity.equals("publicgroupsetadminactivity")){
				iIQForPublicGroupInterface.receiveIQForSetDeletePCAndAndroidOnlineWithSetGroupAdminView(groupid);
			}
		}
		// 群组成员更新
		LZDataManager.isRefreshGroupModelListView = true;
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForAddUser(LZIQ packet) {
		// Only logs; a "result" reply to an invitation changes no data.
		L.d(TAG, "解析主动邀请成员");
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForAddUser(Context context, LZIQ packet) {
		L.d(TAG, "解析被动邀请成员，用户邀请我加入他的群");
		L.d(TAG, packet.toXML());
		// A null notification listener is replaced with the default so the two callbacks at the
		// end can run.
		if (null == iIQForPublicGroupNotificationInterface) {
			iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract();
		}
		
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		String userid = "";
		String pkid = "";
		String groupid = "";
		String id = "";
		String groupname = "";
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// "pkid" and "id" are stored separately, as the notification's PKID and its message id.
		pkid = prefs.getAttributeValue("pkid");
		id = prefs.getAttributeValue("id");
		// The root's "userid" is stored as the notification's user id.
		userid = prefs.getAttributeValue("userid");
		L.d(TAG, "邀请人id为: " + userid);
		groupid = prefs.getAttributeValue("groupid");
		groupname = prefs.getAttributeValue("groupname");
		L.d(TAG, "群组名称为: " + groupname);
		L.d(TAG, "群通知id为: " + id);
		
		// 生成需要存储的群通知模型
		PublicGroupNotificationModel publicGroupNotificationModel = new PublicGroupNotificationModel();
		publicGroupNotificationModel.setPKID(pkid);
		publicGroupNotificationModel.setUserID(userid);
		publicGroupNotificationModel.setGroupID(groupid);
		// A new invitation is stored with state "0", progress state "-1" and the adduser
		// process-type string as its progress type.
		publicGroupNotificationModel.setState("0");
		publicGroupNotificationModel.setMsgID(id);
		publicGroupNotificationModel.setGroupName(groupname);
		// The timestamp is this device's current time, not a value from the packet.
		publicGroupNotificationModel.setDateTime(LZDataManager.GetCurrentDateTime());
		publicGroupNotificationModel.setProgressType(context.getResources().getString(R.string.iq_lztype_lzpublicgroup_proce_adduser));
		publicGroupNotificationModel.setProgressState("-1");
		publicGroupNotificationDB.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
		
		L.d(TAG, "完成向数据库中保存群通知，通过接口返回");
		// The notification is passed to the listener and then a toast is requested. Both happen
		// after the row is stored.
		iIQForPublicGroupNotificationInterface.receiverIQForAddUser(publicGroupNotificationModel);
		iIQForPublicGroupNotificationInterface.receiverShowGroupNotificationToast(true);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForAgreeAdd(Context context, LZIQ packet) {
		L.d(TAG, "解析成员同意邀请");
		
		String type = "0";
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		// 群通知，群上通知界面出现的
		PublicGroupNotificationModel publicGroupNotificationModel = new PublicGroupNotificationModel();
		String id = "";
		String userid = "";
		String groupid = "";
		String groupname = "";
		String adduser = "";
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// The root's "id" attribute is stored below as the notification's PKID; "userid" and
		// "adduser" go into separate fields.
		id = prefs
				.getAttributeValue("id");
		userid = prefs
				.getAttributeValue("userid");
		groupid = prefs
				.getAttributeValue("groupid");
		groupname = prefs
				.getAttributeValue("groupname");
		adduser = prefs
				.getAttributeValue("adduser");
		// 生成需要存储的群通知模型
		publicGroupNotificationModel.setPKID(id);
		publicGroupNotificationModel.setAddUserID(adduser);
		publicGroupNotificationModel.setUserID(userid);
		publicGroupNotificationModel.setGroupID(groupid);
		publicGroupNotificationModel.setGroupName(groupname);
		// Progress state "1" and progress type "1" are literal values here, not resource strings.
		publicGroupNotificationModel.setProgressState("1");
		publicGroupNotificationModel.setProgressType("1");
		publicGroupNotificationModel.setDateTime(LZDataManager.GetCurrentDateTime());
		
		publicGroupNotificationDB.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
		
		// 生成需要存储的群成员模型
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);

		// The added user becomes a member of the group with type "0" and is-new 0.
		PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
		publicGroupFriendModel.setGroupID(groupid);
		publicGroupFriendModel.setUserID(adduser);
		publicGroupFriendModel
				.setIsNew(0);
		
		publicGroupFriendModel.setType(type);
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		publicGroupFriendModelList.add(publicGroupFriendModel);
		
		// Rows are inserted first; updateIsNewStatus("0") then runs across type "0" member rows.
		publicGroupFriendDB.addPublicGroupFiendWithList(
				publicGroupFriendModelList);
		//添加到数据库之后，更新is_new状态
		publicGroupFriendDB.updateIsNewStatus(type);
		
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		// The group model is loaded after the member insert and passed to the listener together
		// with the notification.
		PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(groupid);
		
		iIQForPublicGroupNotificationInterface.receiverIQForAgreeAdd(publicGroupNotificationModel, publicGroupModel);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForAgreeAdd(Context context, LZIQ packet) {
		L.d(TAG, "解析被动邀请操作");
		// Ensures the final receiverIQForMemberAgreeAdd call has a target.
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}
		
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupNotificationModel publicGroupNotificationModel;
		String type = "0";
		String id = "";
		String userid = "";
		String groupid = "";
		String groupname = "";
		String adduser = "";
		String processtype = "";

		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		id = prefs
				.getAttributeValue("id");
		userid = prefs
				.getAttributeValue("userid");
		groupid = prefs
				.getAttributeValue("groupid");
		groupname = prefs
				.getAttributeValue("groupname");
		// The local name is used only when the packet's name is empty and the group exists
		// locally. In every other case, including when a name was sent, the group is requested
		// from the server with getPublicGroupWithGroupID.
		if(TextUtils.isEmpty(groupname) && publicGroupDB.getPublicGroupModel(groupid) != null){
			//群名称为空时，从本地群组中取群组名称
			groupname = publicGroupDB.getPublicGroupModel(groupid).getGroupName();
		} else{
			//进行群组远程获取
			getPublicGroupWithGroupID(groupid);
		}
		// "adduser" is the user who joined. "processtype" is copied into the notification's
		// progress type.
		adduser = prefs
				.getAttributeValue("adduser");
		processtype = prefs
				.getAttributeValue("processtype");
		// A notification model is filled in here with progress state "1" and the current time.
		publicGroupNotificationModel = new PublicGroupNotificationModel();
		publicGroupNotificationModel.setPKID(id);
		publicGroupNotificationModel.setUserID(userid);
		publicGroupNotificationModel.setAddUserID(adduser);
		publicGroupNotificationModel.setGroupID(groupid);
		publicGroupNotificationModel.setGroupName(groupname);
		publicGroupNotificationModel.setProgressType(processtype);
		publicGroupNotificationModel.setProgressState("1");
		publicGroupNotificationModel.setDateTime(LZDataManager.GetCurrentDateTime());

		// 生成需要存储的群成员模型
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		// The joining user is stored as a member of the group with type "0".
		PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
		publicGroupFriendModel.setGroupID(groupid);
		publicGroupFriendModel.setUserID(adduser);
		publicGroupFriendModel.setType(type);
		publicGroupFriendModel
				.setIsNew(0);
		publicGroupFriendModelList.add(publicGroupFriendModel);
		publicGroupFriendDB
				.addPublicGroupFiendWithList(publicGroupFriendModelList);
		
		
		// The stored name is set to groupname, which is either the packet's value or the local
		// name read above.
		publicGroupDB.updatePublicGroupName(groupid, groupname);
		PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(groupid);
		
		// 用户列表刷新
		LZDataManager.isRefreshGroupModelListView = true;
		
		// The listener always receives true, whatever the inserts returned.
		iIQForPublicGroupInterface.receiverIQForMemberAgreeAdd(true);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForRefuseAdd(LZIQ packet) {
		// Only logs; a "result" reply to a refusal changes no data.
		L.d(TAG, "解析用户主动拒绝邀请refuseadd");
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForRefuseAdd(Context context, LZIQ packet) {
		L.d(TAG, "解析拒绝邀请refuseadd");
		L.d(TAG, packet.toXML());
		// A null notification listener is replaced with the default before the callbacks below.
		if (null == iIQForPublicGroupNotificationInterface) {
			iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract();
		}
		
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		String id = "";
		String pkid = "";
		String userid = "";
		String groupid = "";
		String groupname = "";
		String adduser = "";
		String processtype = "";

		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// "id" is read but only "pkid" is stored as the key of this notification.
		id = prefs
				.getAttributeValue("id");
		pkid = prefs
				.getAttributeValue("pkid");
		userid = prefs
				.getAttributeValue("userid");
		groupid = prefs
				.getAttributeValue("groupid");
		groupname = prefs
				.getAttributeValue("groupname");
		adduser = prefs
				.getAttributeValue("adduser");
		processtype = prefs
				.getAttributeValue("processtype");
		
		PublicGroupNotificationModel publicGroupNotificationModel = new PublicGroupNotificationModel();
		publicGroupNotificationModel.setPKID(pkid);
		// A refused invitation is stored with state "0" and progress state "0", and its progress
		// type comes from the packet's "processtype".
		publicGroupNotificationModel.setState("0");
		L.d(TAG, "adduser为: " + adduser);
		publicGroupNotificationModel.setAddUserID(adduser);
		publicGroupNotificationModel.setGroupName(groupname);
		publicGroupNotificationModel.setGroupID(groupid);
		publicGroupNotificationModel.setUserID(userid);
		publicGroupNotificationModel.setProgressType(processtype);
		publicGroupNotificationModel.setProgressState("0");
		publicGroupNotificationModel.setDateTime(LZDataManager.GetCurrentDateTime());
		
		// The row is stored whatever screen is showing. Only what follows depends on the screen.
		publicGroupNotificationDB.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
		// On the group screen, with imSmack present, the server is told that message pkid has
		// process state "1", and the notification is shown in place. Elsewhere only the toast
		// below is requested.
		if(currentActivity.equals("publicgroupactivity")){
			HashMap<String, Object> mirNotirfyParaMap = null;
			if (ImService.imSmack != null) {
				mirNotirfyParaMap = new HashMap<String, Object>();
				mirNotirfyParaMap.put("msgid", pkid);
				mirNotirfyParaMap.put("processstate", "1");
				ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpgmessage, R.string.iq_lztype_lzpgmessage_proce_updatemsgstate, mirNotirfyParaMap);
				// 显示到群通知
				iIQForPublicGroupNotificationInterface.receiverIQForRefuseAdd(publicGroupNotificationModel);
			}
		}
		// The toast is requested on every path.
		iIQForPublicGroupNotificationInterface.receiverShowGroupNotificationToast(true);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForJoin(LZIQ packet) {
		// Only logs; a "result" reply to the user's own join request changes no data.
		L.d(TAG, "解析我申请加入别人创建的群组");
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForJoin(Context context, LZIQ packet) {
		L.d(TAG, "解析用户申请加入我的群组");
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		String userid = "";
		String groupid = "";
		String pkid = "";
		String msgid = "";
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// "pkid" becomes the notification key and "id" the message id. Later agree or refuse
		// handlers look notifications up by message id.
		pkid = prefs.getAttributeValue("pkid");
		msgid = prefs.getAttributeValue("id");
		userid = prefs.getAttributeValue("userid");
		groupid = prefs.getAttributeValue("groupid");
		
		PublicGroupNotificationModel publicGroupNotificationModel = new PublicGroupNotificationModel();
		publicGroupNotificationModel.setPKID(pkid);
		publicGroupNotificationModel.setState("0");
		publicGroupNotificationModel.setMsgID(msgid);
		// The applicant is stored as AddUserID, unlike invitations, which store the root "userid"
		// as UserID.
		publicGroupNotificationModel.setAddUserID(userid);
		// The name comes from the local group, so this handler expects the group to exist locally.
		publicGroupNotificationModel.setGroupName(publicGroupDB.getPublicGroupModel(groupid).getGroupName());
		publicGroupNotificationModel.setGroupID(groupid);
		publicGroupNotificationModel.setDateTime(LZDataManager.GetCurrentDateTime());
		publicGroupNotificationModel.setProgressType(context.getResources().getString(R.string.iq_lztype_lzpublicgroup_proce_join));
		// Progress state "-1" matches the value stored for a new invitation.
		publicGroupNotificationModel.setProgressState("-1");
		
		publicGroupNotificationDB.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
		
		// The notification listener is used directly here and is not replaced with a default
		// first.
		iIQForPublicGroupNotificationInterface.receiverIQForJoin(publicGroupNotificationModel);
		iIQForPublicGroupNotificationInterface.receiverShowGroupNotificationToast(true);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForAgreeJoin(Context context, LZIQ packet) {
		L.d(TAG, packet.toXML());
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);

		String type = "0";
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		PublicGroupModel publicGroupModel = new PublicGroupModel();

		Element prefs = packet.getDocument().getRootElement();
		
		// "userid" is the applicant and "adminuser" the user who approved. "pkid" becomes the key
		// of the notification stored below.
		String pkid = prefs.getAttributeValue("pkid");
		String userid = prefs.getAttributeValue("userid");
		String groupname = "";
		String adminuser = prefs.getAttributeValue("adminuser");
		String joinmsgid = prefs.getAttributeValue("joinmsgid");

		// All "group" children fill the same model object, so with several groups the last one's
		// fields are stored. Members from every group are collected, each with its own group id.
		for (int i = 0; i < prefs.getChildCount(); i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("group")) {
					String groupid = eleSubItem.getAttributeValue("groupid");
					groupname = eleSubItem.getAttributeValue("groupname");
					
					String publicGroupShowIndex = "";
					// A purely numeric "showindex" sets the order, otherwise 9999.
					int showIndex = 9999;
					if (!TextUtils.isEmpty(eleSubItem.getAttributeValue("showindex"))) {
						publicGroupShowIndex = eleSubItem.getAttributeValue("showindex");
						if(publicGroupShowIndex.matches("[0-9]+")){
							showIndex = Integer.valueOf(publicGroupShowIndex);
						}
					}
					
					String creater = eleSubItem.getAttributeValue("creater");
					Date createTime = LZDateUtil.str2Date(eleSubItem.getAttributeValue("createtime"));
					
					publicGroupModel.setGroupID(groupid);
					publicGroupModel.setGroupName(groupname);
					publicGroupModel.setShowIndex(showIndex);
					publicGroupModel.setCreater(creater);
					publicGroupModel.setCreateTime(createTime);
					publicGroupModel.setType(type);
					// A "renamestate" of exactly "1" stores 1; any other value, or no attribute,
					// stores 0.
					if(eleSubItem.getAttributeValue("renamestate") != null){
						if(eleSubItem.getAttributeValue("renamestate").equals("1")){
							publicGroupModel.setRenameState(1);
						} else{
							publicGroupModel.setRenameState(0);	
						}
					} else{
						publicGroupModel.setRenameState(0);
					}
					publicGroupModel.setIsNew(0);

					for (int j = 0; j < eleSubItem.getChildCount(); j++) {
						Element eleItemUser = eleSubItem.getElement(j);
						if (eleItemUser != null) {
							// Each "user" child becomes a member row that keeps its "type"
							// attribute as user type.
							if (eleItemUser.getName().equals("user")) {
								PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
								String useridSend = eleItemUser.getAttributeValue("userid");
								String userType = eleItemUser.getAttributeValue("type");
								
								publicGroupFriendModel.setGroupID(groupid);
								publicGroupFriendModel.setUserID(useridSend);
								publicGroupFriendModel.setIsNew(0);
								publicGroupFriendModel.setUserType(userType);
								publicGroupFriendModel.setType(type);
								
								publicGroupFriendModelList.add(publicGroupFriendModel);
							}
						}
					}
				}
			}
		}
		
		// The group and its members are stored first, then the group is reloaded. The listener and
		// notification below use the reloaded copy, which may be null.
		publicGroupDB.addPublicGroupWithModel(publicGroupModel);
		publicGroupFriendDB
				.addPublicGroupFiendWithList(publicGroupFriendModelList);
		publicGroupModel = publicGroupDB.getPublicGroupModel(publicGroupModel
						.getGroupID());
		
		// A notification is recorded only when the applicant is the current user.
		if (userid.equals(LZImApplication.getInstance().getSpUtil().getCurrentUserID())) {
			PublicGroupNotificationModel publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(pkid);
			publicGroupNotificationModel.setAddUserID(userid);
			publicGroupNotificationModel.setAdminUserID(adminuser);
			if(publicGroupModel != null){
				publicGroupNotificationModel.setGroupID(publicGroupModel
						.getGroupID());

				// 如果是创建者同意直接修改为1，否则为2
				if (adminuser.equals(publicGroupModel.getCreater())) {
					publicGroupNotificationModel.setProgressState("1");
				} else {
					publicGroupNotificationModel.setProgressState("2");
				}
			}
			
			publicGroupNotificationModel.setGroupName(groupname);
			publicGroupNotificationModel.setProgressType(packet.getProcesstype());
			publicGroupNotificationModel.setDateTime(LZDataManager.GetCurrentDateTime());
			
			publicGroupNotificationDB.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
		}
		
		//群组成员更新
		LZDataManager.isRefreshGroupModelListView = true;
		
		// The default listener is assigned only here, just before the callback.
		if(iIQForPublicGroupNotificationInterface == null){
			iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract();
		}
		
		iIQForPublicGroupNotificationInterface.receiverIQForAgreeJoin(publicGroupModel);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForAgreeJoin(Context context, LZIQ packet) {
		packet.toXML();
		L.d(TAG, "当用户申请加入我的群组时，点击同意后执行此解析操作");
		// Both listeners are replaced with defaults when null, because both are called below.
		if (null == iIQForPublicGroupInterface) {
			iIQForPublicGroupInterface = new IIQForPublicGroupAbstract();
		}
		if (null == iIQForPublicGroupNotificationInterface) {
			iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract();
		}

		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		PublicGroupNotificationModel publicGroupNotificationModel = null;
		String type = "0";
		String userid = "";
		String groupid = "";
		String adminuser = "";
		String joinmsgid = "";
		String processtype = "";
		String groupname = "";
		String createID = null;

		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// "userid" is the applicant and "adminuser" the approver. "joinmsgid" links this push to
		// the stored join-request notification.
		userid = prefs.getAttributeValue("userid");
		groupid = prefs.getAttributeValue("groupid");
		adminuser = prefs.getAttributeValue("adminuser");
		joinmsgid = prefs.getAttributeValue("joinmsgid");
		processtype = prefs.getAttributeValue("processtype");
		groupname = prefs.getAttributeValue("groupname");
		
		// When the packet has no group name, the local group supplies both the name and the
		// creator id. When a name is present, createID stays null and only the approver check
		// applies below.
		if(TextUtils.isEmpty(groupname)){
			//群名称为空时，从本地群组中取群组名称和创建者
			PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(groupid);
			if(publicGroupModel != null){
				groupname = publicGroupDB.getPublicGroupModel(groupid).getGroupName();
				createID = publicGroupDB.getPublicGroupModel(groupid).getCreater();
			}
		}

		// A join request seen before is updated in place. Otherwise a new notification is created
		// with joinmsgid as both PKID and message id.
		publicGroupNotificationModel = publicGroupNotificationDB.getPublicGroupNotificationWithMsgID(joinmsgid);
		if (publicGroupNotificationModel == null) {
			// 生成需要存储的群通知模型
			publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(joinmsgid);
			publicGroupNotificationModel.setState("0");
			publicGroupNotificationModel.setMsgID(joinmsgid);
			publicGroupNotificationModel.setGroupID(groupid);
			publicGroupNotificationModel.setGroupName(groupname);
			// 管理员ID
			publicGroupNotificationModel.setAdminUserID(adminuser);
			// 用户ID
			publicGroupNotificationModel.setUserID(userid);
			publicGroupNotificationModel.setProgressType(processtype);
			// New notification: state "1" if the current user is the approver, or the creator read
			// above. Otherwise it is "2". For example, approver "u2" with current user "u2" gives
			// "1", and a current user who is only the creator gives "1" only when the packet
			// omitted the name.
			if (adminuser.equals(LZImApplication.getInstance().getSpUtil().getCurrentUserID())
					|| (createID != null && createID.equals(LZImApplication.getInstance().getSpUtil().getCurrentUserID()))) {
				publicGroupNotificationModel.setProgressState("1");
			} else {
				publicGroupNotificationModel.setProgressState("2");
			}
			publicGroupNotificationDB.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
		} else {
			publicGroupNotificationModel.setMsgID(joinmsgid);
			publicGroupNotificationModel.setState("0");
			// Existing notification: only the approver check applies. The new state is written
			// through updataPublicGroupNotificationWithMsgID keyed by message id.
			if (adminuser.equals(LZImApplication.getInstance().getSpUtil().getCurrentUserID())) {
				publicGroupNotificationModel.setProgressState("1");
			} else {
				publicGroupNotificationModel.setProgressState("2");
			}

			publicGroupNotificationDB.updataPublicGroupNotificationWithMsgID(publicGroupNotificationModel.getMsgID(), publicGroupNotificationModel.getProgressState());
		}

		// 将信息存到群用户列表数据库
		publicGroupFriendModel.setGroupID(groupid);
		publicGroupFriendModel.setUserID(userid);
		publicGroupFriendModel.setType(type);
		publicGroupFriendModelList.add(publicGroupFriendModel);

		publicGroupFriendDB
				.addPublicGroupFiendWithList(publicGroupFriendModelList);
		PublicGroupModel publicGroupModel = publicGroupDB
				.getPublicGroupModel(groupid);
		// The callbacks depend on the screen. The group screen also gets
		// receiverIQForMemberAgreeAdd, and other screens get none of these callbacks.
		if (currentActivity
				.equals("publicgroupactivity")) {
			iIQForPublicGroupNotificationInterface
					.receiverIQForAgreeJoin(publicGroupModel);
			
			iIQForPublicGroupInterface.receiverIQForMemberAgreeAdd(true);
		} else if (currentActivity
				.equals("publicgroupinfoactivity")) {
			iIQForPublicGroupNotificationInterface
					.receiverIQForAgreeJoinWithPublicGroupInfoView(groupid);
		} else if (currentActivity
				.equals("publicuserlistactivity")) {
			iIQForPublicGroupNotificationInterface
					.receiverIQForAgreeJoinWithRefreshPublicGroupUserListView(groupid);
		}
		
		// The toast is requested on every path.
		iIQForPublicGroupNotificationInterface.receiverShowGroupNotificationToast(true);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForRefuseJoin(Context context, LZIQ packet) {
		L.d(TAG, "解析拒绝申请");
		L.d(TAG, packet.toXML());
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		AllPublicGroupDB allPublicGroupDB = new AllPublicGroupDB(context);
		String pkid = "";
		String userid = "";
		String groupid = "";
		String adminuser = "";
		String joinmsgid = "";
		String processtype = "";
		String groupname = "";
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// "pkid", "joinmsgid" and "processtype" come from the root along with the applicant and
		// the admin who refused.
		pkid = prefs.getAttributeValue("pkid");
		userid = prefs.getAttributeValue("userid");
		groupid = prefs.getAttributeValue("groupid");
		adminuser = prefs.getAttributeValue("adminuser");
		joinmsgid = prefs.getAttributeValue("joinmsgid");
		groupname = prefs.getAttributeValue("groupname");
		processtype = prefs.getAttributeValue("processtype");
		// An empty name is first looked up in the all-groups table by id.
		if(TextUtils.isEmpty(groupname)){
			//群名称为空时，从系统群组中取群组名称
			groupname = allPublicGroupDB.getPublicGroupNameWithGroupID(groupid);
		}

		PublicGroupNotificationModel publicGroupNotificationModel = publicGroupNotificationDB
				.getPublicGroupNotificationWithMsgID(joinmsgid);
		// With no stored notification for joinmsgid, a new one is built with the applicant as both
		// user id and added user.
		if (publicGroupNotificationModel == null) {
			// 生成需要存储的群通知模型
			publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(pkid);
			publicGroupNotificationModel.setMsgID(joinmsgid);
			publicGroupNotificationModel.setUserID(userid);
			publicGroupNotificationModel.setAddUserID(userid);
			publicGroupNotificationModel.setAdminUserID(adminuser);
			// If the name is still empty, the local group table is tried as a second fallback, for
			// new notifications only.
			if(TextUtils.isEmpty(groupname)){
				//仍为空时，从本地群组中取群组名称
				groupname = publicGroupDB.getPublicGroupNameWithDialogID(groupid);
			}
			publicGroupNotificationModel.setGroupName(groupname);
			publicGroupNotificationModel.setGroupID(groupid);
			publicGroupNotificationModel.setDateTime(LZDataManager.GetCurrentDateTime());
			publicGroupNotificationModel.setProgressType(processtype);
			// Progress state is "0" when the current user is the refusing admin and "2" otherwise.
			if (adminuser.equals(LZImApplication.getInstance().getSpUtil().getCurrentUserID())) {
				publicGroupNotificationModel.setProgressState("0");
			} else {
				publicGroupNotificationModel.setProgressState("2");
			}
			
			publicGroupNotificationDB.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
		} else {
			publicGroupNotificationModel.setMsgID(joinmsgid);
			// An existing notification keeps its fields; only its progress state is rewritten by
			// message id, using the same "0"/"2" rule.
			if (adminuser.equals(LZImApplication.getInstance().getSpUtil().getCurrentUserID())) {
				publicGroupNotificationDB.updataPublicGroupNotificationWithMsgID(publicGroupNotificationModel.getMsgID(), "0");
			} else {
				publicGroupNotificationDB.updataPublicGroupNotificationWithMsgID(publicGroupNotificationModel.getMsgID(), "2");
			}
		}
		// The notification listener is used directly here and is not replaced with a default
		// first.
		iIQForPublicGroupNotificationInterface.receiverIQForRefuseJoin(publicGroupNotificationModel);
		iIQForPublicGroupNotificationInterface
				.receiverShowGroupNotificationToast(true);
	}

	/**
	 * 接收返回值，并执行
	 */
	public void getPublicGroupForAddAdmin(Context context, LZIQ packet) {
		L.d(TAG, "解析主动添加群管理员");
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		String groupid = null;
		String adminuser = null;
		String groupCreaterUserID = null;
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// Each "item" child overwrites the three values, so the last item wins. Values stay null
		// if there is none.
		int nCount = prefs.getChildCount();
		for (int i = 0; i < nCount; i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("item")) {
					groupid = eleSubItem.getAttributeValue("groupid");
					groupCreaterUserID = eleSubItem.getAttributeValue("userid");
					adminuser = eleSubItem.getAttributeValue("adminuser");
				}
			}
		}
		// The user type changes only on the set-admin screen with a notification listener present,
		// and only when the item's "userid" is the current user.
		if (currentActivity
				.equals("publicgroupsetadminactivity")) {
			if (null != iIQForPublicGroupNotificationInterface) {
				// 判断当前设置群管理员的人是创建者
				if (groupCreaterUserID.equals(getCurrentUserID())) {
					// User type "1" is written for adminuser, and the database call's boolean is
					// sent to the listener.
					boolean flag = publicGroupFriendDB.updataUserType(groupid,
							adminuser, "1");
					iIQForPublicGroupNotificationInterface
							.receiverIQForAddAdminSuccess(flag);
				}
			}
		}
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForAddAdmin(Context context, LZIQ packet) {
		L.d(TAG, "解析添加群管理员 " + packet.toXML());
		LinkedList<PublicGroupFriendModel> publicGroupFriendModelList = new LinkedList<PublicGroupFriendModel>();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(
				context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
		PublicGroupNotificationModel publicGroupNotificationModel = null;
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// The notification key is read first so that duplicates can be detected.
		String pkid = prefs
				.getAttributeValue("pkid");
		
		PublicGroupNotificationModel tempModelForCheckPublicGroupNotificationIsExist = publicGroupNotificationDB
				.getPublicGroupNotificationWithPkid(pkid);
		// A notification already stored under this pkid makes the handler return at once. A
		// repeated push for the current user is therefore ignored, and so is any other push
		// sharing that key.
		if(tempModelForCheckPublicGroupNotificationIsExist != null){
			return;
		}
		
		int nCount = prefs.getChildCount();
		String groupid = "";
		String userid = "";
		String adminuser = "";
		for (int i = 0; i < nCount; i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("item")) {
					groupid = eleSubItem.getAttributeValue("groupid");
					userid = eleSubItem.getAttributeValue("userid");
					adminuser = eleSubItem.getAttributeValue("adminuser");
					
					// An item naming someone other than the current user only adds a member row
					// with user type "1" and reports success. No notification is stored for it.
					if(!LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(adminuser)){
						publicGroupFriendModel.setGroupID(groupid);
						publicGroupFriendModel.setUserID(adminuser);
						publicGroupFriendModel.setType("0");
						publicGroupFriendModel.setUserType("1");
						publicGroupFriendModel.setIsNew(0);
						
						publicGroupFriendModelList.add(publicGroupFriendModel);
						publicGroupFriendDB.addPublicGroupFiendWithList(
								publicGroupFriendModelList);
						
						iIQForPublicGroupNotificationInterface
						.receiverIQForAddAdminSuccess(true);
					}
				}
			}
		}
		
		// This check uses the values of the last "item" read. When the current user is the new
		// admin, a member row and a notification are written.
		if (LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(adminuser)) {
			publicGroupFriendModel.setGroupID(groupid);
			publicGroupFriendModel.setUserID(adminuser);
			publicGroupFriendModel
					.setType("0");
			publicGroupFriendModel.setUserType("1");
			publicGroupFriendModel
					.setIsNew(0);
			
			publicGroupFriendModelList.add(publicGroupFriendModel);
			publicGroupFriendDB.addPublicGroupFiendWithList(
					publicGroupFriendModelList);

			// The group name comes from the local group when it exists; otherwise the notification
			// has no name.
			PublicGroupModel publicGroupModel = publicGroupDB
					.getPublicGroupModel(groupid);
			publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(pkid);
			publicGroupNotificationModel.setState("0");
			publicGroupNotificationModel.setGroupID(groupid);
			if (publicGroupModel != null) {
				publicGroupNotificationModel.setGroupName(publicGroupModel
						.getGroupName());
			}
			publicGroupNotificationModel.setUserID(userid);
			publicGroupNotificationModel.setAdminUserID(adminuser);
			
			// Progress type is the addadmin process-type string, so the stored row shows which
			// operation produced it.
			publicGroupNotificationModel.setProgressType(context.getResources().getString(R.string.iq_lztype_lzpublicgroup_proce_addadmin));
			
			publicGroupNotificationModel
					.setDateTime(LZDataManager.GetCurrentDateTime());
			publicGroupNotificationDB
					.addPublicGroupNotificationWithModel(publicGroupNotificationModel);
			
			// 获取管理员权限在联系人 UI中显示
			if(currentActivity.equals("contactactivity")
					&& null != iIQForPublicGroupNotificationInterface){
				iIQForPublicGroupNotificationInterface.receiverIQForAddAdminWithContactActivity(publicGroupNotificationModel);
			}
			
			// On the group screen, with imSmack present, the server is told that message pkid now
			// has process state "1".
			if(currentActivity.equals("publicgroupactivity")){
				HashMap<String, Object> mirNotirfyParaMap = null;
				if (ImService.imSmack != null) {
					mirNotirfyParaMap = new HashMap<String, Object>();
					mirNotirfyParaMap.put("msgid", pkid);
					mirNotirfyParaMap.put("processstate", "1");
					ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpgmessage, R.string.iq_lztype_lzpgmessage_proce_updatemsgstate, mirNotirfyParaMap);
				}
			}
			
			// Unlike the contacts call above, these calls do not check the listener for null.
			iIQForPublicGroupNotificationInterface.receiverIQForAddAdmin(publicGroupNotificationModel);
			iIQForPublicGroupNotificationInterface.receiverShowGroupNotificationToast(true);
			// The group info screen is also told which user became admin in which group.
			if(currentActivity.equals("publicgroupinfoactivity")){
				iIQForPublicGroupNotificationInterface.receiverIQForAddAdminWithPublicGroupInfoActivity(groupid, adminuser);
			}
		}
	}

	/**
	 * 接收返回值，并执行
	 */
	private void getPublicGroupForRemoveAdmin(Context context, LZIQ packet) {
		L.d(TAG, "Android客户端主动移除用户的群管理员权限");
		L.d(TAG, packet.toXML());
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		String groupid = null;
		String adminuser = null;
		String groupCreaterUserID = null;
		Document document = packet.getDocument();
		Element prefs = document.getRootElement();
		// The last "item" child supplies the group, the acting user and the admin being removed.
		int nCount = prefs.getChildCount();
		for (int i = 0; i < nCount; i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("item")) {
					groupid = eleSubItem.getAttributeValue("groupid");
					groupCreaterUserID = eleSubItem.getAttributeValue("userid");
					adminuser = eleSubItem.getAttributeValue("adminuser");
				}
			}
		}
		// The user type changes only on the set-admin screen with a listener present, and only
		// when the item's "userid" is the current user.
		if (currentActivity
				.equals("publicgroupsetadminactivity")) {
			if (null != iIQForPublicGroupNotificationInterface) {
				// 判断当前设置群管理员的人是创建者
				if (groupCreaterUserID.equals(getCurrentUserID())) {
					// User type "2" is written, the value the pushed removal handler also uses.
					boolean flag = publicGroupFriendDB.updataUserType(groupid,
							adminuser, "2");
					iIQForPublicGroupNotificationInterface
							.receiverIQForRemoveAdminSuccess(flag);
				}
			}
		}
	}

	/**
	 * 接收返回值，并执行
	 */
	public void setPublicGroupForRemoveAdmin(Context context, LZIQ packet) {
		L.d(TAG, "解析移除群管理员");
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);

		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(
				context);
		PublicGroupNotificationModel publicGroupNotificationModel = null;

		Document document = packet.getDocument();
		Element prefs = document.getRootElement();

		String id = prefs
				.getAttributeValue("id");
		String pkid = prefs
				.getAttributeValue("pkid");
		
		// A notification already stored under this pkid ends the handler before any change, so a
		// repeated push is ignored.
		PublicGroupNotificationModel tempModelForCheckPublicGroupNotificationIsExist = publicGroupNotificationDB
				.getPublicGroupNotificationWithPkid(pkid);
		if(tempModelForCheckPublicGroupNotificationIsExist != null){
			return;
		}
		
		int nCount = prefs.getChildCount();
		String groupid = "";
		String userid = "";
		String adminuser = "";
		for (int i = 0; i < nCount; i++) {
			Element eleSubItem = prefs.getElement(i);
			if (eleSubItem != null) {
				if (eleSubItem.getName().equals("item")) {
					groupid = eleSubItem.getAttributeValue("groupid");
					userid = eleSubItem.getAttributeValue("userid");
					adminuser = eleSubItem.getAttributeValue("adminuser");
					// The stored member row for adminuser is loaded and its fields are set in
					// memory. Only updataUserType writes the change to the database.
					PublicGroupFriendModel publicGroupFriendModel = publicGroupFriendDB.getPublicGroupFriendModel(groupid, adminuser);
					
					publicGroupFriendModel.setGroupID(groupid);
					publicGroupFriendModel.setUserID(adminuser);
					publicGroupFriendModel.setIsNew(0);
					publicGroupFriendModel.setType("0");
					publicGroupFriendModel.setUserType("2");
					// Every listed admin gets user type "2", and success is reported when the
					// listener is present.
					publicGroupFriendDB.updataUserType(groupid,
							adminuser, "2");
					if (iIQForPublicGroupNotificationInterface != null) {
						iIQForPublicGroupNotificationInterface
								.receiverIQForRemoveAdminSuccess(true);
					}
				}
			}
		}
		// This check uses the last item's adminuser. Only when the current user lost admin rights
		// is a notification stored and shown.
		if (LZImApplication.getInstance().getSpUtil().getCurrentUserID()
				.equals(adminuser)) {
			PublicGroupModel publicGroupModel = publicGroupDB
					.getPublicGroupModel(groupid);
			// The notification takes the group name from the local group when it exists, and
			// stores the acting user and the removed admin.
			publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(pkid);
			publicGroupNotificationModel.setState("0");
			publicGroupNotificationModel.setGroupID(groupid);
			if (publicGroupModel != null) {
				publicGroupNotificationModel.setGroupName(publicGroupModel
						.getGroupName());
			}

			publicGroupNotificationModel.setUserID(userid);
			publicGroupNotificationModel.setAdminUserID(adminuser);
			// Progress type is the removeadmin process-type string.
			publicGroupNotificationModel.setProgressType(context.getResources()
					.getString(R.string.iq_lztype_lzpublicgroup_proce_removeadmin));
			publicGroupNotificationModel
					.setDateTime(LZDataManager.GetCurrentDateTime());
			
			publicGroupNotificationDB
					.addPublicGroupNotificationWithModel(publicGroupNotificationModel);

			// 获取管理员权限在联系人 UI中显示
			if(currentActivity.equals("contactactivity")){
				if(iIQForPublicGroupNotificationInterface != null){
					iIQForPublicGroupNotificationInterface.receiverIQForRemoveAdminWithContactActivity(publicGroupNotificationModel);
				}
			}
			
			// On the group screen, with imSmack present, the server is told that message pkid now
			// has process state "1".
			if(currentActivity.equals("publicgroupactivity")){
				HashMap<String, Object> mirNotirfyParaMap = null;
				if (ImService.imSmack != null) {
					mirNotirfyParaMap = new HashMap<String, Object>();
					mirNotirfyParaMap.put("msgid", pkid);
					mirNotirfyParaMap.put("processstate", "1");
					ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpgmessage, R.string.iq_lztype_lzpgmessage_proce_updatemsgstate, mirNotirfyParaMap);
				}
			}
			
			// Each listener call in this handler is guarded against a null listener, and no
			// default is assigned.
			if (iIQForPublicGroupNotificationInterface != null) {
				iIQForPublicGroupNotificationInterface
						.receiverIQForRemoveAdmin(publicGroupNotificationModel);
			}
			
			if (iIQForPublicGroupNotificationInterface != null) {
				iIQForPublicGroupNotificationInterface
						.receiverShowGroupNotificationToast(true);
				// The group info screen is told which admin was removed from which group.
				if(currentActivity.equals("publicgroupinfoactivity")){
					iIQForPublicGroupNotificationInterface.receiverIQForRemoveAdminWithPublicGroupInfoActivity(groupid, adminuser);
				}
			}
		}
	}
}
