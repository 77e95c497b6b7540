package com.zenvarel.jcas;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.zenvarel.jcas";
    public static final String BUILD_TYPE = "release";
}
