/*
 * Presence callbacks: a user's id and status when seen online or changed, with a flag on changes,
 * and two list refresh requests carrying a boolean.
 */
package com.obrobex.im.interfaces;

public interface IPresenceForOnLineUserInterface {
	/**
	 * 发现有新用户上
	 * @param userid
	 * @param status
	 */
	void receivePresenceForOnLineUser(String userid,String status);
	
	/**
	 * 发现有用户状态更改
	 */
	void receivePresenceIsUpdate(boolean userPresenceIsUpdate,String userid,String status);
	
	/**
	 * 刷新列表
	 */
	void receiveIQForRefreshListView(boolean isRefresh);
	/**
	 * 下拉刷新列表
	 */
	void receiveIQForPullDownRefreshListView(boolean isRefresh);
}
