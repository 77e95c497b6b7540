/*
 * Keeps a registry of CAS connections keyed by string id, all built on one shared
 * CasWrapperManager. The constructor creates that manager with the project command callback and
 * reads the content-rating flag once. prepare() readies the manager and opens one background
 * connection for each default CA system id it reports. Connections are added, replaced and removed
 * through the synchronized createConnection and deleteConnection over a ConcurrentHashMap.
 * Commands from the project listener are routed either to the session with a matching id or to the
 * first connection that has a wrapper. release() closes every connection before releasing the
 * manager.
 */
package com.zenvarel.jcas;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CasManager {
    private static final String TAG = "JCas";
    /**
     * These names prefix generated connection ids, such as "live03"; "unknown" is used for any use
     * case that generateId does not map.
     */
    static final String USE_CASE_TYPE_DEFAULT = "default";
    static final String USE_CASE_TYPE_PLAYBACK = "playback";
    static final String USE_CASE_TYPE_LIVE = "live";
    static final String USE_CASE_TYPE_RECORD = "record";
    static final String USE_CASE_TYPE_UNKNOWN = "unknown";
    static final String NOTIFICATION_CHANNEL_ID = "CAS";
    /**
     * Caps the numbered suffix, so generated ids run from 01 to 99 for each use case.
     */
    private static final int MAX_ID = 100;

    public static final int EMM_FILTERING_ON_TUNE = 0;
    public static final int EMM_FILTERING_ALWAYS = 1;

    public static final int START_CAS_SERVICE_ON_BOOT = 0;
    public static final int START_CAS_SERVICE_ON_REQUEST = 1;

    private final Context mContext;

    @VisibleForTesting
    CasWrapperManager mCasWrapperManager;
    @VisibleForTesting
    final Map<String, CasConnection> mCasConnections;
    /**
     * Read once here and copied into each connection that createConnection builds.
     */
    private final boolean mCasContentRatingEnabled;

    public CasManager() {
        DtvLog.d(TAG, "CasManager ctor");

        mContext = CasAppContext.getAppContext();
        // Instance field initializers run before the constructor body, so mProjectCommandCallback
        // is already set even though it is declared further down.
        mCasWrapperManager = new CasWrapperManager(mProjectCommandCallback);
        mCasConnections = new ConcurrentHashMap<String, CasConnection>();
        mCasContentRatingEnabled = mCasWrapperManager.getCasContentRatingEnabled();

        //log jcas version
        AM_logVersionInfo();
    }

    /**
     * Writes a fixed block of build details, made only from literal strings, as one info log
     * entry.
     */
    private void AM_logVersionInfo() {
        StringBuilder casVersion = new StringBuilder();
        casVersion.append("------------------------------------------------------------\n");
        casVersion.append(String.format("branch name:          %s\n", "* (no branch)"));
        casVersion.append(String.format("%s\n", "Change-Id: I88b5fe65dbc18c3f5e844d9c6134cc05b830803f"));
        casVersion.append(String.format("issue id:             %s\n", "PD#SWPL-162186"));
        casVersion.append(String.format("last changed:         %s\n", "Date: Mon Mar 25 14:14:58 2024 +0800"));
        casVersion.append(String.format("build-time:           %s\n", "Sun Apr  7 12:03:41 CST 2024"));
        casVersion.append(String.format("build-name:           %s\n", "ci.builder"));
        casVersion.append(String.format("uncommitted-file-num: %s\n", "no-un-commit-file-num"));
        casVersion.append(String.format("version:              %s\n", "V1.2.6-g9484c42"));
        casVersion.append("------------------------------------------------------------\n");

        DtvLog.i(TAG, "\n%s", casVersion.toString());
    }

    public void prepare() {
        DtvLog.i(TAG, "preparing cas manager");

        mCasWrapperManager.prepare(mContext);
        // The manager is prepared with the app context first, and default connections are then
        // built from the CA system ids it reports.
        makeDefaultCasWrapper();
    }

    public int[] getDefaultCaSystemIds() {
        int[] caSystemIds = {};
        final Set<Integer> caSystemIdSet = mCasWrapperManager.getDefaultCaSystemIds();
        // Callers get null, not an empty array, when there are no default ids.
        if (caSystemIdSet == null || caSystemIdSet.isEmpty()) {
            return null;
        }

        // The array order follows the set's iteration order.
        caSystemIds = caSystemIdSet.stream().mapToInt(i -> i).toArray();
        DtvLog.i(TAG, "caSystemIds length2 %d", caSystemIds.length);
        return caSystemIds;
    }

    public boolean canSupport(int caSystemId) {
        return mCasWrapperManager.canSupport(caSystemId);
    }

    public void closeConnections() {
        // Iteration over a ConcurrentHashMap key set may miss concurrent changes, and an entry can
        // vanish between keySet and get, so a null result is skipped.
        for (String connectionId : mCasConnections.keySet()) {
            CasConnection conn = mCasConnections.get(connectionId);
            if (conn != null) {
                conn.close();
            }
        }
        mCasConnections.clear();
    }

    public void release() {
        DtvLog.i(TAG, "release");
        closeConnections();
        mCasWrapperManager.release();
    }

    /**
     * A caller-supplied connectionId is used as given, and an existing connection under that id is
     * replaced in the map and closed. Returns null only when a generated id cannot be found.
     */
    public synchronized CasConnection createConnection(String inputId, int tvInputUseCase, String connectionId) {
        // A generated id is unique only against connections already in the map, and the
        // synchronized method keeps the check and the put together for concurrent callers.
        final String realId = (connectionId != null) ? connectionId : generateId(tvInputUseCase);
        if (realId == null) {
            DtvLog.e(TAG, "createConnection generate id fail");
            return null;
        } else {
            DtvLog.i(TAG, "createConnection id: " + realId);
        }
        CasConnection conn = new CasConnection(mCasWrapperManager, inputId, tvInputUseCase, realId);
        conn.setCasContentRatingEnabled(mCasContentRatingEnabled);
        CasConnection previous = mCasConnections.put(realId, conn);
        if (previous != null) {
            previous.close();
        }
        return conn;
    }

    /**
     * Removal from the map happens before close, so lookups stop finding the connection before it
     * shuts down. A connection already replaced under its id leaves the new entry in place.
     */
    public void deleteConnection(CasConnection conn) {
        if (conn == null) {
            return;
        }
        DtvLog.i(TAG, "deleteConnection id: " + conn.getConnectionId());
        mCasConnections.remove(conn.getConnectionId(), conn);
        conn.close();
    }

    private String generateId(int tvInputUseCase) {
        String id = null;

        String strUseCase;
        switch (tvInputUseCase){
            case CasWrapper.CAS_USE_CASE_PLAYBACK:
                strUseCase = USE_CASE_TYPE_PLAYBACK;
                break;
            case CasWrapper.CAS_USE_CASE_LIVE:
                strUseCase = USE_CASE_TYPE_LIVE;
                break;
            case CasWrapper.CAS_USE_CASE_RECORD:
                strUseCase = USE_CASE_TYPE_RECORD;
                break;
            default:
                strUseCase = USE_CASE_TYPE_UNKNOWN;
                DtvLog.e(TAG, "generateId unsupported tvInputUseCase: " + tvInputUseCase);
                break;
        }
        // numbering starts at 01
        int i = 1;
        for (; i < MAX_ID; i++) {
            id = strUseCase + String.format(Locale.getDefault(), "%02d", i);
            if (!mCasConnections.containsKey(id)) {
                break;
            }
        }
        // The loop only ends with i equal to MAX_ID when ids 01 to 99 are all taken.
        id = (i >= MAX_ID) ? null : id;
        DtvLog.i(TAG, "CasConnectionId generated with tvInputUseCase, id: %s", id);
        return id;
    }

    /**
     * Returns the first match in the map's iteration order, which is not insertion order, and null
     * when no connection has the session.
     */
    public CasSession findCasSession(String sessionId) {
        for (String connectionId : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(connectionId);
            if (connection != null) {
                CasSession sess = connection.findSession(sessionId);
                if (sess != null) {
                    return sess;
                }
            }
        }
        return null;
    }

    /**
     * "First" means the first in map iteration order among connections whose getCasWrapper() is
     * non-null.
     */
    public CasConnection findFirstConnection() {
        for (String connectionId : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(connectionId);
            if (connection != null && connection.getCasWrapper() != null) {
                return connection;
            }
        }
        return null;
    }

    private void makeDefaultCasWrapper() {
        DtvLog.i(TAG, "make DefaultCasWrapper");
        final Set<Integer> caSystemIdSet = mCasWrapperManager.getDefaultCaSystemIds();
        if (caSystemIdSet == null || caSystemIdSet.isEmpty()) {
            return;
        }

        for (int caSystemId : caSystemIdSet) {
            // An explicit id bypasses generateId, so calling prepare again replaces and closes the
            // existing default connection for each id.
            CasConnection conn = createConnection(null, CasWrapper.CAS_USE_CASE_BACKGROUND, "default_" + caSystemId);
            if (conn != null) {
                try {
                    // When configure throws, the failure is only logged and the connection stays
                    // registered.
                    conn.configure(caSystemId);
                } catch (CasException e) {
                    DtvLog.w(TAG, "createDefaultCasWrapper got exception");
                    e.printStackTrace();
                }
            }
        }
    }

    @VisibleForTesting
    CasProjectListener.CommandCallback mProjectCommandCallback =
            new CasProjectListener.CommandCallback() {
        @Override
        public void onSessionCommand(String sessionId, int serviceId, int eventId, byte[] payload)
                throws CasException {
            // A missing session is logged and no exception is thrown back to the caller.
            CasSession session = findCasSession(sessionId);
            if (session != null) {
                session.sendSessionCommand(serviceId, eventId, payload);
            } else {
                DtvLog.e(TAG, "can't find matched CasSession: " + sessionId);
            }
        }

        @Override
        public void onConnectionCommand(int serviceId, int eventId, byte[] payload)
                throws CasException {
            // Connection-level commands go to whichever connection findFirstConnection returns,
            // whatever its use case.
            CasConnection connection = findFirstConnection();
            if (connection != null) {
                connection.sendCommand(serviceId, eventId, payload);
            } else {
                DtvLog.e(TAG, "can't find CasConnection with casWrapper");
            }
        }
    };
}
