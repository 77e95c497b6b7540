/*
 * Holds the platform configuration as an immutable tree: a top-level Configuration with a JCAS
 * version and SoC name, plus nested Tuner and Cas settings. Each level has a no-argument
 * constructor that fills in the defaults, and another constructor that takes explicit values. Only
 * instance fields carry GsonHelper.JsonOutputFormat order numbers; the constants are marked
 * JsonOutputIgnore. toJsonString renders the object through a Gson built from
 * GsonHelper.OrderedSerializer, and toString gives a multi-line text form for logs.
 */
package com.zenvarel.jcas.dtvcommon.configuration;

import com.zenvarel.jcas.dtvcommon.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Configuration {
    @GsonHelper.JsonOutputIgnore
    private static final String TAG = "Configuration";

    @GsonHelper.JsonOutputIgnore
    public static final int JCAS_VERSION_1 = 1;
    @GsonHelper.JsonOutputIgnore
    public static final int JCAS_VERSION_2 = 2;

    @GsonHelper.JsonOutputIgnore
    public static final String SOC_DEFAULT = "default";
    @GsonHelper.JsonOutputIgnore
    public static final String SOC_AMLOGIC = "amlogic";

    @GsonHelper.JsonOutputIgnore
    public static final int TUNER_COUNT_AUTO = 0;

    @GsonHelper.JsonOutputIgnore
    public static final String URL_DEFAULT = "default";

    @GsonHelper.JsonOutputIgnore
    public static final String PROVISION_KEY_DEFAULT = "default";

    /**
     * The IntDefines annotation lists JCAS_VERSION_1 and JCAS_VERSION_2 as the values for this
     * field; the no-argument constructor picks JCAS_VERSION_1.
     */
    @GsonHelper.JsonOutputFormat(order = 1)
    @GsonHelper.IntDefines({JCAS_VERSION_1, JCAS_VERSION_2})
    public final int jcasVersion;

    @GsonHelper.JsonOutputFormat(order = 2)
    @GsonHelper.StringDefines({SOC_DEFAULT, SOC_AMLOGIC})
    public final String soc;

    @GsonHelper.JsonOutputFormat(order = 3)
    public final Tuner tuner;

    @GsonHelper.JsonOutputFormat(order = 4)
    public final Cas cas;

    private final Gson mOutputGson;

    /**
     * Defaults are version 1, SoC "default", and the defaults of Tuner and Cas, so a Configuration
     * built this way never has null nested objects.
     */
    public Configuration() {
        this(JCAS_VERSION_1, SOC_DEFAULT,
                new Tuner(),
                new Cas());
    }


    public Configuration(int jcasVersion, String soc, Tuner tuner, Cas cas) {
        this.jcasVersion = jcasVersion;
        this.soc = soc;
        this.tuner = tuner;
        this.cas = cas;

        // The output Gson is built once per instance with pretty printing and reused by every
        // toJsonString call.
        mOutputGson = GsonHelper.OrderedSerializer.getGson(Configuration.class, new GsonBuilder().setPrettyPrinting(),
                new GsonHelper.OrderedSerializer());
    }

    @Override
    public String toString() {
        // Nested objects are printed through their own toString, so the Cas part shows the
        // provision key masked.
        return "{ jcasVersion=" + jcasVersion + '\n'
                + ", soc='" + soc + '\'' + '\n'
                + ", tuner=" + tuner + '\n'
                + ", cas=" + cas + '\n'
                + '}';
    }

    public static class Tuner {
        @GsonHelper.JsonOutputFormat(order = 1)
        public final int count;
        @GsonHelper.JsonOutputFormat(order = 2)
        public final boolean filteringOnStandby;

        public Tuner() {
            // A count of TUNER_COUNT_AUTO (0) is the default; filtering on standby is off.
            this(TUNER_COUNT_AUTO, false);
        }

        public Tuner(int count, boolean filteringOnStandby) {
            this.count = count;
            this.filteringOnStandby = filteringOnStandby;
        }

        @Override
        public String toString() {
            return "Tuner{" +
                    "count=" + count +
                    ", filteringOnStandby='" + filteringOnStandby + '\'' +
                    '}';
        }
    }

    public static class Cas {
        @GsonHelper.JsonOutputFormat(order = 1)
        public final boolean casWrapperToHandleEcmFilters;
        @GsonHelper.JsonOutputFormat(order = 2)
        public final boolean useCasWrapperCache;

        @GsonHelper.JsonOutputFormat(order = 3)
        public final String provisionUrl;
        @GsonHelper.JsonOutputFormat(order = 4)
        public final String provisionKey;
        @GsonHelper.JsonOutputFormat(order = 5)
        public final String licenseUrl;


        public Cas() {
            // The default has ECM filter handling by the CAS wrapper off and the wrapper cache on;
            // both URLs and the provision key use the "default" constants.
            this(false, true, URL_DEFAULT, PROVISION_KEY_DEFAULT, URL_DEFAULT);
        }

        public Cas(boolean casWrapperToHandleEcmFilters, boolean useCasWrapperCache, String provisionUrl, String provisionKey, String licenseUrl) {
            this.casWrapperToHandleEcmFilters = casWrapperToHandleEcmFilters;
            this.useCasWrapperCache = useCasWrapperCache;
            this.provisionUrl = provisionUrl;
            this.provisionKey = provisionKey;
            this.licenseUrl = licenseUrl;
        }

        @Override
        public String toString() {
            // the provision key is masked so it never ends up in logs
            return "Cas{" +
                    "casWrapperToHandleEcmFilters=" + casWrapperToHandleEcmFilters +
                    ", useCasWrapperCache=" + useCasWrapperCache +
                    ", provisionUrl=" + provisionUrl +
                    ", provisionKey=" + (provisionKey == null ? null : "******") +
                    ", licenseUrl=" + licenseUrl +
                    '}';
        }
    }

    /**
     * The JSON comes from the ordered serializer built in the constructor, not from a plain Gson.
     */
    public String toJsonString() {
        return mOutputGson.toJson(this);
    }
}
