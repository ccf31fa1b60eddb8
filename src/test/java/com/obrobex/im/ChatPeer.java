package com.obrobex.im;

import android.widget.ListView;

import com.obrobex.im.bean.ChatRecentModel;

import imserver.ImServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Another user of the IM server stand-in on a plain XMPP socket, which sends and reads the app's
 * one-to-one &lt;lzmessage&gt; as LZMessageSend and LZMessageParse write them. (A second Smack
 * connection in this process would share the app's LZMessage and LZIQ provider instances between two
 * reader threads.)
 */
public class ChatPeer {
    private static final Pattern CHAT = Pattern.compile("<lzmessage [^>]*type=\"chat\"[^>]*>.*?<body>(.*?)</body>", Pattern.DOTALL);
    private static final Pattern FILE = Pattern.compile("<lzmessage [^>]*lzmessagetype=\"lzfile\"[^>]*>.*?filepath=\"([^\"]*)\"", Pattern.DOTALL);
    private static final String STREAM = "<stream:stream to='127.0.0.1' xmlns='jabber:client'"
            + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
    private final ImServer server;
    private final StringBuilder in = new StringBuilder();
    private Socket socket;
    private Writer out;
    private int read;

    /** The user logs in to the server (see ServerAndApp.peer). */
    ChatPeer(ImServer server, String loginName) throws Exception {
        this.server = server;
        connect(loginName);
    }

    /** The user (lisi, or another) logs in on a new plain socket, e.g. again after the server restarted. */
    public void connect(String loginName) throws Exception {
        Socket socket = this.socket = new Socket("127.0.0.1", server.getPort());
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (Reader r = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0; ) {
                    synchronized (in) {
                        in.append(buf, 0, n);
                        in.notifyAll();
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        write(STREAM);
        handshake("</stream:features>");
        write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString((loginName + "\u0000" + loginName + "\u0000123456").getBytes(StandardCharsets.UTF_8)) + "</auth>");
        handshake("<success");
        write(STREAM);
        handshake("</stream:features>");
        write("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>android</resource></bind></iq>");
        handshake("</bind>");
    }

    private void handshake(String answer) throws InterruptedException {
        if (await(Pattern.compile(answer), 5000) == null) {
            throw new AssertionError(answer);
        }
    }

    /** The position of the conversation with lisi in the messages tab's list, or -1. */
    public static int positionOf(ListView messages) {
        for (int i = 0; i < messages.getCount(); i++) {
            Object item = messages.getItemAtPosition(i);
            if (item instanceof ChatRecentModel && "U002-U001".equals(((ChatRecentModel) item).getDialogID())) {
                return i;
            }
        }
        return -1;
    }

    /** lisi sends a text to zhangsan (U001); returns its message id. */
    public String send(String text) throws Exception {
        String id = UUID.randomUUID().toString();
        write("<message type=\"chat\" to=\"U001\" id=\"" + id + "\"><body>" + text + "</body></message>");
        return id;
    }

    /** The body of the next one-to-one message that lisi receives, or null after the time. */
    public String receive(long millis) throws InterruptedException {
        Matcher m = await(CHAT, millis);
        return m == null ? null : m.group(1);
    }

    /** lisi uploads a file to the file server and sends it to zhangsan as the app does after an upload. */
    public void sendFile(String name, byte[] bytes, boolean picture) throws Exception {
        String id = UUID.randomUUID().toString();
        HttpURLConnection upload = (HttpURLConnection) http("FileUpload.aspx?filename=chat/" + id + name.substring(name.lastIndexOf('.')))
                .openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(bytes);
        if (upload.getResponseCode() != 200) {
            throw new IllegalStateException("upload " + upload.getResponseCode());
        }
        write("<iq type='set' id='" + id + "'><lziq lztype='lzfile' processtype='sendfile'><item fileid='" + id
                + "' groupid='U002-U001' grouptype='chat' senderid='U002' filename='" + name + "' filesize='" + bytes.length
                + "'" + (picture ? " iscutscreen='true'" : "") + "/></lziq></iq>");
    }

    /** The bytes of the next file that lisi receives, downloaded from the file server; null after the time. */
    public byte[] receiveFile(long millis) throws Exception {
        Matcher m = await(FILE, millis);
        return m == null ? null : http("FileDownload.aspx?filename=" + URLEncoder.encode(m.group(1), "UTF-8")).openStream().readAllBytes();
    }

    private URL http(String pathAndQuery) throws Exception {
        return new URL("http://127.0.0.1:" + server.getHttpPort() + "/" + pathAndQuery);
    }

    /** Whether a stanza received so far (read or not) has all the parts. */
    public boolean got(String... parts) {
        synchronized (in) {
            return Arrays.stream(in.toString().split("(?=<iq |<message )"))
                    .anyMatch(stanza -> Arrays.stream(parts).allMatch(stanza::contains));
        }
    }

    public void write(String xml) throws Exception {
        out.write(xml);
        out.flush();
    }

    private Matcher await(Pattern pattern, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (in) {
            while (true) {
                Matcher m = pattern.matcher(in);
                if (m.find(read)) {
                    read = m.end();
                    return m;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                in.wait(left);
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
