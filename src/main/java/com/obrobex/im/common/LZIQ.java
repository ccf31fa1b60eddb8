/*
 * Represents an IQ stanza whose content lives in a kxml2 Document with an "iq" root, built through
 * attribute and child helpers and written out by toXML. As an IQProvider, parseIQ reads the
 * incoming stanza into a new Document and returns a shallow clone that shares it.
 */
package com.obrobex.im.common;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LZIQ extends IQ implements IQProvider, Cloneable {
	// ------------------------------------------
	// XML 定义
	private static final String TAG = "LZIQ";
	private Document document = new Document();
	/**
	 * The root is created here but attached to the document only in the constructor.
	 */
	private Element root = document.createElement(null, "iq");
	private XmlPullParser m_parser;

	public Element getRoot() {
		return root;
	}

	//xml对象（全局）
	public Document getDocument() {
		return document;
	}

	public XmlPullParser getXmlPullParser() {
		return m_parser;
	}

	public void setAttribute(String name, String value) {
		getRoot().setAttribute(null, name, value);
	}

	public String getAttribute(String name) {
		return getRoot().getAttributeValue(null, name);
	}

	public Element createElement(String tag) {
		return getRoot().createElement(null, tag);
	}

	public void addChild(Element element) {
		getRoot().addChild(Element.ELEMENT, element);
	}

	public String getLztype() {
		return root.getAttributeValue(null, "lztype");
	}

	public void setLztype(String lztype) {
		root.setAttribute(null, "lztype", lztype);
	}

	public String getProcesstype() {
		return root
				.getAttributeValue(null, "processtype");
	}

	public void setProcesstype(String processtype) {
		root.setAttribute(null, "processtype", processtype);
	}

	// ------------------------------------------
	// Smack 定义
	public LZIQ() {
		super();
		// Attaching root makes toXML print it along with every attribute and child added later.
		document.addChild(Element.ELEMENT, root);
	}

	public String toXML() {
		return document.toString();
	}

	public String getChildElementXML() {
		return "<iq xmlns=\"jabber:client:iq\"/>";
	}

	public IQ parseIQ(XmlPullParser m_parser) throws Exception {
		this.m_parser = m_parser;
		// A new Document per parse leaves clones returned by earlier parses with their own trees.
		document = new Document();
		// On a parse failure the error is printed and rethrown, so no clone is returned.
		try {
			document.singleParse(m_parser);
			root = document.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		// Object.clone is shallow, so the result shares this instance's document, root and parser
		// references.
		return clone();
	}
	
	@Override
	public LZIQ clone() {
		LZIQ m_lziq=null;
		try {
			m_lziq=(LZIQ) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// If cloning fails, the provider instance itself is returned.
			m_lziq=this;
		}
		return  m_lziq;
	}

}
