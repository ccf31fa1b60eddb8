/*
 * Empty default for the user info callbacks; subclasses override only the lookup or all-users
 * result they need.
 */
package com.obrobex.im.interfaces;

public class IIQForUserInfoAbstract implements IIQForUserInfoInterface{
	@Override
	public void receiveIQForUser(boolean userInfoResult,String loginname,String showtype) {
	}

	@Override
	public void receiveIQForAllUser(String userid, String loginname, String usercode, String telephone,String mobile, String email) {
	}
}
