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
     * @param filterId The id of the filter that delivered the section
     * @param requestId The request id given with the listener, or -1
     * @param pid The pid
     * @param keptTime The kept time m second
     */
    void onSection(Section section, long filterId, int requestId, int pid, long keptTime);

}
