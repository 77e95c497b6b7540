package com.zenvarel.jcas.tuner.listener;

import com.zenvarel.jcas.sipsi.mpeg.PsiTable;

/**
 * TS table listener, can know the table got from TsLoader
 *
 */
public interface TsTableListener {

    /**
     * Call when new table is parsed.
     *
     * @param table The table.
     * @param pid From pid
     * @param tableId Table ID
     * @param version Table version
     */
    void onTable(PsiTable table, long pid, int tableId, int version);

}
