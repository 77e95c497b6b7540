/*
 * Exercises WidevineCasWrapper both through CasConnection and CasSession and directly. The tests
 * cover licence requests to the loopback server, plugin events written as provider rows, opening a
 * session after a refused open, EMM slicing and a download that is answered after close. The
 * plugin is ShadowMediaCas, or BusyMediaCas where an open must fail or race with an event. Results
 * are read back with stored() and waitFor() from CasRig.
 */
package com.zenvarel.jcas.vendor.widevine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCas;
import android.media.MediaCasStateException;
import android.os.Handler;
import android.util.Base64;

import com.zenvarel.jcas.CasConnection;
import com.zenvarel.jcas.CasRig;
import com.zenvarel.jcas.CasSession;
import com.zenvarel.jcas.CasWrapper;
import com.zenvarel.jcas.dtvcommon.configuration.Configuration;
import com.zenvarel.jcas.dtvcommon.configuration.DtvConfig;
import com.zenvarel.jcas.dtvprovider.DtvContract;
import com.zenvarel.jcas.stubs.LoopbackHttpServer;
import com.zenvarel.jcas.stubs.ShadowMediaCas;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

public class WidevineCasWrapperTest extends CasRig {
    /**
     * The row written when the licence server answers 403, which the tests wait on to know that a
     * request cycle has ended.
     */
    private static final String REFUSED = "cas.widevine.live01.license_request_responseCode_403";

    private List<LoopbackHttpServer.Request> licenceRequests() {
        // Only licence requests are counted, and requests on other paths of the loopback server
        // are ignored.
        return server.requests.stream().filter(r -> r.path.equals("/license")).collect(Collectors.toList());
    }

    @Test
    public void licenceRequestCarriesUserDataAndIsRefused() throws Exception {
        prepared();
        CasConnection c = live(null);
        // The user data is kept for licence requests and is not sent to the plugin as event 90000.
        c.sendCommand(90000, 0, ("{\"additional_userdata\":[{\"key\":\"X-User\",\"value\":\"u1\"},"
                + "{\"key\":\"X-Empty\",\"value\":\"\"}]}").getBytes());
        assertTrue(ShadowMediaCas.calls("sendEvent").stream().noneMatch(e -> e.event == 90000));

        CasSession s = c.createSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1);
        // A provision with a null pssh, which the server refuses with 403.
        s.AM_provision(null);
        waitFor(() -> "httpDownloadCB error".equals(stored(REFUSED)));
        assertEquals("requesting", stored("cas.widevine.live01.license_status"));
        assertEquals(2, licenceRequests().size()); // one retry
        LoopbackHttpServer.Request r = licenceRequests().get(0);
        assertEquals("POST", r.method);
        assertTrue(new String(r.body).startsWith("license-request:"));
        // Entries that have a value become request headers, and the entry with an empty value is
        // left out.
        assertEquals("u1", r.headers.getFirst("X-User"));
        assertNull(r.headers.getFirst("X-Empty"));

