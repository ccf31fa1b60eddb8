/*
 * Carries one public-group notification: which group and message it concerns, when it happened,
 * what kind of action it records, its outcome, its handling state, and the users involved. The
 * three code fields are strings, so callers compare them as text, for example
 * "2".equals(getState()), not as numbers. Unlike the other beans here, this class does not
 * implement Serializable.
 */
package com.obrobex.im.bean;

import java.util.Date;

/**
 * 
 * <p>公共群组通知 类</p>
 */
public class PublicGroupNotificationModel {
	
	/**
	 * Record key, kept apart from msgid; the two are set independently.
	 */
	private String pkid;	
	private String groupid;	
	private String msgid;	  
	private String groupname; 
	/**
	 * The Date is stored and returned as given, so changes a caller makes to it are seen here.
	 */
	private Date datetime;
	/**
	 * 0 申请入群
	 * 1 邀请入群
	 * 2 管理员批准入群
	 * 3 管理员拒绝入群
	 * 4 开除出群
	 */
	private String progresstype;	
	/**
	 * 0 处理中
	 * 1 同意
	 * 2 拒绝
	 * 3 开除
	 */
	private String state;	
	/**
	 * 0 不需确认
	 * 1 正在处理中
	 * 2 已处理完成
	 */
	private String progressstate;	
	/**
	 * 本条通知的所有者
	 */
	private String userid;
	/**
	 * 申请或邀请入群的人
	 */
	private String adduserid;
	/**
	 * 群组管理员
	 */
	private String adminuserid;
	

	public String getPKID() {
		return pkid;
	}


	public void setPKID(String pkid) {
		this.pkid = pkid;
	}


	public String getGroupID() {
		return groupid;
	}


	public void setGroupID(String groupid) {
		this.groupid = groupid;
	}


	public String getMsgID() {
		return msgid;
	}


	public void setMsgID(String msgid) {
		this.msgid = msgid;
	}


	public String getGroupName() {
		return groupname;
	}


	public void setGroupName(String groupname) {
		this.groupname = groupname;
	}


	public Date getDateTime() {
		return datetime;
	}


	public void setDateTime(Date datetime) {
		this.datetime = datetime;
	}

	public String getProgressType() {
		return progresstype;
	}


	/**
	 * No check ties the type to state or progressstate; any string is accepted.
	 */
	public void setProgressType(String progresstype) {
		this.progresstype = progresstype;
	}


	public String getState() {
		return state;
	}


	public void setState(String state) {
		this.state = state;
	}


	public String getProgressState() {
		return progressstate;
	}


	public void setProgressState(String progressstate) {
		this.progressstate = progressstate;
	}
	
	
	public String getUserID() {
		return userid;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public String getAddUserID() {
		return adduserid;
	}

	public void setAddUserID(String adduserid) {
		this.adduserid = adduserid;
	}

	public String getAdminUserID() {
		return adminuserid;
	}

	public void setAdminUserID(String adminuserid) {
		this.adminuserid = adminuserid;
	}
}
