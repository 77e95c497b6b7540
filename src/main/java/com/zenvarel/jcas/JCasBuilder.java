/*
 * Fixes the CAS setup to a single Widevine wrapper factory built from the given file path, a
 * Widevine project listener, EMM filtering on tune, and content rating turned off.
 */
package com.zenvarel.jcas;

import com.zenvarel.jcas.vendor.widevine.WidevineCasProjectListener;
import com.zenvarel.jcas.vendor.widevine.WidevineCasWrapperFactory;

public class JCasBuilder {
    public static CasWrapperFactory[] createFactory(String filepath) {
        return new CasWrapperFactory[] {new WidevineCasWrapperFactory(filepath)};
    }

    public static CasProjectListener createListener() {
        return new WidevineCasProjectListener();
    }

    public static int getEmmFilteringMode() {
        return CasManager.EMM_FILTERING_ON_TUNE;
    }

    public static boolean getCasContentRatingEnabled() {
        return false;
    }
}
