/*
 * CasManager keeps a registry of CasConnection objects keyed by string id, and all of them share
 * one CasWrapperManager that is built in the constructor with this class's command callback. After
 * construction, prepare() readies the wrapper manager and opens one background connection for each
 * default CA system id. release() closes every connection and then releases the wrapper manager.
 * Commands coming back through the callback go either to the session whose id matches, found by
 * scanning every connection, or to the first connection that holds a cas wrapper.
 */
package com.zenvarel.jcas;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** @hide */
public class CasManager {
    static final String USE_CASE_TYPE_DEFAULT = "default";
    static final String USE_CASE_TYPE_PLAYBACK = "playback";
    static final String USE_CASE_TYPE_LIVE = "live";
    static final String USE_CASE_TYPE_RECORD = "record";
    static final String USE_CASE_TYPE_UNKNOWN = "unknown";

    static final String NOTIFICATION_CHANNEL_ID = "CAS";
    /**
     * generateId tries suffixes 1 through 99 only, so each prefix can yield at most 99 generated
     * ids; once all are taken, generateId returns null and createConnection returns null.
     */
    private static final int MAX_ID = 100;

    public static final int EMM_FILTERING_ON_TUNE = 0;
    public static final int EMM_FILTERING_ALWAYS = 1;

    public static final int START_CAS_SERVICE_ON_BOOT = 0;
    public static final int START_CAS_SERVICE_ON_REQUEST = 1;

    private final Context mContext;

    /**
     * Read once in the constructor, and each new connection is given this captured value.
     */
    private final boolean mCasContentRatingEnabled;

    @VisibleForTesting
    CasWrapperManager mCasWrapperManager;
    @VisibleForTesting
    final Map<String, CasConnection> mCasConnections;

    public CasManager() {
        DtvLog.d("JCas", "CasManager ctor");
        mContext = CasAppContext.getAppContext();
        // Instance field initializers run before the constructor body, so mProjectCommandCallback,
        // declared further down, is already assigned when it is passed here.
        mCasWrapperManager = new CasWrapperManager(mProjectCommandCallback);
        mCasConnections = new ConcurrentHashMap<>();

        mCasContentRatingEnabled = mCasWrapperManager.getCasContentRatingEnabled();

        AM_logVersionInfo();
    }

    private void AM_logVersionInfo() {
        StringBuilder builder = new StringBuilder();

        builder.append("------------------------------------------------------------\n");
        builder.append(String.format("branch name:          %s\n", BuildConfiguration.BRANCH_NAME));
        builder.append(String.format("%s\n", BuildConfiguration.COMMIT_CHANGE_ID));
        builder.append(String.format("issue id:             %s\n", BuildConfiguration.COMMIT_PD));
        builder.append(String.format("last changed:         %s\n", BuildConfiguration.LAST_CHANGED));
        builder.append(String.format("build-time:           %s\n", BuildConfiguration.BUILD_TIME));
        builder.append(String.format("build-name:           %s\n", BuildConfiguration.BUILD_NAME));
        builder.append(String.format("uncommitted-file-num: %s\n", BuildConfiguration.GIT_UN_COMMIT_FILE_NUM));
        builder.append(String.format("version:              %s\n", BuildConfiguration.VERSION_NAME));
        builder.append("------------------------------------------------------------\n");

        DtvLog.i("JCas", "\n%s", builder.toString());
    }

    public void prepare() {
        DtvLog.i("JCas", "preparing cas manager");
        // The wrapper manager is prepared first because makeDefaultCasWrapper reads its default CA
        // system ids and configures connections that rely on it.
        mCasWrapperManager.prepare(mContext);

        makeDefaultCasWrapper();
    }

    public boolean canSupport(int casSystemId) {
        return mCasWrapperManager.canSupport(casSystemId);
    }

    /**
     * Each connection is closed before the map is cleared, so the map keeps no closed entries.
     */
    public void closeConnections() {
        for (String id : mCasConnections.keySet()) {
            CasConnection conn = mCasConnections.get(id);
            if (conn != null) {
                conn.close();
            }
        }
        mCasConnections.clear();
    }

    public void release() {
        DtvLog.i("JCas", "release");
        closeConnections();
        mCasWrapperManager.release();
    }

    public CasConnection createConnection(String tunerInputId, int tvInputUseCase, String id) {
        // A caller-supplied id is used as given, and put replaces any entry already mapped under
        // that id; only a null id makes the method generate one.
        String connId = id;
        if (connId == null) {
            connId = generateId(tvInputUseCase);
            if (connId == null) {
                DtvLog.e("JCas", "createConnection generate id fail");
                return null;
            }
        }

        DtvLog.i("JCas", "createConnection id: " + connId);

        CasConnection casConnection = new CasConnection(mCasWrapperManager, tunerInputId, tvInputUseCase, connId);
        casConnection.setCasContentRatingEnabled(mCasContentRatingEnabled);
        mCasConnections.put(connId, casConnection);

        return casConnection;
    }

