/*
 * Checks that the transfer object chosen from the stored protocol setting uploads a file and
 * downloads it back unchanged. Over HTTP it talks to an in-process HttpServer that keeps uploads
 * in a map; over FTP it talks to an embedded Apache FtpServer. transfer writes the server settings
 * before asking LZFileTransferMain for the implementation and calling Init. uploadThenDownload
 * then checks both the step texts the callbacks report and the bytes.
 */
package com.obrobex.im.util.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.obrobex.im.bean.FileModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/** Upload then download of the same bytes, over HTTP and over FTP, as LZFileTransferMain picks them. */
@RunWith(RobolectricTestRunner.class)
public class LZFileTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Step texts from both callbacks, in order; the HTTP test clears them between transfers.
	 */
	private final List<String> steps = new ArrayList<String>();
	/**
	 * The file the download callback passes, kept for the byte comparison.
	 */
	private File downloaded;

	private ILZFileTransfer transfer(String protocol, int port) {
		LZSharePreferenceUtil sp = LZImApplication.getInstance().getSpUtil();
		sp.setFileOfflineProtocol(protocol);
		sp.setFileServerIP("127.0.0.1");
		sp.setFileServerPort(String.valueOf(port));
		sp.setFileFtpUserName("im");
		sp.setFileFtpUserPassWord("secret");
		ILZFileTransfer transfer = LZFileTransferMain.getFileTransfer();
		transfer.Init();
		return transfer;
	}

	private void download(ILZFileTransfer transfer, String serverPath) throws Exception {
		transfer.downloadFile(serverPath, tmp.getRoot() + "/recv/", "b.bin", "f1", null, (step, p, file, tag) -> {
			steps.add(step);
			if (file != null) downloaded = file;
		});
	}

	private void uploadThenDownload(ILZFileTransfer transfer) throws Exception {
		byte[] data = new byte[100000];
		// Seeded, so the 100000 bytes are the same on every run.
		new Random(1).nextBytes(data);
		File file = tmp.newFile("a.bin");
		Files.write(file.toPath(), data);
		FileModel model = new FileModel("f1", file);
		transfer.uploadFile(model, "/msgfile/2024", (step, p, m) -> steps.add(step));
		// The download name f1.bin relies on the upload naming the file after the model id f1 and
		// the .bin extension of a.bin.
		download(transfer, "/msgfile/2024/f1.bin");
		// Both protocols are expected to report these same step texts.
		assertTrue(steps.toString(), steps.contains("ftp文件上传成功") && steps.contains("ftp文件下载成功"));
		assertTrue(steps.contains("ftp文件正在上传") && steps.contains("ftp文件正在下载"));
		assertArrayEquals(data, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void httpUploadThenDownloadGivesTheSameBytes() throws Exception {
		Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The filename query parameter names the file for both uploads and downloads.
			String name = ex.getRequestURI().getQuery().replaceAll(".*filename=([^&]*).*", "$1");
			boolean upload = ex.getRequestURI().getPath().equals("/FileUpload.aspx");
			if (upload) files.put(name, ex.getRequestBody().readAllBytes());
			byte[] body = upload ? null : files.get(name);
			// An upload gets 200 with no body (length -1). A download gets the stored bytes, or
			// 404 when the name is unknown, which the none.bin download relies on.
			ex.sendResponseHeaders(upload || body != null ? 200 : 404, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			ILZFileTransfer transfer = transfer("http", server.getAddress().getPort());
			uploadThenDownload(transfer);
			steps.clear();
			download(transfer, "/msgfile/none.bin");
			assertTrue(steps.toString(), steps.contains("ftp文件下载失败"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void ftpUploadThenDownloadGivesTheSameBytes() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the listener pick a free port, which is read back once the server runs.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("im");
		user.setPassword("secret");
		user.setHomeDirectory(tmp.newFolder("ftp").getAbsolutePath());
		// Write permission lets the upload create files in the home folder.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			uploadThenDownload(transfer("ftp", ((DefaultFtpServer) server).getListener("default").getPort()));
		} finally {
			server.stop();
		}
	}
}
