/*
 * Stand-in for the company's IM server: tasks (type 0) and reminders (type 1) per user, from the
 * data file and from pushTask. Answers the settings, the pages of a user's tasks or reminders,
 * state changes and deletions, and sends a new one to its user at once when online.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class Tasks extends Area {

	Tasks(ImServer server) {
		super(server, "iq_lztype_lztask");
	}

	@Override
	void handle(Session s, X iq, String pt) {
		X r = reply(iq, "result");
		X item = iq.kid("item");
		boolean tasks = is(pt, "lztask_proce_gettask");
		if (is(pt, "lztask_proce_tasksetting")) {
			r.add(data.root.kid("tasksetting").copyAs("item"));
		} else if ((tasks || is(pt, "lztask_proce_getremind")) && item != null) {
			String type = tasks ? "0" : "1";
			String filter = item.a("content", "");
			List<X> all = new ArrayList<>();
			int unread = 0;
			for (X t : data.list("tasks")) {
				if (t.a("recvuserid").equals(s.userId()) && t.a("tasktype").equals(type)) {
					all.add(0, t);
					unread += "1".equals(t.a("readed")) ? 0 : 1;
				}
			}
			r.set("allcount", all.size()).set("unreadcount", unread);
			all.sort((a, b) -> b.a("senddatetime").compareTo(a.a("senddatetime")));
			all.removeIf(t -> !(t.a("title", "") + t.a("content", "")).contains(filter));
			int size = Math.max(1, Integer.parseInt(item.a("pagesize", "1")));
			int from = (Math.max(1, Integer.parseInt(item.a("pageindex", "1"))) - 1) * size;
			for (X t : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
				r.add(item(t));
			}
		} else if (is(pt, "lztask_proce_updatetaskstate") || is(pt, "lztask_proce_deltask")) {
			for (X t : new ArrayList<>(data.list("tasks"))) {
				if (t.a("id").equals(iq.a("taskid")) && t.a("recvuserid").equals(s.userId())) {
					if (is(pt, "lztask_proce_deltask")) {
						data.list("tasks").remove(t);
					} else {
						t.set("readed", "1");
					}
				}
			}
			r = echo(iq, "result");
		} else {
			return;
		}
		send(s, r);
	}

	/** A task as sent: a page address of the data file (a path) is on the stand-in's web server. */
	private X item(X task) {
		X item = task.copyAs("item");
		String url = item.a("url", "");
		return url.startsWith("/") ? item.set("url", "http://127.0.0.1:" + server.getHttpPort() + url) : item;
	}

	/** A new task from the system user of the data file. */
	void push(String userId, int type, String title, String content, String url) {
		X task = new X("task").set("id", server.newId()).set("taskid", server.newId()).set("recvuserid", userId)
				.set("msgid", server.newId()).set("senddatetime", Data.now()).set("title", title).set("content", content)
				.set("url", url).set("readed", "0").set("senderid", "SU000000000001").set("tasktype", type);
		data.list("tasks").add(task);
		Session s = server.session(userId);
		if (s != null) {
			s.send(Messages.wrap(new X("message").set("type", "normal").set("lzmessagetype", "lztask")
					.set("from", s.domain).set("id", server.newId()).add(item(task)), s));
		}
	}
}
