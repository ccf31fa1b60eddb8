/*
 * Describes a public group: id, name, creator id and name, display order, creation time, type, new
 * and rename flags, online and total member counts, and the member list. The counts are stored
 * fields, not computed from the list, so they keep their values when members are added or removed.
 * The member list is created on first read, so getUserList never returns null.
 */
package com.obrobex.im.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

/**
 * 
 * <p>公共群组modle</p>
 */
public class PublicGroupModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String groupid;
	private String groupname;
	private String creater;
	private String creatername;
	/**
	 * Display position; no range is enforced.
	 */
	private int showindex;           
	private Date createtime;                
	private String type;                  
	private int isnew;                   
	private int renamestate; 
	/**
	 * Online and total counts are set separately; nothing keeps onlinescount at or below
	 * allusercount.
	 */
	private int onlinescount;
    private int allusercount;
    /**
     * 群组的成员列表
     */
    private LinkedList<UserModel> userlist;
	
	public PublicGroupModel() {
		
	}
	
	/**
	 * Arguments are assigned in the given order, with showindex third, ahead of creater; the list
	 * is stored by reference, so later changes the caller makes to it show up here.
	 */
	public PublicGroupModel(String groupid, String groupname, int showindex, String creater, String creatername,
			Date createtime, String type, int isnew, int renamestate, int onlinescount,
			int allusercount, LinkedList<UserModel> userlist) {
		this.groupid = groupid;
		this.groupname = groupname;
		this.showindex = showindex;
		this.creater = creater;
		this.creatername = creatername;
		this.createtime = createtime;
		this.type = type;
		this.isnew = isnew;
		this.renamestate = renamestate;
		this.onlinescount = onlinescount;
		this.allusercount = allusercount;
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

	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public String getCreaterName() {
		return creatername;
	}

	public void setCreaterName(String creatername) {
		this.creatername = creatername;
	}
	
	public Date getCreateTime() {
		return createtime;
	}

	public void setCreateTime(Date createtime) {
		this.createtime = createtime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIsNew() {
		return isnew;
	}

	public void setIsNew(int isnew) {
		this.isnew = isnew;
	}

	public int getRenameState() {
		return renamestate;
	}

	public void setRenameState(int renamestate) {
		this.renamestate = renamestate;
	}

	public int getOnlinesCount() {
		return onlinescount;
	}

	public void setOnlinesCount(int onlinescount) {
		this.onlinescount = onlinescount;
	}

	public int getAlluserCount() {
		return allusercount;
	}

	public void setAlluserCount(int allusercount) {
		this.allusercount = allusercount;
	}

	/**
	 * The same instance is returned on later calls, so members added to the returned list stay in
	 * this group.
	 */
	public LinkedList<UserModel> getUserList() {
		
		//若等于null就new一个
		if (userlist == null)
			userlist = new LinkedList<UserModel>();
		
		return userlist;
	}

	/**
	 * Accepts null; the next getUserList call then creates a fresh empty list.
	 */
	public void setUserList(LinkedList<UserModel> userlist) {
		this.userlist = userlist;
	}
	
	/**
	 * Empties the existing list in place, so other holders of the same list see it empty too; it
	 * does nothing when no list exists and leaves both counts unchanged.
	 */
	public void clearUserList() {
		if (userlist != null) {
			userlist.clear();
		}
	}

}
