/*
 * Describes a user's group with name, display order, new flag, online and member counts, and
 * member list. The counts start at 0 and are not derived from the list. getUserList creates an
 * empty list on first read, so it never returns null.
 */
package com.obrobex.im.bean;

import java.io.Serializable;
import java.util.LinkedList;

public class UserGroupModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String groupid;   
	private String groupname;    
	private int showindex;  
	//1为有新组
	private int isnew = 0;
	//在线人数
	private int onlinesCount = 0;
	//成员数量
	private int allUserCount = 0;
	//组成员列表
	private LinkedList<UserModel> userlist;
	
	public UserGroupModel() {
		
	}
	/**
	 * The list is stored by reference, not copied; the counts are taken as passed, with no check
	 * that onlinesCount is within allUserCount.
	 */
	public UserGroupModel(String groupid, String groupname, int showindex,
			int isnew, int onlinesCount, int allUserCount, LinkedList<UserModel> userlist) {
		this.groupid = groupid;
		this.groupname = groupname;
		this.showindex = showindex;
		this.isnew = isnew;
		this.onlinesCount = onlinesCount;
		this.allUserCount = allUserCount;
		this.userlist = userlist;
	}

	public String getGroupID() {
		return groupid;
	}

	public void setGroupID(String groupid) {
		this.groupid = groupid;
	}

	public String getGroupName() {
		return groupname;
	}

	public void setGroupName(String groupname) {
		this.groupname = groupname;
	}
	
	public int getShowIndex() {
		return showindex;
	}

	public void setShowIndex(int showindex) {
		this.showindex = showindex;
	}
	
	public int getIsNew() {
		return isnew;
	}

	public void setIsNew(int isnew) {
		this.isnew = isnew;
	}
	
	/**
	 * The same instance is returned on every call, so members added to it stay in this group.
	 */
	public LinkedList<UserModel> getUserList() {
		
		//若等于null就new一个
		if (userlist == null)
			userlist = new LinkedList<UserModel>();
		
		return userlist;
	}

	public void setUserList(LinkedList<UserModel> userlist) {
		this.userlist = userlist;
	}
	
	/**
	 * Clears in place, so any other holder of this list sees it emptied; a null list stays null
	 * and the counts are not reset.
	 */
	public void clearUserList() {
		if (userlist != null) {
			userlist.clear();
		}
	}
	
	public int getOnlinesCount() {
		return onlinesCount;
	}

	public void setOnlinesCount(int count) {
		this.onlinesCount = count;
	}
	
	public int getAllUserCount() {
		return allUserCount;
	}

	public void setAllUserCount(int count) {
		this.allUserCount = count;
	}
}
