/*
 * Base class for the Robolectric tests in this package. Before each test it clears static state
 * left by earlier tests, starts a LoopbackHttpServer and registers DtvProviderStandIn under the
 * DtvContract authority. It then writes the Widevine config row, whose value comes from that
 * server. After each test it releases whatever manager prepared() stored and stops the server.
 * Helpers write and read key/value rows, build a configured live connection, and poll a condition
 * while running the main looper.
 */
package com.zenvarel.jcas;

import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvarel.jcas.dtvprovider.DtvContract;
import com.zenvarel.jcas.stubs.DtvProviderStandIn;
import com.zenvarel.jcas.stubs.LoopbackHttpServer;
import com.zenvarel.jcas.stubs.ShadowMediaCas;
import com.zenvarel.jcas.vendor.widevine.WidevineCasProjectListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Common set-up: provider stand-in with the cas.widevine.config row, HTTP stand-in, fresh plugin. */
@RunWith(RobolectricTestRunner.class)
public abstract class CasRig {
    /**
     * CA system id used as the Widevine system in these tests.
     */
    public static final int WV = 0x4AD4;
    protected LoopbackHttpServer server;
    /**
     * Set by prepared(). Tests that release the manager themselves set it back to null.
     */
    protected CasManager manager;

    @Before
    public void setUpRig() throws Exception {
        // These static fields would otherwise keep values that an earlier test set.
        ReflectionHelpers.setStaticField(CasAppContext.class, "sAppContext", null);
        ReflectionHelpers.setStaticField(WidevineCasProjectListener.class, "mFirstBoot", false);
        ShadowMediaCas.reset();
        server = new LoopbackHttpServer();
        Robolectric.setupContentProvider(DtvProviderStandIn.class, DtvContract.AUTHORITY);
        // The row is inserted only after the server exists because its value is built by
        // server.casConfig().
        insert(DtvContract.CasTableSettings.SINGLE_CONTENT_URI, "cas.widevine.config", server.casConfig());
    }

    @After
    public void tearDownRig() {
        if (manager != null) {
            manager.release();
        }
        server.stop();
    }

    protected CasManager prepared() {
        manager = new CasManager();
        manager.prepare();
        return manager;
    }

    /** A connection of use case 400, prepared on a channel and configured for Widevine. */
    protected CasConnection live(Events events) throws CasException {
        // Use case 400 with no explicit id gives a "live" id.
        CasConnection c = manager.createConnection("tis", 400, null);
        if (events != null) {
            // The listener is added before prepare and configure so the events those calls raise
            // are delivered through a main-looper handler.
            c.addListener(events, new Handler(Looper.getMainLooper()));
        }
        c.prepare(Uri.parse("dvb://1/2/3"));
        c.configure(WV);
        return c;
    }

    protected static void insert(Uri table, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    protected static String stored(String key) {
        // Reads with a new CasResolver on the application context, the same store that insert
        // writes to.
        return new CasResolver(RuntimeEnvironment.getApplication()).getSingleValue(key);
    }

    /**
     * Gives up with a failure after 10 seconds. Between polls it idles the main looper so posted
     * listener callbacks can run.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into an AssertionError so the test fails instead of
                // continuing.
                throw new AssertionError(e);
            }
        }
    }

    /** Records what a connection's listeners are given. */
    public static class Events implements CasConnection.CasEventListener {
        /**
         * Copy-on-write lists let the test read and iterate them while callbacks add entries.
         */
        public final List<CasEvent> events = new CopyOnWriteArrayList<>();
        public final List<CasSession> sessions = new CopyOnWriteArrayList<>();

        @Override
        public void onCasEvent(CasConnection connection, CasEvent casEvent) {
            events.add(casEvent);
        }

        @Override
        public void onCasSessionEvent(CasConnection connection, CasSession casSession, CasEvent casEvent) {
            // Session events go into both lists, so events keeps the order of every event
            // received.
            sessions.add(casSession);
            events.add(casEvent);
        }

        public int exceptionError() {
            // Waits for at least one event, then casts the last one. If the last event is not an
            // ExceptionEvent, the cast throws ClassCastException.
            waitFor(() -> !events.isEmpty());
            return ((CasEvent.ExceptionEvent) events.get(events.size() - 1)).getError();
        }
    }
}
