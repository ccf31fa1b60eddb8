/*
 * Parses discussion-group ("mixed group") IQ packets and applies them to the local group and
 * member tables, then notifies the screen that is showing. parser first stores the service, the
 * callback, the current activity name and the current user ID in fields, then routes on the IQ's
 * process type and on its "result" or "set" type to one handler, which reads those fields. The
 * full-list sync compares a stored digest with the server's, checks the group count and
 * re-requests the list at most five times per login counter. Some "set" pushes send a getmixgroup
 * request back to the server, and getMixGroup handles the reply.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.PublicGroupFriendModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bean.UserModelComparator;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IIQForMixGroupAbatract;
import com.obrobex.im.interfaces.IIQForMixGroupInterface;
import com.obrobex.im.packet.util.base.LZPublicGroupBaseParse;
import com.obrobex.im.util.GZipBase64Util;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 混合群操作请求和响应的解析类
 */
public class LZMixGroupParse extends LZPublicGroupBaseParse {

	private static final String TAG = "LZMixGroupParse";
	/**
	 * Process type of the IQ being dispatched; it is set at the start of each parser call and
	 * reset to null at the end.
	 */
	private String processType;
	/**
	 * Name of the foreground activity as a lowercase string; handlers compare it with names such
	 * as "mixgrouplistactivity" to decide which callback, if any, to fire.
	 */
	private String currentActivity;
	/**
	 * Current user's ID, captured by parser; setMixGroupForQuit compares it with the quitting user
	 * to choose between deleting the group and removing one member.
	 */
	private String currentUserID;

	private ImService mService;
	/**
	 * Screen callback supplied to parser; several "set" handlers replace a null value with an
	 * IIQForMixGroupAbatract instance before calling it.
	 */
	private IIQForMixGroupInterface mIQForMixGroupInterface;

