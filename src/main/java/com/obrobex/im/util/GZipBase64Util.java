/*
 * Decodes Base64 text, gunzips the bytes and returns them as UTF-8 text. Any decoding or
 * decompression error is logged and gives an empty string instead of an exception.
 */
package com.obrobex.im.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * 服务器发来的压缩数据：GZip 压缩后 Base64 编码的 UTF-8 文本
 */
public class GZipBase64Util {

	/**
	 * Base64 解码后解压，失败时返回空串
	 */
	public static String decryptGZIP(String str) {
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(
					Base64.decode(str, Base64.DEFAULT)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the data, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			L.e("GZipBase64Util", "解压数据失败: " + e.getMessage());
			return "";
		}
	}
}
