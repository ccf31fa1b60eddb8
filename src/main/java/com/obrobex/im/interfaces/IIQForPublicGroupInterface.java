/*
 * Callbacks for discussion group operations and pushed changes. Results take varied shapes:
 * booleans for delete, clear, quit and list retrieval; the group id string for edits; the group
 * model for creation and member removal; and only the group id for the deletion variants tied to
 * particular views. IIQForPublicGroupAbstract gives every method an empty body, so listeners can
 * extend it instead.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.PublicGroupModel;

/**
 * The quit callbacks differ in shape: receiverIQForQuit gets only the user id, while
 * receiverIQForSetQuit also gets the group id ahead of it, so the two cannot be swapped.
 */
public interface IIQForPublicGroupInterface {
	/**获取讨论组IQ回调*/
	void receiveIQForGetPublicGroup(boolean result);
	/**获取已注册讨论组列表IQ回调*/
	void receiveIQForQueryAllPublicGroup();
	/**注册新讨论组IQ回调*/
	void receiveIQForAdd(PublicGroupModel publicGroupModel);
	/**修改讨论组IQ回调*/
	void receiveIQForGetMod(String groupidResult);
	/**删除讨论组IQ回调*/
	void receiveIQForDelete(boolean deleteResult);
	/**清空讨论组用户IQ回调*/
	void receiverIQForClearUser(boolean clearUserResult,String groupid);
	/**管理员删除讨论组用户IQ回调*/
	void receiverIQForGetDelUser(String groupid, String userid, PublicGroupModel publicGroupModel);
	/**讨论组成员主动退出*/
	void receiverIQForQuit(boolean quitResult,String userid);
	/**管理员删除讨论组*/
	void receiveIQForSetDelete(boolean deleteResult,String groupid,String userid);
	/**讨论组成员收到管理员修改讨论组success,讨论组-群信息modName*/
	void receiveIQForSetMod(String groupidResult,String oldGroupName, String newGroupName);
	/**讨论组群成员删除,userGroupSetDelUseradapter-mAdapter*/
	void receiverIQForSetDelUser(boolean delUserResult,String userid,String groupid);
	/**群成员同意入群申请,讨论组群备注申请*/
	void receiverIQForMemberAgreeAdd(boolean agreeAddResult);
	/**讨论组群成员主动退出*/
	void receiverIQForSetQuit(boolean quitResult,String groupid,String userid);
	
	/**获取讨论组列表*/
	void receiveIQForGetPublicGroups(boolean getPublicGroupsResult);
	/**管理员删除讨论组,退群P与Android多端登录时实时在线*/
	void receiveIQForSetDeletePCAndAndroidOnline(String groupid);
	
	/**管理员删除讨论组,讨论组-修改群名称P与Android多端登录时实时在线*/
	void receiveIQForSetDeletePCAndAndroidOnlineWithSetNameView(String groupid);
	/**管理员删除讨论组,讨论组-群信息P与Android多端登录时实时在线*/
	void receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupInfoView(String groupid);
	/**管理员删除讨论组,讨论组-成员列表P与Android多端登录时实时在线*/
	void receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupUserListView(String groupid);
	/**管理员删除讨论组,设置讨论组管理员p与Android实时多端登录在线*/
	void receiveIQForSetDeletePCAndAndroidOnlineWithSetGroupAdminView(String groupid);
}
