/*
 * Tests the SystemProperties singleton, which works over android.os.SystemProperties. A value set
 * through it is seen by the Android class, and an unset key gives "" or the supplied default.
 * getInt and getBoolean return the default when the key is unset or its value does not parse.
 */
package com.zenvarel.jcas.dtvcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPropertiesTest {
    @Test
    public void getSetOverAndroidSystemProperties() {
        SystemProperties p = SystemProperties.getInstance();
        p.set("persist.jcas.test.name", "abc");
        assertEquals("abc", p.get("persist.jcas.test.name"));
        assertEquals("abc", android.os.SystemProperties.get("persist.jcas.test.name"));
        assertEquals("", p.get("persist.jcas.test.unset"));
        assertEquals("d", p.get("persist.jcas.test.unset", "d"));

        p.set("persist.jcas.test.count", "42");
        assertEquals(42, p.getInt("persist.jcas.test.count", 7));
        assertEquals(7, p.getInt("persist.jcas.test.unset", 7));
        // "abc" is not a number, so getInt returns 7 instead of throwing.
        assertEquals(7, p.getInt("persist.jcas.test.name", 7));

        // only "true" and "false" parse; anything else gives the default
        p.set("persist.jcas.test.flag", "true");
        assertTrue(p.getBoolean("persist.jcas.test.flag", false));
        p.set("persist.jcas.test.flag", "false");
        assertFalse(p.getBoolean("persist.jcas.test.flag", true));
        // "1" is not read as true, so the default false comes back.
        p.set("persist.jcas.test.flag", "1");
        assertFalse(p.getBoolean("persist.jcas.test.flag", false));
        assertFalse(p.getBoolean("persist.jcas.test.unset", false));
    }
}
