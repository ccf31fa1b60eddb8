/*
 * Empty adapter for the chat-screen callbacks: each method does nothing, so a subclass overrides
 * only the notifications it handles and ignores the rest.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.ChatLogModel;

/**ChatActivity新消息接收*/
public class IChatActivityAbatract implements IChatActivityInterface{

	@Override
	public void receiveSendStateForChatMessage(ChatLogModel chatLog) {
		
	}
	@Override
	public void receiveNewSingeleChatMessage(ChatLogModel chatLog) {
		
	}
    /**最后一条消息显示在消息列表*/
	@Override
	public void receiveMsgToChatUI(String msgType, String dialogID, String groupName, String senderName, String contentText) {
		
	}
}
