/*
 * Chat log callbacks: each download outcome (empty, success, by time with the fetched models,
 * error) and the deletion result arrive through separate methods carrying a boolean.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.ChatLogModel;

import java.util.ArrayList;

public interface IIQForChatLogInterface {

	void receiveIQForDownloadChatLogNull(boolean chatlogisnull);

	void receiveIQForDownloadChatLogSuccess(boolean chatLogResult);

	void receiveIQForDeleteChatLog(boolean deleteChatLogResult);

	void receiveIQForDownloadChatLogByTime(boolean downloadChatLogByTime, ArrayList<ChatLogModel> chatLogModels);

	void receiveIQForDownloadChatLogError(boolean errorResult);

}
