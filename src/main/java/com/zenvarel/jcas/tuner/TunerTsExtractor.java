/*
 * Opens Android Tuner section filters on transport-stream PIDs and turns their output into parsed
 * PAT, PMT and CAT objects or raw sections for registered listeners. Each opened filter is
 * recorded in a FilterManager under its filter id, request id and PID, and the same manager is
 * used to remove filters by any of those keys. Filter callbacks and posted jobs run on the
 * extractor Handler, so prepare or AM_prepare must be called before any listener is set, any job
 * is posted or reset is called. Table listeners are wrapped so that each delivered table posts a
 * job that reopens the filter with that table's version bits in byte 5 of the section filter. The
 * current PAT, PMT, PMT PID and PCR PID are kept as fields and cleared by reset.
 */
package com.zenvarel.jcas.tuner;

import android.media.tv.tuner.Tuner;
import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterCallback;
import android.media.tv.tuner.filter.SectionSettingsWithSectionBits;
import android.media.tv.tuner.filter.Settings;
import android.media.tv.tuner.filter.TsFilterConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;
import com.zenvarel.jcas.sipsi.DescriptorFactory;
import com.zenvarel.jcas.sipsi.dvb.ScramblingDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.CaDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.sipsi.mpeg.Pat;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;
import com.zenvarel.jcas.sipsi.mpeg.PsiTable;
import com.zenvarel.jcas.sipsi.mpeg.SectionFilter;
import com.zenvarel.jcas.sipsi.mpeg.TsPacket;
import com.zenvarel.jcas.tuner.filter.FilterInfo;
import com.zenvarel.jcas.tuner.filter.FilterManager;
import com.zenvarel.jcas.tuner.filter.callback.SectionFilterCallback;
import com.zenvarel.jcas.tuner.filter.callback.TableFilterCallback;
import com.zenvarel.jcas.tuner.listener.TsCatListener;
import com.zenvarel.jcas.tuner.listener.TsPatListener;
import com.zenvarel.jcas.tuner.listener.TsPmtListener;
import com.zenvarel.jcas.tuner.listener.TsSectionListener;
import com.zenvarel.jcas.tuner.listener.TsTableListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

public class TunerTsExtractor {
    private static final String TAG = "TunerTsExtractor";
    private static final String JOB_TOKEN = TAG;
    /**
     * Ring-buffer size passed to Tuner.openFilter per filter subtype, read through getBufferSize.
     * Only the section subtype is looked up in this class, which gives 4096 bytes.
     */
    private static final Map<Integer, Long> sFilterTypeBufferSizeMap = new HashMap<>();
    public static final int INVALID_ID = -1;
    public static final int ID_UNDEFINED = -1;
    public static final long BUFFER_SIZE_SECTION_DEFAULT = 4 * 1024;
    public static final long BUFFER_SIZE_SECTION_LARGE = 16 * 1024;

    // buffer sizes keyed by filter subtype
    static {
        sFilterTypeBufferSizeMap.put(Filter.SUBTYPE_VIDEO, 4 * 1024 * 1024L);
        sFilterTypeBufferSizeMap.put(Filter.SUBTYPE_AUDIO, 2 * 1024 * 1024L);
        sFilterTypeBufferSizeMap.put(Filter.SUBTYPE_PES, 32 * 1024L);
        sFilterTypeBufferSizeMap.put(Filter.SUBTYPE_SECTION, BUFFER_SIZE_SECTION_DEFAULT);
        sFilterTypeBufferSizeMap.put(Filter.SUBTYPE_RECORD, 10 * 1024 * 1024L);
    }

    private final Tuner mTuner;
    private final DescriptorFactory mDescriptorFactory;
    private final TsPacket mTsPacket = new TsPacket();
    private final FilterManager mFilterManager;
    private Pat mPat;
    private Pmt mPmt;
    /**
     * PID of the selected program's PMT filter, or -1 when none is selected. It is 0 until the
     * first reset, and selectProgramNumber removes the old filter only when this is above 0.
     */
    private int mPmtPid;
    /**
     * PCR PID of the current PMT after setPmtInternal's range check, or -1.
     */
    private int mPcrPid;
    private TsPatListener mPatListener;
    private TsPmtListener mPmtListener;
    private TsCatListener mCatListener;
    private Handler mExtractorHandler;
    private HandlerThread mExtractorThread;
    private Executor mHandlerExecutor;

