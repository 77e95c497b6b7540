package com.zenvarel.jcas;

import com.zenvarel.jcas.vendor.widevine.WidevineCasProjectListener;
import com.zenvarel.jcas.vendor.widevine.WidevineCasWrapperFactory;

/**
 * Chooses the vendor implementations. Only the Widevine factory and listener are wired in here.
 */
public class JCasBuilder {

    /** create the list of factories */
    public static CasWrapperFactory[] createFactory(String decoderModel) {
        // A new factory array is built on each call, with the decoder model passed as the
        // factory's config.
        return new CasWrapperFactory[] {
                new WidevineCasWrapperFactory(decoderModel)
        };
    }

    /** create the project listener object */
    public static CasProjectListener createListener() {
        return new WidevineCasProjectListener();
    }

    /** get emm filtering mode.*/
    public static int getEmmFilteringMode() {
        return CasManager.EMM_FILTERING_ON_TUNE;
    }

    /** get cas with content rating enable or disable state */
    public static boolean getCasContentRatingEnabled() {
        // Always false, so content rating is disabled for every connection.
        return false;
    }
}
