/*
 * Base FTP error extending IOException, so code catching IOException also handles both subclasses.
 */
package com.obrobex.im.util;

import java.io.IOException;

/**
 * FTP异常
 */
class FtpProtocolException extends IOException{
	FtpProtocolException(String m) {
		super(m);
	}
}
