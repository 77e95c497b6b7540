/*
 * Each test builds a CasManager through managerIn, which overrides the EMM filtering mode and
 * supplies one WidevineCasWrapperFactory whose wrappers record every CAT version they receive.
 * Tests then drive DtvfsStandIn by putting sections on PIDs or changing the frontend. Results are
 * read from the cats list, from the processEmm calls recorded by ShadowMediaCas, and from private
 * monitor fields reached through ReflectionHelpers. The monitor runs on its own thread, so most
 * checks poll with waitFor rather than asserting right after a change. The first test instead uses
 * the setup from prepared(), under which no EMM manager is created.
 */
package com.zenvarel.jcas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zenvarel.jcas.dtvfs.Dtvfs;
import com.zenvarel.jcas.dtvfs.Filter;
import com.zenvarel.jcas.dtvfs.Frontend;
import com.zenvarel.jcas.dtvfs.Transport;
import com.zenvarel.jcas.dtvprovider.DtvContract;
import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.stubs.DtvfsStandIn;
import com.zenvarel.jcas.stubs.ShadowMediaCas;
import com.zenvarel.jcas.vendor.widevine.WidevineCasWrapper;
import com.zenvarel.jcas.vendor.widevine.WidevineCasWrapperFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * CasManager under a builder that selects EMM_FILTERING_ALWAYS starts CasEmmManager, whose
 * CasEmmMonitor follows channels over the dtvfs stand-in and feeds the default connection on the
 * CAS stand-in.
 */
public class CasEmmManagerTest extends CasRig {
    /**
     * A connection prepared on this uri is the channel the monitor follows.
     */
    private static final String URI = "dvb://1/2/3"; // what the stand-in's frontend streams
    /**
     * The EMM filter events below open their filters on this PID, and the EMM sections are put on
     * it.
     */
    private static final int EMM_PID = 0x300;
    /** CAT versions that reached a Widevine wrapper through updateCat. */
    private final List<Integer> cats = new CopyOnWriteArrayList<>();

    @Before
    public void setUpDtvfs() throws Exception {
        // DtvfsStandIn is reset before this test's transport, frontend and first CAT are set.
        DtvfsStandIn.reset();
        Transport dvbt = new Transport(Transport.TYPE_TERRESTRIAL);
        dvbt.setFrequency(474_000_000);
        DtvfsStandIn.setTransport(dvbt);
        DtvfsStandIn.setFrontend(Frontend.STATE_STREAMING, true, URI);
        // Version 3 of the CAT already waits on PID 1 before any manager exists, so it is the
        // first version expected in cats.
        DtvfsStandIn.putSections(1, cat(3));
        Dtvfs.init();
    }

    /** A CAT section of that version with one Widevine CA descriptor (EMM PID 0x300). */
    private static byte[] cat(int version) {
        // The version is shifted left one bit and OR'd into 0xc1, so version 4 gives 0xc9; every
        // other byte stays fixed.
        return new byte[] {1, (byte) 0xb0, 15, (byte) 0xff, (byte) 0xff, (byte) (0xc1 | version << 1), 0, 0,
                9, 4, 0x4a, (byte) 0xd4, (byte) 0xe3, 0, 0, 0, 0, 0};
    }

    private static byte[] emm(int tableId, int n) {
        // Byte 3 carries n, which emms() reads back to tell which sections reached processEmm.
        return new byte[] {(byte) tableId, 0x70, 3, (byte) n, 0, 0};
    }

    private static List<Integer> emms() {
        // data[3] is the n given to emm(), so the list shows the delivered EMMs in order, for
        // example [1, 3].
        return ShadowMediaCas.calls("processEmm").stream().map(c -> (int) c.data[3]).collect(Collectors.toList());
    }

