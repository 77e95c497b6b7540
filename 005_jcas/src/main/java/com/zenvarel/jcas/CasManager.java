/*
 * Keeps a registry of CAS connections keyed by string id, and routes commands from the CAS project
 * listener to those connections or their sessions. Construction wires a CasWrapperManager to the
 * command callback, reads the content-rating flag once and logs the build constants. prepare()
 * then prepares the wrapper manager and opens one background connection per default CA system id.
 * Connections enter through createConnection, which uses a given id or generates one from the use
 * case, and leave through deleteConnection, closeConnections or release. Session lookup and
 * connection commands scan the shared concurrent map.
 */
package com.zenvarel.jcas;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to manage CasConnections
 */
public class CasManager {
    // pre-defined use case type (tuner input)
    static final String USE_CASE_TYPE_DEFAULT = "default";
    static final String USE_CASE_TYPE_PLAYBACK = "playback";
    static final String USE_CASE_TYPE_LIVE = "live";
    static final String USE_CASE_TYPE_RECORD = "record";
    static final String USE_CASE_TYPE_UNKNOWN = "unknown";

    // Channels to get notifications from CAS system to the users.
    static final String NOTIFICATION_CHANNEL_ID = "CAS";

    /**
     * Exclusive bound on generated id suffixes, so generateId tries 1 through 99 for each use
     * case.
     */
    private static final int MAX_ID = 100;
    private final Context mContext;

    /**
     * EMM filtering modes; JCasBuilder.getEmmFilteringMode returns EMM_FILTERING_ON_TUNE.
     */
    public static final int EMM_FILTERING_ON_TUNE = 0;
    public static final int EMM_FILTERING_ALWAYS = 1;

    public static final int START_CAS_SERVICE_ON_BOOT = 0;
    public static final int START_CAS_SERVICE_ON_REQUEST = 1;

    /**
     * Read once in the constructor and copied into every connection createConnection builds, so
     * each connection gets the value as it was read at construction.
     */
    private final boolean mCasContentRatingEnabled;

    @VisibleForTesting
    CasWrapperManager mCasWrapperManager;
    @VisibleForTesting
    final Map<String, CasConnection> mCasConnections;

    public CasManager() {
        DtvLog.d("JCas", "CasManager ctor");
        mContext = CasAppContext.getAppContext();
        // The callback field's initializer has already run before this constructor body, so a
        // non-null callback is passed here.
        mCasWrapperManager = new CasWrapperManager(mProjectCommandCallback);
        mCasConnections = new ConcurrentHashMap<>();
        mCasContentRatingEnabled = mCasWrapperManager.getCasContentRatingEnabled();

        AM_logVersionInfo();
    }

    private void AM_logVersionInfo() {
        StringBuilder logInfo = new StringBuilder();

        logInfo.append("------------------------------------------------------------\n");
        logInfo.append(String.format("branch name:          %s\n",  BuildConfiguration.BRANCH_NAME));
        logInfo.append(String.format("%s\n",BuildConfiguration.COMMIT_CHANGE_ID));
        logInfo.append(String.format("issue id:             %s\n", BuildConfiguration.COMMIT_PD));
        logInfo.append(String.format("last changed:         %s\n",  BuildConfiguration.LAST_CHANGED));
        logInfo.append(String.format("build-time:           %s\n", BuildConfiguration.BUILD_TIME));
        logInfo.append(String.format("build-name:           %s\n",   BuildConfiguration.BUILD_NAME));
        logInfo.append(String.format("uncommitted-file-num: %s\n",   BuildConfiguration.GIT_UN_COMMIT_FILE_NUM));
        logInfo.append(String.format("version:              %s\n",   BuildConfiguration.VERSION_NAME));
        logInfo.append("------------------------------------------------------------\n");

        DtvLog.i("JCas", "\n%s", logInfo.toString());
    }

    /**
     * Prepares to support Cas client supports multiple clients with different usages/sessions.
     */
    public void prepare() {
        DtvLog.i("JCas","preparing cas manager");
        // use default-cas-wrappers for low info queries
        mCasWrapperManager.prepare(mContext);
        // Runs only after the wrapper manager is prepared with the context, so default connections
        // are built on a prepared manager.
        makeDefaultCasWrapper();
    }

    public int[] getDefaultCaSystemIds() {
        int[] caSystemIds = {};
        Set<Integer> ids = mCasWrapperManager.getDefaultCaSystemIds();

        // A null or empty id set makes this return null rather than an empty array, so the empty
        // initial value is never returned.
        if (ids != null && !ids.isEmpty()) {
            caSystemIds = ids.stream().mapToInt(Integer::intValue).toArray();
            DtvLog.i("JCas", "caSystemIds length2 %d", caSystemIds.length);
        } else {
            return null;
        }
        return caSystemIds;
    }

    /**
     * check if base cas library can support.
     */
    public boolean canSupport(int caSystemId) {
        return mCasWrapperManager.canSupport(caSystemId);
    }

    /**
     * Releases resources all CasConnection have used.
     */
    public void closeConnections() {
        // Iteration over a concurrent map's key set is weakly consistent, so an entry removed
        // during the loop makes get return null, and that entry is skipped.
        for (String connectionId : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(connectionId);
            if (connection != null) {
                connection.close();
            }
        }
        mCasConnections.clear();
    }

    /**
     * Releases all resources CasManager has used.
     */
    public void release() {
        DtvLog.i("JCas", "release");
        // Connections are closed before the wrapper manager they share is released.
        closeConnections();
        mCasWrapperManager.release();
    }

