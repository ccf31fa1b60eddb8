/*
 * Stand-in for the company's IM server: a user's recent conversations ("lately users"), from the
 * conversations in the chat log and from the lists that clients uploaded.
 */
package imserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class LatelyUsers extends Area {
	private final Map<String, Map<String, X>> saved = new HashMap<>();

	LatelyUsers(ImServer server) {
		super(server, "iq_lztype_latelyuser");
	}

	@Override
	void handle(Session s, X iq, String pt) {
		Map<String, X> mine = saved.computeIfAbsent(s.userId(), k -> new LinkedHashMap<>());
		if (is(pt, "latelyuser_proce_savelatelyuser")) {
			for (X u : iq.all("user")) {
				mine.put(u.a("grouptype") + u.a("groupid"), u.copy());
			}
		} else if (is(pt, "latelyuser_proce_getlatelyuser")) {
			Map<String, X> users = new LinkedHashMap<>(mine);
			for (X last : server.chatLog.lastOfDialogs(s.userId())) {
				String type = last.a("grouptype");
				String id = "chat".equals(type) ? Messages.otherUser(last.a("groupid"), s.userId()) : last.a("groupid");
				X old = users.get(type + id);
				if (old == null || old.a("lasttime", "").compareTo(last.a("sendtime")) < 0) {
					users.put(type + id, new X("user").set("groupid", id).set("grouptype", type)
							.set("lasttime", last.a("sendtime")).set("lastcontent", last.a("content"))
							.set("lastsenderid", last.a("senderid")));
				}
			}
			X r = reply(iq, "result").set("ishaveuser", users.isEmpty() ? "false" : "true");
			for (X u : users.values()) {
				r.add(u.copy());
			}
			send(s, r);
		}
	}
}
