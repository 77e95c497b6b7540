/*
 * Tests DtvLog, DtvLogManager and DtvLogger against tag levels set with ShadowLog.setLoggable. A
 * tag with no level behaves as INFO. The global "DtvLog" tag raises every tag to at least its own
 * level, and "DtvLog.<m1>.<m2>" tags set levels for module paths. A manager reads levels once and
 * keeps them, unless the "DtvLogRuntime" tag is loggable at DEBUG, in which case it reads them on
 * each call. newManager builds a fresh manager so each case sees the tags as they were set just
 * before.
 */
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
        // The constructor is private, so it is made accessible through reflection.
        Constructor<DtvLogManager> c = DtvLogManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static int logged(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void dtvLogFollowsTagLevels() {
        ShadowLog.setLoggable("TestVerbose", Log.VERBOSE);
        ShadowLog.setLoggable("TestDebug", Log.DEBUG);
        // "v %d" with argument 1 becomes "v 1". "plain %" has no arguments, and its lone percent
        // sign is logged as written without breaking the call.
        DtvLog.v("TestVerbose", "v %d", 1);
        DtvLog.d("TestVerbose", "plain %");
        DtvLog.v("TestDebug", "v");
        DtvLog.d("TestDebug", "d");
        DtvLog.d("TestInfo", "d");
        DtvLog.i("TestInfo", "i");
        DtvLog.e("TestInfo", "e");

        // TestVerbose keeps both lines and TestDebug drops v. TestInfo, which has no level, drops
        // d but keeps i and e.
        assertEquals(2, logged("TestVerbose"));
        // The formatted text follows a ": " separator at the end of the message.
        assertTrue(ShadowLog.getLogsForTag("TestVerbose").get(0).msg.endsWith(": v 1"));
        assertTrue(ShadowLog.getLogsForTag("TestVerbose").get(1).msg.endsWith(": plain %"));
        assertEquals(1, logged("TestDebug"));
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("TestDebug").get(0).type);
        assertEquals(2, logged("TestInfo"));
        assertTrue(DtvLog.isLoggable("TestDebug", Log.DEBUG));
        assertFalse(DtvLog.isLoggable("TestInfo", Log.DEBUG));
    }

    @Test
    public void managerLevels() throws Exception {
        ShadowLog.setLoggable("TestTag", Log.DEBUG);
        DtvLogManager cached = newManager();
        assertEquals(Log.DEBUG, cached.getTagLogLevel("TestTag"));
        // An empty tag and an empty module path both give INFO.
        assertEquals(Log.INFO, cached.getTagLogLevel(""));
        assertEquals(Log.INFO, cached.getModuleLogLevel(new String[0]));
        ShadowLog.setLoggable("TestTag", Log.VERBOSE);
        // The cached manager still reports DEBUG after the tag was changed to VERBOSE.
        assertEquals(Log.DEBUG, cached.getTagLogLevel("TestTag")); // read once

        ShadowLog.setLoggable("DtvLogRuntime", Log.DEBUG);
        DtvLogManager runtime = newManager();
        // Built after the change, this manager sees VERBOSE, and it also picks up the later change
        // to INFO.
        assertEquals(Log.VERBOSE, runtime.getTagLogLevel("TestTag"));
        ShadowLog.setLoggable("TestTag", Log.INFO);
        assertEquals(Log.INFO, runtime.getTagLogLevel("TestTag")); // read each time

        // the global DtvLog level makes every tag at least that verbose
        ShadowLog.setLoggable("DtvLog", Log.DEBUG);
        DtvLogManager global = newManager();
        // TestOther has no level of its own, so its DEBUG comes from the global tag. VERBOSE is
        // still refused.
        assertEquals(Log.DEBUG, global.getTagLogLevel("TestOther"));
        assertTrue(global.isLoggable("TestOther", Log.DEBUG));
        assertFalse(global.isLoggable("TestOther", Log.VERBOSE));
    }

    @Test
    public void moduleLevels() throws Exception {
        // a module path takes the most verbose level of DtvLog.<m1>, DtvLog.<m1>.<m2>, ...
        ShadowLog.setLoggable("DtvLog.test", Log.DEBUG);
        ShadowLog.setLoggable("DtvLog.test.ecm", Log.VERBOSE);
        DtvLogManager manager = newManager();
        // "test" gives DEBUG, and ["test","ecm"] gives VERBOSE from the more specific tag.
        // ["test","emm"] has no tag of its own and keeps DEBUG from "DtvLog.test". "testx" gives
        // INFO, so a path element does not match by prefix.
        assertEquals(Log.DEBUG, manager.getModuleLogLevel(new String[] {"test"}));
        assertEquals(Log.VERBOSE, manager.getModuleLogLevel(new String[] {"test", "ecm"}));
        assertEquals(Log.DEBUG, manager.getModuleLogLevel(new String[] {"test", "emm"}));
        assertEquals(Log.INFO, manager.getModuleLogLevel(new String[] {"testx"}));
        assertTrue(manager.isLoggable(new String[] {"test", "ecm"}, Log.VERBOSE));
        assertFalse(manager.isLoggable(new String[] {"testx"}, Log.DEBUG));

        // DtvLogger: debug and verbose pass when either the module path or the tag allows them
        ShadowLog.setLoggable("DtvLog.testlogger", Log.DEBUG);
        // byModule's tag has no level but its module is at DEBUG, so d and i are logged: two
        // lines. byTag's module has no level but its tag is at VERBOSE: three lines. quiet has
        // neither, so only i lines appear: one from the loop plus the extra call.
        DtvLogger byModule = new DtvLogger("TestByModule", "testlogger");
        ShadowLog.setLoggable("TestByTag", Log.VERBOSE);
        DtvLogger byTag = new DtvLogger("TestByTag", "testnone");
        DtvLogger quiet = new DtvLogger("TestQuiet");
        for (DtvLogger logger : new DtvLogger[] {byModule, byTag, quiet}) {
            logger.setHeader("[");
            logger.setFooter("]");
            logger.v("v");
            logger.d("d %d", 2);
            logger.i("i");
        }
        quiet.i("plain %");
        assertEquals(2, logged("TestByModule"));
        // The header and footer wrap the formatted text, and the message starts with the module
        // name ahead of the " : " separator.
        assertTrue(ShadowLog.getLogsForTag("TestByModule").get(0).msg.endsWith(" : [d 2]"));
        assertTrue(ShadowLog.getLogsForTag("TestByModule").get(0).msg.startsWith("testlogger"));
        assertEquals(3, logged("TestByTag"));
        assertEquals(2, logged("TestQuiet"));
        // The extra quiet call is wrapped the same way, and its "%" is left unformatted.
        assertTrue(ShadowLog.getLogsForTag("TestQuiet").get(1).msg.endsWith(" : [plain %]"));

        // runtime mode works a module path's level out on every call
        ShadowLog.setLoggable("DtvLogRuntime", Log.DEBUG);
        DtvLogManager runtime = newManager();
        assertEquals(Log.VERBOSE, runtime.getModuleLogLevel(new String[] {"test", "ecm"}));
        ShadowLog.setLoggable("DtvLog.test.ecm", Log.INFO);
        // With "DtvLog.test.ecm" lowered to INFO, the path still gives DEBUG from "DtvLog.test",
        // so the most verbose level along the path wins.
        assertEquals(Log.DEBUG, runtime.getModuleLogLevel(new String[] {"test", "ecm"}));
    }
}
