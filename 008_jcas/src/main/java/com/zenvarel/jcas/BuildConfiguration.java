/*
 * Holds fixed build-identification strings as compile-time constants; CasManager formats them into
 * one log block each time it is constructed.
 */
package com.zenvarel.jcas;

public final class BuildConfiguration {

    public static final boolean HAVE_VERSION_INFO = true;

    public static final String VERSION_NAME = "V1.2.3-g406ee5f";

    public static final String BRANCH_NAME = "* (HEAD detached from 3483217)";

    /**
     * Already carries its own label prefix, so the log block prints it bare with no label of its
     * own.
     */
    public static final String COMMIT_CHANGE_ID = "Change-Id: I5d96e433b6dcfc4e49ef48e4607382563cbf85dc";

    public static final String COMMIT_PD = "PD#SWPL-159529";

    public static final String LAST_CHANGED = "Date: Mon Mar 4 17:01:09 2024 +0800";

    public static final String BUILD_TIME = "Fri Mar  8 13:56:01 CST 2024";

    public static final String BUILD_NAME = "drm.autobuild";

    public static final String GIT_UN_COMMIT_FILE_NUM = "no-un-commit-file-num";

}
