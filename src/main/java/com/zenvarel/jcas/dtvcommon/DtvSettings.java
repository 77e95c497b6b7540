/*
 * Stores string settings in a private SharedPreferences file named by PREF_KEY and passes changes
 * on to listeners. The constructor registers the instance as a preference listener, and release
 * undoes that registration, after which no changes are relayed. onSharedPreferenceChanged hands
 * the new value to every added listener, but only for keys first registered with addFilter.
 */
package com.zenvarel.jcas.dtvcommon;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DtvSettings implements SharedPreferences.OnSharedPreferenceChangeListener{

    public final static String PREF_KEY = "DtvSettings";
    SharedPreferences mSharedPreference;
    List<OnDtvSettingsChangeListener> mListeners;
    /**
     * Keys whose changes are relayed; changes to any other key are ignored.
     */
    Set<String> mFilteringKeys;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Key {
        public final static String TUNER_COUNT = "tuner_count";
        public final static String NITS_VERSIONS = "nits_versions";
        public final static String SDTS_VERSIONS = "sdts_versions";
        public final static String BATS_VERSIONS = "bats_versions";
        public final static String BOUQUET_ID = "BouquetId";
        public final static String BOUQUET_NAME = "BouquetName";
    }

    public DtvSettings(Context context) {
        mFilteringKeys = new HashSet<>();

        mListeners = new ArrayList<>();

        mSharedPreference = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        mSharedPreference.registerOnSharedPreferenceChangeListener(this);
    }

    public void release() {
        mSharedPreference.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void addListener(OnDtvSettingsChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnDtvSettingsChangeListener listener) {
        mListeners.remove(listener);
    }

    public void addFilter(String key) {
        mFilteringKeys.add(key);
    }

    public void removeFilter(String key) {
        mFilteringKeys.remove(key);
    }

    public void put(String key, String value) {
        // apply returns before the write reaches disk; listeners for a filtered key are still
        // notified of the change.
        mSharedPreference.edit().putString(key, value).apply();
    }

    public String get(String key, String defaultValue) {
        return mSharedPreference.getString(key, defaultValue);
    }

    public void clear() {
        mSharedPreference.edit().clear().apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (mFilteringKeys.contains(key)) {
            // The value is read back as a string with a null default, so a key that was removed is
            // reported with a null value.
            String newValue = sharedPreferences.getString(key, null);
            // Listeners are called in the order they were added, and one added twice is called
            // twice because mListeners is a list.
            for (OnDtvSettingsChangeListener l : mListeners) {
                l.onChanged(key, newValue);
            }
        }
    }

    public interface OnDtvSettingsChangeListener {
        void onChanged(String key, String value);
    }
}
