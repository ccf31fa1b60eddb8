/*
 * Stand-in for the IM maker's own kXML kdom (com.kxml2.kdom), which can't be had: hands on to
 * kxml2 2.3.0's org.kxml2.kdom and adds the members the app calls (singleParse, elements of this
 * package, toString giving the XML).
 */
package com.kxml2.kdom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Document extends org.kxml2.kdom.Document {

	@Override
	public Element createElement(String namespace, String name) {
		return Element.newElement(namespace, name);
	}

	@Override
	public Element getRootElement() {
		return (Element) super.getRootElement();
	}

	/**
	 * Reads only the element at the parser's START_TAG (with its children) as this document's root
	 * and leaves the parser on that element's END_TAG, so a stream parser (Smack's) can go on.
	 */
	public void singleParse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		addChild(ELEMENT, readElement(parser));
	}

	private Element readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		Element element = createElement(null, parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.setAttribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		while (true) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				element.addChild(ELEMENT, readElement(parser));
				break;
			case XmlPullParser.TEXT:
				element.addChild(TEXT, parser.getText());
				break;
			case XmlPullParser.END_TAG:
				return element;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("unexpected end of document in <" + element.getName() + ">");
			default:
				break;
			}
		}
	}

	/** The XML of this document's nodes, without an XML declaration. */
	@Override
	public String toString() {
		return toXml(this, false);
	}

	static String toXml(Node node, boolean asElement) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(out, "UTF-8");
			if (asElement) {
				node.write(serializer);
			} else {
				node.writeChildren(serializer);
			}
			serializer.flush();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
