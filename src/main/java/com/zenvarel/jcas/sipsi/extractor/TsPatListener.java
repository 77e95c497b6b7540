/*
 * Callback through which a decoded Pat table is handed to clients.
 */
package com.zenvarel.jcas.sipsi.extractor;

import com.zenvarel.jcas.sipsi.mpeg.Pat;

public interface TsPatListener {
    public void onPat(Pat pat);
}