    /**
     * Creates CasConnection for new client.
     * Uses connectionId if it is not null, or generates a new one.
     * @param inputId tv input id
     * @param tvInputUseCase input use case.
     * @param connectionId if this is not null, use it.
     * Generated id (unique one) if it is null.
     *
     * @return new connection object, or null if something goes wrong
     */
    public synchronized CasConnection createConnection(String inputId, int tvInputUseCase, String connectionId) {
        // Holding the instance lock keeps generateId's free-slot check and the put below from
        // racing another creator; for example, use case record with record01 already taken yields
        // record02.
        String id =
                connectionId != null ? connectionId : generateId(tvInputUseCase);
        if (id == null) {
            DtvLog.e("JCas", "createConnection generate id fail");
            return null;
        }

        DtvLog.i("JCas", "createConnection id: " + id);
        CasConnection connection =
                new CasConnection(mCasWrapperManager, inputId, tvInputUseCase, id);
        connection.setCasContentRatingEnabled(mCasContentRatingEnabled);
        // An existing entry with the same id is replaced in the map and closed.
        CasConnection previous = mCasConnections.put(id, connection);
        if (previous != null) {
            previous.close();
        }
        return connection;
    }

    /**
     * Remove CasConnection
     * This also releases all resources the CasConnection uses.
     * @param connection to be removed.
     */
    public void deleteConnection(CasConnection connection) {
        if (connection == null) {
            return;
        }
        DtvLog.i("JCas", "deleteConnection id: " + connection.getConnectionId());
        // A connection already replaced under its id leaves the new entry in place.
        mCasConnections.remove(connection.getConnectionId(), connection);
        // The connection is closed even when the map no longer held it under its id.
        connection.close();
    }

    private String generateId(int tvInputUseCase) {
        String useCaseType;
        String id = null;

        // Unmatched use cases fall to the unknown prefix and still get an id such as unknown01.
        switch (tvInputUseCase) {
            case CasWrapper.CAS_USE_CASE_PLAYBACK: // playback
                useCaseType = USE_CASE_TYPE_PLAYBACK;
                break;
            case CasWrapper.CAS_USE_CASE_LIVE: // live
                useCaseType = USE_CASE_TYPE_LIVE;
                break;
            case CasWrapper.CAS_USE_CASE_RECORD: // record
                useCaseType = USE_CASE_TYPE_RECORD;
                break;
            default:
                useCaseType = USE_CASE_TYPE_UNKNOWN;
                DtvLog.e("JCas", "generateId unsupported tvInputUseCase: " +tvInputUseCase);
                break;
        }

        int i = 1;
        for (; i < MAX_ID; i++) {
            // Two-digit suffix: with live01 and live02 in the map, the loop stops at i = 3 and
            // returns live03.
            id = useCaseType + String.format(Locale.getDefault(), "%02d", i);
            if (!mCasConnections.containsKey(id)) {
                break;
            }
        }
        // i reaches MAX_ID only when every suffix from 01 through 99 is taken; the last candidate
        // is then discarded, and the null makes createConnection fail.
        if (i == MAX_ID) {
            id = null;
        }
        DtvLog.i("JCas", "CasConnectionId generated with tvInputUseCase, id: %s", id);
        return id;
    }

    /**
     * Find CasSession for the session id among all the CasConnections.
     * @param sessionId searching CasSession id.
     * @return session object if found, or null
     */
    public CasSession findCasSession(String sessionId) {
        // Scans each connection in map iteration order, which is not insertion order, and returns
        // the first session that matches.
        for (String connectionId : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(connectionId);
            if (connection != null) {
                CasSession session = connection.findSession(sessionId);
                if (session != null) {
                    return session;
                }
            }
        }
        return null;
    }

    public CasConnection findFirstConnection() {
        for (String connectionId : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(connectionId);
            // Connections without a wrapper are skipped, and the one returned is the first in map
            // iteration order, not necessarily the earliest created.
            if (connection != null && connection.getCasWrapper() != null) {
                return connection;
            }
        }
        return null;
    }

    private void makeDefaultCasWrapper() {
        DtvLog.i("JCas", "make DefaultCasWrapper");
        Set<Integer> sysIds = mCasWrapperManager.getDefaultCaSystemIds();
        if (sysIds != null && !sysIds.isEmpty()) {
            for (int sysId : sysIds) {
                CasConnection connection =
                        createConnection(null, CasWrapper.CAS_USE_CASE_BACKGROUND, "default_" + sysId);
                if (connection != null) {
                    try {
                        // A configure failure is only logged, and the connection stays registered
                        // under its default id.
                        connection.configure(sysId);
                    } catch (CasException e) {
                        DtvLog.w("JCas", "createDefaultCasWrapper got exception");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Session commands go to the session found by id, and connection commands go to the first
     * connection that has a wrapper; when no target is found, the command is logged and dropped
     * rather than thrown.
     */
    @VisibleForTesting
    CasProjectListener.CommandCallback mProjectCommandCallback =
        new CasProjectListener.CommandCallback() {
        @Override
        public void onSessionCommand(String sessionId, int serviceId, int eventId, byte[] data) throws CasException {
            CasSession session = findCasSession(sessionId);
            if (session != null) {
                session.sendSessionCommand(serviceId, eventId, data);
            } else {
                DtvLog.e("JCas", "can't find matched CasSession: " + sessionId);
            }
        }

        @Override
        public void onConnectionCommand(int serviceId, int eventId, byte[] data) throws CasException {
            CasConnection connection = findFirstConnection();
            if (connection != null) {
                connection.sendCommand(serviceId, eventId, data);
            } else {
                DtvLog.e("JCas", "can't find CasConnection with casWrapper");
            }
        }
    };


}
