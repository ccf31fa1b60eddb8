/*
 * User setting callbacks: contact details, personal message and setting outcomes, plus no-argument
 * language and head icon notices.
 */
package com.obrobex.im.interfaces;

public interface IIQForUserSettingInterface {

	void receiveIQForUserInfo(String userid, String telephone,
			String email, String mobile);

	void receiveIQForPersonalmsg(boolean personalmsgResult,String userID,String personalMsg);

	void receiveIQForUserSetting(boolean usersettingResult);
	/**获取语言设置IQ回调*/
	void receiveIQForSettingLanguage();
	/**接收头像变更消息IQ回调*/
	void receiveIQForHeadIcon();
}
