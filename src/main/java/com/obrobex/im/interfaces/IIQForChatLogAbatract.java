/*
 * No-op implementation of the chat log callbacks; every body here is empty, so a listener
 * subclasses it and overrides only the download, delete or error results it needs.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.ChatLogModel;

import java.util.ArrayList;

public class IIQForChatLogAbatract implements IIQForChatLogInterface{

	@Override
	public void receiveIQForDownloadChatLogNull(boolean chatlogisnull) {
		
	}

	@Override
	public void receiveIQForDownloadChatLogSuccess(boolean chatLogResult) {
		
	}

	@Override
	public void receiveIQForDeleteChatLog(boolean deleteChatLogResult) {
		
	}

	@Override
	public void receiveIQForDownloadChatLogByTime(boolean downloadChatLogByTime,
			ArrayList<ChatLogModel> chatLogModels) {
		
	}

	@Override
	public void receiveIQForDownloadChatLogError(boolean errorResult) {
		
	}

}
