package com.zenvarel.jcas.tuner.listener;

import com.zenvarel.jcas.sipsi.mpeg.Section;

/**
 * TS Section Listener
 *
 */
public interface TsSectionListener {

    /**
     * Call when section is parsed.
     *
     * @param section The section
     * @param pid The pid
     * @param tableId The table id
     * @param version The version
     * @param keptTime The kept time m second
     */
    void onSection(Section section, long pid, int tableId, int version, long keptTime);

}
