/*
 * Stand-in for the company's IM server: what login asks for. The update-info IQ (the user's own
 * data) and the login data: system, file and Android settings, online users, organisation, users,
 * user-organisation map, the user's own groups, and the unread (offline) messages.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class LoginData extends Area {

	LoginData(ImServer server) {
		super(server, "iq_lztype_lzlogingdata", "iq_lztype_lzupdateinfo");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		XmlElement r = reply(iq, "result");
		if (is(pt, "lzupdateinfo_proce_updatecomplate")) {
			r.set("isgetdata", iq.attr("isgetdata")).add(s.user.copyAs("user", "password", "personalmsg", "filepath")
					.set("servertime", Data.now()).set("loginid", s.loginId).set("allowmorelogin", "false"));
		} else if (is(pt, "lzlogingdata_proce_syssetting")) {
			XmlElement sys = data.root.kid("syssetting").copy().set("missiteip", "127.0.0.1")
					.set("missiteport", server.getHttpPort()).set("misprotocol", "http");
			r.set("digest", Data.md5(sys.toString())).add(sys);
		} else if (is(pt, "lzlogingdata_proce_filesetting")) {
			XmlElement file = data.root.kid("filesetting").copy();
			boolean ftp = "ftp".equals(file.attr("offlinefileprotocol"));
			file.set("fileserverip", "127.0.0.1").set("fileserverport", ftp ? server.getFtpPort() : server.getHttpPort());
			r.set("digest", Data.md5(file.toString())).add(file);
		} else if (is(pt, "lzlogingdata_proce_androidsetting")) {
			r.add(data.root.kid("androidsetting").copyAs("item"));
		} else if (is(pt, "lzlogingdata_proce_onlineuser")) {
			for (Session o : server.onlineSessions()) {
				r.add(new XmlElement("user").set("userid", o.userId()).set("userjid", o.jid).set("type", "chat").set("status", "online"));
			}
			r.set("infoend", "true");
		} else if (is(pt, "lzlogingdata_proce_org")) {
			items(iq, r, data.list("orgs"), 0).set("updatetime", Data.now());
		} else if (is(pt, "lzlogingdata_proce_user")) {
			List<XmlElement> users = new ArrayList<>();
			for (XmlElement u : data.list("users")) {
				users.add(u.copyAs("user", "password", "personalmsg", "filepath"));
			}
			items(iq, r, users, 0).set("updatetime", Data.now());
		} else if (is(pt, "lzlogingdata_proce_userorgmap")) {
			items(iq, r, data.list("userorgmap"), 0).set("updatetime", Data.now());
		} else if (is(pt, "lzlogingdata_proce_group")) {
			List<XmlElement> groups = new ArrayList<>();
			for (XmlElement g : data.list("groups")) {
				if (g.attr("owner").equals(s.userId())) {
					groups.add(g.copyAs("group", "owner"));
				}
			}
			// the app reads the groups only as XML children
			items(new XmlElement("lziq"), r, groups, 0);
		} else if (is(pt, "lzlogingdata_proce_getunreadmsg")) {
			server.messages.deliverOffline(s);
			return;
		} else {
			return;
		}
		send(s, r);
	}
}
