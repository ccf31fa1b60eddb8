/*
 * Package-private FTP connection error; as an IOException, it is caught by ordinary IOException
 * handlers.
 */
package com.obrobex.im.util;

/**
 * FTP连接异常
 */
class FtpConnectException extends FtpProtocolException {
	FtpConnectException(String m) {
		super(m);
	}
}
