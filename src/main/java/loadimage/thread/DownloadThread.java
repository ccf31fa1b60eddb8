/*
 * Downloads one byte range of url into savePath through RandomAccessFile, so several instances can
 * fill separate ranges of one file. pause, cancel and cancelByError only set flags, which the read
 * loop checks before each chunk. Progress is reported as chunk sizes. After cleanup, run gives one
 * final callback, in the order paused, cancelled, error, completed.
 */
package loadimage.thread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件的一段[startPos, endPos)；startPos与endPos相同时不带Range下载整个文件
 */
public class DownloadThread implements Runnable {

	public interface DownloadListener {
		void onDownloadCompleted(int threadid);

		void onDownloadPaused(int threadid);

		void onDownloadCancelled(int threadid);

		void onDownloadProgressChanged(int threadid, int processed);

		void onDownloadError(int threadid, String errorMsg);
	}

	private final String url;
	private final String savePath;
	private final int threadIndex;
	private final int startPos;
	private final int endPos;
	private final DownloadListener listener;
	/**
	 * Volatile because other threads set the stop flags and poll isRunning.
	 */
	private volatile boolean isRunning;
	private volatile boolean isPaused;
	private volatile boolean isCancelled;
	private volatile boolean isError;

	public DownloadThread(String url, String savePath, int threadIndex, int startPos, int endPos, DownloadListener listener) {
		this.url = url;
		this.savePath = savePath;
		this.threadIndex = threadIndex;
		this.startPos = startPos;
		this.endPos = endPos;
		this.listener = listener;
	}

	@Override
	public void run() {
		isRunning = true;
		boolean isRange = startPos != endPos;
		HttpURLConnection connection = null;
		RandomAccessFile raf = null;
		String errorMsg = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			if (isRange)
				connection.setRequestProperty("Range", "bytes=" + startPos + "-" + (endPos - 1));
			int responseCode = connection.getResponseCode();
			// A range request must get 206. A server that ignores Range answers 200 with the whole
			// file, and that is treated as an error.
			if (responseCode != (isRange ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK))
				throw new IOException("服务器返回: " + responseCode);
			File file = new File(savePath);
			// getParentFile is null when savePath has no directory part.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			raf = new RandomAccessFile(file, "rw");
			// A range writes at its own offset in the shared file; a whole download truncates
			// first to drop old content.
			if (isRange)
				raf.seek(startPos);
			else
				raf.setLength(0);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int len;
			// A stop takes effect only between chunks; a read blocked on the network waits up to
			// the 10 s read timeout.
			while (!isPaused && !isCancelled && !isError && (len = in.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				listener.onDownloadProgressChanged(threadIndex, len);
			}
			in.close();
		} catch (IOException e) {
			errorMsg = e.getMessage();
		} finally {
			// Cleared before the callbacks, so a listener checking isRunning sees this thread as
			// done.
			isRunning = false;
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {
			}
			if (connection != null)
				connection.disconnect();
		}
		// Pause wins even over an IOException. After cancelByError, errorMsg can be null.
		if (isPaused)
			listener.onDownloadPaused(threadIndex);
		else if (isCancelled)
			listener.onDownloadCancelled(threadIndex);
		else if (isError || errorMsg != null)
			listener.onDownloadError(threadIndex, errorMsg);
		else
			listener.onDownloadCompleted(threadIndex);
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void pause() {
		isPaused = true;
	}

	public void cancel() {
		isCancelled = true;
	}

	/** 别的下载线程出错时停止本线程，并以错误结束 */
	public void cancelByError() {
		isError = true;
	}
}
