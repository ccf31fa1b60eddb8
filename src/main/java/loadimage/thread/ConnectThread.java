/*
 * Makes one probe request before a download: run opens the URL, reads the status, Content-Length
 * and Accept-Ranges, disconnects, and gives the listener one callback. cancel, called from another
 * thread, sets a flag and drops the live connection.
 */
package loadimage.thread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载前先连接一次，取得文件长度与服务器是否支持Range
 */
public class ConnectThread implements Runnable {

	public interface ConnectListener {
		void onConnected(boolean isSupportRange, int totalLength);

		void onConnectError(String errorMsg);
	}

	private final String url;
	private final ConnectListener listener;
	/**
	 * Volatile because cancel writes these from another thread while run reads them.
	 */
	private volatile boolean isCancelled;
	private volatile HttpURLConnection connection;

	public ConnectThread(String url, ConnectListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (isCancelled) {
			listener.onConnectError("连接已取消");
			return;
		}
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			int responseCode = connection.getResponseCode();
			// Is -1 when the length is unknown; that value reaches onConnected as it is.
			int contentLength = connection.getContentLength();
			// Only the exact value "bytes" counts; a missing header or "none" gives false.
			boolean isSupportRange = "bytes".equals(connection.getHeaderField("Accept-Ranges"));
			connection.disconnect();
			// Checked again because cancel may have come during the request; a cancelled probe
			// then never reports success.
			if (isCancelled)
				listener.onConnectError("连接已取消");
			else if (responseCode == HttpURLConnection.HTTP_OK)
				listener.onConnected(isSupportRange, contentLength);
			else
				listener.onConnectError("服务器返回: " + responseCode);
		} catch (IOException e) {
			// A disconnect made by cancel during the request ends here with the exception's
			// message.
			listener.onConnectError(e.getMessage());
		}
	}

	/** 断开连接，正在进行的请求随即以onConnectError结束 */
	public void cancel() {
		isCancelled = true;
		// Read once into a local, since run may not have assigned the connection yet.
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}
}
