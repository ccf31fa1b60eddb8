/*
 * Stand-in for the company's IM server: public groups with their creator (member type 0), admins
 * (1) and members (2). Answers the lists, creates, renames, invites (the invitee agrees or
 * refuses), join requests (an admin agrees or refuses), quits, removals, admins and dismissal (by
 * the creator only), tells the members of each change, and keeps each user's group notifications
 * (lzpgmessage) with their state.
 */
package imserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PublicGroups extends Area {
	/** Each user's group notifications: pkid, id, datetime, state, processstate, content (the pushed lziq). */
	private final Map<String, List<XmlElement>> notices = new HashMap<>();

	PublicGroups(ImServer server) {
		super(server, "iq_lztype_lzpublicgroup", "iq_lztype_lzpgmessage");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		if (iq.attr("lztype").equals(data.str("iq_lztype_lzpgmessage"))) {
			pgMessage(s, iq, pt);
			return;
		}
		XmlElement item = iq.kid("item");
		String groupId = item != null && iq.attr("groupid") == null ? item.attr("groupid", "") : iq.attr("groupid", "");
		XmlElement group = data.group("publicgroups", groupId);
		String me = s.userId();
		if (is(pt, "lzpublicgroup_proce_getqueryallpublicgroup")) {
			List<XmlElement> all = new ArrayList<>();
			for (XmlElement g : data.list("publicgroups")) {
				all.add(g.copyAs("group").set("usercount", g.all("user").size()));
				all.get(all.size() - 1).kids.clear();
			}
			send(s, items(iq, reply(iq, "result"), all, 0));
		} else if (is(pt, "lzpublicgroup_proce_getpublicgroups")) {
			List<XmlElement> mine = new ArrayList<>();
			for (XmlElement g : data.list("publicgroups")) {
				if (Data.member(g, me) != null) {
					mine.add(g);
				}
			}
			send(s, items(iq, reply(iq, "result"), mine, 1));
			send(s, new XmlElement("lziq").set("type", "set").set("lztype", iq.attr("lztype"))
					.set("processtype", data.str("iq_lztype_lzpublicgroup_proce_publicgroupidright"))
					.add(data.root.kid("publicgrouprights").copyAs("item")));
		} else if (group == null && !is(pt, "lzpublicgroup_proce_add")) {
			send(s, echo(iq, "error"));
		} else if (is(pt, "lzpublicgroup_proce_getpublicgroup")) {
			send(s, reply(iq, "result").add(group.copy()));
		} else if (is(pt, "lzpublicgroup_proce_add")) {
			if (groupId.isEmpty()) {
				iq.set("groupid", groupId = server.newId());
			}
			data.list("publicgroups").add(new XmlElement("group").set("groupid", groupId).set("groupname", iq.attr("groupname"))
					.set("creater", me).set("createtime", Data.now()).set("showindex", "9999").set("renamestate", "0")
					.add(new XmlElement("user").set("userid", me).set("type", "0")));
			send(s, echo(iq, "result").set("userid", me));
		} else if (is(pt, "lzpublicgroup_proce_mod")) {
			group.set("groupname", iq.attr("groupname"));
			tell(s, group, iq);
		} else if (is(pt, "lzpublicgroup_proce_quit") || is(pt, "lzpublicgroup_proce_deluser")) {
			List<String> before = Data.members(group);
			for (XmlElement u : is(pt, "lzpublicgroup_proce_quit") ? List.of(iq) : iq.all("user")) {
				group.kids.remove(Data.member(group, u.attr("userid", "")));
			}
			send(s, echo(iq, "result"));
			for (String m : before) {
				if (!m.equals(me)) {
					sendTo(m, echo(iq, "set"));
				}
			}
		} else if (is(pt, "lzpublicgroup_proce_clearuser")) {
			group.kids.removeIf(u -> !"0".equals(u.attr("type")));
			send(s, echo(iq, "result"));
		} else if (is(pt, "lzpublicgroup_proce_delete")) {
			if (!me.equals(group.attr("creater"))) {
				send(s, echo(iq, "error"));
				return;
			}
			data.list("publicgroups").remove(group);
			tell(s, group, iq.set("userid", me));
		} else if (is(pt, "lzpublicgroup_proce_adduser")) {
			for (XmlElement u : iq.all("user")) {
				if (Data.member(group, u.attr("userid")) == null) {
					notify(u.attr("userid"), "-1", push(iq, "set").set("userid", me).set("groupname", group.attr("groupname")));
				}
			}
			send(s, echo(iq, "result"));
		} else if (is(pt, "lzpublicgroup_proce_agreeadd")) {
			String added = iq.attr("adduser", me);
			if (Data.member(group, added) == null) {
				group.add(new XmlElement("user").set("userid", added).set("type", "2"));
			}
			done(me, groupId, data.str("iq_lztype_lzpublicgroup_proce_adduser"));
			XmlElement agreed = push(iq, "set").set("adduser", added).set("groupname", group.attr("groupname"));
			for (String m : Data.members(group)) {
				sendTo(m, agreed);
			}
		} else if (is(pt, "lzpublicgroup_proce_refuseadd")) {
			done(me, groupId, data.str("iq_lztype_lzpublicgroup_proce_adduser"));
			notify(iq.attr("userid"), "0", push(iq, "set").set("groupname", group.attr("groupname")));
		} else if (is(pt, "lzpublicgroup_proce_join")) {
			XmlElement join = push(iq, "set").set("userid", me).set("groupname", group.attr("groupname"));
			for (XmlElement u : group.all("user")) {
				if (!"2".equals(u.attr("type"))) {
					notify(u.attr("userid"), "-1", join);
				}
			}
		} else if (is(pt, "lzpublicgroup_proce_agreejoin") || is(pt, "lzpublicgroup_proce_refusejoin")) {
			boolean agree = is(pt, "lzpublicgroup_proce_agreejoin");
			String applicant = iq.attr("userid");
			if (agree && Data.member(group, applicant) == null) {
				group.add(new XmlElement("user").set("userid", applicant).set("type", "2"));
			}
			done(me, groupId, data.str("iq_lztype_lzpublicgroup_proce_join"));
			XmlElement answer = push(iq, "result").set("adminuser", me).set("groupname", group.attr("groupname"));
			notify(applicant, "1", agree ? answer.copy().add(group.copy()) : answer);
			for (XmlElement u : group.all("user")) {
				if (!u.attr("userid").equals(applicant) && (agree || !"2".equals(u.attr("type")))) {
					sendTo(u.attr("userid"), agree ? answer.copy().set("type", "set") : answer);
				}
			}
		} else if (is(pt, "lzpublicgroup_proce_addadmin") || is(pt, "lzpublicgroup_proce_removeadmin")) {
			XmlElement member = Data.member(group, item == null ? "" : item.attr("adminuser", ""));
			if (!me.equals(group.attr("creater")) || member == null) {
				send(s, echo(iq, "error"));
				return;
			}
			member.set("type", is(pt, "lzpublicgroup_proce_addadmin") ? "1" : "2");
			send(s, echo(iq, "result"));
			XmlElement change = push(iq, "set");
			for (String m : Data.members(group)) {
				if (!m.equals(me)) {
					sendTo(m, change);
				}
			}
			record(member.attr("userid"), "1", change);
		}
	}

	/** Answers the change to its sender and tells the group's other online members of it. */
	private void tell(Session s, XmlElement group, XmlElement iq) {
		send(s, echo(iq, "result"));
		for (String m : Data.members(group)) {
			if (!m.equals(s.userId())) {
				sendTo(m, echo(iq, "set"));
			}
		}
	}

	/** The request as a change pushed to others, with a new notification id (pkid, id). */
	private XmlElement push(XmlElement iq, String type) {
		String id = server.newId();
		return echo(iq, type).set("pkid", id).set("id", id).set("joinmsgid", iq.attr("joinmsgid", id));
	}

	/** Keeps a group notification for the user and sends the change if the user is online. */
	private void notify(String userId, String processState, XmlElement change) {
		record(userId, processState, change);
		sendTo(userId, change);
	}

	private void record(String userId, String processState, XmlElement change) {
		notices.computeIfAbsent(userId, k -> new ArrayList<>()).add(0, new XmlElement("item").set("pkid", change.attr("pkid"))
				.set("id", change.attr("id")).set("datetime", Data.now()).set("state", "0")
				.set("processstate", processState).set("content", change.toString()));
	}

	/** Marks the user's pending notifications of this group and kind as handled. */
	private void done(String userId, String groupId, String kind) {
		for (XmlElement n : notices.getOrDefault(userId, List.of())) {
			if (n.attr("content").contains("groupid=\"" + groupId + "\"") && n.attr("content").contains("processtype=\"" + kind + "\"")) {
				n.set("processstate", "1");
			}
		}
	}

	/** lzpgmessage: the user's notifications, a notification's new state, deleting one. */
	private void pgMessage(Session s, XmlElement iq, String pt) {
		List<XmlElement> mine = notices.computeIfAbsent(s.userId(), k -> new ArrayList<>());
		if (is(pt, "lzpgmessage_proce_getpgmessages")) {
			XmlElement r = reply(iq, "result");
			for (XmlElement n : mine) {
				if (!"2".equals(n.attr("processstate"))) {
					r.add(n.copy());
				}
			}
			send(s, r);
			return;
		}
		for (XmlElement n : mine) {
			if (n.attr("pkid").equals(iq.attr("msgid"))) {
				n.set("processstate", iq.attr("processstate", n.attr("processstate")));
			}
		}
		if (is(pt, "lzpgmessage_proce_delmsg")) {
			mine.removeIf(n -> n.attr("pkid").equals(iq.attr("msgid")));
		}
		send(s, echo(iq, "result"));
	}
}
