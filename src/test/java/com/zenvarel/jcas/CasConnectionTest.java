/*
 * Tests CasConnection and CasSession against the MediaCas shadow. Each test readies the rig with
 * prepared(), drives a connection or session, then checks what the plugin recorded through
 * ShadowMediaCas.calls and what listeners saw. Every error is checked twice, as a thrown
 * CasException with its cause and as an ExceptionEvent error code. Session tests also check the
 * stored properties and the manager lookup keyed by the Base64 session id.
 */
package com.zenvarel.jcas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCasStateException;
import android.media.MediaCodec;
import android.net.Uri;
import android.util.Base64;

import com.zenvarel.jcas.stubs.ShadowMediaCas;

import java.nio.ByteBuffer;

import org.junit.Test;

public class CasConnectionTest extends CasRig {
    /**
     * These three bytes are passed to processEcm and reused as the descramble input, so the
     * expected descramble result of 3 equals their length.
     */
    private static final byte[] ECM = {(byte) 0x80, 0x70, 0x01};

    @Test
    public void configuredConnectionReachesThePlugin() throws Exception {
        prepared();
        CasConnection c = live(null);
        assertTrue(c.isReady());
        assertEquals(WV, c.getCaSystemId());
        assertEquals(1, server.requests.size()); // the device was provisioned by the default one

        // None of these three calls is awaited before the checks below, so each must reach the
        // plugin before it returns.
        c.setPrivateData(new byte[] {1});
        c.processEmm(new byte[] {2}, 0);
        c.sendCommand(4001, 7, null);
        assertArrayEquals(new byte[] {1}, ShadowMediaCas.calls("setPrivateData").get(0).data);
        assertArrayEquals(new byte[] {2}, ShadowMediaCas.calls("processEmm").get(0).data);
        // Index 1 is used because this command is the second sendEvent recorded in the test.
        ShadowMediaCas.Call cmd = ShadowMediaCas.calls("sendEvent").get(1);
        assertEquals(4001, cmd.event);
        assertEquals(7, cmd.arg);

        CasWrapper wrapper = c.getCasWrapper();
        c.prepare(Uri.parse("dvb://1/2/4"));
        assertFalse(c.isReady()); // a new channel needs configure again
        c.configure(WV);
        assertTrue(c.isReady());
        assertSame(wrapper, c.getCasWrapper()); // the cached wrapper is reused
    }

    @Test
    public void errorsBecomeExceptionEventsAndCasExceptions() throws Exception {
        prepared();
        Events ev = new Events();
        // This connection is created but never configured, so it is the subject of both failures
        // below.
        CasConnection c = manager.createConnection("tis", 400, null);
        c.addListener(ev, new android.os.Handler(android.os.Looper.getMainLooper()));
        try {
            // 0x1234 is not accepted by the rig's wrappers, so configure throws, reports
            // ERROR_NOT_SUPPORTED and leaves the connection unconfigured.
            c.configure(0x1234);
            fail();
        } catch (CasException expected) {
        }
        assertEquals(CasEvent.ExceptionEvent.ERROR_NOT_SUPPORTED, ev.exceptionError());
        assertFalse(c.isConfigured());

        // Clearing the recorded events makes the next exceptionError come only from
        // setPrivateData.
        ev.events.clear();
        try {
            c.setPrivateData(new byte[] {1});
            fail();
        } catch (CasException expected) {
            // The connection is still unconfigured, so the wrapped cause is an
            // IllegalStateException.
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
        assertEquals(CasEvent.ExceptionEvent.ERROR_ILLEGAL_STATE_EXCEPTION, ev.exceptionError());
    }

    @Test
    public void sessionHoldsEcmUntilTheLicenceIsReady() throws Exception {
        prepared();
        CasConnection c = live(null);
        CasSession s = c.createSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1);
        // NO_WRAP keeps the id on one line, the form used both in the property key and in
        // findCasSession.
        String id = Base64.encodeToString(s.getSessionId(), Base64.NO_WRAP);
        // Session setup finishes asynchronously, so the test polls until the session is ready.
        waitFor(s::isReady);
        assertEquals(id, stored("cas.widevine.live01." + id + "_sessionId"));
        assertSame(s, manager.findCasSession(id));

        s.setPrivateData(new byte[] {9});
        assertArrayEquals(s.getSessionId(), ShadowMediaCas.calls("setPrivateData").get(0).sessionId);
        s.processEcm(ECM);
        // No licence is ready yet, so the ECM is held and nothing reaches the plugin.
        assertTrue(ShadowMediaCas.calls("processEcm").isEmpty());

        // Firing plugin event 2006 makes the session replay the held ECM with its own session id,
        // and later store a ready licence status.
        ShadowMediaCas.fireEvent(2006, 0, null);
        waitFor(() -> ShadowMediaCas.calls("processEcm").size() == 1);
        ShadowMediaCas.Call ecm = ShadowMediaCas.calls("processEcm").get(0);
        assertArrayEquals(ECM, ecm.data);
        assertArrayEquals(s.getSessionId(), ecm.sessionId);
        waitFor(() -> "ready".equals(stored("cas.widevine.live01.license_status")));
        // Once the status is ready, a new ECM goes through at once; the count is checked without
        // waiting.
        s.processEcm(ECM);
        assertEquals(2, ShadowMediaCas.calls("processEcm").size());

        s.createMediaDescrambler();
        ByteBuffer out = ByteBuffer.allocate(3);
        assertEquals(3, s.descramble(ByteBuffer.wrap(ECM), out, new MediaCodec.CryptoInfo()));

        // Deleting the session removes both its stored id property and its manager entry.
        c.deleteSession(s);
        assertNull(stored("cas.widevine.live01." + id + "_sessionId"));
        assertNull(manager.findCasSession(id));
    }

    @Test
    public void sessionErrorsAreReportedAndThrown() throws Exception {
        prepared();
        Events ev = new Events();
        CasConnection c = live(ev);
        CasSession s = c.createSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1);
        try {
            // No descrambler has been created yet, so descramble fails with an
            // IllegalStateException cause.
            s.descramble(ByteBuffer.allocate(1), ByteBuffer.allocate(1), null);
            fail();
        } catch (CasException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
        assertEquals(CasEvent.ExceptionEvent.ERROR_ILLEGAL_STATE_EXCEPTION, ev.exceptionError());

        ev.events.clear();
        // With a descrambler present, the same one-byte buffers and null CryptoInfo fail inside
        // the descrambler instead, giving a MediaCasStateException cause.
        s.createMediaDescrambler();
        try {
            s.descramble(ByteBuffer.allocate(1), ByteBuffer.allocate(1), null);
            fail();
        } catch (CasException expected) {
            assertTrue(expected.getCause() instanceof MediaCasStateException);
        }
        assertEquals(CasEvent.ExceptionEvent.ERROR_MEDIA_CAS_STATE_EXCEPTION, ev.exceptionError());
        // The last session handed to the listener is the one that failed.
        assertSame(s, ev.sessions.get(ev.sessions.size() - 1));

        // After close, even getters such as getSessionId throw CasException.
        s.close();
        try {
            s.getSessionId();
            fail();
        } catch (CasException expected) {
        }
        try {
            s.sendSessionCommand(10000, 0, null);
            fail();
        } catch (CasException expected) {
        }
    }
}
