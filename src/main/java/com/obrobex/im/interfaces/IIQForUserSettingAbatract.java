/*
 * No-op adapter for the user setting callbacks: every body is empty, so a listener overrides only
 * the profile, personal message, setting, language or head icon events it needs.
 */
package com.obrobex.im.interfaces;

public class IIQForUserSettingAbatract implements IIQForUserSettingInterface{

	@Override
	public void receiveIQForUserInfo(String userid, String telephone,String email, String mobile) {
		
	}

	@Override
	public void receiveIQForPersonalmsg(boolean personalmsgResult,String userID,String personalMsg) {
		
	}

	@Override
	public void receiveIQForUserSetting(boolean usersettingResult) {
		
	}

	@Override
	public void receiveIQForSettingLanguage() {
		
	}

	@Override
	public void receiveIQForHeadIcon() {
		
	}
	
}
