/*
 * Compile-time constants that describe the source-control state and the build that produced this
 * library. CasManager's constructor prints them as a version banner in the log, and nothing in the
 * shown code branches on them.
 */
package com.zenvarel.jcas;

public final class BuildConfiguration {
	public static final boolean HAVE_VERSION_INFO = true;
	public static final String BRANCH_NAME = "* (no branch)";
	public static final String COMMIT_CHANGE_ID = "Change-Id: Ie8938bfb51f8d0edfac9022e9d62262b4df0d899";
	public static final String COMMIT_PD = "PD#SWPL-160554";
	public static final String LAST_CHANGED = "Date: Fri Mar 15 14:51:41 2024 +0800";
	public static final String BUILD_TIME = "Wed Mar 27 20:02:58 CST 2024";
	public static final String BUILD_NAME = "drm.autobuild";
	public static final String GIT_UN_COMMIT_FILE_NUM = "no-un-commit-file-num";
	public static final String VERSION_NAME = "V1.2.5-g402fa13";
}
