/*
 * Callbacks for mixed group operations: creation and member addition deliver the group model,
 * edits and quits deliver a boolean result with the affected ids, and the multi-device variants
 * deliver only ids or nothing.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.PublicGroupModel;

/**
 * Implementers that need only some events can extend IIQForMixGroupAbatract instead of
 * implementing every method.
 */
public interface IIQForMixGroupInterface {
	/**注册新混合群IQ回调*/
	void receiveIQForAdd(PublicGroupModel mixGrouModel);
	/**修改混合群IQ回调*/
	void receiveIQForMod(boolean modResult,String groupid);
	/**新增混合群成员IQ回调*/
	void receiveIQForAddUser(PublicGroupModel mixGrouModel);
	/**管理员删除混合群用户IQ回调*/
	void receiveIQForQuit(boolean quitResult,String groupid,String userid);
	/**混合群(兼聊天)成员主动退出*/
	void receiveIQForSetQuit(boolean quitResult,String userid,String username,String groupid);
	/**获取混合群成员列表IQ回调*/
	void receiveIQForGetMixGroup(boolean getResult);
	/**更新混合群成员列表*/
	void receiveIQForUpdateMixGroupUserList(boolean isNeedUpdate, PublicGroupModel mixGroupModel);
	/**获取混合群列表*/
	void receiveIQForGetMixGroups(boolean getMixGroupsResult);
	/**设置混合群退群P与Android多端登录时实时在线*/
	void receiveIQForSetQuitPCAndAndroidOnLine();
	/**获取混合群P与Android多端登录时实时在线*/
	void receiveIQForGetMixGroupPCAndAndroidOnLine();
	/**修改混合群P与Android多端登录时实时在线*/
	void receiveIQForSetModMixGroupPCAndAndroidOnLine(String groupid, String groupname);
}
