package com.obrobex.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.activity.contact.ContactActivity;
import com.obrobex.im.activity.message.MessageActivity;
import com.obrobex.im.activity.oa.OAActivity;
import com.obrobex.im.activity.setting.SetActivity;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserDB;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login job through the real screens against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final ServerAndApp app = new ServerAndApp();
    private AppHost host;
    private Activity login;

    @Before
    public void launch() {
        // The rule's before() has already created the host, because a JUnit rule's statement wraps
        // the @Before methods.
        host = app.host;
        // The first screen launched is kept, so that later checks can compare host.top() with it
        // by identity.
        login = host.launch();
        host.step();
    }

    @Test
    public void rightPasswordOpensTheMainScreenWithItsTabsAndStoresTheOrganisation() {
        logIn("zhangsan", "123456", "127.0.0.1:" + app.port);

        Activity main = host.top();
        assertTrue(main instanceof MainActivity);
        int[] tabs = { R.id.main_tab_contact, R.id.main_tab_oa, R.id.main_tab_setting, R.id.main_tab_message };
        Class<?>[] screens = { ContactActivity.class, OAActivity.class, SetActivity.class, MessageActivity.class };
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The condition never holds, so this just runs the app for 300 ms.
            host.runUntil(() -> false, 300); // the tab loads and shows its lists
            // The screen is read with current() and is paired by index with the tab that was
            // clicked.
            assertSame(screens[i], host.current().getClass());
        }
        String userId = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
        // The current user's id comes from the preferences helper, and the organisation name comes
        // from the UserDB row saved at login.
        assertEquals("研发部", new UserDB(main).getUserModel(userId).getOrgName());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() {
        logIn("zhangsan", "wrong", "127.0.0.1:" + app.port);

        // The same login instance is still on top, so no screen opened.
        assertSame(login, host.top());
        assertEquals(login.getString(R.string.login_check_error), shownMessage());
    }

    @Test
    public void emptyLoginNameOrServerShowsItsDialogAndSendsNothing() throws Exception {
        // A listener on a free port acts as the server. If the app connected despite the empty
        // name, accept() would return within 500 ms; the SocketTimeoutException means the test
        // passes.
        try (ServerSocket listener = new ServerSocket(0)) {
            logIn("", "123456", "127.0.0.1:" + listener.getLocalPort());
            assertEquals(login.getString(R.string.username_is_not_null), shownMessage());
            listener.setSoTimeout(500);
            try {
                listener.accept();
                throw new AssertionError("the app connected to the server");
            } catch (SocketTimeoutException expected) {
            }
        }
        // Closing the first dialog keeps shownMessage from finding its message again during the
        // second attempt.
        AppHost.dialogs().get(0).findViewById(R.id.ok).performClick();
        logIn("zhangsan", "123456", "");
        assertEquals(login.getString(R.string.xmppserver_is_not_null), shownMessage());
    }

    private void logIn(String name, String password, String address) {
        ((TextView) login.findViewById(R.id.et_uername)).setText(name);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        ((TextView) login.findViewById(R.id.et_server)).setText(address);
        login.findViewById(R.id.login).performClick();
        // The login's progress dialog has no message view, so it does not end the wait. A timeout
        // ends quietly and leaves the failure to the assertions that follow.
        host.runUntil(() -> host.top() != login || shownMessage() != null, 30000);
    }

    /** The message of the dialog on the screen, or null while only the login's progress shows. */
    private static String shownMessage() {
        // The first dialog that has a message view wins.
        for (Dialog dialog : AppHost.dialogs()) {
            if (dialog.findViewById(R.id.message) != null) {
                return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
            }
        }
        return null;
    }
}
