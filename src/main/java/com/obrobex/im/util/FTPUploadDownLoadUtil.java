/*
 * Moves single files between local storage and an FTP server, reading host, port and credentials
 * from preferences when constructed. Each public transfer opens its own connection through
 * openConnect, reports stages and whole-number percentages to a listener, and closes the
 * connection on its normal paths. Uploads go uploadSingleFile, then uploadBeforeOperate (connect
 * and make the remote folder), then uploadingSingle (binary copy). Downloads ask the server for
 * the file size first, recreate the local file, then copy in binary or ASCII mode. The static
 * pauseDownFileList is shared by all instances; a download whose ID appears in it stops at the
 * next chunk.
 */
package com.obrobex.im.util;

import com.obrobex.im.bean.FileModel;
import com.obrobex.im.common.LZImApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;

import org.apache.commons.net.io.Util;

/**
 * FTP上传下载工具
 */
public class FTPUploadDownLoadUtil {

	private static final String TAG = "FTPUploadDownLoadUtil";

	// 暂停下载的文件ID列表
	public static LinkedList<String> pauseDownFileList = new LinkedList<String>();

	private String hostName;// 地址
	private int serverPort;// 端口号
	private String userName;// 用户名
	private String password;// 密码

	/**
	 * Each openConnect call replaces this with a new client, and every transfer method uses
	 * whatever client was opened last, so overlapping transfers on one instance would share the
	 * later client.
	 */
	private FtpCustomClient ftpCustomClient;

	/**
	 * 从配置中读取FTP服务器的连接参数
	 */
	public FTPUploadDownLoadUtil() {
		LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
		hostName = spUtil.getFileServerIP();
		// Integer.parseInt throws NumberFormatException if the stored port is not a plain integer,
		// so construction fails before any connection is tried.
		serverPort = Integer.parseInt(spUtil.getFileServerPort());
		userName = spUtil.getFileFtpUserName();
		password = spUtil.getFileFtpUserPassWord();
	}

	/**
	 * 上传单个文件
	 * @param fileModel
	 * @param savePath
	 * @param uploadProgressListener
	 * @throws IOException
	 */
	public void uploadSingleFile(FileModel fileModel, String savePath,
			FtpFileUploadProgressListener uploadProgressListener) throws IOException {
			// If connecting fails, uploadBeforeOperate has already reported the failure with the
			// file model, and nothing further is sent, not even the disconnect message.
			if (uploadBeforeOperate(savePath, uploadProgressListener, fileModel)) {

				boolean flag = uploadingSingle(fileModel, savePath, uploadProgressListener);

				if (flag) {
					uploadProgressListener.onUploadProgress("ftp文件上传成功", 0,
							fileModel);
				} else {
					uploadProgressListener.onUploadProgress("ftp文件上传失败", 0,
							fileModel);
				}

				// Reached after both the success and the failure message; an IOException from the
				// binary() call in uploadingSingle, which sits outside its try, skips this and
				// goes to the caller.
				closeConnect();
				uploadProgressListener.onUploadProgress("ftp断开连接", 0,null);
			} 
	}

