/*
 * Models the events this package raises as one base class plus nested subclasses, each fixing its
 * own type code through the private constructor and adding its own payload. A consumer reads
 * getEventType() and casts to the matching subclass to reach that payload. createException turns a
 * caught exception into an ExceptionEvent whose error code depends on the exception class. Two
 * static atomic counters, shared by all threads, number events as they are built: one numbers both
 * EMM and ECM filter events, the other numbers new PVR metadata events.
 */
package com.zenvarel.jcas;

import android.annotation.IntDef;
import android.media.MediaCasException;
import android.media.MediaCasStateException;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cas event list class.
 *
 */

public class CasEvent {
    /**
     * Retention SOURCE means the annotation is checked by lint where it is used and is gone at
     * runtime; it lists the codes accepted where an event type is declared.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CAS_EVENT_TYPE_RAW, CAS_EVENT_TYPE_EMM_FILTER, CAS_EVENT_TYPE_EMM_FILTER_STOP,
        CAS_EVENT_TYPE_PROVIDER, CAS_EVENT_TYPE_STATUS, CAS_EVENT_TYPE_CONTENT_RATING,
        CAS_EVENT_TYPE_BOUQUET_ID, CAS_EVENT_TYPE_ADD_DYNAMIC_SYSTEM_ID, CAS_EVENT_TYPE_REMOVE_DYNAMIC_SYSTEM_ID,
        CAS_EVENT_TYPE_RESET_ECM_FILTER, CAS_EVENT_TYPE_ECM_FILTER, CAS_EVENT_TYPE_ECM_FILTER_STOP,
        CAS_EVENT_TYPE_RESET, CAS_EVENT_TYPE_EXCEPTION})
    public @interface CasEventType {}

    /**
     * Source-only annotation listing the provider codes 0 to 14 that ProviderEvent's constructors
     * and getType are annotated with.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PROVIDER_EVENT_TYPE_SYSTEM_INFO, PROVIDER_EVENT_TYPE_ENTITLEMENT_INFO,
        PROVIDER_EVENT_TYPE_USAGE_RULES, PROVIDER_EVENT_TYPE_FINGERPRINT, PROVIDER_EVENT_TYPE_WATERMARKING,
        PROVIDER_EVENT_TYPE_IRD_COMMAND, PROVIDER_EVENT_TYPE_STATUS, PROVIDER_EVENT_TYPE_SESSION_STATUS,
        PROVIDER_EVENT_TYPE_PLUGIN_STATUS, PROVIDER_EVENT_TYPE_PROVISION_STATUS, PROVIDER_EVENT_TYPE_LICENSE_STATUS,
        PROVIDER_EVENT_TYPE_PLUGIN_VERSION, PROVIDER_EVENT_TYPE_CLEAR_SESSION, PROVIDER_EVENT_TYPE_CLEAR_CONNECTION,
        PROVIDER_EVENT_TYPE_EXTENSION_INFO})
    public @interface ProviderEventType {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATUS_VALID,STATUS_ERROR})
    public @interface CasStatus {}

    /**
     * Event type codes returned by getEventType; each subclass passes exactly one of them to the
     * base constructor, so the code tells which subclass to cast to.
     */
    public static final int CAS_EVENT_TYPE_RAW = 1;
    public static final int CAS_EVENT_TYPE_EMM_FILTER = 2;
    public static final int CAS_EVENT_TYPE_EMM_FILTER_STOP = 3;
    public static final int CAS_EVENT_TYPE_PROVIDER = 4;
    public static final int CAS_EVENT_TYPE_STATUS = 5;
    public static final int CAS_EVENT_TYPE_CONTENT_RATING = 6;
    public static final int CAS_EVENT_TYPE_BOUQUET_ID = 7;
    public static final int CAS_EVENT_TYPE_ADD_DYNAMIC_SYSTEM_ID = 8;
    public static final int CAS_EVENT_TYPE_REMOVE_DYNAMIC_SYSTEM_ID = 9;
    public static final int CAS_EVENT_TYPE_RESET_ECM_FILTER = 10;
    public static final int CAS_EVENT_TYPE_ECM_FILTER = 11;
    public static final int CAS_EVENT_TYPE_ECM_FILTER_STOP = 12;
    public static final int CAS_EVENT_TYPE_RESET = 13;
    public static final int CAS_EVENT_TYPE_PVR_METADATA = 20;
    public static final int CAS_EVENT_TYPE_PVR_METADATA_OVERWRITE = 21;
    public static final int CAS_EVENT_TYPE_PVR_INFORMATION = 22;
    public static final int CAS_EVENT_TYPE_PVR_EXPIRED_TIME = 23;
    public static final int CAS_EVENT_TYPE_EXCEPTION = 99;

