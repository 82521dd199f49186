/*
 * Installs one shared instance as the process-wide handler for exceptions nothing caught.
 * getInstance gives that instance; init must run first to supply the context and remember the
 * previous handler. Each uncaught throwable is formatted once, then logged, saved as a timestamped
 * text report, and handed to the remembered handler.
 */
package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.os.Build;

import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches exceptions no code handled: logs them, writes a report (time, device, stack) to the
 * app's "crash" folder, then lets the system's handler end the process as before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CommonLog log = LogFactory.createLog("CrashHandler");
	private static CrashHandler instance;

	private Context ctx;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/** Becomes the default handler of every thread, keeping the one it replaces. */
	public void init(Context context) {
		// Keeps the application context so a crash handler living as long as the process does not
		// hold an activity; uses context itself when there is none.
		ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skips a repeated init, which would otherwise store this instance as its own previous
		// handler and make uncaughtException call itself endlessly.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stack = new StringWriter();
		ex.printStackTrace(new PrintWriter(stack));
		log.e("uncaught in " + thread.getName() + ": " + stack);
		saveReport(thread, stack.toString());
		// If no handler was set before init, the exception is only logged and saved; nothing here
		// ends the process.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveReport(Thread thread, String stack) {
		if (ctx == null) {
			return;
		}
		File dir = new File(ctx.getFilesDir(), "crash");
		// If the folder cannot be made, no report is written, but the exception is still passed
		// on.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		// Time to the second gives names like crash-yyyyMMdd-HHmmss.txt; a second report in the
		// same second overwrites the first.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(dir, "crash-" + time + ".txt"));
			writer.write("time: " + time + "\n");
			writer.write("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n");
			writer.write("thread: " + thread.getName() + "\n\n");
			writer.write(stack);
		} catch (IOException e) {
			log.e("saveReport: " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
