/*
 * Stand-in for the company's IM server: chat history. Keeps every message it routed and every
 * chat log a client saved (savechatlog), and answers the history requests of a dialog, newest
 * first, all of it or from a given time on; deletes a dialog's history on request.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class ChatLog extends Area {
	private final List<X> log = new ArrayList<>();

	ChatLog(ImServer server) {
		super(server, "iq_lztype_lzchatlog");
	}

	void add(X item) {
		for (X x : log) {
			if (x.a("msgid", "").equals(item.a("msgid"))) {
				return;
			}
		}
		log.add(item);
	}

	/** The dialogs that the user took part in, each with its newest entry. */
	List<X> lastOfDialogs(String userId) {
		List<X> last = new ArrayList<>();
		for (int i = log.size() - 1; i >= 0; i--) {
			X x = log.get(i);
			String dialog = x.a("groupid", "");
			boolean mine = "chat".equals(x.a("grouptype")) ? dialog.matches("(.*-)?" + userId + "(-.*)?")
					: Data.members(data.group("lzpublicgroup".equals(x.a("grouptype")) ? "publicgroups" : "mixgroups", dialog)).contains(userId);
			if (mine && last.stream().noneMatch(l -> l.a("groupid").equals(dialog))) {
				last.add(x);
			}
		}
		return last;
	}

	/** A dialog's entries from the given time on (all when empty), newest first. */
	private List<X> entries(String dialog, String since) {
		List<X> list = new ArrayList<>();
		for (X x : log) {
			if (x.a("groupid", "").equals(dialog) && x.a("sendtime", "").compareTo(since) >= 0) {
				list.add(0, x);
			}
		}
		return list;
	}

	@Override
	void handle(Session s, X iq, String pt) {
		X r = reply(iq, "result");
		X item = iq.kid("item");
		if (is(pt, "lzchatlog_proce_chatlogsetting")) {
			r.add(data.root.kid("chatlogsetting").copyAs("item"));
		} else if ("savechatlog".equals(pt) && item != null) {
			add(item.copyAs("item", "latelycontent", "userid"));
			return;
		} else if (is(pt, "lzchatlog_proce_downloadchatlogbytime") && item != null) {
			List<X> list = entries(item.a("dialogid", ""), item.a("datetime", ""));
			if (list.isEmpty() || !"json".equals(iq.a("dataformat"))) {
				r.add(chatlog(list));
			} else {
				items(iq, r, list, 0);
			}
		} else if (is(pt, "lzchatlog_proce_downloadchatlog")) {
			String dialog = "1".equals(iq.a("downloadtype"))
					? Messages.dialogId(iq.a("userid", ""), iq.a("receiverid", "")) : iq.a("groupid", "");
			r.set("downloadtype", iq.a("downloadtype")).add(chatlog(entries(dialog, "")));
		} else if (is(pt, "lzchatlog_proce_deletechatlog")) {
			log.removeIf(x -> x.a("groupid", "").equals(iq.a("groupid")));
			r = echo(iq, "result");
		} else {
			return;
		}
		send(s, r);
	}

	private static X chatlog(List<X> list) {
		X wrapper = new X("item").set("tag", "chatlog");
		for (X x : list) {
			wrapper.add(x.copy());
		}
		return wrapper;
	}
}
