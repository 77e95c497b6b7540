package com.zenvarel.jcas.dtvcommon.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class DtvLogTest {
    /** A manager that reads the DtvLog and DtvLogRuntime tags as they stand now. */
    private static DtvLogManager newManager() throws Exception {
        Constructor<DtvLogManager> c = DtvLogManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static int logged(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void dtvLogFollowsTagLevels() {
        ShadowLog.setLoggable("Job11Verbose", Log.VERBOSE);
        ShadowLog.setLoggable("Job11Debug", Log.DEBUG);
        DtvLog.v("Job11Verbose", "v %d", 1);
        DtvLog.d("Job11Verbose", "plain %");
        DtvLog.v("Job11Debug", "v");
        DtvLog.d("Job11Debug", "d");
        DtvLog.d("Job11Info", "d");
        DtvLog.i("Job11Info", "i");
        DtvLog.e("Job11Info", "e");

        assertEquals(2, logged("Job11Verbose"));
        assertTrue(ShadowLog.getLogsForTag("Job11Verbose").get(0).msg.endsWith(": v 1"));
        assertTrue(ShadowLog.getLogsForTag("Job11Verbose").get(1).msg.endsWith(": plain %"));
        assertEquals(1, logged("Job11Debug"));
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("Job11Debug").get(0).type);
        assertEquals(2, logged("Job11Info"));
        assertTrue(DtvLog.isLoggable("Job11Debug", Log.DEBUG));
        assertFalse(DtvLog.isLoggable("Job11Info", Log.DEBUG));
    }

    @Test
    public void managerLevels() throws Exception {
        ShadowLog.setLoggable("Job11Tag", Log.DEBUG);
        DtvLogManager cached = newManager();
        assertEquals(Log.DEBUG, cached.getTagLogLevel("Job11Tag"));
        assertEquals(Log.INFO, cached.getTagLogLevel(""));
        assertEquals(Log.INFO, cached.getModuleLogLevel(new String[0]));
        ShadowLog.setLoggable("Job11Tag", Log.VERBOSE);
        assertEquals(Log.DEBUG, cached.getTagLogLevel("Job11Tag")); // read once

        ShadowLog.setLoggable("DtvLogRuntime", Log.DEBUG);
        DtvLogManager runtime = newManager();
        assertEquals(Log.VERBOSE, runtime.getTagLogLevel("Job11Tag"));
        ShadowLog.setLoggable("Job11Tag", Log.INFO);
        assertEquals(Log.INFO, runtime.getTagLogLevel("Job11Tag")); // read each time

        // the global DtvLog level makes every tag at least that verbose
        ShadowLog.setLoggable("DtvLog", Log.DEBUG);
        DtvLogManager global = newManager();
        assertEquals(Log.DEBUG, global.getTagLogLevel("Job11Other"));
        assertTrue(global.isLoggable("Job11Other", Log.DEBUG));
        assertFalse(global.isLoggable("Job11Other", Log.VERBOSE));
    }

    @Test
    public void moduleLevels() throws Exception {
        // a module path takes the most verbose level of DtvLog.<m1>, DtvLog.<m1>.<m2>, ...
        ShadowLog.setLoggable("DtvLog.job11", Log.DEBUG);
        ShadowLog.setLoggable("DtvLog.job11.ecm", Log.VERBOSE);
        DtvLogManager manager = newManager();
        assertEquals(Log.DEBUG, manager.getModuleLogLevel(new String[] {"job11"}));
        assertEquals(Log.VERBOSE, manager.getModuleLogLevel(new String[] {"job11", "ecm"}));
        assertEquals(Log.DEBUG, manager.getModuleLogLevel(new String[] {"job11", "emm"}));
        assertEquals(Log.INFO, manager.getModuleLogLevel(new String[] {"job11x"}));
        assertTrue(manager.isLoggable(new String[] {"job11", "ecm"}, Log.VERBOSE));
        assertFalse(manager.isLoggable(new String[] {"job11x"}, Log.DEBUG));

        // DtvLogger: debug and verbose pass when either the module path or the tag allows them
        ShadowLog.setLoggable("DtvLog.job11logger", Log.DEBUG);
        DtvLogger byModule = new DtvLogger("Job11ByModule", "job11logger");
        ShadowLog.setLoggable("Job11ByTag", Log.VERBOSE);
        DtvLogger byTag = new DtvLogger("Job11ByTag", "job11none");
        DtvLogger quiet = new DtvLogger("Job11Quiet");
        for (DtvLogger logger : new DtvLogger[] {byModule, byTag, quiet}) {
            logger.setHeader("[");
            logger.setFooter("]");
            logger.v("v");
            logger.d("d %d", 2);
            logger.i("i");
        }
        quiet.i("plain %");
        assertEquals(2, logged("Job11ByModule"));
        assertTrue(ShadowLog.getLogsForTag("Job11ByModule").get(0).msg.endsWith(" : [d 2]"));
        assertTrue(ShadowLog.getLogsForTag("Job11ByModule").get(0).msg.startsWith("job11logger"));
        assertEquals(3, logged("Job11ByTag"));
        assertEquals(2, logged("Job11Quiet"));
        assertTrue(ShadowLog.getLogsForTag("Job11Quiet").get(1).msg.endsWith(" : [plain %]"));

        // runtime mode works a module path's level out on every call
        ShadowLog.setLoggable("DtvLogRuntime", Log.DEBUG);
        DtvLogManager runtime = newManager();
        assertEquals(Log.VERBOSE, runtime.getModuleLogLevel(new String[] {"job11", "ecm"}));
        ShadowLog.setLoggable("DtvLog.job11.ecm", Log.INFO);
        assertEquals(Log.DEBUG, runtime.getModuleLogLevel(new String[] {"job11", "ecm"}));
    }
}
