/*
 * Tests the dtvfs client classes against DtvfsStandIn, whose static setters decide what the device
 * reports. Dtvfs.init starts supervision, which finds streamers and reports start and stop to
 * life-cycle listeners. Frontend exchanges states, transports and commands as extended attributes
 * on the streamer's frontend node. EN50607 decodes user-band bit masks, Filter and SetupMonitor
 * capture sections queued per PID, and Media reads and seeks a recording by bytes and by seconds.
 * setUp resets DtvfsStandIn before every test, and because streamers appear after init returns,
 * tests poll with await.
 */
package com.zenvarel.jcas.dtvfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvarel.jcas.stubs.DtvfsStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** On the dtvfs stand-in: supervision, streamers, frontend, EN50607, filters, media. */
@RunWith(RobolectricTestRunner.class)
public class DtvfsTest {
    /**
     * A new temporary folder for the recording file is created and deleted around each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DtvfsStandIn.reset();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 seconds. It then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static Streamer startDtvfs() throws InterruptedException {
        Dtvfs.init();
        // Returns the first streamer. With the reset defaults, the tests expect exactly one.
        await(() -> !Streamer.getAllStreamers().isEmpty());
        return Streamer.getAllStreamers().get(0);
    }

    @Test
    public void init_supervisorFindsStreamer_listenersHearStartAndStop() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        Dtvfs.addLifeCycleListener(new Dtvfs.LifeCycleListener() {
            // Each entry records the streamer count at callback time. "start1" shows the list is
            // filled before onStart, and "stop1" shows it is emptied only after onStop.
            @Override public void onStart() { heard.add("start" + Streamer.getAllStreamers().size()); }
            @Override public void onStop() { heard.add("stop" + Streamer.getAllStreamers().size()); }
        });
        Dtvfs.init();
        await(() -> heard.size() == 1);
        assertTrue(Dtvfs.isAlive());

        // Making the device absent must lead to onStop, isAlive false and an empty streamer list.
        DtvfsStandIn.setPresent(false);
        await(() -> heard.size() == 2);
        assertFalse(Dtvfs.isAlive());
        assertTrue(Streamer.getAllStreamers().isEmpty());

        // the supervisor keeps retrying and finds the device again
        DtvfsStandIn.setPresent(true);
        await(() -> heard.size() == 3);
        assertEquals(List.of("start1", "stop1", "start1"), heard);
    }

    @Test
    public void streamers_foundByTypeAndByUri() throws Exception {
        // The frontend "fe0" supports terrestrial and cable, so lookup by either type finds it
        // while satellite finds nothing. Lookup by URI matches only the exact current URI.
        DtvfsStandIn.setInfo("fe0", Transport.TYPE_TERRESTRIAL, Transport.TYPE_CABLE);
        DtvfsStandIn.setFrontend(Frontend.STATE_STREAMING, true, "dtvfs://live/1");
        Streamer s = startDtvfs();

        assertEquals(List.of(s), Streamer.getAllStreamers());
        assertEquals(List.of(s), Streamer.getStreamers(Transport.TYPE_CABLE));
        assertTrue(Streamer.getStreamers(Transport.TYPE_SATELLITE).isEmpty());
        assertSame(s, Streamer.getFirstStreamer(Transport.TYPE_TERRESTRIAL));
        assertNull(Streamer.getFirstStreamer(Transport.TYPE_SATELLITE));
        assertSame(s, Streamer.getFirstStreamerByUri("dtvfs://live/1"));
        assertNull(Streamer.getFirstStreamerByUri("dtvfs://live/2"));
        assertEquals("fe0", s.getFrontend().getName());
    }

    @Test
    public void frontend_stateTransportAndCommands() throws Exception {
        Transport tuned = new Transport(Transport.TYPE_IP);
        tuned.setIpAddress("239.1.1.1");
        tuned.setIpPort(1234);
        tuned.setSignalNoiseRatio(21.5f);
        DtvfsStandIn.setTransport(tuned);
        DtvfsStandIn.setFrontend(Frontend.STATE_FILTERING, true, "dtvfs://live/1");
        Streamer s = startDtvfs();
        Frontend fe = s.getFrontend();

        // getState and getEffectiveTransportParameters fill objects supplied by the caller.
        Frontend.State state = new Frontend.State();
        fe.getState(state);
        assertEquals(Frontend.STATE_FILTERING, state.status);
        assertTrue(state.signal);
        Transport effective = new Transport();
        fe.getEffectiveTransportParameters(effective);
        // An IP transport prints as its type followed by address and port in brackets.
        assertEquals("ip[239.1.1.1:1234]", effective.toString());
        // getSignalQuality copies the signal-to-noise ratio into the transport it is given.
        assertTrue(fe.getSignalQuality(effective));
        assertEquals(21.5f, effective.getSignalNoiseRatio(), 0f);

        // transports go to the frontend as JSON xattrs, with "/" left unescaped
        String node = s.getPath() + "/frontend";
        // The JSON keeps the frequency in hertz, but the 7 MHz bandwidth arrives as the value 1
        // rather than in hertz.
        Transport dvbt = new Transport(Transport.TYPE_TERRESTRIAL);
        dvbt.setFrequency(474_000_000);
        dvbt.setBandwidth(7_000_000);
        assertTrue(fe.startFiltering(dvbt));
        JSONObject json = new JSONObject(DtvfsStandIn.getXattr(node, "user.streamer.start_filtering"));
        assertEquals("dvb-t", json.getString("type"));
        assertEquals(474_000_000, json.getInt("frequency"));
        assertEquals(1, json.getInt("bandwidth"));
        tuned.setUri("rtp://@239.1.1.1:1234");
        assertTrue(fe.checkTransport(tuned));
        // Only the IP fields set above are written, in the order type, address, port, uri. Fields
        // never set, such as frequency, are absent.
        assertEquals("{\"type\":\"ip\",\"address\":\"239.1.1.1\",\"port\":1234,\"uri\":\"rtp://@239.1.1.1:1234\"}",
                DtvfsStandIn.getXattr(node, "user.streamer.check_transport"));

        // A null command is refused. checkCommand reads the command attribute back as JSON and
        // gives null when the attribute holds text that is not JSON.
        assertFalse(fe.sendCommand(null));
        assertTrue(fe.sendCommand(new JSONObject().put("command", "reset")));
        assertEquals("reset", fe.checkCommand().getString("command"));
        IOUtils.setxattr(node, "user.streamer.command", "not json".getBytes(), 0);
        assertNull(fe.checkCommand());

        // After close, isOpen is false and getUri returns an empty string rather than null.
        fe.close();
        assertFalse(fe.isOpen());
        assertEquals("", fe.getUri());
    }

    @Test
    public void en50607_userBandsFromOutdoorUnit() throws Exception {
        // Bit n of each mask stands for user band n. 0x80000003 marks bands 0, 1 and 31 as
        // available, and 0x00000100 marks band 8 as in use.
        DtvfsStandIn.setOdu(0x8000_0003, 0x0000_0100);
        Streamer s = startDtvfs();

        List<Boolean> avail = EN50607.ODU_UB_avail(s);
        List<Boolean> inUse = EN50607.ODU_UB_inuse(s);
        assertEquals(32, avail.size());
        assertEquals(32, inUse.size());
        for (int band = 0; band < 32; band++) {
            assertEquals("avail " + band, band == 0 || band == 1 || band == 31, avail.get(band));
            assertEquals("in use " + band, band == 8, inUse.get(band));
        }

        // a reply whose data is empty or not hex ("zzz" + end mark) gives null
        for (String data : new String[] {"", "enp6AA=="}) {
            JSONObject reply = new JSONObject().put("command", "en50607").put("data", data);
            // fromJson is private, so it is called by reflection with its parameter type given
            // explicitly.
            assertNull(ReflectionHelpers.callStaticMethod(EN50607.class, "fromJson",
                    ReflectionHelpers.ClassParameter.from(JSONObject.class, reply)));
        }
    }

    /**
     * Builds an 8-byte section with table id, syntax byte 0xb0 and section length 5. Byte 5 holds
     * the version in bits 1 to 5 above a set low bit; for example, version 3 gives 0xc1 | 0x06 =
     * 0xc7.
     */
    private static byte[] section(int tableId, int version) {
        return new byte[] {(byte) tableId, (byte) 0xb0, 5, 0, 0, (byte) (0xc1 | version << 1), 0, 0};
    }

