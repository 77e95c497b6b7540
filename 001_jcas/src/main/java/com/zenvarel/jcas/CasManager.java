/*
 * Creates and tracks CAS connections keyed by string id, all sharing one CasWrapperManager. The
 * constructor wires that manager to a command callback, reads the content-rating flag once and
 * logs the build info. prepare() must follow: it prepares the manager, then opens one background
 * connection per default CA system id. Connections take an explicit id or a generated one
 * (use-case name plus a two-digit index) and live in a concurrent map. They are closed when
 * replaced, deleted or bulk-closed. Commands from the project listener go to the session matching
 * the id across all connections, or to the first connection that has a wrapper.
 */
package com.zenvarel.jcas;

import static com.zenvarel.jcas.CasConstants.TAG;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CasManager {
    static final String USE_CASE_TYPE_DEFAULT = "default";
    static final String USE_CASE_TYPE_PLAYBACK = "playback";
    static final String USE_CASE_TYPE_LIVE = "live";
    static final String USE_CASE_TYPE_RECORD = "record";
    static final String USE_CASE_TYPE_UNKNOWN = "unknown";

    static final String NOTIFICATION_CHANNEL_ID = "CAS";

    /**
     * Exclusive bound for generated indexes, so each use case gets at most 99 ids (01 to 99).
     */
    private static final int MAX_ID = 100;

    public static final int EMM_FILTERING_ON_TUNE = 0;
    public static final int EMM_FILTERING_ALWAYS = 1;
    public static final int START_CAS_SERVICE_ON_BOOT = 0;
    public static final int START_CAS_SERVICE_ON_REQUEST = 1;

    private final Context mContext;

    /**
     * Read once at construction and copied into every connection made afterwards.
     */
    private final boolean mCasContentRatingEnabled;

    /**
     * Concurrent, so the loops below can iterate while other threads add or remove entries. A key
     * seen in keySet() may already be gone by get(), hence the null checks.
     */
    @VisibleForTesting
    final Map<String, CasConnection> mCasConnections;

    @VisibleForTesting
    CasWrapperManager mCasWrapperManager;

    public CasManager() {
        DtvLog.d(TAG, "CasManager ctor");

        mContext = CasAppContext.getAppContext();

        // Field initializers run before the constructor body, so the callback field is already set
        // here.
        mCasWrapperManager = new CasWrapperManager(mProjectCommandCallback);

        mCasConnections = new ConcurrentHashMap<>();

        mCasContentRatingEnabled = mCasWrapperManager.getCasContentRatingEnabled();

        AM_logVersionInfo();
    }

    private void AM_logVersionInfo() {
        StringBuilder supportInfo = new StringBuilder();
        supportInfo.append("------------------------------------------------------------\n");
        supportInfo.append(String.format("branch name:          %s\n", BuildConfiguration.BRANCH_NAME));
        supportInfo.append(String.format("%s\n", BuildConfiguration.COMMIT_CHANGE_ID));
        supportInfo.append(String.format("issue id:             %s\n", BuildConfiguration.COMMIT_PD));
        supportInfo.append(String.format("last changed:         %s\n", BuildConfiguration.LAST_CHANGED));
        supportInfo.append(String.format("build-time:           %s\n", BuildConfiguration.BUILD_TIME));
        supportInfo.append(String.format("build-name:           %s\n", BuildConfiguration.BUILD_NAME));
        supportInfo.append(String.format("uncommitted-file-num: %s\n", BuildConfiguration.GIT_UN_COMMIT_FILE_NUM));
        supportInfo.append(String.format("version:              %s\n", BuildConfiguration.VERSION_NAME));
        supportInfo.append("------------------------------------------------------------\n");

        DtvLog.i(TAG, "\n%s", supportInfo.toString());
    }

    /**
     * Prepare resources
     */
    public void prepare() {
        DtvLog.i(TAG, "preparing cas manager");

        // The manager is prepared before the default connections are created and configured
        // against it.
        mCasWrapperManager.prepare(mContext);

        makeDefaultCasWrapper();
    }

    public boolean canSupport(int tvInputUseCase) {
        return mCasWrapperManager.canSupport(tvInputUseCase);
    }

    /**
     * closeConnections
     * close connections in mCasConnections
     */
    public void closeConnections() {
        // The iteration is weakly consistent: each connection present as the loop passes is
        // closed, and then the map is emptied.
        for (String id : mCasConnections.keySet()) {
            CasConnection conn = mCasConnections.get(id);

            if (conn != null) {
                conn.close();
            }
        }

        mCasConnections.clear();
    }

    /**
     * release
     * close connections, and release casWrapper instances
     */
    public void release() {
        DtvLog.i(TAG, "release");

        // Connections are closed while the wrapper manager they were built on is still unreleased.
        closeConnections();

        mCasWrapperManager.release();
    }

    /**
     * Synchronized so that generating a free id and inserting it happen as one step; without this,
     * two callers could get the same generated id.
     */
    public synchronized CasConnection createConnection(String appName, int tvInputUseCase, String connId) {
        // An explicit id is used as given. If it is already in the map, the old connection is
        // replaced and closed.
        String id = connId != null ? connId : generateId(tvInputUseCase);
        // Only a generated id can be null, when all 99 indexes for the use case are taken.
        if (id == null) {
            DtvLog.e(TAG, "createConnection generate id fail");
            return null;
        }

        DtvLog.i(TAG, "createConnection id: " + id);
        CasConnection conn = new CasConnection(mCasWrapperManager, appName, tvInputUseCase, id);
        conn.setCasContentRatingEnabled(mCasContentRatingEnabled);

        CasConnection previous = mCasConnections.put(id, conn);
        if (previous != null) {
            previous.close();
        }

        return conn;
    }

    public void deleteConnection(CasConnection conn) {
        if (conn == null) {
            return;
        }

        DtvLog.i(TAG, "deleteConnection id: " + conn.getConnectionId());
        // Removed before closing, so lookups stop returning this connection. A connection already
        // replaced under its id leaves the new entry in place.
        mCasConnections.remove(conn.getConnectionId(), conn);
        conn.close();
    }

   /**
    * Generates a connection id not yet in use from tvInputUseCase,
    * id format: UseCase + index
    * UseCase: playback, live, record, unknown
    * index: 01 ~ 99
    *
    * @param tvInputUseCase use case of the tv input
    * @return generated connection id, or null if all indexes are taken
    */
   private String generateId(int tvInputUseCase) {
       // Example: with "live01" and "live02" in the map, a live request stops at index 3 and
       // returns "live03".
       int index = 1;
       String conId = null;
       // Any value outside playback, live and record falls back to the "unknown" prefix after an
       // error log.
       String useCase = USE_CASE_TYPE_UNKNOWN;

       // tv input use case priority hints
       switch (tvInputUseCase) {
           case CasWrapper.CAS_USE_CASE_PLAYBACK:
               useCase = USE_CASE_TYPE_PLAYBACK;
               break;
           case CasWrapper.CAS_USE_CASE_LIVE:
               useCase = USE_CASE_TYPE_LIVE;
               break;
           case CasWrapper.CAS_USE_CASE_RECORD:
               useCase = USE_CASE_TYPE_RECORD;
               break;
           default:
               DtvLog.e(TAG, "generateId unsupported tvInputUseCase: " + tvInputUseCase);
               break;
       }

       for (; index < MAX_ID; index++) {
           // "%02d" pads single digits, so index 5 becomes "05".
           conId = useCase + String.format(Locale.getDefault(), "%02d", index);
           if (!mCasConnections.containsKey(conId)) {
               break;
           }
       }

       // Exceed MAX_ID and not unique, return null
       if (index == MAX_ID) {
           // The loop only reaches 100 when every index from 1 to 99 was taken.
           conId = null;
       }

       DtvLog.i(TAG, "CasConnectionId generated with tvInputUseCase, id: %s", conId);

       return conId;
    }

    /**
     * @param sessionId session id to find
     * @return the matching CasSession, or null if none is found
     */
    public CasSession findCasSession(String sessionId) {
        // Returns the first match in hash-map iteration order, which is not creation order.
        for (String id : mCasConnections.keySet()) {
            CasConnection conn = mCasConnections.get(id);
            if (conn != null) {
                CasSession session = conn.findSession(sessionId);
                if (session != null) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Skips connections whose getCasWrapper() is null. "First" follows hash iteration order, so
     * which connection is picked can vary when several qualify.
     */
    public CasConnection findFirstConnection() {
        for (String id : mCasConnections.keySet()) {
            CasConnection conn = mCasConnections.get(id);
            if (conn != null && conn.getCasWrapper() != null) {
                return conn;
            }
        }

        return null;
    }

    /**
     * create default casWrapper
     * A connection is created and configured for each default CA system id.
     */
    private void makeDefaultCasWrapper() {
        DtvLog.i(TAG, "make DefaultCasWrapper");

        // A null or empty set creates no default connections.
        Set<Integer> ids = mCasWrapperManager.getDefaultCaSystemIds();
        if (ids != null && !ids.isEmpty()) {
            for (int id : ids) {
                // 100: background tv input use case
                CasConnection conn = createConnection(null, CasWrapper.CAS_USE_CASE_BACKGROUND, "default_" + id);
                if (conn != null) {
                    try {
                        conn.configure(id);
                    } catch (CasException e) {
                        // The connection stays in the map even when configure fails.
                        DtvLog.w(TAG, "createDefaultCasWrapper got exception");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * forwards project commands to the matching session or connection
     */
    @VisibleForTesting
    CasProjectListener.CommandCallback mProjectCommandCallback =
            new CasProjectListener.CommandCallback() {
                @Override
                public void onSessionCommand(
                        String sessionId, int module, int cmdId, byte[] data) throws CasException {
                    // The session is found by scanning every connection. A miss is logged rather
                    // than thrown back to the caller.
                    CasSession session = findCasSession(sessionId);
                    if (session != null) {
                        session.sendSessionCommand(module, cmdId, data);
                    } else {
                        DtvLog.e(TAG, "can't find matched CasSession: " + sessionId);
                    }
                }

                @Override
                public void onConnectionCommand(int module, int cmdId, byte[] data)
                        throws CasException {
                    // Connection-level commands go to a single connection, chosen by
                    // findFirstConnection().
                    CasConnection conn = findFirstConnection();

                    if (conn != null) {
                        conn.sendCommand(module, cmdId, data);
                    } else {
                        DtvLog.e(TAG, "can't find CasConnection with casWrapper");
                    }
                }
            };
}
