package com.obrobex.im.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 所有群组的实体类
 *
 */
public class AllPublicGroupModel implements Serializable{

	/**
	 * Keep this value as it is so that group models serialized earlier can still be read back.
	 */
	private static final long serialVersionUID = 1L;
	
	//群组ID
	private String groupid;
	//群组名称
	private String groupname;
	//排序号
	private int showindex;
	//创建人ID
	private String creater;
	//创建时间
	private Date createtime;
	//群组人数
	private int usercount;
	
	//是否添加过-自己
	private boolean isJoin;
	//是否是新的群组   0-不是新的群组      1-是新的群组
	private int isnew;

	/**
	 * 得到群组ID
	 * @return
	 */
	public String getGroupID() {
		return groupid;
	}

	/**
	 * 设置群组ID
	 * @param groupid
	 */
	public void setGroupID(String groupid) {
		this.groupid = groupid;
	}

	/**
	 * 得到群组名称
	 * @return
	 */
	public String getGroupName() {
		return groupname;
	}

	/**
	 * 设置群组名称
	 * @param groupname
	 */
	public void setGroupName(String groupname) {
		this.groupname = groupname;
	}

	/**
	 * 得到显示顺序
	 * @return
	 */
	public int getShowIndex() {
		return showindex;
	}

	/**
	 * 设置显示顺序
	 * @param showindex
	 */
	public void setShowIndex(int showindex) {
		this.showindex = showindex;
	}

	/**
	 * 得到创建者
	 * @return
	 */
	public String getCreater() {
		return creater;
	}

	/**
	 * 设置创建者
	 * @param creater
	 */
	public void setCreater(String creater) {
		this.creater = creater;
	}

	/**
	 * 得到创建时间
	 * @return
	 */
	public Date getCreateTime() {
		// Returns the stored Date object itself, so changing it also changes this group's creation
		// time.
		return createtime;
	}

	/**
	 * 设置创建时间
	 * @param createtime
	 */
	public void setCreateTime(Date createtime) {
		this.createtime = createtime;
	}

	/**
	 * The member count is only what the caller sets; nothing here keeps it in step with actual
	 * membership.
	 */
	public int getUserCount() {
		return usercount;
	}

	public void setUserCount(int usercount) {
		this.usercount = usercount;
	}
	
	/**
	 * 返回新的群组标志的结果
	 * @return
	 */
	public int getIsNew() {
		// Plain int where 0 means not new and 1 means new. Nothing rejects other values, and a
		// fresh model starts at 0.
		return isnew;
	}

	/**
	 * 设置新的群组标志
	 * @param isnew   0-不是新的群组      1-是新的群组
	 */
	public void setIsNew(int isnew) {
		this.isnew = isnew;
	}

	/**
	 * 返回是否添加自己
	 * @return
	 */
	public boolean getIsJoin() {
		// False until set.
		return isJoin;
	}

	/**
	 * 设置是否添加自己
	 * @param isJoin
	 */
	public void setIsJoin(boolean isJoin) {
		this.isJoin = isJoin;
	}

}
