/*
 * Stand-in for the company's IM server: its data model. The data file (data.xml) gives users,
 * organisation, groups, tasks, menus and settings; the protocol's type names are read from the
 * app's own string resources (res/values/*.xml), so both sides use the same values.
 */
package imserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class Data {
	final XmlElement root;
	private final Map<String, String> strings = new HashMap<>();

	Data(File dataFile, File resValues) throws Exception {
		root = XmlElement.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		File[] files = resValues.listFiles((d, n) -> n.endsWith(".xml"));
		if (files != null) {
			for (File f : files) {
				try {
					for (XmlElement s : XmlElement.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).all("string")) {
						strings.put(s.attr("name"), s.text);
					}
				} catch (Exception e) {
					System.err.println("IM server stand-in: skipped " + f + ": " + e);
				}
			}
		}
	}

	/** A string resource of the app by name, e.g. str("iq_lztype_ping"); null when missing. */
	String str(String name) {
		return strings.get(name);
	}

	/** The elements of one section of the data file, e.g. list("users"). */
	List<XmlElement> list(String section) {
		XmlElement s = root.kid(section);
		if (s == null) {
			s = new XmlElement(section);
			root.add(s);
		}
		return s.kids;
	}

	XmlElement user(String userId) {
		for (XmlElement u : list("users")) {
			if (u.attr("userid").equals(userId)) {
				return u;
			}
		}
		return null;
	}

	XmlElement userByLogin(String login) {
		for (XmlElement u : list("users")) {
			if (u.attr("loginname").equalsIgnoreCase(login)) {
				return u;
			}
		}
		return null;
	}

	/** A user named by id or by JID (loginname@domain/resource). */
	XmlElement userByIdOrJid(String s) {
		if (s == null) {
			return null;
		}
		return s.indexOf('@') > 0 ? userByLogin(s.substring(0, s.indexOf('@'))) : user(s);
	}

	/** A group of a section (publicgroups, mixgroups) by id. */
	XmlElement group(String section, String groupId) {
		for (XmlElement g : list(section)) {
			if (g.attr("groupid").equals(groupId)) {
				return g;
			}
		}
		return null;
	}

	static List<String> members(XmlElement group) {
		List<String> ids = new ArrayList<>();
		if (group != null) {
			for (XmlElement u : group.all("user")) {
				ids.add(u.attr("userid"));
			}
		}
		return ids;
	}

	static XmlElement member(XmlElement group, String userId) {
		for (XmlElement u : group.all("user")) {
			if (u.attr("userid").equals(userId)) {
				return u;
			}
		}
		return null;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** GZip, then Base64: what the app's GZipBase64Util.decryptGZIP reads. */
	static String gzip64(String s) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
				gz.write(s.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A JSON array of the items' attributes. With users 1 or 2 each item also gets a "users" array
	 * of its "user" children: objects of their attributes (1) or their user ids alone (2).
	 */
	static String json(List<XmlElement> items, int users) {
		StringBuilder sb = new StringBuilder("[");
		for (XmlElement item : items) {
			sb.append(sb.length() > 1 ? "," : "");
			object(sb, item, users);
		}
		return sb.append(']').toString();
	}

	private static void object(StringBuilder sb, XmlElement item, int users) {
		sb.append('{');
		for (Map.Entry<String, String> e : item.attrs.entrySet()) {
			sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ",");
			sb.append(jsonString(e.getKey())).append(':').append(jsonString(e.getValue()));
		}
		if (users > 0) {
			sb.append(item.attrs.isEmpty() ? "" : ",").append("\"users\":[");
			List<XmlElement> list = item.all("user");
			for (int i = 0; i < list.size(); i++) {
				sb.append(i > 0 ? "," : "");
				if (users == 2) {
					sb.append(jsonString(list.get(i).attr("userid")));
				} else {
					object(sb, list.get(i), 0);
				}
			}
			sb.append(']');
		}
		sb.append('}');
	}

	private static String jsonString(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
