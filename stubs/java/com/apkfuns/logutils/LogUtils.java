/*
 * Stand-in for apkfuns com.apkfuns.logutils.LogUtils (not served). The configuration the app makes
 * (getLogConfig(), getLog2FileConfig() and their chained config* setters) and d/i/e(String) for the
 * app's GxwlLog: each message at or above the configured level goes to the Android log (when
 * allowed, tagged "<prefix> <format tag>", boxed when borders are on) and, when log-to-file is on,
 * is appended to <path>/<file name format> through the configured engine.
 * Format tags: %d{SimpleDateFormat pattern}, %t thread name, %c{n} simple class name of the
 * caller (the first frame outside com.apkfuns and outside log wrappers whose class ends in "Log").
 */
package com.apkfuns.logutils;

import android.util.Log;

import com.apkfuns.log2file.LogFileEngineFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only d, i and e taking a String exist here, unlike the library's LogUtils, which also offers v,
 * w, json and xml and takes any object with format arguments.
 */
public final class LogUtils {

    private static final LogConfig LOG_CONFIG = new LogConfig();
    private static final Log2FileConfig LOG2FILE_CONFIG = new Log2FileConfig();
    private static final Pattern TAG_FORMAT = Pattern.compile("%d\\{([^}]*)\\}|%t|%c(\\{-?\\d+\\})?");

    public static LogConfig getLogConfig() {
        return LOG_CONFIG;
    }

    public static Log2FileConfig getLog2FileConfig() {
        return LOG2FILE_CONFIG;
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int level, String msg) {
        LogConfig c = LOG_CONFIG;
        if (level < c.level) {
            return;
        }
        String tag = c.tagPrefix + " " + format(c.formatTag);
        if (c.allowLog) {
            String line = "═".repeat(60);
            Log.println(level, tag, c.showBorders ? "╔" + line + "\n║ " + msg.replace("\n", "\n║ ") + "\n╚" + line : msg);
        }
        Log2FileConfig f = LOG2FILE_CONFIG;
        if (f.enable && f.path != null && f.engine != null) {
            f.engine.writeToFile(new File(f.path, format(f.nameFormat)), tag + " " + "VDIWEA".charAt(Math.min(Math.max(level - 2, 0), 5)) + " " + msg + "\n");
        }
    }

    private static String format(String pattern) {
        Matcher m = TAG_FORMAT.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v;
            if (m.group().startsWith("%d")) {
                v = new SimpleDateFormat(m.group(1)).format(new Date());
            } else if (m.group().equals("%t")) {
                v = Thread.currentThread().getName();
            } else {
                v = "";
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    String cls = e.getClassName();
                    if (!cls.startsWith("com.apkfuns.") && !cls.endsWith("Log")) {
                        v = cls.substring(cls.lastIndexOf('.') + 1);
                        break;
                    }
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static final class LogConfig {
        private boolean allowLog = true;
        private String tagPrefix = "";
        private boolean showBorders;
        private String formatTag = "";
        private int level = Log.VERBOSE;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        public LogConfig configTagPrefix(String tagPrefix) {
            this.tagPrefix = tagPrefix;
            return this;
        }

        public LogConfig configShowBorders(boolean showBorders) {
            this.showBorders = showBorders;
            return this;
        }

        public LogConfig configFormatTag(String formatTag) {
            this.formatTag = formatTag;
            return this;
        }

        /** Lowest level written, as android.util.Log's (2 verbose ... 6 error). */
        public LogConfig configLevel(int level) {
            this.level = level;
            return this;
        }
    }

    public static final class Log2FileConfig {
        private boolean enable;
        private String path;
        private String nameFormat = "%d{yyyyMMdd}.log";
        private LogFileEngineFactory engine;

        public Log2FileConfig configLog2FileEnable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Log2FileConfig configLog2FilePath(String path) {
            this.path = path;
            return this;
        }

        public Log2FileConfig configLog2FileNameFormat(String nameFormat) {
            this.nameFormat = nameFormat;
            return this;
        }

        public Log2FileConfig configLogFileEngine(LogFileEngineFactory engine) {
            this.engine = engine;
            return this;
        }

        /** The engine appends every line as it is logged, so nothing is pending to flush. */
        public void flushAsync() {
        }
    }
}
