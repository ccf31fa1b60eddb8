package com.obrobex.im.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 组织机构的实体类
 *
 */
public class OrgModel implements Serializable{

	/**
	 * Keep this value so that organization models serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	//组织机构ID
	public String orgid;
	
	//组织机构名称
	public String orgname;
	
	//组织机构父级ID
	public String orgpid;
	
	//显示排序号
	public int orgshowindex;
	
	//自定义排序号
	public String customshowindex;
	
	//0-不是新的组织机构      1-是新的组织机构
	public int isnew;
	
	//组织机构的层级
	public int orglevel;
	
	//组织机构的总人数
	public int allusercount;
	
	//组织机构的在线总人数
	public int onlineusercount;
	
	//组织机构下属用户列表
	public ArrayList<UserModel> userlist;
	
	//更新类型（1表示用户数据在本机缓存已存在，应更新；2表示用户数据在本地不存在，为新增数据；3表示服务端未返回此用户数据，应该删除；）
	public int updateType;

	/**
	 * 得到组织机构ID
	 * @return
	 */
	public String getOrgID() {
		return orgid;
	}

	/**
	 * 设置组织机构ID
	 * @param orgid
	 */
	public void setOrgID(String orgid) {
		this.orgid = orgid;
	}

	/**
	 * 得到组织机构名称
	 * @return
	 */
	public String getOrgName() {
		return orgname;
	}

	/**
	 * 设置组织机构名称
	 * @param orgname
	 */
	public void setOrgName(String orgname) {
		this.orgname = orgname;
	}

	/**
	 * 得到组织机构父级ID
	 * @return
	 */
	public String getOrgPid() {
		return orgpid;
	}

	/**
	 * 设置组织机构父级ID
	 * @param orgpid
	 */
	public void setOrgPid(String orgpid) {
		this.orgpid = orgpid;
	}

	/**
	 * 得到显示排序号
	 * @return
	 */
	public int getOrgShowIndex() {
		return orgshowindex;
	}

	/**
	 * 设置显示排序号
	 * @param orgshowindex
	 */
	public void setOrgShowIndex(int orgshowindex) {
		this.orgshowindex = orgshowindex;
	}
	
	/**
	 * 得到自定义排序号
	 * @return
	 */
	public String getCustomShowIndex() {
		// The custom sort key is a String, while orgshowindex is an int. The two are stored
		// separately and never derived from each other.
		return customshowindex;
	}

	/**
	 * 设置自定义排序号
	 * @param customshowindex
	 */
	public void setCustomShowIndex(String customshowindex) {
		this.customshowindex = customshowindex;
	}

	/**
	 * 返回新的组织机构的结果
	 * @return
	 */
	public int getIsNew() {
		return isnew;
	}

	/**
	 * 设置新的组织机构标志
	 * @param isnew   0-不是新的组织机构      1-是新的组织机构 
	 */
	public void setIsNew(int isnew) {
		// 0 means not new and 1 means new. updateType likewise starts at 0, which is none of its
		// listed values 1, 2 and 3.
		this.isnew = isnew;
	}

	/**
	 * 返回组织机构的层级
	 * @return
	 */
	public int getOrgLevel() {
		return orglevel;
	}

	/**
	 * 设置组织机构的层级
	 * @param orglevel
	 */
	public void setOrgLevel(int orglevel) {
		this.orglevel = orglevel;
	}

	/**
	 * 得到组织机构的总人数
	 * @return
	 */
	public int getAllUserCount() {
		return allusercount;
	}

	/**
	 * 设置组织机构的总人数
	 * @param allusercount
	 */
	public void setAllUserCount(int allusercount) {
		this.allusercount = allusercount;
	}
	
	/**
	 * 得到组织机构的在线总人数
	 * @return
	 */
	public int getOnlineUserCount() {
		return onlineusercount;
	}

	/**
	 * 设置组织机构的在线总人数
	 * @param onlineusercount
	 */
	public void setOnlineUserCount(int onlineusercount) {
		this.onlineusercount = onlineusercount;
	}

	/**
	 * 得到组织机构下属用户
	 * @return
	 */
	public ArrayList<UserModel> getUserList() {
		// Never returns null. A missing list is created and stored, so users added to the returned
		// list stay in this model.
		if (userlist == null) {
			userlist = new ArrayList<UserModel>();
		}
		return userlist;
	}

	/**
	 * 设置组织机构下属用户
	 * @param userlist
	 */
	public void setUserList(ArrayList<UserModel> userlist) {
		// Keeps the given list itself, not a copy. A null here is replaced by a new empty list on
		// the next getUserList.
		this.userlist = userlist;
	}

	/**
	 * 清除组织机构下属用户
	 */
	public void clearUserList() {
		// Empties the list but keeps it. A list handed in through setUserList is therefore emptied
		// for everyone who holds it.
		if (userlist != null) {
			userlist.clear();
		}
	}

	/**
	 * 返回更新类型
	 * 1-用户数据在本机缓存已存在，应更新
	 * 2-用户数据在本地不存在，为新增数据
	 * 3-服务端未返回此用户数据，应该删除
	 * @return
     */
    public int getUpdateType(){ return updateType; }

	/**
	 * 设置更新类型
	 * 1-用户数据在本机缓存已存在，应更新
	 * 2-用户数据在本地不存在，为新增数据
	 * 3-服务端未返回此用户数据，应该删除
     * @param updateType
     */
    public void setUpdateType(int updateType){ this.updateType = updateType; }
}
