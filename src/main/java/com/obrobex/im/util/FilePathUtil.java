/*
 * Builds and creates the app's folder layout, returning each path as a String with a trailing
 * slash or as a File. Most getters call getFileRootDir, append a fixed subfolder, and create it
 * with mkdirs. For some folders they also write an empty .nomedia marker through
 * createNoMediaFile, so the Android media scanner skips the contents. Per-user folders insert the
 * login name after removeSpecialCharacter strips separators, symbols and whitespace. The replaceTo
 * helpers switch a path between an original folder and its cache twin by plain string replacement.
 * The result of mkdirs is not checked, so callers get the path even if creation failed.
 */
package com.obrobex.im.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.obrobex.im.common.LZImApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * @Description: 应用程序内部文件存储路径工具类
 */
public class FilePathUtil {
	/**
	 * 应用程序文件根目录
	 * @param context Context
	 * @return String
	 */
	@SuppressLint("SdCardPath")
	public static String getFileRootDir(Context context){
		String savePath;
		// External storage is used whenever it is mounted, giving the fixed path
		// /sdcard/Leading/IM/; otherwise the tree lives under the app's private files directory,
		// so the root can change as storage is mounted or removed.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {// 判断外部存储是否可用
			savePath = "/sdcard/Leading/IM/";
		} else {
			savePath = context.getFilesDir().toString() + "/Leading/IM/";
		}
		File mkFile = new File(savePath);
		// mkdirs creates any missing parent folders, and every getter here repeats this
		// exists/mkdirs pair, ignoring a false result.
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		return savePath;
	}
	
	/**
	 * 头像存文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileHeadIconDir(Context context){
		// Returns "<root>headicon/" and also writes a .nomedia marker inside it.
		String savePath = getFileRootDir(context)+ "headicon/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	/**
	 * 头像磁盘缓存文件夹
	 * @param context Context
	 * @return File
	 */
	public static File getFileHeadIconFileDir(Context context){
		// Returns a File for "<root>headicon/diskcache/" rather than a String, and gives that
		// folder its own .nomedia marker.
		String savePath = getFileRootDir(context)+ "headicon/diskcache/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return mkFile;
	}

	/**
	 * 磁盘缓存文件夹
	 * @param context Context
	 * @return File
	 */
	public static File getDiskCacheDir(Context context){
		String savePath = getFileRootDir(context)+ "diskcache/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return mkFile;
	}
	
	
	/**
	 * 二维码文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileBarcodeIconDir(Context context){
		// No .nomedia marker is written here, so images saved in barcode/ stay visible to the
		// media scanner.
		String savePath = getFileRootDir(context)+ "barcode/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		return savePath;
	}
	
	/**
	 * 数据库文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileDBDir(Context context){
		String savePath = getFileRootDir(context)+ "db/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	
	
	/**
	 * 数据库文件夹下的调试标记文件是否存在
	 * @param context Context
	 * @return boolean
	 */
	public static boolean getFileDBDirDebuggerfordev(Context context){
		// Only tests whether the marker file exists; it creates neither db/ nor the file, so it
		// returns false until the file is placed there.
		String savePath = getFileRootDir(context)+ "db/debuggerforlz.txt";
		File mkFile = new File(savePath);
		
		return mkFile.exists();
	}
	
	/**
	 * 当前登录用户的原始发送文件存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileSendOriDic(Context context) {
		// If the stored login name is null, removeSpecialCharacter returns null, and string
		// concatenation inserts the text "null", giving "<root>null/file_send/".
		String user_Name = LZImApplication.getInstance().getSpUtil().getUserLoginName();
		user_Name = removeSpecialCharacter(user_Name);
		// For example, the login "dev user@x" becomes "devuserx", so the path is
		// "<root>devuserx/file_send/".
		String savePath = getFileRootDir(context) + user_Name +"/file_send/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	/**
	 * 当前登录用户的发送缓存文件存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileSendCacheDic(Context context) {
		String user_Name = LZImApplication.getInstance().getSpUtil().getUserLoginName();
		user_Name = removeSpecialCharacter(user_Name);
		// Cache twin of getFileSendOriDic; replaceToSendCacheDic and replaceToSendOriDic convert
		// paths between the two.
		String savePath = getFileRootDir(context) + user_Name +"/cache/file_send/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	/**
	 * 当前登录用户的原始接收文件存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileRecvOriDic(Context context) {
		String user_Name = LZImApplication.getInstance().getSpUtil().getUserLoginName();
		user_Name = removeSpecialCharacter(user_Name);
		// Unlike its cache twin, this folder gets no .nomedia marker, so received media can show
		// up in galleries.
		String savePath = getFileRootDir(context) + user_Name +"/file_recv/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		return savePath;
	}
	
	/**
	 * 当前登录用户的接收缓存文件存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileRecvCacheDic(Context context) {
		String user_Name = LZImApplication.getInstance().getSpUtil().getUserLoginName();
		user_Name = removeSpecialCharacter(user_Name);
		String savePath = getFileRootDir(context) + user_Name +"/cache/file_recv/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	/**
	 * 当前登录用户的截图缓存文件存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileScreenShotCacheDic(Context context) {
		String user_Name = LZImApplication.getInstance().getSpUtil().getUserLoginName();
		user_Name = removeSpecialCharacter(user_Name);
		String savePath = getFileRootDir(context) + user_Name +"/cache/ScreenShots/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	/**
	 * 公众群存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFilePublicGroupDic(Context context) {
		String user_Name = LZImApplication.getInstance().getSpUtil().getUserLoginName();
		user_Name = removeSpecialCharacter(user_Name);
		
		String savePath = getFileRootDir(context) + user_Name +"/file_publicgroup/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		return savePath;
	}

	/**
	 * 将原文件转成发送缓存文件的路径
	 * @param path String
	 * @return String
	 */
	public static String replaceToSendCacheDic(String path) {
		// String.replace substitutes every match, so ".../devuserx/file_send/a.jpg" becomes
		// ".../devuserx/cache/file_send/a.jpg". A path already in the cache also contains
		// "/file_send/" and would become ".../cache/cache/file_send/...", so pass only original
		// paths.
		return path.replace("/file_send/", "/cache/file_send/");
	}
	
	/**
	 * 将缓存文件转成发送原文件的路径
	 * @param path String
	 * @return String
	 */
	public static String replaceToSendOriDic(String path) {
		// Reverse of replaceToSendCacheDic; a path without "/cache/file_send/" comes back
		// unchanged.
		return path.replace("/cache/file_send/", "/file_send/");
	}
	
	/**
	 * 将原文件转成接收缓存文件的路径
	 * @param path String
	 * @return String
	 */
	public static String replaceToRecvCacheDic(String path) {
		// Same scheme as the send helpers, applied to the received-file folders.
		return path.replace("/file_recv/", "/cache/file_recv/");
	}
	
	/**
	 * 将缓存文件转成接收原文件的路径
	 * @param path String
	 * @return String
	 */
	public static String replaceToRecvOriDic(String path) {
		return path.replace("/cache/file_recv/", "/file_recv/");
	}
	/**
	 * 当前登录用户的上传图片存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileUploadForOADic(Context context) {
		String user_Name = LZImApplication.getInstance().getSpUtil().getUserLoginName();
		user_Name = removeSpecialCharacter(user_Name);
		
		String savePath = getFileRootDir(context) + user_Name +"/photo_upload/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	/**
	 * 网站图标文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileSiteIconDic(Context context) {
		String savePath = getFileRootDir(context) + "site/icon/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		createNoMediaFile(savePath);
		return savePath;
	}
	
	/**
	 * OA下载文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getFileOADownloadDic(Context context) {
		String savePath;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {// 判断外部存储是否可用
			// Uses its own root instead of getFileRootDir: "/sdcard/Leading/file/" when storage is
			// mounted, or "<files dir>/Leading/files/" otherwise.
			savePath = "/sdcard/Leading/file/";
		} else {
			savePath = context.getFilesDir().toString() + "/Leading/files/";
		}
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		return savePath;
	}
	
	/**
	 * APP软件文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getAppSoftDir(Context context){
		String savePath = getFileRootDir(context)+ "Soft/";
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		return savePath;
	}
	
	/**
	 * 获取log 日志存放文件夹
	 * @param context Context
	 * @return String
	 */
	public static String getLogFilePath(Context context){
		String savePath ="";

		// Also bypasses getFileRootDir, so crash logs go to Leading/lz_crashinfo/ beside the IM
		// tree rather than inside it.
		if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				// 判断外部存储是否可用
				savePath = "/sdcard/Leading/lz_crashinfo/";
		} else {
				savePath = context.getFilesDir().toString() + "/Leading/lz_crashinfo/";
		}
		File mkFile = new File(savePath);
		if (!mkFile.exists()) {
			mkFile.mkdirs();
		}
		return savePath;
	}
	
	/**
	 * 获取头像缓存文件夹路径
	 * @param context Context
	 * @return String
	 */
	public static String getHeadCacheFilePath(Context context){
		// Only builds the path. getFileHeadIconDir creates headicon/, but the cache/ subfolder is
		// not created here, so callers must create it before writing.
		String savePath = getFileHeadIconDir(context)+ "cache/";
		
		return savePath;
	}
	
	
	
	/**
	 * 隐藏图片
	 * @param savePath 文件路径
	 */
	public static void createNoMediaFile(String savePath){
		// Opening a FileOutputStream creates the empty marker or truncates an existing one, so
		// repeated calls leave the same result. A failure, such as a missing folder, is only
		// logged.
		String fileSavePath = savePath + ".nomedia";
		try {
		    FileOutputStream fos = new FileOutputStream(fileSavePath);
		     fos.close();
		   } catch (Exception e) {
			   L.d("NoMedia", "隐藏图片失败");
		   }
		
	}
	
	/**
	 * 移除字符串中的特殊字符和空白字符
	 * @param node String
	 * @return String
	 */
	public static String removeSpecialCharacter(String node) {

        // null is returned unchanged, and an empty string yields an empty string.
        if (node == null) {
            return null;
        }

        // The capacity is the input length plus 8; the output is never longer than the input,
        // because characters are only ever dropped.
        StringBuilder buf = new StringBuilder(node.length() + 8);

        int n = node.length();

        for (int i = 0; i < n; i++) {
            char ch = node.charAt(i);

            // Each listed character (< > & @ " ' \ / :) and any whitespace is dropped, and every
            // other character is copied, so "a b/c:d" becomes "abcd". Removing / and \ keeps a
            // login name from adding extra path levels.
            switch (ch) {
            case '<':
                buf.append("");

                break;

            case '>':
                buf.append("");

                break;

            case '&':
                buf.append("");

                break;

            case '@':
                buf.append("");

                break;

            case '"':
                buf.append("");

                break;

            case '\'':
                buf.append("");

                break;
            case '\\':
                buf.append("");

                break;
            case '/':
                buf.append("");

                break;
            case ':':
                buf.append("");
                
                break;
            default:

                if (Character.isWhitespace(ch)) {
                	buf.append("");
                } else {
                    buf.append(ch);
                }

                break;
            }
        }

        return (buf.toString());
    }
}
