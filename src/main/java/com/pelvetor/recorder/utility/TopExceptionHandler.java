package com.pelvetor.recorder.utility;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an uncaught exception to "stack.trace" in the app's files, offered as a crash report on
 * the next start, then hands it to the previous handler.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public TopExceptionHandler(Context ctx) {
        mContext = ctx.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * The tag, the exception and its frames, then each cause with its frames.
     */
    public static String formatException(Throwable e, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag).append('\n');
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e)
                sb.append("Caused by: ");
            sb.append(t.toString()).append('\n');
            for (StackTraceElement frame : t.getStackTrace())
                sb.append("    at ").append(frame.toString()).append('\n');
        }
        return sb.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try (FileOutputStream out = mContext.openFileOutput("stack.trace", Context.MODE_PRIVATE)) {
            out.write(formatException(e, t.getName()).getBytes("UTF-8"));
        } catch (IOException ignored) {
            // the crash goes on to the previous handler anyway
        }
        if (mDefaultHandler != null && mDefaultHandler != this)
            mDefaultHandler.uncaughtException(t, e);
    }
}
