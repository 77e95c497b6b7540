package com.zenvarel.jcas.vendor.widevine;

/**
 * Holds shared constants for the Widevine CAS vendor code and cannot be instantiated; the private
 * constructor throws if reflection tries.
 */
public class C {
  public static final String DEFAULT_PROVISIONING_URL =
      "https://www.googleapis.com/certificateprovisioning/v1/devicecertificates";
  /**
   * The query suffix still carries a placeholder key, so a request built from it with the
   * provisioning URL needs a real key put in first.
   */
  public static final String TEST_PROVISION_KEY =
      "create?key=YOUR_API_KEY";
  public static final String DEFAULT_LICENSE_URL = "https://proxy.uat.widevine.com/proxy";
  /**
   * Names of system properties that can override the license server and pick a proxy vendor.
   */
  public static final String WVCAS_PROP_LICENSE_SERVER = "vendor.media.wvcas.license_server";
  public static final String WVCAS_PROP_PROXY_VENDOR = "vendor.media.wvcas.proxy_vendor";
  public static final String UTILITY_CLASS = "Utility class";
  public static final String MEDIA_CAS_NOT_CREATED = "MediaCas not created";
  public static final String SESSION_NOT_CREATED = "session not created";

  private C() {
    throw new IllegalStateException(UTILITY_CLASS);
  }

  /**
   * Status codes as plain ints. The values are matched by number, so renumbering one changes what
   * an existing code means.
   */
  public static class Status {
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
     * Stands apart from the 0 to 17 run; toString maps it explicitly.
     */
    public static final int CAS_RESOURCE_LOST = 99;

    private Status() {
      throw new IllegalStateException(UTILITY_CLASS);
    }

    /**
     * Turns a status code into a readable message. Any value without a case, such as 18 or a
     * negative number, gives "unhandled error value: " followed by the number, so adding a
     * constant without a case here still yields text.
     */
    public static String toString(int err) {
      switch (err) {
        case UNKNOWN_ERROR:
          return "unknown error";
        case NO_ERROR:
          return  "no error";
        case CRYPTO_INTERFACE_ERROR:
          return "crypto interface error";
        case CRYPTO_SESSION_ERROR:
          return  "crypto session error";
        case CAS_LICENSE_ERROR:
          return "license error";
        case INDIVIDUALIZATION_ERROR:
          return "individualization error";
        case INVALID_PARAMETER:
          return  "invalid parameter";
        case DECRYPTION_ERROR:
          return  "decryption error";
        case KEY_NOT_FOUND:
          return "key not found";
        case SESSION_NOT_FOUND:
          return "session not found";
        case UNKNOWN_LICENSE_TYPE:
          return  "unknown license type";
        case LICENSE_FILE_PARSE_ERROR:
          return  "license file parse error";
        case INVALID_LICENSE_FILE:
          return "invalid license file";
        case INVALID_PES_DATA:
          return "invalid pes data";
        case DEFERRED_ECM_PROCESSING:
          return  "deferred ecm processing";
        case ACCESS_DENIED_BY_PARENTAL_CONTROL:
          return "access denied by parental control";
        case UNKNOWN_EVENT:
          return "unknown event";
        case OEM_CRYPTO_VERSION_MISMATCH:
          return "oem crypto version mismatch";
        case CAS_RESOURCE_LOST:
          return "resource lost";
        default: {
          StringBuilder sb = new StringBuilder();
          sb.append("unhandled error value: ").append(err);
          return sb.toString();
        }
      }
    }
  }

  /**
   * Event codes grouped by thousands: 1000s for individualization, 2000s for license, 3000 for
   * session, 4000s for queries, 5000 for errors, 6000s for parental control, fingerprinting and
   * service blocking, and 10000s for echo testing.
   */
  public static class Event {
    public static final int INDIVIDUALIZATION_REQUEST = 1000;
    public static final int INDIVIDUALIZATION_RESPONSE = 1001;
    public static final int INDIVIDUALIZATION_COMPLETE = 1002;
    public static final int LICENSE_REQUEST = 2000;
    public static final int LICENSE_RESPONSE = 2001;
    public static final int LICENSE_RENEWAL_REQUEST = 2003;
    public static final int LICENSE_RENEWAL_RESPONSE = 2004;
    public static final int LICENSE_RENEWAL_URL = 2005;
    public static final int LICENSE_CAS_READY = 2006;
    public static final int LICENSE_CAS_RENEWAL_READY = 2007;
    public static final int LICENSE_REMOVED = 2009;
    public static final int LICENSE_ID_ASSIGNED = 2011;
    public static final int LICENSE_NEW_EXPIRY_TIME = 2012;
    /**
     * This value is negative and lies outside the 2000s license block, unlike the other license
     * events.
     */
    public static final int LICENSE_EXPIRED = -4002;

    public static final int MULTI_CONTENT_LICENSE_INFO = 2013;
    public static final int GROUP_LICENSE_INFO = 2014;

    public static final int LICENSE_ENTITLEMENT_PERIOD_UPDATE_REQUEST = 2015;
    public static final int LICENSE_ENTITLEMENT_PERIOD_UPDATE_RESPONSE = 2016;
    public static final int LICENSE_ENTITLEMENT_PERIOD_UPDATED = 2017;

    public static final int CAS_SESSION_ID = 3000;

    public static final int UNIQUE_ID = 4000;
    public static final int WV_CAS_PLUGIN_VERSION = 4002;

    public static final int CAS_ERROR = 5000;

    public static final int ACCESS_DENIED_BY_PARENTAL_CONTROL = 6002;
    public static final int AGE_RESTRICTION_UPDATED = 6003;

    public static final int FINGERPRINTING_INFO = 6100;
    public static final int SESSION_FINGERPRINTING_INFO = 6101;
    public static final int SERVICE_BLOCKING_INFO = 6200;
    public static final int SESSION_SERVICE_BLOCKING_INFO = 6201;

    /**
     * These are the codes sent toward the plugin. WidevineCasProjectListener maps app keys to them
     * in getStringToEvent.
     */
    public static final int LICENSE_REMOVAL = 2008;
    public static final int ASSIGN_LICENSE_ID = 2010;
    public static final int QUERY_UNIQUE_ID = 4001;
    public static final int QUERY_WV_CAS_PLUGIN_VERSION = 4003;
    public static final int SET_PARENTAL_CONTROL_AGE = 6000;

    public static final int TEST_FOR_ECHO = 10000;
    public static final int ECHO = 10001;

    private Event() {
      throw new IllegalStateException(UTILITY_CLASS);
    }
  }

  /**
   * Project-specific event codes kept well above the Event range so they cannot collide with it.
   */
  public static class ProjectEvent {
    public static final int ADDITIONAL_USERDATA = 90000;

    private ProjectEvent() {
      throw new IllegalStateException(UTILITY_CLASS);
    }
  }
}