    /** CasManager as a builder with that EMM filtering mode makes it; wrappers record CATs. */
    private CasManager managerIn(int mode) {
        manager = new CasManager();
        // The wrapper manager is replaced before prepare runs, so prepare sees the overridden
        // filtering mode and factory list.
        manager.mCasWrapperManager = new CasWrapperManager(manager.mProjectCommandCallback) {
            @Override
            protected int getEmmFilteringMode() {
                return mode;
            }

            @Override
            CasWrapperFactory[] createCasWrapperFactory() {
                // There is only one factory. Its wrappers add each CAT version to cats and do not
                // call the inherited updateCat.
                return new CasWrapperFactory[] {new WidevineCasWrapperFactory(null) {
                    @Override
                    public CasWrapper createCasWrapper(Context c, int id, String config, String tis, int hint)
                            throws android.media.MediaCasException.UnsupportedCasException {
                        return new WidevineCasWrapper(c, id, config, tis, hint) {
                            @Override
                            public void updateCat(Cat cat) {
                                cats.add(cat.versionNumber);
                            }
                        };
                    }
                }};
            }
        };
        manager.prepare();
        return manager;
    }

    private CasEmmMonitor monitor() {
        // This returns the monitor stored under "widevine".
        Map<String, CasEmmMonitor> monitors = ReflectionHelpers.getField(manager.mCasEmmManager, "mMonitors");
        return monitors.get("widevine");
    }

    /** Filter nodes open on the dtvfs stand-in. */
    private static long openFilters() {
        Map<Integer, Object> fds = ReflectionHelpers.getStaticField(DtvfsStandIn.class, "sFds");
        // The descriptor map is read under DtvfsStandIn's LOCK so it cannot change during the
        // count, and only nodes flagged as filters are counted.
        synchronized (ReflectionHelpers.<Object>getStaticField(DtvfsStandIn.class, "LOCK")) {
            return fds.values().stream().filter(n -> ReflectionHelpers.<Boolean>getField(n, "filter")).count();
        }
    }

    private void putCatAndWait(int version) {
        DtvfsStandIn.putSections(1, cat(version));
        // The test polls cats because the CAT is read on the monitor thread.
        waitFor(() -> cats.contains(version));
    }

    @Test
    public void shippedBuilderIsOnTuneAndStartsNoEmmManager() {
        prepared();
        assertNull(manager.mCasEmmManager);
        manager.createConnection("tis", 400, null).prepare(Uri.parse(URI)); // no callback is needed
        // Even after a connection is prepared on the streamed uri, no thread whose name starts
        // with emmFilterThread exists.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("emmFilterThread")));
    }

