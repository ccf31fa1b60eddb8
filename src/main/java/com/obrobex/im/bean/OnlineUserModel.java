/*
 * Mutable record of one user's presence: ID, JID, show value, status text and an isnew marker,
 * available both as public fields and through accessors.
 */
package com.obrobex.im.bean;

/**
 * 在线用户
 */
public class OnlineUserModel {

	/**
	 * 用户ID
	 */
	public String userid;

	/**
	 * 用户JID
	 */
	public String userjid;

	/**
	 * 在线状态(xa为离线)
	 */
	public String show;

	/**
	 * 状态描述
	 */
	public String status;

	/**
	 * 是否为新数据
	 */
	public int isnew;

	public String getUserID() {
		return userid;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public String getUserJID() {
		return userjid;
	}

	public void setUserJID(String userjid) {
		this.userjid = userjid;
	}

	/**
	 * Returns the raw show string; this class does not interpret it.
	 */
	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getIsNew() {
		return isnew;
	}

	public void setIsNew(int isnew) {
		this.isnew = isnew;
	}
}
