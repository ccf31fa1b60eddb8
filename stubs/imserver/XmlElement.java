/*
 * Stand-in for the company's IM server: a small XML element (name, attributes, children, text),
 * read from a pull parser and written back as XML. Stanzas, replies and the data file are all XmlElements.
 */
package imserver;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XmlElement {
	String name;
	String ns = "";
	String text = "";
	final LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
	final List<XmlElement> kids = new ArrayList<>();

	XmlElement(String name) {
		this.name = name;
	}

	String attr(String key) {
		return attrs.get(key);
	}

	String attr(String key, String def) {
		String v = attrs.get(key);
		return v == null ? def : v;
	}

	/** Sets an attribute (a null value removes it) and returns this element. */
	XmlElement set(String key, Object value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, value.toString());
		}
		return this;
	}

	XmlElement add(XmlElement kid) {
		kids.add(kid);
		return this;
	}

	XmlElement kid(String kidName) {
		for (XmlElement k : kids) {
			if (k.name.equals(kidName)) {
				return k;
			}
		}
		return null;
	}

	List<XmlElement> all(String kidName) {
		List<XmlElement> list = new ArrayList<>();
		for (XmlElement k : kids) {
			if (kidName == null || k.name.equals(kidName)) {
				list.add(k);
			}
		}
		return list;
	}

	XmlElement copy() {
		XmlElement c = new XmlElement(name);
		c.ns = ns;
		c.text = text;
		c.attrs.putAll(attrs);
		for (XmlElement k : kids) {
			c.kids.add(k.copy());
		}
		return c;
	}

	/** A copy of this element under another name, without the given attributes. */
	XmlElement copyAs(String newName, String... without) {
		XmlElement c = copy();
		c.name = newName;
		for (String w : without) {
			c.attrs.remove(w);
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
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		}
		if (kids.isEmpty() && text.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>').append(esc(text));
		for (XmlElement k : kids) {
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
	static XmlElement parse(XmlPullParser p) throws Exception {
		XmlElement x = new XmlElement(p.getName());
		x.ns = p.getNamespace() == null ? "" : p.getNamespace();
		for (int i = 0; i < p.getAttributeCount(); i++) {
			x.attrs.put(p.getAttributeName(i).trim(), p.getAttributeValue(i));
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

	static XmlElement parse(String xml) throws Exception {
		KXmlParser p = new KXmlParser();
		p.setInput(new StringReader(xml));
		p.nextTag();
		return parse(p);
	}
}
