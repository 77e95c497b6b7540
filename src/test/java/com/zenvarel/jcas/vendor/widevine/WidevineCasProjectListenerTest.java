/*
 * Checks how WidevineCasProjectListener turns rows in the CAS settings tables into plugin calls,
 * and what it clears from stored state on prepare. Rows inserted into the message table become
 * sendEvent or sendSessionEvent calls, which are read back from ShadowMediaCas. Status rows are
 * checked through stored() after prepared().
 */
package com.zenvarel.jcas.vendor.widevine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zenvarel.jcas.CasConnection;
import com.zenvarel.jcas.CasResolver;
import com.zenvarel.jcas.CasRig;
import com.zenvarel.jcas.CasSession;
import com.zenvarel.jcas.dtvprovider.DtvContract;
import com.zenvarel.jcas.stubs.ShadowMediaCas;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class WidevineCasProjectListenerTest extends CasRig {
    /**
     * The recorded stub calls of one method name that carry the given event code.
     */
    private static List<ShadowMediaCas.Call> sent(String name, int event) {
        return ShadowMediaCas.calls(name).stream().filter(c -> c.event == event).collect(Collectors.toList());
    }

    @Test
    public void appMessagesBecomePluginCommands() throws Exception {
        prepared();
        CasConnection c = live(null);
        CasSession s = c.createSession(CasConnection.SESSION_USAGE_PLAYBACK_LIVE, 1);
        byte[] sid = s.getSessionId();

        // The age goes in through CasResolver, while the other messages use the rig's insert
        // helper.
        new CasResolver(RuntimeEnvironment.getApplication())
                .insert(CasResolver.MESSAGE_TABLE, "set_parental_control_age", "15");
        waitFor(() -> sent("sendEvent", 6000).size() == 1);
        // The text "15" reaches the plugin as the single byte 15.
        assertArrayEquals(new byte[] {15}, sent("sendEvent", 6000).get(0).data);

        insert(DtvContract.CasTableSettings.MESSAGE_CONTENT_URI, "test_for_echo",
                Base64.encodeToString(sid, Base64.NO_WRAP));
        // The session id, given as Base64, is decoded, and the event goes to that session.
        waitFor(() -> sent("sendSessionEvent", 10000).stream().anyMatch(e -> Arrays.equals(sid, e.sessionId)));

        // The first unknown key stops the keys after it.
        int before = sent("sendEvent", 6000).size();
        insert(DtvContract.CasTableSettings.MESSAGE_CONTENT_URI, "bogus", "1");
        insert(DtvContract.CasTableSettings.MESSAGE_CONTENT_URI, "query_unique_id", null);
        // Waiting for both 6000 events ensures that both rows were handled before the check that
        // no 4001 event went out.
        waitFor(() -> sent("sendEvent", 6000).size() == before + 2);
        assertTrue(sent("sendEvent", 4001).isEmpty());
    }

    @Test
    public void firstPrepareClearsStoredStatusButKeepsSettings() {
        insert(DtvContract.CasTableSettings.SINGLE_CONTENT_URI, "cas.widevine.old.license_status", "ready");
        insert(DtvContract.CasTableSettings.SINGLE_CONTENT_URI, "cas.widevine.old.session7", "x");
        insert(DtvContract.CasTableSettings.SINGLE_CONTENT_URI, "other.setting", "kept");
        prepared();
        // Both cas.widevine.old rows are removed, while the unrelated setting stays.
        assertNull(stored("cas.widevine.old.license_status"));
        assertNull(stored("cas.widevine.old.session7"));
        assertEquals("kept", stored("other.setting"));
        assertTrue(manager.findFirstConnection().isReady()); // the config row survived
    }

    @Test
    public void pluginWideStatusIsClearedAtFirstStart() throws Exception {
        prepared();
        live(null);
        ShadowMediaCas.fireEvent(5000, 4, new byte[0]);
        // Event 5000 with value 4 leaves a cas_status row for the second prepare to clear.
        waitFor(() -> stored("cas.widevine.live01.cas_status") != null);
        manager.release();

        // mFirstBoot is static and outlives release(), so it is set explicitly before preparing
        // again.
        ReflectionHelpers.setStaticField(WidevineCasProjectListener.class, "mFirstBoot", false);
        prepared();
        assertNull(stored("cas.widevine.live01.cas_status"));
        // The config row stays while the status row is removed.
        assertNotNull(stored("cas.widevine.config"));
    }
}
