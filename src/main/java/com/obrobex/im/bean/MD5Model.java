/*
 * Holds one MD5 value with its type label and update time; the three-argument constructor fills
 * every field, while the no-argument one leaves them null for the setters.
 */
package com.obrobex.im.bean;

import java.util.Date;

public class MD5Model {

	private String type;
	
	private String md5Value;
	
	private Date updatetime;
	
	public MD5Model() {
		
	}
	
	public MD5Model(String type, String md5Value, Date updatetime) {
		this.type = type;
		this.md5Value = md5Value;
		this.updatetime = updatetime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMd5Value() {
		return md5Value;
	}

	public void setMd5Value(String md5Value) {
		this.md5Value = md5Value;
	}

	public Date getUpdatetime() {
		return updatetime;
	}
	
	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}
	
}
