/*
 * Stand-in for the IM maker's own kXML kdom element (com.kxml2.kdom.Element): kxml2 2.3.0's
 * org.kxml2.kdom.Element with the short forms the app calls (attributes without namespace,
 * getText, setText) and toString giving the XML.
 */
package com.kxml2.kdom;

public class Element extends org.kxml2.kdom.Element {

	@Override
	public Element createElement(String namespace, String name) {
		return newElement(namespace, name);
	}

	static Element newElement(String namespace, String name) {
		Element element = new Element();
		element.setNamespace(namespace == null ? "" : namespace);
		element.setName(name);
		return element;
	}

	@Override
	public Element getElement(int index) {
		return (Element) super.getElement(index);
	}

	public String getAttributeValue(String name) {
		return getAttributeValue(null, name);
	}

	public void setAttribute(String name, String value) {
		setAttribute(null, name, value);
	}

	/** A null value leaves the element without that attribute. */
	@Override
	public void setAttribute(String namespace, String name, String value) {
		if (value == null) {
			for (int i = getAttributeCount() - 1; i >= 0; i--) {
				if (name.equals(getAttributeName(i))
						&& (namespace == null ? "" : namespace).equals(getAttributeNamespace(i))) {
					attributes.removeElementAt(i);
				}
			}
			return;
		}
		super.setAttribute(namespace, name, value);
	}

	/** The text of this element's text children. */
	public String getText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < getChildCount(); i++) {
			if (isText(i)) {
				text.append(getText(i));
			}
		}
		return text.toString();
	}

	/** Replaces the children of this element with the text. */
	public void setText(String text) {
		while (getChildCount() > 0) {
			removeChild(0);
		}
		addChild(TEXT, text);
	}

	@Override
	public String toString() {
		return Document.toXml(this, true);
	}
}
