/*
 * Message callbacks: a refresh with the dialog id, an in-screen flag and the recent chats, plus a
 * task count.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.ChatRecentModel;

import java.util.ArrayList;

public interface IMessageInterface {
	/**新消息Title刷新，及是否显示Toast*/
	void receiveMessageToRefresh(String dialogID, boolean isInMessageActivity,ArrayList<ChatRecentModel> chatRecentModels);
	/**接收新任务数*/
	void receiveNewSingeleTask(int newTaskCount);
}
