/*
 * Shared package constants: a log tag, a debug flag, a version number and the -1 unset marker; the
 * throwing private constructor prevents instances.
 */
package com.zenvarel.jcas;

/**
 * The CAS constants class.
 *
 * @hide
 */
public class CasConstants {
    protected static final String TAG = "JCas";
    protected static final boolean DEBUG = false;
    protected static final double JCAS_VERSION = 1.2;
    public static final int INVALID_VALUE = -1;

    private CasConstants() {
        throw new IllegalStateException("CasConstants class");
    }
}
