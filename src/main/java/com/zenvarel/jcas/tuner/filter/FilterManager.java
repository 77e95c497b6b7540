/*
 * Keeps a registry of tuner filters keyed by a caller-chosen id. Each record holds the filter's
 * request id, PID, record flag, configuration and callback, and the manager closes, flushes or
 * reconfigures these filters on demand. Every access to the map is synchronized on the map itself,
 * so callers on different threads see consistent records. addFilter must run before a filter can
 * be found, removed or reconfigured, because it also routes the callback's reconfigure requests to
 * reConfigureFilter. Removal stops the callback before stopping and closing the filter, and then
 * drops the map entry.
 */
package com.zenvarel.jcas.tuner.filter;

import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterConfiguration;
import android.util.Log;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;
import com.zenvarel.jcas.tuner.filter.callback.BaseFilterCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Manage tuner filters.
 */
public class FilterManager {
    public static final String TAG = "FilterManager";

    /**
     * Keyed by id, so a second addFilter with the same id replaces the earlier record; the map
     * also serves as the lock for every method here.
     */
    private final Map<Long, FilterRecord> mFilterIdMap = new HashMap<>();

    /**
     * The callback must be non-null because it is dereferenced here to register reConfigureFilter,
     * which later restarts only filters found in this map.
     */
    public void addFilter(long id, int requestId, int pid, boolean isRecordFilter, Filter filter, FilterConfiguration filterConfiguration, BaseFilterCallback callback) {
        DtvLog.d(TAG, "id: 0x%08x, requestId: %d", id, requestId);
        synchronized (mFilterIdMap) {
            mFilterIdMap.put(id, new FilterRecord(id, requestId, pid, isRecordFilter, filter, filterConfiguration, callback));
            callback.setReConfigureListener(this::reConfigureFilter);
        }
        if (DtvLog.isLoggable(TAG, Log.VERBOSE)) {
            dump();
        }
    }

    /**
     * Leaves the map untouched, so callers remove the entry themselves. The callback is stopped
     * first so that an event loop running on another thread breaks out and later events are
     * ignored before the filter itself is stopped and closed.
     */
    public void closeFilter(FilterRecord filterRecord) {
        if (filterRecord != null && filterRecord.filter != null) {
            DtvLog.d(TAG, "close filter: 0x%x", filterRecord.filter.getId());
            if (filterRecord.filterCallback != null) {
                filterRecord.filterCallback.stop();
            }
            filterRecord.filter.stop();
            filterRecord.filter.close();
        }
    }

    /**
     * Removes only the first record with this request id; any other record sharing it stays
     * registered.
     */
    public void removeFilterByRequestId(int requestId) {
        DtvLog.d(TAG, "requestId: %d", requestId);
        FilterRecord filterRecord = findFilterByRequestId(requestId);
        if (filterRecord != null) {
            removeFilterById(filterRecord.id);
        }
        if (DtvLog.isLoggable(TAG, Log.VERBOSE)) {
            dump();
        }
    }

    /**
     * Repeats find-and-remove until no record matches, so every filter with this PID and record
     * flag is closed. For example, three filters on PID 0x0012 take three removals plus a fourth
     * lookup that returns null. The lock is released between each lookup and its removal.
     */
    public void removeFilterByPid(int pid, boolean isRecordFilter) {
        DtvLog.d(TAG, "pid: 0x%04x", pid);
        FilterRecord filterRecord;

        do {
            filterRecord = findFilterByPid(pid, isRecordFilter);
            if (filterRecord != null) {
                removeFilterById(filterRecord.id);
            }
        } while (filterRecord != null);

        if (DtvLog.isLoggable(TAG, Log.VERBOSE)) {
            dump();
        }
    }

    /**
     * Runs closeFilter while holding the map lock; an unknown id does nothing beyond the log line.
     */
    public void removeFilterById(long id) {
        DtvLog.d(TAG, "id: 0x%08x", id);
        synchronized (mFilterIdMap) {
            FilterRecord filterRecord = mFilterIdMap.get(id);
            if (filterRecord != null && filterRecord.filter != null) {
                closeFilter(filterRecord);
            }
            mFilterIdMap.remove(id);
        }
    }

    /**
     * HashMap iteration order is unspecified, so when several records match, the one returned is
     * arbitrary.
     */
    public FilterRecord findFilterByPid(int pid, boolean isRecordFilter) {
        synchronized (mFilterIdMap) {
            for (Map.Entry<Long, FilterRecord> recordEntry : mFilterIdMap.entrySet()) {
                FilterRecord record = recordEntry.getValue();
                if (record.pid == pid && record.isRecordFilter == isRecordFilter) {
                    return recordEntry.getValue();
                }
            }

            return null;
        }
    }

