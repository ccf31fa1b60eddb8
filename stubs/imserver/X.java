/*
 * Stand-in for the company's IM server: a small XML element (name, attributes, children, text),
 * read from a pull parser and written back as XML. Stanzas, replies and the data file are all X.
 */
package imserver;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class X {
	String name;
	String ns = "";
	String text = "";
	final LinkedHashMap<String, String> at = new LinkedHashMap<>();
	final List<X> kids = new ArrayList<>();

	X(String name) {
		this.name = name;
	}

	String a(String key) {
		return at.get(key);
	}

	String a(String key, String def) {
		String v = at.get(key);
		return v == null ? def : v;
	}

	/** Sets an attribute (a null value removes it) and returns this element. */
	X set(String key, Object value) {
		if (value == null) {
			at.remove(key);
		} else {
			at.put(key, value.toString());
		}
		return this;
	}

	X add(X kid) {
		kids.add(kid);
		return this;
	}

	X kid(String kidName) {
		for (X k : kids) {
			if (k.name.equals(kidName)) {
				return k;
			}
		}
		return null;
	}

	List<X> all(String kidName) {
		List<X> list = new ArrayList<>();
		for (X k : kids) {
			if (kidName == null || k.name.equals(kidName)) {
				list.add(k);
			}
		}
		return list;
	}

	X copy() {
		X c = new X(name);
		c.ns = ns;
		c.text = text;
		c.at.putAll(at);
		for (X k : kids) {
			c.kids.add(k.copy());
		}
		return c;
	}

	/** A copy of this element under another name, without the given attributes. */
	X copyAs(String newName, String... without) {
		X c = copy();
		c.name = newName;
		for (String w : without) {
			c.at.remove(w);
		}
		return c;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(name);
		for (Map.Entry<String, String> e : at.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		}
		if (kids.isEmpty() && text.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>').append(esc(text));
		for (X k : kids) {
			k.write(sb);
		}
		sb.append("</").append(name).append('>');
	}

	static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\n': sb.append("&#10;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reads the element the parser stands on (a START_TAG) up to its END_TAG. */
	static X parse(XmlPullParser p) throws Exception {
		X x = new X(p.getName());
		x.ns = p.getNamespace() == null ? "" : p.getNamespace();
		for (int i = 0; i < p.getAttributeCount(); i++) {
			x.at.put(p.getAttributeName(i).trim(), p.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		while (true) {
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG) {
				x.kids.add(parse(p));
			} else if (ev == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		x.text = x.kids.isEmpty() ? text.toString() : text.toString().trim();
		return x;
	}

	static X parse(String xml) throws Exception {
		KXmlParser p = new KXmlParser();
		p.setInput(new StringReader(xml));
		p.nextTag();
		return parse(p);
	}
}
