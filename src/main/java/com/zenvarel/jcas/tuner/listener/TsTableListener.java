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
     * @param filterId The id of the filter that delivered the table
     * @param requestId The request id given with the listener, or -1
     * @param pid From pid
     */
    void onTable(PsiTable table, long filterId, int requestId, int pid);

}
