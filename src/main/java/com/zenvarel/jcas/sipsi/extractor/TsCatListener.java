/*
 * Callback through which a decoded Cat table is handed to clients.
 */
package com.zenvarel.jcas.sipsi.extractor;

import com.zenvarel.jcas.sipsi.mpeg.Cat;

public interface TsCatListener {
    public void onCat(Cat cat);
}
