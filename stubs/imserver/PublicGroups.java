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
	private final Map<String, List<X>> notices = new HashMap<>();

	PublicGroups(ImServer server) {
		super(server, "iq_lztype_lzpublicgroup", "iq_lztype_lzpgmessage");
	}

	@Override
	void handle(Session s, X iq, String pt) {
		if (iq.a("lztype").equals(data.str("iq_lztype_lzpgmessage"))) {
			pgMessage(s, iq, pt);
			return;
		}
		X item = iq.kid("item");
		String groupId = item != null && iq.a("groupid") == null ? item.a("groupid", "") : iq.a("groupid", "");
		X group = data.group("publicgroups", groupId);
		String me = s.userId();
		if (is(pt, "lzpublicgroup_proce_getqueryallpublicgroup")) {
			List<X> all = new ArrayList<>();
			for (X g : data.list("publicgroups")) {
				all.add(g.copyAs("group").set("usercount", g.all("user").size()));
				all.get(all.size() - 1).kids.clear();
			}
			send(s, items(iq, reply(iq, "result"), all, 0));
		} else if (is(pt, "lzpublicgroup_proce_getpublicgroups")) {
			List<X> mine = new ArrayList<>();
			for (X g : data.list("publicgroups")) {
				if (Data.member(g, me) != null) {
					mine.add(g);
				}
			}
			send(s, items(iq, reply(iq, "result"), mine, 1));
			send(s, new X("lziq").set("type", "set").set("lztype", iq.a("lztype"))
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
			data.list("publicgroups").add(new X("group").set("groupid", groupId).set("groupname", iq.a("groupname"))
					.set("creater", me).set("createtime", Data.now()).set("showindex", "9999").set("renamestate", "0")
					.add(new X("user").set("userid", me).set("type", "0")));
			send(s, echo(iq, "result").set("userid", me));
		} else if (is(pt, "lzpublicgroup_proce_mod")) {
			group.set("groupname", iq.a("groupname"));
			tell(s, group, iq);
		} else if (is(pt, "lzpublicgroup_proce_quit") || is(pt, "lzpublicgroup_proce_deluser")) {
			List<String> before = Data.members(group);
			for (X u : is(pt, "lzpublicgroup_proce_quit") ? List.of(iq) : iq.all("user")) {
				group.kids.remove(Data.member(group, u.a("userid", "")));
			}
			send(s, echo(iq, "result"));
			for (String m : before) {
				if (!m.equals(me)) {
					sendTo(m, echo(iq, "set"));
				}
			}
		} else if (is(pt, "lzpublicgroup_proce_clearuser")) {
			group.kids.removeIf(u -> !"0".equals(u.a("type")));
			send(s, echo(iq, "result"));
		} else if (is(pt, "lzpublicgroup_proce_delete")) {
			if (!me.equals(group.a("creater"))) {
				send(s, echo(iq, "error"));
				return;
			}
			data.list("publicgroups").remove(group);
			tell(s, group, iq.set("userid", me));
		} else if (is(pt, "lzpublicgroup_proce_adduser")) {
			for (X u : iq.all("user")) {
				if (Data.member(group, u.a("userid")) == null) {
					notify(u.a("userid"), "-1", push(iq, "set").set("userid", me).set("groupname", group.a("groupname")));
				}
			}
			send(s, echo(iq, "result"));
		} else if (is(pt, "lzpublicgroup_proce_agreeadd")) {
			String added = iq.a("adduser", me);
			if (Data.member(group, added) == null) {
				group.add(new X("user").set("userid", added).set("type", "2"));
			}
			done(me, groupId, data.str("iq_lztype_lzpublicgroup_proce_adduser"));
			X agreed = push(iq, "set").set("adduser", added).set("groupname", group.a("groupname"));
			for (String m : Data.members(group)) {
				sendTo(m, agreed);
			}
		} else if (is(pt, "lzpublicgroup_proce_refuseadd")) {
			done(me, groupId, data.str("iq_lztype_lzpublicgroup_proce_adduser"));
			notify(iq.a("userid"), "0", push(iq, "set").set("groupname", group.a("groupname")));
		} else if (is(pt, "lzpublicgroup_proce_join")) {
			X join = push(iq, "set").set("userid", me).set("groupname", group.a("groupname"));
			for (X u : group.all("user")) {
				if (!"2".equals(u.a("type"))) {
					notify(u.a("userid"), "-1", join);
				}
			}
		} else if (is(pt, "lzpublicgroup_proce_agreejoin") || is(pt, "lzpublicgroup_proce_refusejoin")) {
			boolean agree = is(pt, "lzpublicgroup_proce_agreejoin");
			String applicant = iq.a("userid");
			if (agree && Data.member(group, applicant) == null) {
				group.add(new X("user").set("userid", applicant).set("type", "2"));
			}
			done(me, groupId, data.str("iq_lztype_lzpublicgroup_proce_join"));
			X answer = push(iq, "result").set("adminuser", me).set("groupname", group.a("groupname"));
			notify(applicant, "1", agree ? answer.copy().add(group.copy()) : answer);
			for (X u : group.all("user")) {
				if (!u.a("userid").equals(applicant) && (agree || !"2".equals(u.a("type")))) {
					sendTo(u.a("userid"), agree ? answer.copy().set("type", "set") : answer);
				}
			}
		} else if (is(pt, "lzpublicgroup_proce_addadmin") || is(pt, "lzpublicgroup_proce_removeadmin")) {
			X member = Data.member(group, item == null ? "" : item.a("adminuser", ""));
			if (!me.equals(group.a("creater")) || member == null) {
				send(s, echo(iq, "error"));
				return;
			}
			member.set("type", is(pt, "lzpublicgroup_proce_addadmin") ? "1" : "2");
			send(s, echo(iq, "result"));
			X change = push(iq, "set");
			for (String m : Data.members(group)) {
				if (!m.equals(me)) {
					sendTo(m, change);
				}
			}
			record(member.a("userid"), "1", change);
		}
	}

	/** Answers the change to its sender and tells the group's other online members of it. */
	private void tell(Session s, X group, X iq) {
		send(s, echo(iq, "result"));
		for (String m : Data.members(group)) {
			if (!m.equals(s.userId())) {
				sendTo(m, echo(iq, "set"));
			}
		}
	}

	/** The request as a change pushed to others, with a new notification id (pkid, id). */
	private X push(X iq, String type) {
		String id = server.newId();
		return echo(iq, type).set("pkid", id).set("id", id).set("joinmsgid", iq.a("joinmsgid", id));
	}

	/** Keeps a group notification for the user and sends the change if the user is online. */
	private void notify(String userId, String processState, X change) {
		record(userId, processState, change);
		sendTo(userId, change);
	}

	private void record(String userId, String processState, X change) {
		notices.computeIfAbsent(userId, k -> new ArrayList<>()).add(0, new X("item").set("pkid", change.a("pkid"))
				.set("id", change.a("id")).set("datetime", Data.now()).set("state", "0")
				.set("processstate", processState).set("content", change.toString()));
	}

	/** Marks the user's pending notifications of this group and kind as handled. */
	private void done(String userId, String groupId, String kind) {
		for (X n : notices.getOrDefault(userId, List.of())) {
			if (n.a("content").contains("groupid=\"" + groupId + "\"") && n.a("content").contains("processtype=\"" + kind + "\"")) {
				n.set("processstate", "1");
			}
		}
	}

	/** lzpgmessage: the user's notifications, a notification's new state, deleting one. */
	private void pgMessage(Session s, X iq, String pt) {
		List<X> mine = notices.computeIfAbsent(s.userId(), k -> new ArrayList<>());
		if (is(pt, "lzpgmessage_proce_getpgmessages")) {
			X r = reply(iq, "result");
			for (X n : mine) {
				if (!"2".equals(n.a("processstate"))) {
					r.add(n.copy());
				}
			}
			send(s, r);
			return;
		}
		for (X n : mine) {
			if (n.a("pkid").equals(iq.a("msgid"))) {
				n.set("processstate", iq.a("processstate", n.a("processstate")));
			}
		}
		if (is(pt, "lzpgmessage_proce_delmsg")) {
			mine.removeIf(n -> n.a("pkid").equals(iq.a("msgid")));
		}
		send(s, echo(iq, "result"));
	}
}