    public TunerTsExtractor(Tuner tuner) {
        mTuner = tuner;
        DtvLog.i(TAG, "mTuner: " + mTuner);
        mFilterManager = new FilterManager();
        mDescriptorFactory = new DescriptorFactory()
                .registerDescriptor(CaDescriptor.TAG, CaDescriptor.class)
                .registerDescriptor(ScramblingDescriptor.TAG, ScramblingDescriptor.class);
    }

    public Pat getPat() {
        return mPat;
    }

    public void setPat(Pat pat) {
        mPat = pat;
    }

    public Pmt getPmt() {
        return mPmt;
    }

    public void setPmt(Pmt pmt) {
        setPmtInternal(pmt);
    }

    public void prepare(Handler extractorHandler) {
        mExtractorHandler = extractorHandler;
        // This executor is the one openSectionFilter hands to Tuner.openFilter. The handler is the
        // one given to filter callbacks and used by postJob.
        mHandlerExecutor = new HandlerExecutor(mExtractorHandler);
    }

    /**
     * Creates and owns a dedicated audio-priority thread named after id. A thread from an earlier
     * AM_prepare is quit, and release() quits it.
     */
    public void AM_prepare(int id) {
        DtvLog.i(TAG, "mId: " + id);
        if (mExtractorThread != null) {
            mExtractorThread.quitSafely();
        }
        mExtractorThread = new HandlerThread(String.format(Locale.US,
                "TsExtractorThread-%d", id), Process.THREAD_PRIORITY_AUDIO);
        mExtractorThread.start();
        mExtractorHandler = new Handler(mExtractorThread.getLooper());
        mHandlerExecutor = new HandlerExecutor(mExtractorHandler);
    }

    public void reset() {
        // -1 marks the PMT and PCR PIDs as unset, so the next selectProgramNumber has no PMT
        // filter to remove.
        mPmtPid = -1;
        mPcrPid = -1;
        mPat = null;
        mPmt = null;
        // Pending re-arm jobs are dropped before the filters are cleared, so none of them runs
        // later and opens a table filter again.
        releaseAllJobs();
        mFilterManager.clearFilters();
    }

    /**
     * This drops pending jobs and quits the thread created by AM_prepare. The filters are left as
     * they are.
     */
    public void release() {
        releaseAllJobs();
        if (mExtractorThread != null) {
            mExtractorThread.quitSafely();
            mExtractorThread = null;
        }
    }

    public void flush() {
        mFilterManager.flush();
    }

    public void selectProgramNumber(Pat pat, int programNumber) {
        DtvLog.i(TAG, "mPmt: " + mPmt);
        // The previous PMT filter is dropped, even when its PMT has not been received yet.
        if (mPmtPid > 0) {
            removeListenerByPid(mPmtPid);
        }
        // A negative PID from the PAT means the program number is absent. The stored PID is then
        // forced to -1.
        mPmtPid = pat.getPmtPid(programNumber);
        if (mPmtPid < 0) {
            DtvLog.w(TAG, "service id %d not found in PAT", programNumber);
            mPmtPid = -1;
            return;
        }
        DtvLog.i(TAG, "mPmtPid: " + mPmtPid + ", program number: " + programNumber);
        // Bytes 3 and 4 of a PMT section hold the program number (table_id_extension). Program
        // 0x1234 gives codes 0x12 and 0x34 with full masks, so only that program's PMT matches.
        // setTableListener widens this depth-5 filter to 6 and sets byte 0 to table id 2.
        SectionFilter filter = new SectionFilter(5);
        filter.codes[3] = (byte) ((programNumber >> 8) & 0xff);
        filter.codes[4] = (byte) ((programNumber) & 0xff);
        filter.masks[3] = (byte) 0xff;
        filter.masks[4] = (byte) 0xff;
        setTableListener(mPmtPid, 2, filter, (t, i, r, p) -> handlePmt(t));
    }

