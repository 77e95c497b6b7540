/*
 * Tests DtvSettings on the application context. Values stored with put are read back with get, a
 * missing key returns the caller's default, and a listener hears only keys in the filter set. The
 * main looper is idled before each check so posted callbacks have run. Removing the filter or the
 * listener stops delivery, clear drops the stored values, and release ends the instance.
 */
package com.zenvarel.jcas.dtvcommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DtvSettingsTest {
    @Test
    public void putGetAndFilteredListeners() {
        DtvSettings settings = new DtvSettings(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        DtvSettings.OnDtvSettingsChangeListener listener = (key, value) -> heard.add(key + "=" + value);
        settings.addListener(listener);
        settings.addFilter(DtvSettings.Key.TUNER_COUNT);

        settings.put(DtvSettings.Key.TUNER_COUNT, "2");
        // BOUQUET_ID is stored but not heard, because only TUNER_COUNT is in the filter.
        settings.put(DtvSettings.Key.BOUQUET_ID, "7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", settings.get(DtvSettings.Key.TUNER_COUNT, null));
        assertEquals("7", settings.get(DtvSettings.Key.BOUQUET_ID, null));
        assertEquals("d", settings.get(DtvSettings.Key.NITS_VERSIONS, "d"));
        // The listener receives the key as "tuner_count" together with its value.
        assertEquals(Arrays.asList("tuner_count=2"), heard);

        // The write of 3 happens while the key is unfiltered, and the write of 4 after the
        // listener is removed. Neither is heard, so heard still holds one entry.
        settings.removeFilter(DtvSettings.Key.TUNER_COUNT);
        settings.put(DtvSettings.Key.TUNER_COUNT, "3");
        settings.addFilter(DtvSettings.Key.TUNER_COUNT);
        settings.removeListener(listener);
        settings.put(DtvSettings.Key.TUNER_COUNT, "4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());

        settings.clear();
        assertEquals("d", settings.get(DtvSettings.Key.TUNER_COUNT, "d"));
        settings.release();
    }
}
