package com.zenvarel.jcas.dtvfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zenvarel.jcas.stubs.DtvfsStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.FileInputStream;

/** On the dtvfs stand-in: Installer xattrs and file, its parsers, Util's transport JSON. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    /**
     * Every xattr the tests check, and the file read after installServicesList, sit on this one
     * path.
     */
    private static final String INSTALLER = "/mnt/dtvfs/installer";
    /**
     * JUnit builds a new test object per test method, so prepare/release state never carries from
     * one test to the next.
     */
    private final Installer installer = new Installer();

    @Before
    public void setUp() throws Exception {
        // Without this, a value checked below could have been left by an earlier test.
        DtvfsStandIn.reset();
    }

    private static JSONObject installed() throws Exception {
        // Each install overwrites add_service, so this returns the JSON of the latest install
        // only; tests that install twice call it again after each install.
        return new JSONObject(DtvfsStandIn.getXattr(INSTALLER, "user.installer.add_service"));
    }

    @Test
    public void installDvbtUri_keeps8MHz() throws Exception {
        Uri uri = Uri.parse("dvb://tuner.example?type=dvb-t&frequency=474mhz&bandwidth=8mhz&modulation=qam_64");
        // With no entry name, install returns "dvb:" plus the URI authority, and the asserts below
        // show the same string stored as entry-name.
        assertEquals("dvb:tuner.example", installer.install(uri, null, null));

        JSONObject json = installed();
        assertEquals("dvb-t", json.getString("type"));
        // The mhz suffix scales by 1,000,000: 474mhz gives 474,000,000 Hz.
        assertEquals(474_000_000, json.getInt("frequency"));
        assertEquals(0, json.getInt("bandwidth")); // index of 8 MHz, not auto (3)
        // qam_64 becomes constellation index 3, the same value getModulation returns in
        // staticParsers.
        assertEquals(3, json.getInt("constellation"));
        assertEquals(uri.toString(), json.getString("uri"));
        assertEquals("dvb:tuner.example", json.getString("entry-name"));
        assertEquals("live", json.getString("entry-path"));

        // Units match without regard to case (7MHz), and khz scales by 1,000: 650000khz gives
        // 650,000,000 Hz.
        installer.install(Uri.parse("dvb://t2?type=dvb-t2&frequency=650000khz&bandwidth=7MHz"), "e", "p");
        json = installed();
        assertEquals("dvb-t2", json.getString("type"));
        assertEquals(650_000_000, json.getInt("frequency"));
        // 7 MHz gives 1; with 8 MHz at 0 and 6 MHz at 2 in installFromTransport, the index rises
        // as the width falls.
        assertEquals(1, json.getInt("bandwidth"));
        // With no bandwidth parameter, the index falls back to 3.
        installer.install(Uri.parse("dvb://t?type=dvb-t&frequency=474mhz"), null, null);
        assertEquals(3, installed().getInt("bandwidth"));
    }

    @Test
    public void installDvbcUri() throws Exception {
        // The type dvb-cB is stored as type dvb-c with qam-annex 2.
        Uri uri = Uri.parse("dvb://cable?type=dvb-cB&frequency=346mhz&symbol_rate=6900000&qam_mode=qam_256");
        // An entry name from the caller is returned as given, in place of the dvb: default.
        assertEquals("entry", installer.install(uri, "entry", "tv/cable"));

        JSONObject json = installed();
        assertEquals("dvb-c", json.getString("type"));
        assertEquals(346_000_000, json.getInt("frequency"));
        assertEquals(6_900_000, json.getInt("symbol-rate"));
        assertEquals(5, json.getInt("qam-mode"));
        assertEquals(2, json.getInt("qam-annex"));
        assertEquals("tv/cable", json.getString("entry-path"));
    }

    @Test
    public void installUri_missingMandatoryOrAuthority() throws Exception {
        // Without symbol_rate the install still returns the default name, but the stored JSON has
        // no type, only the uri.
        Uri noSymbolRate = Uri.parse("dvb://cable?type=dvb-c&frequency=346mhz&qam_mode=qam_64");
        assertEquals("dvb:cable", installer.install(noSymbolRate, null, null));
        JSONObject json = installed();
        assertFalse(json.has("type"));
        assertEquals(noSymbolRate.toString(), json.getString("uri"));

        // Without an authority there is no default entry name, and install returns null.
        assertNull(installer.install(Uri.parse("no-authority"), null, null));
        // A host with no query parameters yields no service JSON.
        assertNull(Installer.createJsonServiceFromUriParameters(Uri.parse("//host/only")));
        // An opaque URI has no authority either, and a supplied entry name does not rescue the
        // install.
        assertNull(installer.install(Uri.parse("dvb:opaque"), "entry", null));
    }

    @Test
    public void installFromTransport() throws Exception {
        Transport sat = new Transport(Transport.TYPE_SATELLITE_2);
        sat.setSatelliteName("Astra");
        sat.setFrequency(11_914_000);
        sat.setSymbolRate(27_500_000);
        sat.setPolarization(Transport.POLARIZATION_LINEAR_HORIZONTAL);
        sat.setFecInner(Transport.CODE_RATE_3_4);
        sat.setRollOff(Transport.ROLLOFF_0_20);
        Uri uri = Uri.parse("dvb://astra/1019.1.101");
        // With a transport, the second argument is stored as name and the third as service-type;
        // the return value is still built from the URI authority.
        assertEquals("dvb:astra", installer.install(uri, "Channel 1", "tv", sat));

        JSONObject json = installed();
        assertEquals("dvb-s", json.getString("type"));
        // TYPE_SATELLITE_2 is stored as dvb-s with sat-mode 6, and ROLLOFF_0_20 as roll-off 2.
        assertEquals(6, json.getInt("sat-mode"));
        assertEquals(2, json.getInt("roll-off"));
        // The frequency is copied as given, with no unit scaling as on the URI path.
        assertEquals(11_914_000, json.getInt("frequency"));
        assertEquals("Channel 1", json.getString("name"));
        assertEquals("tv", json.getString("service-type"));
        // entry-path stays "live" here because "tv" went to service-type.
        assertEquals("live", json.getString("entry-path"));
        assertEquals(uri.toString(), json.getString("uri"));

        // a caller's terrestrial transport holds Hz
        Transport dvbt = new Transport(Transport.TYPE_TERRESTRIAL);
        // 6,000,000 Hz maps to index 2 on the same scale as the URI path.
        dvbt.setBandwidth(6_000_000);
        installer.install(uri, "n", "tv", dvbt);
        assertEquals(2, installed().getInt("bandwidth"));
    }

    @Test
    public void installJson_uninstall_installLnb() throws Exception {
        JSONObject service = new JSONObject().put("uri", "udp://@239.0.0.1:1234");
        // The JSON object is written verbatim, as the exact string check shows.
        assertTrue(installer.install(service));
        assertEquals("{\"uri\":\"udp://@239.0.0.1:1234\"}", DtvfsStandIn.getXattr(INSTALLER, "user.installer.add_service"));
        // Uninstall writes the bare URI text, not JSON, to del_service.
        assertTrue(installer.uninstall(Uri.parse("udp://@239.0.0.1:1234")));
        assertEquals("udp://@239.0.0.1:1234", DtvfsStandIn.getXattr(INSTALLER, "user.installer.del_service"));
        assertTrue(installer.installLnb(new JSONObject().put("lof", 9750)));
        assertEquals("{\"lof\":9750}", DtvfsStandIn.getXattr(INSTALLER, "user.installer.install_lnb"));
    }

    @Test
    public void installServicesList_needsPrepare() throws Exception {
        JSONObject list = new JSONObject().put("transports", 1);
        // Before prepare, the list is refused.
        assertFalse(installer.installServicesList(list));

        installer.prepare();
        assertTrue(installer.installServicesList(list));
        installer.release();
        try (DataInputStream in = new DataInputStream(new FileInputStream(INSTALLER))) {
            // readUTF expects a two-byte length followed by modified UTF-8, so the list's JSON
            // text must have been written as one such record.
            assertEquals(list.toString(), in.readUTF());
        }
        // After release, the installer refuses the list again, as before prepare.
        assertFalse(installer.installServicesList(list));
    }

    @Test
    public void timeshiftAndLnaXattrs() {
        assertTrue(installer.setDefaultTimeshiftPath("/data/timeshift"));
        // 4,294,967,296 is 2^32, past int range; the xattr below holds it whole in decimal.
        assertTrue(installer.setTimeshiftPoolSize(4_294_967_296L));
        assertTrue(installer.setLnaEnable("on"));
        // setxattr accepts any attribute name on the installer node.
        assertTrue(installer.setxattr("user.custom", "x"));
        assertEquals("/data/timeshift", DtvfsStandIn.getXattr(INSTALLER, "user.timeshift.path"));
        assertEquals("4294967296", DtvfsStandIn.getXattr(INSTALLER, "user.timeshift.pool_size"));
        assertEquals("on", DtvfsStandIn.getXattr(INSTALLER, "user.lna.setting"));
        assertEquals("x", DtvfsStandIn.getXattr(INSTALLER, "user.custom"));
    }

    @Test
    public void staticParsers() {
        assertEquals(250_000_000, Installer.getFrequency("250MHz"));
        assertEquals(474_000, Installer.getFrequency("474khz"));
        assertEquals(100, Installer.getFrequency("100hz"));
        // Fractional values are not parsed and give 0, as null does.
        assertEquals(0, Installer.getFrequency("2.5mhz"));
        assertEquals(0, Installer.getFrequency(null));
        assertEquals(0, Installer.getBandwidth("8mhz"));
        // An unlisted width falls back to index 3.
        assertEquals(3, Installer.getBandwidth("9mhz"));
        // getBandwidthIndex takes Hz; 0 Hz also gives 3.
        assertEquals(3, Installer.getBandwidthIndex(0));
        assertEquals(3, Installer.getModulation("QAM_64"));
        // Unknown or null modulation text gives 6.
        assertEquals(6, Installer.getModulation("bogus"));
        assertEquals(6, Installer.getModulation(null));
        assertEquals(2, Installer.getPolarization("V"));
        assertEquals(Transport.POLARIZATION_OFF, Installer.getPolarization(null)); // auto
        assertEquals(Transport.POLARIZATION_OFF, Installer.getPolarization("x"));
        assertEquals(0, Installer.getSymbolRate(null));
        assertEquals(6_900_000, Installer.getSymbolRate("6900000"));
        assertEquals("qam_256", Installer.getModulationDescription(5));
        // Unknown indexes are not rejected but shown with the number between question marks.
        assertEquals("?modulation-42?", Installer.getModulationDescription(42));
        // Returns the bare authority, without the dvb: prefix that install adds; a URI without an
        // authority gives null.
        assertEquals("host", Installer.getDefaultEntryName(Uri.parse("//host/path")));
        assertNull(Installer.getDefaultEntryName(Uri.parse("path")));
    }

    @Test
    public void utilTransportJson_terrestrialSatelliteIp() throws Exception {
        Transport t2 = new Transport(Transport.TYPE_TERRESTRIAL_2);
        t2.setFrequency(650_000_000);
        t2.setBandwidth(8_000_000);
        // bandwidthSet is a flag kept apart from the width, so false must survive the round trip
        // even with 8 MHz stored.
        t2.setBandwidthSet(false);
        t2.setPlpMode(Transport.PLP_MODE_MANUAL);
        t2.setPlpId(3);
        Transport back = Util.transportFromJSON(Util.transportToJSON(t2));
        assertEquals(Transport.TYPE_TERRESTRIAL_2, back.getType());
        assertEquals(650_000_000, back.getFrequency());
        assertEquals(8_000_000, back.getBandwidth());
        assertFalse(back.isBandwidthSet());
        assertEquals(Transport.PLP_MODE_MANUAL, back.getPlpMode());
        assertEquals(3, back.getPlpId());

        Transport sat = new Transport(Transport.TYPE_SATELLITE);
        sat.setSatelliteName("Hotbird");
        sat.setFrequency(12_380_000);
        sat.setSymbolRate(27_500_000);
        sat.setModulation(Transport.MODULATION_PSK_8);
        sat.setPolarization(Transport.POLARIZATION_LINEAR_VERTICAL);
        sat.setFecInner(Transport.CODE_RATE_2_3);
        sat.setRollOff(Transport.ROLLOFF_0_25);
        JSONObject json = Util.transportToJSON(sat);
        back = Util.transportFromJSON(json);
        assertEquals(Transport.TYPE_SATELLITE, back.getType());
        // Comparing the serialised forms checks every written satellite field at once: name,
        // modulation, polarisation, FEC and roll-off.
        assertEquals(json.toString(), Util.transportToJSON(back).toString());

        Transport ip = new Transport(Transport.TYPE_IP);
        ip.setIpAddress("239.0.0.1");
        ip.setIpPort(5000);
        json = Util.transportToJSON(ip);
        // For TYPE_IP only type, address and port are written, and the exact string fixes their
        // order.
        assertEquals("{\"type\":4,\"ip_address\":\"239.0.0.1\",\"ip_port\":5000}", json.toString());
        assertEquals("ip[239.0.0.1:5000]", Util.transportFromJSON(json).toString());

        // a missing field keeps what was read before it
        back = Util.transportFromJSON(new JSONObject("{\"type\":1,\"frequency\":474000000}"));
        assertEquals(474_000_000, back.getFrequency());
        // With no bandwidth key in the JSON, the set flag stays false.
        assertFalse(back.isBandwidthSet());
    }
}
