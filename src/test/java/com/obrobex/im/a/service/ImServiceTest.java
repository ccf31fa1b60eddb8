package com.obrobex.im.a.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.ChatPeer;
import com.obrobex.im.NewProcessApplication;
import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.LoginActivity;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.view.LZPullToRefreshListView;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * ImService keeps the connection of the logged-in app against the IM server stand-in: its alarms (ping,
 * pong timeout, reconnect) are fired here instead of waiting for them, the network goes and comes back
 * through ImBroadcastReceiver, and the server logs the user out when the same user logs in elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class ImServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private ChatPeer chat;

    @After
    public void stop() throws Exception {
        chat.close();
    }

    @Test
    public void theAppConnectsAgainByItselfAfterTheServerRestartsThreePingsGoUnansweredOrTheNetworkReturns()
            throws Exception {
        chat = new ChatPeer();
        AppHost host = chat.host;
        String notConnected = app.getString(R.string.message_login_connectfail);

        // the server restarts: the next ping alarm finds the connection gone, the reconnect alarm logs in again
        chat.server.stop();
        assertTrue(host.runUntil(() -> !ImService.imSmack.isAuthenticated(), 5000));
        fire(R.string.action_ping_alarm);
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(notConnected), 2000));
        chat.server.start(chat.port);
        fire(R.string.action_auto_recontect);
        assertTrue(host.runUntil(() -> ImService.imSmack.isAuthenticated() && !host.describe().contains(notConnected), 10000));
        chat.connect("lisi");
        chat.send("back again");
        ListView messages = ((LZPullToRefreshListView) host.current().findViewById(R.id.message_main_listview))
                .getRefreshableView();
        assertTrue(host.describe(), host.runUntil(() -> ChatPeer.positionOf(messages) > 0, 10000));

        // pings go unanswered: the third pong timeout ends the connection and the app logs in again
        XMPPConnection connection = ImService.imSmack.getXmppConnection();
        chat.server.answerPings = false;
        for (int i = 0; i < 3; i++) {
            assertFalse(scheduled(R.string.action_auto_recontect));
            fire(R.string.action_ping_alarm);
            fire(R.string.action_pong_timeout_alarm);
        }
        assertTrue(host.runUntil(() -> host.describe().contains(notConnected), 2000));
        fire(R.string.action_auto_recontect);
        assertTrue(host.runUntil(() -> ImService.imSmack.isAuthenticated() && !host.describe().contains(notConnected), 10000));
        assertNotSame(connection, ImService.imSmack.getXmppConnection());

        // the network goes and comes back: shown as not connected until the next ping is answered
        network(false);
        assertTrue(host.describe().contains(notConnected));
        network(true);
        fire(R.string.action_ping_alarm);
        assertTrue(host.describe(), host.runUntil(() -> !host.describe().contains(notConnected), 5000));
    }

    @Test
    public void startingAgainOpensTheMainScreenAndLogsInBehindItAndALoginElsewhereEndsTheSession() throws Exception {
        chat = new ChatPeer();

        // the app's process ends and the app starts again
        ExitAppliation.getInstance().exit();
        chat.host.step();
        ImService.imSmack.getXmppConnection().disconnect();
        ImSmack.imSmack = null;
        AppHost again = new AppHost();
        assertTrue(again.launch() instanceof MainActivity);
        assertTrue(again.runUntil(() -> ImService.imSmack.isAuthenticated(), 10000));
        chat.send("hello again");
        ListView messages = ((LZPullToRefreshListView) again.current().findViewById(R.id.message_main_listview))
                .getRefreshableView();
        assertTrue(again.describe(), again.runUntil(() -> ChatPeer.positionOf(messages) > 0, 10000));

        // zhangsan logs in elsewhere: the server's loginout notice brings back the login screen with its dialog
        chat.connect("zhangsan");
        String loggedOut = app.getString(R.string.public_systemnotice_loginout);
        assertTrue(again.describe(), again.runUntil(() -> again.top() instanceof LoginActivity
                && again.describe().contains(loggedOut), 10000));
        Activity login = again.top();
        assertEquals("zhangsan", ((TextView) login.findViewById(R.id.et_uername)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.et_password)).getText().toString());
        assertFalse(ImService.imSmack.isAuthenticated());
    }

    private void network(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        chat.host.step();
    }

    private boolean scheduled(int action) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (app.getString(action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Fires the alarm set for the action (instead of waiting for its time), then lets the app run. */
    private void fire(int action) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (app.getString(action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarms).fireAlarm(alarm);
                chat.host.step();
                return;
            }
        }
        throw new AssertionError("no alarm for " + app.getString(action));
    }
}
