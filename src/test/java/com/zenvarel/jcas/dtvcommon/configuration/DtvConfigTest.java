/*
 * Tests Configuration as DtvConfig provides it. Without a vendor file, DtvConfig.get() returns the
 * declared defaults. toJsonString writes the fields in a fixed order and leaves out the constant
 * fields, and the same validating Gson parser reads that text back. A value that fails validation
 * or parsing leaves its field at the default and does not fail the whole parse.
 */
package com.zenvarel.jcas.dtvcommon.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvarel.jcas.dtvcommon.GsonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DtvConfigTest {
    /** The parser DtvConfig reads the vendor file with. */
    private static Configuration parse(String json) {
        // A new builder and deserializer are made for every parse, so nothing is shared between
        // calls.
        Gson gson = GsonHelper.ValidatorDeserializer.getGson(Configuration.class, new GsonBuilder(),
                new GsonHelper.ValidatorDeserializer());
        return gson.fromJson(json, Configuration.class);
    }

    @Test
    public void getGivesDefaultsWithoutVendorFile() {
        // Every field keeps its default here. useCasWrapperCache defaults to true, and the other
        // booleans default to false.
        Configuration c = DtvConfig.get();
        assertEquals(Configuration.JCAS_VERSION_1, c.jcasVersion);
        assertEquals(Configuration.SOC_DEFAULT, c.soc);
        assertEquals(Configuration.TUNER_COUNT_AUTO, c.tuner.count);
        assertFalse(c.tuner.filteringOnStandby);
        assertFalse(c.cas.casWrapperToHandleEcmFilters);
        assertTrue(c.cas.useCasWrapperCache);
        assertEquals(Configuration.URL_DEFAULT, c.cas.provisionUrl);
        assertEquals(Configuration.PROVISION_KEY_DEFAULT, c.cas.provisionKey);
        assertEquals(Configuration.URL_DEFAULT, c.cas.licenseUrl);
    }

    @Test
    public void toJsonStringWritesInOrderAndReadsBack() {
        // Every value differs from its default (version 2, Amlogic SoC, two tuners, inverted
        // booleans, own URLs and key). Each read-back check therefore proves that the field was
        // really read.
        Configuration written = new Configuration(Configuration.JCAS_VERSION_2, Configuration.SOC_AMLOGIC,
                new Configuration.Tuner(2, true),
                new Configuration.Cas(true, false, "http://127.0.0.1:1/p", "key", "http://127.0.0.1:1/l"));
        // Gson's JsonObject keeps insertion order, so keySet gives the written order of the keys.
        JsonObject json = JsonParser.parseString(written.toJsonString()).getAsJsonObject();
        // ordered by @JsonOutputFormat; the @JsonOutputIgnore constants stay out
        assertEquals(Arrays.asList("jcasVersion", "soc", "tuner", "cas"), new ArrayList<>(json.keySet()));
        assertEquals(Arrays.asList("count", "filteringOnStandby"),
                new ArrayList<>(json.getAsJsonObject("tuner").keySet()));
        assertEquals(Arrays.asList("casWrapperToHandleEcmFilters", "useCasWrapperCache", "provisionUrl",
                "provisionKey", "licenseUrl"), new ArrayList<>(json.getAsJsonObject("cas").keySet()));
        assertEquals("key", json.getAsJsonObject("cas").get("provisionKey").getAsString());

        Configuration read = parse(written.toJsonString());
        assertEquals(Configuration.JCAS_VERSION_2, read.jcasVersion);
        assertEquals(Configuration.SOC_AMLOGIC, read.soc);
        assertEquals(2, read.tuner.count);
        assertTrue(read.tuner.filteringOnStandby);
        assertTrue(read.cas.casWrapperToHandleEcmFilters);
        assertFalse(read.cas.useCasWrapperCache);
        assertEquals("http://127.0.0.1:1/p", read.cas.provisionUrl);
        assertEquals("key", read.cas.provisionKey);
        assertEquals("http://127.0.0.1:1/l", read.cas.licenseUrl);
    }

    @Test
    public void parserKeepsDefaultsForRejectedOrBadValues() {
        // This input combines a version outside the allowed set, a count given as a string, a
        // valid boolean and a cas object with only licenseUrl. The valid values are kept, and the
        // others fall back to their defaults.
        Configuration c = parse("{\"jcasVersion\":3,\"soc\":\"amlogic\","
                + "\"tuner\":{\"count\":\"many\",\"filteringOnStandby\":true},\"cas\":{\"licenseUrl\":\"u\"}}");
        assertEquals(Configuration.JCAS_VERSION_1, c.jcasVersion); // not in @IntDefines
        assertEquals(Configuration.SOC_AMLOGIC, c.soc);
        assertEquals(Configuration.TUNER_COUNT_AUTO, c.tuner.count); // unparsable, skipped
        assertTrue(c.tuner.filteringOnStandby);
        assertEquals("u", c.cas.licenseUrl);
        assertEquals(Configuration.URL_DEFAULT, c.cas.provisionUrl); // absent

        // Version 2 is accepted, but "other" is not an allowed SoC, so soc keeps its default.
        c = parse("{\"jcasVersion\":2,\"soc\":\"other\"}");
        assertEquals(Configuration.JCAS_VERSION_2, c.jcasVersion);
        assertEquals(Configuration.SOC_DEFAULT, c.soc); // not in @StringDefines
    }
}
