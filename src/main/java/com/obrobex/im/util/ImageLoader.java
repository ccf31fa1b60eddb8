/*
 * Lazily creates a second loader kept in its own static field, using double-checked locking on the
 * class; volatile lets other threads see the instance only once it is fully built.
 */
package com.obrobex.im.util;

/**
 * Universal Image Loader 1.8.6 的 ImageLoader，另带聊天图片浏览器自己的实例，
 * 与默认实例的配置和缓存分开。
 */
public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

	public static volatile ImageLoader chatImageBrowerInstance;

	public static ImageLoader getChatImageBrowerInstance() {
		if (chatImageBrowerInstance == null) {
			synchronized (ImageLoader.class) {
				if (chatImageBrowerInstance == null) {
					chatImageBrowerInstance = new ImageLoader();
				}
			}
		}
		return chatImageBrowerInstance;
	}
}
