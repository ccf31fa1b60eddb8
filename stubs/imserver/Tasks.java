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
	void handle(Session s, XmlElement iq, String pt) {
		XmlElement r = reply(iq, "result");
		XmlElement item = iq.kid("item");
		boolean tasks = is(pt, "lztask_proce_gettask");
		if (is(pt, "lztask_proce_tasksetting")) {
			r.add(data.root.kid("tasksetting").copyAs("item"));
		} else if ((tasks || is(pt, "lztask_proce_getremind")) && item != null) {
			String type = tasks ? "0" : "1";
			String filter = item.attr("content", "");
			List<XmlElement> all = new ArrayList<>();
			int unread = 0;
			for (XmlElement t : data.list("tasks")) {
				if (t.attr("recvuserid").equals(s.userId()) && t.attr("tasktype").equals(type)) {
					all.add(0, t);
					unread += "1".equals(t.attr("readed")) ? 0 : 1;
				}
			}
			r.set("allcount", all.size()).set("unreadcount", unread);
			all.sort((a, b) -> b.attr("senddatetime").compareTo(a.attr("senddatetime")));
			all.removeIf(t -> !(t.attr("title", "") + t.attr("content", "")).contains(filter));
			int size = Math.max(1, Integer.parseInt(item.attr("pagesize", "1")));
			int from = (Math.max(1, Integer.parseInt(item.attr("pageindex", "1"))) - 1) * size;
			for (XmlElement t : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
				r.add(item(t));
			}
		} else if (is(pt, "lztask_proce_updatetaskstate") || is(pt, "lztask_proce_deltask")) {
			for (XmlElement t : new ArrayList<>(data.list("tasks"))) {
				if (t.attr("id").equals(iq.attr("taskid")) && t.attr("recvuserid").equals(s.userId())) {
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
	private XmlElement item(XmlElement task) {
		XmlElement item = task.copyAs("item");
		String url = item.attr("url", "");
		return url.startsWith("/") ? item.set("url", "http://127.0.0.1:" + server.getHttpPort() + url) : item;
	}

	/** A new task from the system user of the data file. */
	void push(String userId, int type, String title, String content, String url) {
		XmlElement task = new XmlElement("task").set("id", server.newId()).set("taskid", server.newId()).set("recvuserid", userId)
				.set("msgid", server.newId()).set("senddatetime", Data.now()).set("title", title).set("content", content)
				.set("url", url).set("readed", "0").set("senderid", "SU000000000001").set("tasktype", type);
		data.list("tasks").add(task);
		Session s = server.session(userId);
		if (s != null) {
			s.send(Messages.wrap(new XmlElement("message").set("type", "normal").set("lzmessagetype", "lztask")
					.set("from", s.domain).set("id", server.newId()).add(item(task)), s));
		}
	}
}
