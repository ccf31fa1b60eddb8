/*
 * Links a user id to an org id with a post name, post level, new flag and update flag. The fields
 * are public and also reachable through accessors, and neither path checks values.
 */
package com.obrobex.im.bean;

import java.io.Serializable;

public class UserOrgMapModel implements Serializable 
{
	private static final long serialVersionUID = 1L;
	public  String orgid;
	public  String userid;
	public  String postname;
	/**
	 * No range or ordering of levels is set here; any int is stored.
	 */
	public	int postlevel;
	public  int isnew;
	//更新标识-0则已存在
	public  int updateType;

	public String getOrgID() {
		return orgid;
	}

	public void setOrgID(String orgid) {
		this.orgid = orgid;
	}

	public String getUserID() {
		return userid;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}
	
	public String getPostName() {
		return postname;
	}

	public void setPostName(String postname) {
		this.postname = postname;
	}
	
	public int getPostLevel() {
		return postlevel;
	}

	public void setPostLevel(int postlevel) {
		this.postlevel = postlevel;
	}
	
	public int getIsNew() {
		return isnew;
	}

	public void setIsNew(int isnew) {
		this.isnew = isnew;
	}
	
	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}
	
}
