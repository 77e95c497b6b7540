/*
 * Reads each section reported by a tuner filter event into a fresh byte array, parses its header
 * and hands it straight to the listener one section at a time, with no table assembly. When a read
 * comes up short, a reconfigure is requested through the base class, posted to the callback
 * handler rather than run on the event thread.
 */
package com.zenvarel.jcas.tuner.filter.callback;

import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterEvent;
import android.media.tv.tuner.filter.SectionEvent;
import android.os.Handler;
import android.util.Log;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;
import com.zenvarel.jcas.sipsi.mpeg.Section;
import com.zenvarel.jcas.tuner.listener.TsSectionListener;

/**
 * FilterCallback to retrieve section data for a single PID filter and pass each
 * section to the listener.
 */
public class SectionFilterCallback extends BaseFilterCallback {
    private static final String TAG = "SectionFilterCallback";

    /**
     * Passed unchanged to the listener with each section.
     */
    int requestId;
    long filterId;
    int pid;

    public SectionFilterCallback(int requestId, int pid, TsSectionListener listener, Handler callbackHandler) {
        super(callbackHandler);
        this.requestId = requestId;
        this.pid = pid;
        this.listener = listener;
    }

    /**
     * Until this is called, the listener receives filterId 0.
     */
    public void setFilterId(long filterId) {
        this.filterId = filterId;
    }

    TsSectionListener listener;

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
                    // A short read, for example 1000 bytes for a reported length of 1024, posts a
                    // reconfigure and drops the rest of this batch.
                    int read = filter.read(data, 0, sectionEvent.getDataLength());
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
                    listener.onSection(section, filterId, requestId, pid, 0L);
                }

                // Checked after every event, including non-section ones, so a stop from another
                // thread ends the batch early.
                if (isStopped()) {
                    break;
                }
            }
        } catch (IllegalStateException e) {
            // Give a warning rather than throw it.
            DtvLog.w(TAG, "errors on handling filter: %s", e);
        }
    }

    @Override
    public void onFilterStatusChanged(Filter filter, int status) {

    }
}
