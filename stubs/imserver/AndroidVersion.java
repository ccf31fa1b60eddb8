/*
 * Stand-in for the company's IM server: the newest Android version of the app (data file), whose
 * package it also puts on the file server, where the app's update download looks for it.
 */
package imserver;

final class AndroidVersion extends Area {

	AndroidVersion(ImServer server) {
		super(server, "iq_lztype_androidversion");
		XmlElement v = data.root.kid("androidversion");
		server.files.put(data.str("app_ftpserverpath") == null ? v.attr("filename") : data.str("app_ftpserverpath") + v.attr("filename"),
				("LZIM Android package, version " + v.attr("version") + "\n").getBytes());
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		if (is(pt, "androidversion_proce_getversion")) {
			XmlElement v = data.root.kid("androidversion");
			send(s, reply(iq, "result").set("version", v.attr("version")).set("filename", v.attr("filename"))
					.set("remark", v.attr(iq.attr("language", "").startsWith("en") ? "remark_en" : "remark")));
		}
	}
}