    private void handlePat(PsiTable table) {
        Pat pat = new Pat();
        try {
            // A parse failure is logged and the table dropped; mPat keeps its previous value and
            // the listener is not called.
            pat.parse(table);
        } catch (Exception e) {
            DtvLog.e(TAG, "failed to parse PAT, error: %s", e);
            return;
        }
        DtvLog.i(TAG, "%s", pat);
        if (mPatListener != null) {
            // The listener runs before mPat is replaced, so getPat inside onPat still returns the
            // previous PAT.
            mPatListener.onPat(pat);
        }
        mPat = pat;
    }

    private void setPmtInternal(Pmt pmt) {
        // PIDs 2 to 16 and values above 8190 are stored as -1. Others are kept: 8191 gives -1, 256
        // stays 256, 10 gives -1, and 0 and 1 pass through unchanged.
        if (pmt.pcrPid > 1 && (pmt.pcrPid <= 16 || pmt.pcrPid > 8190)) {
            mPcrPid = -1;
        } else {
            mPcrPid = pmt.pcrPid;
        }
        mPmt = pmt;
    }

    private void handlePmt(PsiTable table) {
        DtvLog.i(TAG, "table: " + table);
        Pmt pmt = new Pmt(mDescriptorFactory);
        try {
            pmt.parse(table);
        } catch (Exception e) {
            DtvLog.e(TAG, "failed to parse PMT, error: %s", e);
            return;
        }
        // A PMT with the same programme and version as the stored one is ignored, so the listener
        // fires only on version or programme changes. The first PMT always passes.
        if (mPmt != null && mPmt.versionNumber == pmt.versionNumber
                && mPmt.programNumber == pmt.programNumber) {
            return;
        }
        if (mPmtListener != null) {
            // The listener runs before setPmtInternal, so getPmt inside onPmt still returns the
            // previous PMT. It can therefore be passed with the new one to computePmtDeltas.
            mPmtListener.onPmt(pmt);
        }
        setPmtInternal(pmt);
        DtvLog.i(TAG, "set new filter, pmt[pid:%d, version:%d]", mPmtPid, pmt.versionNumber);
    }

    public void AM_handlePmt(PsiTable table) {
        handlePmt(table);
    }

    private void handleCat(PsiTable table) {
        // The CAT is parsed only while a listener is set, and a null table is ignored.
        if (mCatListener != null && table != null) {
            Cat cat = new Cat(mDescriptorFactory);
            try {
                cat.parse(table);
            } catch (Exception e) {
                DtvLog.e(TAG, "failed to parse CAT, error: %s", e);
                return;
            }
            mCatListener.onCat(cat);
        }
    }

    public void setPatListener(TsPatListener listener) {
        mPatListener = listener;
        // The PAT is read from PID 0 with table id 0. This replaces any non-record filter already
        // on that PID.
        setTableListener(0, 0, (t, i, r, p) -> handlePat(t));
    }

    public void setPmtListener(TsPmtListener listener) {
        mPmtListener = listener;
    }

    public void setCatListener(TsCatListener listener) {
        mCatListener = listener;
        // The CAT is read from PID 1 with table id 1, replacing any non-record filter on PID 1.
        setTableListener(1, 1, (t, i, r, p) -> handleCat(t));
    }

    public long setTableListener(int pid, int tableId, TsTableListener listener) {
        return setTableListener(pid, tableId, -1, null, listener);
    }

    public long setTableListener(int pid, int tableId, SectionFilter sectionFilter,
                                 TsTableListener listener) {
        return setTableListener(pid, tableId, -1, sectionFilter, listener);
    }

    private long setTableListener(int pid, int tableId, int currentVersion,
                                  SectionFilter sectionFilter, TsTableListener listener) {
        if (listener == null) {
            DtvLog.e(TAG, "listener is null");
            return -1L;
        }
        // All non-record filters on the PID are removed first, so this overload keeps one table
        // filter per PID. The call then goes through the request-id overload with ID_UNDEFINED.
        mFilterManager.removeFilterByPid(pid, false);
        return setTableListener(ID_UNDEFINED, pid, tableId, currentVersion, sectionFilter,
                listener);
    }

