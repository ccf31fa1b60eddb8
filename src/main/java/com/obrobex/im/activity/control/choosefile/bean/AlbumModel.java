/*
 * Plain data holder for one photo album: its name, the cover image's ID and paths, and the album's
 * PhotoModel list, exposed as public fields plus a few accessors.
 */
package com.obrobex.im.activity.control.choosefile.bean;

import java.util.ArrayList;

/**
 * 相册：相册名、封面图片以及相册中的图片
 */
public class AlbumModel {
	// 封面图片ID
	public int image_id;
	// 封面图片路径
	public String path_file;
	// 封面图片绝对路径
	public String path_absolute;
	// 相册名
	public String name_album;
	// 相册中的图片
	public ArrayList<PhotoModel> list;

	public String getName_album() {
		return name_album;
	}

	public void setName_album(String name_album) {
		this.name_album = name_album;
	}

	/**
	 * Returns the stored list itself, and null until setList is called.
	 */
	public ArrayList<PhotoModel> getList() {
		return list;
	}

	public void setList(ArrayList<PhotoModel> list) {
		this.list = list;
	}

	public void setPath_file(String path_file) {
		this.path_file = path_file;
	}

	public String getPath_absolute() {
		return path_absolute;
	}
}