    public void deleteConnection(CasConnection conn) {
        if (conn == null) {
            return;
        }

        DtvLog.i("JCas", "deleteConnection id: " + conn.getConnectionId());

        mCasConnections.remove(conn.getConnectionId());
        conn.close();
    }

    /**
     * The prefix comes from the use case and the suffix is the lowest free two-digit number; for a
     * live use case with "live01" and "live02" already mapped, the loop returns "live03". Use
     * cases not listed, including background, get the "unknown" prefix.
     */
    private String generateId(int tvInputUseCase) {
        String prefix = USE_CASE_TYPE_UNKNOWN;
        switch (tvInputUseCase) {
            case CasWrapper.CAS_USE_CASE_PLAYBACK:
                prefix = USE_CASE_TYPE_PLAYBACK;
                break;
            case CasWrapper.CAS_USE_CASE_LIVE:
                prefix = USE_CASE_TYPE_LIVE;
                break;
            case CasWrapper.CAS_USE_CASE_RECORD:
                prefix = USE_CASE_TYPE_RECORD;
                break;
            default:
                DtvLog.e("JCas", "generateId unsupported tvInputUseCase: " + tvInputUseCase);
                break;
        }
        // Stays null only if all 99 candidates are already keys in the map.
        String id = null;
        for (int i = 1; i < MAX_ID; i++) {
            String candidate = prefix + String.format(Locale.getDefault(), "%02d", i);
            if (!mCasConnections.containsKey(candidate)) {
                id = candidate;
                break;
            }
        }
        DtvLog.i("JCas", "CasConnectionId generated with tvInputUseCase, id: %s", id);
        return id;
    }

    /**
     * Scans connections in the map's iteration order, which ConcurrentHashMap does not tie to
     * insertion order, and returns the first session that any connection reports for the id, or
     * null if none does.
     */
    public CasSession findCasSession(String sessionId) {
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
     * Here "first" means first in map iteration order, not the earliest created; connections
     * without a cas wrapper are skipped.
     */
    public CasConnection findFirstConnection() {
        for (String id : mCasConnections.keySet()) {
            CasConnection conn = mCasConnections.get(id);

            if (conn != null) {
                // use the first connection that has a cas wrapper
                if (conn.getCasWrapper() != null) {
                    return conn;
                }
            }
        }
        return null;
    }

    /**
     * For each default CA system id this creates a background connection with the fixed id
     * "default_" plus the number, so system id 5 gives "default_5". If configure throws, the
     * failure is logged and the connection stays in the map unconfigured.
     */
    private void makeDefaultCasWrapper() {
        DtvLog.i("JCas", "make DefaultCasWrapper");
        Set<Integer> ids = mCasWrapperManager.getDefaultCaSystemIds();
        if (ids != null && !ids.isEmpty()) {
            for (int casSystemId : ids) {
                CasConnection conn = createConnection(null, CasWrapper.CAS_USE_CASE_BACKGROUND,
                        "default_" + casSystemId);
                if (conn != null) {
                    try {
                        conn.configure(casSystemId);
                    } catch (CasException e) {
                        DtvLog.w("JCas", "createDefaultCasWrapper got exception");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Handed to the CasWrapperManager in the constructor, so commands it reports are dispatched
     * back through this manager's connection map.
     */
    @VisibleForTesting
    CasProjectListener.CommandCallback mProjectCommandCallback = new CasProjectListener.CommandCallback() {

        public void onSessionCommand(String sessionId, int serviceId,
         int eventId, byte [] data) throws CasException {
            // A missing session is only logged, so the command is dropped and no exception reaches
            // the caller.
            CasSession session = findCasSession(sessionId);
            if (session != null) {
                session.sendSessionCommand(serviceId, eventId, data);
            } else {
                DtvLog.e("JCas", "can't find matched CasSession: " + sessionId);
            }
        }

        public void onConnectionCommand(int serviceId, int eventId, byte [] data) throws CasException {
            // Connection-level commands go to one connection only, the first found that has a cas
            // wrapper.
            CasConnection conn = findFirstConnection();

            if (conn != null) {
                conn.sendCommand(serviceId, eventId, data);
            } else {
                DtvLog.e("JCas", "can't find CasConnection with casWrapper");
            }
        }
    };

}
