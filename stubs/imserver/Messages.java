/*
 * Stand-in for the company's IM server: messages. Routes one-to-one, public group and discussion
 * group messages to their receivers as <message><lzmessage .../></message>, keeps them for users
 * who are offline (delivered when they ask for unread messages at login), answers the sender with
 * a receipt, and turns a sent file (lzfile/lzfolder "sendfile") into a file message for the
 * receivers with the file's path on the file server.
 */
package imserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Messages extends Area {
	private final Map<String, List<XmlElement>> offline = new HashMap<>();

	Messages(ImServer server) {
		super(server);
		server.register("lzfile", this);
		server.register("lzfolder", this);
	}

	static String dialogId(String a, String b) {
		return a.compareTo(b) > 0 ? a + "-" + b : b + "-" + a;
	}

	/** The other user of a one-to-one dialog id such as "U002-U001". */
	static String otherUser(String dialogId, String userId) {
		for (String part : dialogId.split("-")) {
			if (!part.equals(userId)) {
				return part;
			}
		}
		return userId;
	}

	/** Who receives a message to a dialog: the other user, or the other members of the group. */
	List<String> receivers(String groupType, String to, String senderId) {
		List<String> ids = new ArrayList<>();
		if ("lzpublicgroup".equals(groupType)) {
			ids.addAll(Data.members(data.group("publicgroups", to)));
		} else if ("groupchat".equals(groupType)) {
			ids.addAll(Data.members(data.group("mixgroups", to)));
		} else {
			XmlElement user = data.userByIdOrJid(to.contains("@") || !to.contains("-") ? to : otherUser(to, senderId));
			if (user != null) {
				ids.add(user.attr("userid"));
			}
		}
		ids.remove(senderId);
		return ids;
	}

	void route(Session s, XmlElement msg) {
		String lzType = msg.attr("lzmessagetype", "");
		if (lzType.equals("updatemsgstate")) {
			return;
		}
		XmlElement m = msg.copy().set("from", s.jid);
		if (m.attr("sendtime") == null) {
			m.set("sendtime", Data.now());
		}
		String groupType = lzType.equals("lzpublicgroup") ? lzType : "groupchat".equals(m.attr("type")) ? "groupchat" : "chat";
		List<String> receivers = receivers(groupType, m.attr("to", ""), s.userId());
		for (String r : receivers) {
			deliver(r, m);
		}
		XmlElement body = m.kid("body");
		if (body != null && m.attr("id") != null && !receivers.isEmpty()) {
			String dialog = groupType.equals("chat") ? dialogId(receivers.get(0), s.userId()) : m.attr("to");
			server.chatLog.add(new XmlElement("item").set("msgid", m.attr("id")).set("msgtype", "message").set("senderid", s.userId())
					.set("sendername", s.user.attr("username")).set("receiverid", groupType.equals("chat") ? receivers.get(0) : "")
					.set("groupid", dialog).set("grouptype", groupType).set("sendtime", m.attr("sendtime"))
					.set("content", body.text).set("linkurl", ""));
			XmlElement receipt = new XmlElement("lzmessage").set("type", "normal").set("lzmessagetype", "returnmsg").set("from", s.domain)
					.set("id", server.newId()).add(new XmlElement("item").set("msgid", m.attr("id")).set("result", "success"));
			s.send(wrap(receipt, s));
		}
	}

	/** Sends to the user's session, or keeps it until the user's next login. */
	void deliver(String userId, XmlElement m) {
		Session to = server.session(userId);
		if (to != null) {
			to.send(wrap(m, to));
		} else {
			offline.computeIfAbsent(userId, k -> new ArrayList<>()).add(m.copy().set("isoffline", "true"));
		}
	}

	void deliverOffline(Session s) {
		List<XmlElement> kept = offline.remove(s.userId());
		if (kept != null) {
			for (XmlElement m : kept) {
				s.send(wrap(m, s));
			}
		}
	}

	/** A message as the app's LZMessage extension reads it: the attributes and children in <lzmessage>. */
	static XmlElement wrap(XmlElement m, Session to) {
		String type = m.attr("type", "normal");
		return new XmlElement("message").set("to", to.jid).set("from", m.attr("from")).set("id", m.attr("id"))
				.set("type", type.matches("chat|groupchat|headline") ? type : "normal").add(m.copyAs("lzmessage"));
	}

	/** lzfile / lzfolder: "sendfile" after an upload, "downloadfile" after a download. */
	@Override
	void handle(Session s, XmlElement iq, String pt) {
		XmlElement item = iq.kid("item");
		if (!"sendfile".equals(pt) || item == null) {
			return;
		}
		boolean folder = "lzfolder".equals(iq.attr("lztype"));
		String path = server.files.find(item.attr("fileid", ""));
		XmlElement m = new XmlElement("message").set("type", "normal").set("lzmessagetype", iq.attr("lztype"))
				.set("expandtype", folder ? "downloadfolder" : "downloadfile").set("from", s.jid)
				.set("to", item.attr("groupid")).set("id", server.newId()).set("sendtime", Data.now())
				.add(item.copy().set("filepath", path));
		for (String r : receivers(item.attr("grouptype", "chat"), item.attr("groupid", ""), s.userId())) {
			deliver(r, m);
		}
	}
}