    public long setTableListener(int requestId, int pid, int tableId, int currentVersion,
                                 SectionFilter sectionFilter, TsTableListener listener) {
        // With a defined request id, only that request's filters are replaced, so several requests
        // can keep filters on one PID.
        if (requestId != ID_UNDEFINED) {
            mFilterManager.removeFilterByRequestId(requestId);
        }
        return setTableListener(ID_UNDEFINED, requestId, pid, tableId, currentVersion,
                sectionFilter, listener);
    }

    /**
     * Builds the final section filter, opens it and registers it, returning its id. When id is
     * defined, the old filter under that id is removed and the new one is stored under the same
     * id. A re-armed listener therefore keeps the id first returned to its caller. On failure, the
     * given id or -1 is returned.
     */
    protected long setTableListener(long id, int requestId, int pid, int tableId, int currentVersion,
                                    SectionFilter sectionFilter, TsTableListener listener) {
        DtvLog.d(TAG, "for id: 0x%04x", id);
        if (id != ID_UNDEFINED) {
            mFilterManager.removeFilterById(id);
        }
        // At least six bytes are needed because byte 5 carries the version bits. A caller filter
        // of depth 8 keeps depth 8.
        int depth = Math.max(6, sectionFilter != null ? sectionFilter.depth : 0);
        SectionFilter filter = new SectionFilter(depth);
        if (sectionFilter != null) {
            for (int i = 0; i < sectionFilter.depth; i++) {
                filter.codes[i] = sectionFilter.codes[i];
                filter.masks[i] = sectionFilter.masks[i];
                filter.modes[i] = sectionFilter.modes[i];
            }
        }
        // The table id always overrides whatever the caller's filter had in byte 0.
        filter.codes[0] = (byte) tableId;
        filter.masks[0] = (byte) 0xff;
        filter.modes[0] = 0x00;
        if (currentVersion != -1) {
            // The 5-bit version goes to bits 1 to 5 of byte 5, which is also set in mask and mode.
            // Version 3 gives code 0x06, and version 31 gives 0x3e.
            filter.codes[5] = (byte) ((currentVersion << 1) & 0x3e);
            filter.masks[5] = (byte) 0x3e;
            filter.modes[5] = (byte) 0x3e;
        }
        filter.repeat = true;
        DtvLog.d(TAG, "setTableListener for id: %08x, req: %d, pid: %04x, "
                + "tableId: %d, current version: %d", id, requestId, pid, tableId, currentVersion);
        // The wrapper keeps the caller's own filter, not the merged one. Each re-arm rebuilds byte
        // 0 and byte 5 from it again.
        TsTableListenerWrapper tableListenerWrapper =
                new TsTableListenerWrapper(listener, tableId, sectionFilter);
        TableFilterCallback filterCallback =
                new TableFilterCallback(requestId, pid, tableId, currentVersion, tableListenerWrapper,
                        sectionFilter, mExtractorHandler);
        // Set after construction because the callback itself needs the wrapper; the wrapper reads
        // it in its re-arm job.
        tableListenerWrapper.mFilterCallback = filterCallback;
        FilterInfo filterInfo = openSectionFilter(pid, filter,
                getBufferSize(Filter.SUBTYPE_SECTION), filterCallback);
        if (filterInfo != null && filterInfo.filter != null) {
            if (id == ID_UNDEFINED) {
                id = filterInfo.filter.getId();
            }
            // Table filters are registered as non-record, so removeListenerByPid removes them and
            // removeRecordListenerByPid does not.
            mFilterManager.addFilter(id, requestId, pid, false,
                    filterInfo.filter, filterInfo.filterConfiguration, filterCallback);
            filterCallback.setFilterId(id);
        } else {
            DtvLog.e(TAG, "failed to openFilter for TableListener on pid: %04x", pid);
        }
        return id;
    }

    public long setSectionListener(int pid, SectionFilter sectionFilter,
                                   TsSectionListener listener) {
        return setSectionListener(pid, sectionFilter, getBufferSize(Filter.SUBTYPE_SECTION),
                listener);
    }

