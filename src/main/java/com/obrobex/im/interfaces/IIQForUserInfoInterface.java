/*
 * User callbacks: a lookup outcome with login name and show type, and one user's contact fields.
 */
package com.obrobex.im.interfaces;

public interface IIQForUserInfoInterface {
	/**获取用户IQ回调*/
	void receiveIQForUser(boolean userInfoResult,String loginname,String showtype);
	/**获取公司用户列表IQ回调*/
	void receiveIQForAllUser(String userid,String loginname,String usercode,String telephone,String mobile, String email);
}
