/*
 * Callback receiving a PsiTable with its timestamp, PID and table id.
 */
package com.zenvarel.jcas.sipsi.extractor;

import com.zenvarel.jcas.sipsi.mpeg.PsiTable;

public interface TsTableListener {
    public void onTable(PsiTable t, long timeStamp, int pid, int tableId);
}
