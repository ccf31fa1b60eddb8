/*
 * Moves files to and from the server over HTTP(S). Init copies protocol, host, port and token out
 * of the constructor's parameter map and must run before any URL is built; getUrl then turns them
 * into page URLs with the server path and token encoded. downloadFile and uploadFile report each
 * step and whole-percent progress to the listener as text messages. Pausing works through two
 * static lists shared by all instances: adding a file ID stops that transfer at its next progress
 * check, and starting a transfer clears earlier entries for its ID.
 */
package com.obrobex.im.util.filetransfer;

import com.obrobex.im.bean.FileModel;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferDownloadProgressListener;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferUploadProgressListener;
import com.obrobex.im.util.HttpFileDownLoadUtil;
import com.obrobex.im.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Http方式的文件传输<br>
 * 描述: 下载 GET {protocol}://{host}:{port}/FileDownload.aspx?filename=服务器文件路径&token=...[&resize=...]，
 * 上传 POST 文件内容到 FileUpload.aspx?filename=上传目录/服务器文件名&token=...<br>
 * 各步骤的消息与ftp方式相同，调用者按这些文字判断结果
 */
public class LZFileTransferForHttp implements ILZFileTransfer {
	private static final String TAG = "LZFileTransferForHttp";
	private HashMap<String, Object> _params;
	private HashMap<String, Object> _data;

	private String protocol;// http或https
	private String host;// 服务器地址
	private String port;// 端口号
	private String token;// 登录ID

	/**
	 * Static and synchronized, so all instances and threads see the same pause requests. add may
	 * store an ID more than once.
	 */
	public static List<String> pauseDownFileList = Collections.synchronizedList(new LinkedList<String>());// 暂停下载的列表
	public static List<String> pauseUploadFileList = Collections.synchronizedList(new LinkedList<String>());// 暂停上传的列表

	public LZFileTransferForHttp(HashMap<String, Object> params) {
		this._params = params;
	}

	@Override
	public void setData(HashMap<String, Object> data) {
		this._data = data;
	}

	@Override
	public HashMap<String, Object> getData() {
		return _data;
	}

	@Override
	public void Init() {
		// Each key must be present, since toString on a missing entry throws NullPointerException.
		// Later addParams calls for these four keys take effect only after Init runs again.
		protocol = _params.get("protocol").toString();
		host = _params.get("host").toString();
		port = _params.get("port").toString();
		token = _params.get("token").toString();
	}

	@Override
	public void addParams(String key, String value) {
		this._params.put(key, value);
	}

	@Override
	public void addPauseDownFile(String fileID) {
		pauseDownFileList.add(fileID);
	}

	@Override
	public void addPauseUploadFile(String fileID) {
		pauseUploadFileList.add(fileID);
	}

	/**
	 * serverPath已含文件名；设置了resize参数时服务器返回该尺寸的图片
	 */
	@Override
	public String getDownloadUrl(String serverPath, String fileName) {
		Object resize = _params.get("resize");
		// resize is read on each call rather than in Init, so adding it through addParams takes
		// effect at once. Its value is appended without URL encoding.
		return getUrl("FileDownload.aspx", serverPath) + (resize == null ? "" : "&resize=" + resize);
	}

	private String getUrl(String page, String serverPath) {
		return protocol + "://" + host + ":" + port + "/" + page + "?filename="
				+ URLEncoder.encode(serverPath, StandardCharsets.UTF_8) + "&token="
				+ URLEncoder.encode(token, StandardCharsets.UTF_8);
	}

	@Override
	public void downloadFile(String downloadUrl, String filePath,
			String fileName, final String fileID, final Object sender,
			final ILZFileTransferDownloadProgressListener listener) throws IOException {
		// Removes every earlier pause entry for this ID, duplicates included, so a paused file can
		// be resumed by calling this again.
		pauseDownFileList.removeAll(Collections.singleton(fileID));
		try {
			// The downloadUrl argument is used as the server path from which the full request URL
			// is built.
			final HttpFileDownLoadUtil downLoader = new HttpFileDownLoadUtil(null,
					getDownloadUrl(downloadUrl, fileName), filePath, fileName);
			listener.onDownloadProgress("ftp连接成功", 0, null, sender);
			// step is one hundredth of getFileSize(), so size / step is a whole percent. For
			// 2,000, step is 20 and a size of 1,000 gives 50.
			final float step = downLoader.getFileSize() / 100f;
			downLoader.download(new HttpFileDownLoadUtil.DownloadProgressListener() {
				long process = 0;

				@Override
				public void onDownloadSize(int size) {
					if (pauseDownFileList.contains(fileID)) {
						downLoader.isStop = true;
					} else if (step > 0 && (long) (size / step) != process) {
						process = (long) (size / step);
						listener.onDownloadProgress("ftp文件正在下载", process, null, sender);
					}
				}
			});
		} catch (IOException e) {
			L.d(TAG, "文件下载失败: " + e.getMessage());
			// A failed download reports only the failure message, without the disconnect message
			// that follows a success.
			listener.onDownloadProgress("ftp文件下载失败", 0, null, sender);
			return;
		}
		// 暂停的下载不报告结果
		if (pauseDownFileList.contains(fileID)) {
			return;
		}
		listener.onDownloadProgress("ftp文件下载成功", 0, new File(filePath, fileName), sender);
		listener.onDownloadProgress("ftp断开连接", 0, null, sender);
	}

	@Override
	public void uploadFile(FileModel fileModel, String uploadUrl,
			ILZFileTransferUploadProgressListener listener) throws IOException {
		String fileID = fileModel.getFileID();
		// Clears earlier pause entries for this ID so that a resumed upload is not stopped at
		// once.
		pauseUploadFileList.removeAll(Collections.singleton(fileID));
		File file = fileModel.getFile();
		boolean flag;
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(getUrl("FileUpload.aspx",
					uploadUrl + "/" + fileModel.getFileServerName())).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Fixed-length streaming sends the file length as Content-Length and streams the body
			// instead of buffering the whole file in memory.
			connection.setFixedLengthStreamingMode(file.length());
			OutputStream out = connection.getOutputStream();
			listener.onUploadProgress("ftp连接成功", 0, fileModel);

			in = new FileInputStream(file);
			// For an empty file step is 0, but the first read returns -1, so the percent is never
			// computed.
			float step = file.length() / 100f;
			long currentSize = 0;
			long process = 0;
			byte[] b = new byte[1024 * 4];
			int length;
			while ((length = in.read(b)) != -1) {
				// 暂停的上传断开连接，不报告结果
				if (pauseUploadFileList.contains(fileID)) {
					in.close();
					return;
				}
				out.write(b, 0, length);
				currentSize += length;
				if ((long) (currentSize / step) != process) {
					process = (long) (currentSize / step);
					listener.onUploadProgress("ftp文件正在上传", process, fileModel);
				}
			}
			in.close();
			out.close();
			// Only HTTP 200 counts as success. Any other status, or an IOException here or
			// earlier, leads to the failure message.
			flag = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			L.d(TAG, "文件上传失败: " + e.getMessage());
			flag = false;
		} finally {
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		// A finished or failed upload reports its result and then the disconnect message, even
		// when the connection could not be opened.
		listener.onUploadProgress(flag ? "ftp文件上传成功" : "ftp文件上传失败", 0, fileModel);
		listener.onUploadProgress("ftp断开连接", 0, fileModel);
	}
}
