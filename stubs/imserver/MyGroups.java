/*
 * Stand-in for the company's IM server: each user's own contact groups ("my groups"), kept in the
 * data model and changed as the client asks; each change is answered with the change itself.
 */
package imserver;

final class MyGroups extends Area {

	MyGroups(ImServer server) {
		super(server, "iq_lztype_lzmygroup");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		String groupId = iq.attr("groupid", "");
		XmlElement group = null;
		for (XmlElement g : data.list("groups")) {
			if (g.attr("groupid").equals(groupId) && g.attr("owner").equals(s.userId())) {
				group = g;
			}
		}
		String type = "result";
		if (is(pt, "lzmygroup_proce_add")) {
			if (groupId.isEmpty()) {
				iq.set("groupid", groupId = server.newId());
			}
			data.list("groups").add(new XmlElement("group").set("owner", s.userId()).set("groupid", groupId)
					.set("groupname", iq.attr("groupname")).set("showindex", iq.attr("showindex", "9999")));
		} else if (group == null) {
			return;
		} else if (is(pt, "lzmygroup_proce_mod")) {
			group.set("groupname", iq.attr("groupname"));
		} else if (is(pt, "lzmygroup_proce_delete")) {
			data.list("groups").remove(group);
		} else if (is(pt, "lzmygroup_proce_adduser")) {
			for (XmlElement u : iq.all("user")) {
				if (Data.member(group, u.attr("userid")) == null) {
					group.add(new XmlElement("user").set("userid", u.attr("userid")));
				}
			}
		} else if (is(pt, "lzmygroup_proce_deluser")) {
			for (XmlElement u : iq.all("user")) {
				group.kids.remove(Data.member(group, u.attr("userid")));
			}
		} else if (is(pt, "lzmygroup_proce_clearuser")) {
			group.kids.clear();
			type = "set";
		} else {
			return;
		}
		send(s, echo(iq, type));
	}
}