    /**
     * Provider sub-type codes carried by ProviderEvent; eventToString turns each into a text
     * label.
     */
    public static final int PROVIDER_EVENT_TYPE_SYSTEM_INFO = 0;
    public static final int PROVIDER_EVENT_TYPE_ENTITLEMENT_INFO = 1;
    public static final int PROVIDER_EVENT_TYPE_USAGE_RULES = 2;
    public static final int PROVIDER_EVENT_TYPE_FINGERPRINT = 3;
    public static final int PROVIDER_EVENT_TYPE_WATERMARKING = 4;
    public static final int PROVIDER_EVENT_TYPE_IRD_COMMAND = 5;
    public static final int PROVIDER_EVENT_TYPE_STATUS = 6;
    public static final int PROVIDER_EVENT_TYPE_SESSION_STATUS = 7;
    public static final int PROVIDER_EVENT_TYPE_PLUGIN_STATUS = 8;
    public static final int PROVIDER_EVENT_TYPE_PROVISION_STATUS = 9;
    public static final int PROVIDER_EVENT_TYPE_LICENSE_STATUS = 10;
    public static final int PROVIDER_EVENT_TYPE_PLUGIN_VERSION = 11;
    public static final int PROVIDER_EVENT_TYPE_CLEAR_SESSION = 12;
    public static final int PROVIDER_EVENT_TYPE_CLEAR_CONNECTION = 13;
    public static final int PROVIDER_EVENT_TYPE_EXTENSION_INFO = 14;
    public static final int PROVIDER_EVENT_TYPE_TEST = 97;
    public static final int PROVIDER_EVENT_TYPE_SESSION_TEST = 98;
    public static final int PROVIDER_EVENT_TYPE_UNKNOWN = 99;    //unknown command

    public static final int CAS_ERROR_NO_CAS_SYSTEM_SUPPORTED = 256;
    public static final int COMMAND_PVR_PLAYBACK_METADATA = 273;
    public static final int COMMAND_REQUEST_ECM_RESET = 289;

    /**
     * Values for StatusEvent's status; only STATUS_ERROR makes StatusEvent keep the reason it is
     * given.
     */
    public static final int STATUS_VALID = 0;   //iptv cas is normal
    public static final int STATUS_ERROR = 1;   //iptv cas have error

    /**
     * Not final and protected, so it can be reassigned from subclasses or the package after
     * construction.
     */
    protected int channelId;
    /**
     * Set once by the base constructor from the subclass's fixed code.
     */
    private final @CasEventType int mCasEventType;
    /**
     * Stays null until setConnectionId is called; it is the only base field with a public setter.
     */
    private String mConnectionId;

    /**
     * Private, so only the classes nested in this file can extend CasEvent, which keeps the set of
     * type codes tied to known subclasses.
     */
    private CasEvent(int channelId, @CasEventType int casEventType) {
        this.channelId = channelId;
        mCasEventType = casEventType;
    }

    /**
     * The first matching instanceof wins, so order matters: MediaCasStateException extends
     * IllegalStateException, and testing IllegalStateException first would report it as code 3
     * instead of 2. A null e matches no branch and yields ERROR_UNKNOWN; ERROR_NOT_SUPPORTED is
     * never produced here.
     */
    public static CasEvent createException(int channelId, Exception e) {
        if (e instanceof MediaCasException) {
            return new ExceptionEvent(channelId, ExceptionEvent.ERROR_MEDIA_CAS_EXCEPTION);
        } else if (e instanceof MediaCasStateException) {
            return new ExceptionEvent(channelId, ExceptionEvent.ERROR_MEDIA_CAS_STATE_EXCEPTION);
        } else if(e instanceof IllegalStateException) {
            return new ExceptionEvent(channelId, ExceptionEvent.ERROR_ILLEGAL_STATE_EXCEPTION);
        } else if(e instanceof NullPointerException) {
            return new ExceptionEvent(channelId, ExceptionEvent.ERROR_NULL_POINT_EXCEPTION);
        } else {
            return new ExceptionEvent(channelId, ExceptionEvent.ERROR_UNKNOWN);
        }
    }

