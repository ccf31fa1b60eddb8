/*
 * Chooses the transfer implementation and its parameter map from the stored protocol setting.
 * Exactly "http" or "https" (case-sensitive) selects HTTP; any other value selects FTP. The
 * setting is read from shared preferences on every call, so a change applies to the next transfer
 * object created.
 */
package com.obrobex.im.util.filetransfer;

import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferParams;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.HashMap;

public class LZFileTransferMain {

	/**
	 * 根据参数才获取ILZFileTransfer对象<br>
	 * 描述:<br>
	 * 
	 * @return
	 */
	public static ILZFileTransfer getFileTransfer() {
		ILZFileTransfer fileTransfer = null;
		String protocol = getProtocol();
		if (protocol.equals("http")||protocol.equals("https")) {
			// http传输方式
			fileTransfer = new LZFileTransferForHttp(GetParamsConfig());
		} else {
			// ftp
			fileTransfer = new LZFileTransferForFtp(GetParamsConfig());
		}
		return fileTransfer;
	}

	/**
	 * 获取数据传输协议<br>
	 * 描述:<br>
	 * 
	 * @return
	 */
	public static String getProtocol() {
		LZSharePreferenceUtil util = LZImApplication.getInstance().getSpUtil();
		return util.getFileOfflineProtocol();
	}

	/**
	 * 根据当前系统参数，生成ILZFileTransferParams，然后设置参数
	 * 
	 * @return
	 */
	public static HashMap<String, Object> GetParamsConfig() {
		ILZFileTransferParams params = null;
		// 获取当前文件传输协议
		String protocol = getProtocol();
		if (protocol.equals("http")||protocol.equals("https")) {
			// http传输方式
			params = new LZFileTransferParamsForHttp();
		} else {
			// ftp
			params = new LZFileTransferParamsForFtp();
		}
		// The returned map is what the chosen transfer class receives in its constructor.
		return params.GetParam();
	}
}