    @Test
    public void filter_setupMonitorCapturesCatOnPid1() throws Exception {
        Streamer s = startDtvfs();
        SetupMonitor monitor = new SetupMonitor();
        monitor.init();
        Filter cat = new Filter(s);
        cat.open();
        // PID 1 with match byte 1 and mask 0xff on the table id lets only table 0x01 through. The
        // 0x80 section queued with it is dropped, so the table holds a single section.
        cat.set(new SectionFilter(1, new byte[] {1}, new byte[] {(byte) 0xff}, new byte[] {0}));
        monitor.addFilter(cat, true);
        DtvfsStandIn.putSections(1, section(0x80, 0), section(0x01, 3));

        // Returns true because the CAT filter received its section within the 2000 ms.
        assertTrue(monitor.start(2000));
        assertEquals(1, cat.getTable().size());
        // popSection removes the section it returns, so the second call finds nothing.
        assertArrayEquals(section(0x01, 3), cat.popSection());
        assertNull(cat.popSection());

        // a table filter on another PID has nothing queued: the wait times out
        Filter pmt = new Filter(s);
        pmt.open();
        // This filter waits for table 0x02 on PID 0x100, where nothing is queued, so the 50 ms
        // start returns false and the filter is not updated.
        pmt.set(new TableFilter(0x100, 2));
        monitor.clearFilters();
        monitor.addFilter(pmt, true);
        assertFalse(monitor.start(50));
        assertFalse(pmt.isUpdated());

        // a new CAT version on PID 1 reaches the started CAT filter
        monitor.addFilter(cat, true);
        monitor.removeFilter(pmt);
        DtvfsStandIn.putSections(1, section(0x01, 4));
        assertTrue(monitor.start(2000));
        assertArrayEquals(section(0x01, 4), cat.peekSection());
        cat.stop();
        cat.close();
        assertFalse(cat.isStarted());
    }

