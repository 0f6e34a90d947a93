// Stand-in for the maker's logging SDK (com.pelvaro.worx.sdk.CtxLog): levelled lines to android.util.Log and to
// rotating files in the app's "CtxLogs" folder, cleared by u() and zipped by L().
package com.pelvaro.worx.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CtxLog {
    // A line is kept when its level is at or below the set level: 5 is the normal level, 15 logs everything.
    public static final int CRITICAL = 1, ERROR = 2, WARNING = 3, INFO = 4, DETAIL = 5, DEBUG = 10, VERBOSE = 12,
            TRACE = 15;
    private static final String LOG_DIR = "CtxLogs", LOG_FILE = "CtxLog", CRASH_FILE = "CrashLogs.txt";
    private static Context context;
    private static int level = DETAIL, target = 3, maxFileSizeMb = 2, maxFileCount = 5, logMode, perfLevel;
    private static boolean enabled = true;
    private static long clearingTime;

    private CtxLog() {}

    /** Keeps the app context for the log folder and records uncaught exceptions in CrashLogs.txt. */
    public static synchronized void initialize(Context ctx, boolean unused) {
        boolean first = context == null;
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (!first) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            append(new File(logDir(), CRASH_FILE), line(CRITICAL, thread.getName(), "Uncaught exception", e));
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public static synchronized int getLevel() { return level; }
    public static synchronized void setLogLevel(int newLevel) { level = newLevel; }
    public static void setLogLevel(int newLevel, boolean fromPolicy) { setLogLevel(newLevel); }
    public static void D(int newLevel) { setLogLevel(newLevel); }
    public static synchronized void setEnabled(boolean on) { enabled = on; }
    public static void setLogEnabled(boolean on, boolean fromPolicy) { setEnabled(on); }
    public static synchronized void setLogMode(int mode) { logMode = mode; }
    /** Bit 1 writes to the log files, bit 2 to android.util.Log. */
    public static synchronized void setLogTarget(int newTarget, boolean fromPolicy) { target = newTarget; }
    public static synchronized void setMaxFileSize(int megabytes, boolean fromPolicy) { maxFileSizeMb = megabytes; }
    public static synchronized void setMaxFileCount(int count, boolean fromPolicy) { maxFileCount = Math.max(1, count); }
    public static synchronized void setPerfLoggerLevel(int perfLoggerLevel, boolean fromPolicy) { perfLevel = perfLoggerLevel; }

    /** A policy clearing time later than the last one applied empties the logs. */
    public static synchronized void setClearingTime(long time) {
        if (time > clearingTime) u();
        clearingTime = time;
    }

    public static void Critical(String tag, String msg) { log(CRITICAL, tag, msg, null); }
    public static void Error(String tag, String msg) { log(ERROR, tag, msg, null); }
    public static void logError(String tag, String msg) { log(ERROR, tag, msg, null); }
    public static void ErrorWithException(String tag, String msg, Throwable t) { log(ERROR, tag, msg, t); }
    public static void ErrorWithThrowable(String tag, String msg, Throwable t) { log(ERROR, tag, msg, t); }
    public static void logException(String tag, String msg, Throwable t) { log(ERROR, tag, msg, t); }
    public static void k(String tag, String msg, Throwable t) { log(ERROR, tag, msg, t); }
    public static void l(String tag, String format, Object... args) { logf(ERROR, tag, format, args); }
    public static void Warning(String tag, String msg) { log(WARNING, tag, msg, null); }
    public static void WarningWithException(String tag, String msg, Throwable t) { log(WARNING, tag, msg, t); }
    public static void WarningWithThrowable(String tag, String msg, Throwable t) { log(WARNING, tag, msg, t); }
    public static void WarningFormat(String tag, String format, Object... args) { logf(WARNING, tag, format, args); }
    public static void q(String tag, String msg, Throwable t) { log(WARNING, tag, msg, t); }
    public static void r(String tag, String format, Object... args) { logf(WARNING, tag, format, args); }
    public static void Info(String tag, String msg) { log(INFO, tag, msg, null); }
    public static void InfoFormat(String tag, String format, Object... args) { logf(INFO, tag, format, args); }
    public static void logFormat(String tag, String format, Object... args) { logf(INFO, tag, format, args); }
    public static void n(String tag, String msg, Throwable t) { log(INFO, tag, msg, t); }
    public static void o(String tag, String format, Object... args) { logf(INFO, tag, format, args); }
    public static void Detail(String tag, String msg) { log(DETAIL, tag, msg, null); }
    public static void a(String tag, String msg, Throwable t) { log(DETAIL, tag, msg, t); }
    public static void b(String tag, String msg) { log(DETAIL, tag, msg, null); }
    public static void Debug(String tag, String msg) { log(DEBUG, tag, msg, null); }
    public static void g(String tag, String msg) { log(DEBUG, tag, msg, null); }
    public static void h(String tag, String msg, Throwable t) { log(DEBUG, tag, msg, t); }
    public static void i(String tag, String format, Object... args) { logf(DEBUG, tag, format, args); }
    public static void Verbose(String tag, String msg) { log(VERBOSE, tag, msg, null); }
    public static void d(String tag, String msg) { log(VERBOSE, tag, msg, null); }
    public static void e(String tag, String msg, Throwable t) { log(VERBOSE, tag, msg, t); }
    public static void f(String tag, String format, Object... args) { logf(VERBOSE, tag, format, args); }
    public static void Trace(String tag, String msg) { log(TRACE, tag, msg, null); }
    public static void trace(String tag, String msg) { log(TRACE, tag, msg, null); }
    public static void traceFormat(String tag, String format, Object... args) { logf(TRACE, tag, format, args); }

    /** Writes a data dump (e.g. a fetched config) to its own file in the log folder at debug level. */
    public static synchronized void t(String name, byte[] data) {
        if (!enabled || level < DEBUG || context == null || (target & 1) == 0) return;
        try (FileOutputStream out = new FileOutputStream(new File(logDir(), name))) {
            out.write(data);
        } catch (IOException e) {
            Log.w("CtxLog", "cannot write " + name, e);
        }
    }

    /** Empties the log files; CrashLogs.txt is left to its own clearing. */
    public static synchronized void u() {
        if (context == null) return;
        for (File file : logDir().listFiles()) {
            if (!file.getName().equals(CRASH_FILE)) file.delete();
        }
    }

    /** Zips every file of the log folder into the cache folder and returns the zip, or null on failure. */
    public static synchronized File L() {
        if (context == null) return null;
        File zip = new File(context.getCacheDir(), "CtxLogs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buf = new byte[8192];
            for (File file : logDir().listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                out.closeEntry();
            }
            return zip;
        } catch (IOException e) {
            Log.e("CtxLog", "cannot zip logs", e);
            return null;
        }
    }

    private static void logf(int lineLevel, String tag, String format, Object... args) {
        if (!enabled || lineLevel > getLevel()) return;
        String msg;
        try {
            msg = String.format(Locale.US, format, args);
        } catch (java.util.IllegalFormatException e) {
            msg = format + " " + java.util.Arrays.toString(args);
        }
        log(lineLevel, tag, msg, null);
    }

    private static synchronized void log(int lineLevel, String tag, String msg, Throwable t) {
        if (!enabled || lineLevel > level) return;
        if ((target & 2) != 0) {
            int priority = lineLevel <= ERROR ? Log.ERROR : lineLevel == WARNING ? Log.WARN
                    : lineLevel <= DETAIL ? Log.INFO : lineLevel == DEBUG ? Log.DEBUG : Log.VERBOSE;
            Log.println(priority, tag, t == null ? msg : msg + "\n" + Log.getStackTraceString(t));
        }
        if ((target & 1) == 0 || context == null) return;
        File current = new File(logDir(), LOG_FILE + "0.txt");
        if (current.length() > maxFileSizeMb * 1024L * 1024L) {
            // Rotation: CtxLog0 becomes CtxLog1 and so on; the oldest beyond the count is dropped.
            new File(logDir(), LOG_FILE + (maxFileCount - 1) + ".txt").delete();
            for (int i = maxFileCount - 2; i >= 0; i--) {
                new File(logDir(), LOG_FILE + i + ".txt").renameTo(new File(logDir(), LOG_FILE + (i + 1) + ".txt"));
            }
        }
        append(current, line(lineLevel, tag, msg, t));
    }

    private static String line(int lineLevel, String tag, String msg, Throwable t) {
        StringWriter s = new StringWriter();
        s.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(" [").append(String.valueOf(lineLevel)).append("] ").append(tag).append(": ").append(msg).append('\n');
        if (t != null) t.printStackTrace(new PrintWriter(s, true));
        return s.toString();
    }

    private static void append(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("CtxLog", "cannot write " + file, e);
        }
    }

    /** The folder LogActivity also looks in for CrashLogs.txt. */
    private static File logDir() {
        return context.getDir(LOG_DIR, Context.MODE_PRIVATE);
    }
}
