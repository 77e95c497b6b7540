package com.zenvarel.jcas.example;

import static com.zenvarel.jcas.CasRig.waitFor;
import static com.zenvarel.jcas.stubs.ShadowTuner.putSections;
import static com.zenvarel.jcas.stubs.ShadowTuner.section;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.tuner.Tuner;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zenvarel.jcas.CasConnection;
import com.zenvarel.jcas.CasExtractor;
import com.zenvarel.jcas.CasManager;
import com.zenvarel.jcas.CasResolver;
import com.zenvarel.jcas.CasSession;
import com.zenvarel.jcas.dtvprovider.DtvContract;
import com.zenvarel.jcas.stubs.DtvProviderStandIn;
import com.zenvarel.jcas.stubs.LoopbackHttpServer;
import com.zenvarel.jcas.stubs.ShadowDescrambler;
import com.zenvarel.jcas.stubs.ShadowMediaCas;
import com.zenvarel.jcas.stubs.ShadowTuner;
import com.zenvarel.jcas.tuner.TunerTsExtractor;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: what a TV input does with jcas, here on the stand-ins (Robolectric host, CAS plugin,
 * Tuner, HTTP servers, TV data provider). Not run by a plain `mvn test`; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class JcasExample {
    private static final int WIDEVINE = 0x4AD4;

    @Test
    public void walkThrough() throws Exception {
        // Settings: the TV data provider holds the CAS configuration that points at the servers.
        LoopbackHttpServer server = new LoopbackHttpServer();
        Robolectric.setupContentProvider(DtvProviderStandIn.class, DtvContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        // The whole CAS configuration is one value under this key; casConfig() supplies text that
        // points at the loopback server.
        row.put("key", "cas.widevine.config");
        row.put("value", server.casConfig());
        resolver.insert(DtvContract.CasTableSettings.SINGLE_CONTENT_URI, row);
        // Reads single values back from the same table, which is how provisioning and licence keys
        // are seen below.
        CasResolver tables = new CasResolver(RuntimeEnvironment.getApplication());

        // As a TV input session would: a manager, then a live connection tuned to a channel.
        CasManager manager = new CasManager();
        // The print right after this reads the server's first request, so prepare is expected to
        // have contacted the server by the time it returns.
        manager.prepare();
        print("CA systems: 0x%X", manager.getDefaultCaSystemIds()[0]);
        print("provisioning: %s (%s)",
                tables.getSingleValue("cas.widevine.default_19156.provision_status"),
                server.requests.get(0).path);
        // The same "tis-1" and 400 are passed to the Tuner constructor below.
        CasConnection connection = manager.createConnection("tis-1", 400, null);
        print("connection: %s", connection.getConnectionId());
        connection.prepare(Uri.parse("dvb://1/2/3"));

        // The broadcast: PAT (programme 1 on PID 0x100), PMT (video 0x101 scrambled by Widevine,
        // ECMs on 0x301), CAT (EMMs on 0x500) and one ECM.
        putSections(0, section(0, 1, 0, (byte) 0, (byte) 1, (byte) 0xe1, (byte) 0x00));
        putSections(0x100, section(2, 1, 0, (byte) 0xff, (byte) 0xff, (byte) 0xf0, (byte) 0,
                (byte) 0x02, (byte) 0xe1, (byte) 0x01, (byte) 0xf0, (byte) 6,
                (byte) 9, (byte) 4, (byte) 0x4a, (byte) 0xd4, (byte) 0xe3, (byte) 0x01));
        putSections(1, section(1, 0xffff, 0, (byte) 9, (byte) 4, (byte) 0x4a, (byte) 0xd4,
                (byte) 0xe5, (byte) 0x00));
        putSections(0x301, section(0x80, 0, 0, (byte) 0x11, (byte) 0x22));

        // Under Robolectric, work posted to this main-looper handler runs only when the looper is
        // idled, as below, so both listeners are set before any section is handled.
        Handler handler = new Handler(Looper.getMainLooper());
        TunerTsExtractor extractor =
                new TunerTsExtractor(new Tuner(RuntimeEnvironment.getApplication(), "tis-1", 400));
        extractor.prepare(handler);
        // Joins the connection to the extractor, so PMT parsing can configure the connection and
        // descrambler PIDs can be added on the tuner.
        CasExtractor cas = new CasExtractor(connection, extractor);
        cas.prepare(CasConnection.SESSION_USAGE_PLAYBACK_LIVE);
        extractor.setPmtListener(cas::parsePmtForCas);
        // Selecting programme 1 makes the extractor follow its PMT PID, and the PMT sections then
        // go to parsePmtForCas.
        extractor.setPatListener(pat -> extractor.selectProgramNumber(pat, 1));
        // Runs the queued work: the PAT, the programme selection, then PMT parsing, after which
        // the scrambled status and CA system id can be printed.
        ShadowLooper.idleMainLooper();
        print("PMT: scrambled status %d, connection configured for 0x%X",
                cas.getScrambledStatus(), connection.getCaSystemId());

        cas.AM_createCasSession();
        // The session is looked up by the ECM PID carried in the PMT.
        CasSession session = cas.AM_getCasSession(0x301);
        // Session setup finishes in the background, so ECMs are processed only once isReady holds.
        waitFor(session::isReady);
        cas.processCas();
        cas.addDescramblerPid(0x101);
        print("session id: %s", Base64.encodeToString(session.getSessionId(), Base64.NO_WRAP));
        ShadowDescrambler descrambler = ShadowTuner.descramblers().get(0);
        print("descrambler: pids %s, key token %s",
                descrambler.getPids().stream().map(p -> "0x" + Integer.toHexString(p))
                        .collect(Collectors.toList()),
                Base64.encodeToString(descrambler.getKeyToken(), Base64.NO_WRAP));
        print("ECMs passed to the plugin: %d (held until a licence is ready)",
                ShadowMediaCas.calls("processEcm").size());

        // The key the example expects once the loopback server refuses the licence request with
        // status 403.
        String refused = "cas.widevine.live01.license_request_responseCode_403";
        // The licence request runs in the background, so the example waits until this key appears
        // in the table.
        waitFor(() -> tables.getSingleValue(refused) != null);
        print("licence: %s -> %s", refused, tables.getSingleValue(refused));
        print("CAS table:");
        // Dumps every row of the CAS table; try-with-resources closes the cursor.
        try (Cursor c = resolver.query(DtvContract.CasTableSettings.SINGLE_CONTENT_URI,
                null, null, null, null)) {
            while (c.moveToNext()) {
                print("  %s = %s", c.getString(c.getColumnIndex("key")),
                        c.getString(c.getColumnIndex("value")));
            }
        }

        // Release runs from the CAS extractor down to the manager, and the HTTP server stops last.
        cas.clear();
        extractor.reset();
        manager.release();
        server.stop();
        print("released");
    }

    /**
     * The prefix lets the walk-through's lines be picked out of the test log.
     */
    private static void print(String format, Object... args) {
        System.out.println("jcas example | " + String.format(format, args));
    }
}
