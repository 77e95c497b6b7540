/*
 * Keeps the CAS connections of this process in a map keyed by connection id and routes commands to
 * them. The constructor builds a CasWrapperManager that calls back through
 * mProjectCommandCallback. prepare() must run next: it prepares that manager and then opens one
 * background connection for each default CA system id. Later connections come from
 * createConnection, either with the caller's id or with one made from the use case. Commands
 * coming back are passed to a session found by its id or to the first connection that has a
 * wrapper.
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
    final static String NOTIFICATION_CHANNEL_ID = "CAS";

    // prefixes of connection ids, chosen by tvInputUseCase
    final static String USE_CASE_TYPE_PLAYBACK = "playback";
    final static String USE_CASE_TYPE_LIVE = "live";
    final static String USE_CASE_TYPE_RECORD = "record";
    final static String USE_CASE_TYPE_DEFAULT = "default";
    final static String USE_CASE_TYPE_UNKNOWN = "unknown";

    /**
     * Exclusive upper bound on generated id suffixes, so at most 99 generated ids (01 to 99) exist
     * per use-case prefix.
     */
    private final static int MAX_ID = 100;

    public final static int EMM_FILTERING_ON_TUNE = 0;
    public final static int EMM_FILTERING_ALWAYS = 1;
    public final static int START_CAS_SERVICE_ON_BOOT = 0;
    public final static int START_CAS_SERVICE_ON_REQUEST = 1;

    private final Context mContext;
    /**
     * Keyed by connection id, either a generated id like "live01" or a caller-supplied id. A
     * concurrent map, since the command callback reads it while connections are added or removed.
     */
    @VisibleForTesting
    final Map<String, CasConnection> mCasConnections;
    @VisibleForTesting
    CasWrapperManager mCasWrapperManager;

    /**
     * Read once at construction and copied into every connection that createConnection makes.
     */
    private final boolean mCasContentRatingEnabled;

    public CasManager() {
        DtvLog.d("JCas", "CasManager ctor");
        mContext = CasAppContext.getAppContext();
        // mProjectCommandCallback is an instance field initializer, so it is already set when this
        // line runs, even though it is declared lower in the class.
        mCasWrapperManager = new CasWrapperManager(mProjectCommandCallback);
        mCasConnections = new ConcurrentHashMap<>();
        mCasContentRatingEnabled = mCasWrapperManager.getCasContentRatingEnabled();
        AM_logVersionInfo();
    }

    //调试相关，打印编译时版本信息
    private void AM_logVersionInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append("------------------------------------------------------------\n");
        sb.append(String.format("branch name:          %s\n", BuildConfiguration.BRANCH_NAME));
        sb.append(String.format("%s\n", BuildConfiguration.COMMIT_CHANGE_ID));
        sb.append(String.format("issue id:             %s\n", BuildConfiguration.COMMIT_PD));
        sb.append(String.format("last changed:         %s\n", BuildConfiguration.LAST_CHANGED));
        sb.append(String.format("build-time:           %s\n", BuildConfiguration.BUILD_TIME));
        sb.append(String.format("build-name:           %s\n", BuildConfiguration.BUILD_NAME));
        sb.append(String.format("uncommitted-file-num: %s\n", BuildConfiguration.GIT_UN_COMMIT_FILE_NUM));
        sb.append(String.format("version:              %s\n", BuildConfiguration.VERSION_NAME));
        sb.append("------------------------------------------------------------\n");

        DtvLog.i("JCas", "\n%s", sb.toString());
    }

    //CasManager初始化
    public void prepare() {
        DtvLog.i("JCas", "preparing cas manager");
        mCasWrapperManager.prepare(mContext);
        makeDefaultCasWrapper();
    }

    public int[] getDefaultCaSystemIds() {
        // Gives null, not an empty array, when the manager reports no default ids. Element order
        // follows the Set's iteration order.
        int[] caSystemIds = {};
        Set<Integer> caSystemIdSet = mCasWrapperManager.getDefaultCaSystemIds();

        if (caSystemIdSet != null && !(caSystemIdSet.isEmpty())) {
            caSystemIds = caSystemIdSet.stream().mapToInt(Integer::intValue).toArray();
            DtvLog.i("JCas", "caSystemIds length2 %d", caSystemIds.length);

            return caSystemIds;
        }
        return null;
    }

    public boolean canSupport(int caSystemId) {
        return mCasWrapperManager.canSupport(caSystemId);
    }

    /**
     * Closes every registered connection, default ones included, then empties the map so later
     * lookups find nothing.
     */
    public void closeConnections() {
        for (String id : mCasConnections.keySet()) {
            CasConnection conn = mCasConnections.get(id);
            if (conn != null)
                conn.close();
        }
        mCasConnections.clear();
    }

    public void release() {
        DtvLog.i("JCas", "release");

        // Connections are closed before the wrapper manager they were built with is released.
        closeConnections();
        mCasWrapperManager.release();
    }

    /**
     * A non-null requestedId is used as given. If a connection already has that id, put replaces
     * it in the map. Returns null only when no free generated id is left.
     */
    public CasConnection createConnection(String inputId, int tvInputUseCase, String requestedId) {

        String usedId = requestedId != null ? requestedId : generateId(tvInputUseCase);
        if (usedId == null) {
            DtvLog.e("JCas", "createConnection generate id fail");
            return null;
        }

        DtvLog.i("JCas", "createConnection id: " + usedId);
        CasConnection conn = new CasConnection(mCasWrapperManager, inputId, tvInputUseCase, usedId);
        conn.setCasContentRatingEnabled(mCasContentRatingEnabled);

        mCasConnections.put(usedId, conn);

        return conn;
    }

    public void deleteConnection(CasConnection conn) {
        if (conn == null) {
            return;
        }

        DtvLog.i("JCas", "deleteConnection id: " + conn.getConnectionId());

        // The connection is removed from the map before it is closed, so lookups stop finding it
        // first. A null argument is ignored.
        mCasConnections.remove(conn.getConnectionId());
        conn.close();
    }

    private String generateId(int tvInputUseCase) {
        String usedId = null;
        String tvInputUseCaseStr;

        switch (tvInputUseCase) {
            case CasWrapper.CAS_USE_CASE_PLAYBACK:
                tvInputUseCaseStr = USE_CASE_TYPE_PLAYBACK;
                break;
            case CasWrapper.CAS_USE_CASE_LIVE:
                tvInputUseCaseStr = USE_CASE_TYPE_LIVE;
                break;
            case CasWrapper.CAS_USE_CASE_RECORD:
                tvInputUseCaseStr = USE_CASE_TYPE_RECORD;
                break;
            // Unrecognised use cases still get ids, under the "unknown" prefix.
            default:
                tvInputUseCaseStr = USE_CASE_TYPE_UNKNOWN;
                DtvLog.e("JCas", "generateId unsupported tvInputUseCase: " + tvInputUseCase);
                break;
        }

        // first free id of the form <prefix>01 .. <prefix>99
        int idx = 1;
        for ( ; idx < MAX_ID; idx++) {
            usedId = tvInputUseCaseStr + String.format(Locale.getDefault(), "%02d", idx);
            if (!mCasConnections.containsKey(usedId)) {
                break;
            }
        }
        if (idx == MAX_ID) {
            usedId = null;
        }

        DtvLog.i("JCas", "CasConnectionId generated with tvInputUseCase, id: %s", usedId);
        return usedId;
    }

    /**
     * Searches connections in the map's iteration order and returns the first session whose
     * connection reports a match. Returns null if none matches.
     */
    public CasSession findCasSession(String casSessionId) {
        for (String id : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(id);
            if (connection == null)
                continue;
            CasSession casSession = connection.findSession(casSessionId);
            if (casSession != null) {
                return casSession;
            }
        }
        return null;
    }

    /**
     * "First" means first in ConcurrentHashMap iteration order, not creation order. Connections
     * without a wrapper are skipped.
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
     * Creates one background connection per default CA system id. For example, id 1234 gets the
     * connection id "default_1234", with no input id.
     */
    private void makeDefaultCasWrapper() {
        DtvLog.i("JCas", "make DefaultCasWrapper");

        Set<Integer> caSystemIds = mCasWrapperManager.getDefaultCaSystemIds();
        if (caSystemIds == null || caSystemIds.isEmpty())
            return;
        for(int caSystemId : caSystemIds) {
            CasConnection defConn = createConnection(null,
                    CasWrapper.CAS_USE_CASE_BACKGROUND, "default_" + caSystemId);
            if (defConn != null) {
                try {
                    // A configure failure is only logged, and the connection stays registered in
                    // the map.
                    defConn.configure(caSystemId);
                } catch (CasException e) {
                    DtvLog.w("JCas", "createDefaultCasWrapper got exception");
                    e.printStackTrace();
                }
            }
        }
    }



    @VisibleForTesting
    CasProjectListener.CommandCallback mProjectCommandCallback = new CasProjectListener.CommandCallback() {
        @Override
        public void onSessionCommand(String casSessionId, int serviceId,
                                     int eventId, byte[] params) throws CasException {
            CasSession casSession = findCasSession(casSessionId);
            if (casSession != null) {
                casSession.sendSessionCommand(serviceId, eventId, params);
            } else {
                DtvLog.e("JCas", "can't find matched CasSession: " + casSessionId);
            }
        }

        @Override
        public void onConnectionCommand(int serviceId, int eventId, byte[] params) throws CasException {
            CasConnection conn = findFirstConnection();
            if (conn != null)
                conn.sendCommand(serviceId, eventId, params);
            else
                DtvLog.e("JCas", "can't find CasConnection with casWrapper");
        }
    };
}
