package com.zenvarel.jcas;

import static com.zenvarel.jcas.stubs.ShadowMediaCas.calls;
import static com.zenvarel.jcas.stubs.ShadowTuner.descramblers;
import static com.zenvarel.jcas.stubs.ShadowTuner.openFilters;
import static com.zenvarel.jcas.stubs.ShadowTuner.putSections;
import static com.zenvarel.jcas.stubs.ShadowTuner.replaceSections;
import static com.zenvarel.jcas.stubs.ShadowTuner.section;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.tv.tuner.Tuner;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvarel.jcas.dtvcommon.log.DtvLogger;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;
import com.zenvarel.jcas.stubs.ShadowDescrambler;
import com.zenvarel.jcas.stubs.ShadowMediaCas;
import com.zenvarel.jcas.stubs.ShadowTuner;
import com.zenvarel.jcas.tuner.TunerTsExtractor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** CasExtractor on the Tuner and CAS plugin stand-ins. */
public class CasExtractorTest extends CasRig {
    private final Events events = new Events();
    /**
     * Every PMT handed to the connection's updatePmt is kept here in order.
     */
    private final List<Pmt> pmtsToConnection = new ArrayList<>();
    private CasConnection conn;
    private TunerTsExtractor ts;
    private CasExtractor cx;

    @Before
    public void setUp() {
        ShadowTuner.reset();
        prepared();
        // A live connection that also records the PMTs it is given (Widevine ignores them).
        conn = new CasConnection(manager.mCasWrapperManager, "tis", 400, "live01") {
            @Override
            public void updatePmt(Pmt pmt) throws CasException {
                pmtsToConnection.add(pmt);
                super.updatePmt(pmt);
            }
        };
        // The connection is built with new rather than createConnection, so it is put into the
        // manager's map under live01 by hand.
        manager.mCasConnections.put("live01", conn);
        conn.addListener(events, new Handler(Looper.getMainLooper()));
        conn.prepare(Uri.parse("dvb://1/2/3"));
        ts = new TunerTsExtractor(new Tuner(RuntimeEnvironment.getApplication(), null, 0));
        // Callbacks from ts are posted on the main looper, which the tests run with idle().
        ts.prepare(new Handler(Looper.getMainLooper()));
        cx = new CasExtractor(conn, ts);
        cx.prepare(CasConnection.SESSION_USAGE_PLAYBACK_LIVE);
        ts.setPmtListener(cx::parsePmtForCas);
        // The PAT listener selects programme 1, whose PMT then reaches parsePmtForCas through the
        // listener set just above.
        ts.setPatListener(pat -> ts.selectProgramNumber(pat, 1));
    }

    @Test
    public void scrambledPmtConfiguresConnectionDescramblersSessionsAndEcms() throws Exception {
        // These are ECM sections on tables 0x80 and 0x81, and their last byte, 1 or 2, tells them
        // apart in the processEcm calls.
        byte[] ecm80 = section(0x80, 0, 0, (byte) 1);
        byte[] ecm81 = section(0x81, 0, 0, (byte) 2);
        putSections(0x301, ecm80);
        putSections(0x302, ecm81);
        // The programme carries a programme-level ECM PID 0x300, ECM PID 0x301 for ES 0x101, ECM
        // PID 0x302 for ES 0x102, and a clear ES 0x103.
        broadcast(ca(WV, 0x300), es(0x02, 0x101, ca(WV, 0x301)), es(0x03, 0x102, ca(WV, 0x302)),
                es(0x06, 0x103));
        assertEquals(CasExtractor.SUPPORTED_SCRAMBLED, cx.getScrambledStatus());
        assertEquals(WV, conn.getCaSystemId());
        assertEquals(1, pmtsToConnection.size());
        // Index 1 is the second ES, so PID 0x102 shows that the connection got the PMT with its
        // elements in broadcast order.
        assertEquals(0x102, pmtsToConnection.get(0).programElements.get(1).pid);
        // One descrambler per ES-level ECM pid; the programme-level ECM pid 0x300 is skipped.
        List<ShadowDescrambler> ds = descramblers();
        assertEquals(2, ds.size());

        cx.AM_createCasSession();
        // Sessions are keyed by ES-level ECM PID, so the programme-level PID 0x300 has none.
        CasSession s1 = cx.AM_getCasSession(0x301);
        CasSession s2 = cx.AM_getCasSession(0x302);
        assertNull(cx.AM_getCasSession(0x300));
        assertTrue(openFilters(0x300).isEmpty());
        assertEquals(2, openFilters(0x301).size()); // table 0x80 and 0x81
        waitFor(() -> s1.isReady() && s2.isReady());
        // processCas gives each descrambler, as its key token, the session id for the ECM PID it
        // was opened for.
        cx.processCas();
        assertArrayEquals(s1.getSessionId(), ds.get(0).getKeyToken());
        assertArrayEquals(s2.getSessionId(), ds.get(1).getKeyToken());

        // The plugin holds ECMs until a licence is ready; only the test may say it is.
        assertTrue(calls("processEcm").isEmpty());
        ShadowMediaCas.fireEvent(2006, 0, null);
        // Both held ECMs are delivered after the event, one per session.
        waitFor(() -> calls("processEcm").size() == 2);
        assertArrayEquals(ecm80, ecmOf(s1));
        assertArrayEquals(ecm81, ecmOf(s2));

        // PID 0x101 is added to the descrambler for its ECM PID 0x301, and the one for 0x302 stays
        // empty.
        cx.addDescramblerPid(0x101);
        cx.addDescramblerPid(0x103); // a clear ES goes to no descrambler
        assertEquals(Collections.singleton(0x101), ds.get(0).getPids());
        assertTrue(ds.get(1).getPids().isEmpty());
        cx.removeDescramblerPid(0x101);
        assertTrue(ds.get(0).getPids().isEmpty());
    }

