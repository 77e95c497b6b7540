package com.zenvarel.jcas.dtvprovider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contract between the tv provider and applications. Contains
 * definitions for the supported URIs and columns.
 */
public final class DtvContract {

    /**
     * Tag used for the warnings that getValueFromJson logs.
     */
    private static final String TAG = "DtvContract";

    /** The authority for the DTV provider */
    public static final String AUTHORITY = "com.zenvarel.jcas.dtvprovider";

    /**
     * Gets the content Uri of the provider
     * @param path the path
     * @return the URI
     */
    public static Uri getContentUri(String path) {
          return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + path);
    }

    /**
     * Gets the content type of the provider
     * @param path the path
     * @return the content type
     */
    public static String getContentType(String path) {
        // MIME type for a multi-row result. For example, "players" gives
        // vnd.android.cursor.dir/com.zenvarel.jcas.dtvprovider.players.
        return "vnd.android.cursor.dir/" + AUTHORITY + "." + path;
    }

    /**
     * Gets the content type of the provider for a specific entry
     * @param path the path
     * @return the content type
     */
    public static String getContentItemType(String path) {
        // MIME type for a single-row result, which differs from getContentType only in the "item"
        // prefix. For example, "players" gives
        // vnd.android.cursor.item/com.zenvarel.jcas.dtvprovider.players.
        return "vnd.android.cursor.item/" + AUTHORITY + "." + path;
    }

    /**
     * Streamers (Frontends) table of the provider
     */
    public static final class Streamers implements BaseColumns {
        /** The path to reach the table */
        public static final String PATH = "streamers";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private Streamers() {
        }

        /** The URI to reach the table */
        public static final Uri CONTENT_URI = getContentUri(PATH);

        /** The content type */
        public static final String CONTENT_TYPE = getContentType(PATH);

        /** The content item type for a specific row */
        public static final String CONTENT_ITEM_TYPE = getContentItemType(PATH);

        /** The column within the provider for the Streamer(Frontend) id */
        public static final String COLUMN_STREAMER_ID = "id";

        /** The column within the provider for the name */
        public static final String COLUMN_NAME = "name";

        /** The column within the provider for the supported delivery system */
        public static final String COLUMN_SUPPORTED_TYPES = "supported_types";

        /** The column within the provider for the current delivery system */
        public static final String COLUMN_TYPE = "type";

        /** The column within the provider for the state */
        public static final String COLUMN_STATE = "state";

        /** The column within the provider for the signal */
        public static final String COLUMN_SIGNAL = "signal";

        /** The column within the provider for the current parameters */
        public static final String COLUMN_PARAMETERS = "parameters";

        /** The column within the provider for the current statistics */
        public static final String COLUMN_STATS = "stats";

        /** The column within the provider for a streamer.
          * Applications can observe changes of this column to detect when the
          * streamer starts/stops streaming/stopping
          */
        public static final String COLUMN_URI = "uri";

        /** The expected value of {@link #COLUMN_TYPE} for IP Frontend */
        public static final String FRONTEND_TYPE_IP = "IP";

        /** The expected value of {@link #COLUMN_TYPE} for DVBC Frontend */
        public static final String FRONTEND_TYPE_CABLE = "CABLE";

        /** The expected value of {@link #COLUMN_TYPE} for DVBT Frontend */
        public static final String FRONTEND_TYPE_TERRESTRIAL = "TERRESTRIAL";

        /** The expected value of {@link #COLUMN_TYPE} for DVBT2 Frontend */
        public static final String FRONTEND_TYPE_TERRESTRIAL_2 = "TERRESTRIAL_2";

        /** The expected value of {@link #COLUMN_TYPE} for ISDBT Frontend */
        public static final String FRONTEND_TYPE_ISDBT = "ISDBT";

        /** The expected value of {@link #COLUMN_TYPE} for satellite Frontend */
        public static final String FRONTEND_TYPE_SATELLITE = "SATELLITE";

        /** The expected value of {@link #COLUMN_TYPE} when no delivery system is available */
        public static final String FRONTEND_TYPE_UNKNOWN = "UNKNOWN";

        /** The expected value of {@link #COLUMN_STATE} indicating the frontend is available */
        public static final String FRONTEND_STATE_IDLE = "IDLE";

        /** The expected value of {@link #COLUMN_STATE} indicating the frontend is filtering but not streaming */
        public static final String FRONTEND_STATE_FILTERING = "FILTERING";

        /** The expected value of {@link #COLUMN_STATE} indicating the frontend is streaming */
        public static final String FRONTEND_STATE_STREAMING = "STREAMING";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_BIT_ERROR_RATE = "ber";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_SIGNAL_STRENGTH = "rssi";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_SIGNAL_NOISE_RATIO = "snr";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_NB_RECEIVED_PACKETS = "received-packets";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_NB_LOST_PACKETS = "lost-packets";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_NB_REQUESTED_PACKETS = "requested-packets";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_NB_RECOVERED_PACKETS = "recovered-packets";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_NB_REORDERED_PACKETS = "reordered-packets";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_NETWORK_JITTER = "network-jitter";

        /** The expected key of {@link #COLUMN_STATS} */
        public static final String STAT_RTP_PACKETS = "rtp-packets";

        /** The expected key of {@link #COLUMN_PARAMETERS} */
        public static final String PARAMETER_FREQUENCY = "frequency";

        /** The expected key of {@link #COLUMN_PARAMETERS} */
        public static final String PARAMETER_BANDWIDTH = "bandwidth";

        /** The expected key of {@link #COLUMN_PARAMETERS} */
        public static final String PARAMETER_MODULATION = "modulation";

        /** The expected key of {@link #COLUMN_PARAMETERS} */
        public static final String PARAMETER_SYMBOL_RATE = "symbol-rate";

        /** The expected key of {@link #COLUMN_PARAMETERS} */
        public static final String PARAMETER_IP_ADDRESS = "ip-address";

        /** The expected key of {@link #COLUMN_PARAMETERS} */
        public static final String PARAMETER_IP_PORT = "ip-port";

        /**
         * The result is unboxed to a primitive, so the key must be present and the JSON must
         * parse. A null from getValueFromJson (null input, missing key or parse error) throws
         * NullPointerException here rather than returning 0.
         */
        public static double getStatDouble(String stats, String statName) {
            return getValueFromJson(stats, statName, Double.class);
        }

        /**
         * Same precondition as getStatDouble: a missing key, null stats or unparsable JSON makes
         * the unboxing throw NullPointerException.
         */
        public static int getStatInt(String stats, String statName) {
            return getValueFromJson(stats, statName, Integer.class);
        }

        /**
         * Returns null on null input, a missing key or a parse error, so callers must null-check.
         */
        public static String getStatString(String stats, String statName) {
            return getValueFromJson(stats, statName, String.class);
        }

        /**
         * This is the only getter that absorbs failures. The catch covers the NullPointerException
         * from unboxing a null result as well as a value that JSONObject refuses to read as a
         * boolean, so a missing or broken stat reads as false.
         */
        public static boolean getStatBoolean(String stats, String statName) {
            try {
                return getValueFromJson(stats, statName, Boolean.class);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Unboxed like getStatInt, so a missing key or bad JSON throws NullPointerException
         * instead of returning a default.
         */
        public static int getParamInt(String params, String paramName) {
            return getValueFromJson(params, paramName, Integer.class);
        }

        /**
         * Returns null on null input, a missing key or a parse error; only the parse error is
         * logged.
         */
        public static String getParamString(String params, String paramName) {
            return getValueFromJson(params, paramName, String.class);
        }

        /**
          * Helper function used to extract a property from a JSON string
          * @param jsonString the raw json string
          * @param fieldName the name of the field to extract
          * @param clazz the class of the extracted value
          */
        static <T> T getValueFromJson(String jsonString, String fieldName, Class clazz) {
            // A null string yields null without logging, the same as a missing field, so callers
            // cannot tell the two apart.
            if (jsonString == null) {
                return null;
            }
            try {
                // The whole string is reparsed on every call, so reading several stats from one
                // row parses it once per field.
                JSONObject jsonObject = new JSONObject(jsonString);
                // Checking has() first means a missing field returns null quietly instead of
                // throwing JSONException and writing a warning to the log.
                if (!jsonObject.has(fieldName)) {
                    return null;
                }
                // The class is compared by identity, so only these four exact wrapper classes are
                // handled. Any other class, even a subclass or a primitive class such as
                // int.class, falls through to the final return null.
                if (clazz == String.class) {
                    return (T) jsonObject.getString(fieldName);
                } else if (clazz == Boolean.class) {
                    return (T) (Boolean) jsonObject.getBoolean(fieldName);
                } else if (clazz == Integer.class) {
                    // JSONObject.getInt coerces where it can, so a field stored as 12.7 or as the
                    // string "12" still comes back as an Integer rather than failing.
                    return (T) (Integer) jsonObject.getInt(fieldName);
                } else if (clazz == Double.class) {
                    return (T) (Double) jsonObject.getDouble(fieldName);
                }
            } catch (JSONException e) {
                // The full raw JSON string goes into the warning, so large stats strings end up in
                // the log verbatim.
                Log.w(TAG, String.format("can't parse %s error:%s", jsonString, e.getMessage()));
            }
            return null;
        }
    }

    /**
     * Players table of the provider
     */
    public static final class Players implements BaseColumns {
        /** The path to reach the table */
        public static final String PATH = "players";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private Players() {
        }

        /** The version of the database schema */
        public static final int VERSION = 2;

        /** The URI to reach the table */
        public static final Uri CONTENT_URI = getContentUri(PATH);

        /** The content type */
        public static final String CONTENT_TYPE = getContentType(PATH);

        /** The content item type for a specific row */
        public static final String CONTENT_ITEM_TYPE = getContentItemType(PATH);

        /** The column within the provider for the name */
        public static final String COLUMN_NAME = "name";

        /** The column within the provider for the currently tuned URI */
        public static final String COLUMN_TUNED_URI = "tuned_uri";

        /** The column within the provider for the channel zapping time */
        public static final String COLUMN_ZAPPING_TIME_MS = "zapping_time_ms";
    }

    /**
     * TvProbes table of the provider
     */
    public static final class TvProbes implements BaseColumns {
        /** The path to reach the table */
        public static final String PATH = "tvprobes";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private TvProbes() {
        }

        /** The version of the database schema */
        public static final int VERSION = 3;

        /** The URI to reach the table */
        public static final Uri CONTENT_URI = getContentUri(PATH);

        /** The content type */
        public static final String CONTENT_TYPE = getContentType(PATH);

        /** The content item type for a specific row */
        public static final String CONTENT_ITEM_TYPE = getContentItemType(PATH);

        /** The column within the provider for the name */
        public static final String COLUMN_PROBE_NAME = "probe_name";

        /** The column within the provider for the reference channel URI */
        public static final String COLUMN_REF_CHANNEL_URI = "ref_channel_uri";

        /** The column within the provider for the reference channel state (AVAILABLE, ASSESSMENT SUSPENDED, BAD URI, UNAVAILABLE) */
        public static final String COLUMN_REF_CHANNEL_STATE = "ref_channel_state";

        /** The column within the provider for the reference channel stats (freq, ber, etc) */
        public static final String COLUMN_REF_CHANNEL_STATS = "ref_channel_stats";

        /** The column within the provider for the flag indicating whether the probe is being preempted (true/false) */
        public static final String COLUMN_PREEMPTION_FLAG = "preemption_flag";

        /** The column within the provider for internal info */
        public static final String COLUMN_INTERNAL_INFO = "internal_info";

        /** A value of {@link #COLUMN_REF_CHANNEL_STATE} indicating that the channel is available */
        public static final String CHANNEL_AVAILABLE = "AVAILABLE";

        /** A value of {@link #COLUMN_REF_CHANNEL_STATE} indicating that the channel is being tuned in background */
        public static final String CHANNEL_UNAVAILABLE = "UNAVAILABLE";

        /** A value of {@link #COLUMN_REF_CHANNEL_STATE} indicating that the channel is being zapped by the end used via the main player */
        public static final String ASSESSMENT_SUSPENDED = "ASSESSMENT SUSPENDED";

        /** A value of {@link #COLUMN_REF_CHANNEL_STATE} indicating that the channel doesn't match the tuner capabilities (DVBC example with a DVBT tuner) */
        public static final String BAD_REF_CHANNEL_URI = "BAD URI";
    }

    /**
     * TvSettings table of the provider
     */
    public static final class TvSettings implements BaseColumns {
        /** The path to reach the table */
        public static final String PATH = "tvsettings";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private TvSettings() {
        }

        /** The version of the database schema */
        public static final int VERSION = 1;

        /** The URI to reach the table */
        public static final Uri CONTENT_URI = getContentUri(PATH);

        /** The content type */
        public static final String CONTENT_TYPE = getContentType(PATH);

        /** The content item type for a specific row */
        public static final String CONTENT_ITEM_TYPE = getContentItemType(PATH);

        /** The column name within the provider for the key (primary) */
        public static final String COLUMN_ID = "_id";

        /** The column within the provider for the value */
        public static final String COLUMN_VALUE = "value";

        /** The key of an entry holding the Audio language: ISO 639-2 formatted string */
        public static final String KEY_AUDIO_LANG = "media.audio.preferredlanguages";

        /** The key of an entry holding the Audio type:
          * 0: Undefined
          * 1: Digital Audio (AC3)
          * ...
          * 0x14: Not supported (enum defined in DTV framework)
          */
        public static final String KEY_AUDIO_TYPE = "media.audio.preferredtype";

        /**
          * The key of an entry holding the Subtitle language:
          * semi-colon separated ISO-639-2 formatted string
          * Example: preference for French (fre) followed by English (eng)
          * "fre;eng"
          */
        public static final String KEY_SUBTITLE_LANG = "media.subtitles.preferredlanguages";

        /** The key of an entry holding the Subtitle type:
          * 0: Undefined
          * 1: Normal
          * ...
          * 8: Normal - HoH (hard of hearing)
          */
        public static final String KEY_SUBTITLE_TYPE = "media.subtitles.preferredtype";

        /** The key of an entry holding whether subtitles should be shown
          * 0: Subtitles OFF
          * 1: Subtitles ON
          */
        public static final String KEY_SUBTITLE_ENABLED = "media.subtitles.enabled";

        /** The key of an entry holding the list of preferred supplementary audio types:
          * comma separated list among:
          * - null: END
            - "AD": Audio Description
            - "SC": Spoken Subtitles
            - "AR": All receivers
           Warning: Categorization 'AR' value is mandatory and must be always appended
           Example: "AD,AR"
          */
        public static final String KEY_SUPPLEMENTARY_AUDIO_TYPES = "media.audio.supplementary.preferredtypes";

        /** The key of an entry holding an integer value indicating whether audio description should replace default audio
         * 0: replacement
         * 1: mix
         */
        public static final String KEY_SUPPLEMENTARY_AUDIO_PLACEMENT = "media.audio.supplementary.placement";

        /** The key of an entry holding the Supplementary Audio Mix Level value:
          * integer from 0% (0.0) to 100% (1.0)
          */
        public static final String KEY_SUPPLEMENTARY_AUDIO_MIX_LEVEL = "media.audio.supplementary.mixlevel";

        /** The key of an entry holding the list of available LNB **/
        public static final String KEY_LNB_SATELLITES = "lnb.satellites";

        /** The key of an entry holding the satellite list. This key is used with the 'COLUMN_VALUE' of the TvSettings database table **/
        public static final String KEY_SATELLITES = "satellites";

        /** The key of an entry holding the satellite name **/
        public static final String KEY_SAT_NAME = "sat-name";

        /** The key of an entry holding the SATCRS **/
        public static final String KEY_LNB_SATCRS = "lnb.satcrs";

        /** The key of an entry holding the LNA enablement **/
        public static final String KEY_LNA = "lna.enabled";

        /** The key of an entry used to enable/disable Service list update **/
        public static final String KEY_SERVICE_LIST_UPDATE_ENABLED = "servicelistupdate.enabled";

        /** The key of an entry used to set video aspect ratio **/
        public static final String KEY_ASPECT_RATIO = "media.video.aspectratio";
    }

    /**
     * SyncTvSettings table of the provider
     */
    public static final class SyncTvSettings implements BaseColumns {
        /** The path to reach the table */
        public static final String PATH = "synctvsettings";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private SyncTvSettings() {
        }

        /** The version of the database schema */
        public static final int VERSION = 1;

        /** The URI to reach the table */
        public static final Uri CONTENT_URI = getContentUri(PATH);

        /** The content type */
        public static final String CONTENT_TYPE = getContentType(PATH);

        /** The content item type for a specific row */
        public static final String CONTENT_ITEM_TYPE = getContentItemType(PATH);

        /** The column name within the provider for the key (primary) */
        public static final String COLUMN_ID = "_id";

        /** The column within the provider for the value */
        public static final String COLUMN_VALUE = "value";

        /** The column within the provider for the state */
        public static final String COLUMN_STATE = "state";

        /** The value of {@link #COLUMN_STATE} for completed state */
        public static final String COLUMN_STATE_COMPLETED = "COMPLETED";

        /** The value of {@link #COLUMN_STATE} for progress state */
        public static final String COLUMN_STATE_IN_PROGRESS = "IN PROGRESS";

        /** The default value of {@link #COLUMN_STATE} */
        public static final String COLUMN_STATE_UNKNOWN = "UNKNOWN";

        /** The key of an entry used to scan channels **/
        public static final String KEY_CHANNELS_RELOAD = "config.channels.reload";

        /** The key of an entry used to retrieve/store selection country **/
        public static final String KEY_SELECTION_COUNTRY = "config.selection.country";

        /** The key of an entry used to store data to back up storage **/
        public static final String KEY_STORE_DATA = "config.data.backup.store";

        /** The key of an entry used to restore data from backup storage **/
        public static final String KEY_RESTORE_DATA = "config.data.backup.restore";
    }

    /**
     * CasTableSettings table of the provider
     */
    public static final class CasTableSettings implements BaseColumns {
        /** The version of the database schema */
        public static final int VERSION = 1;

        /** single table dealing with no part key(eg: 00 01)*/
        public static final String SINGLE_PATH = "single_castable";

        /** multi table dealing with part key(eg:0x12)*/
        public static final String MULTI_PATH = "multi_castable";

        /** message table*/
        public static final String MESSAGE_PATH = "message_castable";

        /**
         * Holds constants only, so it is never instantiated. Unlike the other tables, this class
         * exposes three paths, and each one gets its own URI and MIME types.
         */
        private CasTableSettings() {
        }

        /** The URI to reach the table */
        public static final Uri SINGLE_CONTENT_URI = getContentUri(SINGLE_PATH);
        /**
         * URI of the multi table, derived from MULTI_PATH in the same way as SINGLE_CONTENT_URI.
         */
        public static final Uri MULTI_CONTENT_URI = getContentUri(MULTI_PATH);
        /**
         * URI of the message table, derived from MESSAGE_PATH.
         */
        public static final Uri MESSAGE_CONTENT_URI = getContentUri(MESSAGE_PATH);

        /** The content type */
        public static final String SINGLE_CONTENT_TYPE = getContentType(SINGLE_PATH);
        /**
         * Directory MIME type of the multi table.
         */
        public static final String MULTI_CONTENT_TYPE = getContentType(MULTI_PATH);
        /**
         * Directory MIME type of the message table.
         */
        public static final String MESSAGE_CONTENT_TYPE = getContentType(MESSAGE_PATH);

        /** The content item type for a specific row */
        public static final String SINGLE_CONTENT_ITEM_TYPE = getContentItemType(SINGLE_PATH);
        /**
         * Item MIME type of the multi table.
         */
        public static final String MULTI_CONTENT_ITEM_TYPE = getContentItemType(MULTI_PATH);
        /**
         * Item MIME type of the message table.
         */
        public static final String MESSAGE_CONTENT_ITEM_TYPE = getContentItemType(MESSAGE_PATH);

        /** The column name within the provider for the id */
        public static final String COLUMN_ID = "id";

        /** The column name within the provider for the key */
        public static final String COLUMN_KEY = "key";

        /** The column within the provider for the value */
        public static final String COLUMN_VALUE = "value";

        /** The column within the provider for the time */
        public static final String COLUMN_TIME = "time";
    }

    /**
     * Pages table of the provider
     */
    public static final class Pages implements BaseColumns {
        /** The path to reach the table */
        public static final String PATH = "pages";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private Pages() {
        }

        /** The version of the database schema */
        public static final int VERSION = 1;

        /** The URI to reach the table */
        public static final Uri CONTENT_URI = getContentUri(PATH);

        /** The content type */
        public static final String CONTENT_TYPE = getContentType(PATH);

        /** The content item type for a specific row */
        public static final String CONTENT_ITEM_TYPE = getContentItemType(PATH);

        /** The column name within the provider for combined key of magazine and page number (primary) */
        public static final String COLUMN_PAGE_SUBPAGE = "page_subpage";

        /** The column within the provider for page number */
        public static final String COLUMN_PAGE = "page";

        /** The column within the provider for the data */
        public static final String COLUMN_DATA = "data";
    }

    /**
     * Service information table of the provider
     */
    public static final class ServiceInfoTableSettings implements BaseColumns {

        /** The version of the database schema */
        public static final int VERSION = 1;

        /** The path to reach the table */
        public static final String PATH = "service_info";

        /**
         * Holds constants only, so it is never instantiated.
         */
        private ServiceInfoTableSettings() {
        }

        /** The URI to reach the table */
        public static final Uri CONTENT_URI = getContentUri(PATH);

        /** The content type */
        public static final String CONTENT_TYPE = getContentType(PATH);

        /** The content item type for a specific row */
        public static final String CONTENT_ITEM_TYPE = getContentItemType(PATH);

        /** The column name within the provider for the id */
        public static final String COLUMN_ID = "id";

        /** The column name within the provider for the key */
        public static final String COLUMN_KEY = "key";

        /** The column within the provider for the value */
        public static final String COLUMN_VALUE = "value";

        /** The column within the provider for the time */
        public static final String COLUMN_TIME = "time";
    }
}
