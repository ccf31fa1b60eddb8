/*
 * Stand-in for the company's IM server: a user's recent conversations ("lately users"), from the
 * conversations in the chat log and from the lists that clients uploaded.
 */
package imserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class LatelyUsers extends Area {
	private final Map<String, Map<String, XmlElement>> saved = new HashMap<>();

	LatelyUsers(ImServer server) {
		super(server, "iq_lztype_latelyuser");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		Map<String, XmlElement> mine = saved.computeIfAbsent(s.userId(), k -> new LinkedHashMap<>());
		if (is(pt, "latelyuser_proce_savelatelyuser")) {
			for (XmlElement u : iq.all("user")) {
				mine.put(u.attr("grouptype") + u.attr("groupid"), u.copy());
			}
		} else if (is(pt, "latelyuser_proce_getlatelyuser")) {
			Map<String, XmlElement> users = new LinkedHashMap<>(mine);
			for (XmlElement last : server.chatLog.lastOfDialogs(s.userId())) {
				String type = last.attr("grouptype");
				String id = "chat".equals(type) ? Messages.otherUser(last.attr("groupid"), s.userId()) : last.attr("groupid");
				XmlElement old = users.get(type + id);
				if (old == null || old.attr("lasttime", "").compareTo(last.attr("sendtime")) < 0) {
					users.put(type + id, new XmlElement("user").set("groupid", id).set("grouptype", type)
							.set("lasttime", last.attr("sendtime")).set("lastcontent", last.attr("content"))
							.set("lastsenderid", last.attr("senderid")));
				}
			}
			XmlElement r = reply(iq, "result").set("ishaveuser", users.isEmpty() ? "false" : "true");
			for (XmlElement u : users.values()) {
				r.add(u.copy());
			}
			send(s, r);
		}
	}
}
