/*
 * Holds compile-time constants describing the build: a flag for whether version details are
 * present, plus branch, commit, timing, build-name and version strings, each set here to a fixed
 * default.
 */
package com.zenvarel.jcas;

public final class BuildConfiguration {
    public static final boolean HAVE_VERSION_INFO = false;
    public static final String BRANCH_NAME = "unknown";
    public static final String COMMIT_CHANGE_ID = "no-change-id";
    public static final String COMMIT_PD = "no-pd";
    public static final String LAST_CHANGED = "no-last-changed";
    public static final String BUILD_TIME = "unknown";
    public static final String BUILD_NAME = "unknown";
    public static final String GIT_UN_COMMIT_FILE_NUM = "no-un-commit-file-num";
    public static final String VERSION_NAME = "0.0.0";
}
