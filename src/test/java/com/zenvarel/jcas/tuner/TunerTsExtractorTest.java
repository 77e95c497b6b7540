package com.zenvarel.jcas.tuner;

import static com.zenvarel.jcas.stubs.ShadowTuner.openFilters;
import static com.zenvarel.jcas.stubs.ShadowTuner.putSections;
import static com.zenvarel.jcas.stubs.ShadowTuner.replaceSections;
import static com.zenvarel.jcas.stubs.ShadowTuner.section;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.tv.tuner.Tuner;
import android.media.tv.tuner.filter.Filter;
import android.os.Handler;
import android.os.Looper;

import com.zenvarel.jcas.sipsi.DescriptorFactory;
import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.sipsi.mpeg.Pat;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;
import com.zenvarel.jcas.sipsi.mpeg.SectionFilter;
import com.zenvarel.jcas.stubs.ShadowTuner;
import com.zenvarel.jcas.tuner.listener.TsSectionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TunerTsExtractor and FilterManager on the Tuner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TunerTsExtractorTest {
    private TunerTsExtractor mExtractor;

    @Before
    public void setUp() {
        // ShadowTuner is reached only through static methods, so its queued sections and open
        // filters would carry over into the next test without this reset.
        ShadowTuner.reset();
        mExtractor = new TunerTsExtractor(new Tuner(RuntimeEnvironment.getApplication(), null, 0));
        // The main looper runs on the test thread, so no listener is called until idle() drains
        // it.
        mExtractor.prepare(new Handler(Looper.getMainLooper()));
    }

    @Test
    public void patSelectsProgramAndPmtListenerFires() {
        List<Pmt> pmts = new ArrayList<>();
        mExtractor.setPmtListener(pmts::add);
        // Selection happens inside the PAT callback, so the PMT sections are queued ahead of the
        // PAT.
        mExtractor.setPatListener(pat -> mExtractor.selectProgramNumber(pat, 2));
        // Both services carry their PMT on one pid; the filter keeps programme 2 only.
        putSections(0x200, pmt(1, 0, 0x02, 0x101), pmt(2, 0, 0x02, 0x201, 0x03, 0x202));
        // pat(1, 0x200, 2, 0x200) maps both programmes to pid 0x200.
        putSections(0, pat(1, 0x200, 2, 0x200));
        idle();
        assertEquals(1, pmts.size());
        assertEquals(2, pmts.get(0).programNumber);
        // Index 1 is programme 2's second stream, type 0x03 on pid 0x202.
        assertEquals(0x202, pmts.get(0).programElements.get(1).pid);
        assertSame(pmts.get(0), mExtractor.getPmt());
        // The stored PAT keeps every programme, not only the selected one.
        assertEquals(0x200, mExtractor.getPat().getPmtPid(1));
    }

    @Test
    public void newTableVersionRearmsFilterSameVersionDoesNotFire() {
        List<Cat> cats = new ArrayList<>();
        mExtractor.setCatListener(cats::add);
        // The filter on the CAT pid 1 already exists before any CAT has been seen.
        Filter first = mExtractor.getFilter(1);
        putSections(1, cat(4, 0x50));
        idle();
        // A new object after the first CAT shows that the filter was reopened once a version was
        // taken.
        assertNotSame(first, mExtractor.getFilter(1));
        // The same version 4 again must not fire the listener a second time.
        replaceSections(1, cat(4, 0x50));
        idle();
        assertEquals(1, cats.size());
        // Version 5, with a new EMM pid, fires again.
        replaceSections(1, cat(5, 0x51));
        idle();
        assertEquals(2, cats.size());
        assertEquals(5, cats.get(1).versionNumber);
        assertEquals(0x51, cats.get(1).caDescriptors.get(0).caPid);
        // Each rearm closes the filter it replaces, so one filter stays open on pid 1.
        assertEquals(1, openFilters(1).size());
    }

    @Test
    public void sectionListenerWithSameRequestIdIsReplaced() {
        List<String> got = new ArrayList<>();
        mExtractor.setSectionListener(7, 0x300, filter(0x82), (s, id, req, pid, t) -> got.add("old"));
        // Binding request id 7 again, now to pid 0x301, drops the 0x300 listener and closes its
        // filter.
        mExtractor.setSectionListener(7, 0x301, filter(0x82),
                (s, id, req, pid, t) -> got.add(req + ":" + pid));
        putSections(0x300, section(0x82, 1, 0, (byte) 1));
        putSections(0x301, section(0x82, 1, 0, (byte) 2));
        idle();
        // 769 is 0x301 in decimal, and the section on 0x300 reached no listener.
        assertEquals(Arrays.asList("7:769"), got);
        assertTrue(openFilters(0x300).isEmpty());
    }

    @Test
    public void listenersRemovedByPidAndByRequestId() {
        List<Integer> got = new ArrayList<>();
        TsSectionListener listener = (s, id, req, pid, t) -> got.add(pid);
        mExtractor.setSectionListener(3, 0x300, filter(0x82), listener);
        mExtractor.setSectionListener(0x301, filter(0x82), listener);
        mExtractor.setSectionListener(0x302, filter(0x82), (s, id, req, pid, t) -> got.add(-1));
        // Without a request id, a new listener replaces the one on its pid.
        mExtractor.setSectionListener(0x302, filter(0x82), listener);
        // Removing request id 3 clears pid 0x300, and removing pid 0x301 clears that pid, while
        // 0x302 keeps its listener.
        mExtractor.removeListenerByRequestId(3);
        mExtractor.removeListenerByPid(0x301);
        assertNull(mExtractor.getFilter(0x300));
        assertNull(mExtractor.getFilter(0x301));
        assertNotNull(mExtractor.getFilter(0x302));
        for (int pid = 0x300; pid <= 0x302; pid++) {
            putSections(pid, section(0x82, 1, 0, (byte) 1));
        }
        idle();
        assertEquals(Arrays.asList(0x302), got);
        // One filter is left across all three pids, so the replaced 0x302 filter was closed as
        // well.
        assertEquals(1, openFilters(0x300).size() + openFilters(0x301).size()
                + openFilters(0x302).size());
    }

    @Test
    public void shortReadReconfiguresFilter() {
        List<byte[]> got = new ArrayList<>();
        mExtractor.setSectionListener(0x300, filter(0x82), (s, id, req, pid, t) -> got.add(s.getData()));
        Filter filter = mExtractor.getFilter(0x300);
        byte[] emm = section(0x82, 1, 0, (byte) 1, (byte) 2, (byte) 3);
        putSections(0x300, emm);
        // The pending event's data is dropped, so its read comes back short.
        mExtractor.flush();
        idle();
        assertEquals(1, got.size());
        assertArrayEquals(emm, got.get(0));
        // The same filter object shows that it was reconfigured in place, not closed and reopened.
        assertSame(filter, mExtractor.getFilter(0x300));
    }

    @Test
    public void computePmtDeltas() {
        // Old streams: 0x101 with type 0x02, 0x102 with type 0x03 and 0x103 with type 0x06.
        Pmt oldPmt = parsePmt(pmt(1, 0, 0x02, 0x101, 0x03, 0x102, 0x06, 0x103));
        // New streams: 0x101 is unchanged, 0x102 is now type 0x04, 0x103 is gone and 0x104 is
        // added with type 0x1b.
        Pmt newPmt = parsePmt(pmt(1, 1, 0x02, 0x101, 0x04, 0x102, 0x1b, 0x104));
        List<Pmt.ProgramElement> removed = new ArrayList<>();
        List<Pmt.ProgramElement> added = new ArrayList<>();
        mExtractor.computePmtDeltas(oldPmt, newPmt, removed, added);
        // 0x102 appears in both lists because its stream type changed, while the unchanged 0x101
        // appears in neither.
        assertEquals(Arrays.asList(0x102, 0x103), pids(removed));
        assertEquals(Arrays.asList(0x102, 0x104), pids(added));
        removed.clear();
        added.clear();
        // With no old PMT, every stream of the new one counts as added, in PMT order.
        mExtractor.computePmtDeltas(null, newPmt, removed, added);
        assertTrue(removed.isEmpty());
        assertEquals(Arrays.asList(0x101, 0x102, 0x104), pids(added));
    }

    @Test
    public void switchingProgrammeInOneMultiplex() {
        List<Integer> programs = new ArrayList<>();
        mExtractor.setPmtListener(pmt -> programs.add(pmt.programNumber));
        // Both services are at version 0.
        putSections(0x100, pmt(1, 0, 0x02, 0x101));
        putSections(0x200, pmt(2, 0, 0x02, 0x201));
        Pat pat = new Pat();
        pat.addProgram(1, 0x100);
        pat.addProgram(2, 0x200);
        mExtractor.selectProgramNumber(pat, 1);
        idle();
        // Programme 2 must fire even though its PMT has the same version 0 as the one already
        // taken.
        mExtractor.selectProgramNumber(pat, 2);
        idle();
        assertEquals(Arrays.asList(1, 2), programs);
        assertEquals(0x201, mExtractor.getPmt().programElements.get(0).pid);
        // The filter of the programme that was left is closed.
        assertTrue(openFilters(0x100).isEmpty());
    }

    @Test
    public void programmeLeftBeforeItsPmtArrivedIsNotTaken() {
        List<Integer> programs = new ArrayList<>();
        mExtractor.setPmtListener(pmt -> programs.add(pmt.programNumber));
        Pat pat = new Pat();
        pat.addProgram(1, 0x100);
        pat.addProgram(2, 0x200);
        mExtractor.selectProgramNumber(pat, 1);
        mExtractor.selectProgramNumber(pat, 2);
        putSections(0x100, pmt(1, 0, 0x02, 0x101));
        idle();
        // Programme 1's late PMT is ignored, and programme 2's never arrives, so no listener
        // fires.
        assertTrue(programs.isEmpty());
        assertNull(mExtractor.getPmt());
        assertTrue(openFilters(0x100).isEmpty());
    }

    @Test
    public void tableListenerRemovedBeforeItsRearmStaysRemoved() {
        List<Integer> got = new ArrayList<>();
        // A one-shot listener: it removes itself on its first table.
        mExtractor.setTableListener(0x300, 0x82, (t, id, req, pid) -> {
            got.add(pid);
            // The removal runs inside the callback, before the extractor would rearm the filter.
            mExtractor.removeListenerByPid(pid);
        });
        putSections(0x300, section(0x82, 1, 0, (byte) 1));
        idle();
        assertEquals(Arrays.asList(0x300), got);
        assertNull(mExtractor.getFilter(0x300));
        assertTrue(openFilters(0x300).isEmpty());
    }

    @Test
    public void amPrepareThreadIsQuitWhenPreparedAgainAndOnRelease() throws Exception {
        mExtractor.AM_prepare(77);
        // The second AM_prepare with the same id must end the first thread, leaving one live
        // thread under that name.
        mExtractor.AM_prepare(77);
        assertEquals(1, threadsNamed("TsExtractorThread-77", 1));
        mExtractor.release();
        // The count is polled because the thread may still be ending after release() returns.
        assertEquals(0, threadsNamed("TsExtractorThread-77", 0));
    }

    /** Live threads of that name, waiting up to two seconds for the count to reach expected. */
    private static int threadsNamed(String name, int expected) throws InterruptedException {
        // -1 is never returned, because the loop runs at least once and resets count.
        int count = -1;
        // Up to 100 counts with 20 ms sleeps between them, about two seconds, stopping early on a
        // match.
        for (int i = 0; i < 100 && count != expected; i++) {
            if (i > 0) {
                Thread.sleep(20);
            }
            count = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (name.equals(t.getName()) && t.isAlive()) {
                    count++;
                }
            }
        }
        // On timeout the last count is returned, so the assertion shows how many threads were
        // really alive.
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SectionFilter filter(int tableId) {
        // One code and mask byte with mask 0xff, so a section matches only when its first byte,
        // the table id, equals tableId.
        SectionFilter filter = new SectionFilter(1);
        filter.codes[0] = (byte) tableId;
        filter.masks[0] = (byte) 0xff;
        filter.repeat = true;
        return filter;
    }

    /** PAT of programme number / PMT pid pairs. */
    static byte[] pat(int... programPids) {
        // Four bytes per programme: pat(1, 0x200, 2, 0x200) gives an 8-byte body.
        byte[] body = new byte[programPids.length * 2];
        for (int i = 0; i < programPids.length; i += 2) {
            // Pair i/2 starts at byte i*2, so for i = 2 it takes bytes 4 to 7, programme number
            // first.
            put16(body, i * 2, programPids[i]);
            // The three reserved bits above the 13-bit pid are set, so 0x200 is written as 0xe2
            // 0x00.
            put16(body, i * 2 + 2, 0xe000 | programPids[i + 1]);
        }
        return section(0, 1, 0, body);
    }

    /** PMT with PCR pid 0x1fff, no programme descriptors and stream type / pid pairs. */
    static byte[] pmt(int program, int version, int... typePids) {
        // Four header bytes plus five per stream, so three streams give 19 bytes.
        byte[] body = new byte[4 + typePids.length / 2 * 5];
        // The PCR pid 0x1fff with its reserved bits, followed by a program_info_length of 0 with
        // its reserved bits.
        put16(body, 0, 0xffff);
        put16(body, 2, 0xf000);
        for (int i = 0; i < typePids.length; i += 2) {
            // Stream i/2 starts at 4 + 5*(i/2), so the second stream starts at byte 9.
            int at = 4 + i / 2 * 5;
            body[at] = (byte) typePids[i];
            put16(body, at + 1, 0xe000 | typePids[i + 1]);
            put16(body, at + 3, 0xf000);
        }
        return section(2, program, version, body);
    }

    /** CAT with one Widevine CA descriptor on the given EMM pid. */
    static byte[] cat(int version, int emmPid) {
        // Tag 9 with length 4, then the two CA system id bytes, then the EMM pid with its reserved
        // bits, so pid 0x50 becomes 0xe0 0x50.
        return section(1, 0xffff, version, (byte) 9, (byte) 4, (byte) 0x4a, (byte) 0xd4,
                (byte) (0xe0 | emmPid >> 8), (byte) emmPid);
    }

    private static void put16(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    private static Pmt parsePmt(byte[] section) {
        Pmt pmt = new Pmt(new DescriptorFactory());
        pmt.parseSection(section);
        return pmt;
    }

    /**
     * The pids keep list order, so the tests compare the order of the deltas as well.
     */
    private static List<Integer> pids(List<Pmt.ProgramElement> elements) {
        List<Integer> pids = new ArrayList<>();
        for (Pmt.ProgramElement e : elements) {
            pids.add(e.pid);
        }
        return pids;
    }
}