    /**
     * The int request ids stored in records are widened to long for this comparison.
     */
    public FilterRecord findFilterByRequestId(long requestId) {
        synchronized (mFilterIdMap) {
            for (Map.Entry<Long, FilterRecord> recordEntry : mFilterIdMap.entrySet()) {
                FilterRecord record = recordEntry.getValue();
                if (record.requestId == requestId) {
                    return recordEntry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Matches by reference, not by id. The filter is stopped, its callback is marked
     * reconfiguring, and the filter is re-configured with its stored configuration before it is
     * started again. A callback that was already stopped stays stopped, so events from the
     * restarted filter are still ignored in that case.
     */
    public void reConfigureFilter(Filter filter) {
        DtvLog.d(TAG, "filter: 0x%08x", filter.getId());
        synchronized (mFilterIdMap) {
            for (Map.Entry<Long, FilterRecord> recordEntry : mFilterIdMap.entrySet()) {
                FilterRecord filterRecord = recordEntry.getValue();
                if (filterRecord.filter == filter) {
                    filterRecord.filter.stop();
                    filterRecord.filterCallback.reConfigure();
                    filterRecord.filter.configure(filterRecord.filterConfiguration);
                    filterRecord.filter.start();
                }
            }
        }
        if (DtvLog.isLoggable(TAG, Log.VERBOSE)) {
            dump();
        }
    }

    /**
     * Considers only non-record filters; getRecordFilterByPid is the counterpart for record
     * filters.
     */
    public Filter getFilterByPid(int pid) {
        FilterRecord record = findFilterByPid(pid, false /* isRecordFilter */);
        if (record != null) {
            DtvLog.d(TAG, "id: 0x%08x, pid: 0x%04x", record.id, pid);
            return record.filter;
        }

        return null;
    }

    public Filter getRecordFilterByPid(int pid) {
        FilterRecord record = findFilterByPid(pid, true /* isRecordFilter */);
        if (record != null) {
            DtvLog.d(TAG, "id: 0x%08x, pid: 0x%04x", record.id, pid);
            return record.filter;
        }

        return null;
    }

    /**
     * Iterating the key set is allowed because closeFilter never changes the map; entries are
     * dropped only afterwards by clear.
     */
    public void clearFilters() {
        synchronized (mFilterIdMap) {
            for (long id : mFilterIdMap.keySet()) {
                FilterRecord filterRecord = mFilterIdMap.get(id);
                if (filterRecord != null && filterRecord.filter != null) {
                    closeFilter(filterRecord);
                }
            }
            mFilterIdMap.clear();
        }
    }

    /**
     * Discards buffered data in every registered filter without stopping the filters or changing
     * callback state.
     */
    public void flush() {
        DtvLog.d(TAG, "flush");
        synchronized (mFilterIdMap) {
            for (long id : mFilterIdMap.keySet()) {
                FilterRecord filterRecord = mFilterIdMap.get(id);
                if (filterRecord != null && filterRecord.filter != null) {
                    DtvLog.v(TAG, "flush: %s", filterRecord.filter.getId());
                    filterRecord.filter.flush();
                }
            }
        }
    }

    /**
     * Runs only when verbose logging is enabled for TAG; records with a null filter are skipped.
     */
    private void dump() {
        synchronized (mFilterIdMap) {
            DtvLog.i(TAG, "dump");
            for (long id : mFilterIdMap.keySet()) {
                FilterRecord filterRecord = mFilterIdMap.get(id);
                if (filterRecord != null && filterRecord.filter != null) {
                    DtvLog.i(TAG, " id: 0x%08x, filter-id: 0x%08x, pid: 0x%04x, request id: %d",
                            id, filterRecord.filter.getId(), filterRecord.pid, filterRecord.requestId);
                }
            }
        }
    }

    /**
     * Record for filter.
     */
    class FilterRecord {

        /**
         * Same value as the map key.
         */
        long id;
        int requestId;
        int pid;
        boolean isRecordFilter;
        /**
         * Close, flush and dump all check this for null before use.
         */
        Filter filter;
        FilterConfiguration filterConfiguration;
        BaseFilterCallback filterCallback;

        public FilterRecord(long id, int requestId, int pid, boolean isRecordFilter, Filter filter,
                            FilterConfiguration filterConfiguration, BaseFilterCallback filterCallback) {
            this.id = id;
            this.requestId = requestId;
            this.pid = pid;
            this.isRecordFilter = isRecordFilter;
            this.filter = filter;
            this.filterConfiguration = filterConfiguration;
            this.filterCallback = filterCallback;
        }
    }

}