    @Test
    public void channelChangeFollowsCatVersionsAndEmmFilters() throws Exception {
        managerIn(CasManager.EMM_FILTERING_ALWAYS);
        // The default connection is created and made ready by prepare itself, before any channel
        // connection exists.
        CasConnection def = manager.mCasConnections.get("default_19156");
        assertTrue(def.isReady());
        assertNotNull(monitor());

        manager.createConnection("tis", 400, null).prepare(Uri.parse(URI));
        waitFor(() -> cats.equals(List.of(3))); // CAT on PID 1 -> CatHandler -> default's updateCat
        putCatAndWait(4);
        // A repeated version 4 must not reach updateCat again; the assertion further down checks
        // this after later sections have passed.
        DtvfsStandIn.putSections(1, cat(4)); // a repeat of version 4

        // the default connection's wrapper asks for EMMs with table_id 0x82 on EMM_PID
        def.mCasListener.onCasEvent(new CasEvent.EmmFilterEvent(-1, EMM_PID,
                new byte[] {(byte) 0x82}, new byte[] {(byte) 0xff}, new byte[] {0}, 1));
        // With mask 0xff on table id 0x82, only the first section passes, so emms() becomes [1]
        // and n=2 is dropped.
        DtvfsStandIn.putSections(EMM_PID, emm(0x82, 1), emm(0x83, 2));
        waitFor(() -> emms().equals(List.of(1)));
        // A second matching section shows the filter stays open after its first delivery.
        DtvfsStandIn.putSections(EMM_PID, emm(0x82, 3));
        waitFor(() -> emms().equals(List.of(1, 3)));
        // a full pass went by since the repeat was broadcast, and it did not reach the wrapper
        assertEquals(List.of(3, 4), cats);

        CasEvent.EmmFiltersStopEvent stop = new CasEvent.EmmFiltersStopEvent(-1);
        stop.setPid(EMM_PID);
        // This stop names only the PID, with no filter id, and ends the filter on EMM_PID.
        def.mCasListener.onCasEvent(stop);
        // Running the main looper hands the stop event to the listener before the next CAT is put.
        ShadowLooper.idleMainLooper();
        putCatAndWait(5); // once version 6 is seen, a pass begun after the stop removed the filter
        putCatAndWait(6);
        // This section is put after the stop and before version 7, so by the time version 7 is
        // seen, a pass has run without delivering it and emms() stays [1, 3].
        DtvfsStandIn.putSections(EMM_PID, emm(0x82, 4));
        putCatAndWait(7);
        assertEquals(List.of(1, 3), emms());
        // the CAT filters re-created per version and the stopped EMM filter were closed
        waitFor(() -> openFilters() == 1);
        // The plugin receives the section bytes exactly as they were put.
        assertArrayEquals(emm(0x82, 1), ShadowMediaCas.calls("processEmm").get(0).data);
    }

    @Test
    public void probeRowNamingWidevineIsFollowed() throws Exception {
        ContentValues probe = new ContentValues();
        probe.put("probe_name", "widevine"); // a row with no channel uri yet is read at prepare
        RuntimeEnvironment.getApplication().getContentResolver().insert(DtvContract.TvProbes.CONTENT_URI, probe);
        managerIn(CasManager.EMM_FILTERING_ALWAYS);
        // The first row has no ref_channel_uri, so the monitor holds no uri for it.
        assertTrue(ReflectionHelpers.<Map<String, Uri>>getField(monitor(), "mUriMap").isEmpty());
        // The same values are inserted again as a new row, now with a channel uri and AVAILABLE
        // state, and the monitor follows that row to CAT version 3.
        probe.put("ref_channel_uri", URI);
        probe.put("ref_channel_state", "AVAILABLE");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DtvContract.TvProbes.CONTENT_URI, probe);
        waitFor(() -> cats.equals(List.of(3)));
        CasEmmMonitor monitor = monitor();
        assertEquals(Uri.parse(URI), monitor.mCurrentUri);

