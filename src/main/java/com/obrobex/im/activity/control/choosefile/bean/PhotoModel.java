package com.obrobex.im.activity.control.choosefile.bean;

/**
 * 相册中的一张图片
 */
public class PhotoModel {
	// 图片ID
	public int image_id;
	// 图片路径
	public String path_file;
	// 图片绝对路径
	public String path_absolute;
}
