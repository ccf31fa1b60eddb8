/*
 * Stand-in for the company's IM server: the OA (mobile office) menus of the data file, each with
 * its page and icon address on the stand-in's web server.
 */
package imserver;

final class MobileMenus extends Area {

	MobileMenus(ImServer server) {
		super(server, "iq_lztype_lzmobilemenu");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		if (is(pt, "lzmobilemenu_proce_getmenu")) {
			send(s, items(iq, reply(iq, "result"), data.list("menus"), 0));
		}
	}
}
