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
	void handle(Session s, X iq, String pt) {
		X item = iq.kid("item");
		X r = reply(iq, "result");
		if (is(pt, "lzuserinfo_proce_user")) {
			X u = data.user(iq.a("userid", ""));
			if (u == null) {
				return;
			}
			Session online = server.session(u.a("userid"));
			r.add(info(u).set("showtype", online == null ? "xa" : "chat").set("userjid", online == null ? null : online.jid));
		} else if (is(pt, "lzuserinfo_proce_alluser")) {
			List<X> all = new ArrayList<>();
			for (X u : data.list("users")) {
				all.add(info(u));
			}
			items(iq, r, all, 0);
		} else if (is(pt, "lzusersetting_proce_allusersomesetting")) {
			List<X> all = new ArrayList<>();
			for (X u : data.list("users")) {
				all.add(new X("item").set("userid", u.a("userid")).set("personalmsg", u.a("personalmsg", ""))
						.set("filepath", u.a("filepath", "")));
			}
			items(iq, r, all, 0);
		} else if (is(pt, "lzusersetting_proce_iossetting") && item != null) {
			s.user.set("isopensound", item.a("isopensound")).set("isopenshake", item.a("isopenshake"))
					.set("soundname", item.a("soundname"));
			r = echo(iq, "result");
		} else if ((is(pt, "lzusersetting_proce_userinfo") || is(pt, "lzusersetting_proce_updatepersonalmsg")
				|| is(pt, "lzusersetting_proce_icon")) && item != null) {
			for (String key : new String[] {"telephone", "email", "mobile", "personalmsg", "filepath"}) {
				if (item.a(key) != null) {
					s.user.set(key, item.a(key));
				}
			}
			X change = echo(iq, "set");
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

	private static X info(X u) {
		X i = new X("user");
		for (String key : new String[] {"userid", "loginname", "usercode", "telephone", "mobile", "email"}) {
			i.set(key, u.a(key, ""));
		}
		return i;
	}
}
