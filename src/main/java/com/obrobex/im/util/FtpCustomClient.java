/*
 * A thin wrapper over FTPClient that turns failure replies into exceptions. The constructor
 * connects and checks the greeting. Login, mode and type calls follow. Each transfer method opens
 * a data stream, rejects a null one, and wraps it so that closing the wrapper finishes the pending
 * FTP command. The caller must close each stream before sending another command. closeServer logs
 * out and disconnects.
 */
package com.obrobex.im.util;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * FTP客户端，交给 Apache commons-net 的 FTPClient 完成。
 * 构造时即连接服务器；put/get返回的流关闭时结束这次传输。
 */
public class FtpCustomClient {

	private final FTPClient client = new FTPClient();

	public FtpCustomClient(String host, int port) throws IOException {
		try {
			// Only the message of the connect error is passed on, inside FtpConnectException.
			client.connect(host, port);
		} catch (IOException e) {
			throw new FtpConnectException("连接FTP服务器失败: " + e.getMessage());
		}
		// A server can accept the TCP connection yet send a non-2xx greeting. That case
		// disconnects before throwing.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			throw new FtpConnectException("FTP服务器拒绝连接: " + client.getReplyString());
		}
	}

	public void login(String user, String password) throws IOException {
		// FTPClient reports rejected credentials by returning false, not by throwing.
		if (!client.login(user, password))
			throw new FtpLoginException("FTP登录失败: " + client.getReplyString());
	}

	public String pwd() throws IOException {
		return client.printWorkingDirectory();
	}

	public void setPassive(boolean passive) {
		// Passive mode makes the client open the data connection to the server; active mode has
		// the server connect back.
		if (passive)
			client.enterLocalPassiveMode();
		else
			client.enterLocalActiveMode();
	}

	public void binary() throws IOException {
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void ascii() throws IOException {
		client.setFileType(FTP.ASCII_FILE_TYPE);
	}

	/**
	 * 逐级创建目录，已存在的目录不算错误
	 */
	public void mkdir(String path) throws IOException {
		// A leading "/" starts dir as "", so the first join gives "/a". "/a/b" creates "/a" and
		// then "/a/b", and empty parts from "a//b" are skipped. makeDirectory's result is ignored,
		// so existing directories raise no error.
		String dir = path.startsWith("/") ? "" : null;
		for (String name : path.split("/")) {
			if (name.length() == 0)
				continue;
			dir = dir == null ? name : dir + "/" + name;
			client.makeDirectory(dir);
		}
	}

	/**
	 * 服务器上文件的字节数，文件不存在时为-1
	 */
	public long getServerFileSize(String path) throws IOException {
		String size = client.getSize(path);
		// getSize gives null when the server refuses the SIZE command. A reply that is not a
		// number throws NumberFormatException.
		return size == null ? -1 : Long.parseLong(size.trim());
	}

	public BufferedOutputStream putBinary(String path) throws IOException {
		return new BufferedOutputStream(transfer(client.storeFileStream(path))) {
			@Override
			public void close() throws IOException {
				// The data stream must be closed before the completion reply is read; reading it
				// first would wait on a transfer that is still open.
				super.close();
				complete();
			}
		};
	}

	public BufferedWriter appendAscii(String path) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(transfer(client.appendFileStream(path)))) {
			@Override
			public void close() throws IOException {
				super.close();
				complete();
			}
		};
	}

	public BufferedInputStream getBinary(String path) throws IOException {
		return new BufferedInputStream(transfer(client.retrieveFileStream(path))) {
			@Override
			public void close() throws IOException {
				super.close();
				// Downloads ignore the completion result, while uploads throw when it is false.
				client.completePendingCommand();
			}
		};
	}

	public BufferedReader getAscii(String path) throws IOException {
		return new BufferedReader(new InputStreamReader(transfer(client.retrieveFileStream(path)))) {
			@Override
			public void close() throws IOException {
				super.close();
				client.completePendingCommand();
			}
		};
	}

	public void closeServer() throws IOException {
		if (client.isConnected()) {
			try {
				// disconnect runs even if logout throws.
				client.logout();
			} finally {
				client.disconnect();
			}
		}
	}

	/** 服务器不肯传输时FTPClient返回null */
	private <T> T transfer(T stream) throws FtpProtocolException {
		if (stream == null)
			throw new FtpProtocolException("FTP传输失败: " + client.getReplyString());
		return stream;
	}

	/** 上传的数据流关闭后，服务器须确认收完 */
	private void complete() throws IOException {
		// false means the final reply after the transfer was not a positive completion.
		if (!client.completePendingCommand())
			throw new FtpProtocolException("FTP传输未完成: " + client.getReplyString());
	}
}