	/**
	 * 根据IQ的不同操作类型，解析IQ。type字段按 result 和 set 分别处理。
	 * 
	 * @param lziq
	 * @param service
	 * @param iqInterface
	 */
	public void parser(LZIQ lziq, ImService service,
			IIQForMixGroupInterface iqInterface) throws XmlPullParserException,
			IOException {
		// These fields are assigned before dispatch because every handler below reads them instead
		// of taking them as arguments.
		mIQForMixGroupInterface = iqInterface;
		mService = service;

		currentActivity = this.getCurrentActivity();
		currentUserID = this.getCurrentUserID();

		// "result" IQs go to the get* handlers and "set" IQs to the set* handlers; for add, mod,
		// adduser and quit any other type does nothing, while getmixgroups and getmixgroup are
		// parsed whatever the type.
		String iqType = lziq.getAttribute("type");
		processType = lziq.getProcesstype();
		Context context = getApplicationContext();

		if (processType.equals(context
				.getString(R.string.iq_lztype_lzmixgroup_proce_getmixgroups))) {// 获取当前用户的所有讨论组
			this.getMixGroups(context, lziq);
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lzmixgroup_proce_getmixgroup))) {// 获取指定的讨论组

			this.getMixGroup(context, lziq);
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lzmixgroup_proce_add))) {// 添加讨论组
			if (iqType.equals("result")) {
				this.getMixGroupForAdd(context, lziq);
			} else if (iqType.equals("set")) {
				this.setMixGroupForAdd(lziq);
			}
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lzmixgroup_proce_mod))) {// 更改讨论组名称
			if (iqType.equals("result")) {
				this.getMixGroupForMod(context, lziq);
			} else if (iqType.equals("set")) {
				this.setMixGroupForMod(context, lziq);
			}
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lzmixgroup_proce_adduser))) {// 添加讨论组成员（主动和被动）

			if (iqType.equals("result")) {
				this.getMixGroupForAddUser(context, lziq);
			} else if (iqType.equals("set")) {
				// Passive member changes raise the shared refresh flag before the handler runs.
				LZDataManager.isNeedRefreshMsgListView = true;
				this.setMixGroupForAddUser(context, lziq);
			}
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lzmixgroup_proce_quit))) {// 退出讨论组（主动和被动）

			if (iqType.equals("result")) {
				this.getMixGroupForQuit(context, lziq);
			} else if (iqType.equals("set")) {
				LZDataManager.isNeedRefreshMsgListView = true;
				this.setMixGroupForQuit(context, lziq);
			}
		}

		// Cleared so a stale process type is not kept between packets.
		processType = null;
	}

	// 获取当前用户的所有讨论组数据,进行解析
	public void getMixGroups(Context context, LZIQ lziq) {
		L.d(TAG, lziq.toXML());

		LinkedList<PublicGroupModel> listMixGroup = new LinkedList<PublicGroupModel>();
		LinkedList<PublicGroupFriendModel> listPublicFriendGroup = new LinkedList<PublicGroupFriendModel>();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		PublicGroupModel publicGroupModel = null;

		// The digest stored under the mix-group key is compared with the server's "digest"
		// attribute, so an unchanged list is not parsed again.
		MD5DB md5DB = new MD5DB(context);
		String md5Key = context.getString(R.string.md5_name_mixgroup);
		String oldMD5Value = md5DB.getMD5Value(md5Key);
		Document document = lziq.getDocument();
		Element root = document.getRootElement();
		// 当前最新的数字摘要
		String curMD5Value = root.getAttributeValue("digest");

		// 本地的数字摘要和从服务器返回的数字摘要是否相等
		if (!oldMD5Value.equals(curMD5Value)) {
			String dataFormat = root.getAttributeValue("dataformat");
			String dataList = root.getAttributeValue("datalist");
			// The list arrives in one of two forms: JSON in the "datalist" attribute,
			// gzip-compressed and Base64-encoded when compress is "gzip", or otherwise as XML
			// child elements.
			if (dataFormat != null && dataFormat.equals("json")
					&& dataList != null && dataList.length() > 0) {

				String compress = root.getAttributeValue("compress");
				if (compress != null && compress.equals("gzip"))
					dataList = GZipBase64Util.decryptGZIP(dataList);

				JSONArray jsonMixGroupList = null;
				// A JSON syntax error leaves the array null, so no groups or members are added
				// from this packet.
				try {
					jsonMixGroupList = new JSONArray(dataList);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonMixGroupList != null) {

					int groupCount = jsonMixGroupList.length();
					for (int grpCursor = 0; grpCursor < groupCount; grpCursor++) {
						// Any exception stops the loop, so groups after a malformed entry are
						// dropped while those parsed earlier stay in the lists.
						try {
							JSONObject groupJsonObject = (JSONObject) jsonMixGroupList
									.get(grpCursor);
							if (groupJsonObject != null) {
								String groupId = groupJsonObject
										.optString("groupid");

								// Type "1" marks the group as a discussion group; the same value
								// is used for the member rows and for the later count and delete
								// calls.
								publicGroupModel = super
										.createPublicGroupModelWithParseIQ(
												groupJsonObject,
												"1");
								if (publicGroupModel != null)
									listMixGroup.add(publicGroupModel);

								JSONArray jsonUserListinfo = groupJsonObject
										.getJSONArray("users");

								// The "users" array holds plain user IDs; empty entries are
								// skipped.
								for (int i1 = 0; i1 < jsonUserListinfo.length(); i1++) {
									String curUserId = jsonUserListinfo.get(i1)
											.toString();
									if (!TextUtils.isEmpty(curUserId)) {
										PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
										publicGroupFriendModel
												.setUserID(curUserId);
										publicGroupFriendModel
												.setGroupID(groupId);
										publicGroupFriendModel
												.setType("1");
										publicGroupFriendModel
												.setUserType("2");
										// Rows from this sync are written with isNew 1, so the
										// batch can be handled as a unit: updateIsNewStatus("1")
										// runs after a successful check and
										// deleteIsNewStatusFor1("1") after a failed one.
										publicGroupFriendModel.setIsNew(1);
										listPublicFriendGroup
												.add(publicGroupFriendModel);
									}

								}
							}
						} catch (Exception e) {
							L.d(TAG, "json解析获取当前用户所有讨论组失败");
							break;
						}
					}
				}
			} else {

				// XML form: each "group" child yields a group model and each of its "user"
				// children a member row; unlike the JSON path, user IDs are not checked for being
				// empty.
				for (int i = 0; i < root.getChildCount(); i++) {
					Element elePublicGroup = root.getElement(i);
					if ("group".equals(elePublicGroup.getName())) {
						// 解析返回的讨论组群对象信息
						publicGroupModel = null;
						String groupId = elePublicGroup
								.getAttributeValue("groupid");

						publicGroupModel = super
								.createPublicGroupModelWithParseIQ(
										elePublicGroup,
										"1");

						if (publicGroupModel != null)
							listMixGroup.add(publicGroupModel);

						// 解析返回的讨论组群对象的用户数据
						for (int j = 0; j < elePublicGroup.getChildCount(); j++) {
							Element elePublicGroupFriend = elePublicGroup
									.getElement(j);
							if (elePublicGroupFriend.getName().equals("user")) {
								PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
								publicGroupFriendModel
										.setUserID(elePublicGroupFriend
												.getAttributeValue("userid"));
								publicGroupFriendModel.setGroupID(groupId);
								publicGroupFriendModel
										.setType("1");
								publicGroupFriendModel
										.setUserType("2");
								publicGroupFriendModel.setIsNew(1);
								listPublicFriendGroup
										.add(publicGroupFriendModel);
							}
						}
					}
				}
			}

			// Both lists are saved once the whole packet has been parsed, even when they are
			// empty.
			publicGroupDB.addPublicGroupWithList(listMixGroup);
			publicGroupFriendDB.addPublicGroupFiendWithList(listPublicFriendGroup);
		}

		// Only the packet flagged infoend="true" runs the count check; earlier packets only store
		// data.
		String infoend = root.getAttributeValue("infoend");
		if (infoend == null)
			infoend = "";
		if (infoend.equals("true")) {
			String strMixGroupDataCount = root.getAttributeValue("datacount");
			int mixGroupDataCount = 0;

			if (!TextUtils.isEmpty(strMixGroupDataCount)) {
				// The count is stored for the login, and a non-numeric value makes Integer.valueOf
				// throw NumberFormatException.
				mixGroupDataCount = Integer.valueOf(strMixGroupDataCount);
				getSpUtil().setMixGroupLoginDataCount(mixGroupDataCount);
			}
			L.d(TAG, "服务器返回的讨论组数量为: " + mixGroupDataCount);
			// Success means the server sent no count, or the database count matches it; for
			// example datacount "3" succeeds only when the count query returns 3. The first
			// argument of the query is 1 when the digest changed and 0 when it did not.
			boolean getMixGroupResult = false;
			// 本地的数字摘要和从服务器返回的数字摘要是否相等
			if (!oldMD5Value.equals(curMD5Value)) {

				// 判断当前登录的时候服务器有没有传讨论组个数过来
				if (TextUtils.isEmpty(strMixGroupDataCount))
					getMixGroupResult = true;
				// 数据库查询当前用户的讨论组的个数，如果和服务器返回的个数一致得到的结果就是true
				if (mixGroupDataCount == publicGroupDB.getPublicGroupCountWithLogin(1, "1"))
					getMixGroupResult = true;

			} else {
				if (TextUtils.isEmpty(strMixGroupDataCount))
					getMixGroupResult = true;
				if (mixGroupDataCount == publicGroupDB.getPublicGroupCountWithLogin(0, "1"))
					getMixGroupResult = true;
			}

			if (getMixGroupResult) {
				// The new digest is saved only after a successful check, so a later login whose
				// digest is unchanged skips parsing.
				if (!oldMD5Value.equals(curMD5Value)) {
					publicGroupDB.updateIsNewStatus("1");
					publicGroupFriendDB.updateIsNewStatus("1");
					md5DB.addMd5Info(md5Key, curMD5Value);
				}
				L.d(TAG, "讨论组数据获取成功");
				if (mIQForMixGroupInterface != null) {
					if ("mixgrouplistactivity".equals(currentActivity))
						mIQForMixGroupInterface.receiveIQForGetMixGroups(getMixGroupResult);
				}
			} else {
				L.d(TAG, "讨论组数据获取失败");
				// On failure the stored digest and this sync's type-"1" groups and new members are
				// cleared, so the retried request parses the full list again.
				md5DB.deleteMd5WithType(md5Key);

				publicGroupDB.deletePublicGroupWithType("1");
				publicGroupFriendDB.deleteIsNewStatusFor1("1");

				// 最多重新请求5次
				if (mService != null && ImService.imSmack != null
						&& LZDataManager.getMixGroupCountWithLogin < 5) {
					ImService.imSmack.sendLZIQToXmppServer(
							R.string.iq_lztype_lzmixgroup,
							R.string.iq_lztype_lzmixgroup_proce_getmixgroups,
							null);
					LZDataManager.getMixGroupCountWithLogin++;
					L.d(TAG, "第" + LZDataManager.getMixGroupCountWithLogin
							+ "次尝试，重新获取当前用户的讨论组数据");
				}

				if (LZDataManager.getMixGroupCountWithLogin == 5) {
					L.d(TAG, "用户数据请求已达到: " + LZDataManager.getMixGroupCountWithLogin + "次");
					LZDataManager.getMixGroupCountWithLogin++;
				}
			}
		}
	}

	// 获取指定讨论组信息
	public void getMixGroup(Context context, LZIQ lziq) {
		L.d(TAG, "根据groupid，解析并获取指定的讨论组");
		// A default callback stands in when none was given, so the calls at the end have a target.
		if (mIQForMixGroupInterface == null) {
			mIQForMixGroupInterface = new IIQForMixGroupAbatract();
		}

		String groupType = "1";
		PublicGroupModel publicGroupModel = new PublicGroupModel();
		LinkedList<PublicGroupFriendModel> listPublicGrpMember = new LinkedList<PublicGroupFriendModel>();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);

		Document document = lziq.getDocument();
		Element root = document.getRootElement();

		ArrayList<String> listUserIDs = new ArrayList<String>();
		// If the reply had several "group" elements, the single model would end up with the last
		// group's fields, while the member list would collect users from all of them.
		for (int i = 0; i < root.getChildCount(); i++) {

			Element ele = root.getElement(i);
			if (ele == null)
				continue;

			if (ele.getName().equals("group")) {
				String groupid = ele.getAttributeValue("groupid");
				String groupname = ele.getAttributeValue("groupname");
				String creater = ele.getAttributeValue("creater");
				if (creater == null) {
					creater = "";
				}
				String createtime = ele.getAttributeValue("createtime");

				publicGroupModel.setGroupID(groupid);
				publicGroupModel.setGroupName(groupname);
				publicGroupModel.setCreater(creater);
				publicGroupModel.setCreateTime(LZDateUtil.str2Date(createtime));
				L.d(TAG, "讨论组名称为: " + groupname);

				// The display order defaults to 9999 unless "showindex" is all digits: "12" gives
				// 12, while "-1" or "a3" keep 9999. A digit string beyond int range makes
				// Integer.valueOf throw.
				int showIndex = 9999;
				if (!TextUtils.isEmpty(ele.getAttributeValue("showindex"))) {
					String strOrgShowIndex = ele.getAttributeValue("showindex");
					if (strOrgShowIndex.matches("[0-9]+")) {
						showIndex = Integer.valueOf(strOrgShowIndex);
					}
				}
				publicGroupModel.setShowIndex(showIndex);// 显示次序（后台设置）
				publicGroupModel.setType(groupType);
				publicGroupModel.setIsNew(0);
				int renameState = 0;
				// renamestate "1" gives 1; a missing or any other value gives 0.
				if (ele.getAttributeValue("renamestate") != null && ele.getAttributeValue("renamestate").equals("1")) {
					renameState = 1;
				}
				publicGroupModel.setRenameState(renameState);

				// 设置该群的群成员信息
				for (int j = 0; j < ele.getChildCount(); j++) {
					Element groupFriend = ele.getElement(j);
					if (groupFriend != null && groupFriend.getName().equals("user")) {
						String userid = groupFriend.getAttributeValue("userid");
						listUserIDs.add(userid);
						PublicGroupFriendModel grpMemberModel = new PublicGroupFriendModel();
						grpMemberModel.setUserID(userid);
						grpMemberModel.setGroupID(groupid);
						grpMemberModel.setType(groupType);
						grpMemberModel.setUserType("2");
						grpMemberModel.setIsNew(0);
						listPublicGrpMember.add(grpMemberModel);
					}
				}

			}
		}
		// The model is saved even when no "group" element was found.
		publicGroupDB.addPublicGroupWithModel(publicGroupModel);
		publicGroupFriendDB.addPublicGroupFiendWithList(listPublicGrpMember);

		// Callbacks fire only while the group list screen is showing.
		if (currentActivity.equals("mixgrouplistactivity")) {
			boolean getMixGroupResult = true;
			mIQForMixGroupInterface.receiveIQForGetMixGroup(getMixGroupResult);// 获取群组对象后的回调动作
			// 平板和手机
			mIQForMixGroupInterface.receiveIQForGetMixGroupPCAndAndroidOnLine();
		}
	}

	// 添加讨论组
	public void getMixGroupForAdd(Context context, LZIQ lziq) {

		String groupType = "1";

		PublicGroupModel publicGroupModel = new PublicGroupModel();

		LinkedList<PublicGroupFriendModel> listPublicGrpMember = new LinkedList<PublicGroupFriendModel>();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);

		Document document = lziq.getDocument();
		Element root = document.getRootElement();
		// In an add reply, the root's "userid" is recorded as the creator.
		String creater = root.getAttributeValue("userid");
		String groupId = root.getAttributeValue("groupid");
		String groupName = root.getAttributeValue("groupname");
		publicGroupModel.setCreater(creater);
		publicGroupModel.setGroupID(groupId);
		publicGroupModel.setGroupName(groupName);
		// The creation time is the local clock at parse time, not a value from the server.
		publicGroupModel.setCreateTime(LZDataManager.GetCurrentDateTime());
		int showIndex = 9999;
		if (!TextUtils.isEmpty(root.getAttributeValue("showindex"))) {
			String strOrgShowIndex = root.getAttributeValue("showindex");
			if (strOrgShowIndex.matches("[0-9]+")) {
				showIndex = Integer.valueOf(strOrgShowIndex);
			}
		}
		publicGroupModel.setShowIndex(showIndex);// 显示次序（后台设置）
		publicGroupModel.setType(groupType);
		publicGroupModel.setIsNew(0);
		// A newly created group always starts with rename state 0.
		publicGroupModel.setRenameState(0);

		for (int i = 0; i < root.getChildCount(); i++) {

			Element groupFriend = root.getElement(i);
			if (groupFriend != null && groupFriend.getName().equals("user")) {
				String grpMemberId = groupFriend.getAttributeValue("userid");
				L.d(TAG, "讨论组成员id为: " + grpMemberId);
				PublicGroupFriendModel grpMemberModel = new PublicGroupFriendModel();
				grpMemberModel.setUserID(grpMemberId);
				grpMemberModel.setGroupID(groupId);
				grpMemberModel.setType(groupType);
				grpMemberModel.setUserType("2");
				grpMemberModel.setIsNew(0);
				listPublicGrpMember.add(grpMemberModel);
			}

		}
		publicGroupDB.addPublicGroupWithModel(publicGroupModel);
		publicGroupFriendDB.addPublicGroupFiendWithList(listPublicGrpMember);

		// The group is read back from the database so the callback receives the stored row.
		publicGroupModel = publicGroupDB.getPublicGroupModel(groupId);
		mIQForMixGroupInterface.receiveIQForAdd(publicGroupModel);
	}

	// 改变讨论组中的群名称，告诉android和pc端
	public void getMixGroupForMod(Context context, LZIQ lziq) {
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);

		Document document = lziq.getDocument();
		Element root = document.getRootElement();
		String groupid = root.getAttributeValue("groupid");
		int renameState = 0;
		if (root.getAttributeValue("renamestate") != null
				&& root.getAttributeValue("renamestate").equals("1")) {
			renameState = 1;
		}

		String groupname = root.getAttributeValue("groupname");

		// The && stops after a failed name update, so the rename state is then left unchanged and
		// no callback fires.
		if (publicGroupDB.updatePublicGroupName(groupid, groupname)
				&& publicGroupDB.updateRenameState(groupid, String.valueOf(renameState))) {
			boolean isSuccessMod = true;
			mIQForMixGroupInterface.receiveIQForMod(isSuccessMod, groupid);// 回调动作
		}
	}

	// 主动添加讨论组成员
	public void getMixGroupForAddUser(Context context, LZIQ lziq) {
		L.d(TAG, "解析向讨论组添加成员");
		L.d(TAG, lziq.toXML());
		String groupType = "1";
		UserDB userDB = new UserDB(context);
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(context);
		LinkedList<PublicGroupFriendModel> listPublicGrpMember = new LinkedList<PublicGroupFriendModel>();

		Element root = lziq.getDocument().getRootElement();
		String creater = root.getAttributeValue("userid");
		String groupid = root.getAttributeValue("groupid");
		String groupname = "";

		// Starts from the stored group when there is one, otherwise from a blank model; this model
		// is not saved here and serves only as a fallback for the callback.
		PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(groupid);
		if (publicGroupModel == null) {
			publicGroupModel = new PublicGroupModel();
		}
		int renameState = 0;
		if (root.getAttributeValue("renamestate") != null
				&& root.getAttributeValue("renamestate").equals("1")) {
			renameState = 1;
		}
		int showIndex = 9999;
		if (!TextUtils.isEmpty(root.getAttributeValue("showindex"))) {
			String strOrgShowIndex = root.getAttributeValue("showindex");
			if (strOrgShowIndex.matches("[0-9]+")) {
				showIndex = Integer.valueOf(strOrgShowIndex);
			}
		}
		publicGroupModel.setCreater(creater);
		publicGroupModel.setGroupID(groupid);
		publicGroupModel.setGroupName(groupname);
		publicGroupModel.setShowIndex(showIndex);
		publicGroupModel.setType(groupType);
		publicGroupModel.setIsNew(0);
		publicGroupModel.setRenameState(renameState);

		int i;
		for (i = 0; i < root.getChildCount(); i++) {
			Element groupFriend = root.getElement(i);
			if (groupFriend != null && groupFriend.getName().equals("user")) {
				String grpMemberId = groupFriend.getAttributeValue("userid");
				PublicGroupFriendModel grpMemberModel = new PublicGroupFriendModel();
				grpMemberModel.setUserID(grpMemberId);
				grpMemberModel.setGroupID(groupid);
				grpMemberModel.setType(groupType);
				grpMemberModel.setUserType("2");
				grpMemberModel.setIsNew(0);
				listPublicGrpMember.add(grpMemberModel);
			}
		}
		// New members are stored before the name is computed, so the automatic name below includes
		// them.
		publicGroupFriendDB.addPublicGroupFiendWithList(listPublicGrpMember);

		switch (renameState) {
		case 0: {
			// 未手动命名时，用成员名称拼出群名称，最长20个字符
			ArrayList<UserModel> listGroupUser = userDB.getUsersAndSortList(3,
					publicGroupModel.getGroupID(), true, null);
			listGroupUser.size();
			UserModelComparator.UserModelComparatorWithName comparatorWithName = new UserModelComparator().new UserModelComparatorWithName();
			String autoGroupName = "";
			Collections.sort(listGroupUser, comparatorWithName);
			for (i = 0; i < listGroupUser.size(); i++) {
				autoGroupName = autoGroupName + listGroupUser.get(i).getShowUserName();
				if (i != listGroupUser.size() - 1) {
					autoGroupName = autoGroupName + "、";
				}
				if (autoGroupName.length() >= 20) {
					break;
				}
			}
			if (autoGroupName.length() >= 20) {
				autoGroupName = autoGroupName.substring(0, 20);
			}
			groupname = autoGroupName;
			L.d(TAG, "讨论组名称为: " + groupname);
			break;
		}
		case 1:
			// With rename state 1 the name sent by the server is used as it stands.
			groupname = root.getAttributeValue("groupname");
			L.d(TAG, "讨论组名称为: " + groupname);
			break;
		}

		publicGroupDB.updatePublicGroupName(groupid, groupname);
		// The stored row is preferred for the callback; if it cannot be read, the in-memory model
		// with the new name is used.
		PublicGroupModel storedGroupModel = publicGroupDB.getPublicGroupModel(groupid);
		if (storedGroupModel != null) {
			publicGroupModel = storedGroupModel;
		} else {
			publicGroupModel.setGroupName(groupname);
		}
		L.d(TAG, "添加新成员后，讨论组名称更新为: " + publicGroupModel.getGroupName());
		// The callback goes only to the group info or group list screen.
		if (currentActivity.equals("mixgroupinfoactivity")
				|| currentActivity.equals("mixgrouplistactivity")) {
			mIQForMixGroupInterface.receiveIQForAddUser(publicGroupModel);
		}
		LZDataManager.isNeedRefreshMsgListView = true;
	}

	// 主动退出讨论组
	public void getMixGroupForQuit(Context context, LZIQ lziq) {
		L.d(TAG, "解析主动退出讨论组");
		L.d(TAG, lziq.toXML());
		boolean quitResult = false;

		Document document = lziq.getDocument();
		Element root = document.getRootElement();
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);

		String groupid = root.getAttributeValue("groupid");
		String userid = root.getAttributeValue("userid");
		String groupname = root.getAttributeValue("groupname");
		L.d(TAG, "讨论组名称为: " + groupname);

		// Quitting counts as done only when the delete of the local group returns true.
		if (publicGroupDB.deletePublicGroupModel1(groupid)) {
			quitResult = true;
		}
		// 当前正在查看被退出的讨论组信息时，返回讨论组列表
		if (quitResult && currentActivity.equals("mixgroupinfoactivity")
				&& !TextUtils.isEmpty(LZDataManager.mixGroupInfoViewGroupID)
				&& LZDataManager.mixGroupInfoViewGroupID.equals(groupid)
				&& getCurrentUserID().equals(userid)) {
			ExitAppliation.getInstance().finishToMixGroupListActivityWithMixGroupInfo();
		}
	}

	// 被动添加讨论组，向服务器请求该讨论组的详细信息
	public void setMixGroupForAdd(LZIQ lziq) {
		L.d(TAG, "被动添加讨论组");
		Document document = lziq.getDocument();
		// Only the group ID is taken from the push; the group details are requested with a
		// getmixgroup IQ and stored when getMixGroup handles the reply. Nothing is sent while the
		// connection object is null.
		String groupid = document.getRootElement().getAttributeValue("groupid");
		if (ImService.imSmack != null) {
			HashMap<String, Object> hashGroupInfo = new HashMap<String, Object>();
			hashGroupInfo.put("groupid", groupid);
			ImService.imSmack.sendLZIQToXmppServer(
					R.string.iq_lztype_lzmixgroup,
					R.string.iq_lztype_lzmixgroup_proce_getmixgroup,
					hashGroupInfo);
		}
	}

	// 被动修改讨论组名称
	public void setMixGroupForMod(Context context, LZIQ lziq) {
		L.d(TAG, "解析被动修改讨论组");
		if (mIQForMixGroupInterface == null) {
			mIQForMixGroupInterface = new IIQForMixGroupAbatract();
		}
		boolean isSuccessMod = false;
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);

		Document document = lziq.getDocument();
		Element root = document.getRootElement();
		String groupid = root.getAttributeValue("groupid");
		int renameState = 0;
		if (root.getAttributeValue("renamestate") != null
				&& root.getAttributeValue("renamestate").equals("1")) {
			renameState = 1;
		}

		String groupname = root.getAttributeValue("groupname");
		PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(groupid);
		if (publicGroupModel != null) {
			publicGroupModel.setRenameState(renameState);
			publicGroupModel.setGroupName(groupname);
		}

		// isSuccessMod becomes true only if both the name and the rename-state updates return
		// true.
		if (publicGroupDB.updatePublicGroupName(groupid, groupname)
				&& publicGroupDB.updateRenameState(groupid, String.valueOf(renameState))) {
			isSuccessMod = true;
		}

		// Because "mixgroupinfoactivity" is matched by the second branch, the last branch runs its
		// callback for "mixgroupsetnameactivity".
		if (currentActivity.equals("mixgrouplistactivity")) {
			mIQForMixGroupInterface.receiveIQForGetMixGroup(true);
		} else if (currentActivity.equals("mixgroupinfoactivity")) {
			mIQForMixGroupInterface.receiveIQForMod(isSuccessMod, groupid);
		} else if (currentActivity.equals("chatactivity")) {
			mIQForMixGroupInterface.receiveIQForMod(isSuccessMod, groupid);
		} else if (currentActivity.equals("mixgroupsetnameactivity")
				|| currentActivity.equals("mixgroupinfoactivity")) {
			mIQForMixGroupInterface.receiveIQForSetModMixGroupPCAndAndroidOnLine(groupid, groupname);
		}
	}

	// 被动添加讨论组成员
	// 本地存在该讨论组时，保存新成员并更新群名称；
	// 本地不存在时，向服务器请求该讨论组的详细信息
	public void setMixGroupForAddUser(Context context, LZIQ lziq) {
		L.d(TAG, "解析被动添加讨论组成员");
		if (mIQForMixGroupInterface == null) {
			mIQForMixGroupInterface = new IIQForMixGroupAbatract();
		}
		String groupType = "1";
		Document document = lziq.getDocument();
		Element root = document.getRootElement();

		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(context);

		PublicGroupDB publicGroupDB = new PublicGroupDB(context);

		LinkedList<PublicGroupFriendModel> listPublicGrpMember = new LinkedList<PublicGroupFriendModel>();

		String groupid = root.getAttributeValue("groupid");
		String groupname = "";

		PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(groupid);
		int renameState = 0;
		if (root.getAttributeValue("renamestate") != null
				&& root.getAttributeValue("renamestate").equals("1")) {
			renameState = 1;
		}

		// A group already stored locally gets the new members and a name update; an unknown group
		// is requested from the server instead.
		if (publicGroupModel != null) {

			for (int i = 0; i < root.getChildCount(); i++) {

				Element groupFriend = root.getElement(i);
				if (groupFriend != null && groupFriend.getName().equals("user")) {
					String grpMemberId = groupFriend.getAttributeValue("userid");
					L.d(TAG, "最新添加的用户id为: " + grpMemberId);
					PublicGroupFriendModel grpMemberModel = new PublicGroupFriendModel();
					grpMemberModel.setUserID(grpMemberId);
					grpMemberModel.setGroupID(groupid);
					grpMemberModel.setType(groupType);
					grpMemberModel.setUserType("2");
					grpMemberModel.setIsNew(0);
					listPublicGrpMember.add(grpMemberModel);

				}
			}

			// Rename state 1 keeps the locally stored name; state 0 takes the name the server
			// sent.
			switch (renameState) {
			case 0:
				groupname = root.getAttributeValue("groupname");
				break;
			case 1:
				groupname = publicGroupModel.getGroupName();
				break;
			}

			// The name is updated before the members are saved.
			publicGroupDB.updatePublicGroupName(groupid, groupname);
			publicGroupFriendDB.addPublicGroupFiendWithList(listPublicGrpMember);

			if (currentActivity.equals("mixgrouplistactivity")) {
				boolean getMixGroupResult = true;
				mIQForMixGroupInterface.receiveIQForGetMixGroup(getMixGroupResult);

				// 平板和手机
				mIQForMixGroupInterface.receiveIQForGetMixGroupPCAndAndroidOnLine();
			} else if (currentActivity.equals("mixgroupinfoactivity")) {
				// The model passed here was loaded before the name update, so it carries the name
				// the group had before this push.
				mIQForMixGroupInterface.receiveIQForAddUser(publicGroupModel);
			}
		} else {
			// Asks for the full group so that getMixGroup can store it with its members.
			HashMap<String, Object> hashGroupInfo = new HashMap<String, Object>();
			hashGroupInfo.put("groupid", groupid);
			ImService.imSmack.sendLZIQToXmppServer(
					R.string.iq_lztype_lzmixgroup,
					R.string.iq_lztype_lzmixgroup_proce_getmixgroup,
					hashGroupInfo);
		}
	}

	// 被动退出讨论组
	public void setMixGroupForQuit(Context context, LZIQ lziq) {
		L.d(TAG, "解析被动退出讨论组");
		L.d(TAG, lziq.toXML());
		if (mIQForMixGroupInterface == null) {
			mIQForMixGroupInterface = new IIQForMixGroupAbatract();
		}

		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(context);
		PublicGroupDB publicGroupDB = new PublicGroupDB(context);
		LinkedList<PublicGroupFriendModel> listPublicGrpMember = new LinkedList<PublicGroupFriendModel>();

		Document document = lziq.getDocument();
		Element root = document.getRootElement();

		String groupid = root.getAttributeValue("groupid");
		String groupname = "";
		L.d(TAG, "讨论组名称为: " + groupname);

		String userid = root.getAttributeValue("userid");

		// 退出的是当前用户时，删除该讨论组；否则只移除退出的成员
		if (currentUserID.equals(userid)) {
			PublicGroupModel publicGroupModel = publicGroupDB
					.getPublicGroupModel(groupid);

			if (publicGroupModel != null) {
				// 从数据库里面删除当前用户要退出的群
				publicGroupDB.deletePublicGroupModel1(groupid);
				if (currentActivity.equals("mixgrouplistactivity")
						|| currentActivity.equals("mixgroupinfoactivity")
						|| currentActivity.equals("chatactivity")
						|| currentActivity.equals("mixgroupsetnameactivity")) {
					// 平板和手机
					mIQForMixGroupInterface
							.receiveIQForSetQuitPCAndAndroidOnLine();
				}
			}
		} else {

			int renameState = 0;
			if (root.getAttributeValue("renamestate") != null
					&& root.getAttributeValue("renamestate").equals("1")) {
				renameState = 1;
			}

			// The name is chosen as in setMixGroupForAddUser; with rename state 1 and no stored
			// group, the empty string is written as the name.
			switch (renameState) {
			case 0:
				groupname = root.getAttributeValue("groupname");
				break;
			case 1:
				PublicGroupModel publicGroupModel = publicGroupDB
						.getPublicGroupModel(groupid);
				if (publicGroupModel != null) {
					groupname = publicGroupModel.getGroupName();
				}
				break;
			}

			publicGroupDB.updatePublicGroupName(groupid, groupname);
			UserDB userDB = new UserDB(context);
			// The leaving user's display name is looked up for the callback message.
			UserModel userModel = userDB.getUserModel(userid);

			String userName = userModel.getShowUserName();

			// A model holding only the user and group IDs serves as the key for deleting the
			// member row.
			PublicGroupFriendModel groupMemberModel = new PublicGroupFriendModel();
			groupMemberModel.setUserID(userid);
			groupMemberModel.setGroupID(groupid);
			listPublicGrpMember.add(groupMemberModel);

			publicGroupFriendDB.deletePublicGroupFiendWithList(listPublicGrpMember);

			// The callback always reports success, whatever the update and delete calls returned.
			boolean result = true;
			if (currentActivity.equals("mixgrouplistactivity")
					|| currentActivity.equals("mixgroupinfoactivity")) {
				mIQForMixGroupInterface.receiveIQForSetQuit(result, userid, userName, groupid);
			}

		}

	}

}