    @Test
    public void esLevelUnsupportedSystemHidesProgrammeLevelAndGivesStatus256() {
        // The programme level names WV but ES 0x101 names 0x1234. The result is
        // NOT_SUPPORTED_SCRAMBLED with exactly one StatusEvent, no configure and no descrambler.
        broadcast(ca(WV, 0x300), es(0x02, 0x101, ca(0x1234, 0x301)));
        assertEquals(CasExtractor.NOT_SUPPORTED_SCRAMBLED, cx.getScrambledStatus());
        assertEquals(1, events.events.size());
        CasEvent.StatusEvent status = (CasEvent.StatusEvent) events.events.get(0);
        assertEquals(CasEvent.CAS_ERROR_NO_CAS_SYSTEM_SUPPORTED, status.getErrorReason());
        assertFalse(conn.isConfigured());
        assertTrue(descramblers().isEmpty());
    }

    @Test
    public void clearProgrammeIsConfiguredFromTheHeldCat() {
        // This is a CAT on PID 1, with ca() reused to build its WV descriptor.
        putSections(1, section(1, 0xffff, 0, ca(WV, 0x500)));
        idle();
        assertFalse(conn.isConfigured()); // scrambling not known yet: the CAT is only held
        // An empty programme loop and an ES without CA descriptors make the programme clear.
        broadcast(new byte[0], es(0x02, 0x101));
        assertEquals(CasExtractor.NO_SCRAMBLED, cx.getScrambledStatus());
        // Even so, the connection is configured for WV from the held CAT.
        assertEquals(WV, conn.getCaSystemId());
        assertTrue(descramblers().isEmpty());
    }

    @Test
    public void emmFilterEventOpensAFilterWhoseSectionsReachThePlugin() throws Exception {
        conn.configure(WV);
        CasEvent.EmmFilterEvent filter = emmFilter(0x500);
        conn.mCasListener.onCasEvent(filter);
        idle();
        byte[] emm = section(0x83, 1, 0, (byte) 7);
        // Sections with tables 0x84, 0x83 and 0x82 are put; only 0x83 and 0x82 pass the filter, so
        // processEmm gets two calls and the first is 0x83.
        putSections(0x500, section(0x84, 1, 0, (byte) 6), emm, section(0x82, 1, 0, (byte) 8));
        idle();
        assertEquals(2, calls("processEmm").size());
        assertArrayEquals(emm, calls("processEmm").get(0).data);

        CasEvent.EmmFiltersStopEvent stop = new CasEvent.EmmFiltersStopEvent(-1);
        // This stop names the filter by its id rather than by PID.
        stop.setId(filter.getId());
        conn.mCasListener.onCasEvent(stop);
        idle();
        assertTrue(openFilters(0x500).isEmpty());
    }

    @Test
    public void resetReleasesTunerAndCasResourcesClearAlsoStopsListening() throws Exception {
        CasSession s = readySession();

        // reset closes the descramblers, ECM filters and sessions but keeps listening, so a later
        // filter event still opens a filter.
        cx.reset();
        assertTrue(descramblers().get(0).isClosed());
        assertTrue(openFilters(0x301).isEmpty());
        assertFalse(s.isReady()); // the session was deleted
        assertNull(cx.AM_getCasSession(0x301));
        conn.mCasListener.onCasEvent(emmFilter(0x500));
        idle();
        assertEquals(1, openFilters(0x500).size()); // still listening

        // clear also stops listening, so a filter event after it opens nothing.
        cx.clear();
        conn.mCasListener.onCasEvent(emmFilter(0x501));
        idle();
        assertTrue(openFilters(0x501).isEmpty());
    }

