/*
 * Empty default for the message list callbacks; subclasses override the refresh, which gets the
 * recent chats, or the new task count.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.ChatRecentModel;

import java.util.ArrayList;

public class IMessageAbstract implements IMessageInterface{

	@Override
	public void receiveMessageToRefresh(String dialogID,
			boolean isInMessageActivity,ArrayList<ChatRecentModel> chatRecentModels) {
	}

	@Override
	public void receiveNewSingeleTask(int newTaskCount) {
		
	}
}
