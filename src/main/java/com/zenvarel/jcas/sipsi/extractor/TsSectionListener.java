/*
 * Callback receiving a Section with its timestamp, PID, table id and sequence.
 */
package com.zenvarel.jcas.sipsi.extractor;

import com.zenvarel.jcas.sipsi.mpeg.Section;

public interface TsSectionListener {
    public void onSection(Section s, long timeStamp, int pid, int tableId, long sequence);
}
