/*
 * Stand-in for the company's IM server: discussion (mix) groups. Keeps them and their members,
 * creates, renames, adds members and lets members quit as clients ask, and tells the other members
 * of each change (their messages are routed by Messages).
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class MixGroups extends Area {

	MixGroups(ImServer server) {
		super(server, "iq_lztype_lzmixgroup");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		String me = s.userId();
		String groupId = iq.attr("groupid", "");
		XmlElement group = data.group("mixgroups", groupId);
		if (is(pt, "lzmixgroup_proce_getmixgroups")) {
			List<XmlElement> mine = new ArrayList<>();
			for (XmlElement g : data.list("mixgroups")) {
				if (Data.member(g, me) != null) {
					mine.add(g);
				}
			}
			send(s, items(iq, reply(iq, "result"), mine, 2));
			return;
		}
		if (is(pt, "lzmixgroup_proce_add")) {
			if (groupId.isEmpty()) {
				iq.set("groupid", groupId = server.newId());
			}
			group = new XmlElement("group").set("groupid", groupId).set("groupname", iq.attr("groupname")).set("creater", me)
					.set("createtime", Data.now()).set("showindex", "9999").set("renamestate", "0");
			data.list("mixgroups").add(group);
			addUsers(group, iq);
			addUsers(group, new XmlElement("lziq").add(new XmlElement("user").set("userid", me)));
			iq.set("userid", me);
		} else if (group == null) {
			send(s, echo(iq, "error"));
			return;
		}
		List<String> before = Data.members(group);
		if (is(pt, "lzmixgroup_proce_getmixgroup")) {
			send(s, reply(iq, "result").add(group.copy()));
			return;
		} else if (is(pt, "lzmixgroup_proce_mod")) {
			group.set("groupname", iq.attr("groupname")).set("renamestate", iq.attr("renamestate", "1"));
		} else if (is(pt, "lzmixgroup_proce_adduser")) {
			addUsers(group, iq);
			group.set("groupname", iq.attr("groupname", group.attr("groupname"))).set("renamestate", iq.attr("renamestate"));
			iq.kids.clear();
			for (XmlElement u : group.all("user")) {
				iq.add(u.copy());
			}
		} else if (is(pt, "lzmixgroup_proce_quit")) {
			group.kids.remove(Data.member(group, me));
			group.set("groupname", iq.attr("groupname", group.attr("groupname")));
			if (group.kids.isEmpty()) {
				data.list("mixgroups").remove(group);
			}
		} else if (!is(pt, "lzmixgroup_proce_add")) {
			return;
		}
		send(s, echo(iq, "result"));
		List<String> told = new ArrayList<>(before);
		for (String m : Data.members(group)) {
			if (!told.contains(m)) {
				told.add(m);
			}
		}
		for (String m : told) {
			if (!m.equals(me)) {
				sendTo(m, echo(iq, "set"));
			}
		}
	}

	private static void addUsers(XmlElement group, XmlElement iq) {
		for (XmlElement u : iq.all("user")) {
			if (Data.member(group, u.attr("userid")) == null) {
				group.add(new XmlElement("user").set("userid", u.attr("userid")));
			}
		}
	}
}
