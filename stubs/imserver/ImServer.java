/*
 * Stand-in for the company's IM server: a small XMPP server on this machine that Smack 3.2.1 logs
 * into (plain socket, SASL PLAIN, resource bind, session), that answers the app's own lziq types
 * from its data file (data.xml) and from what clients sent, routes messages (keeping them for
 * offline users), tells online users of presence, answers pings, logs out a user's earlier
 * session when the same user logs in again, and serves the file transfer (HTTP and FTP) and the
 * OA pages that the login data names.
 *
 * Start: java imserver.ImServer [xmppPort [httpPort [ftpPort]]] (0 or missing = a free port).
 * Files: data file -Dimserver.data (stubs/imserver/data.xml), the app's string resources
 * -Dimserver.res (src/main/res/values), uploaded files -Dimserver.files (a temporary folder).
 */
package imserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public final class ImServer {
	final Data data;
	final FileServer files;
	final Messages messages;
	final Tasks tasks;
	final ChatLog chatLog;
	final LatelyUsers latelyUsers;
	private final Map<String, Area> areas = new HashMap<>();
	/** The current session of each logged-in user, by user id. */
	private final Map<String, Session> online = new LinkedHashMap<>();
	private final List<Session> sessions = new ArrayList<>();
	private final AtomicLong ids = new AtomicLong();
	private final Timer timer = new Timer("imserver", true);
	private ServerSocket serverSocket;
	/** false: pings go unanswered, as from a server that hangs. */
	public volatile boolean answerPings = true;

	public ImServer() throws Exception {
		this(new File(System.getProperty("imserver.data", "stubs/imserver/data.xml")),
				new File(System.getProperty("imserver.res", "src/main/res/values")),
				new File(System.getProperty("imserver.files",
						Files.createTempDirectory("imserver-files").toString())));
	}

	public ImServer(File dataFile, File resValues, File fileStore) throws Exception {
		data = new Data(dataFile, resValues);
		files = new FileServer(this, fileStore);
		messages = new Messages(this);
		tasks = new Tasks(this);
		new LoginData(this);
		chatLog = new ChatLog(this);
		latelyUsers = new LatelyUsers(this);
		new MyGroups(this);
		new PublicGroups(this);
		new PublicGroupFiles(this);
		new MixGroups(this);
		new Location(this);
		new MobileMenus(this);
		new UserSettings(this);
		new AndroidVersion(this);
	}

	public static void main(String[] args) throws Exception {
		ImServer server = new ImServer();
		int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("IM server stand-in: XMPP 127.0.0.1:" + port + ", HTTP 127.0.0.1:" + server.getHttpPort()
				+ ", FTP 127.0.0.1:" + server.getFtpPort() + ", files in " + server.files.store);
	}

	/** Starts on the port (0 = a free one) and returns it; HTTP and FTP take free ports the first time. */
	public int start(int port) throws IOException {
		return start(port, files.httpPort, files.ftpPort);
	}

	public synchronized int start(int port, int httpPort, int ftpPort) throws IOException {
		files.start(httpPort, ftpPort);
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket listening = serverSocket;
		Thread accept = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					Socket socket = listening.accept();
					Session s = new Session(this, socket);
					synchronized (this) {
						sessions.add(s);
					}
					new Thread(s, "imserver-session").start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "imserver-accept");
		accept.setDaemon(true);
		accept.start();
		return serverSocket.getLocalPort();
	}

	/** Closes every connection and the listening ports; the data stays for a later start. */
	public void stop() {
		List<Session> all;
		synchronized (this) {
			try {
				serverSocket.close();
			} catch (Exception e) {
				// not started
			}
			all = new ArrayList<>(sessions);
			sessions.clear();
			online.clear();
		}
		for (Session s : all) {
			s.close();
		}
		files.stop();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getHttpPort() {
		return files.httpPort;
	}

	public int getFtpPort() {
		return files.ftpPort;
	}

	/** Which file transfer the login data names: "http" or "ftp". */
	public synchronized void setFileProtocol(String protocol) {
		data.root.kid("filesetting").set("offlinefileprotocol", protocol);
	}

	/** Gives the user a new task (type 0) or reminder (type 1) and sends it if the user is online. */
	public synchronized void pushTask(String userId, int type, String title, String content, String url) {
		tasks.push(userId, type, title, content, url);
	}

	void register(String lztype, Area area) {
		if (lztype != null) {
			areas.put(lztype, area);
		}
	}

	synchronized Session session(String userId) {
		return online.get(userId);
	}

	synchronized List<Session> onlineSessions() {
		return new ArrayList<>(online.values());
	}

	String newId() {
		return "lz" + System.currentTimeMillis() + "-" + ids.incrementAndGet();
	}

	/** Sends an lziq wrapped in an iq, as the app's LZIQ provider reads it. */
	void sendIQ(Session s, XmlElement lziq) {
		String type = lziq.attr("type", "set");
		XmlElement iq = new XmlElement("iq").set("type", type.matches("get|set|result|error") ? type : "set")
				.set("id", lziq.attr("id", newId())).set("to", s.jid).set("from", s.domain).add(lziq);
		s.send(iq);
	}

	synchronized void handle(Session s, XmlElement x) {
		if ("auth".equals(x.name)) {
			auth(s, x);
		} else if (s.bound && "message".equals(x.name)) {
			messages.route(s, x);
		} else if (s.bound && "presence".equals(x.name)) {
			if ("unavailable".equals(x.attr("type")) && online.get(s.userId()) == s) {
				online.remove(s.userId());
				presence(s, false);
			}
		} else if (s.user != null && "iq".equals(x.name)) {
			iq(s, x);
		}
	}

	/** SASL PLAIN: authzid NUL loginname NUL password. */
	private void auth(Session s, XmlElement x) {
		String[] plain = new String(Base64.getMimeDecoder().decode(x.text.trim()), StandardCharsets.UTF_8).split("\0", -1);
		XmlElement user = plain.length == 3 ? data.userByLogin(plain[1]) : null;
		if (user != null && user.attr("password", "").equals(plain[2])) {
			s.user = user;
			s.write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
		} else {
			// the app reads the reason as its login error code: error-1 no such user, error-2 wrong password
			s.write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl' reason='" + (user == null ? "error-1" : "error-2")
					+ "'><not-authorized/></failure>");
		}
	}

	private void iq(Session s, XmlElement x) {
		XmlElement lziq = x.attr("lztype") == null ? x.kid("lziq") : x;
		String type = x.attr("type", "");
		if (lziq != null && s.bound) {
			String lztype = lziq.attr("lztype");
			if (lztype.equals(data.str("iq_lztype_ping"))) {
				if ("get".equals(type) && answerPings) {
					sendIQ(s, Area.echo(lziq, "result").set("id", lziq.attr("id")).set("servertime", Data.now()));
				}
			} else if (areas.containsKey(lztype)) {
				areas.get(lztype).handle(s, lziq, lziq.attr("processtype", ""));
			}
		} else if (x.kid("bind") != null) {
			XmlElement resource = x.kid("bind").kid("resource");
			bind(s, resource == null || resource.text.isEmpty() ? "android" : resource.text);
			s.write("<iq type='result' id='" + XmlElement.esc(x.attr("id", "")) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
					+ XmlElement.esc(s.jid) + "</jid></bind></iq>");
		} else if (type.equals("get") || type.equals("set")) {
			XmlElement query = x.kid("query");
			if (x.kid("session") != null || query != null && "jabber:iq:roster".equals(query.ns)) {
				s.write("<iq type='result' id='" + XmlElement.esc(x.attr("id", "")) + "'/>");
			} else {
				s.write("<iq type='error' id='" + XmlElement.esc(x.attr("id", "")) + "'><error type='cancel'>"
						+ "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			}
		}
	}

	/** The user is online with this session; an earlier session of the same user gets the loginout notice. */
	private void bind(Session s, String resource) {
		s.jid = s.user.attr("loginname") + "@" + s.domain + "/" + resource;
		s.loginId = newId();
		s.bound = true;
		Session earlier = online.put(s.userId(), s);
		if (earlier != null && earlier != s) {
			XmlElement notice = new XmlElement("lziq").set("type", "set").set("lztype", data.str("iq_lztype_lzsystemnotice"))
					.set("processtype", data.str("iq_lztype_lzsystemnotice_proce_loginout"))
					.set("userid", s.userId()).set("loginip", s.domain);
			sendIQ(earlier, notice);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					earlier.endStream();
				}
			}, 2000);
		} else {
			presence(s, true);
		}
	}

	synchronized void closed(Session s) {
		sessions.remove(s);
		if (s.bound && online.get(s.userId()) == s) {
			online.remove(s.userId());
			presence(s, false);
		}
	}

	/** Tells every other online user that this one came or went. */
	private void presence(Session s, boolean available) {
		for (Session other : online.values()) {
			if (other != s && !other.userId().equals(s.userId())) {
				XmlElement lz = new XmlElement("lzpresence").set("from", s.jid).set("userid", s.userId())
						.set("type", available ? "available" : "unavailable")
						.add(new XmlElement("show")).add(new XmlElement("status"));
				lz.kids.get(0).text = available ? "chat" : "xa";
				lz.kids.get(1).text = available ? "online" : "offline";
				other.send(new XmlElement("presence").set("from", s.jid).set("to", other.jid)
						.set("type", available ? null : "unavailable").add(lz));
			}
		}
	}
}
