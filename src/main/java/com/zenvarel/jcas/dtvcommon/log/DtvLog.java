/*
 * Provides static logging helpers that put the calling class and method in front of each message.
 * e, w and i always write to the Android log. d and v first ask DtvLogManager whether the tag is
 * enabled at that level. The caller is found by reading a fixed frame of the current thread's
 * stack trace.
 */
package com.zenvarel.jcas.dtvcommon.log;

import android.util.Log;

public class DtvLog {
    public static final String TAG = "DtvLog";

    /**
     * The fixed depth assumes formatCaller is reached through one formatting method and one level
     * method, as both DtvLog and DtvLogger do; any other call path makes it name a different
     * frame.
     */
    private static final int STACKTRACE_DEPTH_CALLER = 5;

    /**
     * With no arguments the format is used as it stands, so a '%' in it is never parsed;
     * formatMessage("x=%d", 3) called through DtvLog.i from Foo.bar yields "Foo.bar: x=3".
     */
    public static String formatMessage(String format, Object... args) {
        String message = format;

        if (args != null && args.length != 0) {
            message = String.format(format, args);
        }

        return String.format("%s: %s", formatCaller(), message);
    }

    public static String formatCaller() {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        final String className = elements[STACKTRACE_DEPTH_CALLER].getClassName();
        // For "a.b.Foo", lastIndexOf gives the last dot and "Foo" is kept; a name with no dot
        // gives -1 + 1 = 0 and stays whole.
        final String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
        final String methodName = elements[STACKTRACE_DEPTH_CALLER].getMethodName();

        return String.format("%s.%s", simpleClassName, methodName);
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, formatMessage(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, formatMessage(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        if (DtvLogManager.get().isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, formatMessage(format, args));
        }
    }

    public static void v(String tag, String format, Object... args) {
        if (DtvLogManager.get().isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, formatMessage(format, args));
        }
    }

    public static boolean isLoggable(String tag, int level) {
        return DtvLogManager.get().isLoggable(tag, level);
    }
}
