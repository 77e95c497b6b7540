/*
 * Decides which log levels are enabled per tag and per module path, from Android's Log.isLoggable
 * properties. A global "DtvLog" setting is read once, and it lowers every other threshold to at
 * most its own level. A "DtvLogRuntime" setting read at startup chooses the mode. With it on,
 * every query reads the properties again; with it off, each tag or module path is resolved once
 * and cached. The single instance is created on the first call to get().
 */
package com.zenvarel.jcas.dtvcommon.log;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DtvLogManager {
    private static final String MODULE_DELIMITER = ".";

    private static final String TAG_ENABLER_DTV_LOG = DtvLog.TAG;
    private static final String TAG_ENABLER_DTV_LOG_RUNTIME = TAG_ENABLER_DTV_LOG + "Runtime";

    private static final int DEFAULT_LOG_LEVEL = Log.INFO;

    private static final class InstanceHolder {
        private static final DtvLogManager INSTANCE = new DtvLogManager();
    }

    public static DtvLogManager get() {
        return InstanceHolder.INSTANCE;
    }

    private final int mDtvLogLevel;
    private final boolean mDtvLogRuntime;

    private final Map<String, Integer> mModuleLogLevel;
    private final Map<String, Integer> mTagLogLevel;

    private DtvLogManager() {
        mDtvLogLevel = loadLogLevel(TAG_ENABLER_DTV_LOG);
        // Runtime mode is on when the "DtvLogRuntime" tag is enabled at DEBUG or VERBOSE, because
        // loadLogLevel returns a value below INFO only in those cases.
        mDtvLogRuntime = loadLogLevel(TAG_ENABLER_DTV_LOG_RUNTIME) < DEFAULT_LOG_LEVEL;

        Log.i(TAG_ENABLER_DTV_LOG, "log level: " + mDtvLogLevel + ", runtime: " + mDtvLogRuntime);

        // The caches are shared by every thread that logs.
        mModuleLogLevel = new ConcurrentHashMap<>();
        mTagLogLevel = new ConcurrentHashMap<>();
    }

    public boolean isLoggable(final String tag, final int level) {
        // A level passes when it is at or above the threshold; for example, a threshold of DEBUG
        // (3) lets DEBUG and INFO through but not VERBOSE (2).
        return level >= getTagLogLevel(tag);
    }

    public boolean isLoggable(final String[] modules, final int level) {
        return level >= getModuleLogLevel(modules);
    }

    public int getTagLogLevel(final String tag) {
        if (tag == null || tag.isEmpty()) {
            return DEFAULT_LOG_LEVEL;
        }

        int logLevel;
        if (mDtvLogRuntime) {
            logLevel = getLogLevel(tag);
        } else {
            // In cached mode, a tag's level is frozen at first use, and later property changes for
            // that tag are not seen.
            logLevel = mTagLogLevel.computeIfAbsent(tag, mLogLevelLoader);
        }
        return logLevel;
    }

    /**
     * The same method reference serves every computeIfAbsent call.
     */
    Function<String, Integer> mLogLevelLoader = this::getLogLevel;

    public int getModuleLogLevel(final String[] modules) {
        if (modules == null || modules.length == 0) {
            return DEFAULT_LOG_LEVEL;
        }

        // The cache key is the plain joined path, without the "DtvLog" prefix used for the
        // property lookups below.
        final String modulePath = String.join(MODULE_DELIMITER, modules);
        // Without runtime mode a module path's level is worked out once and then read back from
        // the cache under that same path; runtime mode works it out on every call.
        Integer logLevel = mDtvLogRuntime ? null : mModuleLogLevel.get(modulePath);

        if (logLevel == null) {
            int minLogLevel = DEFAULT_LOG_LEVEL;
            String currentModulePath;
            final StringBuilder stringBuilder = new StringBuilder(DtvLog.TAG);
            // Each prefix is checked, and the lowest level wins. For modules {"tuner","scan"} the
            // tags "DtvLog.tuner" and "DtvLog.tuner.scan" are read, so enabling a parent module
            // enables its children.
            for (String module : modules) {
                stringBuilder.append(MODULE_DELIMITER).append(module);
                currentModulePath = stringBuilder.toString();

                minLogLevel = Math.min(minLogLevel, getLogLevel(currentModulePath));
            }
            logLevel = minLogLevel;
            if (!mDtvLogRuntime) {
                mModuleLogLevel.put(modulePath, logLevel);
            }
        }
        return logLevel;
    }

    public int getLogLevel(final String tag) {
        final int logLevel = loadLogLevel(tag);
        // The global level caps every result. If DtvLog is set to DEBUG (3) and the tag has no
        // setting (INFO, 4), the result is 3.
        return Math.min(mDtvLogLevel, logLevel);
    }

    /**
     * Only VERBOSE, DEBUG or INFO can come out of this method, so a tag set to WARN or ERROR still
     * reads as INFO.
     */
    public int loadLogLevel(final String tag) {
        int logLevel;
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            logLevel = Log.VERBOSE;
        } else if (Log.isLoggable(tag, Log.DEBUG)) {
            logLevel = Log.DEBUG;
        } else {
            logLevel = DEFAULT_LOG_LEVEL;
        }
        return logLevel;
    }
}
