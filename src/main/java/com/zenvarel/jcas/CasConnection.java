/*
 * Binds one input session to a conditional access system by obtaining a CasWrapper from
 * CasWrapperManager, then delegating descrambling sessions, EMMs, CAT/PMT updates, private data
 * and commands to it. The expected order is prepare(uri), which closes sessions, issues a fresh
 * channel id and flags any current wrapper for replacement; then configure(caSystemId), which
 * installs and initialises a wrapper; then the delegating calls; and finally close(). Events come
 * back from the wrapper through mCasListener. They are dropped if their channel id is stale, then
 * routed to Java listeners on their Handlers, to native contexts through the AM_ methods, or to
 * the project listener. mCasWrapper and mPreviousCasWrapper are swapped under mLock, and the
 * session list is guarded by synchronizing on itself.
 */
package com.zenvarel.jcas;

import android.media.MediaCasException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.zenvarel.jcas.dtvcommon.DtvSettings;
import com.zenvarel.jcas.dtvcommon.configuration.DtvConfig;
import com.zenvarel.jcas.dtvcommon.log.DtvLogger;
import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CasConnection {
    /**
     * Source-only IntDef, so it is checked by lint at call sites of createSession and does not
     * exist at run time; the allowed values are the five constants 0 to 4 below.
     */
    @IntDef(value = {SESSION_USAGE_PLAYBACK_LIVE, SESSION_USAGE_PLAYBACK_RECORD,
            SESSION_USAGE_DVR_RECORD, SESSION_USAGE_DVR_TIMESHIFT, SESSION_USAGE_PLAYBACK_TIMESHIFT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CasUsage {}

    /** CAS session usage - Normal playback, live */
    public static final int SESSION_USAGE_PLAYBACK_LIVE = 0;
    /** CAS session usage - Normal playback, record */
    public static final int SESSION_USAGE_PLAYBACK_RECORD = 1;
    /** CAS session usage - DVR, record live content */
    public static final int SESSION_USAGE_DVR_RECORD = 2;
    /** CAS session usage - DVR, time shift live content */
    public static final int SESSION_USAGE_DVR_TIMESHIFT = 3;
    /** CAS session usage - playback record content */
    public static final int SESSION_USAGE_PLAYBACK_TIMESHIFT = 4;
    public static final int SCRAMBLING_MODE_DEFAULT = 1;
    public static final int SCRAMBLING_MODE_UNDEFINED = 0xFF;
    /**
     * Message of the IllegalStateException thrown by every delegating method when no wrapper is
     * installed; notifyCasException then turns it into a listener event and a CasException.
     */
    private static final String NOT_CREATED_CAS_WRAPPER = "casWrapper is not created";
    /**
     * Shared by every instance and guarded by the class lock in generateChannelId, so two
     * connections never receive the same id in one cycle of the counter.
     */
    private static int mSequence = 0;
    private final CasWrapperManager mCasWrapperManager;

    private final DynamicSystemIdRegistry mDynamicSystemIdRegistry;
    private final String mId;
    private final CasProjectListener mCasProjectListener;
    private final DtvLogger mDtvLog;
    private final String mTvInputSessionId;

    /**
     * Both lists are copy-on-write, so the notify loops iterate over a snapshot and a listener
     * added or removed during a broadcast does not disturb that loop.
     */
    private final List<CasEventListenerRecord> mListenerRecords;
    private final List<CasSession> mCasSessions;
    private final int mTvInputUseCase;

    /**
     * Stamped into every event created here and passed to createCasWrapper; incoming wrapper
     * events with another id (other than -1) are dropped, so events raised before the latest
     * prepare are discarded. It stays 0 until the first prepare.
     */
    private int mChannelId;
    /**
     * Read without mLock by the delegating methods, which copy it into a local first so that the
     * null check and the call use the same reference.
     */
    private CasWrapper mCasWrapper;
    private CasConnectionCallback mCasConnectionCallback;
    /**
     * Set by prepare and cleared only by a successful configure, so isReady reports false in
     * between even though the old wrapper is still installed.
     */
    private boolean mNeedNewCasWrapper;
    /**
     * The wrapper that was current at prepare, kept so configure can tell whether the manager
     * handed back the same instance; configure always clears it, on success, failure or an
     * unsupported id.
     */
    private CasWrapper mPreviousCasWrapper;
    private Uri mUri;
    private String mVendorName;
    private boolean mCasContentRatingEnabled;
    private final Object mLock;
    /**
     * Native callback contexts; zero means no native receiver is registered, and then the AM_
     * notify methods forward nothing.
     */
    private long mAM_CasEventListenerContext = 0;
    private long mAM_CasSessionEventListenerContext = 0;


    /**
     * The vendor name is taken once here and is null when the manager has no project listener; the
     * logger header tags every log line with the connection id.
     */
    public CasConnection(@NonNull CasWrapperManager casWrapperManager,
                         String tvInputSessionId,
                         int tvInputUseCase,
                         String id) {
        mChannelId = 0;
        mCasWrapperManager = casWrapperManager;
        mTvInputSessionId = tvInputSessionId;
        mTvInputUseCase = tvInputUseCase;
        mId = id;
        mDtvLog = new DtvLogger("JCas");
        mDtvLog.setHeader("[" + id + "] - ");
        mListenerRecords = new CopyOnWriteArrayList<>();
        mCasSessions = new CopyOnWriteArrayList<>();
        mDynamicSystemIdRegistry = DynamicSystemIdRegistry.getInstance();
        mCasProjectListener = casWrapperManager.getProjectListener();
        if (mCasProjectListener != null) {
            mVendorName = mCasProjectListener.getCasVendorName();
        }
        mLock = new Object();
        mDtvLog.i("CasConnection created, id: %s", mId);
    }

    /**
     * Sessions are closed before the channel id changes, so no session opened for the old channel
     * survives. The new id makes late events from the old channel fail the mismatch check.
     */
    public void prepare(@NonNull Uri uri) {
        deleteSessions();
        //should generate new channel Id
        generateChannelId();
        //update user input uri
        mUri = uri;

        // An existing wrapper is kept and re-pointed at the new URI instead of being dropped; its
        // CAT is cleared except in background EMM mode, where EMM filtering keeps running on the
        // old CAT. The flag then forces a configure before isReady can be true again.
        synchronized (mLock) {
            if (mCasWrapper != null) {
                if (!isBackgroundEmmFilterMode()) {
                    mCasWrapper.updateCat(null);
                }
                mDtvLog.i("channel changed - update uri");
                mCasWrapper.updateChannelUri(mUri);
                mPreviousCasWrapper = mCasWrapper;
                mNeedNewCasWrapper = true;
            }
        }

        mDtvLog.i("casConnection prepare with uri:%s", mUri);
        // In background EMM mode the callback is dereferenced without a null check, so setCallback
        // must have been called before prepare.
        if (isBackgroundEmmFilterMode()) {
            mCasConnectionCallback.onChannelChange(this);
        }
    }

    public void setCallback(CasConnectionCallback callback) {
        mCasConnectionCallback = callback;
    }

    /**
     * The counter is static, so ids are unique across all connections; it wraps back to 1 rather
     * than 0, which keeps 0 out of the id space. The class lock guards the static field, so two
     * connections cannot race on mSequence.
     */
    private void generateChannelId() {
        synchronized (CasConnection.class) {
            mSequence++;
            if (mSequence >= Integer.MAX_VALUE) {
                mSequence = 1;
            }
            mChannelId = mSequence;
        }
    }

    /**
     * Logs the message, posts an exception event with the current channel id to every listener,
     * then hands the exception to CasException.throwCasException, which the callers here rely on
     * to reach their own caller as a CasException.
     */
    public void notifyCasException(Exception e) throws CasException {
        mDtvLog.e(e.getMessage());

        //notify registered listeners
        CasEvent casEvent = CasEvent.createException(mChannelId, e);
        notifyCasEvent(casEvent);
        //rethrow as CasException
        CasException.throwCasException(e);
    }

    /**
     * True only when the manager exists and its EMM filtering mode is EMM_FILTERING_ALWAYS;
     * several methods then restrict CAT and EMM handling to the connection whose id contains
     * "default".
     */
    protected boolean isBackgroundEmmFilterMode() {
        return mCasWrapperManager != null
                && (mCasWrapperManager.getEmmFilteringMode() == CasManager.EMM_FILTERING_ALWAYS);
    }

    /**
     * Tells the project listener, with this connection's id attached, that the connection is going
     * away; in background EMM mode it also informs the callback, which must be set.
     */
    private void notifyClearCasConnection() {
        if (mCasProjectListener != null) {
            CasEvent.ProviderEvent event
                    = new CasEvent.ProviderEvent(mChannelId, CasEvent.PROVIDER_EVENT_TYPE_CLEAR_CONNECTION, null, null);
            event.setConnectionId(mId);
            mCasProjectListener.onEvent(event);
        }

        if (isBackgroundEmmFilterMode()) {
            mCasConnectionCallback.onCloseConnection(this);
        }
    }

    /**
     * Adding does not check for duplicates, so a listener added twice receives each event twice;
     * every event for the record is posted to its handler rather than called directly.
     */
    public void addListener(CasEventListener listener, Handler handler) {
        mListenerRecords.add(new CasEventListenerRecord(listener, handler));
    }

    /**
     * Uses a new Handler on the main looper, so the events reach this listener on the main thread.
     */
    protected void addListener(CasEventListener listener) {
        addListener(listener, new Handler(mCasWrapperManager.mContext.getMainLooper()));
    }

    public void removeListener(CasEventListener listener) {
        // Records compare by listener only, so a throwaway record with a null handler matches;
        // List.remove removes just the first matching record.
        mListenerRecords.remove(new CasEventListenerRecord(listener, null));
    }

    /**
     * Under mLock the manager supplies a wrapper for this connection id and channel id, which is
     * then initialised and installed, and the replacement flag is cleared. The URI is pushed only
     * to a wrapper other than the one prepare already updated. For example, prepare with wrapper W
     * followed by the manager returning W skips the update, while a new W2 gets
     * updateChannelUri(mUri). A null wrapper leaves the old one installed and the flag set, so
     * isReady stays false.
     */
    public void configure(int caSystemId) throws CasException {
        mDtvLog.i("start with caSystemId: 0x%x", caSystemId);
        if (mCasWrapperManager.canSupport(caSystemId)) {
            CasWrapper casWrapper = null;
            try {
                synchronized (mLock) {
                    casWrapper = mCasWrapperManager.createCasWrapper(mId, caSystemId,
                            mTvInputSessionId, mTvInputUseCase, mCasListener, mChannelId);

                    mDtvLog.i("casWrapper created");
                    if (casWrapper == null) {
                        mDtvLog.e("casWrapper create failed");
                    } else {
                        mDtvLog.i("casWrapper init started");
                        casWrapper.init(null);
                        mDtvLog.i("casWrapper init finished");
                        if (mPreviousCasWrapper != casWrapper) {
                            mDtvLog.i("new CasWrapper - update uri");
                            casWrapper.updateChannelUri(mUri);
                        }
                        mCasWrapper = casWrapper;
                        mNeedNewCasWrapper = false;
                    }
                }
            } catch (MediaCasException | NullPointerException e) {
                notifyCasException(e);
                //throwing CasException
            } finally {
                mPreviousCasWrapper = null;
            }
        } else {
            // An unsupported id both posts ERROR_NOT_SUPPORTED to listeners and throws, unlike
            // notifyNotSupported, which only posts an event.
            mDtvLog.e("not supported systemId: 0x%x", caSystemId);
            mPreviousCasWrapper = null;
            notifyCasEvent(new CasEvent.ExceptionEvent(mChannelId, CasEvent.ExceptionEvent.ERROR_NOT_SUPPORTED));
            throw new CasException("not support CA System ID: " + caSystemId);
        }
    }

    /**
     * Posts a STATUS_ERROR / CAS_ERROR_NO_CAS_SYSTEM_SUPPORTED status event to listeners and
     * throws nothing; the argument is only logged.
     */
    public void notifyNotSupported(String caSystemIdInfo) {
        mDtvLog.w("system ID: %s", caSystemIdInfo);
        notifyCasEvent(new CasEvent.StatusEvent(mChannelId, CasEvent.STATUS_ERROR,
                CasEvent.CAS_ERROR_NO_CAS_SYSTEM_SUPPORTED));
    }

    /**
     * Returns -1 while no wrapper is installed; after prepare it still returns the old wrapper's
     * id until configure replaces it.
     */
    public int getCaSystemId() {
        CasWrapper casWrapper = mCasWrapper;
        return casWrapper != null ? casWrapper.getCaSystemId() : -1;
    }

    /**
     * Binds the session to the wrapper installed at this moment, which may be null or the old
     * wrapper if configure has not run, and registers it so that event lookup, findSession and
     * deleteSessions can reach it.
     */
    public CasSession createSession(@CasUsage int sessionUsage, int scramblingMode) throws CasException {
        CasWrapper casWrapper = mCasWrapper;
        CasSession casSession = new CasSession(casWrapper, sessionUsage, scramblingMode);
        synchronized (mCasSessions) {
            mCasSessions.add(casSession);
        }
        return casSession;
    }

    /**
     * Null or unregistered sessions are ignored; a registered one is closed before it is removed,
     * while the list lock is held.
     */
    public void deleteSession(CasSession casSession) {
        synchronized (mCasSessions) {
            if ((casSession != null) && mCasSessions.contains(casSession)) {
                casSession.close();
                mCasSessions.remove(casSession);
            }
        }
    }

    /**
     * Closes every registered session and then empties the list; the list lock keeps createSession
     * from adding one in the middle.
     */
    public void deleteSessions() {
        synchronized (mCasSessions) {
            for (CasSession session : mCasSessions) {
                session.close();
            }
            mCasSessions.clear();
        }
    }

    /**
     * Order matters: sessions close first, then the clear-connection notice goes out while
     * listeners are still registered, then listeners are dropped, and last the manager releases
     * every wrapper tied to this connection id.
     */
    public void close() {
        deleteSessions();

        notifyClearCasConnection();

        //remove all listeners
        mListenerRecords.clear();

        synchronized (mLock) {
            mCasWrapperManager.releaseCasWrappers(mId);
            mCasWrapper = null;
            mPreviousCasWrapper = null;
        }
    }

    /**
     * This and the next four methods share one pattern: snapshot the wrapper, throw
     * IllegalStateException if it is null, and route the caught exceptions through
     * notifyCasException so that listeners see the failure and the caller gets a CasException.
     */
    public void setPrivateData(byte[] privateData) throws CasException {
        try {
            CasWrapper casWrapper = mCasWrapper;
            if (casWrapper == null) {
                throw new IllegalStateException(NOT_CREATED_CAS_WRAPPER);
            }

            casWrapper.setPrivateData(privateData);
        } catch (MediaCasException | IllegalStateException | NullPointerException e) {
            notifyCasException(e);
        }
    }

    public void processEmm(byte[] emm, int id) throws CasException {
        try {
            CasWrapper casWrapper = mCasWrapper;
            if (casWrapper == null) {
                throw new IllegalStateException(NOT_CREATED_CAS_WRAPPER);
            }

            casWrapper.processEmm(emm, id);
        } catch (MediaCasException | IllegalStateException | NullPointerException e) {
            notifyCasException(e);
        }
    }

    public void sendCommand(int event, int number, byte[] info) throws CasException {
        try {
            CasWrapper casWrapper = mCasWrapper;
            if (casWrapper == null) {
                throw new IllegalStateException(NOT_CREATED_CAS_WRAPPER);
            }
            mDtvLog.d("sendCommand event:%d arg:%d", event, number);
            if (info != null)
                mDtvLog.d("sendCommand data:%s", new String(info));
            casWrapper.sendCommand(event, number, info);
        } catch (MediaCasException | IllegalStateException | NullPointerException e) {
            notifyCasException(e);
        }
    }

    // return true if notifying success
    protected boolean notifyCasEvent(CasWrapper.Session casWrapperSession, CasEvent casEvent) {
        CasSession casSession = null;
        synchronized (mCasSessions) {
            if (casWrapperSession != null) {
                for (CasSession cs : mCasSessions) {
                    if (cs.match(casWrapperSession)) {
                        mDtvLog.i("found casSession");
                        casSession = cs;
                        break;
                    }
                }
            }
        }
        if (casSession != null) {
            final CasSession session = casSession;
            for (CasEventListenerRecord r : mListenerRecords) {
                r.listenerHandler.post(() -> r.casListener.onCasSessionEvent(CasConnection.this, session, casEvent));
            }
        } else {
            mDtvLog.i("can't found casSession");
        }
        return casSession != null;
    }

    /**
     * Broadcasts a connection-level event to every listener through its handler; there is no
     * session lookup and no channel check here.
     */
    protected void notifyCasEvent(CasEvent casEvent) {
        for (CasEventListenerRecord r : mListenerRecords) {
            r.listenerHandler.post(() -> r.casListener.onCasEvent(CasConnection.this, casEvent));
        }
    }

    /**
     * Forwards to native only once setOnCasEventListener has stored a nonzero context; otherwise
     * the raw event is dropped silently.
     */
    protected void AM_notifyCasEvent(CasEvent.RawEvent rawEvent) {
        if (mAM_CasEventListenerContext != 0) {
            nativeOnCasEvent(rawEvent);
        }
    }

    /**
     * Uses the same session lookup as notifyCasEvent, but forwards to native only when both the
     * session context is nonzero and a session matched.
     */
    protected void AM_notifyCasSessionEvent(CasWrapper.Session casWrapperSession, CasEvent.RawEvent rawEvent) {
        CasSession casSession = null;
        synchronized (mCasSessions) {
            if (casWrapperSession != null) {
                for (CasSession cs : mCasSessions) {
                    if (cs.match(casWrapperSession)) {
                        mDtvLog.i("found casSession");
                        casSession = cs;
                        break;
                    }
                }
            }
        }

        if ((mAM_CasSessionEventListenerContext != 0) && (casSession != null)) {
            nativeOnCasSessionEvent(casSession, rawEvent);
        }
    }

    /**
     * Compares the Base64 NO_WRAP form of each session id with the string; for example, id bytes
     * {0x01, 0x02} encode to "AQI=". A session whose id lookup throws is skipped, and null is
     * returned when nothing matches.
     */
    protected CasSession findSession(String sessionId) {
        synchronized (mCasSessions) {
            for (CasSession cs : mCasSessions) {
                try {
                    String id = Base64.encodeToString(cs.getSessionId(), Base64.NO_WRAP);
                    if (id.equals(sessionId)) {
                        return cs;
                    }
                } catch (CasException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    public void updateCat(Cat cat) throws CasException {
        try {
            CasWrapper casWrapper = mCasWrapper;
            if (casWrapper == null) {
                throw new IllegalStateException(NOT_CREATED_CAS_WRAPPER);
            }

            // In background EMM mode only the connection whose id contains "default" passes the
            // CAT on, so EMM filtering runs on one connection only; the others accept the call and
            // do nothing.
            if (!isBackgroundEmmFilterMode() || mId.contains("default")) {
                casWrapper.updateCat(cat);
            }
        } catch (IllegalStateException | NullPointerException e) {
            notifyCasException(e);
        }
    }

    public void updatePmt(Pmt pmt) throws CasException {
        try {
            CasWrapper casWrapper = mCasWrapper;
            if (casWrapper == null) {
                throw new IllegalStateException(NOT_CREATED_CAS_WRAPPER);
            }
            casWrapper.updatePmt(pmt);
        } catch (IllegalStateException | NullPointerException e) {
            notifyCasException(e);
        }
    }

    public String getConnectionId() {
        return mId;
    }

    public CasWrapper getCasWrapper() {
        return mCasWrapper;
    }

    /**
     * Requires the flag cleared by configure, an installed wrapper and the wrapper's own
     * readiness; it reads mCasWrapper twice without the lock.
     */
    public boolean isReady() {
        return !mNeedNewCasWrapper &&
                (mCasWrapper != null) && mCasWrapper.isReady();
    }

    /**
     * Stays true after prepare because the old wrapper is kept, so use isReady to tell whether
     * configure has completed for the current channel.
     */
    public boolean isConfigured() {
        return mCasWrapper != null;
    }

    public boolean isSystemIdSupported(int sysId) {
        return mCasWrapperManager.canSupport(sysId);
    }

    public Uri getUri() {
        return mUri;
    }

    public String getVendorName() {
        return mVendorName;
    }

    /**
     * Reads the global configuration on every call, so a configuration change takes effect without
     * recreating the connection.
     */
    public boolean isCasWrapperToHandleEcmFilters() {
        return DtvConfig.get().cas.casWrapperToHandleEcmFilters;
    }

    public boolean isCasContentRatingEnabled() {
        return mCasContentRatingEnabled;
    }

    public void setCasContentRatingEnabled(boolean enabled) {
        mCasContentRatingEnabled = enabled;
    }

    /**
     * A zero context is ignored and any earlier context is kept; a nonzero one enables
     * AM_notifyCasEvent.
     */
    private void setOnCasEventListener(long context) {
        Log.d("JCas", "setOnCasEventListener cbCtx: 0x" + Long.toHexString(context));
        if (0 == context) {
            mDtvLog.w("Invalid cbCtx!");
            return;
        }

        mAM_CasEventListenerContext = context;
    }

    /**
     * Same rule for the session context that AM_notifyCasSessionEvent checks.
     */
    private void setOnCasSessionEventListener(long context) {
        Log.d("JCas", "setOnCasSessionEventListener cbCtx: 0x" + Long.toHexString(context));
        if (0 == context) {
            mDtvLog.w("Invalid cbCtx!");
            return;
        }

        mAM_CasSessionEventListenerContext = context;
    }

    /**
     * This listener is used to get CasEvent and CasMessage
     */
    public interface CasEventListener {

        /**
         * invoked when CasEvent is happened
         */
        void onCasEvent(CasConnection connection, CasEvent casEvent);

        /**
         * invoked when casManagerSession CasEvent is happened
         */
        void onCasSessionEvent(CasConnection connection, CasSession casSession, CasEvent casEvent);
    }

    /**
     * Called only in background EMM mode: onChannelChange from prepare and onCloseConnection from
     * close.
     */
    public interface CasConnectionCallback {
        void onChannelChange(CasConnection detachedCasConnection);

        void onCloseConnection(CasConnection casConnection);
    }

    /**
     * Process-wide registry of CA system ids added and removed by wrapper events, shared by every
     * connection. The holder class creates the single instance lazily on first getInstance, and
     * class initialization guarantees that only one is built.
     */
    private static final class DynamicSystemIdRegistry {
        private final List<Integer> dynamicSystemIdList;

        public DynamicSystemIdRegistry() {
            Log.i("JCas", "create DynamicSystemIdSingleton instance");
            dynamicSystemIdList = new CopyOnWriteArrayList<>();
        }

        public static DynamicSystemIdRegistry getInstance() {
            return InstanceHolder.INSTANCE;
        }

        private static final class InstanceHolder {
            private static final DynamicSystemIdRegistry INSTANCE = new DynamicSystemIdRegistry();
        }

        /**
         * addAll keeps duplicates, and removeAll drops every occurrence; for example, [0x1, 0x2,
         * 0x1] minus [0x1] leaves [0x2].
         */
        private void addSystemIdList(List<Integer> systemIdList) {
            if (dynamicSystemIdList != null) {
                dynamicSystemIdList.addAll(systemIdList);
            }
        }

        private void removeSystemIdList(List<Integer> systemIdList) {
            if (dynamicSystemIdList != null) {
                dynamicSystemIdList.removeAll(systemIdList);
            }
        }

        /**
         * Returns the live list rather than a copy, so callers see later additions; iterating it
         * works on a snapshot.
         */
        private List<Integer> getSystemIdList() {
            return dynamicSystemIdList;
        }
    }

    protected List<Integer> getDynamicSystemIds() {
        return mDynamicSystemIdRegistry.getSystemIdList();
    }

    protected Set<Integer> getSupportedCaSystemIds() {
        return mCasWrapperManager.getSupportCaSystemIdSet();
    }

    protected DtvLogger getDtvLog() {
        return mDtvLog;
    }

    /**
     * Returns a new main-looper Handler on each call.
     */
    protected Handler getHandler() {
        return new Handler(mCasWrapperManager.mContext.getMainLooper());
    }

    @VisibleForTesting
    CasWrapper.EventListener mCasListener = new CasWrapper.EventListener() {

        // A channel id of -1 matches any channel. For example, with mChannelId 5, an event tagged
        // 4 is dropped, while events tagged 5 or -1 pass.
        private boolean isChannelMismatched(CasEvent casEvent) {
            if (casEvent.channelId != -1 &&
                    casEvent.channelId != mChannelId) {
                mDtvLog.e("channelId mismatched, current id:%d, e-id:%d, eventName:%s ",
                        mChannelId, casEvent.channelId, casEvent.getClass().getSimpleName());
                return true;
            }
            return false;
        }

        @Override
        public void onCasEvent(CasEvent casEvent) {
            if (casEvent == null || isChannelMismatched(casEvent)) {
                mDtvLog.w("null or id mismatched event");
                return;
            }
            CasEvent.RawEvent rawEvent = null;
            switch (casEvent.getEventType()) {
                case CasEvent.CAS_EVENT_TYPE_RAW:
                    rawEvent = (CasEvent.RawEvent) casEvent;
                    AM_notifyCasEvent(rawEvent);
                    handleProjectEvent(casEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_EMM_FILTER:
                case CasEvent.CAS_EVENT_TYPE_EMM_FILTER_STOP:
                    handleEmmEvent(casEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_PROVIDER:
                    CasEvent.ProviderEvent providerEvent = (CasEvent.ProviderEvent) casEvent;
                    String info = providerEvent.getInfo();
                    // Provider info text becomes bytes in the default charset, and null info stays
                    // null.
                    rawEvent = new CasEvent.RawEvent(casEvent.channelId,
                            providerEvent.getEventType(),
                            providerEvent.getType(),
                            info == null ? null : info.getBytes());
                    AM_notifyCasEvent(rawEvent);
                    handleProjectEvent(casEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_STATUS:
                    CasEvent.StatusEvent statusEvent = (CasEvent.StatusEvent) casEvent;
                    rawEvent = new CasEvent.RawEvent(casEvent.channelId,
                            statusEvent.getEventType(),
                            statusEvent.mReason,
                            null);
                    AM_notifyCasEvent(rawEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_CONTENT_RATING:
                    CasEvent.ContentRatingEvent ratingEvent = (CasEvent.ContentRatingEvent) casEvent;
                    rawEvent = new CasEvent.RawEvent(casEvent.channelId,
                            ratingEvent.getEventType(),
                            ratingEvent.getCasContentRating(),
                            null);
                    AM_notifyCasEvent(rawEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_BOUQUET_ID:
                    handleBouquetEvent(casEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_ADD_DYNAMIC_SYSTEM_ID:
                    handleAddDynamicSystemIdEvent(casEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_REMOVE_DYNAMIC_SYSTEM_ID:
                    handleRemoveDynamicSystemIdEvent(casEvent);
                    break;
                default:
                    notifyCasEvent(casEvent);
                    break;
            }
        }

        @Override
        public void onCasSessionEvent(CasWrapper.Session casWrapperSession, CasEvent casEvent) {
            if (casEvent == null) {
                return;
            }

            if (isChannelMismatched(casEvent)) {
                return;
            }
            CasEvent.RawEvent rawEvent = null;
            switch (casEvent.getEventType()) {
                case CasEvent.CAS_EVENT_TYPE_RAW:
                    rawEvent = (CasEvent.RawEvent) casEvent;
                    AM_notifyCasSessionEvent(casWrapperSession, rawEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_PROVIDER:
                    CasEvent.ProviderEvent providerEvent = (CasEvent.ProviderEvent) casEvent;
                    String info = providerEvent.getInfo();
                    rawEvent = new CasEvent.RawEvent(mChannelId,
                            providerEvent.getEventType(),
                            providerEvent.getType(),
                            info == null ? null : info.getBytes(),
                            providerEvent.getSessionId());
                    AM_notifyCasSessionEvent(casWrapperSession, rawEvent);
                    handleProjectEvent(casEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_STATUS:
                    CasEvent.StatusEvent statusEvent = (CasEvent.StatusEvent) casEvent;
                    rawEvent = new CasEvent.RawEvent(mChannelId,
                            statusEvent.getEventType(),
                            statusEvent.mReason,
                            null);
                    AM_notifyCasSessionEvent(casWrapperSession, rawEvent);
                    break;
                case CasEvent.CAS_EVENT_TYPE_CONTENT_RATING:
                    CasEvent.ContentRatingEvent ratingEvent = (CasEvent.ContentRatingEvent) casEvent;
                    rawEvent = new CasEvent.RawEvent(casEvent.channelId,
                            ratingEvent.getEventType(),
                            ratingEvent.getCasContentRating(),
                            null);
                    AM_notifyCasEvent(rawEvent);
                    break;
                default:
                    mDtvLog.i("Ignore event type %d for jcas.", casEvent.getEventType());
                    break;
            }

            if (casEvent instanceof CasEvent.ProviderEvent || casEvent instanceof CasEvent.RawEvent) {
                if (mCasProjectListener != null) {
                    casEvent.setConnectionId(mId);
                    mCasProjectListener.onEvent(casEvent);
                } else {
                    mDtvLog.e("CasProjectListener in null");
                }
            } else {
                if (!notifyCasEvent(casWrapperSession, casEvent)) {
                    mDtvLog.e("onCasSessionEvent can't found session");
                }
            }
        }

        // Stamps this connection's id on the event before handing it to the project listener so
        // that the receiver can tell connections apart.
        private void handleProjectEvent(CasEvent event) {
            if (mCasProjectListener != null) {
                event.setConnectionId(mId);
                mCasProjectListener.onEvent(event);
            } else {
                mDtvLog.e("mCasProjectListener in null");
            }
        }

        private void handleEmmEvent(CasEvent casEvent) {
            if (isBackgroundEmmFilterMode() && !mId.contains("default")) {
                // in background filtering mode only the default connection forwards EMM events
                mDtvLog.e("miss match connection Id - skip notify EmmFilterEvent ");
            } else {
                notifyCasEvent(casEvent);
            }
        }

        // Stores the bouquet id as a decimal string under "BouquetId" in DtvSettings; nothing is
        // saved when the manager has no context.
        private void handleBouquetEvent(CasEvent casEvent) {
            //This is special EVENT to store Boquet ID
            CasEvent.BouquetIdEvent bouquetEvent = (CasEvent.BouquetIdEvent)casEvent;
            if (mCasWrapperManager.mContext != null) {
                DtvSettings settings = new DtvSettings(mCasWrapperManager.mContext);
                settings.put("BouquetId",Integer.toString(bouquetEvent.getBouquetId()));
                mDtvLog.i("received BouquetIdEvent, bouquet id: %d", bouquetEvent.getBouquetId());
            }
        }

        // Both registry handlers lock this connection's listener object only; the shared list is
        // copy-on-write, so each addAll or removeAll from any connection is atomic on its own.
        private synchronized void handleAddDynamicSystemIdEvent(CasEvent casEvent) {
            CasEvent.AddDynamicSystemIdEvent addEvent = (CasEvent.AddDynamicSystemIdEvent)casEvent;
            DynamicSystemIdRegistry.getInstance().addSystemIdList(addEvent.getSystemIdList());
        }

        private synchronized void handleRemoveDynamicSystemIdEvent(CasEvent casEvent) {
            CasEvent.RemoveDynamicSystemIdEvent removeEvent = (CasEvent.RemoveDynamicSystemIdEvent)casEvent;
            DynamicSystemIdRegistry.getInstance().removeSystemIdList(removeEvent.getSystemIdList());
        }
    };

    /**
     * Pairs a listener with the Handler its events are posted to; equality and hashCode use only
     * the listener, which lets removeListener match without knowing the handler.
     */
    private static class CasEventListenerRecord {
        CasEventListener casListener;
        Handler listenerHandler;

        public CasEventListenerRecord(CasEventListener listener, Handler handler) {
            casListener = listener;
            listenerHandler = handler;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof CasEventListenerRecord)) {
                return false;
            }

            CasEventListenerRecord record = (CasEventListenerRecord) obj;
            return Objects.equals(casListener, record.casListener);
        }

        @Override
        public int hashCode() {
            return Objects.hash(casListener);
        }
    }

    /**
     * Native entry points called only from the AM_ notify methods; their int results are ignored.
     */
    private native int nativeOnCasEvent(CasEvent.RawEvent rawEvent);

    private native int nativeOnCasSessionEvent(CasSession casSession, CasEvent.RawEvent rawEvent);
}
