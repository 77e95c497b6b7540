/*
 * Holds the constants of the Widevine CAS package: exception messages, default provisioning and
 * license endpoints, system property names, numeric event ids exchanged with the CAS plugin, a
 * project-only event id, and status codes with a method that turns them into text. Each class here
 * has a private constructor that throws, so its members are reached only statically. Event ids are
 * grouped by purpose: 1000s for individualization, 2000s for licensing, 3000 and 4000s for session
 * and identification data, 5000 for errors, 6000s for parental control, fingerprinting and service
 * blocking, and 10000s for echo tests.
 */
package com.zenvarel.jcas.vendor.widevine;

/**
 * package constant value
 */
public class C {

    /**
     * Message for the IllegalStateException thrown by the private constructors of C, Event and
     * ProjectEvent.
     */
    public static final String UTILITY_CLASS = "Utility class";
    public static final String MEDIA_CAS_NOT_CREATED = "MediaCas not created";
    public static final String SESSION_NOT_CREATED = "session not created";

    /**
     * Default endpoints for device provisioning and license requests.
     */
    public static final String DEFAULT_PROVISIONING_URL =
            "https://www.googleapis.com/certificateprovisioning/v1/devicecertificates";
    public static final String TEST_PROVISION_KEY = "create?key=YOUR_API_KEY";
    public static final String DEFAULT_LICENSE_URL = "https://proxy.uat.widevine.com/proxy";
    /**
     * Names of vendor system properties for the license server and proxy vendor settings.
     */
    public static final String WVCAS_PROP_LICENSE_SERVER = "vendor.media.wvcas.license_server";
    public static final String WVCAS_PROP_PROXY_VENDOR = "vendor.media.wvcas.proxy_vendor";


    /**
     * event id of the license server error from native CAS library
     */
    public static class Event {
        /**
         * native CAS request nomarl drm provision message
         */
        public static final int INDIVIDUALIZATION_REQUEST = 1000;
        /**
         * client response drm provision message, native CAS response to use
         */
        public static final int INDIVIDUALIZATION_RESPONSE = 1001;
        /**
         * drm provision completed, native CAS inform to client
         */
        public static final int INDIVIDUALIZATION_COMPLETE = 1002;
        /**
         * native CAS request normal license message
         */
        public static final int LICENSE_REQUEST = 2000;
        /**
         * client response normal license message, native CAS response to use
         */
        public static final int LICENSE_RESPONSE = 2001;
        /**
         * Renewal ids continue from the 2000 and 2001 request and response pair; no constant here
         * uses 2002.
         */
        public static final int LICENSE_RENEWAL_REQUEST = 2003;
        public static final int LICENSE_RENEWAL_RESPONSE = 2004;
        /**
         * native CAS request license url when license load with fingerprint
         */
        public static final int LICENSE_RENEWAL_URL = 2005;
        /**
         * license ready when license_type is license without fingerprinting
         */
        public static final int LICENSE_CAS_READY = 2006;
        /**
         * license ready when license_type is license with fingerprinting
         */
        public static final int LICENSE_CAS_RENEWAL_READY = 2007;
        /**
         * Ids 2008 and 2010 sit in the command block further down, so ids that arrive from the
         * plugin interleave with ids sent to it.
         */
        public static final int LICENSE_REMOVED = 2009;
        public static final int LICENSE_ID_ASSIGNED = 2011;
        public static final int LICENSE_NEW_EXPIRY_TIME = 2012;
        /**
         * inner used, other license server errorcode is negative value.
         */
        public static final int LICENSE_EXPIRED = -4002;
        /**
         * Numbering picks up from 2012 after the negative LICENSE_EXPIRED, which stands outside
         * the positive id space.
         */
        public static final int MULTI_CONTENT_LICENSE_INFO = 2013;
        public static final int GROUP_LICENSE_INFO = 2014;
        /**
         * send by widevine server before license expire
         */
        public static final int LICENSE_ENTITLEMENT_PERIOD_UPDATE_REQUEST = 2015;
        /**
         * client response entitlement period update response
         */
        public static final int LICENSE_ENTITLEMENT_PERIOD_UPDATE_RESPONSE = 2016;
        /**
         * wvCAS plugin inform client entitlement period mAssetList updated
         */
        public static final int LICENSE_ENTITLEMENT_PERIOD_UPDATED = 2017;

        /**
         * By name, 4000 and 4002 pair with the 4001 and 4003 query ids below.
         */
        public static final int CAS_SESSION_ID = 3000;
        public static final int UNIQUE_ID = 4000;
        public static final int WV_CAS_PLUGIN_VERSION = 4002;
        public static final int CAS_ERROR = 5000;

        /**
         * Each SESSION_ variant, 6101 and 6201, is one above its general counterpart.
         */
        public static final int ACCESS_DENIED_BY_PARENTAL_CONTROL = 6002;
        public static final int AGE_RESTRICTION_UPDATED = 6003;
        public static final int FINGERPRINTING_INFO = 6100;
        public static final int SESSION_FINGERPRINTING_INFO = 6101;
        public static final int SERVICE_BLOCKING_INFO = 6200;
        public static final int SESSION_SERVICE_BLOCKING_INFO = 6201;

