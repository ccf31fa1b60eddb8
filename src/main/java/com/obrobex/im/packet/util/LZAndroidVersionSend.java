/*
 * Builds and sends a version-check IQ over an XMPP connection. The caller passes a string resource
 * id as the process type. The request goes from the connection's user to the stored server host,
 * with a language taken from a stored setting.
 */
package com.obrobex.im.packet.util;

import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import org.jivesoftware.smack.XMPPConnection;

public class LZAndroidVersionSend extends LZBasePacket {

    private String lztype;
    private String from;
    private String to;
    private static final String TAG = "LZAndroidVersionSend";

    public void sendLZIQToXmppServer(XMPPConnection connection, int processtype) {
        lztype = getApplicationContext().getString(
                R.string.iq_lztype_androidversion);
        from = connection.getUser();
        to = getSpUtil().getXmppServerHost();

        // Only the get-version resource id is handled; any other id sends nothing, though the
        // fields are still set.
        switch (processtype) {
            case R.string.iq_lztype_androidversion_proce_getversion:
                sendLZIQForGetVersion(connection, processtype);
                break;

        }
    }

    private void sendLZIQForGetVersion(XMPPConnection connection, int processtype) {
        LZIQ lziq = new LZIQ();
        lziq.setAttribute("type", "get");
        lziq.setAttribute("from", from);
        lziq.setAttribute("to", to);
        lziq.setAttribute("lztype", lztype);
        lziq.setAttribute("processtype", getApplicationContext().getString(processtype));
        int lzlanguage = getSpUtil().getLZIMLanguage();
        // A stored language of 1 selects en-us; any other value selects zh-cn.
        lziq.setAttribute("language", lzlanguage == 1 ? "en-us" : "zh-cn");
        try {
            // Send failures are caught and only logged, so the caller gets no error.
            connection.sendPacket(lziq);
        } catch (Exception e) {
            L.d(TAG, "sendLZIQForGetVersion：android获取客户端的版本号");
        }
    }

}
