package com.obrobex.im.bean;

import java.util.Date;

//消息主体--首页
public class ChatRecentModel {
	
	/**
	 * 对话ID
	 */
	public String dialogid;
	
	/**
	 * 对话标题
	 */
	public String title;
	
	/**
	 * 发送者姓名
	 */
	public String senderName;
	
	
	/**
	 * 是否在线
	 */
	public boolean userModelIsOnLine;
	
	/**
	 * 在线状态
	 */
	public String userModelOnLineMode;

	/**
	 * 发送者ID
	 */
	public String senderid;
	
	/**
	 * 最后一条消息发送时间
	 */
	public Date sendtime;
	
	/**
	 * 对话类型
	 */
	public int type;
	
	/**
	 * 新消息个数
	 */
	public int badgecount;

	/**
	 * 是否显示(0-显示,  1-隐藏, 2-删除)
	 */
	public int isshow;
	
	/**
	 * 消息类型
	 */
	public String msgType;
	
	/**
	 * 最近一条消息内容
	 */
	public String lastContent;
	
	/**
	 * 最近一条消息时间
	 */
	public String lastDownTime;
	
	/**
	 * 最近一条消息ID
	 */
	public String lastDownMsgID;

	/**
	 * 任务Model
	 */
	public TaskModel taskModel;

	/**
	 * 得到对话ID
	 * @return
	 */
	public String getDialogID() {
		// Unlike ChatLogModel, this class is not Serializable, so it cannot be passed where a
		// Serializable is required.
		return dialogid;
	}

	/**
	 * 设置对话ID
	 * @param dialogid
	 */
	public void setDialogID(String dialogid) {
		this.dialogid = dialogid;
	}

	/**
	 * 得到对话标题
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置对话标题
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取发送者姓名-----//群组的话，代表最后一条消息的发送者名称
	 * @return
	 */
	public String getSenderName() {
		// For a group dialog, the sender name, ID and time describe whoever sent the last message,
		// not the dialog.
		return senderName;
	}

	/**
	 * 设置发送者姓名-----//群组的话，代表最后一条消息的发送者名称
	 * @param senderName
	 */
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	/**
	 * The online flag and the online mode are set independently; nothing here keeps them
	 * consistent.
	 */
	public boolean getUserModelIsOnLine() {
		return userModelIsOnLine;
	}

	public void setUserModelIsOnLine(boolean userModelIsOnLine) {
		this.userModelIsOnLine = userModelIsOnLine;
	}

	public String getUserModelOnLineMode() {
		return userModelOnLineMode;
	}

	public void setUserModelOnLineMode(String userModelOnLineMode) {
		this.userModelOnLineMode = userModelOnLineMode;
	}

	/**
	 * 获取发送者ID-----//群组的话，代表最后一条消息的发送者ID
	 */
	public String getSenderID() {
		return senderid;
	}

	/**
	 * 设置发送者ID-----//群组的话，代表最后一条消息的发送者ID
	 * @param senderid
	 */
	public void setSenderID(String senderid) {
		this.senderid = senderid;
	}
	
	/**
	 * 得到发送时间-----//群组的话，代表最后一条消息的发送时间
	 * @return
	 */
	public Date getSendTime() {
		return sendtime;
	}

	/**
	 * 设置发送时间-----//群组的话，代表最后一条消息的发送时间
	 * @param sendtime
	 */
	public void setSendTime(Date sendtime) {
		this.sendtime = sendtime;
	}
	
	/**
	 * 得到对话类型
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * 设置对话类型
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 获取新消息的个数
	 * @return
     */
	public int getBadgeCount() {
		// Starts at 0 and is not checked for negative values.
		return badgecount;
	}

	/**
	 * 设置新消息个数
	 * @param badgecount
     */
	public void setBadgeCount(int badgecount) {
		this.badgecount = badgecount;
	}

	/**
	 * 是否显示最近聊天(0-显示,  1-隐藏, 2-删除)
	 * @return
     */
	public int getIsShow() {
		// Starts at 0, shown. 1 hides the dialog and 2 marks it deleted. Other values are not
		// rejected.
		return isshow;
	}

	/**
	 * 设置显示最近聊天状态(0-显示,  1-隐藏, 2-删除)
	 * @param isshow
     */
	public void setIsShow(int isshow) {
		this.isshow = isshow;
	}

	//设置最近一条消息内容
	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}
	
	//获取最近一条消息内容
	public String getLastContent() {
		return lastContent;
	}
	
	//设置最近一条消息时间
	public void setLastTime(String lastDownTime) {
		// Stores into lastDownTime. This time is a String, unlike sendtime, which is a Date.
		this.lastDownTime = lastDownTime;
	}
	
	//获取最近一条消息时间
	public String getLastTime() {
		return lastDownTime;
	}
	
	//设置最近一条消息ID
	public void setLastMsgID(String lastDownMsgID) {
		this.lastDownMsgID = lastDownMsgID;
	}
	
	//获取最近一条消息ID
	public String getLastMsgID() {
		return lastDownMsgID;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	
	//获取消息类型
	public String getMsgType() {
		return msgType;
	}
	
	/**
	 * 返回任务的Model
	 * @return
	 */
	public TaskModel getTaskModel() {
		// Null unless set.
		return taskModel;
	}

	/**
	 * 设置任务的Model
	 * @param taskModel
	 */
	public void setTaskModel(TaskModel taskModel) {
		this.taskModel = taskModel;
	}
}
