/*
 * Stand-in for the company's IM server: the base of one protocol area, which answers the lziq
 * types it registers (by the app's string resource names) from the shared data model.
 */
package imserver;

import java.util.List;

abstract class Area {
	final ImServer server;
	final Data data;

	Area(ImServer server, String... lztypeNames) {
		this.server = server;
		this.data = server.data;
		for (String name : lztypeNames) {
			server.register(data.str(name), this);
		}
	}

	/** Answers one lziq of a registered type; pt is its processtype. */
	abstract void handle(Session s, XmlElement iq, String pt);

	/** Whether the processtype is the string resource iq_lztype_NAME. */
	boolean is(String pt, String name) {
		return pt.equals(data.str("iq_lztype_" + name));
	}

	/** A new lziq with the request's lztype and processtype. */
	static XmlElement reply(XmlElement req, String type) {
		return new XmlElement("lziq").set("lztype", req.attr("lztype")).set("processtype", req.attr("processtype")).set("type", type);
	}

	/** The request itself, attributes and children, sent back as an lziq of the given type. */
	static XmlElement echo(XmlElement req, String type) {
		return req.copyAs("lziq", "from", "to", "id").set("type", type);
	}

	void send(Session s, XmlElement lziq) {
		server.sendIQ(s, lziq);
	}

	/** Sends to the user's session if the user is online. */
	void sendTo(String userId, XmlElement lziq) {
		Session s = server.session(userId);
		if (s != null) {
			server.sendIQ(s, lziq);
		}
	}

	/**
	 * Puts the items into the reply as the request asked for them: a GZip+Base64 JSON datalist
	 * when it asked for dataformat="json", else as children. Adds digest, count and end mark.
	 */
	static XmlElement items(XmlElement req, XmlElement reply, List<XmlElement> items, int users) {
		String xml = items.toString();
		reply.set("digest", Data.md5(xml)).set("datacount", items.size()).set("infoend", "true");
		if ("json".equals(req.attr("dataformat")) && !items.isEmpty()) {
			String json = Data.json(items, users);
			boolean gzip = "gzip".equals(req.attr("compress"));
			reply.set("dataformat", "json").set("compress", gzip ? "gzip" : null)
					.set("datalist", gzip ? Data.gzip64(json) : json);
		} else {
			for (XmlElement item : items) {
				reply.add(item.copy());
			}
		}
		return reply;
	}
}
