/*
 * Build and version constants, written out as a framed block by the CasManager constructor when it
 * logs version info.
 */
package com.zenvarel.jcas;

/**
 * add build configuration for version info
 */
public final class BuildConfiguration {
    /**
     * A flag that no code here reads; the version log prints the constants below whatever its
     * value.
     */
    public static final boolean HAVE_VERSION_INFO = true;
    public static final String BRANCH_NAME = "* (no branch)";
    public static final String COMMIT_CHANGE_ID = "Change-Id: I25fa568564d298342d8133e9854f4859e6840c90";
    public static final String COMMIT_PD = "PD#SWPL-154451";
    public static final String LAST_CHANGED = "Date: Wed Jan 24 11:33:32 2024 +0800";
    public static final String BUILD_TIME = "Tue Jan 30 12:14:32 UTC 2024";
    public static final String BUILD_NAME = "drm.autobuild";
    public static final String GIT_UN_COMMIT_FILE_NUM = "no-un-commit-file-num";
    public static final String VERSION_NAME = "V1.1.4-g0c15fce";
}
