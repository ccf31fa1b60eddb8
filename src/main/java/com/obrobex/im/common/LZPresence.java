/*
 * Presence packet built the same way: a kdom Document rooted at a "presence" element is edited
 * through setAttribute, createElement and addChild, and toXML writes it out. As an extension
 * provider, parseExtension reads one element from the parser into a new Document, logs the result
 * and returns a clone of this object. parsePresence instead reparses a Smack Presence from its
 * XML.
 */
package com.obrobex.im.common;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.util.L;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LZPresence extends Presence implements Cloneable, PacketExtension, PacketExtensionProvider {

    /**
     * 输出Log时的TAG
     */
    private static final String TAG = "LZPresence";

    private Document document = new Document();
    private Element root = document.createElement(null, "presence");

    public LZPresence(Type type) {
        // The type goes to Presence, but toXML writes only the Document, so the type shows in
        // output only if it is also set in the tree.
        super(type);
        // 2 为元素节点类型
        document.addChild(2, root);
    }

    public Document getDocument() {
        return document;
    }

    public Element getRoot() {
        return root;
    }

    public void setAttribute(String key, String value) {
        getRoot().setAttribute(null, key, value);
    }

    public String getAttribute(String key) {
        return getRoot().getAttributeValue(null, key);
    }

    public Element createElement(String name) {
        return getRoot().createElement(null, name);
    }

    @Override
    public String getElementName() {
        return "lzpresence";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    public void addChild(Element element) {
        getRoot().addChild(2, element);
    }

    @Override
    public String toXML() {
        return document.toString();
    }

    @Override
    public LZPresence clone() {
        LZPresence lzPresence;
        try {
            lzPresence = (LZPresence) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            lzPresence = this;
        }
        return lzPresence;
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // Replaced rather than cleared, so clones from earlier parses keep their trees; errors are
        // logged, printed and rethrown.
        document = new Document();
        try {
            document.singleParse(parser);
            root = document.getRootElement();
        } catch (Exception e) {
            L.d(TAG, "解析presence出错");
            e.printStackTrace();
            throw e;
        }
        LZPresence theMessage = this.clone();
        L.d(TAG, "presence解析完毕");
        L.d(TAG, "值为：" + theMessage.toXML());
        return theMessage;
    }

    public LZPresence parsePresence(Presence smackPresence) throws XmlPullParserException {
        XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
        // Whole-document parse of the serialised presence; failures are only printed, and a clone
        // is still returned.
        pullParser.setInput(new StringReader(smackPresence.toXML()));
        document = new Document();
        try {
            document.parse(pullParser);
            root = document.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.clone();
    }

}
