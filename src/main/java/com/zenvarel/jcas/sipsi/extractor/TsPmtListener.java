/*
 * Callback through which a decoded Pmt table is handed to clients.
 */
package com.zenvarel.jcas.sipsi.extractor;

import com.zenvarel.jcas.sipsi.mpeg.Pmt;

public interface TsPmtListener {
    public void onPmt(Pmt pmt);
}
