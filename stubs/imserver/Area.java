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
	abstract void handle(Session s, X iq, String pt);

	/** Whether the processtype is the string resource iq_lztype_NAME. */
	boolean is(String pt, String name) {
		return pt.equals(data.str("iq_lztype_" + name));
	}

	/** A new lziq with the request's lztype and processtype. */
	static X reply(X req, String type) {
		return new X("lziq").set("lztype", req.a("lztype")).set("processtype", req.a("processtype")).set("type", type);
	}

	/** The request itself, attributes and children, sent back as an lziq of the given type. */
	static X echo(X req, String type) {
		return req.copyAs("lziq", "from", "to", "id").set("type", type);
	}

	void send(Session s, X lziq) {
		server.sendIQ(s, lziq);
	}

	/** Sends to the user's session if the user is online. */
	void sendTo(String userId, X lziq) {
		Session s = server.session(userId);
		if (s != null) {
			server.sendIQ(s, lziq);
		}
	}

	/**
	 * Puts the items into the reply as the request asked for them: a GZip+Base64 JSON datalist
	 * when it asked for dataformat="json", else as children. Adds digest, count and end mark.
	 */
	static X items(X req, X reply, List<X> items, int users) {
		String xml = items.toString();
		reply.set("digest", Data.md5(xml)).set("datacount", items.size()).set("infoend", "true");
		if ("json".equals(req.a("dataformat")) && !items.isEmpty()) {
			String json = Data.json(items, users);
			boolean gzip = "gzip".equals(req.a("compress"));
			reply.set("dataformat", "json").set("compress", gzip ? "gzip" : null)
					.set("datalist", gzip ? Data.gzip64(json) : json);
		} else {
			for (X item : items) {
				reply.add(item.copy());
			}
		}
		return reply;
	}
}