        /**
         * These ids, with SET_PARENTAL_CONTROL_AGE, TEST_FOR_ECHO and
         * ProjectEvent.ADDITIONAL_USERDATA, are the ones WidevineCasProjectListener maps from app
         * message keys and sends on as commands.
         */
        public static final int LICENSE_REMOVAL = 2008;
        public static final int ASSIGN_LICENSE_ID = 2010;
        public static final int QUERY_UNIQUE_ID = 4001;
        public static final int QUERY_WV_CAS_PLUGIN_VERSION = 4003;

        /**
         * Sent with a one-byte payload: the project listener parses the age string into a single
         * byte.
         */
        public static final int SET_PARENTAL_CONTROL_AGE = 6000;

        /**
         * The project listener sends TEST_FOR_ECHO as a session command when it has a value; no
         * app key maps to ECHO.
         */
        public static final int TEST_FOR_ECHO = 10000;
        public static final int ECHO = 10001;

        private Event() {
            throw new IllegalStateException(UTILITY_CLASS);
        }
    }

    /**
     * Ids kept apart from Event; 90000 lies far above the highest Event id, 10001.
     */
    public static class ProjectEvent {
        /**
         * event id of additional userdata for any provision and license request
         * json string format:
         * {"additional_userdata":[{"key":"userdata1","value":"data1"},{"key":"userdata2","value":"data2"}]}
         */
        public static final int ADDITIONAL_USERDATA = 90000;

        private ProjectEvent() {
            throw new IllegalStateException(UTILITY_CLASS);
        }
    }

    /**
     * status codes and their descriptions
     */
    public static class Status {
        /**
         * Zero means unknown error and one means success, so an uninitialized int status reads as
         * an error, not as success.
         */
        public static final int UNKNOWN_ERROR = 0;
        public static final int NO_ERROR = 1;
        public static final int CRYPTO_INTERFACE_ERROR = 2;
        public static final int CRYPTO_SESSION_ERROR = 3;
        public static final int CAS_LICENSE_ERROR = 4;
        public static final int INDIVIDUALIZATION_ERROR = 5;
        public static final int INVALID_PARAMETER = 6;
        public static final int DECRYPTION_ERROR = 7;
        public static final int KEY_NOT_FOUND = 8;
        public static final int SESSION_NOT_FOUND = 9;
        public static final int UNKNOWN_LICENSE_TYPE = 10;
        public static final int LICENSE_FILE_PARSE_ERROR = 11;
        public static final int INVALID_LICENSE_FILE = 12;
        public static final int INVALID_PES_DATA = 13;
        public static final int DEFERRED_ECM_PROCESSING = 14;
        public static final int ACCESS_DENIED_BY_PARENTAL_CONTROL = 15;
        public static final int UNKNOWN_EVENT = 16;
        public static final int OEM_CRYPTO_VERSION_MISMATCH = 17;
        /**
         * Stands apart from the 0 to 17 sequence.
         */
        public static final int CAS_RESOURCE_LOST = 99;

        private Status() {
            throw new IllegalStateException("Utility class");
        }

        /**
         * Gives lower-case text for each listed code; any other value, such as 18 or -1, returns
         * "unhandled error value: 18", so the number still shows in logs.
         */
        public static String toString(int status) {
            switch (status) {
                case UNKNOWN_ERROR:
                    return "unknown error";
                case NO_ERROR:
                    return "no error";
                case CRYPTO_INTERFACE_ERROR:
                    return "crypto interface error";
                case CRYPTO_SESSION_ERROR:
                    return "crypto session error";
                case CAS_LICENSE_ERROR:
                    return "license error";
                case INDIVIDUALIZATION_ERROR:
                    return "individualization error";
                case INVALID_PARAMETER:
                    return "invalid parameter";
                case DECRYPTION_ERROR:
                    return "decryption error";
                case KEY_NOT_FOUND:
                    return "key not found";
                case SESSION_NOT_FOUND:
                    return "session not found";
                case UNKNOWN_LICENSE_TYPE:
                    return "unknown license type";
                case LICENSE_FILE_PARSE_ERROR:
                    return "license file parse error";
                case INVALID_LICENSE_FILE:
                    return "invalid license file";
                case INVALID_PES_DATA:
                    return "invalid pes data";
                case DEFERRED_ECM_PROCESSING:
                    return "deferred ecm processing";
                case ACCESS_DENIED_BY_PARENTAL_CONTROL:
                    return "access denied by parental control";
                case UNKNOWN_EVENT:
                    return "unknown event";
                case OEM_CRYPTO_VERSION_MISMATCH:
                    return "oem crypto version mismatch";
                case CAS_RESOURCE_LOST:
                    return "resource lost";
                default:
                    return "unhandled error value: " + status;
            }
        }
    }

    private C() {
        throw new IllegalStateException(UTILITY_CLASS);
    }
}
