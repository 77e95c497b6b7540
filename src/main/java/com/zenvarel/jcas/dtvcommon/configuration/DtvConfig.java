/*
 * Loads the Configuration once, from a JSON file on the vendor partition, and exposes it through
 * the static get(). The holder class defers loading until the first get() call. If reading or
 * parsing fails, or the file yields no object, the built-in defaults are used instead, and the
 * result is logged.
 */
package com.zenvarel.jcas.dtvcommon.configuration;

import android.util.Log;

import com.zenvarel.jcas.dtvcommon.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;

public class DtvConfig {
    private static final boolean USE_CONFIG_FILE = true;

    private static final String TAG = "JCasConfig";
    private static final String CONFIG_PATH = "/vendor/etc/jcas_configs.json";

    private final Configuration mConfiguration;

    private static final class InstanceHolder {
        private static final DtvConfig INSTANCE = new DtvConfig();
    }

    public static Configuration get() {
        return InstanceHolder.INSTANCE.mConfiguration;
    }

    private DtvConfig() {
        Configuration configuration = null;
        if (USE_CONFIG_FILE) {
            try (FileReader fileReader = new FileReader(CONFIG_PATH)) {
                // Parsing goes through GsonHelper.ValidatorDeserializer rather than a plain Gson.
                final Gson gson = GsonHelper.ValidatorDeserializer.getGson(Configuration.class, new GsonBuilder().setPrettyPrinting(),
                        new GsonHelper.ValidatorDeserializer());
                configuration = gson.fromJson(fileReader, Configuration.class);
            } catch (Exception e) {
                // Any failure here, such as a missing file or bad JSON, is logged at info level
                // only; the fallback below then supplies defaults.
                Log.i(TAG, "Failed to load config file, " + e);
            }
        }

        // Gson's fromJson returns null for an empty file, so this check covers that case as well
        // as the caught exceptions.
        if (configuration == null) {
            configuration = new Configuration();
        }
        mConfiguration = configuration;

        Log.i(TAG, "configuration: \n" + mConfiguration);
    }
}
