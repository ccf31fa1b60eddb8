/*
 * Moves files to and from an FTP server through FtpCustomClient, reporting each stage to a
 * listener as a status string with a percent value. Init must run after construction, before any
 * transfer, to read host, port, username and password from the params map. Each download or upload
 * opens its own connection into the ftpCustomClient field and closes it at the end, so one
 * instance should run one transfer at a time. A download stops once its file ID is in the static
 * pause list, which the copy loop checks after each read; uploads cannot be paused.
 */
package com.obrobex.im.util.filetransfer;

import com.obrobex.im.bean.FileModel;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferDownloadProgressListener;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferUploadProgressListener;
import com.obrobex.im.util.FtpCustomClient;
import com.obrobex.im.util.L;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.net.io.Util;

public class LZFileTransferForFtp implements ILZFileTransfer{
	private static final String TAG = "LZFileTransferForFtp";
	private HashMap<String, Object> _params;
	private HashMap<String, Object> _data;

	private String host;//服务器地址
	private int port;// 端口号
	private String username;// 用户名
	private String password;// 密码

	private FtpCustomClient ftpCustomClient;// ftp的操作对象

	/**
	 * Static, so a pause requested through any instance affects downloads in all of them. Every
	 * access in this class synchronizes on the list itself.
	 */
	public static LinkedList<String> pauseDownFileList = new LinkedList<String>();// 暂停下载的列表

	@Override
	public void setData(HashMap<String, Object> data) {
		this._data = data;
	}

	@Override
	public HashMap<String, Object> getData() {
		return _data;
	}

	public LZFileTransferForFtp(HashMap<String, Object> params) {
		this._params = params;
	}

	@Override
	public void Init() {
		// Values are read once, so addParams only has an effect before Init. A missing key throws
		// NullPointerException, and a non-numeric port throws NumberFormatException.
		host = _params.get("host").toString();
		port = Integer.parseInt(_params.get("port").toString());
		username = _params.get("username").toString();
		password = _params.get("password").toString();
	}

	@Override
	public void addParams(String key, String value) {
		this._params.put(key, value);
	}

	@Override
	public void addPauseDownFile(String fileID) {
		synchronized (pauseDownFileList) {
			pauseDownFileList.add(fileID);
		}
	}

	@Override
	public void addPauseUploadFile(String fileID) {

	}

	/**
	 * ftp方式不使用下载地址，返回空字符串<br>
	 * 描述:<br>
	 * 
	 * @param serverPath
	 * @param fileName
	 * @return
	 */
	@Override
	public String getDownloadUrl(String serverPath, String fileName) {
		return "";
	}

