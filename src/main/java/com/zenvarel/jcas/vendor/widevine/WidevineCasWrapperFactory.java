/*
 * Tells the CAS framework which CA system ids Widevine handles and builds a WidevineCasWrapper for
 * a request, passing the context, id, config, session id and priority through unchanged.
 */
package com.zenvarel.jcas.vendor.widevine;

import android.content.Context;
import android.media.MediaCasException;
import android.util.Log;

import com.zenvarel.jcas.CasWrapper;
import com.zenvarel.jcas.CasWrapperFactory;

public class WidevineCasWrapperFactory implements CasWrapperFactory {
    /**
     * The default id, accepted alongside the range below.
     */
    static final int WIDEVINE_CAS_ID = 0x4AD4;
    static final int WIDEVINE_CAS_LOWER_BOUND = 0x56c0;
    static final int WIDEVINE_CAS_UPPER_BOUND = 0x56c9;
    static final String TAG = "WidevineWrapperFactory";

    String mConfig;

    public WidevineCasWrapperFactory(String config) {
        mConfig = config;
    }

    @Override
    public boolean canSupport(int caSystemId) {
        // Both ends of the range are inclusive, so 0x56C9 (22217) is accepted and 0x56CA is
        // rejected with a debug log.
        if ((caSystemId == WIDEVINE_CAS_ID)
                ||(caSystemId >= WIDEVINE_CAS_LOWER_BOUND && caSystemId <= WIDEVINE_CAS_UPPER_BOUND)) {
            return true;
        } else {
            Log.d(TAG, "can't support, id: " + caSystemId);
        }
        return false;
    }

    @Override
    public int getDefaultCaSystemId() {
        return WIDEVINE_CAS_ID;
    }

    @Override
    public CasWrapper createCasWrapper(final Context context, final int caSystemId,
            final String config, final String tvInputServiceSessionId, final int priorityHint)
            throws MediaCasException.UnsupportedCasException {

        return new WidevineCasWrapper(context, caSystemId, config, tvInputServiceSessionId, priorityHint);
    }
}
