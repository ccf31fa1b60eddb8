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
	void handle(Session s, X iq, String pt) {
		String groupId = iq.a("groupid", "");
		X group = null;
		for (X g : data.list("groups")) {
			if (g.a("groupid").equals(groupId) && g.a("owner").equals(s.userId())) {
				group = g;
			}
		}
		String type = "result";
		if (is(pt, "lzmygroup_proce_add")) {
			if (groupId.isEmpty()) {
				iq.set("groupid", groupId = server.newId());
			}
			data.list("groups").add(new X("group").set("owner", s.userId()).set("groupid", groupId)
					.set("groupname", iq.a("groupname")).set("showindex", iq.a("showindex", "9999")));
		} else if (group == null) {
			return;
		} else if (is(pt, "lzmygroup_proce_mod")) {
			group.set("groupname", iq.a("groupname"));
		} else if (is(pt, "lzmygroup_proce_delete")) {
			data.list("groups").remove(group);
		} else if (is(pt, "lzmygroup_proce_adduser")) {
			for (X u : iq.all("user")) {
				if (Data.member(group, u.a("userid")) == null) {
					group.add(new X("user").set("userid", u.a("userid")));
				}
			}
		} else if (is(pt, "lzmygroup_proce_deluser")) {
			for (X u : iq.all("user")) {
				group.kids.remove(Data.member(group, u.a("userid")));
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
