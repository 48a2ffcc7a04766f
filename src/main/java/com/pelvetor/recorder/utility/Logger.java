/*
 * Writes tagged, timestamped log lines to a private app file and drops lines below a configurable
 * threshold. The threshold is compared with android.util.Log priorities, so a level of 4 keeps
 * info, warning and error lines but drops debug ones. Writes are synchronized on the class, which
 * also keeps the shared date formatter from being used by two threads at once.
 */
package com.pelvetor.recorder.utility;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvetor.recorder.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	
	/**
	 * Minimum priority to write; 0 writes everything.
	 */
	private static volatile int sLevel = 0; 

	private static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);

	private static final String LOG_FILE_NAME = "log.trace";

	public static synchronized void enable(App context, int level) {
		sLevel = level;
        // Levels below 2 start from an empty log by deleting the existing file.
        if (sLevel < 2) {
        	deleteFile(context);
        }
	}

	private static void deleteFile(Context context) {
		context.deleteFile(LOG_FILE_NAME);
	}
	
	private static synchronized void write(int level, String tag, String text) {
		if (sLevel <= level) {
			final StringBuilder log = new StringBuilder();
			// Line format is the tag, the numeric priority, the timestamp, then the text, e.g.
			// 'VREC 6 <time>: text'.
			log.append(tag).append(" ").append(level).append(" ").append(sFormatter.format(new Date())).append(": ");
			log.append(text).append("\n");
	        
	        writeToFile(log.toString());
		}
	}
    
    private static synchronized void writeToFile(String data) {
    	final Context context = App.get();
    	// The size is checked before writing, so the file can grow a little past 128 KB before the
    	// next write starts it over.
    	final File file = new File(context.getFilesDir().getAbsolutePath() + "/" + LOG_FILE_NAME);
    	try {
            // Start a new file once the log exceeds 128 KB, otherwise append
            try (FileOutputStream w = context.
					openFileOutput(LOG_FILE_NAME, file.length() > 128 * 1024 ? Context.MODE_PRIVATE : Context.MODE_APPEND)) {
				w.write(data.getBytes());
			}
		} catch (IOException ignore) {}
    }
	
	/**
	 * Log a debug message.
	 */
	public static void d(@NonNull String msg) {
		write(Log.DEBUG, "VREC", msg);
	}

	/**
	 * Log an error message.
	 */
	public static void e(@NonNull String msg) {
		write(Log.ERROR, "VREC", msg);
	}

	/**
	 * Log a warning message.
	 */
	public static void w(@NonNull String msg) {
		write(Log.WARN, "VREC", msg);
	}

	/**
	 * Log an info message.
	 */
	public static void i(@NonNull String msg) {
		write(Log.INFO, "VREC", msg);
	}

    public static void log(@NonNull String tag, Throwable exception) {
    	// Exceptions are formatted only when the level is at least 1, so level 0 skips them even
    	// though it writes every other message.
    	if (sLevel >= 1) {
			final String msg = TopExceptionHandler.formatException(exception, tag);
			write(Log.ERROR, "VREC", msg);
		}
    }

	public static void log(@NonNull String tag, String message) {
		write(Log.ERROR, "VREC", tag + ":" + message);
	}
	
}
