package com.zenvarel.jcas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvarel.jcas.stubs.LoopbackHttpServer;
import com.zenvarel.jcas.stubs.ShadowMediaCas;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CasManagerTest extends CasRig {

    @Test
    public void prepareProvisionsDefaultConnectionThroughServer() {
        CasManager m = prepared();
        assertTrue(ShadowLog.getLogsForTag("JCas").stream().anyMatch(l -> l.msg.contains("version:")));

        CasConnection def = m.mCasConnections.get("default_19156");
        assertTrue(def.isReady());
        assertEquals("complete", stored("cas.widevine.default_19156.provision_status"));
        LoopbackHttpServer.Request r = server.requests.get(0);
        assertEquals("/provision/create", r.path);
        assertTrue(r.query.startsWith("key=test&signedRequest=individualization-request-"));
        ShadowMediaCas.Call answer = ShadowMediaCas.calls("sendEvent").get(0);
        assertEquals(1001, answer.event);
        assertTrue(new String(answer.data).startsWith("device-certificate-for:individualization"));

        assertArrayEquals(new int[] {WV}, m.getDefaultCaSystemIds());
        assertTrue(m.canSupport(WV));
        assertFalse(m.canSupport(0x56c0)); // the factory would take it, but no plugin has it
        assertFalse(m.canSupport(0x1234));

        m.release();
        manager = null;
        assertTrue(m.mCasConnections.isEmpty());
        assertNull(def.getCasWrapper());
        assertNull(stored("cas.widevine.default_19156.provision_status"));
    }
}