    public long setSectionListener(int pid, SectionFilter sectionFilter, long bufferSize,
                                   TsSectionListener listener) {
        if (listener == null) {
            DtvLog.e(TAG, "listener is null");
            return -1L;
        }
        // All non-record filters on the PID are removed, the same as for table listeners. Section
        // listeners are not re-armed per version.
        mFilterManager.removeFilterByPid(pid, false);
        return setSectionListener(ID_UNDEFINED, pid, sectionFilter, bufferSize, listener);
    }

    public long setSectionListener(int requestId, int pid, SectionFilter sectionFilter,
                                   TsSectionListener listener) {
       return setSectionListener(requestId, pid, sectionFilter,
               getBufferSize(Filter.SUBTYPE_SECTION), listener);
    }

    public long setSectionListener(int requestId, int pid, SectionFilter sectionFilter,
                                   long bufferSize, TsSectionListener listener) {
        // Unlike the PID overloads, this one leaves other filters on the PID in place.
        if (requestId != ID_UNDEFINED) {
            mFilterManager.removeFilterByRequestId(requestId);
        }
        SectionFilterCallback filterCallback =
                new SectionFilterCallback(requestId, pid, listener, mExtractorHandler);
        // The caller's filter goes to the hardware unchanged, so table id and version bytes are
        // whatever the caller set.
        FilterInfo filterInfo = openSectionFilter(pid, sectionFilter, bufferSize, filterCallback);
        if (filterInfo != null && filterInfo.filter != null) {
            long id = filterInfo.filter.getId();
            mFilterManager.addFilter(id, requestId, pid, false,
                    filterInfo.filter, filterInfo.filterConfiguration, filterCallback);
            filterCallback.setFilterId(id);
            return id;
        } else {
            DtvLog.e(TAG, "failed to openFilter for SectionListener pid: %04x", pid);
        }
        return -1L;
    }

    /**
     * Opens, configures and starts a TS section filter, returning it with its configuration, or
     * null when the tuner returns no filter. sectionFilter must be non-null, because its codes,
     * masks, modes and repeat flag are read directly.
     */
    private FilterInfo openSectionFilter(int pid, SectionFilter sectionFilter,
                                          long bufferSize, FilterCallback callback) {
        DtvLog.i(TAG, "openSectionFilter for pid: %x", pid);
        Filter filter = mTuner.openFilter(
                Filter.TYPE_TS, Filter.SUBTYPE_SECTION, bufferSize, mHandlerExecutor, callback);
        if (filter != null) {
            DtvLog.d(TAG, "openSectionFilter filterId: %08x", filter.getId());
            // CRC checking is off and raw is false. Repeat comes from the filter: setTableListener
            // always sets it true.
            Settings filterSettings =
                    SectionSettingsWithSectionBits.builder(Filter.TYPE_TS)
                            .setFilter(sectionFilter.codes)
                            .setMask(sectionFilter.masks)
                            .setMode(sectionFilter.modes)
                            .setCrcEnabled(false)
                            .setRaw(false)
                            .setRepeat(sectionFilter.repeat)
                            .build();
            TsFilterConfiguration filterConfiguration =
                    TsFilterConfiguration.builder()
                            .setSettings(filterSettings)
                            .setTpid(pid)
                            .build();
            filter.configure(filterConfiguration);
            filter.start();
            return new FilterInfo(filter, filterConfiguration);
        }
        return null;
    }

    public void removeListenerById(int id) {
        mFilterManager.removeFilterById(id);
    }

    public void removeListenerByPid(int pid) {
        mFilterManager.removeFilterByPid(pid, false);
    }

    public void removeRecordListenerByPid(int pid) {
        mFilterManager.removeFilterByPid(pid, true);
    }

    public void removeListenerByRequestId(int requestId) {
        mFilterManager.removeFilterByRequestId(requestId);
    }

    public Filter getFilter(int pid) {
        return mFilterManager.getFilterByPid(pid);
    }

    public Filter getRecordFilter(int pid) {
        return mFilterManager.getRecordFilterByPid(pid);
    }

