package imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ImServerTest {
	private ImServer server;
	private int port;

	@Before
	public void start() throws Exception {
		server = new ImServer();
		port = server.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	@Test
	public void smackLogsInWithSaslPlainAndAWrongPasswordIsRefused() throws Exception {
		XMPPConnection connection = connect();
		connection.login("zhangsan", "123456", "android");
		assertTrue(connection.isAuthenticated());
		assertEquals("zhangsan@127.0.0.1/android", connection.getUser());
		connection.disconnect();

		XMPPConnection wrong = connect();
		try {
			wrong.login("zhangsan", "654321", "android");
			fail("a wrong password must be refused");
		} catch (XMPPException expected) {
			assertTrue(!wrong.isAuthenticated());
		}
		wrong.disconnect();
	}
}
