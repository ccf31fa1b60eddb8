/*
 * Mutable record of a user's profile details: signature, new and old head-icon paths, mobile,
 * telephone and email, as public fields with accessors.
 */
package com.obrobex.im.bean;

/**
 * 用户详细信息(个性签名、头像、电话、邮箱)
 */
public class UserInfoModel {

	/**
	 * 用户ID
	 */
	public String userId;

	/**
	 * 个性签名
	 */
	public String personalmsg;

	/**
	 * 新头像文件路径
	 */
	public String freshFilePath;

	/**
	 * 原头像文件路径
	 */
	public String oldFilePath;

	/**
	 * 手机
	 */
	public String mobile;

	/**
	 * 电话
	 */
	public String telephone;

	/**
	 * 邮箱
	 */
	public String email;

	public String getUserID() {
		return userId;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	public String getPersonalMsg() {
		return personalmsg;
	}

	public void setPersonalMsg(String personalmsg) {
		this.personalmsg = personalmsg;
	}

	/**
	 * freshFilePath has only this getter and oldFilePath has no accessor at all; both are set
	 * through the public fields.
	 */
	public String getFreshFilePath() {
		return freshFilePath;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTelePhone() {
		return telephone;
	}

	public void setTelePhone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