    public int getAvSyncHwId(int pid) {
        Filter filter = mFilterManager.getFilterByPid(pid);
        // -1 is returned when no non-record filter is registered for the PID.
        return filter != null ? mTuner.getAvSyncHwId(filter) : -1;
    }

    private long getBufferSize(int filterType) {
        Long size = sFilterTypeBufferSizeMap.get(filterType);
        // Subtypes missing from the map fall back to the 4 KiB section size.
        if (size == null) {
            return BUFFER_SIZE_SECTION_DEFAULT;
        }
        return size.longValue();
    }

    public void computePmtDeltas(Pmt oldPmt, Pmt newPmt,
            List<Pmt.ProgramElement> programElementsToRemove,
            List<Pmt.ProgramElement> programElementsToAdd) {
        // With one PMT missing, every element of the other counts as added or removed; with both
        // null, nothing is added to either list.
        if (oldPmt == null || newPmt == null) {
            if (newPmt != null) {
                programElementsToAdd.addAll(newPmt.programElements);
            }
            if (oldPmt != null) {
                programElementsToRemove.addAll(oldPmt.programElements);
            }
            return;
        }
        // Matching is by value, not identity. An element whose PID stays the same but whose stream
        // type changes is listed both in the remove list and the add list.
        for (Pmt.ProgramElement prog : oldPmt.programElements) {
            if (!pmtContains(newPmt, prog)) {
                programElementsToRemove.add(prog);
            }
        }

        for (Pmt.ProgramElement prog : newPmt.programElements) {
            if (!pmtContains(oldPmt, prog)) {
                programElementsToAdd.add(prog);
            }
        }
    }

    private boolean pmtContains(Pmt pmt, Pmt.ProgramElement program) {
        for (Pmt.ProgramElement prog : pmt.programElements) {
            // PID, category, stream type and MIME type must all match; the MIME type may be null
            // on both sides.
            if (prog.pid == program.pid &&
                    prog.category == program.category &&
                    prog.streamType == program.streamType &&
                    Objects.equals(prog.mimeType, program.mimeType)) {
                return true;
            }
        }
        return false;
    }

    public void postJob(Runnable job) {
        // The job is queued with no delay under JOB_TOKEN, so releaseAllJobs can remove all such
        // jobs without touching other messages on a shared handler.
        mExtractorHandler.postDelayed(job, JOB_TOKEN, 0);
    }

    public void releaseAllJobs() {
        mExtractorHandler.removeCallbacksAndMessages(JOB_TOKEN);
    }

    public Tuner getTuner() {
        return mTuner;
    }

    class TsTableListenerWrapper implements TsTableListener {
        private final TsTableListener mListener;
        private final int mTableId;
        private final SectionFilter mExtraSectionFilter;
        /**
         * Assigned by setTableListener right after the callback is created; it is null only
         * between construction and that assignment.
         */
        private TableFilterCallback mFilterCallback;

        public TsTableListenerWrapper(TsTableListener listener, int tableId,
                                      SectionFilter sectionFilter) {
            mListener = listener;
            mTableId = tableId;
            mExtraSectionFilter = sectionFilter;
        }

        /**
         * The re-arm is only posted here, so it runs later on the extractor handler. The listener
         * is called first, with the id of the filter that delivered this table. A filter removed
         * before the job runs has its callback stopped and is not re-armed.
         */
        @Override
        public void onTable(PsiTable table, long id, int requestId, int pid) {
            DtvLog.i(TAG, "pid: " + pid + ", table: " + table);
            // Read now, because the posted job runs later and uses this table's version, for
            // example 3, to rebuild byte 5 as 0x06.
            final int currentVersion = table.getVersion();
            // re-arm the filter so it only matches sections of this version
            postJob(() -> {
                if (!mFilterCallback.isStopped()) {
                    setTableListener(id, requestId, pid, mTableId, currentVersion,
                            mExtraSectionFilter, mListener);
                }
            });
            if (mListener != null) {
                // A null listener still re-arms the filter, but nothing else is notified.
                mListener.onTable(table, id, requestId, pid);
            }
        }
    }
}
