/*
 * Accepts every file or folder that File.isHidden reports as not hidden.
 */
package com.obrobex.im.activity.control.choosefile;

import java.io.File;
import java.io.FileFilter;

/**
 * 文件选择列表的过滤器：不显示隐藏文件和隐藏文件夹
 */
public class MyFileFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return !file.isHidden();
	}
}
