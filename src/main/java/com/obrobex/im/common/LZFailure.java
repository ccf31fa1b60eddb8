/*
 * Wraps a Smack SASL failure as a packet extension whose XML is held as a kxml2 Document, so
 * attributes on its root element can be read and set by name. parseExtension and parseFailure each
 * build a new Document on this instance, store its root, and return a clone of it. The attribute
 * accessors dereference root, so they throw NullPointerException until a parse has set it.
 */
package com.obrobex.im.common;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.util.L;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.sasl.SASLMechanism.Failure;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LZFailure extends Failure implements PacketExtension, Cloneable,
		PacketExtensionProvider {
	private Element root;
	private Document document;

	public LZFailure(String condition) {
		super(condition);
	}

	@Override
	public String getElementName() {
		return null;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	public Element getRoot() {
		return root;
	}

	public Document getDocument() {
		return document;
	}

	public void setAttribute(String name, String value) {
		getRoot().setAttribute(null, name, value);
	}

	public String getAttribute(String name) {
		return getRoot().getAttributeValue(null, name);
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		// Each parse replaces document and root on this instance. Parse errors are printed and
		// rethrown, so no copy is returned for a failed parse.
		document = new Document();
		L.d("---------", "执行此处");
		try {
			document.singleParse(parser);
			root = document.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		LZFailure lzs = this.clone();
		L.d("---------", "执行此处---" + lzs.toXML());
		return lzs;

	}

	/**
	 * Serialises the given failure with toXML and parses it fully; parse errors are only printed,
	 * so root may stay null while a clone is still returned.
	 */
	public LZFailure parseFailure(Failure failure) throws XmlPullParserException {
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(new StringReader(failure.toXML()));
		document = new Document();
		try {
			document.parse(parser);
			root = document.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.clone();
	}

	@Override
	public LZFailure clone() {
		// If cloning failed, this itself is returned, so caller and result would share all state.
		LZFailure lzs = null;
		try {

			lzs = (LZFailure) super.clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			lzs = this;
		}
		return lzs;
	}

}
