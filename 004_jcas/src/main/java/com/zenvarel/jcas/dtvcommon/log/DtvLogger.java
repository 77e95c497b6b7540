/*
 * Wraps android.util.Log for one tag and an optional list of module names. The module and tag
 * thresholds are fetched from DtvLogManager once at construction and kept for the logger's
 * lifetime. Error, warning and info always print; debug and verbose print only when either
 * threshold allows. Each line carries the joined module names, the caller from DtvLog, and the
 * optional header and footer around the message.
 */
package com.zenvarel.jcas.dtvcommon.log;

import android.util.Log;

public class DtvLogger {
    private final int mModuleLogLevel;
    private final int mTagLogLevel;

    private final String[] mModules;
    private final String mTag;
    private String mHeader, mFooter;

    public DtvLogger(String tag, String... modules) {
        mModules = modules;
        mTag = tag;
        // Captured once, so level changes made in DtvLogManager later are not seen by this
        // instance.
        mModuleLogLevel = DtvLogManager.get().getModuleLogLevel(mModules);
        mTagLogLevel = DtvLogManager.get().getTagLogLevel(mTag);
    }

    public DtvLogger(String tag) {
        this(tag, new String[] {});
    }

    public void setHeader(String header) {
        mHeader = header;
    }

    public void setFooter(String footer) {
        mFooter = footer;
    }

    public void e(String msg, Object... args) {
        Log.e(mTag, formatMessage(msg, args));
    }

    public void w(String msg, Object... args) {
        Log.w(mTag, formatMessage(msg, args));
    }

    public void i(String msg, Object... args) {
        Log.i(mTag, formatMessage(msg, args));
    }

    public void d(String msg, Object... args) {
        // Android levels grow with severity, so DEBUG (3) prints when either threshold is 3 or
        // lower.
        if (Log.DEBUG >= mModuleLogLevel || Log.DEBUG >= mTagLogLevel) {
            Log.d(mTag, formatMessage(msg, args));
        }
    }

    public void v(String msg, Object... args) {
        if (Log.VERBOSE >= mModuleLogLevel || Log.VERBOSE >= mTagLogLevel) {
            Log.v(mTag, formatMessage(msg, args));
        }
    }

    private String formatMessage(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        if (mModules != null && mModules.length > 0) {
            // Example: modules {"cas", "net"} give "cas.net", followed directly by the caller text
            // with no separator.
            sb.append(String.join(".", mModules));
        }
        sb.append(DtvLog.formatCaller());
        sb.append(" : ");
        if (mHeader != null) {
            sb.append(mHeader);
        }
        // As in DtvLog, a message with no arguments is taken as it stands.
        sb.append(args != null && args.length != 0 ? String.format(msg, args) : msg);
        if (mFooter != null) {
            sb.append(mFooter);
        }
        return sb.toString();
    }

    public boolean isLoggable(int level) {
        // Checks only the tag through DtvLog and ignores the module and tag levels captured in
        // this instance.
        return DtvLog.isLoggable(mTag, level);
    }
}
