/*
 * Singleton uncaught-exception handler. init installs it as the default and remembers the previous
 * default handler. Each uncaught throwable is logged, written to a time-stamped crash file in the
 * log folder, and then passed on to that previous handler.
 */
package com.obrobex.im.common;

import android.content.Context;
import android.util.Log;

import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * 捕捉未知异常：把异常信息写入崩溃日志文件夹，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// Calling init again only updates the context. The check stops the handler from saving
		// itself as the previous handler, which would make it call itself over and over.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String crashInfo = Log.getStackTraceString(ex);
		L.e(TAG, crashInfo);
		try {
			// One file is written per crash, named by the time to the second; the FileWriter does
			// not append, so two crashes in the same second share one file and the later one
			// replaces it.
			FileWriter writer = new FileWriter(FilePathUtil.getLogFilePath(mContext) + "crash-"
					+ LZDateUtil.date2Str(new Date(), "yyyyMMddHHmmss") + ".log");
			writer.write(crashInfo);
			writer.close();
		} catch (IOException e) {
			L.e(TAG, "崩溃日志写入失败: " + e.getMessage());
		}
		// If no previous handler was saved, nothing more happens after the log is written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
