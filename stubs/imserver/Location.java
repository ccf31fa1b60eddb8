/*
 * Stand-in for the company's IM server: location check-ins. Stores each check-in with its time,
 * place, coordinates and remark, and answers a user's history, newest first, by 1-based index range.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;

final class Location extends Area {
	private final List<X> checkIns = new ArrayList<>();

	Location(ImServer server) {
		super(server, "iq_lztype_locaton_check_in");
	}

	@Override
	void handle(Session s, X iq, String pt) {
		if (is(pt, "locaton_check_in_save")) {
			X item = iq.kid("item");
			if (item != null) {
				X checkIn = item.copy().set("userid", s.userId());
				// kept as a date and time, as a database keeps it: the app sends "yyyy-MM-dd HH:mm"
				checkIns.add(checkIn.a("time", "").length() == 16 ? checkIn.set("time", checkIn.a("time") + ":00") : checkIn);
			}
			send(s, echo(iq, item == null ? "error" : "result"));
		} else if (is(pt, "locaton_check_in_get")) {
			List<X> mine = new ArrayList<>();
			for (X c : checkIns) {
				if (c.a("userid").equals(s.userId())) {
					mine.add(0, c);
				}
			}
			// 1-based, inclusive
			int start = Math.max(1, Integer.parseInt(iq.a("startindex", "1")));
			int end = Math.max(start - 1, Integer.parseInt(iq.a("endindex", "0")));
			X r = reply(iq, "result").set("datacount", mine.size());
			for (X c : mine.subList(Math.min(start - 1, mine.size()), Math.min(end, mine.size()))) {
				r.add(c.copy());
			}
			send(s, r);
		}
	}
}
