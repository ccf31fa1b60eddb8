/*
 * Static helpers for files: formatting byte counts, classifying by extension, sorting, copying,
 * unique naming, deleting, opening with another app, and naming month-based directories on the
 * server. getExtension lowercases the text after the last dot, or gives an empty string when there
 * is no dot. It feeds the image check, the icon choice and the MIME lookup. No method keeps state
 * between calls.
 */
package com.obrobex.im.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.obrobex.im.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件工具类：文件大小、类型、图标、复制、删除、打开以及服务器上的存放目录
 */
public class FileUtil {

	private static final String TAG = "FileUtil";

	/** 服务器上聊天文件的根目录，按月分目录 */
	private static final String SERVER_MSG_FILE_DIR = "msgfile";

	/** 服务器上群共享文件的根目录，按月分目录 */
	private static final String SERVER_PG_SHARE_FILE_DIR = "pgsharefile";

	/**
	 * 字节数转换成文件大小的文字，例如 1536 为 "1.50KB"
	 */
	public static String changeLongToFileSize(long size) {
		// The decimal separator follows the default locale, so some locales print "1,50KB".
		DecimalFormat dFormat = new DecimalFormat("0.00");
		// Bands are powers of 1024: 1023 gives "1023B", 1024 gives "1.00KB", 1048576 gives
		// "1.00MB". Everything from 1 GiB up is shown in GB, and a negative size falls into the
		// first band, for example "-5B".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return dFormat.format(size / 1024.0) + "KB";
		} else if (size < 1073741824) {
			return dFormat.format(size / 1048576.0) + "MB";
		}
		return dFormat.format(size / 1073741824.0) + "GB";
	}

	public static String getFileSize(File file) {
		return changeLongToFileSize(file.length());
	}

	/**
	 * 文件大小，以KB为单位（保留两位小数）
	 */
	public static String getFileSizeForKB(File file) {
		// For example, 512 bytes gives "0.50".
		return new DecimalFormat("0.00").format(file.length() / 1024.0);
	}

	/**
	 * 多个文件的总字节数
	 */
	public static long getFileListLength(ArrayList<File> files) {
		// A long total, so several large files can't overflow. An empty list gives 0, and
		// File.length counts a missing file as 0.
		long length = 0;
		for (File file : files) {
			length += file.length();
		}
		return length;
	}

	/**
	 * 多个文件的总大小文字
	 */
	public static String getFileListSize(ArrayList<File> files) {
		return changeLongToFileSize(getFileListLength(files));
	}

	/**
	 * 按文件名（扩展名）判断是否为图片
	 */
	public static boolean checkFileIsImage(String fileName) {
		// Compares the lowercased extension, so "PHOTO.JPG" counts as an image, while a name with
		// no dot never does.
		String ext = getExtension(fileName);
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
				|| ext.equals("gif") || ext.equals("bmp");
	}

	/**
	 * 按扩展名设置文件图标
	 */
	public static void setFileIcon(ImageView imageView, String fileName) {
		// Unknown extensions and names with no dot fall through to the common icon.
		String ext = getExtension(fileName);
		int resId;
		if (ext.equals("doc") || ext.equals("docx")) {
			resId = R.drawable.file_doc;
		} else if (ext.equals("xls") || ext.equals("xlsx")) {
			resId = R.drawable.file_xls;
		} else if (ext.equals("ppt") || ext.equals("pptx")) {
			resId = R.drawable.file_ppt;
		} else if (ext.equals("pdf")) {
			resId = R.drawable.file_pdf;
		} else if (ext.equals("txt") || ext.equals("log")) {
			resId = R.drawable.file_txt;
		} else if (ext.equals("rar") || ext.equals("zip") || ext.equals("7z")) {
			resId = R.drawable.file_rar;
		} else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("amr")) {
			resId = R.drawable.file_mp3;
		} else if (ext.equals("avi") || ext.equals("mp4") || ext.equals("3gp")
				|| ext.equals("rmvb") || ext.equals("mkv") || ext.equals("wmv")) {
			resId = R.drawable.file_avi;
		} else if (ext.equals("flv")) {
			resId = R.drawable.file_flv;
		} else if (ext.equals("swf")) {
			resId = R.drawable.file_swf;
		} else if (ext.equals("htm") || ext.equals("html")) {
			resId = R.drawable.file_htm;
		} else if (ext.equals("exe") || ext.equals("apk")) {
			resId = R.drawable.file_exe;
		} else if (ext.equals("dwf") || ext.equals("dwg")) {
			resId = R.drawable.file_dwf;
		} else {
			resId = R.drawable.file_common;
		}
		imageView.setImageResource(resId);
	}

	/**
	 * 文件夹在前、文件在后，各自按名称排序（不区分大小写）
	 */
	public static File[] sort(File[] files) {
		// A null array is returned as is. Otherwise the array is sorted in place and the same
		// array is returned.
		if (files == null) {
			return files;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				// When exactly one side is a directory, that side sorts first, whatever the names.
				if (lhs.isDirectory() != rhs.isDirectory()) {
					return lhs.isDirectory() ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		return files;
	}

	/**
	 * Creates or truncates toPath and copies the bytes through an 8 KiB buffer.
	 */
	public static void copyFile(String fromPath, String toPath) throws IOException {
		InputStream in = new FileInputStream(fromPath);
		try {
			// Opened inside the outer try, so the input stream is still closed if the output can't
			// be opened.
			OutputStream out = new FileOutputStream(toPath);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 目录下已有同名文件时，在扩展名前加 (1)、(2)...，返回不重名的文件名
	 */
	public static String createUniqueFileName(String fileName, String dirPath) {
		String name = fileName;
		String ext = "";
		// dot > 0 keeps a name that starts with a dot, such as ".nomedia", whole, so its suffix
		// goes at the end as ".nomedia(1)".
		int dot = fileName.lastIndexOf(".");
		if (dot > 0) {
			name = fileName.substring(0, dot);
			ext = fileName.substring(dot);
		}
		String uniqueName = fileName;
		int i = 1;
		// If "a.txt" and "a(1).txt" both exist, the loop tries "a(1).txt" and then returns
		// "a(2).txt". Only the name is returned; no file is created.
		while (new File(dirPath, uniqueName).exists()) {
			uniqueName = name + "(" + i + ")" + ext;
			i++;
		}
		return uniqueName;
	}

	/**
	 * 删除路径：文件直接删除，文件夹删除其中所有内容（保留文件夹本身）。路径不存在视为成功
	 * 
	 * @return true:全部删除成功
	 */
	public static boolean delFileByPath(String path) {
		File file = new File(path);
		// A path that does not exist counts as success.
		if (!file.exists()) {
			return true;
		}
		if (file.isFile()) {
			return file.delete();
		}
		boolean result = true;
		// listFiles gives null when the directory can't be listed, and that case returns true
		// without deleting anything.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// Empties the subdirectory first, because File.delete fails on a non-empty
					// directory. Failures are ANDed into the result, but the loop keeps deleting
					// the rest.
					result &= delFileByPath(child.getPath());
					result &= child.delete();
				} else {
					result &= child.delete();
				}
			}
		}
		L.d(TAG, "删除目录内容: " + path + " 结果: " + result);
		return result;
	}

	/**
	 * 删除文件夹中不再使用的图标文件（不在 usedFileNames 中的文件）
	 */
	public static boolean delOldHeadioc(String dirPath, List<String> usedFileNames) {
		// A missing directory gives null here and returns true. Subdirectories are never touched.
		File[] files = new File(dirPath).listFiles();
		boolean result = true;
		if (files != null) {
			for (File file : files) {
				// Matching is exact and case-sensitive on the file name alone.
				if (file.isFile() && !usedFileNames.contains(file.getName())) {
					result &= file.delete();
				}
			}
		}
		return result;
	}

	/**
	 * 用系统中能处理该类型的应用打开文件
	 */
	public static void openFile(Context context, String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			Toast.makeText(context, R.string.openfile_noexist, Toast.LENGTH_SHORT).show();
			return;
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(filePath));
		if (mimeType == null) {
			mimeType = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets this start an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			L.d(TAG, "没有可以打开该文件的应用: " + filePath);
			Toast.makeText(context, R.string.openfile_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 当前聊天文件在服务器上的存放目录，例如 "msgfile/201501"
	 */
	public static String getCurretnServerMsgFileDirectroy() {
		// For example, in January 2015 this gives "msgfile/201501".
		return SERVER_MSG_FILE_DIR + "/" + currentMonth();
	}

	/**
	 * 当前群共享文件在服务器上的存放目录，例如 "pgsharefile/201501"
	 */
	public static String getCurretnServerPGShareFileDirectroy() {
		return SERVER_PG_SHARE_FILE_DIR + "/" + currentMonth();
	}

	private static String currentMonth() {
		// Locale.US keeps the digits ASCII. The month follows the device's default time zone.
		return new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
	}

	private static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf(".");
		// "Report.PDF" gives "pdf", "archive.tar.gz" gives "gz", and both "README" and "a." give
		// "".
		return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
	}
}
