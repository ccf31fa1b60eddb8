package com.obrobex.im.interfaces;

import com.obrobex.im.bean.ChatLogModel;

/**ChatActivity新消息接收*/
public interface IChatActivityInterface {
	/**发送状态改变*/
	void receiveSendStateForChatMessage(ChatLogModel chatLog);
	/**接收消息，并且插入数据库，更新开始界面UI*/
	void receiveNewSingeleChatMessage(ChatLogModel chatLog);
    /**最后一条消息显示在消息列表*/
	void receiveMsgToChatUI(String msgType, String dialogID, String groupName, String senderName, String contentText);
}
