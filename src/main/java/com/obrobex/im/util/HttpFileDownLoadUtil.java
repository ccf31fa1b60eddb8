/*
 * Downloads one HTTP resource to a file. The constructor opens the connection, requires a 200
 * response and records the content length. download streams the body to saveDir/fileName and
 * reports the running byte count after each chunk. It always closes the file, the stream and the
 * connection, so each instance serves one download.
 */
package com.obrobex.im.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通过HTTP下载一个文件到saveDir/fileName。
 * 构造时即连接，取得文件大小；download时写入文件并报告已下载的字节数。
 */
public class HttpFileDownLoadUtil {

	/** 置为true时，下载在读完当前一块后停止 */
	public volatile boolean isStop = false;

	private final HttpURLConnection connection;
	private final File saveFile;
	private final int fileSize;

	public HttpFileDownLoadUtil(Context context, String downloadUrl, String saveDir, String fileName) throws IOException {
		connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(30 * 1000);
		// getResponseCode sends the request, so network errors and timeouts surface from the
		// constructor.
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("服务器返回: " + responseCode);
		}
		// -1 when the server sends no Content-Length or the length is larger than an int can hold.
		fileSize = connection.getContentLength();
		saveFile = new File(saveDir, fileName);
	}

	public int getFileSize() {
		return fileSize;
	}

	public void download(DownloadProgressListener listener) throws IOException {
		// mkdirs' result is ignored; if the directory can't be made, opening the file below
		// throws.
		saveFile.getParentFile().mkdirs();
		InputStream in = connection.getInputStream();
		OutputStream out;
		try {
			out = new FileOutputStream(saveFile);
		} catch (IOException e) {
			try {
				in.close();
			} finally {
				connection.disconnect();
			}
			throw e;
		}
		try {
			byte[] buffer = new byte[4096];
			int size = 0;
			int len;
			// isStop is checked before each read, so a stop ends quietly and leaves a partial file
			// on disk.
			while (!isStop && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				// Counted as an int, matching getFileSize, so it can be compared with the total
				// for progress.
				size += len;
				if (listener != null)
					listener.onDownloadSize(size);
			}
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
	}

	public interface DownloadProgressListener {
		/** size为目前已下载的字节总数 */
		void onDownloadSize(int size);
	}
}
