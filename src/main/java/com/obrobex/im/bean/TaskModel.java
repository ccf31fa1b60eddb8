/*
 * Serializable record of one task or reminder message, holding IDs for the record, task and
 * message, the sender and receiver, send time, title, content, link, a read flag and a type, each
 * with a plain getter and setter.
 */
package com.obrobex.im.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 任务和提醒
 */
public class TaskModel implements Serializable {

	/**
	 * Keep this value unchanged unless a change to the fields should make older serialized objects
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 任务记录ID
	 */
	private String TKID;

	/**
	 * 任务ID
	 */
	private String taskID;

	/**
	 * 消息ID
	 */
	private String msgID;

	/**
	 * 接收者ID
	 */
	private String recvUserID;

	/**
	 * 发送者ID
	 */
	private String senderID;

	/**
	 * 发送时间
	 */
	private Date sendDateTime;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 内容
	 */
	private String content;

	/**
	 * 链接地址
	 */
	private String url;

	/**
	 * 是否已读
	 */
	private boolean readed;

	/**
	 * 类型(0-任务, 1-提醒)
	 */
	private int type;

	public String getTKID() {
		return TKID;
	}

	public void setTKID(String TKID) {
		this.TKID = TKID;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public String getRecvUserID() {
		return recvUserID;
	}

	public void setRecvUserID(String recvUserID) {
		this.recvUserID = recvUserID;
	}

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public Date getSendDateTime() {
		return sendDateTime;
	}

	/**
	 * Stores the Date reference it is given, so later changes to that Date object also show
	 * through this model.
	 */
	public void setSendDateTime(Date sendDateTime) {
		this.sendDateTime = sendDateTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean getReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public int getType() {
		return type;
	}

	/**
	 * Accepts any int; values other than 0 and 1 are not rejected.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