	@Override
	public void downloadFile(String downloadUrl, String filePath,
			String fileName, String fileID, Object sender,
			ILZFileTransferDownloadProgressListener listener) throws IOException {
		// 先从暂停列表中删除
		synchronized (pauseDownFileList) {
			// Clearing the ID first lets a previously paused file be downloaded again; otherwise
			// isPaused would end the loop after the first read.
			if (pauseDownFileList.contains(fileID)) {
				// removeAll deletes every match, so an ID paused more than once is fully cleared.
				pauseDownFileList.removeAll(Collections.singleton(fileID));
			}
		}
		// 连接ftp服务器上
		try {
			openConnect();
			listener.onDownloadProgress("ftp连接成功", 0, null, sender);
		} catch (IOException e1) {
			e1.printStackTrace();
			listener.onDownloadProgress("ftp连接失败", 0, null, sender);
			return;
		}
		// 获取ftp服务器上文件的大小
		long serverSize = ftpCustomClient.getServerFileSize(downloadUrl);
		// A size of -1 is treated as the file being absent on the server.
		if (serverSize != -1) {
			L.d(TAG, "文件大小为：" + serverSize);
		} else {
			// 取不到值表示服务器上没有相关文件，并返回
			listener.onDownloadProgress("ftp上文件不存在", 0, null, sender);
			listener.onDownloadProgress("ftp文件下载失败", 0, null, sender);
			closeConnect();
			return;
		}

		// 生成本地文件的存放路径
		File mkFile = new File(filePath); // 新建文件夹
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		// No separator is added, so filePath must end with one, e.g. "/sdcard/im/" + "a.mp4".
		String path = filePath + fileName;
		File localFile = new File(path);
		File file = new File(path);
		// The old file is deleted because the stream below opens in append mode and would
		// otherwise add to stale bytes.
		if (file.exists()) {
			file.delete();
		}

		// 生成文件流，设置类型为二进制并根据文件流生成读取流
		ftpCustomClient.binary();
		BufferedInputStream bufGet = null;
		OutputStream pOut = null;
		try {
			bufGet = ftpCustomClient.getBinary(downloadUrl);
			pOut = new FileOutputStream(localFile, true);

			// 按百分比计算下载进度
			float step = serverSize / 100f;
			long currentSize = 0;
			long process = 0;
			byte b[] = new byte[1024 * 4];
			while (true) {
				int length = bufGet.read(b);
				// On pause, the bytes from the last read are not written and the partial file
				// stays on disk.
				if (length == -1 || isPaused(fileID)) {
					break;
				}
				pOut.write(b, 0, length);

				currentSize += length;
				if(((long) (currentSize / step)) != process) {
					process = (long) (currentSize / step);
					// 计算进度
					if (process % 1 == 0) {
						listener.onDownloadProgress("ftp文件正在下载", process, null,
								sender);
						L.d(TAG, "下载进度为: " + process);
					}
				}
			}
			pOut.flush();
			pOut.close();
			bufGet.close();
		} catch (IOException e) {
			// On a read or write error, both streams and the connection are closed before the
			// exception is rethrown to the caller.
			Util.closeQuietly(pOut);
			Util.closeQuietly(bufGet);
			try {
				closeConnect();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			throw e;
		}

		// 如果是停止下载的,则关闭链接并return
		if (isPaused(fileID)) {
			closeConnect();
			return;
		}
		// Only the success message carries the downloaded File.
		listener.onDownloadProgress("ftp文件下载成功", 0, new File(path), sender);
		closeConnect();
		listener.onDownloadProgress("ftp断开连接", 0, null, sender);
	}

	@Override
	public void uploadFile(FileModel fileModel, String uploadUrl,
			ILZFileTransferUploadProgressListener listener) throws IOException {
		if (!uploadBeforeOperate(uploadUrl, listener, fileModel)) {
			return;
		}

		// Exceptions inside the copy are caught there and turned into false, so the failure
		// message is sent and the connection is still closed.
		boolean flag = uploadingSingle(fileModel, uploadUrl, listener);

		if (flag) {
			listener.onUploadProgress("ftp文件上传成功", 0, fileModel);
		} else {
			listener.onUploadProgress("ftp文件上传失败", 0, fileModel);
		}

		closeConnect();
		listener.onUploadProgress("ftp断开连接", 0, fileModel);
	}

	/**
	 * 单个文件的上传<br>
	 * 描述:<br>
	 * 
	 * @param fileModel
	 * @param uploadUrl
	 * @param listener
	 * @return true:成功 false:失败
	 * @throws IOException
	 */
	private boolean uploadingSingle(FileModel fileModel, String uploadUrl,
			ILZFileTransferUploadProgressListener listener) throws IOException {
		boolean flag = true;
		BufferedOutputStream bufPut = null;
		BufferedInputStream bufIn = null;
		ftpCustomClient.binary();
		try {

			// Remote target is uploadUrl + "/" + the file's server name, inside the directory made
			// by uploadBeforeOperate.
			bufPut = ftpCustomClient.putBinary(uploadUrl
					+ "/" + fileModel.getFileServerName());
			bufIn = new BufferedInputStream(
					new FileInputStream(fileModel.getFile().getAbsolutePath()));

			float step = (float) fileModel.getFile().length() / 100f;
			int length = 0;
			long currentSize = 0;
			long process = 0;
			byte b[] = new byte[1024];

			while ((length = bufIn.read(b)) != -1) {
				bufPut.write(b, 0, length);
				currentSize = currentSize + length;
				if (((long) (currentSize / step)) != process) {
					process = (long) (currentSize / step);
					if (process % 1 == 0) {
						listener.onUploadProgress("ftp文件正在上传", process,
								fileModel);
						L.d(TAG, "上传进度为: " + process);
					}
				}
			}
			bufIn.close();
			bufPut.flush();
			// bufPut is nulled before close, so if close throws, the catch block does not try to
			// close it a second time.
			BufferedOutputStream put = bufPut;
			bufPut = null;
			put.close();
		} catch (Exception e) {
			flag = false;
			Util.closeQuietly(bufIn);
			Util.closeQuietly(bufPut);
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * 进行上传的前期准备<br>
	 * 描述:<br>
	 * 
	 * @param uploadUrl
	 * @param listener
	 * @param fileModel
	 * @return
	 * @throws IOException
	 */
	private boolean uploadBeforeOperate(String uploadUrl,
			ILZFileTransferUploadProgressListener listener, FileModel fileModel)
			throws IOException {
		// 链接ftp服务器
		try {
			openConnect();

			listener.onUploadProgress("ftp连接成功", 0, fileModel);
		} catch (Exception e1) {
			listener.onUploadProgress("ftp连接失败", 0, fileModel);
			e1.printStackTrace();
			return false;
		}

		// 生成上传目录
		ftpCustomClient.mkdir(uploadUrl);
		return true;
	}

	/**
	 * 连接ftp服务器<br>
	 * 描述:<br>
	 * 
	 * @throws IOException
	 */
	private void openConnect() throws IOException {
		// A fresh client replaces the field on every connect. If login, pwd or passive setup
		// fails, that client is closed and the exception is rethrown.
		ftpCustomClient = new FtpCustomClient(host, port);
		try {
			ftpCustomClient.login(username, password);
			ftpCustomClient.pwd();
			ftpCustomClient.setPassive(true);
		} catch (IOException e) {
			try {
				ftpCustomClient.closeServer();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * 关闭连接<br>
	 * 描述:<br>
	 * 
	 * @throws IOException
	 */
	private void closeConnect() throws IOException {
		if (ftpCustomClient != null) {
			ftpCustomClient.closeServer();
		}
	}

	private static boolean isPaused(String fileID) {
		synchronized (pauseDownFileList) {
			return pauseDownFileList.contains(fileID);
		}
	}
}
