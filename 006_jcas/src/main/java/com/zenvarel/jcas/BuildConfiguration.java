package com.zenvarel.jcas;

/**
 * Build-time configuration items, such as branch, commit and version
 * information.
 * @hide
 */
public final class BuildConfiguration {

    /** Whether version information is available */
    public static final boolean HAVE_VERSION_INFO = true;

    /** The configuration of branch name */
    public static final String BRANCH_NAME = "* (no branch)";

    /** The configuration of commit change id */
    public static final String COMMIT_CHANGE_ID = "Change-Id: I668059df72f8120be4926730da3d089c902ed952";

    /** The configuration of issue id */
    public static final String COMMIT_PD = "PD#SWPL-154182";

    /** The configuration of last changed date */
    public static final String LAST_CHANGED = "Date: Mon Jan 15 17:33:28 2024 +0800";

    /** The configuration of build-time */
    public static final String BUILD_TIME = "Mon Jan 29 11:24:03 CST 2024";

    /** The configuration of build name */
    public static final String BUILD_NAME = "drm.autobuild";

    /** The configuration of version */
    public static final String VERSION_NAME = "V1.1.3-gc04257f";

    /** The configuration of the number of uncommitted files */
    public static final String GIT_UN_COMMIT_FILE_NUM = "no-un-commit-file-num";
}
