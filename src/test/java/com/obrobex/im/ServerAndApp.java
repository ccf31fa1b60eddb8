package com.obrobex.im;

import android.app.Dialog;

import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.message.MessageActivity;

import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/**
 * A test rule: before each test the IM server stand-in starts on a free port and the app's services
 * are created (AppHost); after it the app logs out, and the other users' sockets and the server close.
 * (NewProcessApplication drops what Robolectric keeps from an earlier test of the class.)
 */
public class ServerAndApp extends ExternalResource {
    private final Callable<ImServer> newServer;
    private final List<ChatPeer> peers = new ArrayList<>();
    public ImServer server;
    public int port;
    public AppHost host;

    /** With the server's own data. */
    public ServerAndApp() {
        this(ImServer::new);
    }

    public ServerAndApp(Callable<ImServer> newServer) {
        this.newServer = newServer;
    }

    @Override
    protected void before() throws Throwable {
        server = newServer.call();
        port = server.start(0);
        host = new AppHost();
    }

    /** Logs the app out, so that no thread of it outlives the test, then closes the sockets and stops the server. */
    @Override
    protected void after() {
        if (ImService.imSmack != null) {
            ImService.imSmack.logout(false);
        }
        for (ChatPeer peer : peers) {
            peer.close();
        }
        server.stop();
    }

    /** Logs the user in through the login screen (password 123456); fails the test when the main screen does not come. */
    public void logIn(String loginName) {
        if (!host.logIn(loginName, "123456", "127.0.0.1:" + port)) {
            throw new AssertionError("not logged in:\n" + host.describe());
        }
    }

    /** Runs the app a while. */
    public void settle(long millis) {
        host.runUntil(() -> false, millis);
    }

    /** Runs the app a second, then closes the dialogs that the login brought (the offer of a new version). */
    public void dismissOffers() {
        settle(1000);
        for (Dialog d : AppHost.dialogs()) {
            d.dismiss();
        }
    }

    /** Another user of the server, logged in on a plain socket; closed after the test. */
    public ChatPeer peer(String loginName) throws Exception {
        ChatPeer peer = new ChatPeer(server, loginName);
        peers.add(peer);
        return peer;
    }

    /** For chat tests: zhangsan logged in through the login screen, on the messages tab, and lisi on a plain socket. */
    public ChatPeer chatWithLisi() throws Exception {
        logIn("zhangsan");
        if (!host.runUntil(() -> host.current() instanceof MessageActivity, 5000)) {
            throw new IllegalStateException(host.describe());
        }
        dismissOffers();
        return peer("lisi");
    }
}
