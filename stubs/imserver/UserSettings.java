/*
 * Stand-in for the company's IM server: user info and user settings. Answers a user's or all
 * users' info (phones, mail, presence), every user's personal message and head icon path, and
 * stores a user's changes of info, personal message, head icon and sound settings, telling all
 * online users of the visible ones.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class UserSettings extends Area {

	UserSettings(ImServer server) {
		super(server, "iq_lztype_lzusersetting", "iq_lztype_lzuserinfo");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		XmlElement item = iq.kid("item");
		XmlElement r = reply(iq, "result");
		if (is(pt, "lzuserinfo_proce_user")) {
			XmlElement u = data.user(iq.attr("userid", ""));
			if (u == null) {
				return;
			}
			Session online = server.session(u.attr("userid"));
			r.add(info(u).set("showtype", online == null ? "xa" : "chat").set("userjid", online == null ? null : online.jid));
		} else if (is(pt, "lzuserinfo_proce_alluser")) {
			List<XmlElement> all = new ArrayList<>();
			for (XmlElement u : data.list("users")) {
				all.add(info(u));
			}
			items(iq, r, all, 0);
		} else if (is(pt, "lzusersetting_proce_allusersomesetting")) {
			List<XmlElement> all = new ArrayList<>();
			for (XmlElement u : data.list("users")) {
				all.add(new XmlElement("item").set("userid", u.attr("userid")).set("personalmsg", u.attr("personalmsg", ""))
						.set("filepath", u.attr("filepath", "")));
			}
			items(iq, r, all, 0);
		} else if (is(pt, "lzusersetting_proce_iossetting") && item != null) {
			s.user.set("isopensound", item.attr("isopensound")).set("isopenshake", item.attr("isopenshake"))
					.set("soundname", item.attr("soundname"));
			r = echo(iq, "result");
		} else if ((is(pt, "lzusersetting_proce_userinfo") || is(pt, "lzusersetting_proce_updatepersonalmsg")
				|| is(pt, "lzusersetting_proce_icon")) && item != null) {
			for (String key : new String[] {"telephone", "email", "mobile", "personalmsg", "filepath"}) {
				if (item.attr(key) != null) {
					s.user.set(key, item.attr(key));
				}
			}
			XmlElement change = echo(iq, "set");
			change.kids.get(0).set("userid", s.userId());
			for (Session o : server.onlineSessions()) {
				send(o, change);
			}
			return;
		} else {
			return;
		}
		send(s, r);
	}

	private static XmlElement info(XmlElement u) {
		XmlElement i = new XmlElement("user");
		for (String key : new String[] {"userid", "loginname", "usercode", "telephone", "mobile", "email"}) {
			i.set(key, u.attr(key, ""));
		}
		return i;
	}
}
