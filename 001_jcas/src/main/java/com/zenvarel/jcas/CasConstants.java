/*
 * Shared logging tag, debug switch, library version and invalid-value sentinel for the package.
 */
package com.zenvarel.jcas;

public class CasConstants {
    protected static final String TAG = "JCas";
    protected static final boolean DEBUG = false;

    protected static final double J_CAS_VERSION = 1.1;
    public static final int INVALID_VALUE = -1;

    /**
     * Throws even when called through reflection, so no instance is ever created.
     */
    private CasConstants() {
        throw new IllegalStateException("CasConstants class");
    }
}
