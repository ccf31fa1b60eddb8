/*
 * Stand-in for the company's IM server: the newest Android version of the app (data file), whose
 * package it also puts on the file server, where the app's update download looks for it.
 */
package imserver;

final class AndroidVersion extends Area {

	AndroidVersion(ImServer server) {
		super(server, "iq_lztype_androidversion");
		X v = data.root.kid("androidversion");
		server.files.put(data.str("app_ftpserverpath") == null ? v.a("filename") : data.str("app_ftpserverpath") + v.a("filename"),
				("LZIM Android package, version " + v.a("version") + "\n").getBytes());
	}

	@Override
	void handle(Session s, X iq, String pt) {
		if (is(pt, "androidversion_proce_getversion")) {
			X v = data.root.kid("androidversion");
			send(s, reply(iq, "result").set("version", v.a("version")).set("filename", v.a("filename"))
					.set("remark", v.a(iq.a("language", "").startsWith("en") ? "remark_en" : "remark")));
		}
	}
}
