package com.zenvarel.jcas.dtvcommon;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String LIBRARY_PACKAGE_NAME = "com.zenvarel.jcas.dtvcommon";
    public static final String BUILD_TYPE = "release";
}