    @Test
    public void setupMonitor_stopAndFrontendChangeEndTheWait() throws Exception {
        Streamer s = startDtvfs();
        SetupMonitor monitor = new SetupMonitor();
        monitor.init();
        Filter emm = new Filter(s);
        emm.open();
        emm.set(new TableFilter(0x200, 0x82));
        monitor.addFilter(emm, true);

        // This start has no timeout from the test's side, so it runs on a second thread. It
        // returns false here because stop is called.
        FutureTask<Boolean> waiting = new FutureTask<>(() -> monitor.start(-1));
        new Thread(waiting).start();
        Thread.sleep(50);
        monitor.stop();
        assertFalse(waiting.get(5, TimeUnit.SECONDS));

        // Right after setFrontend, no change is reported.
        monitor.setFrontend(s.getFrontend());
        assertFalse(monitor.hasFrontendStateChanged());
        DtvfsStandIn.setFrontend(Frontend.STATE_STREAMING, true, "dtvfs://live/1");
        // No section arrives, so start returns false, and the monitor then reports the new
        // STREAMING state.
        assertFalse(monitor.start(5000));
        assertEquals(Frontend.STATE_STREAMING, monitor.getFrontendState());
        DtvfsStandIn.setFrontend(Frontend.STATE_IDLE, false, "");
        // The change is reported once, and the following check returns false.
        assertTrue(monitor.hasFrontendStateChanged());
        assertFalse(monitor.getFrontendSignal());
        assertFalse(monitor.hasFrontendStateChanged());
        monitor.term();
    }

    @Test
    public void media_readAndSeekByBytesAndSeconds() throws Exception {
        // Each byte holds the second it belongs to, so a byte read after a seek shows which second
        // the position is in. Seeking to 3 s reads 3.
        int rate = DtvfsStandIn.MEDIA_BYTES_PER_SECOND;
        File file = tmp.newFile("rec.ts");
        byte[] content = new byte[10 * rate];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i / rate);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        Media media = new Media(file.getPath());
        assertTrue(media.open());

        byte[] buf = new byte[100];
        assertEquals(100, media.read(buf, 0, 100));
        assertEquals(100, media.getPositionInBytes());
        assertEquals(0, media.getStartPositionInBytes());
        assertEquals(10 * rate, media.getEndPositionInBytes());
        // 10 * rate bytes at rate bytes per second gives 10 seconds.
        assertEquals(10, media.getEndPositionInSeconds());

        assertEquals(3L * rate, media.setPositionInSeconds(3));
        assertEquals(1, media.read(buf, 0, 1));
        assertEquals(3, buf[0]);
        assertEquals(3, media.getPositionInSeconds());
        // 5 * rate + 1 bytes still falls in second 5.
        assertEquals(5L * rate + 1, media.setPositionInBytes(5L * rate + 1));
        assertEquals(5, media.getPositionInSeconds());
        // The result 8 * rate equals the end position of 10 s less the 2 s guard.
        assertEquals(8L * rate, media.setGuardTimeInSeconds(2));
        media.setTimeShiftPath("/data/ts");
        // The time-shift path is recorded against the media file's own path.
        assertEquals("/data/ts", DtvfsStandIn.getTimeShiftPath(file.getPath()));

        media.close();
        assertFalse(media.isOpen());
        // A missing file makes open return false instead of throwing.
        assertFalse(new Media(tmp.getRoot() + "/missing.ts").open());
    }
}
