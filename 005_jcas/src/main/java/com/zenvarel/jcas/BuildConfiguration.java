/*
 * Holds fixed build constants. CasManager formats the descriptive ones into a single version block
 * that it logs when it is constructed. HAVE_VERSION_INFO is not read by any of the shown code.
 */
package com.zenvarel.jcas;

public final class BuildConfiguration {
    public static final boolean HAVE_VERSION_INFO = true;
    public static final String BRANCH_NAME = "* (HEAD detached from 3483217)";
    public static final String COMMIT_CHANGE_ID = "Change-Id: Ib14c88cb7c1dc524ad8cfbef00a30ca67d858dd0";
    public static final String COMMIT_PD = "PD#SWPL-159529";
    public static final String LAST_CHANGED = "Date: Tue Mar 12 16:10:17 2024 +0800";
    public static final String BUILD_TIME = "Mon Mar 18 10:16:27 CST 2024";
    public static final String BUILD_NAME = "drm.autobuild";
    public static final String GIT_UN_COMMIT_FILE_NUM = "no-un-commit-file-num";
    public static final String VERSION_NAME = "V1.2.4-gd4da015";
}
