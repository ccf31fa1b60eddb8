/*
 * Builds the FTP connection map from stored settings under the keys "host", "port", "username" and
 * "password", which LZFileTransferForFtp.Init reads.
 */
package com.obrobex.im.util.filetransfer;

import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferParams;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.HashMap;

/**
 * FTP数据传输参数类<br>
 * 描述:<br>
 * 功能:<br>
 */
public class LZFileTransferParamsForFtp implements ILZFileTransferParams {

	@Override
	public HashMap<String, Object> GetParam() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		LZSharePreferenceUtil util = LZImApplication.getInstance().getSpUtil();

		params.put("host", util.getFileServerIP());
		// Init parses the port from toString(), so a string or numeric value both work.
		params.put("port", util.getFileServerPort());
		params.put("username", util.getFileFtpUserName());
		params.put("password", util.getFileFtpUserPassWord());

		// The log line leaves out the password.
		L.d("Http参数：", util.getFileServerIP() + "---" + util.getFileServerPort()
				+ "---" + util.getFileFtpUserName());
		return params;
	}
}
