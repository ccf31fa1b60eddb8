/*
 * Holds one user's profile: ids, Chinese and English names with extended variants, spellings,
 * organisation and op names in both languages, online state, and update flags. The fields are
 * public, so they can be read or written directly as well as through the accessors. The getShow...
 * methods pick the value that matches the language read from the application's preference helper
 * on each call, so a language change takes effect without rebuilding the model.
 */
package com.obrobex.im.bean;

import android.text.TextUtils;

import com.obrobex.im.common.LZImApplication;

import java.io.Serializable;

/**
 * 
 * <p>用户类</p>
 */
public class UserModel implements Serializable{
	private static final long serialVersionUID = 1L;
	public String userid;                     
	public String loginname; 
	public String username; 
	public String usernameen; 
	public String username_ext; 
	public String usernameen_ext; 
	/**
	 * Display order; any int is accepted.
	 */
	public int    usershowindex;           
	public String simplespell;			/*简拼*/             
	public String fullspell;			/*全拼*/                
	public String firstchar;			/*首字母*/               
	/**
	 * Boxed Boolean, so it can be null; unboxing it in a condition would throw, so check for null
	 * first.
	 */
	public Boolean isonline;               
	public int isnew;  
	public String orgname; 
	public String orgnameen;
	public String opname;
	public String opnameen;
	/**
	 * Kept as text and returned unchanged by getOnlineMode; it is not linked to isonline.
	 */
	public String onlineMode;/*状态*/
	/**
	 * 帐号搜索KEY
	 */
	public String queryfield;
	//更新标识-0则已存在
	public int updateType;

	public String getUserID() {
		return userid;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public String getLoginName() {
		return loginname;
	}

	public void setLoginName(String loginname) {
		this.loginname = loginname;
	}
	
	/**
	 * Language 1 picks the English name and 2 the Chinese one; each falls back to the other when
	 * its first choice is empty or the literal text "null", and any other language value returns
	 * "". Example: language 1 with usernameen "null" and username "Ana" returns "Ana". The
	 * fallback value is not checked, so the result can be null or "null".
	 */
	public String getShowUserName() {
		
		String shwoUserName = "";
		
	    switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()){
	    	case 1: // 英文
	    		if (!TextUtils.isEmpty(usernameen) && !usernameen.equals("null"))
	    			shwoUserName = usernameen;
	    		else
	    			shwoUserName = username;
	    	break;
	    	case 2: // 中文
	    		if (!TextUtils.isEmpty(username) && !username.equals("null"))
	    			shwoUserName = username;
	    		else
	    			shwoUserName = usernameen;
	    	break;
	    }
		
		return shwoUserName;
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public String getUserNameEn() {
		return usernameen;
	}

	public void setUserNameEn(String usernameen) {
		this.usernameen = usernameen;
	}
	
	/**
	 * Same choice and fallback as getShowUserName, applied to the extended pair username_ext and
	 * usernameen_ext.
	 */
	public String getShowUserName_Ext() {
		
		String shwoUserName_Ext = "";
		
	    switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()){
	    	case 1: // 英文
	    		if (!TextUtils.isEmpty(usernameen_ext) && !usernameen_ext.equals("null"))
	    			shwoUserName_Ext = usernameen_ext;
	    		else
	    			shwoUserName_Ext = username_ext;
	    	break;
	    	case 2: // 中文
	    		if (!TextUtils.isEmpty(username_ext) && !username_ext.equals("null"))
	    			shwoUserName_Ext = username_ext;
	    		else
	    			shwoUserName_Ext = usernameen_ext;
	    	break;
	    }
		
		return shwoUserName_Ext;
	}
	
	public String getUserName_Ext() {
		return username_ext;
	}

	public void setUserName_Ext(String username_ext) {
		this.username_ext = username_ext;
	}

	public String getUserNameEn_Ext() {
		return usernameen_ext;
	}

	public void setUserNameEn_Ext(String usernameen_ext) {
		this.usernameen_ext = usernameen_ext;
	}
	
	public int getUserShowIndex() {
		return usershowindex;
	}

	public void setUserShowIndex(int usershowindex) {
		this.usershowindex = usershowindex;
	}

	public String getSimpleSpell() {
		return simplespell;
	}

	public void setSimpleSpell(String simplespell) {
		this.simplespell = simplespell;
	}

	public String getFullSpell() {
		return fullspell;
	}

	public void setFullSpell(String fullspell) {
		this.fullspell = fullspell;
	}

	public String getFirstChar() {
		return firstchar;
	}

	public void setFirstChar(String firstchar) {
		this.firstchar = firstchar;
	}

	/**
	 * May return null; see the isonline field.
	 */
	public Boolean getIsOnline() {
		return isonline;
	}

	public void setIsOnline(Boolean isonline) {
		this.isonline = isonline;
	}

	//获取状态: 有空闲在线, 在线, 离开, 忙碌, 离线
	public String getOnlineMode() {
		return onlineMode;
	}

	public void setOnlineMode(String onlineMode) {
		this.onlineMode = onlineMode;
	}

	public int getIsNew() {
		return isnew;
	}

	public void setIsnew(int isnew) {
		this.isnew = isnew;
	}
	
	/**
	 * Same language rule for the organisation name: language 1 prefers orgnameen, language 2
	 * prefers orgname, and other values give "".
	 */
	public String getShowOrgName() {
		
		String shwoOrgName = "";
		
	    switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()){
	    	case 1: // 英文
	    		if (!TextUtils.isEmpty(orgnameen) && !orgnameen.equals("null"))
	    			shwoOrgName = orgnameen;
	    		else
	    			shwoOrgName = orgname;
	    	break;
	    	case 2: // 中文
	    		if (!TextUtils.isEmpty(orgname) && !orgname.equals("null"))
	    			shwoOrgName = orgname;
	    		else
	    			shwoOrgName = orgnameen;
	    	break;
	    }
		
		return shwoOrgName;
	}

	public String getOrgName() {
		return orgname;
	}

	public void setOrgName(String orgname) {
		this.orgname = orgname;
	}
	
	public String getOrgNameEn() {
		return orgnameen;
	}

	public void setOrgNameEn(String orgnameen) {
		this.orgnameen = orgnameen;
	}
	
	
	/**
	 * Same language rule for the op name pair: language 1 prefers opnameen, language 2 prefers
	 * opname.
	 */
	public String getShowOPame() {
		
		String shwoOPName = "";
		
	    switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()){
	    	case 1: // 英文
	    		if (!TextUtils.isEmpty(opnameen) && !opnameen.equals("null"))
	    			shwoOPName = opnameen;
	    		else
	    			shwoOPName = opname;
	    	break;
	    	case 2: // 中文
	    		if (!TextUtils.isEmpty(opname) && !opname.equals("null"))
	    			shwoOPName = opname;
	    		else
	    			shwoOPName = opnameen;
	    	break;
	    }
		
		return shwoOPName;
	}

	public String getOPName() {
		return opname;
	}

	public void setOPName(String opname) {
		this.opname = opname;
	}
	
	public String getOPNameEn() {
		return opnameen;
	}

	public void setOPNameEn(String opnameen) {
		this.opnameen = opnameen;
	}
	
	public String getQueryField() {
		return queryfield;
	}

	public void setQueryField(String queryfield) {
		this.queryfield = queryfield;
	}
	
	/**
	 * Plain value; no method in this class reads it.
	 */
	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}
}
