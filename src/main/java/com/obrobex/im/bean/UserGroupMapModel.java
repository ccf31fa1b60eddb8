/*
 * Links one user id to one group id, with a flag marking the group as new for that user; every
 * member is a plain accessor.
 */
package com.obrobex.im.bean;

import java.io.Serializable;

public class UserGroupMapModel implements Serializable 
{
	
	private static final long serialVersionUID = 1L;
	private String userid;   
	private String groupid; 
	//1为有新组
	private int isnew;
	
	public String getGroupID() {
		return groupid;
	}

	public void setGroupID(String groupid) {
		this.groupid = groupid;
	}

	public String getUserID() {
		return userid;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}
	
	public int getIsNew() {
		return isnew;
	}

	public void setIsNew(int isnew) {
		this.isnew = isnew;
	}
	
}
