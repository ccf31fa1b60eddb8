/*
 * Builds the HTTP transfer map from stored settings: host, port, protocol and a token.
 */
package com.obrobex.im.util.filetransfer;

import android.text.TextUtils;

import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferParams;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.HashMap;
import java.util.UUID;

/**
 * Http数据传输参数<br>
 * 描述:<br>
 * 功能:<br>
 */
public class LZFileTransferParamsForHttp implements ILZFileTransferParams {

	@Override
	public HashMap<String, Object> GetParam() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		LZSharePreferenceUtil util = LZImApplication.getInstance().getSpUtil();
		String token = util.getLoginId();

		params.put("host", util.getFileServerIP());
		params.put("port", util.getFileServerPort());
		params.put("protocol", util.getFileOfflineProtocol());
		// TextUtils.isEmpty is true for null or "", so "token" is always set: the login ID when
		// present, otherwise a new random UUID on each call.
		if (!TextUtils.isEmpty(token)) {
			params.put("token", token);
		} else {
			params.put("token", UUID.randomUUID().toString());
		}

		L.d("Http参数：", util.getFileServerIP() + "---" + util.getFileServerPort()
				+ "---" + util.getFileOfflineProtocol());
		return params;
	}

}
