/*
 * Collects sections from one filter into a PsiTable across events until the table is complete,
 * then reports the table to the listener if its version is new. Reading, short-read handling and
 * stop checks follow the same path as the per-section callback; only the table assembly and
 * version logic differ. The version field holds the last version delivered, and -1 means the next
 * complete table is accepted whatever its version.
 */
package com.zenvarel.jcas.tuner.filter.callback;

import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterEvent;
import android.media.tv.tuner.filter.SectionEvent;
import android.os.Handler;
import android.util.Log;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;
import com.zenvarel.jcas.sipsi.mpeg.PsiTable;
import com.zenvarel.jcas.sipsi.mpeg.Section;
import com.zenvarel.jcas.sipsi.mpeg.SectionFilter;
import com.zenvarel.jcas.tuner.listener.TsTableListener;

/**
 * FilterCallback to retrieve section data for a table.
 * Sections are collected until the table is complete and then passed to the listener.
 */
public class TableFilterCallback extends BaseFilterCallback {

    private static final String TAG = "TableFilterCallback";

    int requestId;
    long filterId;
    public final int pid;
    public final int tableId;

    /**
     * Persists across events and batches, so sections keep accumulating until isComplete reports
     * true.
     */
    private final PsiTable psiTable;
    public final TsTableListener listener;
    /**
     * Updated after every delivery, so -1 applies only until the first table is reported.
     */
    private int version;
    public final SectionFilter extraSectionFilter;

    public TableFilterCallback(int requestId, int pid, int tableId, int version,
                                       TsTableListener listener, SectionFilter extraSectionFilter, Handler callbackHandler) {
        super(callbackHandler);
        this.requestId = requestId;
        this.pid = pid;
        this.tableId = tableId;
        psiTable = new PsiTable();
        this.listener = listener;
        this.version = version;
        this.extraSectionFilter = extraSectionFilter;
    }

    public void setFilterId(long filterId) {
        this.filterId = filterId;
    }

    @Override
    public void onFilterEventInternal(Filter filter, FilterEvent[] events) {
        try {
            DtvLog.d(TAG, "onFilterEvent, filterId: %d", filter.getId());
            for (FilterEvent event : events) {
                if ((event instanceof SectionEvent)) {
                    SectionEvent sectionEvent = ((SectionEvent) event);
                    DtvLog.d(TAG, "tableId: %d, version: %d,  data len: %d, sectionNum: %d",
                            sectionEvent.getTableId(), sectionEvent.getVersion(),
                            sectionEvent.getDataLength(), sectionEvent.getSectionNumber());
                    byte[] data = new byte[sectionEvent.getDataLength()];
                    int read = filter.read(data, 0, sectionEvent.getDataLength());
                    // A short read posts a reconfigure and abandons the batch; sections already
                    // pushed stay in psiTable.
                    if (read != sectionEvent.getDataLength()) {
                        mCallbackHandler.post(() -> requestReConfigure(filter));
                        break;
                    }
                    if (DtvLog.isLoggable(TAG, Log.VERBOSE)) {
                        dumpBytes(data);
                    }

                    Section section = new Section();
                    section.setData(data);
                    section.parseHeader();

                    psiTable.pushSection(section);
                    if (psiTable.isComplete()) {
                        // Compares against the version of the section that completed the table.
                        // Example: constructed with -1, a complete table at version 3 is delivered
                        // and 3 is stored; a later complete table still at version 3 is neither
                        // delivered nor reset; one at version 4 is delivered.
                        if (version == -1 || version != sectionEvent.getVersion()) {
                            // The listener receives the accumulating instance itself, which is
                            // reset as soon as onTable returns.
                            listener.onTable(psiTable, filterId, requestId, pid);
                            psiTable.reset();
                            version = sectionEvent.getVersion();
                        }
                    }
                }

                if (isStopped()) {
                    break;
                }
            }
        } catch (IllegalStateException e) {
            // Give a warning rather than throw it.
            DtvLog.w(TAG, "errors on handling filter: %s ", e);
        }
    }

    @Override
    public void onFilterStatusChanged(Filter filter, int status) {

    }
}
