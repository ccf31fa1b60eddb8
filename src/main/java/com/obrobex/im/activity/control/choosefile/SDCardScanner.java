/*
 * Finds extra storage cards by reading /proc/mounts and returns the readable vfat or exfat mount
 * points other than the primary external storage; if the file cannot be read, it returns whatever
 * paths were collected before the failure.
 */
package com.obrobex.im.activity.control.choosefile;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描设备上除默认存储以外挂载的SD卡
 */
public class SDCardScanner {

	/**
	 * 从/proc/mounts中读取挂载为vfat/exfat的存储卡目录（不含默认存储与应用加密容器asec）
	 */
	public static List<String> getExtSDCardPaths() {
		List<String> paths = new ArrayList<String>();
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split("\\s+");
				// Each line reads "device mountpoint fstype options ...". Example: "/dev/x
				// /storage/sdcard1 vfat rw 0 0" gives parts[2] "vfat" and path /storage/sdcard1.
				if (parts.length < 3 || !(parts[2].equals("vfat") || parts[2].equals("exfat"))) {
					continue;
				}
				String path = parts[1];
				// A path mounted more than once is kept only once, and paths stay in the order
				// they appear in the file.
				if ((path.startsWith("/storage/") || path.startsWith("/mnt/")) && !path.contains("asec")
						&& !path.equals(primary) && !paths.contains(path) && new File(path).canRead()) {
					paths.add(path);
				}
			}
		} catch (IOException e) {
			// 无法读取挂载信息时只返回已找到的目录
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return paths;
	}
}
