/*
 * Serializable value holder for one location check-in: user, latitude and longitude stored as
 * strings, place title, street address, description, check-in time and remark.
 */
package com.obrobex.im.bean;

import java.io.Serializable;

/**
 * 位置签到信息
 */
public class LocationInfoModel implements Serializable {

	/**
	 * Keep this value unchanged unless a change to the fields should make older serialized objects
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 用户ID
	 */
	private String userId;

	/**
	 * 纬度
	 */
	private String poiLatitude;

	/**
	 * 经度
	 */
	private String poiLongitude;

	/**
	 * 位置描述
	 */
	private String positionDesc;

	/**
	 * 签到时间
	 */
	private String currentTime;

	/**
	 * 备注
	 */
	private String remark;

	/**
	 * 地点名称
	 */
	private String poiTitle;

	/**
	 * 街道地址
	 */
	private String poiSnippet;

	/**
	 * userId can only be written here, because no getter exists for it.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Coordinates are plain strings and are neither parsed nor validated here.
	 */
	public String getPoiLatitude() {
		return poiLatitude;
	}

	public void setPoiLatitude(String poiLatitude) {
		this.poiLatitude = poiLatitude;
	}

	public String getPoiLongitude() {
		return poiLongitude;
	}

	public void setPoiLongitude(String poiLongitude) {
		this.poiLongitude = poiLongitude;
	}

	public String getPositionDesc() {
		return positionDesc;
	}

	public void setPositionDesc(String positionDesc) {
		this.positionDesc = positionDesc;
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPoiTitle() {
		return poiTitle;
	}

	public void setPoiTitle(String poiTitle) {
		this.poiTitle = poiTitle;
	}

	public String getPoiSnippet() {
		return poiSnippet;
	}

	public void setPoiSnippet(String poiSnippet) {
		this.poiSnippet = poiSnippet;
	}
}
