/*
 * Sends the SASL PLAIN auth element with extra attributes taken from one process-wide map of login
 * parameters. Callers add parameters through the static method before authentication runs.
 * authenticate reads the map under the class lock and escapes each value for XML. It then appends
 * the mechanism's Base64 initial response and sends the finished XML as a raw packet.
 */
package com.obrobex.im.common;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.sasl.SaslException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLPlainMechanism;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL PLAIN 登录：Smack 3.2.1 的 &lt;auth&gt; 加上登录参数（LoginParamAddItem 添加的项）作为属性发给服务器
 */
public class LZSASLPlainMechanism extends SASLPlainMechanism {

	/**
	 * Shared by every instance and guarded by the class lock. LinkedHashMap sends attributes in
	 * the order their keys were first added, and replacing a key keeps its position.
	 */
	private static final Map<String, String> loginParams = new LinkedHashMap<String, String>();

	public LZSASLPlainMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	/**
	 * 添加登录参数，同名的项被替换
	 */
	public static synchronized void LoginParamAddItem(String key, String value) {
		loginParams.put(key, value);
	}

	@Override
	protected void authenticate() throws IOException, XMPPException {
		final StringBuilder auth = new StringBuilder("<auth mechanism=\"" + getName()
				+ "\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"");
		// Takes the same lock as the static synchronized add method, so a concurrent put can't
		// change the map while it is being iterated.
		synchronized (LZSASLPlainMechanism.class) {
			for (Map.Entry<String, String> param : loginParams.entrySet()) {
				// Values are escaped so a quote or ampersand in a value can't end the attribute
				// early.
				auth.append(' ').append(param.getKey()).append("=\"")
						.append(StringUtils.escapeForXML(param.getValue())).append('"');
			}
		}
		try {
			// An empty challenge asks for the initial response. DONT_BREAK_LINES keeps the Base64
			// text on one line inside the element.
			auth.append('>').append(Base64.encodeBytes(sc.evaluateChallenge(new byte[0]), Base64.DONT_BREAK_LINES))
					.append("</auth>");
		} catch (SaslException e) {
			throw new XMPPException("SASL authentication failed", e);
		}
		// The anonymous packet returns the built string verbatim, so Smack adds no wrapping of its
		// own.
		getSASLAuthentication().send(new Packet() {
			@Override
			public String toXML() {
				return auth.toString();
			}
		});
	}
}
