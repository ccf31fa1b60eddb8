/*
 * Message packet whose XML comes from its own kdom Document rooted at a "message" element rather
 * than from Smack's fields. Callers build the tree with setAttribute, createElement and addChild,
 * and toXML serialises it. As an extension provider, parseExtension and parseMessage swap in a
 * freshly parsed Document and return a clone, and getLZMessageType reads the root's
 * "lzmessagetype" attribute.
 */
package com.obrobex.im.common;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.util.LZStringUtil;

import java.io.StringReader;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LZMessage extends Message implements Cloneable, PacketExtension, PacketExtensionProvider {

    /**
     * 输出Log时的TAG
     */
    private static final String TAG = "LZMessage";

    private Document document = new Document();
    private Element root = document.createElement(null, "message");

    public LZMessage() {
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

    public void addChild(Element element) {
        getRoot().addChild(2, element);
    }

    @Override
    public String toXML() {
        return document.toString();
    }

    @Override
    public LZMessage clone() {
        LZMessage lzMessage;
        try {
            lzMessage = (LZMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            lzMessage = this;
        }
        return lzMessage;
    }

    @Override
    public String getElementName() {
        return "lzmessage";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // A new Document is assigned rather than the old one cleared, so clones returned by
        // earlier parses keep their own trees; parse errors are printed and rethrown.
        document = new Document();
        try {
            document.singleParse(parser);
            root = document.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return this.clone();
    }

    public LZMessage parseMessage(Message smackMessage) throws XmlPullParserException {
        XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
        // The Smack message is serialised and parsed back as a whole document; errors are only
        // printed, and a clone is still returned.
        pullParser.setInput(new StringReader(smackMessage.toXML()));
        document = new Document();
        try {
            document.parse(pullParser);
            root = document.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.clone();
    }

    public String getLZMessageType() {
        String lzMessageType = root.getAttributeValue("lzmessagetype");
        return LZStringUtil.safe2String(lzMessageType);
    }

}
