package com.obrobex.im.activity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.ChatPeer;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.view.LZPullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session after a login: the app started again with the saved login, and the server ending it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivitySessionTest {
    @Rule
    public final ServerAndApp app = new ServerAndApp();

    @Test
    public void startingAgainOpensTheMainScreenAndLogsInBehindItAndALoginElsewhereEndsTheSession() throws Exception {
        ChatPeer chat = app.chatWithLisi();

        // the app's process ends (its screens close, its connection drops) and the app starts again
        ExitAppliation.getInstance().exit();
        app.host.step();
        AppHost.disconnect(ImService.imSmack.getXmppConnection());
        ImSmack.imSmack = null;
        AppHost again = new AppHost();
        assertTrue(again.launch() instanceof MainActivity);
        String connecting = again.top().getString(R.string.message_login_loading);
        assertTrue(again.describe(), again.runUntil(() -> ImService.imSmack.isAuthenticated()
                && !again.describe().contains(connecting), 20000));
        chat.send("hello again");
        ListView messages = ((LZPullToRefreshListView) again.current().findViewById(R.id.message_main_listview))
                .getRefreshableView();
        assertTrue(again.describe(), again.runUntil(() -> ChatPeer.positionOf(messages) > 0, 10000));

        // zhangsan logs in elsewhere: the server's loginout notice brings back the login screen with its dialog
        chat.connect("zhangsan");
        String loggedOut = again.top().getString(R.string.public_systemnotice_loginout);
        assertTrue(again.describe(), again.runUntil(() -> again.top() instanceof LoginActivity
                && again.describe().contains(loggedOut), 10000));
        Activity login = again.top();
        assertEquals("zhangsan", ((TextView) login.findViewById(R.id.et_uername)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.et_password)).getText().toString());
        assertFalse(ImService.imSmack.isAuthenticated());
    }
}