        // the frontend loses the channel: the monitor drops the streamer and waits for it again,
        // and release still ends its thread
        DtvfsStandIn.setFrontend(Frontend.STATE_IDLE, false, "");
        waitFor(() -> monitor.mStreamer == null);
        assertStopsOnRelease(monitor);
    }

    @Test
    public void emmFilterEventAddedWhileTheMonitorClearsFiltersKeepsItRunning() throws Exception {
        managerIn(CasManager.EMM_FILTERING_ALWAYS);
        manager.createConnection("tis", 400, null).prepare(Uri.parse(URI));
        waitFor(() -> cats.equals(List.of(3)));
        CasEmmMonitor monitor = monitor();
        // The thread is captured now, so the final check tests the thread that was running during
        // the race.
        Thread thread = ReflectionHelpers.getField(monitor, "mEmmFilterThread");
        List<Object> infos = ReflectionHelpers.getField(monitor, "mEmmFilterInfos");
        // This first filter is for table 0x82; the waitFor below holds until the monitor has
        // opened a Filter for it.
        monitor.addEmmFilterEvent(new CasEvent.EmmFilterEvent(-1, EMM_PID,
                new byte[] {(byte) 0x82}, new byte[] {(byte) 0xff}, new byte[] {0}, 1));
        waitFor(() -> ReflectionHelpers.getField(infos.get(0), "filter") != null);

        // hold the monitor thread inside its pass over the EMM filters
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // The swap is made while holding the infos list's lock, so it cannot interleave with code
        // synchronized on the same list.
        synchronized (infos) {
            // The replacement blocks in clearContent only on its first call, which parks the
            // monitor thread inside its clearing pass until resume is counted down.
            ReflectionHelpers.setField(infos.get(0), "filter", new Filter(monitor.mStreamer) {
                @Override
                public void clearContent() {
                    if (entered.getCount() > 0) {
                        entered.countDown();
                        try {
                            resume.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
        }
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // A second filter is added from another thread while the monitor is parked; join(200)
        // gives that thread time to run or block before the monitor is released.
        Thread adder = new Thread(() -> monitor.addEmmFilterEvent(new CasEvent.EmmFilterEvent(-1, EMM_PID,
                new byte[] {(byte) 0x83}, new byte[] {(byte) 0xff}, new byte[] {0}, 1)));
        adder.start();
        adder.join(200);
        resume.countDown();
        adder.join(2000);
        // Polling stops if the thread dies or the second filter is opened, and the thread must
        // then still be alive.
        waitFor(() -> !thread.isAlive() || ReflectionHelpers.getField(infos.get(1), "filter") != null);
        assertTrue(thread.isAlive());
    }

    @Test
    public void eachMonitorPassReusesOneControlPipe() throws Exception {
        DtvfsStandIn.setTransport(new Transport(Transport.TYPE_OTHER)); // every pass sees it changed
        managerIn(CasManager.EMM_FILTERING_ALWAYS);
        manager.createConnection("tis", 400, null).prepare(Uri.parse(URI));
        // sNextFd grows with each descriptor DtvfsStandIn hands out, so more than 30 new
        // descriptors means many passes have run.
        int fd = ReflectionHelpers.getStaticField(DtvfsStandIn.class, "sNextFd");
        waitFor(() -> ReflectionHelpers.<Integer>getStaticField(DtvfsStandIn.class, "sNextFd") > fd + 30);
        Map<Integer, Object> fds = ReflectionHelpers.getStaticField(DtvfsStandIn.class, "sFds");
        synchronized (ReflectionHelpers.<Object>getStaticField(DtvfsStandIn.class, "LOCK")) {
            // Across those passes, at most two open nodes hold a pipe, so the passes share a
            // control pipe instead of each keeping its own.
            assertTrue(fds.values().stream().filter(n -> ReflectionHelpers.getField(n, "pipe") != null).count() <= 2);
        }
    }

    private void assertStopsOnRelease(CasEmmMonitor monitor) throws InterruptedException {
        // The thread is read before release so that it can still be joined after the manager is
        // gone.
        Thread thread = ReflectionHelpers.getField(monitor, "mEmmFilterThread");
        assertTrue(thread.isAlive());
        manager.release();
        manager = null;
        // The test waits up to two seconds for the thread to end.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void closingTheConnectionDropsItsUriAndReleaseStopsTheMonitorThread() throws Exception {
        managerIn(CasManager.EMM_FILTERING_ALWAYS);
        CasConnection live = manager.createConnection("tis", 400, null);
        live.prepare(Uri.parse(URI));
        waitFor(() -> cats.equals(List.of(3)));
        CasEmmMonitor monitor = monitor();
        Map<String, Uri> uris = ReflectionHelpers.getField(monitor, "mUriMap");
        // The connection created with a null name is stored as "live01" and mapped to the prepared
        // uri.
        assertEquals(Map.of("live01", Uri.parse(URI)), uris);

        // Deleting the connection clears its uri and the current uri at once, without waiting for
        // the monitor thread.
        manager.deleteConnection(live);
        assertTrue(uris.isEmpty());
        assertNull(monitor.mCurrentUri);
        assertStopsOnRelease(monitor); // while it still follows the streaming frontend
    }
}
