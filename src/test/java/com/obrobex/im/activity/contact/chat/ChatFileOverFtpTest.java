package com.obrobex.im.activity.contact.chat;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The same with the login data naming FTP for files. */
@RunWith(RobolectricTestRunner.class)
public class ChatFileOverFtpTest extends ChatFileTest {
    @Override
    protected String fileProtocol() {
        return "ftp";
    }
}
