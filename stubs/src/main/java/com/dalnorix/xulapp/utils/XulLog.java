// Stand-in for the UI engine's services (logging), written from the app's callers.
package com.dalnorix.xulapp.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Prints plainly to stdout: "D/tag: message"; a Throwable is printed with its stack trace. */
public class XulLog {
    public enum LogType {VERBOSE, DEBUG, INFO, WARN, ERROR}

    private static volatile boolean allowLog = true;
    private static volatile LogType logLevel = LogType.DEBUG;

    public static void setAllowLog(boolean b) {
        allowLog = b;
    }

    public static void setLogLevel(LogType t) {
        logLevel = t;
    }

    public static void d(String tag, Object msg) {
        print(LogType.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Object... more) {
        print(LogType.DEBUG, tag, msg, more);
    }

    public static void i(String tag, Object msg) {
        print(LogType.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Object... more) {
        print(LogType.INFO, tag, msg, more);
    }

    public static void w(String tag, Object msg) {
        print(LogType.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Object... more) {
        print(LogType.WARN, tag, msg, more);
    }

    public static void e(String tag, Object msg) {
        print(LogType.ERROR, tag, msg, null);
    }

    private static void print(LogType type, String tag, Object msg, Object[] more) {
        if (!allowLog || type.ordinal() < logLevel.ordinal()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(type.name().charAt(0)).append('/').append(tag).append(": ").append(text(msg));
        if (more != null) {
            for (Object o : more) {
                sb.append(' ').append(text(o));
            }
        }
        System.out.println(sb);
    }

    private static String text(Object o) {
        if (o instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) o).printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        return String.valueOf(o);
    }
}
