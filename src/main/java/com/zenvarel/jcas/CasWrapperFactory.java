package com.zenvarel.jcas;

import android.content.Context;
import android.media.MediaCasException;

import androidx.annotation.Nullable;

/**
 * Factories are queried in array order and the first whose canSupport returns true is used.
 */
public interface CasWrapperFactory {

    /**
     * Returned by getDefaultCaSystemId when a factory has no default; such factories add nothing
     * to the default id set.
     */
    int INVALID_CA_SYSTEM_ID = -1;
    /**
     * check if this factory can support the target CA system or not
     * @param caSystemId target CA system ID
     * @return true if supported
     */
    boolean canSupport(int caSystemId);

    /**
     * get the default CA system ID for self
     * @return ca system ID if there is default one, or -1
     */
    int getDefaultCaSystemId();

    /**
     * create CW according to the input CA system ID:
     * Supported ID: the default one by calling getDefaultCaSystemId() method.
     * Not supported ID: return null
     * @param context app context
     * @param caSystemId CA system ID
     * @param config customize config defined in resolver file
     * @param tvInputServiceSessionId TvInputService's session id, used to report Cas event
     * @param priorityHint TvInputService's priority hints, used to allocate cas resource
     */
    CasWrapper createCasWrapper(Context context, int caSystemId, @Nullable String config,
                                @Nullable String tvInputServiceSessionId, int priorityHint) throws MediaCasException.UnsupportedCasException;
}
