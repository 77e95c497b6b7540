/*
 * Callback that receives a parsed MPEG program association table as a Pat.
 */
package com.zenvarel.jcas.tuner.listener;

import com.zenvarel.jcas.sipsi.mpeg.Pat;

public interface TsPatListener {
    void onPat(Pat pat);
}
