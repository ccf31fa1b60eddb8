package com.obrobex.im.bean;

import java.io.Serializable;

/**
 * 菜单的实体类
 *
 */
public class MenuModel implements Serializable{

	/**
	 * Keep this value so that menus serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	//菜单ID
	private String menuid;
	
	//菜单的URL
	private String menuurl;
	
	//菜单名称
	private String menuname;
	
	//菜单图标
	private String menuicon;
	
	//菜单的排序号
	private int menushowindex;
	
	//菜单的未办事数
	private String undocount;
	
	//是否有新消息
	private int isnew;

	/**
	 * 得到菜单ID
	 * @return
	 */
	public String getMenuID() {
		return menuid;
	}

	/**
	 * 设置菜单ID
	 * @param menuid
	 */
	public void setMenuID(String menuid) {
		this.menuid = menuid;
	}

	/**
	 * 返回菜单的URL
	 * @return
	 */
	public String getMenuUrl() {
		return menuurl;
	}

	/**
	 * 设置菜单的URL
	 * @param menuurl
	 */
	public void setMenuUrl(String menuurl) {
		this.menuurl = menuurl;
	}

	/**
	 * 得到菜单名称
	 * @return
	 */
	public String getMenuName() {
		return menuname;
	}

	/**
	 * 设置菜单名称
	 * @param menuname
	 */
	public void setMenuName(String menuname) {
		this.menuname = menuname;
	}

	/**
	 * 得到菜单的图标
	 * @return
	 */
	public String getMenuIcon() {
		return menuicon;
	}

	/**
	 * 设置菜单的图标
	 * @param menuicon
	 */
	public void setMenuIcon(String menuicon) {
		this.menuicon = menuicon;
	}

	/**
	 * 返回菜单的排序号
	 * @return
	 */
	public int getMenuShowIndex() {
		// The sort key is an int and defaults to 0.
		return menushowindex;
	}

	/**
	 * 设置菜单的排序号
	 * @param menushowindex
	 */
	public void setMenuShowIndex(int menushowindex) {
		this.menushowindex = menushowindex;
	}

	/**
	 * 返回未办事数
	 * @return
	 */
	public String getUndoCount() {
		// The to-do count is held as text; nothing here checks that it is numeric.
		return undocount;
	}

	/**
	 * 设置未办事数
	 * @param undocount
	 */
	public void setUndoCount(String undocount) {
		this.undocount = undocount;
	}
	
	/**
	 * 返回新的消息标志的结果
	 * @return
	 */
	public int getIsNew() {
		// 0 means no new message and 1 means a new one. It defaults to 0 and other values are not
		// rejected.
		return isnew;
	}

	/**
	 * 设置新的消息标志
	 * @param isnew   0-没有新消息      1-有新消息 
	 */
	public void setIsNew(int isnew) {
		this.isnew = isnew;
	}
	
}
