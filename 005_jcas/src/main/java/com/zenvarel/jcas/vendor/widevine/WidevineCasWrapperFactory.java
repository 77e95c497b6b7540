package com.zenvarel.jcas.vendor.widevine;

import android.content.Context;
import android.media.MediaCasException;
import android.util.Log;

import com.zenvarel.jcas.CasWrapper;
import com.zenvarel.jcas.CasWrapperFactory;

/**
 * Creates Widevine wrappers for the single default id and the inclusive id range below.
 */
public class WidevineCasWrapperFactory implements CasWrapperFactory {
    static final String TAG = "WidevineWrapperFactory";

    static final int WIDEVINE_CAS_ID = 0x4AD4;
    static final int WIDEVINE_CAS_LOWER_BOUND = 0x56C0;
    static final int WIDEVINE_CAS_UPPER_BOUND = 0x56C9;

    String mConfig;
    public WidevineCasWrapperFactory(String config) {
        mConfig = config;
    }

    /**
     * check if library can support.
     */
    @Override
    public boolean canSupport(int caSystemId) {
        // The range check is inclusive at both bounds, and the default id sits outside the range,
        // so it is tested separately.
        if (caSystemId == WIDEVINE_CAS_ID ||
                (caSystemId >= WIDEVINE_CAS_LOWER_BOUND && caSystemId <= WIDEVINE_CAS_UPPER_BOUND)) {
            return true;
        }
        Log.d(TAG, "can't support, id: " + caSystemId);
        return false;
    }

    /**
     * get default caSystem Id.
     */
    @Override
    public int getDefaultCaSystemId() {
        // Always the single default id, never a value from the range.
        return WIDEVINE_CAS_ID;
    }

    /**
     * create the object of CasWrapper to support this Wrapper technology
     */
    @Override
    public CasWrapper createCasWrapper(Context context, int caSystemId, String config, String tvInputServiceSessionId, int priorityHint)
            throws MediaCasException.UnsupportedCasException {
        // The mConfig field is not used here; the config passed in this call is forwarded
        // instead.
        return new WidevineCasWrapper(context, caSystemId, config, tvInputServiceSessionId, priorityHint);
    }
}
