/*
 * Stand-in for the company's IM server: chat history. Keeps every message it routed and every
 * chat log a client saved (savechatlog), and answers the history requests of a dialog, newest
 * first, all of it or from a given time on; deletes a dialog's history on request.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class ChatLog extends Area {
	private final List<XmlElement> log = new ArrayList<>();

	ChatLog(ImServer server) {
		super(server, "iq_lztype_lzchatlog");
	}

	void add(XmlElement item) {
		for (XmlElement x : log) {
			if (x.attr("msgid", "").equals(item.attr("msgid"))) {
				return;
			}
		}
		log.add(item);
	}

	/** The dialogs that the user took part in, each with its newest entry. */
	List<XmlElement> lastOfDialogs(String userId) {
		List<XmlElement> last = new ArrayList<>();
		for (int i = log.size() - 1; i >= 0; i--) {
			XmlElement x = log.get(i);
			String dialog = x.attr("groupid", "");
			boolean mine = "chat".equals(x.attr("grouptype")) ? dialog.matches("(.*-)?" + userId + "(-.*)?")
					: Data.members(data.group("lzpublicgroup".equals(x.attr("grouptype")) ? "publicgroups" : "mixgroups", dialog)).contains(userId);
			if (mine && last.stream().noneMatch(l -> l.attr("groupid").equals(dialog))) {
				last.add(x);
			}
		}
		return last;
	}

	/** A dialog's entries from the given time on (all when empty), newest first. */
	private List<XmlElement> entries(String dialog, String since) {
		List<XmlElement> list = new ArrayList<>();
		for (XmlElement x : log) {
			if (x.attr("groupid", "").equals(dialog) && x.attr("sendtime", "").compareTo(since) >= 0) {
				list.add(0, x);
			}
		}
		return list;
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		XmlElement r = reply(iq, "result");
		XmlElement item = iq.kid("item");
		if (is(pt, "lzchatlog_proce_chatlogsetting")) {
			r.add(data.root.kid("chatlogsetting").copyAs("item"));
		} else if ("savechatlog".equals(pt) && item != null) {
			add(item.copyAs("item", "latelycontent", "userid"));
			return;
		} else if (is(pt, "lzchatlog_proce_downloadchatlogbytime") && item != null) {
			List<XmlElement> list = entries(item.attr("dialogid", ""), item.attr("datetime", ""));
			if (list.isEmpty() || !"json".equals(iq.attr("dataformat"))) {
				r.add(chatlog(list));
			} else {
				items(iq, r, list, 0);
			}
		} else if (is(pt, "lzchatlog_proce_downloadchatlog")) {
			String dialog = "1".equals(iq.attr("downloadtype"))
					? Messages.dialogId(iq.attr("userid", ""), iq.attr("receiverid", "")) : iq.attr("groupid", "");
			r.set("downloadtype", iq.attr("downloadtype")).add(chatlog(entries(dialog, "")));
		} else if (is(pt, "lzchatlog_proce_deletechatlog")) {
			log.removeIf(x -> x.attr("groupid", "").equals(iq.attr("groupid")));
			r = echo(iq, "result");
		} else {
			return;
		}
		send(s, r);
	}

	private static XmlElement chatlog(List<XmlElement> list) {
		XmlElement wrapper = new XmlElement("item").set("tag", "chatlog");
		for (XmlElement x : list) {
			wrapper.add(x.copy());
		}
		return wrapper;
	}
}
