/*
 * Watches a digital TV stream for conditional access data: the CAT on PID 0x0001 and EMM sections
 * on PIDs that callers request. Each section is fed to CatHandler or to the connection's
 * processEmm. updateUri records candidate source URIs and lazily starts one background thread.
 * That thread waits for Dtvfs and a ready Streamer, runs SetupMonitor on the streamer's frontend,
 * installs the filters, then polls until signal loss, transport change, idle background mode or a
 * Dtvfs lifecycle event forces it to start over. Callers on other threads only mark entries in
 * mEmmFilterInfos and raise mEmmFilterNeedToUpdate; every Filter is built, stopped and closed on
 * the monitor thread. close interrupts that thread and waits up to a second.
 */
package com.zenvarel.jcas;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.zenvarel.jcas.dtvcommon.log.DtvLogger;
import com.zenvarel.jcas.dtvfs.Dtvfs;
import com.zenvarel.jcas.dtvfs.Filter;
import com.zenvarel.jcas.dtvfs.Frontend;
import com.zenvarel.jcas.dtvfs.SectionFilter;
import com.zenvarel.jcas.dtvfs.SetupMonitor;
import com.zenvarel.jcas.dtvfs.Streamer;
import com.zenvarel.jcas.dtvfs.Transport;
import com.zenvarel.jcas.sipsi.DescriptorFactory;
import com.zenvarel.jcas.sipsi.dvb.ScramblingDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.CaDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.Cat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CasEmmMonitor {
    /**
     * Lifecycle of an EmmFilterInfo: NEED_UPDATE when created or after a reset, UPDATED once a
     * Filter is built on the monitor thread, NEED_REMOVE when a stop event matches, after which
     * the next update pass drops the entry.
     */
    private final static int FILTER_STATUS_UPDATED        = 0;
    private final static int FILTER_STATUS_NEED_UPDATE    = 1;
    private final static int FILTER_STATUS_NEED_REMOVE    = 2;
    /**
     * Iteration counts for backgroundBreak; the pre-decrement loop sleeps count-1 times for 10 ms,
     * so about 90 ms when a URI is current and about 190 ms in background mode.
     */
    private static final int COUNT_FOREGROUND_BREAK       = 10;
    private static final int COUNT_BACKGROUND_BREAK       = 20;
    private final DtvLogger mDtvLog;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            FILTER_STATUS_UPDATED,
            FILTER_STATUS_NEED_UPDATE,
            FILTER_STATUS_NEED_REMOVE})
    public @interface FilterStatus {}

    /**
     * Pairs one EMM filter request with the Filter built for it, so the request can be rebuilt on
     * a new streamer.
     */
    private static class EmmFilterInfo {
        private final CasEvent.EmmFilterEvent emmEvent;
        private final int id;
        // filter create in monitor thread
        private Filter filter;
        @FilterStatus
        private int status;

        public EmmFilterInfo(@NonNull CasEvent.EmmFilterEvent event) {
            emmEvent = event;
            filter = null;
            id = event.getId();
            status = FILTER_STATUS_NEED_UPDATE;
        }

        public Filter getFilter() {
            return filter;
        }

        public int getId() {
            return id;
        }

        /**
         * The -1 fallback matches the sentinel that removeEmmFilterEvent treats as "no PID given".
         */
        public int getPid() {
            return emmEvent != null ? emmEvent.pid : -1;
        }

        /**
         * True only when a Filter has been built for this entry and holds unread sections;
         * emmSectionProcess drains only these entries.
         */
        public boolean isFilterUpdated() {
            return status == FILTER_STATUS_UPDATED && filter != null && filter.isUpdated();
        }

    }

    private final Context mContext;
    /**
     * Resolved by checkStreamerUpdate; every new Filter is created on it, so it must be ready
     * before any filter is built.
     */
    protected Streamer mStreamer;
    /**
     * Null means background mode: backgroundBreak pauses longer, and an idle frontend makes the
     * inner loop drop the streamer.
     */
    protected Uri mCurrentUri;
    protected CasConnection mDefaultConnection;

    private final DescriptorFactory mDescriptorFactory;

    /**
     * Snapshot of the effective transport, refreshed by transportUpdate; isTransportUpdated
     * compares against it.
     */
    private int mTransportType;
    private int mFrequency;
    private final Transport mTransport;
    private final SetupMonitor mMonitor;
    private final HashMap<String, Uri> mUriMap;
    private Filter mCatFilter;
    private String mIpAddress;
    private int mPort;

    /**
     * Set true once a ready streamer is found and cleared by both Dtvfs lifecycle callbacks, which
     * makes isActive false and sends the thread back to checkStreamerUpdate.
     */
    private boolean mDtvfsPopulated;
    /**
     * Created at most once, because startEmmFilterThread returns early when it is set and
     * releaseEmmFilterThread does not clear it.
     */
    private Thread mEmmFilterThread;

    /**
     * Created lazily on the first parsed CAT.
     */
    private CatHandler mCatHandler;
    /**
     * Guards mEmmFilterNeedToUpdate. The monitor thread holds it while it applies pending changes,
     * then takes the list lock inside it.
     */
    private final Object mLock = new Object();
    // if when mEmmFilterInfos had changed must set mEmmFilterNeedToUpdate true
    private boolean mEmmFilterNeedToUpdate;
    private final ArrayList<EmmFilterInfo> mEmmFilterInfos;
    /**
     * Registered in startEmmFilterThread and removed in close.
     */
    private final Dtvfs.LifeCycleListener mDtvfsLifeCycleListener = new Dtvfs.LifeCycleListener() {
        @Override
        public void onStart() {
            mDtvfsPopulated = false;
        }

        @Override
        public void onStop() {
            mDtvfsPopulated = false;
        }
    };

    /**
     * Registers the CA and scrambling descriptor classes so CAT parsing through mDescriptorFactory
     * can build them. The logger comes from the connection, so the connection must not be null.
     */
    public CasEmmMonitor(CasConnection connection, Context context) {
        mDefaultConnection = connection;
        mUriMap = new HashMap<>();
        mDtvfsPopulated = false;
        mEmmFilterNeedToUpdate = false;
        mMonitor = new SetupMonitor();
        mEmmFilterInfos = new ArrayList<>();
        mContext = context;
        mDescriptorFactory = new DescriptorFactory();
        mDescriptorFactory.registerDescriptor(CaDescriptor.TAG, CaDescriptor.class);
        mDescriptorFactory.registerDescriptor(ScramblingDescriptor.TAG, ScramblingDescriptor.class);
        mTransport = new Transport();
        mIpAddress = "";
        mPort = -1;
        mDtvLog = mDefaultConnection.getDtvLog();
    }

    /**
     * Lowercase hex with no separators; a byte is formatted as its unsigned value, e.g. {0x01,
     * (byte) 0xAB} gives "01ab". Used to log CAT sections.
     */
    public static String byteArrayToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Null arguments are ignored, and a repeated id replaces the earlier URI. The first valid call
     * starts the monitor thread.
     */
    protected void updateUri(final String id, final Uri uri) {
        if (id == null || uri == null) {
            return;
        }
        mDtvLog.i("updateUri id: " + id + ", uri: " + uri);
        synchronized (mUriMap) {
            mUriMap.put(id, uri);
        }
        startEmmFilterThread();
    }

    /**
     * Only the id is used for the map. mCurrentUri is cleared only when it equals the given uri,
     * which switches the running loop to background timing.
     */
    protected void removeUri(final String id, final Uri uri) {
        if (id == null) {
            return;
        }
        synchronized (mUriMap) {
            mUriMap.remove(id);
        }
        if ((mCurrentUri != null) && mCurrentUri.equals(uri)) {
            mDtvLog.w("removed mCurrentUri, id: " + id);
            mCurrentUri = null;
        }
    }

    /**
     * Picks the source to monitor: a key containing "live" wins at once; otherwise a key
     * containing "record"; otherwise the exact key "probe". Example: with keys "probe" then
     * "record1" in iteration order, probe sets the flag to 1, then record1 raises it to 2 and is
     * returned. Returns null when the map is empty.
     */
    private Map.Entry<String, Uri> getAliveUriMapEntry() {
        Map.Entry<String, Uri> selectEntry = null;
        int selectFlag = 0;
        synchronized (mUriMap) {
            for (final Map.Entry<String, Uri> entry : mUriMap.entrySet()) {
                if (entry.getKey().contains("live")) {
                    selectEntry = entry;
                    break;
                } else if (entry.getKey().contains("record") && (selectFlag < 2)) {
                    selectFlag = 2;
                    selectEntry = entry;
                } else if (entry.getKey().equals("probe") && (selectFlag == 0)) {
                    selectFlag = 1;
                    selectEntry = entry;
                } else {
                    mDtvLog.w("mUriMap in not empty but has unhandled key: " + entry.getKey());
                }
            }
        }
        if (selectEntry != null) {
            mDtvLog.i("find id: " + selectEntry.getKey());
        }
        return selectEntry;
    }

    /**
     * The listener is registered before the thread starts, so a Dtvfs restart during the first
     * streamer lookup is still seen.
     */
    private void startEmmFilterThread() {
        if (mEmmFilterThread != null) {
            return;
        }
        mDtvLog.i("startEmmFilterThread");
        Dtvfs.addLifeCycleListener(mDtvfsLifeCycleListener);
        mEmmFilterThread = new Thread(this::monitoring);
        mEmmFilterThread.setName("emmFilterThread" + getVendorName());
        mEmmFilterThread.start();
    }

    private String getVendorName() {
        return mDefaultConnection != null ? mDefaultConnection.getVendorName() : null;
    }

    /**
     * Reads the channel row and parses its first projected column, the internal provider data, as
     * JSON. The "uri" field of that JSON is the dtvfs URI. Returns null when there is no row or
     * the JSON cannot be parsed.
     */
    private String getDtvfsUri(final Uri uri) {
        String dtvfsUri = null;
        String[] projection = new String[]{
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA,
                TvContract.Channels.COLUMN_SERVICE_ID
        };
        Cursor cursor = mContext.getContentResolver().query(
                uri,
                projection,
                null, null, null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                JSONObject service = null;
                try {
                    service = new JSONObject(cursor.getString(0));
                    mDtvLog.d("getDtvfsUri service: " + service);
                    dtvfsUri = service.getString("uri");
                    mDtvLog.d("dtvfs uri: " + dtvfsUri);
                } catch (JSONException e) {
                    mDtvLog.e("can't create dtvfs Uri");
                }
            }
            cursor.close();
        }
        return dtvfsUri;
    }

    private Streamer getStreamer(final Uri uri) {
        Streamer streamer = null;
        String dtvfsUri = null;
        if (uri == null) {
            return null;
        }
        // URIs whose text contains "content" are channel rows resolved through the content
        // resolver; any other URI string is used directly as the dtvfs URI.
        if (uri.toString().contains("content")) {
            dtvfsUri = getDtvfsUri(uri);
        } else {
            mDtvLog.d("uri without content: " + uri);
            dtvfsUri = uri.toString();
        }
        if (dtvfsUri != null) {
            streamer = Streamer.getFirstStreamerByUri(dtvfsUri);
        }
        return streamer;
    }

    private boolean isActive() {
        return (mStreamer != null) && mStreamer.isReady() && mDtvfsPopulated;
    }

    private void setEmmFilterNeedToUpdate() {
        synchronized (mLock) {
            mDtvLog.i("setEmmFilterNeedToUpdate");
            mEmmFilterNeedToUpdate = true;
        }
    }

    /**
     * An event equal to one already listed is rejected. The flag is raised after the list lock is
     * released, so this call never holds both locks at once.
     */
    protected void addEmmFilterEvent(@NonNull final CasEvent.EmmFilterEvent event) {
        synchronized (mEmmFilterInfos) {
            for (final EmmFilterInfo info : mEmmFilterInfos) {
                if (info.emmEvent.equals(event)) {
                    mDtvLog.w("rejected same EmmFilterEvent");
                    return;
                }
            }
            final EmmFilterInfo newInfo = new EmmFilterInfo(event);
            mEmmFilterInfos.add(newInfo);
        }
        mDtvLog.d("addEmmFilterEvent trigger");
        setEmmFilterNeedToUpdate();
    }

    /**
     * With a PID other than -1, every entry on that PID is marked and the scan continues. An entry
     * whose id matches is marked and ends the scan. Entries are only marked here;
     * updateEmmSectionToFilter closes and drops them.
     */
    protected void removeEmmFilterEvent(@NonNull final CasEvent.EmmFiltersStopEvent event) {
        synchronized (mEmmFilterInfos) {
            for (final EmmFilterInfo info : mEmmFilterInfos) {
                if ((event.pid != -1) && (event.pid == info.getPid())) {
                    mDtvLog.d("find EmmFilter set status to remove");
                    info.status = FILTER_STATUS_NEED_REMOVE;
                } else if (event.id == info.id) {
                    info.status = FILTER_STATUS_NEED_REMOVE;
                    break;
                }
            }
        }
        mDtvLog.d("removeEmmFilterEvent trigger");
        setEmmFilterNeedToUpdate();
    }

    /**
     * Uppercase hex with a trailing space after each byte, e.g. {0x01, (byte) 0xAB} gives "01 AB
     * ". Used for logging EMM match codes.
     */
    public static String byteArrayToHexaString(byte[] array) {
        StringBuilder result = new StringBuilder();
        for (byte b : array) {
            result.append(String.format("%02X ", b));
        }
        return result.toString();
    }

    /**
     * This must run on the monitor thread with a ready mStreamer, since new Filters are built on
     * it. NEED_UPDATE entries get a fresh filter in place of the old one. NEED_REMOVE entries are
     * stopped, closed and dropped from the list.
     */
    private void updateEmmSectionToFilter() {
        synchronized (mEmmFilterInfos) {
            Iterator<EmmFilterInfo> it = mEmmFilterInfos.iterator();
            while (it.hasNext()) {
                final EmmFilterInfo info = it.next();
                if (info.status == FILTER_STATUS_NEED_UPDATE) {
                    mDtvLog.i("new emm filter - id: %d", info.emmEvent.getId());
                    mDtvLog.i("EmmFilterEvent pid: 0x%x, code:%s", info.emmEvent.pid, byteArrayToHexaString(info.emmEvent.codes));
                    // The previous Filter is stopped, closed and unregistered first, so the
                    // monitor never keeps a filter bound to an old streamer.
                    if (info.filter != null) {
                        info.filter.stop();
                        info.filter.close();
                        mMonitor.removeFilter(info.filter);
                        info.filter = null;
                    }
                    SectionFilter sectionFilter = new SectionFilter(info.emmEvent.pid,
                            info.emmEvent.codes,
                            info.emmEvent.masks,
                            info.emmEvent.modes,
                            true,
                            true,
                            false);
                    Filter filter = new Filter(mStreamer);
                    filter.open();
                    filter.set(sectionFilter);
                    info.filter = filter;
                    info.status = FILTER_STATUS_UPDATED;
                    // The filter is registered only after its section filter is set.
                    mMonitor.addFilter(filter, false);
                } else if (info.status == FILTER_STATUS_NEED_REMOVE) {
                    // The filter can be null when removal was requested before the entry was ever
                    // built; stop and close are skipped in that case. Removal goes through the
                    // iterator so the scan can go on.
                    Filter filter = info.getFilter();
                    if (filter != null && filter.isStarted()) {
                        filter.stop();
                    }
                    if (filter != null) {
                        filter.close();
                    }
                    mMonitor.removeFilter(filter);
                    it.remove();
                }
            }
        }
    }

    /**
     * Runs after each monitor restart. Flushes the CAT handler and reinstalls the CAT filter with
     * no version condition. It then marks every entry not waiting for removal as NEED_UPDATE, so
     * all are rebuilt on the current streamer at the next pass.
     */
    private void resetUpdateFilters() {
        mDtvLog.d("resetUpdateFilters clear all filters");
        if (mCatHandler != null) {
            mCatHandler.flush();
        }
        addCatFilter(-1);
        synchronized (mEmmFilterInfos) {
            for (final EmmFilterInfo info : mEmmFilterInfos) {
                if (info.status != FILTER_STATUS_NEED_REMOVE)
                    info.status = FILTER_STATUS_NEED_UPDATE;
            }
        }
        setEmmFilterNeedToUpdate();
    }

    /**
     * Byte 0 requires table_id 0x01 under a full mask. A version of -1 adds no further condition.
     * Otherwise bits 1 to 5 of byte 5, where a section header carries version_number, are set.
     * Example: version 3 gives 3 << 1 = 0x06 under mask 0x3e, and version 0x1f gives 0x3e.
     */
    private void addCatFilter(final int version) {
        byte[] value = new byte[6];
        byte[] mask = new byte[6];
        byte[] mode = new byte[6];

        mDtvLog.i("add Cat filter with version: 0x%x", version);
        // Only one CAT filter exists at a time; the old one is torn down before the new one is
        // built.
        if (mCatFilter != null) {
            mDtvLog.i("already exist cat filter - remove");
            if (mCatFilter.isStarted()) {
                mCatFilter.stop();
            }
            mCatFilter.close();
            mMonitor.removeFilter(mCatFilter);
            mCatFilter = null;
        }
        // Needs a non-null mStreamer, which the monitoring loop guarantees before any reset or CAT
        // handling.
        mCatFilter = new Filter(mStreamer);
        mCatFilter.open();

        value[0] = 0x1;
        mask[0] = (byte) 0xff;
        mode[0] = 0x0;

        if (version != -1) {
            value[5] = (byte) (version << 1 & 0x3e);
            mask[5] = 0x3e;
            mode[5] = 0x3e;
        }

        // CAT is carried on PID 0x0001
        SectionFilter sf = new SectionFilter(
                1,
                value,
                mask,
                mode,
                true,
                true,
                true
        );
        mCatFilter.set(sf);
        mMonitor.addFilter(mCatFilter, false);
    }

    private void clearStreamer() {
        mStreamer = null;
    }

    /**
     * Outer loop: stop filters, wait for an active streamer, then restart SetupMonitor on its
     * frontend. If the frontend is idle it pauses and retries. Otherwise it rebuilds the filters
     * and enters the inner polling loop until that loop breaks.
     */
    private void monitoring() {
        while (!mEmmFilterThread.isInterrupted()) {
            stopFilters();
            checkStreamerUpdate();
            // checkStreamerUpdate returns only when active or interrupted, so this check keeps a
            // null mStreamer from being used below.
            if (mEmmFilterThread.isInterrupted()) {
                break;
            }
            mMonitor.term();
            mMonitor.init();
            mMonitor.setFrontend(mStreamer.getFrontend());
            mMonitor.clearFilters();
            mMonitor.start(100);
            mDtvLog.d("start monitor in first loop");
            int frontendState = mMonitor.getFrontendState();
            // state 0: frontend idle
            if (frontendState == Frontend.STATE_IDLE) {
                mDtvLog.d("frontend state --> idle");
                backgroundBreak();
                continue;
            }
            // Filters are reset before the transport snapshot is taken, so the first
            // isTransportUpdated call compares against the current transport.
            resetUpdateFilters();
            transportUpdate();
            while (isActive() && !mEmmFilterThread.isInterrupted()) {
                // Holding mLock across the update and the clear makes a concurrent
                // setEmmFilterNeedToUpdate wait. It then sets the flag again after the clear, so
                // entries added meanwhile are built on the next pass.
                synchronized (mLock) {
                    if (mEmmFilterNeedToUpdate) {
                        updateEmmSectionToFilter();
                        mEmmFilterNeedToUpdate = false;
                    }
                }
                mMonitor.start(1000);
                if (mMonitor.hasFrontendStateChanged()) {
                    mDtvLog.d("frontend signal: " + mMonitor.getFrontendSignal());
                    mDtvLog.d("status: " + mMonitor.getFrontendState());
                    frontendState = mMonitor.getFrontendState();
                    // Signal loss ends the inner loop; the outer loop then looks up the streamer
                    // again and rebuilds all filters.
                    if (!mMonitor.getFrontendSignal()) {
                        mDtvLog.w("signal unlocked!!");
                        backgroundBreak();
                        break;
                    }
                }
                // With no current URI and an idle frontend, the streamer is dropped and the outer
                // loop starts over.
                if ((mCurrentUri == null) && (frontendState == Frontend.STATE_IDLE)) {
                    mDtvLog.i("background mode frontend idle");
                    clearStreamer();
                    break;
                }
                // A transport change ends the inner loop; the outer loop then restarts the monitor
                // and rebuilds all filters.
                if (isTransportUpdated()) {
                    mDtvLog.i("transport changed need to reset filters");
                    break;
                }
                processSectionUpdate();
                backgroundBreak();
            }
            mMonitor.stop();
            backgroundBreak();
        }
    }

    /**
     * A CAT parse failure discards buffered CAT data and reinstalls a version-free CAT filter. EMM
     * sections are still processed on the same pass.
     */
    private void processSectionUpdate() {
        try {
            catSectionProcess();
        }
        catch (IllegalArgumentException e) {
            mDtvLog.e("got CAT parse failed reset CAT filter");
            if (mCatFilter != null) {
                mCatFilter.clearContent();
            }
            addCatFilter(-1);
        }
        emmSectionProcess();
        if (mCatHandler != null) {
            mCatHandler.injectIfNeeded();
        }
    }

    /**
     * Drains every section of each updated filter and passes it, together with the entry id, to
     * processEmm. A CasException is printed and draining goes on with the next section.
     */
    private void emmSectionProcess() {
        synchronized (mEmmFilterInfos) {
            for (final EmmFilterInfo info : mEmmFilterInfos) {
                if (info.isFilterUpdated()) {
                    Filter filter = info.getFilter();
                    if (filter == null) {
                        mDtvLog.e("emm filter is null");
                        return;
                    }
                    mDtvLog.i("emm data updated");
                    byte[] section = null;
                    while (filter.isUpdated()) {
                        section = filter.popSection();
                        if ((section != null) && (section.length > 0)) {
                            try {
                                mDtvLog.i("processEmm with defaultCasWrapper");
                                mDefaultConnection.processEmm(section, info.getId());
                            } catch (CasException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * All pending CAT sections are parsed into one Cat object before it is handed on;
     * Cat.parseSection may throw IllegalArgumentException, which processSectionUpdate catches.
     */
    private void catSectionProcess() throws IllegalArgumentException {
        if (mCatFilter != null && mCatFilter.isUpdated()) {
            mDtvLog.i("cat updated!!");
            Cat cat = new Cat(mDescriptorFactory);
            byte[] section = null;
            while (mCatFilter.isUpdated()) {
                section = mCatFilter.popSection();
                int index = 0;
                if ((section != null) && (section.length > 0)) {
                    cat.parseSection(section);
                    mDtvLog.d("Cat Section-%d: %s", index, byteArrayToHex(section));
                }
            }
            handleCat(cat);
        }
    }

    /**
     * After the CAT is pushed, the filter is reinstalled with that table's version number.
     */
    private void handleCat(Cat cat) {
        if (mCatHandler == null) {
            mCatHandler = new CatHandler(mDefaultConnection);
        }
        mCatHandler.pushCat(cat);
        addCatFilter(cat.versionNumber);
    }

    /**
     * Sleeps in 10 ms steps and clears buffered content from all filters on every fifth step.
     * Example: in background mode count runs from 19 down to 1, clearing at 15, 10 and 5. An
     * interrupt restores the flag so the monitoring loops see it and exit.
     */
    private void backgroundBreak() {
        int count = (mCurrentUri == null) ? COUNT_BACKGROUND_BREAK : COUNT_FOREGROUND_BREAK;
        try {
            while (--count > 0) {
                if (count % 5 == 0) {
                    clearContentFilters();
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            mDtvLog.d("backgroundBreak: unexpected exception (" + e + ")");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Clearing mStreamer first makes isActive false, so the loop always resolves the streamer
     * again. mCurrentUri is reassigned on every attempt that finds a map entry.
     */
    private void checkStreamerUpdate() {
        mDtvLog.d("checkStreamerUpdate isActive()? %s", isActive() ? "true" : "false");
        mStreamer = null;
        while (!isActive() && !mEmmFilterThread.isInterrupted()) {
            if (!Dtvfs.isAlive()) {
                mDtvLog.i("waiting dtvfs");
                backgroundBreak();
            } else {
                Map.Entry<String, Uri> entry = getAliveUriMapEntry();
                if (entry == null) {
                    mDtvLog.d("can't get any uri in mUriMap");
                    backgroundBreak();
                    continue;
                }
                mDtvLog.d("find alive uri");
                mCurrentUri = entry.getValue();
                mStreamer = getStreamer(mCurrentUri);
                if ((mCurrentUri == null) || (mStreamer == null) || !mStreamer.isReady()) {
                    mDtvLog.d("waiting streamer ready when dtvfs restart");
                    backgroundBreak();
                    continue;
                }
                mDtvLog.i("streamer ready!!");
                mDtvfsPopulated = true;
                break;
            }
        }
    }

    /**
     * Saves the previous snapshot, refreshes it, then compares. Frequency-based types compare
     * frequency. IP compares address and port only when both addresses are non-null. TYPE_OTHER
     * always reports a change, and an unknown type reports none.
     */
    boolean isTransportUpdated() {
        final int frequency = mFrequency;
        final String ipAddress = mIpAddress;
        final int port = mPort;
        transportUpdate();
        boolean isUpdated = false;

        // type 4 is IP, type 0 is other, the rest are frequency based
        switch (mTransportType) {
            case Transport.TYPE_TERRESTRIAL:
            case Transport.TYPE_CABLE:
            case Transport.TYPE_SATELLITE:
            case Transport.TYPE_TERRESTRIAL_2:
            case Transport.TYPE_ISDBT:
            case Transport.TYPE_SATELLITE_2:
                isUpdated = (frequency != mFrequency);
                break;
            case Transport.TYPE_IP:
                if ((mIpAddress != null) && (ipAddress != null)) {
                    if (!ipAddress.equals(mIpAddress) || (port != mPort)) {
                        isUpdated = true;
                    }
                }
                break;
            case Transport.TYPE_OTHER:
                mDtvLog.w("transport type is other need to check dtvfs");
                isUpdated = true;
                break;
            default:
                mDtvLog.w("transport type is invalid - type: " + mTransportType);
                break;
        }
        return isUpdated;
    }

    /**
     * Does nothing without a streamer. For IP only the address and port are refreshed, and for
     * other types only the frequency, so the unused fields keep their older values.
     */
    private void transportUpdate() {
        if (mStreamer == null) {
            return;
        }
        mStreamer.getFrontend().getEffectiveTransportParameters(mTransport);
        mTransportType = mTransport.getType();
        if (mTransportType == Transport.TYPE_IP) {
            mIpAddress = mTransport.getIpAddress();
            mPort = mTransport.getIpPort();
        } else {
            mFrequency = mTransport.getFrequency();
        }
    }

    /**
     * Interrupts the thread and waits at most 1000 ms; if the caller is interrupted while waiting,
     * its interrupt flag is restored.
     */
    private void releaseEmmFilterThread() {
        if (mEmmFilterThread != null) {
            mEmmFilterThread.interrupt();
            try {
                mEmmFilterThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops the monitor thread before removing the Dtvfs listener.
     */
    public void close() {
        releaseEmmFilterThread();
        Dtvfs.removeLifeCycleListener(mDtvfsLifeCycleListener);
    }

    /**
     * Stops the CAT filter and every built EMM filter but keeps them listed; resetUpdateFilters
     * later replaces them.
     */
    private void stopFilters() {
        if (mCatFilter != null) {
            mCatFilter.stop();
        }

        synchronized (mEmmFilterInfos) {
            for (final EmmFilterInfo info : mEmmFilterInfos) {
                if (info.filter != null) {
                    info.filter.stop();
                }
            }
        }
    }

    /**
     * Discards buffered sections without stopping any filter; backgroundBreak calls it during
     * pauses.
     */
    private void clearContentFilters() {
        if (mCatFilter != null) {
            mCatFilter.clearContent();
        }

        synchronized (mEmmFilterInfos) {
            for (final EmmFilterInfo info : mEmmFilterInfos) {
                if (info.filter != null) {
                    info.filter.clearContent();
                }
            }
        }
    }
}
