/*
 * Stand-in for the company's IM server: location check-ins. Stores each check-in with its time,
 * place, coordinates and remark, and answers a user's history, newest first, by 1-based index range.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class Location extends Area {
	private final List<XmlElement> checkIns = new ArrayList<>();

	Location(ImServer server) {
		super(server, "iq_lztype_locaton_check_in");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		if (is(pt, "locaton_check_in_save")) {
			XmlElement item = iq.kid("item");
			if (item != null) {
				XmlElement checkIn = item.copy().set("userid", s.userId());
				// kept as a date and time, as a database keeps it: the app sends "yyyy-MM-dd HH:mm"
				checkIns.add(checkIn.attr("time", "").length() == 16 ? checkIn.set("time", checkIn.attr("time") + ":00") : checkIn);
			}
			send(s, echo(iq, item == null ? "error" : "result"));
		} else if (is(pt, "locaton_check_in_get")) {
			List<XmlElement> mine = new ArrayList<>();
			for (XmlElement c : checkIns) {
				if (c.attr("userid").equals(s.userId())) {
					mine.add(0, c);
				}
			}
			// 1-based, inclusive
			int start = Math.max(1, Integer.parseInt(iq.attr("startindex", "1")));
			int end = Math.max(start - 1, Integer.parseInt(iq.attr("endindex", "0")));
			XmlElement r = reply(iq, "result").set("datacount", mine.size());
			for (XmlElement c : mine.subList(Math.min(start - 1, mine.size()), Math.min(end, mine.size()))) {
				r.add(c.copy());
			}
			send(s, r);
		}
	}
}
