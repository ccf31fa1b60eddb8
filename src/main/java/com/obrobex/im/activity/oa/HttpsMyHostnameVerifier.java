/*
 * Answers every hostname check by delegating to the platform's default HttpsURLConnection
 * verifier, captured once at class load, so code that installs this verifier still gets the
 * standard host-name matching.
 */
package com.obrobex.im.activity.oa;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpsMyHostnameVerifier implements HostnameVerifier {

	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		//使用平台默认的主机名校验
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
