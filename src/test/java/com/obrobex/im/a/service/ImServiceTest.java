package com.obrobex.im.a.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.obrobex.im.AppHost;
import com.obrobex.im.ChatPeer;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.view.LZPullToRefreshListView;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * ImService keeps the connection of the logged-in app against the IM server stand-in: its alarms (ping,
 * pong timeout, reconnect) are fired here instead of waiting for them, and the network goes and comes
 * back through ImBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ImServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    @Rule
    public final ServerAndApp im = new ServerAndApp();

    @Test
    public void theAppConnectsAgainByItselfAfterTheServerRestartsThreePingsGoUnansweredOrTheNetworkReturns()
            throws Exception {
        ChatPeer chat = im.chatWithLisi();
        AppHost host = im.host;
        String notConnected = app.getString(R.string.message_login_connectfail);

        // the server restarts: the next ping alarm finds the connection gone, the reconnect alarm logs in again
        im.server.stop();
        assertTrue(host.runUntil(() -> !ImService.imSmack.isAuthenticated(), 5000));
        fire(R.string.action_ping_alarm);
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(notConnected), 2000));
        im.server.start(im.port);
        fire(R.string.action_auto_recontect);
        assertTrue(host.runUntil(() -> ImService.imSmack.isAuthenticated() && !host.describe().contains(notConnected), 10000));
        chat.connect("lisi");
        chat.send("back again");
        ListView messages = ((LZPullToRefreshListView) host.current().findViewById(R.id.message_main_listview))
                .getRefreshableView();
        assertTrue(host.describe(), host.runUntil(() -> ChatPeer.positionOf(messages) > 0, 10000));

        // pings go unanswered: the third pong timeout ends the connection and the app logs in again
        XMPPConnection connection = ImService.imSmack.getXmppConnection();
        im.server.answerPings = false;
        for (int i = 0; i < 3; i++) {
            assertNull(alarm(R.string.action_auto_recontect));
            fire(R.string.action_ping_alarm);
            fire(R.string.action_pong_timeout_alarm);
        }
        assertTrue(host.runUntil(() -> host.describe().contains(notConnected), 2000));
        fire(R.string.action_auto_recontect);
        assertTrue(host.runUntil(() -> ImService.imSmack.isAuthenticated() && !host.describe().contains(notConnected), 10000));
        assertNotSame(connection, ImService.imSmack.getXmppConnection());

        // the network goes and comes back: shown as not connected until the next ping is answered
        im.server.answerPings = true; // the server answers pings again
        im.settle(1000); // the task lists that the new login asked for come in and redraw the header first
        network(false);
        assertTrue(host.describe().contains(notConnected));
        network(true);
        fire(R.string.action_ping_alarm);
        assertTrue(host.describe(), host.runUntil(() -> !host.describe().contains(notConnected), 5000));

        // the connection is lost while the network is away: the network's return logs in again
        network(false);
        im.server.stop();
        assertTrue(host.runUntil(() -> !ImService.imSmack.isAuthenticated(), 5000));
        im.server.start(im.port);
        network(true);
        assertTrue(host.runUntil(() -> ImService.imSmack.isAuthenticated() && !host.describe().contains(notConnected), 10000));
    }

    private void network(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        im.host.step();
    }

    /** The alarm set for the action, or null. */
    private ScheduledAlarm alarm(int action) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (app.getString(action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm set for the action (instead of waiting for its time), then lets the app run. */
    private void fire(int action) {
        ScheduledAlarm alarm = alarm(action);
        assertNotNull("no alarm for " + app.getString(action), alarm);
        shadowOf(alarms).fireAlarm(alarm);
        im.host.step();
    }
}
