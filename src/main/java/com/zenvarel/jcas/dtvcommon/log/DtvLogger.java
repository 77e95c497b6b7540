/*
 * Provides a logger bound to one tag and an optional module path, with an optional header and
 * footer around each message. The module and tag thresholds come from DtvLogManager once, at
 * construction. d and v use that snapshot, while isLoggable asks the manager again. Messages are
 * formatted like DtvLog's, and they reuse DtvLog.formatCaller to name the calling method.
 */
package com.zenvarel.jcas.dtvcommon.log;

import android.util.Log;

public class DtvLogger {
    private final String[] mModules;
    private final String mTag;

    private final int mModuleLogLevel;
    private final int mTagLogLevel;

    private String mHeader;
    private String mFooter;

    public DtvLogger(final String tag, final String... modules) {
        mModules = modules;
        mTag = tag;

        // Both levels are fixed for the logger's lifetime, even when the manager is in runtime
        // mode.
        mModuleLogLevel = DtvLogManager.get().getModuleLogLevel(mModules);
        mTagLogLevel = DtvLogManager.get().getTagLogLevel(mTag);
    }

    public DtvLogger(final String tag) {
        // The explicit empty array selects the varargs constructor; with no modules, the module
        // level is INFO.
        this(tag, new String[0]);
    }

    public void setHeader(final String header) {
        mHeader = header;
    }

    public void setFooter(final String footer) {
        mFooter = footer;
    }

    public void e(final String format, final Object... args) {
        Log.e(mTag, formatMessage(format, args));
    }

    public void w(final String format, final Object... args) {
        Log.w(mTag, formatMessage(format, args));
    }

    public void i(final String format, final Object... args) {
        Log.i(mTag, formatMessage(format, args));
    }

    public void d(final String format, final Object... args) {
        // Debug output is written if either the module path or the tag enables it.
        if (Log.DEBUG >= mModuleLogLevel
                || Log.DEBUG >= mTagLogLevel) {
            Log.d(mTag, formatMessage(format, args));
        }
    }

    public void v(final String format, final Object... args) {
        if (Log.VERBOSE >= mModuleLogLevel
                || Log.VERBOSE >= mTagLogLevel) {
            Log.v(mTag, formatMessage(format, args));
        }
    }

    private String formatMessage(final String format, final Object... args) {
        final StringBuilder stringBuilder = new StringBuilder();

        if (mModules != null && mModules.length > 0) {
            // The module path is joined with no separator before the caller, so modules {"cas"}
            // with caller Foo.bar give "casFoo.bar : ".
            stringBuilder.append(String.join(".", mModules));
        }

        stringBuilder.append(DtvLog.formatCaller()).append(" : ");

        if (mHeader != null) {
            stringBuilder.append(mHeader);
        }

        // As in DtvLog, a message with no arguments is taken as it stands.
        stringBuilder.append(args != null && args.length != 0 ? String.format(format, args) : format);

        if (mFooter != null) {
            stringBuilder.append(mFooter);
        }

        return stringBuilder.toString();
    }

    public boolean isLoggable(final int level) {
        // Unlike d and v, this check reads the current level from the manager rather than the
        // levels stored at construction.
        return DtvLog.isLoggable(mTag, level);
    }
}