        // The licence is not ready after a request: a new session holds its ECM, and a pssh
        // still goes to the plugin.
        CasSession s2 = c.createSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1);
        s2.processEcm(new byte[] {1});
        assertTrue(ShadowMediaCas.calls("processEcm").isEmpty());
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                DtvContract.CasTableSettings.SINGLE_CONTENT_URI, "key = ?", new String[] {REFUSED});
        s2.AM_provision("pssh2");
        waitFor(() -> stored(REFUSED) != null);
        // Two more requests: the one for the new pssh and its retry.
        assertEquals(4, licenceRequests().size());
    }

    @Test
    public void pluginAndSessionEventsBecomeProviderEvents() throws Exception {
        prepared();
        CasConnection c = live(null);
        CasSession s = c.createSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1);
        // The session id in the Base64 form used in the row key.
        String id = Base64.encodeToString(s.getSessionId(), Base64.NO_WRAP);
        ShadowMediaCas.fireEvent(4002, 0, "9.1".getBytes());
        ShadowMediaCas.fireEvent(5000, 4, new byte[0]);
        ShadowMediaCas.fireSessionEvent(s.getSessionId(), 10001, 0, null);
        waitFor(() -> "9.1".equals(stored("cas.widevine.live01.plugin_version")));
        waitFor(() -> stored("cas.widevine.live01.cas_status") != null);
        // The stored status is the text that C.Status gives for 4.
        assertEquals(C.Status.toString(4), stored("cas.widevine.live01.cas_status"));
        waitFor(() -> "echo".equals(stored("cas.widevine.live01." + id + "_session_test")));
        // An error event without a payload is reported as well.
        ShadowMediaCas.fireEvent(5000, 5, null);
        // The row is overwritten with the text for status 5.
        waitFor(() -> C.Status.toString(5).equals(stored("cas.widevine.live01.cas_status")));
    }

    /**
     * The plugin stand-in, refusing the next sRefused opens, or sending a session echo before an
     * open returns.
     */
    @Implements(MediaCas.class)
    public static class BusyMediaCas extends ShadowMediaCas {
        static int sRefused;
        static boolean sEcho;
        static boolean sEchoTaken;

        @Implementation
        protected MediaCas.Session openSession(int sessionUsage, int scramblingMode) {
            if (sRefused > 0) {
                // Each refused open counts down, so only the next sRefused opens fail.
                sRefused--;
                // The plugin's answer to an open in an invalid state: a MediaCasStateException.
                ReflectionHelpers.callStaticMethod(MediaCasStateException.class, "throwExceptionIfNeeded",
                        ReflectionHelpers.ClassParameter.from(int.class, 5));
            }
            MediaCas.Session s = openSession();
            if (sEcho) {
                // The event is sent while openSession is still inside the plugin, before the
                // wrapper has the session.
                fireSessionEvent(s.getSessionId(), 10001, 0, null);
                CountDownLatch taken = new CountDownLatch(1);
                ((Handler) ReflectionHelpers.getField(this, "mHandler")).post(taken::countDown);
                try {
                    // The value is false when the handler did not reach the task within two
                    // seconds.
                    sEchoTaken = taken.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return s;
        }
    }

    @Test
    @Config(shadows = BusyMediaCas.class)
    public void openSessionAfterARefusedOpenAndAnEarlySessionEvent() throws Exception {
        WidevineCasWrapper w = new WidevineCasWrapper(RuntimeEnvironment.getApplication(), WV, server.casConfig(), "tis", 400);
        try {
            BusyMediaCas.sRefused = 1;
            try {
                // The plugin's MediaCasStateException must reach the caller.
                w.openSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1);
                fail("open refused by the plugin");
            } catch (MediaCasStateException expected) {
            }
            // The next open is not left waiting for the refused one, and a session event that the
            // plugin sends for it before openSession returns is taken.
            BusyMediaCas.sEcho = true;
            // The open runs on its own daemon thread, so a hang fails after five seconds instead
            // of blocking the test run.
            FutureTask<CasWrapper.Session> open = new FutureTask<>(
                    () -> w.openSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1));
            Thread t = new Thread(open);
            t.setDaemon(true);
            t.start();
            assertNotNull(open.get(5, TimeUnit.SECONDS));
            assertTrue(BusyMediaCas.sEchoTaken);
        } finally {
            // These static fields outlive the test, so they are reset even when an assertion
            // fails.
            BusyMediaCas.sRefused = 0;
            BusyMediaCas.sEcho = false;
            w.close();
        }
    }

    @Test
    public void emmSliceAndDownloadEndingAfterClose() throws Exception {
        WidevineCasWrapper w = new WidevineCasWrapper(RuntimeEnvironment.getApplication(), WV, server.casConfig(), "tis", 400);
        // Offset 1 and length 2 of {9, 1, 2, 9} give {1, 2}.
        w.processEmm(new byte[] {9, 1, 2, 9}, 1, 2);
        assertArrayEquals(new byte[] {1, 2}, ShadowMediaCas.calls("processEmm").get(0).data);
        w.close();
        // A provisioning response that comes back after close is dropped.
        w.new WidevineHttpDownloadCallback(1001).httpDownloadCB(200, new byte[] {1});
    }

    @Test
    public void withoutConfigurationTheGlobalLicenceUrlIsUsed() throws Exception {
        Configuration.Cas cas = DtvConfig.get().cas;
        String old = cas.licenseUrl;
        // The shared configuration is pointed at the loopback server and restored in the finally
        // block.
        ReflectionHelpers.setField(cas, "licenseUrl", server.url("/license"));
        WidevineCasWrapper w = new WidevineCasWrapper(RuntimeEnvironment.getApplication(), WV, null, "tis", 400);
        try {
            w.provision("pssh");
            // Two requests: the refused one and its retry.
            waitFor(() -> licenceRequests().size() == 2);
        } finally {
            w.close();
            ReflectionHelpers.setField(cas, "licenseUrl", old);
        }
    }
}
