/*
 * Mutable record linking one user to one group, with a type, the member's role string and an isNew
 * marker, all private with plain getters and setters.
 */
package com.obrobex.im.bean;

/**
 * 群成员
 */
public class PublicGroupFriendModel {

	/**
	 * 群ID
	 */
	private String groupID;

	/**
	 * 用户ID
	 */
	private String userID;

	/**
	 * 类型
	 */
	private String type;

	/**
	 * 成员身份
	 */
	private String userType;

	/**
	 * 是否为新数据
	 */
	private int isNew;

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	/**
	 * isNew is 0 until it is set.
	 */
	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}
}
