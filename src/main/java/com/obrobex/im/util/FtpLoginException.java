/*
 * Package-private FTP login error, carried as an IOException through FtpProtocolException.
 */
package com.obrobex.im.util;

/**
 * FTP登录异常
 */
class FtpLoginException extends FtpProtocolException {
	FtpLoginException(String m) {
		super(m);
	}
}
