/*
 * Group management callbacks: most report a boolean outcome, delete and clear also pass the group
 * id, and the show-index change passes nothing.
 */
package com.obrobex.im.interfaces;

public interface IIQForMyGroupInterface {
	/**注册新群IQ回调*/
	void receiveIQForAdd(boolean addGroupResult);
	/**修改群IQ回调*/
	void receiveIQForMod(boolean modGroupResult);
	/**修改群信息-群显示权限*/
	void receiveIQForModShowIndex();
	/**删除群IQ回调*/
	void receiveIQForDelete(boolean deleteGroupResult,String groupid);
	/**新增群成员IQ回调*/
	void receiveIQForAddUser(boolean addUserResult);
	/**删除群用户IQ回调*/
	void receiveIQForDelUser(boolean delUserResult);
	/**清空群用户IQ回调*/
	void receiveIQForClearUser(boolean clearUserResult,String groupid);
}
