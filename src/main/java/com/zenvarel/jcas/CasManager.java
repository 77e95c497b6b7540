/*
 * Tracks the CAS connections of TV input sessions in a concurrent map keyed by connection id, and
 * routes vendor commands to them. The constructor builds a CasWrapperManager wired to the command
 * callback at the end of the class. prepare() must run next: when EMM filtering is always on it
 * creates the EMM manager, and it makes one configured background connection per default CA system
 * id. createConnection and deleteConnection keep the map current and the lookups scan it.
 * release() closes every connection before the EMM and wrapper managers.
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

  /**
   * Exclusive bound for generated id numbers. Each use-case type can use ids 01 through 99, so
   * there are at most 99 generated connections per type.
   */
  private static final int MAX_ID = 100;

  public static final int EMM_FILTERING_ON_TUNE = 0;
  public static final int EMM_FILTERING_ALWAYS = 1;

  public static final int START_CAS_SERVICE_ON_BOOT = 0;
  public static final int START_CAS_SERVICE_ON_REQUEST = 1;

  private final Context mContext;
  private final boolean mCasContentRatingEnabled;

  /**
   * Shared by every method. It is a ConcurrentHashMap, so lookups and iteration can run while the
   * synchronized createConnection inserts entries.
   */
  @VisibleForTesting final Map<String, CasConnection> mCasConnections;

  @VisibleForTesting CasWrapperManager mCasWrapperManager;

  @VisibleForTesting CasEmmManager mCasEmmManager;

  /**
   * mProjectCommandCallback is an instance field initializer, so it is already set when the
   * constructor body passes it to CasWrapperManager. The content-rating flag is read once here and
   * copied into every connection created later.
   */
  public CasManager() {
    DtvLog.d("JCas", "CasManager ctor");
    mContext = CasAppContext.getAppContext();
    mCasWrapperManager = new CasWrapperManager(mProjectCommandCallback);
    mCasConnections = new ConcurrentHashMap<String, CasConnection>();
    mCasContentRatingEnabled = mCasWrapperManager.getCasContentRatingEnabled();
    AM_logVersionInfo();
  }

  private void AM_logVersionInfo() {
    StringBuilder logInfo = new StringBuilder();

    logInfo.append("------------------------------------------------------------\n");
    logInfo.append(String.format("branch name:          %s\n", BuildConfiguration.BRANCH_NAME));
    logInfo.append(String.format("%s\n", BuildConfiguration.COMMIT_CHANGE_ID));
    logInfo.append(String.format("issue id:             %s\n", BuildConfiguration.COMMIT_PD));
    logInfo.append(String.format("last changed:         %s\n", BuildConfiguration.LAST_CHANGED));
    logInfo.append(String.format("build-time:           %s\n", BuildConfiguration.BUILD_TIME));
    logInfo.append(String.format("build-name:           %s\n", BuildConfiguration.BUILD_NAME));
    logInfo.append(String.format("uncommitted-file-num: %s\n", BuildConfiguration.GIT_UN_COMMIT_FILE_NUM));
    logInfo.append(String.format("version:              %s\n", BuildConfiguration.VERSION_NAME));
    logInfo.append("------------------------------------------------------------\n");

    DtvLog.i("JCas", "\n%s", logInfo.toString());
  }

  /**
   * The order matters. The wrapper manager is prepared first so that the filtering mode and the
   * default ids can be read. The EMM manager is created before the default connections so that
   * they get its callback, and it is prepared last with the map that now holds them. In always
   * mode, a second call closes the old EMM manager.
   */
  public void prepare() {
    DtvLog.i("JCas", "preparing cas manager");
    mCasWrapperManager.prepare(mContext);
    if (mCasWrapperManager.getEmmFilteringMode() == EMM_FILTERING_ALWAYS) {
      if (mCasEmmManager != null) {
        mCasEmmManager.close();
      }
      mCasEmmManager = new CasEmmManager(mContext);
    }
    makeDefaultCasWrapper();
    if (mCasEmmManager != null) {
      mCasEmmManager.prepare(mCasConnections);
    }
  }

  /**
   * Returns null, not an empty array, when no default ids are reported. Otherwise the set is
   * unboxed in its iteration order, so {5, 7} becomes a two-element array.
   */
  public int[] getDefaultCaSystemIds() {
    int []caSystemIds = new int[] {};
    Set<Integer> defaultCaSystemIds = mCasWrapperManager.getDefaultCaSystemIds();
    if (defaultCaSystemIds != null && !defaultCaSystemIds.isEmpty()) {
      caSystemIds = defaultCaSystemIds.stream().mapToInt(i -> i).toArray();
      DtvLog.i("JCas", "caSystemIds length2 %d", caSystemIds.length);
    } else {
      return null;
    }

    return caSystemIds;
  }

  public boolean canSupport(int caSystemId) {
    return mCasWrapperManager.canSupport(caSystemId);
  }

  /**
   * Iteration over the concurrent key set is weakly consistent, and get() returns null if another
   * thread removed the entry meanwhile. The map is cleared only after each visited connection is
   * closed.
   */
  public void closeConnections() {
    Set<String> IDs = mCasConnections.keySet();
    for (String ID : IDs) {
      CasConnection casConnection = mCasConnections.get(ID);
      if (casConnection != null) {
        casConnection.close();
      }
    }
    mCasConnections.clear();
  }

  public void release() {
    DtvLog.i("JCas", "release");
    closeConnections();
    if (mCasEmmManager != null) {
      mCasEmmManager.close();
    }
    mCasWrapperManager.release();
  }

  public synchronized CasConnection createConnection(
      String tvInputSessionId, int tvInputUseCase, String casConnectionId) {
    String connectionId;

    // A caller-supplied id is used as given and is not checked against existing keys, so put()
    // below replaces any connection already stored under it, and the replaced one is closed.
    if (casConnectionId != null) {
      connectionId = casConnectionId;
    } else {
      // Generated ids come from the use case, for example live01. The id is null when all 99 slots
      // of that type are taken.
      connectionId = generateId(tvInputUseCase);
    }

    if (connectionId == null) {
      DtvLog.e("JCas", "createConnection generate id fail");
      return null;
    }

    DtvLog.i("JCas", "createConnection id: " + connectionId);
    CasConnection casConnection =
        new CasConnection(mCasWrapperManager, tvInputSessionId, tvInputUseCase, connectionId);
    // The flag and, in always-filtering mode, the EMM callback are set before the connection
    // becomes visible in the map.
    casConnection.setCasContentRatingEnabled(mCasContentRatingEnabled);
    if (mCasEmmManager != null) {
      casConnection.setCallback(mCasEmmManager.getCasConnectionCallback());
    }

      CasConnection previous = mCasConnections.put(connectionId, casConnection);
      if (previous != null) {
        previous.close();
      }

    return casConnection;
  }

  public void deleteConnection(CasConnection connection) {
    if (connection == null) {
      return;
    }

    DtvLog.i("JCas", "deleteConnection id: " + connection.getConnectionId());
    // The connection is removed from the map before it is closed, so lookups stop finding it
    // first. A connection already replaced under its id leaves the new entry in place.
    mCasConnections.remove(connection.getConnectionId(), connection);
    connection.close();
  }

  private String generateId(int tvInputUseCase) {
    String id = null;
    String casUseCaseType;
    int i;

    // 300 = playback, 400 = live, 500 = record
    switch (tvInputUseCase) {
      case CasWrapper.CAS_USE_CASE_PLAYBACK:
        casUseCaseType = USE_CASE_TYPE_PLAYBACK;
        break;
      case CasWrapper.CAS_USE_CASE_LIVE:
        casUseCaseType = USE_CASE_TYPE_LIVE;
        break;
      case CasWrapper.CAS_USE_CASE_RECORD:
        casUseCaseType = USE_CASE_TYPE_RECORD;
        break;

      default:
        casUseCaseType = USE_CASE_TYPE_UNKNOWN;
        DtvLog.e("JCas", "generateId unsupported tvInputUseCase: " + tvInputUseCase);
        break;
    }

    // Probes suffixes from 01 upward and stops at the first free one. With live01 and live02
    // taken, a live use case yields live03. An unsupported use case still gets an id such as
    // unknown01.
    for (i = 1; i < MAX_ID; i++) {
      id = casUseCaseType + String.format(Locale.getDefault(), "%02d", i);
      if (!mCasConnections.containsKey(id)) {
        break;
      }
    }

    // i reaches MAX_ID only when the loop got past 99 without a break, meaning every id of this
    // type is in use.
    if (i == MAX_ID) {
      id = null;
    }

    DtvLog.i("JCas", "CasConnectionId generated with tvInputUseCase, id: %s", id);
    return id;
  }

  /**
   * Asks each connection, in map iteration order, to match the session string and returns the
   * first hit. Returns null when nothing matches or the map is empty.
   */
  public CasSession findCasSession(String sessionString) {
    Set<String> IDs = mCasConnections.keySet();
    for (String ID : IDs) {
      CasConnection connection = mCasConnections.get(ID);
      if (connection != null) {
        CasSession session = connection.findSession(sessionString);
        if (session != null) {
          return session;
        }
      }
    }
    return null;
  }

  /**
   * Iteration order of a ConcurrentHashMap is not insertion order, so this is not necessarily the
   * oldest connection. Connections without a wrapper are skipped.
   */
  public CasConnection findFirstConnection() {
    Set<String> IDs = mCasConnections.keySet();
    for (String ID : IDs) {
      CasConnection connection = mCasConnections.get(ID);
      if (connection != null && connection.getCasWrapper() != null) {
        return connection;
      }
    }
    return null;
  }

  /**
   * The fixed id default_ plus the CA system id bypasses generateId, so a repeat call replaces and
   * closes the earlier connection. A CasException for one id is logged and the loop continues,
   * which leaves that connection in the map unconfigured.
   */
  private void makeDefaultCasWrapper() {
    DtvLog.i("JCas", "make DefaultCasWrapper");
    Set<Integer> defaultCaSystemIds = mCasWrapperManager.getDefaultCaSystemIds();
    if (defaultCaSystemIds != null && !defaultCaSystemIds.isEmpty()) {
      for (int casSystemId : defaultCaSystemIds) {
        CasConnection conn = createConnection(null, CasWrapper.CAS_USE_CASE_BACKGROUND, "default_" + casSystemId);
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
   * Receives the commands that CasProjectListener forwards. Session commands go to the connection
   * that owns the named session, and connection commands go to the one findFirstConnection picks.
   * A missing target is only logged, while a CasException from the target propagates to the
   * caller.
   */
  @VisibleForTesting
  CasProjectListener.CommandCallback mProjectCommandCallback =
      new CasProjectListener.CommandCallback() {
        @Override
        public void onSessionCommand(String sessionId, int serviceId, int eventId, byte[] data)
            throws CasException {
          CasSession session = findCasSession(sessionId);
          if (session != null) {
            session.sendSessionCommand(serviceId, eventId, data);
          } else {
            DtvLog.e("JCas", "can't find matched CasSession: " + sessionId);
          }
        }

        @Override
        public void onConnectionCommand(int serviceId, int eventId, byte[] data)
            throws CasException {
          CasConnection casConnection = findFirstConnection();
          if (casConnection != null) {
            casConnection.sendCommand(serviceId, eventId, data);
          } else {
            DtvLog.e("JCas", "can't find CasConnection with casWrapper");
          }
        }
      };
}
