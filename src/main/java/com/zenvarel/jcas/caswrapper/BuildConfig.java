package com.zenvarel.jcas.caswrapper;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String LIBRARY_PACKAGE_NAME = "com.zenvarel.jcas.caswrapper";
    public static final String BUILD_TYPE = "release";
}
