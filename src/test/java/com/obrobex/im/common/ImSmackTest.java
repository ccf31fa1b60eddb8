/*
 * Runs ImSmack.login on a background thread while this thread plays the server side over a
 * loopback socket: stream features offering PLAIN, the SASL exchange, resource binding and the
 * session. Peer keeps everything the client writes and matches the expected stanzas in order,
 * answering each one, so the script must follow the client's order of requests. After login, the
 * answers to the update-info and login-data requests must put the login id into the preferences
 * and the users into UserDB. A pushed chat message must then land in the chat log table.
 */
package com.obrobex.im.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrobex.im.a.service.ImService;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ImSmack against a scripted XMPP peer on a socket of this machine: the login with its
 * parameters, an LZIQ out as its Send class built it, and lziq / lzmessage stanzas (one with a
 * GZip+Base64 payload) in through Smack into the SQLite tables.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSmackTest {

    /**
     * The stream header the peer opens with. It is sent twice: before SASL and on the stream the
     * client restarts after it.
     */
    private static final String STREAM = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='127.0.0.1' version='1.0'>";
    /**
     * Addresses the peer's stanzas to the JID bound below.
     */
    private static final String TO = " to='u1@127.0.0.1/android'";

    @Test
    public void lzStanzasTravelThroughSmackIntoTheDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port on the loopback address, with a backlog of one; that port goes
        // into the preferences so ImSmack connects here.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
        spUtil.setXmppServerHost("127.0.0.1");
        spUtil.setXmppServerPort(server.getLocalPort());
        final ImSmack imSmack = ImSmack.getInstance();
        imSmack.mService = Robolectric.setupService(ImService.class);
        final List<String> statuses = new CopyOnWriteArrayList<String>();
        // Keeps the reason text of each connection status; the sync success text is awaited later.
        imSmack.imConnectionStatusCallback = (state, reason) -> statuses.add(reason);

        // login blocks until the server side answers, so it runs on its own thread while this one
        // plays the peer; the FutureTask returns its result with a timeout.
        FutureTask<String> login = new FutureTask<String>(new Callable<String>() {
            public String call() throws Exception {
                return imSmack.login("u1", "secret", true);
            }
        });
        new Thread(login).start();
        // accept waits until the login thread connects.
        Peer peer = new Peer(server.accept());
        peer.await("<stream:stream");
        peer.send("<?xml version='1.0'?>" + STREAM + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                + "<mechanism>PLAIN</mechanism></mechanisms></stream:features>");
        // Group 1 holds the auth attributes, group 2 the Base64 payload.
        Matcher auth = peer.await("<auth ([^>]*)>([^<]*)</auth>");
        assertTrue(auth.group(1), auth.group(1).contains("ip=\"127.0.0.1\" resource=\"android\""));
        // A PLAIN payload is authorization id, NUL, user, NUL, password: here u1, u1 and secret.
        assertEquals("u1\0u1\0secret", new String(Base64.getDecoder().decode(auth.group(2)), "UTF-8"));
        peer.send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        peer.await("<stream:stream");
        peer.send(STREAM + "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
        // Answers the bind request with the id taken from the client's iq; the pattern expects id
        // as the first attribute, in double quotes.
        peer.send("<iq type='result' id='" + peer.await("<iq id=\"([^\"]+)\"[^>]*><bind").group(1) + "'>"
                + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>u1@127.0.0.1/android</jid></bind></iq>");
        peer.send("<iq type='result' id='" + peer.await("<iq id=\"([^\"]+)\"[^>]*><session").group(1) + "'/>");
        // login sends this update-info request before it returns, so its result is read only after
        // the peer has seen the request.
        peer.await("<iq [^>]*lztype=.lzupdateinfo.[^>]*/>");
        assertEquals("login success", login.get(20, TimeUnit.SECONDS));

        // the answer names the user, creates the user's tables and starts the login data requests
        final List<String> sent = new CopyOnWriteArrayList<String>();
        // Registered before the answer below, so the stanzas sent in reaction to it are recorded
        // as XML.
        imSmack.getXmppConnection().addPacketSendingListener(packet -> sent.add(packet.toXML()), null);
        peer.send("<iq type='result'" + TO + "><lziq lztype='lzupdateinfo' processtype='updatecomplate'>"
                + "<user userid='U1' loginname='u1' username='User One' loginid='T1'/></lziq></iq>");
        Matcher orgRequest = peer.await("<iq [^>]*lztype=.lzlogingdata. processtype=.org.[^>]*/>");
        // The org request seen on the wire must equal a recorded stanza's XML, tying what Send
        // built to what was written.
        waitFor(() -> sent.contains(orgRequest.group()));
        // The loginid attribute of the answer becomes the stored login id.
        assertEquals("T1", spUtil.getLoginId());

        String users = "[{\"userid\":\"U1\",\"loginname\":\"u1\",\"username\":\"User One\",\"firstchar\":\"U\"},"
                + "{\"userid\":\"U2\",\"loginname\":\"u2\",\"username\":\"User Two\",\"firstchar\":\"U\"}]";
        // Each data kind is answered as finished. Org, user-org map and group come empty; the user
        // list comes with two entries, GZip-compressed and Base64-encoded as datalist.
        peer.send(loginData("org", "digest='o1' infoend='true' datacount='0'"));
        peer.send(loginData("userorgmap", "digest='m1' infoend='true' datacount='0'"));
        peer.send(loginData("group", "digest='g1' infoend='true' datacount='0'"));
        peer.send(loginData("user", "digest='u1' dataformat='json' compress='gzip' infoend='true' datacount='2' datalist='"
                + gzipBase64(users) + "'"));
        waitFor(() -> statuses.contains("sync lgoin success"));
        UserModel userTwo = new UserDB(context).getUserModel("U2");
        assertNotNull(userTwo);
        assertEquals("User Two", userTwo.getUserName());

        // A chat message whose inner element carries its own id, sender, receiver and send time;
        // the body keeps the face index form.
        peer.send("<message type='chat' id='m1' from='u2@127.0.0.1/android'" + TO + ">"
                + "<lzmessage type='chat' id='m1' from='U2' to='U1' sendtime='2024-05-06 07:08:09'>"
                + "<body>hello [/1]</body></lzmessage></message>");
        // Polls until a row with id m1 exists, then checks its text and sender.
        waitFor(() -> new ChatLogDB(context).checkChatLogIsExists("m1"));
        ChatLogModel chatLog = new ChatLogDB(context).getChatLogModel("m1");
        assertEquals("hello [/1]", chatLog.contenttext);
        assertEquals("U2", chatLog.senderid);
        // Disconnects before closing the peer socket and the listener, which frees the port.
        imSmack.disconnect(false);
        peer.socket.close();
        server.close();
    }

    /**
     * Wraps the given login-data attributes in an iq result addressed to the client.
     */
    private static String loginData(String processType, String attributes) {
        return "<iq type='result'" + TO + "><lziq lztype='lzlogingdata' processtype='" + processType + "' " + attributes + "/></iq>";
    }

    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes("UTF-8"));
        // close ends the GZip stream and writes its trailer; bytes taken before that would be
        // incomplete.
        gzip.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Polls every 50 ms for up to 20 s and fails with timed out after that.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The other end of the socket: what the client wrote so far, and a writer. */
    private static class Peer {
        final Socket socket;
        final Reader in;
        final Writer out;
        final StringBuilder received = new StringBuilder();
        /**
         * The index just past the last match, so each await searches only text after what earlier
         * awaits took. That is how the second stream header is found rather than the first one
         * again.
         */
        int consumed;

        Peer(Socket socket) throws Exception {
            this.socket = socket;
            // A read that waits 20 s throws SocketTimeoutException, which ends the wait with a
            // failure.
            socket.setSoTimeout(20000);
            in = new InputStreamReader(socket.getInputStream(), "UTF-8");
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        Matcher await(String regex) throws Exception {
            Matcher matcher = Pattern.compile(regex).matcher(received);
            char[] buffer = new char[8192];
            while (!matcher.find(consumed)) {
                int n = -1;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    // reported below with what came so far
                }
                // n stays -1 after a timeout and is -1 at end of stream; both fail here with the
                // text received so far.
                assertTrue("waiting for " + regex + ", got: " + received, n > 0);
                received.append(buffer, 0, n);
                // A Matcher fixes its region to the text's length when it is created, so it is
                // rebuilt to see the appended characters.
                matcher = Pattern.compile(regex).matcher(received);
            }
            consumed = matcher.end();
            return matcher;
        }

        void send(String xml) throws Exception {
            out.write(xml);
            // Flushed so the client gets the stanza at once rather than when the buffer fills.
            out.flush();
        }
    }
}
