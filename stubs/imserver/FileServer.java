/*
 * Stand-in for the company's IM server: the file servers that the login data names, both on one
 * folder of files. HTTP (com.sun.net.httpserver): FileUpload.aspx / FileDownload.aspx with
 * ?filename=path on the server (as the app's LZFileTransferForHttp uses them, resize=N for a
 * smaller picture), the OA service (upload folder and saved file info), the OA session page that
 * opens a menu's page, the OA pages and icons of the web folder, and admin/task to give a user a
 * new task. FTP: Apache FtpServer with the data file's FTP user.
 */
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

final class FileServer {
	private final ImServer server;
	final File store;
	private final File web = new File(System.getProperty("imserver.web", "stubs/imserver/web"));
	int httpPort;
	int ftpPort;
	private HttpServer http;
	private FtpServer ftp;

	FileServer(ImServer server, File store) {
		this.server = server;
		this.store = store;
	}

	synchronized void start(int httpPort, int ftpPort) throws IOException {
		if (http != null) {
			return;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::serve);
		http.start();
		this.httpPort = http.getAddress().getPort();
		try {
			this.ftpPort = ftpPort != 0 ? ftpPort : freePort();
			XmlElement setting = server.data.root.kid("filesetting");
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(this.ftpPort);
			factory.addListener("default", listener.createListener());
			BaseUser user = new BaseUser();
			user.setName(setting.attr("ftpusername"));
			user.setPassword(setting.attr("ftppassword"));
			user.setHomeDirectory(store.getAbsolutePath());
			user.setAuthorities(List.of(new WritePermission()));
			factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
			factory.getUserManager().save(user);
			ftp = factory.createServer();
			ftp.start();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	synchronized void stop() {
		if (http != null) {
			http.stop(0);
			ftp.stop();
			http = null;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The stored file's path, for a path that stays inside the folder. */
	private File file(String path) {
		File f = new File(store, path.replace('\\', '/'));
		return f.toPath().normalize().startsWith(store.toPath().normalize()) ? f : new File(store, "none");
	}

	void put(String path, byte[] bytes) {
		try {
			File f = file(path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The path of an uploaded file, found by its file id (its name without the extension). */
	String find(String fileId) {
		try (Stream<Path> files = Files.walk(store.toPath())) {
			return files.filter(p -> p.getFileName().toString().equals(fileId) || p.getFileName().toString().startsWith(fileId + "."))
					.map(p -> store.toPath().relativize(p).toString().replace('\\', '/')).findFirst().orElse("");
		} catch (IOException e) {
			return "";
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		Data data = server.data;
		try {
			if (path.endsWith("/FileUpload.aspx")) {
				put(q.getOrDefault("filename", ""), body);
				answer(ex, 200, "OK".getBytes());
			} else if (path.endsWith("/FileDownload.aspx")) {
				File f = file(q.getOrDefault("filename", ""));
				answer(ex, f.isFile() ? 200 : 404, f.isFile() ? resize(Files.readAllBytes(f.toPath()), q.get("resize")) : new byte[0]);
			} else if (path.equals(data.str("url_service"))) {
				String protocol = data.root.kid("filesetting").attr("offlinefileprotocol");
				String handler = q.getOrDefault("handlertype", "");
				XmlElement root = XmlElement.parse(new String(body, StandardCharsets.UTF_8));
				String json = handler.equals(data.str("upload_file_get_path"))
						? "{\"uploadprotocol\":\"" + protocol + "\",\"uploadserver\":\"127.0.0.1\",\"uploadport\":\""
						+ ("ftp".equals(protocol) ? ftpPort : httpPort) + "\",\"uploadtemppath\":\"oafile/"
						+ decode(root, "folder").replaceAll("[^\\w-]", "") + "\"}"
						: "{\"filename\":\"" + decode(root, "filename") + "\",\"filephicialname\":\""
						+ decode(root, "filephicialname") + "\",\"filelength\":\"" + decode(root, "filelength") + "\"}";
				answer(ex, 200, json.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(data.str("oa_url_setsession"))) {
				String target = q.getOrDefault("targeturl", "");
				for (XmlElement menu : data.list("menus")) {
					if (menu.attr("fmid").equals(target)) {
						target = menu.attr("fmurl");
					}
				}
				ex.getResponseHeaders().set("Location", target);
				answer(ex, 302, new byte[0]);
			} else if (path.equals("/admin/task")) {
				server.pushTask(q.get("userid"), Integer.parseInt(q.getOrDefault("type", "0")),
						q.getOrDefault("title", ""), q.getOrDefault("content", ""), q.getOrDefault("url", ""));
				answer(ex, 200, "OK".getBytes());
			} else {
				File f = new File(web, path);
				boolean ok = f.isFile() && f.toPath().normalize().startsWith(web.toPath().normalize());
				if (ok && path.endsWith(".html")) {
					ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				}
				answer(ex, ok ? 200 : 404, ok ? Files.readAllBytes(f.toPath()) : new byte[0]);
			}
		} catch (Exception e) {
			answer(ex, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String decode(XmlElement root, String name) {
		XmlElement x = root.kid(name);
		return x == null ? "" : URLDecoder.decode(x.text, StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange ex, int code, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A picture scaled down to the given largest side; anything else as it is. */
	private static byte[] resize(byte[] bytes, String size) throws IOException {
		BufferedImage image = size == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		int max = size == null ? 0 : Integer.parseInt(size);
		if (image == null || max <= 0 || Math.max(image.getWidth(), image.getHeight()) <= max) {
			return bytes;
		}
		double scale = (double) max / Math.max(image.getWidth(), image.getHeight());
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return out.toByteArray();
	}
}
