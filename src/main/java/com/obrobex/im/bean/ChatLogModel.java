package com.obrobex.im.bean;

import java.io.Serializable;
import java.util.Date;

//消息内容实体类
public class ChatLogModel implements Serializable{
	
	/**
	 * Keep this value so that messages serialized earlier still deserialize. Every field is
	 * public, so direct writes and setters change the same state.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 消息ID
	 */
	public String msgid;
	
	/**
	 * 消息类型
	 */
	public String msgtype;
	
	
	/**
	 * 对话类型
	 */
	public String chattype;
	
	/**
	 * 消息发送人ID
	 */
	public String senderid;
	
	/**
	 * 消息发送人姓名
	 */
	public String sender;
	
	/**
	 * 发送时间
	 */
	public Date sendtime;

	/**
	 * 原消息的发送时间（收取的时候使用）
	 */
	public Date originalSendTime;

	/**
	 * 是否显示消息的发送时间
	 */
	public boolean isShowSendTime = false;

	/**
	 * 消息标题（历史消息会用到）
	 */
	public String title;
	
	/**
	 * 消息内容
	 */
	public String content;

	/**
	 * 消息内容
	 */
	public String contenttext;
	
	/**
	 * 文件超链接
	 */
	public String linkurl;
	
	/**
	 * 下载文件路径
	 */
	public String filepath;

	/**
	 * 发送状态：0-发送中  1-发送成功  2-已读  10-发送失败
	 */
	public int sendstatus;
	
	/**
	 * 对话ID
	 */
	public String dialogid;

	/**
	 * 消息游标标识（网络获取的历史消息才会用到）
	 */
	public String index;

	/**
	 * 得到消息ID
	 * @return
	 */
	public String getMsgID() {
		return msgid;
	}

	/**
	 * 设置消息ID
	 * @param msgid
	 */
	public void setMsgID(String msgid) {
		this.msgid = msgid;
	}
	
	/**
	 * 得到消息类型
	 * @return
	 */
	public String getMsgType() {
		return msgtype;
	}

	/**
	 * 设置消息类型
	 * @param msgtype
	 */
	public void setMsgType(String msgtype) {
		this.msgtype = msgtype;
	}
	
	/**
	 * 返回聊天类型
	 * @return
	 */
	public String getChatType() {
		return chattype;
	}

	/**
	 * 设置聊天类型
	 * @param chattype
	 */
	public void setChatType(String chattype) {
		this.chattype = chattype;
	}

	/**
	 * 得到发送者ID
	 * @return
	 */
	public String getSenderID() {
		return senderid;
	}

	/**
	 * 设置发送者ID
	 * @param senderid
	 */
	public void setSenderID(String senderid) {
		this.senderid = senderid;
	}

	/**
	 * 得到消息发送者
	 * @return
	 */
	public String getMsgSender() {
		return sender;
	}

	/**
	 * 设置消息发送者
	 * @param sender
	 */
	public void setMsgSender(String sender) {
		this.sender = sender;
	}

	/**
	 * 得到消息发送时间
	 * @return
	 */
	public Date getSendTime() {
		return sendtime;
	}

	/**
	 * 设置消息发送时间
	 * @param sendtime
	 */
	public void setSendTime(Date sendtime) {
		this.sendtime = sendtime;
	}

	/**
	 * 获取原始收取的时间
	 * @return
     */
	public Date getOriginalSendTime() {
		// Separate from sendtime; setting either one leaves the other unchanged. Both getters
		// return the stored Date itself, not a copy.
		return originalSendTime;
	}

	/**
	 * 设置原始收取的消息时间
	 * @param originalSendTime
     */
	public void setOriginalSendTime(Date originalSendTime) {
		this.originalSendTime = originalSendTime;
	}

	/**
	 * 消息是否显示时间
	 * @return
     */
	public boolean getIsShowSendTime() {
		// Defaults to false, so a new message shows no send time until this is set.
		return isShowSendTime;
	}

	/**
	 * 设置消息是否显示时间
	 * @param isShowSendTime
     */
	public void setIsShowSendTime(boolean isShowSendTime) {
		this.isShowSendTime = isShowSendTime;
	}

	/**
	 * 获取标题（历史会用到）
	 * @return
     */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置标题（历史会用到）
	 * @param title
     */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 得到消息内容，XML格式
	 * @return
	 */
	public String getContent() {
		// content and contenttext are separate fields; setting one never updates the other.
		return content;
	}

	/**
	 * 设置消息内容
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * 得到消息内容
	 * @return
	 */
	public String getContentText() {
		return contenttext;
	}

	/**
	 * 设置消息内容
	 * @param contenttext
	 */
	public void setContentText(String contenttext) {
		this.contenttext = contenttext;
	}
	
	/**
	 * 得到文件超链接
	 * @return
	 */
	public String getLinkUrl() {
		return linkurl;
	}

	/**
	 * 设置文件超链接
	 * @param linkurl
	 */
	public void setLinkUrl(String linkurl) {
		this.linkurl = linkurl;
	}

	/**
	 * 得到文件保存地址
	 * @return
	 */
	public String getFilePath() {
		return filepath;
	}

	/**
	 * 设置文件保存地址
	 * @param filepath
	 */
	public void setFilePath(String filepath) {
		this.filepath = filepath;
	}

	/**
	 * 获取消息发送的状态  0-发送中  1-发送成功  10-发送失败
	 * @return
     */
	public int getSendStatus() {
		// The values are 0 sending, 1 sent, 2 read and 10 failed, as listed on the field. A new
		// model starts at 0, sending. Other values are not rejected.
		return sendstatus;
	}

	/**
	 * 设置消息的发送状态  0-发送中  1-发送成功  10-发送失败
	 * @param sendstatus
     */
	public void setSendStatus(int sendstatus) {
		this.sendstatus = sendstatus;
	}

	/**
	 * 得到对话ID
	 * @return
	 */
	public String getDialogID() {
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
	 * 获取消息游标标识（网络获取的历史消息才会用到）
	 * @return
     */
	public String getIndex() {
		// The cursor is kept as a String. It stays null unless set, and its doc limits its use to
		// history loaded from the network.
		return index;
	}

	/**
	 * 设置消息游标标识（网络获取的历史消息才会用到）
	 * @param index
     */
	public void setIndex(String index) {
		this.index = index;
	}
}
