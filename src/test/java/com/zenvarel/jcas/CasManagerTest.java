/*
 * Tests CasManager on the CasRig setup. Preparing a manager provisions a default Widevine
 * connection through the loopback HTTP server and the MediaCas shadow. Preparing again, or
 * creating a connection with an id already in use, closes the previous connection. Connection ids
 * are handed out per use case until their numbers run out. prepared() stores the manager in the
 * rig so tearDownRig releases it, unless a test has already released it and cleared the field.
 */
package com.zenvarel.jcas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zenvarel.jcas.stubs.LoopbackHttpServer;
import com.zenvarel.jcas.stubs.ShadowMediaCas;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CasManagerTest extends CasRig {

    @Test
    public void prepareProvisionsDefaultConnectionThroughServer() {
        CasManager m = prepared();
        assertTrue(ShadowLog.getLogsForTag("JCas").stream().anyMatch(l -> l.msg.contains("version:")));

        // The default connection is kept in mCasConnections under "default_19156", and the stored
        // provision status uses a key built from that same id.
        CasConnection def = m.mCasConnections.get("default_19156");
        assertTrue(def.isReady());
        assertEquals("complete", stored("cas.widevine.default_19156.provision_status"));
        // The first request the server saw is the provisioning call. Because startsWith covers
        // both parameters, the query must put key before signedRequest.
        LoopbackHttpServer.Request r = server.requests.get(0);
        assertEquals("/provision/create", r.path);
        assertTrue(r.query.startsWith("key=test&signedRequest=individualization-request-"));
        // The server's response reaches the plugin through sendEvent with event 1001. Its data
        // begins with certificate text derived from the individualization request, which shows the
        // response body was passed on.
        ShadowMediaCas.Call answer = ShadowMediaCas.calls("sendEvent").get(0);
        assertEquals(1001, answer.event);
        assertTrue(new String(answer.data).startsWith("device-certificate-for:individualization"));

        // Only WV (0x4AD4) is reported as a default CA system id.
        assertArrayEquals(new int[] {WV}, m.getDefaultCaSystemIds());
        assertTrue(m.canSupport(WV));
        assertFalse(m.canSupport(0x56c0)); // the factory would take it, but no plugin has it
        assertFalse(m.canSupport(0x1234));

        // Release empties the map, drops the default connection's wrapper and clears the stored
        // provision status. The field is nulled so tearDownRig does not release this manager a
        // second time.
        m.release();
        manager = null;
        assertTrue(m.mCasConnections.isEmpty());
        assertNull(def.getCasWrapper());
        assertNull(stored("cas.widevine.default_19156.provision_status"));
    }

    @Test
    public void replacedConnectionIsClosedAndItsDeletionKeepsTheNewOne() throws Exception {
        CasManager m = prepared();
        CasConnection def = m.mCasConnections.get("default_19156");
        // A second prepare puts a new connection under the default id and closes the first one,
        // which now has a null wrapper.
        m.prepare();
        assertNull(def.getCasWrapper()); // the first default connection was closed
        CasConnection def2 = m.mCasConnections.get("default_19156");
        assertNotSame(def, def2);
        assertTrue(def2.isReady());

        CasConnection mine = m.createConnection("a", 400, "mine");
        mine.prepare(Uri.parse("dvb://1/2/3"));
        mine.configure(WV);
        // Reusing the explicit id "mine" closes the configured connection that held it.
        CasConnection mine2 = m.createConnection("a", 400, "mine");
        assertNull(mine.getCasWrapper());
        // Deleting the closed connection must leave the map entry, which now belongs to mine2, in
        // place.
        m.deleteConnection(mine);
        assertSame(mine2, m.mCasConnections.get("mine"));
    }

    @Test
    public void connectionIdsPerUseCaseGivenAndExhausted() {
        // There is no prepare here, so the map starts empty and every prefix starts at 01.
        CasManager m = new CasManager();
        // Use case 400 gives "live", 300 gives "playback", 500 gives "record" and 200 gives
        // "unknown". Each prefix keeps its own count.
        assertEquals("live01", m.createConnection("a", 400, null).getConnectionId());
        CasConnection live02 = m.createConnection("a", 400, null);
        assertEquals("live02", live02.getConnectionId());
        assertEquals("playback01", m.createConnection("a", 300, null).getConnectionId());
        assertEquals("record01", m.createConnection("a", 500, null).getConnectionId());
        assertEquals("unknown01", m.createConnection("a", 200, null).getConnectionId());
        assertEquals("mine", m.createConnection("a", 400, "mine").getConnectionId());
        assertNull(m.findFirstConnection()); // none has a wrapper

        // Freeing live01 lets the next live connection reuse that lowest free number instead of
        // going on to live03.
        m.deleteConnection(m.mCasConnections.get("live01"));
        assertEquals("live01", m.createConnection("a", 400, null).getConnectionId());
        // Filling live03 to live99 uses every two-digit number, so the next live request gives
        // null while playback still has numbers free.
        for (int i = 3; i <= 99; i++) {
            assertEquals(String.format("live%02d", i), m.createConnection("a", 400, null).getConnectionId());
        }
        assertNull(m.createConnection("a", 400, null));
        assertEquals("playback02", m.createConnection("a", 300, null).getConnectionId());

        m.closeConnections();
        assertTrue(m.mCasConnections.isEmpty());
    }
}
