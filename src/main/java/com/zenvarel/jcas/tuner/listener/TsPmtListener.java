/*
 * Callback that receives a parsed MPEG program map table as a Pmt.
 */
package com.zenvarel.jcas.tuner.listener;

import com.zenvarel.jcas.sipsi.mpeg.Pmt;

public interface TsPmtListener {
    void onPmt(Pmt pmt);
}
