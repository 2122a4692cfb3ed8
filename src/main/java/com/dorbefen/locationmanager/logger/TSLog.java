package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * Library logger over android.util.Log, plus the string formatters the callers use to decorate
 * their messages. Callers close a {@link #header} box with the ╚═══ line they append themselves.
 */
public final class TSLog {
    public static final String TAG = "TSLocationManager";

    /** Shared logger instance. */
    public static final Logger logger = new Logger();

    private TSLog() {}

    public static final class Logger {
        public void debug(String msg) { Log.d(TAG, msg); }
        public void info(String msg) { Log.i(TAG, msg); }
        public void warn(String msg) { Log.w(TAG, msg); }
        public void error(String msg) { Log.e(TAG, msg); }
        public void error(String msg, Throwable t) { Log.e(TAG, msg, t); }
    }

    public static String warn(String msg) { return "\u26a0\ufe0f  " + msg; }
    public static String cancel(String msg) { return "\uD83D\uDD34  " + msg; }
    public static String info(String msg) { return "\u2139\ufe0f  " + msg; }
    public static String error(String msg) { return "\u203c\ufe0f  " + msg; }
    public static String on(String msg) { return "\uD83C\uDFBE  " + msg; }
    public static String off(String msg) { return "\uD83D\uDD34  " + msg; }

    /** Opens a box: top rule, title row and separator. */
    public static String header(String title) {
        return "\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n"
                + "\u2551 " + title + "\n"
                + "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n";
    }

    /** One row inside a box opened by {@link #header}. */
    public static String boxRow(String row) { return "\u2551 " + row + "\n"; }
}