	/**
	 * 上传单个文件的具体实现方法 二进制方式
	 * @param fileModel
	 * @param savePath
	 * @return
	 */
	private boolean uploadingSingle(FileModel fileModel, String savePath,
			FtpFileUploadProgressListener uploadProgressListener)
			throws IOException {
		// 结果判断，是否上传成功
		boolean flag = true;
		// 设置为二进制传输
		ftpCustomClient.binary();
		BufferedOutputStream bufPut = null;
		BufferedInputStream bufIn = null;
		try {
			// The remote path is savePath joined to the server-side name with a slash; for
			// example, "upload" and "x.jpg" give "upload/x.jpg". uploadBeforeOperate asks the
			// server to mkdir savePath first.
			bufPut = ftpCustomClient.putBinary(savePath + "/"
					+ fileModel.getFileServerName());
			bufIn = new BufferedInputStream(new FileInputStream(fileModel
					.getFile().getAbsolutePath()));
			long fileSize = 0;// 文件总大小
			long currentSize = 0;// 开始上传的大小
			
			/* 获取文件的总大小 */
			fileSize = fileModel.getFile().length();
			float step = 0;// 百分之一的文件大小
			// One percent of the file in bytes, so truncating currentSize / step gives the
			// whole-number percentage. For a 250,000-byte file step is 2500: after one 1024-byte
			// read 0.41 truncates to 0 and nothing is reported; after three reads 3072 / 2500 =
			// 1.23 gives 1, and the listener receives 1.
			step = fileSize / (float) 100;
			long process = 0;// 上传进度

			/* 定义每次写入的byte */
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = bufIn.read(buffer)) != -1) {
				bufPut.write(buffer, 0, length);
				currentSize += length;
				// The listener is called only when the percentage changes, which gives at most one
				// call per percent rather than one per chunk.
				if ((long) (currentSize / step) != process) {
					process = (long) (currentSize / step);
					if (process % 1 == 0) {
						uploadProgressListener.onUploadProgress("ftp文件正在上传",
								process, fileModel);
						L.d("FTPUploadDownLoadUtil", "上传进度为: "+process);
					}
				}
			}
			bufIn.close();
			// Nulling each stream after closing it keeps the finally block from closing it a
			// second time.
			bufIn = null;
			bufPut.flush();
			// bufPut is cleared before close() so that, if close throws, finally does not close
			// the same stream again; that exception still turns the result into false.
			BufferedOutputStream put = bufPut;
			bufPut = null;
			put.close();
		} catch (Exception e) {
			// Any failure while opening or copying is caught here and reaches the caller only as a
			// false result.
			flag = false;
			e.printStackTrace();
		} finally {
			Util.closeQuietly(bufIn);
			Util.closeQuietly(bufPut);
		}
		return flag;
	}

	/**
	 * 上传单个文件的具体实现方法 ascii方式
	 * @param fileModel
	 * @param savePath
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean uploadingSingle2(FileModel fileModel, String savePath,
			FtpFileUploadProgressListener uploadProgressListener)
			throws IOException {
		// 结果判断，是否上传成功
		boolean flag = true;
		// 设置为ascii传输
		ftpCustomClient.ascii();
		BufferedWriter bufAppe = null;
		FileReader fIn = null;
		BufferedReader bufIn = null;
		try {
			// appendAscii adds the text after any existing remote content instead of replacing it,
			// and FileReader decodes the local file with the platform default charset.
			bufAppe = ftpCustomClient.appendAscii(savePath + "/"
					+ fileModel.getFileServerName());
			fIn = new FileReader(fileModel.getFile().getAbsolutePath());
			bufIn = new BufferedReader(fIn);
			long fileSize = 0;// 文件总大小
			long currentSize = 0;// 开始上传的大小
			/* 获取文件的总大小 */
			fileSize = fileModel.getFile().length();
			float step = 0;// 百分之一的文件大小
			step = fileSize / (float) 100;
			long process = 0;// 上传进度
			/* 定义每次写入的char */
			char[] buffer = new char[1024];
			int length = 0;
			// Uses the same percentage scheme as the binary upload, but counts the characters read
			// instead of bytes.
			while ((length = bufIn.read(buffer)) != -1) {
				bufAppe.write(buffer, 0, length);
				currentSize += length;
				if ((long) (currentSize / step) != process) {
					process = (long) (currentSize / step);
					if (process % 1 == 0) {
						uploadProgressListener.onUploadProgress("ftp文件正在上传",
								process, fileModel);
						L.d("FTPUploadDownLoadUtil", "上传进度为: "+process);
					}
				}
			}
			bufIn.close();
			bufAppe.flush();
			bufAppe.close();
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} 
		return flag;
	}

	/**
	 * 上传前先与FTP服务器建立通信
	 * @param savePath
	 * @param uploadProgressListener
	 * @return
	 * @throws IOException 
	 */
	private boolean uploadBeforeOperate(String savePath,
			FtpFileUploadProgressListener uploadProgressListener, FileModel fileModel) throws IOException {
		// A connection failure is reported with the file model, so the listener can tell which
		// upload failed, and success is reported with null. The mkdir call below is outside the
		// try, so an IOException from it leaves uploadSingleFile without any failure message.
		try {
			// 打开FTP服务的连接
			openConnect();
			uploadProgressListener.onUploadProgress("ftp连接成功", 0, null);
		} catch (Exception e) {
			uploadProgressListener.onUploadProgress("ftp连接失败", 0, fileModel);
			e.printStackTrace();
			return false;
		}

		// 在服务器上创建目录
		ftpCustomClient.mkdir(savePath);
		return true;
	}

	/**
	 * @Description 单个文件的下载（二进制方式）
	 */
	public void downloadSingleFile(String FilePath, String localPath,
			String storeName, String fileID,
			FtpFileDownLoadProgressListener downLoadProgressListener)
			throws Exception {
		// Clears a pause left over from an earlier attempt at the same file; otherwise the new
		// download would stop before writing anything.
		if (pauseDownFileList.contains(fileID)) {
			pauseDownFileList.remove(fileID);
		}

		
		try {
			openConnect();
			downLoadProgressListener.onDownLoadProgress("ftp连接成功", 0, null);
		} catch (IOException e1) {
			e1.printStackTrace();
			downLoadProgressListener.onDownLoadProgress("ftp连接失败", 0, null);
			return;
		}

		/* 判断该文件是否存在 */
		long fileSize = ftpCustomClient.getServerFileSize(FilePath);
		// A size of -1 is treated as the file not existing on the server; any other value,
		// including 0, starts the transfer.
		if (fileSize != -1) {

			OutputStream out = null;

			L.d(TAG, "文件大小为："+fileSize);
			/* 在本地磁盘上创建目录 */
			File mkFile = new File(localPath);
			if (!mkFile.exists()) {
				mkFile.mkdirs();
			}
			// localPath is joined directly, so it must end with a separator:
			// "/sdcard/Leading/file/" plus "a.pdf" is correct, but "/sdcard/Leading/file" gives
			// "/sdcard/Leading/filea.pdf".
			String localFilePathFull = localPath + storeName;// 本地文件存储的绝对路径
			File localFile = new File(localFilePathFull);
			
			/* 判断磁盘上是否存在要下载文件，若存在则删除 */
			File file = new File(localFilePathFull);
			// The old copy is deleted because the stream below opens in append mode; without the
			// delete, the new bytes would follow the previous contents.
			if (file.exists()) {
				file.delete();
			}
			
			ftpCustomClient.binary();// 设置为2进制传输
			BufferedInputStream bufGet = null;
			try {
			bufGet = ftpCustomClient.getBinary(FilePath);// 返回文件流
			out = new FileOutputStream(localFile, true);// 打开本地文件的流
			long currentSize = 0;// 开始下载的大小
			float step = 0;// 百分之一的文件大小
			step = fileSize / (float) 100;
			long process = 0;// 下载进度
			/* 循环开始写了 */
			int i;
			byte[] bt = new byte[1024];
			while (true) {
				if ((i = bufGet.read(bt)) == -1) {
					break;
				}
				// Checked after each read and before writing, so a pause discards the chunk just
				// read and leaves a partial local file.
				if (pauseDownFileList.contains(fileID)) {
					break;
				}
				out.write(bt, 0, i);
				currentSize += i;
				if ((long) (currentSize / step) != process) {
					process = (long) (currentSize / step);
					if (process % 1 == 0) {
						downLoadProgressListener.onDownLoadProgress(
								"ftp文件正在下载", process,null);
						L.d(TAG, "下载进度为: "+process);
					}
				}
			}
			out.flush();
			out.close();
			bufGet.close();
			} catch (Exception e) {
				Util.closeQuietly(out);
				Util.closeQuietly(bufGet);
				try {
					closeConnect();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				throw e;
			}

			// A paused download closes the connection and returns without the success or
			// disconnect messages, and the partial file stays on disk.
			if (pauseDownFileList.contains(fileID)) {
				closeConnect();
				return;
			}
			/* 通知文件下载完成 */
			downLoadProgressListener.onDownLoadProgress("ftp文件下载成功", 0, new File(localFilePathFull));
			closeConnect();
			downLoadProgressListener.onDownLoadProgress("ftp断开连接", 0,null);
		} else {
			// In the missing-file branch, two messages are sent and the connection is closed, but
			// no disconnect message follows.
			downLoadProgressListener.onDownLoadProgress("ftp上文件不存在", 0,null);
			// 文件下载失败
			downLoadProgressListener.onDownLoadProgress("ftp文件下载失败", 0,
					null);
			closeConnect();
		}

	}
	
	/**
	 * @Description 单个文件的下载（ascii方式）
	 */
	public void downloadSingleFile2(String filePath, String localPath,
			String storeName, String fileID,
			FtpFileDownLoadProgressListener downLoadProgressListener)
			throws Exception {
		if (pauseDownFileList.contains(fileID)) {
			pauseDownFileList.remove(fileID);
		}

		try {
			openConnect();
			downLoadProgressListener.onDownLoadProgress("ftp连接成功", 0, null);
		} catch (IOException e1) {
			e1.printStackTrace();
			downLoadProgressListener.onDownLoadProgress("ftp连接失败", 0, null);
			return;
		}

		/* 判断该文件是否存在 */
		long fileSize = ftpCustomClient.getServerFileSize(filePath);
		if (fileSize != -1) {

			L.d(TAG, "文件大小为："+fileSize);
			/* 在本地磁盘上创建目录 */
			File mkFile = new File(localPath);
			if (!mkFile.exists()) {
				mkFile.mkdirs();
			}
			String localFilePathFull = localPath + storeName;// 本地文件存储的绝对路径
			File localFile = new File(localFilePathFull);
			/* 判断本地是否存在要下载文件，若存在则删除 */
			File file = new File(localFilePathFull);
			if (file.exists()) {
				file.delete();
			}

			// 开始下载，采用ascii传输，用字符流读取写入
			ftpCustomClient.ascii();
			BufferedReader bufGet = ftpCustomClient.getAscii(filePath);

			// FileWriter truncates any existing file, and PrintWriter records write errors
			// internally instead of throwing them.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
					localFilePathFull)));
			long currentSize = 0;// 开始下载的大小
			float step = 0;// 百分之一的文件大小
			step = fileSize / (float) 100;
			long process = 0;// 下载进度

			int c;
			char[] ct = new char[1024];
			while (true) {
				if ((c = bufGet.read(ct)) == -1) {
					break;
				}
				if (pauseDownFileList.contains(fileID)) {
					break;
				}

				out.write(ct, 0, c);
				currentSize += c;
				if ((long) (currentSize / step) != process) {
					process = (long) (currentSize / step);
					if (process % 1 == 0) {
						downLoadProgressListener.onDownLoadProgress(
								"ftp文件正在下载", process,null);
						L.d(TAG, "下载进度为: "+process);

					}
				}
			}

			bufGet.close();
			out.close();

			// A paused ASCII download closes the connection and returns here without the success message.
			if (pauseDownFileList.contains(fileID)) {
				closeConnect();
				return;
			}
			/* 通知文件下载完成 */
			downLoadProgressListener.onDownLoadProgress("ftp文件下载成功", 0,
					new File(localFilePathFull));
			closeConnect();
			downLoadProgressListener.onDownLoadProgress("ftp断开连接", 0,null);
		} else {
			downLoadProgressListener.onDownLoadProgress("ftp上文件不存在", 0,
					null);
			// 文件下载失败
			downLoadProgressListener.onDownLoadProgress("ftp文件下载失败", 0,
					null);
		}
}

	/**
	 * 打开FTP服务的连接 
	 * @throws IOException
	 */
	public void openConnect() throws IOException {
		// Creates a fresh client and overwrites the previous reference, so closeConnect can only
		// close the latest one. Login comes first; the working directory query and passive mode
		// are set before any transfer command.
		ftpCustomClient = new FtpCustomClient(hostName, serverPort);
		ftpCustomClient.login(userName, password);
				
		// 获取当前的工作目录
		ftpCustomClient.pwd();

		// 设置连接模式为被动传输模式
		ftpCustomClient.setPassive(true);

	}

	/** 上传监听的接口 */
	public interface FtpFileUploadProgressListener {
		/**
		 * currentStep is a readable status text. progress is a whole percentage while bytes are
		 * copied and 0 for every status message. fileModel is null for the connection-success and
		 * disconnect messages.
		 */
		void onUploadProgress(String currentStep, long progress,
				FileModel fileModel);
	}

	/** 下载监听的接口 */
	public interface FtpFileDownLoadProgressListener {
		/**
		 * file is non-null only with the success message, and progress is non-zero only while
		 * bytes are being copied.
		 */
		void onDownLoadProgress(String currentStep, long progress, File file);
	}

	/**
	 * 关闭FTP服务器的连接
	 * @throws IOException 
	 */
	public void closeConnect() throws IOException {
		/* 关闭ftp服务器连接 */
		if (ftpCustomClient != null) {
			// Does nothing before the first openConnect; after that, it closes the most recently
			// opened client.
			ftpCustomClient.closeServer();
		}
	}

}
