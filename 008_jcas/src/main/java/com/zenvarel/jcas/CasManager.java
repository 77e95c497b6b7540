/*
 * Keeps a registry of CAS connections keyed by string id and routes commands from the project
 * listener to them. The constructor builds a CasWrapperManager with the command callback and reads
 * the content-rating flag once. prepare() then prepares the wrapper manager and opens one
 * background connection per default CA system id. createConnection adds entries, deleteConnection
 * and closeConnections remove and close them, and release closes every connection before releasing
 * the wrapper manager. Session commands are matched by searching every connection's sessions,
 * while connection commands go to the first connection found that has a wrapper.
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
    static final String USE_CASE_TYPE_DEFAULT = "default";
    static final String USE_CASE_TYPE_PLAYBACK = "playback";
    static final String USE_CASE_TYPE_LIVE = "live";
    static final String USE_CASE_TYPE_RECORD = "record";
    static final String USE_CASE_TYPE_UNKNOWN = "unknown";

    static final String NOTIFICATION_CHANNEL_ID = "CAS";

    private static final int MAX_ID = 100;

    public static final int EMM_FILTERING_ON_TUNE = 0;
    public static final int EMM_FILTERING_ALWAYS = 1;

    public static final int START_CAS_SERVICE_ON_BOOT = 0;
    public static final int START_CAS_SERVICE_ON_REQUEST = 1;

    private final boolean mCasContentRatingEnabled;

    private final Context mContext;
    /**
     * Keys are generated ids such as live01, default_ ids built in makeDefaultCasWrapper, or ids
     * supplied by the caller; the concurrent map lets lookups iterate while entries are added or
     * removed.
     */
    @VisibleForTesting
    final Map<String, CasConnection> mCasConnections;

    @VisibleForTesting
    CasWrapperManager mCasWrapperManager;

    public CasManager() {
        DtvLog.d("JCas", "CasManager ctor");
        mContext = CasAppContext.getAppContext();
        // Field initializers run before the constructor body, so mProjectCommandCallback is
        // already set when passed here.
        mCasWrapperManager = new CasWrapperManager(mProjectCommandCallback);
        mCasConnections = new ConcurrentHashMap<>();
        // Read once and copied into each connection as it is created, so later changes in the
        // wrapper manager do not reach existing or new connections.
        mCasContentRatingEnabled = mCasWrapperManager.getCasContentRatingEnabled();
        AM_logVersionInfo();
    }

    private void AM_logVersionInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("------------------------------------------------------------\n");
        sb.append(String.format("branch name:          %s\n", BuildConfiguration.BRANCH_NAME));
        sb.append(String.format("%s\n", BuildConfiguration.COMMIT_CHANGE_ID));
        sb.append(String.format("issue id:             %s\n", BuildConfiguration.COMMIT_PD));
        sb.append(String.format("last changed:         %s\n", BuildConfiguration.LAST_CHANGED));
        sb.append(String.format("build-time:           %s\n", BuildConfiguration.BUILD_TIME));
        sb.append(String.format("build-name:           %s\n", BuildConfiguration.BUILD_NAME));
        sb.append(String.format(
                "uncommitted-file-num: %s\n", BuildConfiguration.GIT_UN_COMMIT_FILE_NUM));
        sb.append(String.format("version:              %s\n", BuildConfiguration.VERSION_NAME));
        sb.append("------------------------------------------------------------\n");
        DtvLog.i("JCas", "\n%s", sb.toString());
    }

    public void prepare() {
        DtvLog.i("JCas", "preparing cas manager");
        mCasWrapperManager.prepare(mContext);
        makeDefaultCasWrapper();
    }

    public int[] getDefaultCaSystemIds() {
        int[] caSystemIds = {};
        Set<Integer> set = mCasWrapperManager.getDefaultCaSystemIds();
        // Returns null rather than an empty array when the manager reports no default ids, so
        // callers must null-check.
        if (set == null || set.isEmpty()) {
            return null;
        }
        caSystemIds = set.stream().mapToInt(Integer::intValue).toArray();
        DtvLog.i("JCas", "caSystemIds length2 %d", caSystemIds.length);
        return caSystemIds;
    }

    public boolean canSupport(int caSystemId) {
        return mCasWrapperManager.canSupport(caSystemId);
    }

    public void closeConnections() {
        for (String id : mCasConnections.keySet()) {
            CasConnection casConnection = mCasConnections.get(id);
            // Iteration over a concurrent map is weakly consistent, so an entry removed meanwhile
            // can come back null from get.
            if (casConnection != null) {
                casConnection.close();
            }
        }
        // Cleared after closing so no closed connection stays findable by findCasSession or
        // findFirstConnection.
        mCasConnections.clear();
    }

    public void release() {
        DtvLog.i("JCas", "release");
        // Connections are closed before the wrapper manager they were built on is released.
        closeConnections();
        mCasWrapperManager.release();
    }

    public CasConnection createConnection(String name, int tvInputUseCase, String connId) {
        // A caller-supplied id is used as is; only a null id triggers numbering by use case.
        String id = connId != null ? connId : generateId(tvInputUseCase);
        if (id == null) {
            DtvLog.e("JCas", "createConnection generate id fail");
            return null;
        }
        DtvLog.i("JCas", "createConnection id: " + id);

        CasConnection connection = new CasConnection(mCasWrapperManager, name, tvInputUseCase, id);
        connection.setCasContentRatingEnabled(mCasContentRatingEnabled);
        // put replaces any connection already stored under the same id, and the replaced one is
        // not closed here.
        mCasConnections.put(id, connection);

        return connection;
    }

    public void deleteConnection(CasConnection connection) {
        if (connection == null) return;
        DtvLog.i("JCas", "deleteConnection id: " + connection.getConnectionId());
        // Removed from the map before closing so command routing cannot pick it up mid-close.
        mCasConnections.remove(connection.getConnectionId());
        connection.close();
    }

    /**
     * format: [useCase] + [NUMBER]  number counting from 1, eg: live01 live02 playback01.
     */
    private String generateId(int tvInputUseCase) {
        String useCase = null;
        String id = null;
        switch (tvInputUseCase) {
            case CasWrapper.CAS_USE_CASE_LIVE:
                useCase = USE_CASE_TYPE_LIVE;
                break;
            case CasWrapper.CAS_USE_CASE_PLAYBACK:
                useCase = USE_CASE_TYPE_PLAYBACK;
                break;
            case CasWrapper.CAS_USE_CASE_RECORD:
                useCase = USE_CASE_TYPE_RECORD;
                break;
            default:
                // Unrecognised use cases still get ids, numbered under the unknown prefix.
                useCase = USE_CASE_TYPE_UNKNOWN;
                DtvLog.e(
                        "JCas",
                        "generateId unsupported tvInputUseCase: " + tvInputUseCase);
        }

        // Tries suffixes 1 to 99 and takes the first free one: with live01 and live02 registered,
        // a live request yields live03, and a gap left by deleting live01 is reused first.
        int i = 1;
        while (i < MAX_ID) {
            id = useCase + String.format(Locale.getDefault(), "%02d", i);
            if (!mCasConnections.containsKey(id)) {
                break;
            }
            i++;
        }

        // i reaches MAX_ID only when all 99 ids for that prefix are taken, which makes
        // createConnection return null.
        if (i == MAX_ID) {
            id = null;
        }
        DtvLog.i("JCas", "CasConnectionId generated with tvInputUseCase, id: %s", id);

        return id;
    }

    public CasSession findCasSession(String sessionId) {
        for (String connId : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(connId);
            if (connection != null) {
                // Returns the first session matching the id in map iteration order, which is not
                // creation order.
                CasSession session = connection.findSession(sessionId);
                if (session != null) {
                    return session;
                }
            }
        }
        return null;
    }

    public CasConnection findFirstConnection() {
        // ConcurrentHashMap iteration order is not insertion order, so the first connection
        // depends on the hash layout of the ids.
        for (String connId : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(connId);
            // Connections without a wrapper are skipped because sendCommand needs one.
            if (connection != null && connection.getCasWrapper() != null) {
                return connection;
            }
        }
        return null;
    }

    private void makeDefaultCasWrapper() {
        CasConnection casConnection = null;
        DtvLog.i("JCas", "make DefaultCasWrapper");
        Set<Integer> set = mCasWrapperManager.getDefaultCaSystemIds();
        if (set == null || set.isEmpty()) return;
        for (int caSystemId : set) {
            casConnection =
                    createConnection(
                            null, CasWrapper.CAS_USE_CASE_BACKGROUND, USE_CASE_TYPE_DEFAULT + "_" + caSystemId);
            if (casConnection != null) {
                try {
                    casConnection.configure(caSystemId);
                } catch (CasException e) {
                    DtvLog.w("JCas", "createDefaultCasWrapper got exception");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Bridges commands from the project listener back into this manager's connections and
     * sessions.
     */
    @VisibleForTesting
    CasProjectListener.CommandCallback mProjectCommandCallback =
        new CasProjectListener.CommandCallback() {
            @Override
            public void onSessionCommand(
                    String sessionId, int serviceId, int eventId, byte[] data)
                    throws CasException {
                CasSession casSession = findCasSession(sessionId);
                if (casSession != null) {
                    casSession.sendSessionCommand(serviceId, eventId, data);
                } else {
                    // An unmatched session id is logged and dropped rather than thrown.
                    DtvLog.e("JCas", "can't find matched CasSession: " + sessionId);
                }
            }

            @Override
            public void onConnectionCommand(int serviceId, int eventId, byte[] data)
                    throws CasException {
                CasConnection connection = findFirstConnection();
                if (connection != null) {
                    // CasException from the connection propagates to the listener that invoked the
                    // callback.
                    connection.sendCommand(serviceId, eventId, data);
                } else {
                    DtvLog.e("JCas", "can't find CasConnection with casWrapper");
                }
            }
        };
}