    @Test
    public void scramblingModeChangeReleasesTheOldSessionAndDescrambler() throws Exception {
        CasSession s = readySession();

        // Version 1 of the PMT: the same ECM pid under scrambling mode 2 instead of the default 1.
        replaceSections(0x100, pmt(1, new byte[] {0x65, 1, 2}, es(0x02, 0x101, ca(WV, 0x301))));
        idle();
        // A second descrambler is opened for the new mode, and the first is closed.
        assertEquals(2, descramblers().size());
        assertTrue(descramblers().get(0).isClosed());
        assertFalse(s.isReady()); // the old session was deleted
    }

    @Test
    public void ecmHandlerRetriesAFailedFirstSetup() throws Exception {
        conn.configure(WV);
        // The first setPrivateData on this session throws, and later calls go through to the
        // plugin.
        CasSession s = new CasSession(conn.getCasWrapper(), CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1) {
            private boolean mFailed;

            @Override
            public void setPrivateData(byte[] privateData) throws CasException {
                if (!mFailed) {
                    mFailed = true;
                    throw new CasException("not yet");
                }
                super.setPrivateData(privateData);
            }
        };
        waitFor(s::isReady);
        // The handler is built directly with ECM PID 0x301 and private data {5}, with no PMT
        // involved.
        EcmHandler handler = new EcmHandler(s, ts.getTuner().openDescrambler(), 0x301,
                new byte[] {5}, new DtvLogger("JCas"), false);
        // The first injection fails inside setPrivateData, so no key token is set.
        handler.injectIfNeeded();
        assertNull(descramblers().get(0).getKeyToken());
        // The second call retries the setup and sets the session id as the key token.
        handler.injectIfNeeded();
        assertArrayEquals(s.getSessionId(), descramblers().get(0).getKeyToken());
        // The data is at index 0 because the failed first attempt never reached the plugin.
        assertArrayEquals(new byte[] {5}, calls("setPrivateData").get(0).data);
    }

    /** A scrambled programme whose session on ECM pid 0x301 is ready. */
    private CasSession readySession() {
        // The programme has no programme-level descriptors and one scrambled ES with ECM PID
        // 0x301.
        broadcast(new byte[0], es(0x02, 0x101, ca(WV, 0x301)));
        cx.AM_createCasSession();
        CasSession s = cx.AM_getCasSession(0x301);
        waitFor(s::isReady);
        return s;
    }

    private void broadcast(byte[] programmeDescriptors, byte[]... elements) {
        // The PMT goes on 0x100 and the PAT on PID 0, then idle() runs the posted work so its
        // effects are visible when this returns.
        putSections(0x100, pmt(0, programmeDescriptors, elements));
        putSections(0, section(0, 1, 0, (byte) 0, (byte) 1, (byte) 0xe1, (byte) 0x00));
        idle();
    }

    private static byte[] pmt(int version, byte[] programmeDescriptors, byte[]... elements) {
        // The last header byte carries the programme descriptor length, so that length must be
        // under 256.
        byte[] header = {(byte) 0xff, (byte) 0xff, (byte) 0xf0, (byte) programmeDescriptors.length};
        return section(2, 1, version, join(header, programmeDescriptors, join(elements)));
    }

    private static byte[] ca(int caSystemId, int ecmPid) {
        // The high bits of the ECM PID are OR'd into 0xe0, so ca(WV, 0x301) ends with 0xe3, 0x01.
        return new byte[] {9, 4, (byte) (caSystemId >> 8), (byte) caSystemId,
                (byte) (0xe0 | ecmPid >> 8), (byte) ecmPid};
    }

    private static byte[] es(int streamType, int pid, byte[]... descriptors) {
        byte[] d = join(descriptors);
        // PIDs are encoded as in ca(): pid 0x101 gives 0xe1, 0x01, followed by 0xf0 and the
        // descriptor length byte.
        return join(new byte[] {(byte) streamType, (byte) (0xe0 | pid >> 8), (byte) pid,
                (byte) 0xf0, (byte) d.length}, d);
    }

    private static byte[] join(byte[]... parts) {
        // join() with no parts returns an empty array, which gives a clear ES an empty descriptor
        // loop.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** EMM filter on table ids 0x82/0x83. */
    private static CasEvent.EmmFilterEvent emmFilter(int pid) {
        return new CasEvent.EmmFilterEvent(-1, pid, new byte[] {(byte) 0x82},
                new byte[] {(byte) 0xfe}, new byte[1], 1);
    }

    private static byte[] ecmOf(CasSession s) throws CasException {
        // This returns the first ECM the plugin received for that session id, or null if there is
        // none.
        for (ShadowMediaCas.Call call : calls("processEcm")) {
            if (Arrays.equals(s.getSessionId(), call.sessionId)) {
                return call.data;
            }
        }
        return null;
    }

    private static void idle() {
        // This runs the tasks posted to the main looper, which carries the Handlers given to ts
        // and to the listener.
        ShadowLooper.idleMainLooper();
    }
}