    public @CasEventType int getEventType() {
        return mCasEventType;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    /**
     * Can be called at any time after construction and overwrites any earlier value.
     */
    public void setConnectionId(String connectionId) {
        mConnectionId = connectionId;
    }

    /**
     * Raw event whose event, arg and data are package-private and not final, while the session id
     * is fixed at construction.
     */
    static public class RawEvent extends CasEvent {
        int mEvent;
        int mArg;
        byte[] mData;
        private final byte[] mSessionId;

        public RawEvent(int channelId, int event, int arg, byte[] data) {
            // Delegates with a null session id.
            this(channelId, event, arg, data, null);
        }

        public RawEvent(int channelId, int event, int arg, byte[] data, byte[] sessionId) {
            super(channelId, CAS_EVENT_TYPE_RAW);
            mEvent = event;
            mArg = arg;
            mData = data;
            mSessionId = sessionId;
            // Logs on every construction through Log.d, whatever CasConstants.DEBUG holds.
            Log.d(CasConstants.TAG, "RawEvent channelId:" + channelId + " event:" + event + " arg:" + arg);
            if (data != null) {
                // new String decodes with the platform default charset, so binary data may log as
                // replacement characters.
                Log.d(CasConstants.TAG, "RawEvent data:" + new String(data));
            }
        }

        public int getEvent() {
            return mEvent;
        }

        public int getArg() {
            return mArg;
        }

        /**
         * Returns the stored array itself, so a caller that changes it changes the event.
         */
        public byte[] getData() {
            return mData;
        }
        public byte[] getSessionId() {
            return mSessionId;
        }
    }

    /**
     * addAndGet(1) is atomic, so concurrent constructors get distinct ids; the first id handed out
     * is 1, and after Integer.MAX_VALUE the value wraps to negative.
     */
    private final static AtomicInteger mExternalFilterIdSequence = new AtomicInteger(0);
    private final static AtomicInteger mMetadataIdSequence = new AtomicInteger(0);

    /**
     * Both EmmFilterEvent and EcmFilterEvent draw from this one counter, so ids are unique across
     * the two kinds: building EMM, ECM, EMM in turn gives ids 1, 2, 3.
     */
    private static int getExternalFilterIdSequence() {
        return mExternalFilterIdSequence.addAndGet(1);
    }
    /**
     * Public, so code outside this class can also advance the metadata sequence and skip numbers
     * for later PvrMetaDataEvents.
     */
    public static int getMetadataIdSequence() {
        return mMetadataIdSequence.addAndGet(1);
    }

    public static class EmmFilterEvent extends CasEvent {
        /**
         * The field initializer runs on each construction right after the super call, so every new
         * instance consumes one number even if it is later discarded.
         */
        public final int id = getExternalFilterIdSequence();
        public final int pid;
        public final byte[] codes;
        public final byte[] masks;
        public final byte[] modes;
        public final int depth;
        /**
         * The three arrays are kept by reference, not copied.
         */
        public EmmFilterEvent(int channelId, int pid,
                              byte[] codes, byte[] masks, byte[] modes, int depth) {
            super(channelId, CAS_EVENT_TYPE_EMM_FILTER);
            this.pid = pid;
            this.codes = codes;
            this.masks = masks;
            this.modes = modes;
            this.depth = depth;
        }
        public int getId(){
            return id;
        }

        /**
         * Equality ignores id, channelId and connection id: two filters with the same pid, depth
         * and array contents are equal even with different ids. Arrays.equals compares contents
         * and treats two null arrays as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof EmmFilterEvent)) {
                return false;
            }
            EmmFilterEvent that = (EmmFilterEvent) o;
            return pid == that.pid
                    && depth == that.depth
                    && Arrays.equals(codes, that.codes)
                    && Arrays.equals(masks, that.masks)
                    && Arrays.equals(modes, that.modes);
        }
        /**
         * Uses the same fields as equals so equal filters hash alike: it starts from
         * Objects.hash(pid, depth), then folds in each array's content hash with a factor of 31.
         */
        @Override
        public int hashCode() {
            int result = Objects.hash(pid, depth);
            result = 31 * result + Arrays.hashCode(codes);
            result = 31 * result + Arrays.hashCode(masks);
            result = 31 * result + Arrays.hashCode(modes);
            return result;
        }

    }

    /**
     * id and pid start at -1, meaning not set, and are public and mutable, set through the setters
     * or directly.
     */
    public static class EmmFiltersStopEvent extends CasEvent {
        public int id = CasConstants.INVALID_VALUE;
        public int pid = CasConstants.INVALID_VALUE;
        public EmmFiltersStopEvent(int channelId) {
            super(channelId, CAS_EVENT_TYPE_EMM_FILTER_STOP);
        }

        public void setId(int id) {
            this.id = id;
        }
        public void setPid(int pid) {
            this.pid = pid;
        }
    }

    /**
     * Status event; getErrorReason is meaningful only when getStatus returns STATUS_ERROR.
     */
    public static class StatusEvent extends CasEvent {
        int mStatus;
        int mReason;
        public StatusEvent(int channelId, int status, int reason) {
            super(channelId, CAS_EVENT_TYPE_STATUS);
            mStatus = status;
            // The reason is stored only for STATUS_ERROR; otherwise mReason keeps its default 0,
            // so new StatusEvent(1, STATUS_VALID, 7).getErrorReason() returns 0.
            if (status == STATUS_ERROR) {
                Log.w(CasConstants.TAG, "Cas error reason: " + reason);
                mReason = reason;
            } else {
                Log.i(CasConstants.TAG, "valid status");
            }
        }

        public int getStatus() {
            return mStatus;
        }
        public int getErrorReason() {
            return mReason;
        }
    }

    public static class ProviderEvent extends CasEvent {
        private final int mType;
        private final String mInfo;
        private final byte[] mSessionId;
        private final String mKeyName;

        /**
         * Static label lookup, independent of any instance: 99 gives "unknown_type" while a code
         * not listed, such as 15, falls to "undefined".
         */
        public static String eventToString(int event) {
            switch (event) {
                case PROVIDER_EVENT_TYPE_SYSTEM_INFO:
                    return "system_info";
                case PROVIDER_EVENT_TYPE_ENTITLEMENT_INFO:
                    return "entitlement_info";
                case PROVIDER_EVENT_TYPE_USAGE_RULES:
                    return "usage_rules";
                case PROVIDER_EVENT_TYPE_FINGERPRINT:
                    return "finger_print";
                case PROVIDER_EVENT_TYPE_WATERMARKING:
                    return "water_marking";
                case PROVIDER_EVENT_TYPE_IRD_COMMAND:
                    return "ird_command";
                case PROVIDER_EVENT_TYPE_STATUS:
                    return "cas_status";
                case PROVIDER_EVENT_TYPE_SESSION_STATUS:
                    return "session_status";
                case PROVIDER_EVENT_TYPE_PLUGIN_STATUS:
                    return "plugin_status";
                case PROVIDER_EVENT_TYPE_PROVISION_STATUS:
                    return "provision_status";
                case PROVIDER_EVENT_TYPE_LICENSE_STATUS:
                    return "license_status";
                case PROVIDER_EVENT_TYPE_PLUGIN_VERSION:
                    return "plugin_version";
                case PROVIDER_EVENT_TYPE_CLEAR_SESSION:
                    return "clear_session";
                case PROVIDER_EVENT_TYPE_CLEAR_CONNECTION:
                    return "clear_connection";
                case PROVIDER_EVENT_TYPE_EXTENSION_INFO:
                    return "extension_";
                case PROVIDER_EVENT_TYPE_TEST:
                    return "test";
                case PROVIDER_EVENT_TYPE_SESSION_TEST:
                    return "session_test";
                case PROVIDER_EVENT_TYPE_UNKNOWN:
                    return "unknown_type";
                default:
                    return "undefined";
            }
        }

        public ProviderEvent(int channelId, @ProviderEventType int type, String keyName, String info) {
            // Delegates with a null session id.
            this(channelId, type, keyName, info, null);
        }

        public ProviderEvent(int channelId, @ProviderEventType int type, String keyName, String info, byte[] sessionId) {
            super(channelId, CAS_EVENT_TYPE_PROVIDER);
            mType = type;
            mInfo = info;
            mKeyName = keyName;
            mSessionId = sessionId;
        }

        public @ProviderEventType int getType() {
            return mType;
        }

        public String getInfo() {
            return mInfo;
        }

        public String getKeyName() {
            return mKeyName;
        }

        public byte[] getSessionId() {
            return mSessionId;
        }
    }

    /**
     * Carries one of the ERROR_ codes below, set either by createException or by a direct
     * constructor call.
     */
    public static class ExceptionEvent  extends CasEvent {
        public static final int ERROR_UNKNOWN = 0;
        public static final int ERROR_MEDIA_CAS_EXCEPTION = 1;
        public static final int ERROR_MEDIA_CAS_STATE_EXCEPTION = 2;
        public static final int ERROR_ILLEGAL_STATE_EXCEPTION = 3;
        /**
         * createException never yields this code; only a direct constructor call does.
         */
        public static final int ERROR_NOT_SUPPORTED = 4;         //not support cas api
        public static final int ERROR_NULL_POINT_EXCEPTION = 5;
        private final int mError;

        public ExceptionEvent(int channelId, int error) {
            super(channelId, CAS_EVENT_TYPE_EXCEPTION);
            mError = error;
        }

        public int getError() {
            return mError;
        }

        /**
         * Any value outside 0 to 5 falls through to "not defined to string".
         */
        public String getCasErrorToString() {
            switch (mError) {
                case ERROR_UNKNOWN:
                    return "unknown error";
                case ERROR_MEDIA_CAS_EXCEPTION:
                    return "media cas exception";
                case ERROR_MEDIA_CAS_STATE_EXCEPTION:
                    return "media cas state exception";
                case ERROR_ILLEGAL_STATE_EXCEPTION:
                    return "illegal state exception";
                case ERROR_NOT_SUPPORTED:
                    return "not supported";
                case ERROR_NULL_POINT_EXCEPTION:
                    return "null point exception";
                default:
                    return "not defined to string";
            }
        }
    }

    static public class ContentRatingEvent extends CasEvent {
        private final int mRatingAge;

        /**
         * The rating is stored as given, with no range check.
         */
        public ContentRatingEvent(int channelId, int ratingAge) {
            super(channelId, CAS_EVENT_TYPE_CONTENT_RATING);
            mRatingAge = ratingAge;
        }
        public int getCasContentRating() {
            return mRatingAge;
        }
    }

    static public class BouquetIdEvent extends CasEvent {
        private final int mBouquetId;
        public BouquetIdEvent(int channelId, int bouquetId) {
            super(channelId, CAS_EVENT_TYPE_BOUQUET_ID);
            mBouquetId = bouquetId;
        }

        public int getBouquetId() {
            return mBouquetId;
        }
    }

    public static class AddDynamicSystemIdEvent extends CasEvent{
        private final List<Integer> systemIdList;
        /**
         * The list is kept and returned by reference, so later changes by the caller show through
         * the getter.
         */
        public AddDynamicSystemIdEvent(int channelId, List<Integer> systemIdList) {
            super(channelId, CAS_EVENT_TYPE_ADD_DYNAMIC_SYSTEM_ID);
            this.systemIdList = systemIdList;
        }

        public List<Integer> getSystemIdList() {
            return systemIdList;
        }
    }

    public static class RemoveDynamicSystemIdEvent extends CasEvent{
        private final List<Integer> systemIdList;
        /**
         * Like AddDynamicSystemIdEvent, the list is kept and returned by reference.
         */
        public RemoveDynamicSystemIdEvent(int channelId, List<Integer> systemIdList) {
            super(channelId, CAS_EVENT_TYPE_REMOVE_DYNAMIC_SYSTEM_ID);
            this.systemIdList = systemIdList;
        }

        public List<Integer> getSystemIdList() {
            return systemIdList;
        }
    }

    /**
     * Carries no payload beyond channel and type.
     */
    static public class ResetEcmFilterEvent extends CasEvent {
        public ResetEcmFilterEvent(int channelId) {
            super(channelId, CAS_EVENT_TYPE_RESET_ECM_FILTER);
        }
    }

    public static class PvrMetaDataEvent extends CasEvent {
        private final int mMetaId;
        private final byte[] mMetaData;

        /**
         * Each construction takes a new id from the metadata sequence, so two events with
         * identical data still get different ids.
         */
        public PvrMetaDataEvent(int channelId, byte[] metaData) {
            super(channelId, CAS_EVENT_TYPE_PVR_METADATA);
            mMetaId = getMetadataIdSequence();
            // Logs the new id at warning level on every construction.
            Log.w(CasConstants.TAG, "PvrMetaDataEvent metadata Id: " + mMetaId);
            mMetaData = metaData;
        }

        public int getMetaId() {
            return mMetaId;
        }

        public byte[] getMetadata() {
            return mMetaData;
        }
    }
    public static class PvrMetaDataOverwriteEvent extends CasEvent {
        private final int mMetaId;
        private final byte[] mMetaData;

        /**
         * The id is supplied by the caller rather than drawn from the sequence, so it can name the
         * id of an earlier PvrMetaDataEvent.
         */
        public PvrMetaDataOverwriteEvent(int channelId, int metaId, byte[] metaData) {
            super(channelId, CAS_EVENT_TYPE_PVR_METADATA_OVERWRITE);
            mMetaId = metaId;
            mMetaData = metaData;
        }

        public int getMetaId() {
            return mMetaId;
        }

        public byte[] getMetadata() {
            return mMetaData;
        }
    }

    public static class PvrInformationEvent extends CasEvent {
        private final String mPvrInfo;

        public PvrInformationEvent(int channelId, String pvrInfo) {
            super(channelId, CAS_EVENT_TYPE_PVR_INFORMATION);
            mPvrInfo = pvrInfo;
        }

        public String getPvrInformation() {
            return mPvrInfo;
        }
    }

    public static class PvrExpiredTimeEvent extends CasEvent {
        private final long mExpiredTime;

        public PvrExpiredTimeEvent(int channelId, long expiredTime) {
            super(channelId, CAS_EVENT_TYPE_PVR_EXPIRED_TIME);
            mExpiredTime = expiredTime;
        }

        public long getPvrExpiredTime() {
            return mExpiredTime;
        }
    }
    static public class EcmFilterEvent extends CasEvent {
        /**
         * Shares the counter with EmmFilterEvent, so no EMM and ECM filter ever get the same id.
         */
        public final int id = getExternalFilterIdSequence();
        public final int pid;
        public final byte[] codes;
        public final byte[] masks;
        public final byte[] modes;
        public final int depth;
        /**
         * These two flags are stored as given; nothing in this class reads them.
         */
        public final boolean repeat;
        public final boolean removeExistFilterByPid;
        /**
         * Unlike EmmFilterEvent this class does not override equals or hashCode, so two ECM
         * filters with the same content compare unequal.
         */
        public EcmFilterEvent(int channelId, int pid,
                              byte[] codes, byte[] masks, byte[] modes, int depth,
                              boolean repeat, boolean removeExistFilterByPid) {
            super(channelId, CAS_EVENT_TYPE_ECM_FILTER);
            this.pid = pid;
            this.codes = codes;
            this.masks = masks;
            this.modes = modes;
            this.depth = depth;
            this.repeat = repeat;
            this.removeExistFilterByPid = removeExistFilterByPid;
        }
        /**
         * Package-private, unlike EmmFilterEvent.getId, though the id field itself is public.
         */
        int getId(){
            return id;
        }
    }

    public static class EcmFiltersStopEvent extends CasEvent {
        /**
         * id and pid start at -1, meaning not set, and are changed through the setters or
         * directly.
         */
        public int id = CasConstants.INVALID_VALUE;
        public int pid = CasConstants.INVALID_VALUE;
        public EcmFiltersStopEvent(int channelId) {
            super(channelId, CAS_EVENT_TYPE_ECM_FILTER_STOP);
        }

        public void setId(int id) {
            this.id = id;
        }
        public void setPid(int pid) {
            this.pid = pid;
        }
    }

    public static class ResetEvent extends CasEvent {
        /**
         * Carries no payload beyond channel and type.
         */
        public ResetEvent(int channelId) {
            super(channelId, CAS_EVENT_TYPE_RESET);
        }
    }
}
