/*
 * Stand-in for the company's IM server: one client connection. Reads the XMPP stream with kxml2
 * and hands each stanza to the server; writes stanzas back.
 */
package imserver;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class Session implements Runnable {
	private final ImServer server;
	private final Socket socket;
	private Writer out;

	String domain = "127.0.0.1";
	/** The data file's user after SASL, the full JID and login token after bind. */
	XmlElement user;
	String jid;
	String loginId;
	boolean bound;

	Session(ImServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	String userId() {
		return user == null ? null : user.attr("userid");
	}

	@Override
	public void run() {
		try {
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			KXmlParser p = new KXmlParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			while (true) {
				int ev = p.next();
				if (ev == XmlPullParser.END_DOCUMENT || ev == XmlPullParser.END_TAG && "stream".equals(p.getName())) {
					break;
				}
				if (ev != XmlPullParser.START_TAG) {
					continue;
				}
				if ("stream".equals(p.getName())) {
					String to = p.getAttributeValue(null, "to");
					if (to != null) {
						domain = to;
					}
					openStream();
				} else {
					server.handle(this, XmlElement.parse(p));
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			close();
			server.closed(this);
		}
	}

	/** The stream header and the features: SASL PLAIN before login, bind and session after it. */
	private void openStream() {
		String features = user == null
				? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
				: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
		write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
				+ " id='" + UUID.randomUUID().toString().substring(0, 8) + "' from='" + XmlElement.esc(domain)
				+ "' version='1.0'><stream:features>" + features + "</stream:features>");
	}

	void send(XmlElement stanza) {
		write(stanza.toString());
	}

	synchronized void write(String xml) {
		try {
			out.write(xml);
			out.flush();
		} catch (Exception e) {
			close();
		}
	}

	/** Ends the stream the polite way, so that the client does not count it as a lost connection. */
	void endStream() {
		write("</stream:stream>");
		close();
	}

	void close() {
		try {
			socket.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
