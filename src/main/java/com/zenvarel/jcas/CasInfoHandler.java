/*
 * Keeps the CA entries of one program, one per ECM pid, for the targeted CA system, and owns each
 * entry's CAS session, descrambler and ECM handler. updateCasInfoArray builds the entries from a
 * parsed list and carries old sessions and descramblers over where they still fit.
 * createTargetDescrambler must then run before casSessionPrepare, which creates an EcmHandler only
 * for entries that already have a descrambler. addDescramblerPid and removeDescramblerPid attach
 * or detach ES pids. ECM sections reach the handlers through extractor section listeners,
 * installed here or on CasEvent requests from the CAS wrapper, depending on
 * isCasWrapperToHandleEcmFilters. clear and clearCasInfo release every resource an entry holds.
 */
package com.zenvarel.jcas;

import android.media.tv.tuner.Descrambler;
import android.media.tv.tuner.filter.Filter;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;
import com.zenvarel.jcas.dtvcommon.log.DtvLogger;
import com.zenvarel.jcas.sipsi.mpeg.Section;
import com.zenvarel.jcas.sipsi.mpeg.SectionFilter;
import com.zenvarel.jcas.tuner.TunerTsExtractor;

import java.util.ArrayList;
import java.util.Arrays;

public class CasInfoHandler {
    private final CasConnection mCasConnection;
    private final DtvLogger mDtvLog;
    private final TunerTsExtractor mExtractor;
    /**
     * Keyed by ECM pid. updateCasInfoArray replaces the whole array instead of editing it, so any
     * reference taken before an update goes stale.
     */
    private SparseArray<CasInfo> mCasInfoArray;
    /**
     * -1 means no target yet. Only updateCasInfoArray sets it, as its last step, and the
     * descrambler and session setup methods do nothing while it is -1.
     */
    private int mTargetCaSystemId;
    /**
     * Set to true at the start of every update, then cleared on the first update, on a scramble
     * mode change, or when an old entry finds no match.
     */
    boolean mIsReuseAble = false;

    public CasInfoHandler(CasConnection casConnection, TunerTsExtractor extractor, DtvLogger logger) {
        mCasConnection = casConnection;
        mCasInfoArray = new SparseArray<>();
        mTargetCaSystemId = -1;
        mExtractor = extractor;
        mDtvLog = logger;
    }

    /**
     * Opens at most one descrambler per target entry. Entries carried over by getReuseCasInfo
     * already hold the old one and are only logged. If the tuner is null, the entry stays without
     * a descrambler, and casSessionPrepare will then create no EcmHandler for it.
     */
    protected void createTargetDescrambler() {
        if (mTargetCaSystemId == -1) {
            mDtvLog.w("no target ca system id cancel createDescrambler");
            return;
        }

        for (int i = 0; i < mCasInfoArray.size(); ++i) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (casInfo.caSystemId == mTargetCaSystemId) {
                if (casInfo.descrambler == null) {
                    if (mExtractor.getTuner() != null) {
                        DtvLog.i("CasInfoHandler", "Tuner:" +  mExtractor.getTuner());
                        casInfo.descrambler = mExtractor.getTuner().openDescrambler();
                        mDtvLog.i("descrambler created for ecm pid: 0x%x", casInfo.ecmPid);
                    }
                    else {
                        mDtvLog.e("Tuner is null!");
                    }

                } else {
                    mDtvLog.i("descrambler reused for ecm pid: 0x%x", casInfo.ecmPid);
                }
            }
        }
    }

    /**
     * Only the first entry that lists the pid and has a descrambler gets it, because of the break.
     * A pid owned by no such entry is logged at debug level and dropped.
     */
    protected void addDescramblerPid(int pid, Filter filter){
        boolean addToDescrambler = false;
        for(int i = 0; i < mCasInfoArray.size(); i++) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (casInfo.scrambledEsPids.contains(pid) && casInfo.descrambler != null) {
                mDtvLog.i("add pid: 0x%x", pid);
                // The leading PID_TYPE_T is passed unchanged to addPid and must match the value
                // given to removePid below.
                casInfo.descrambler.addPid(Descrambler.PID_TYPE_T, pid, filter);
                addToDescrambler = true;
                break;
            }
        }
        if (!addToDescrambler)
            mDtvLog.d("could not add pid to descrambler for pid: 0x%x", pid);

    }

    /**
     * Matches entries exactly as addDescramblerPid does, so a pid added there is removed from the
     * same descrambler. An unmatched pid is ignored silently.
     */
    protected void removeDescramblerPid(int pid, Filter filter){
        for(int i = 0; i < mCasInfoArray.size(); i++) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (casInfo.scrambledEsPids.contains(pid) && casInfo.descrambler != null) {
                mDtvLog.i("remove pid: 0x%x", pid);
                casInfo.descrambler.removePid(Descrambler.PID_TYPE_T, pid, filter);
                break;
            }
        }
    }

    /**
     * Looks at every entry, whatever its system id or descrambler state.
     */
    protected boolean isPidScrambled(int esPid) {
        for(int i = 0; i < mCasInfoArray.size(); i++) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (casInfo.scrambledEsPids.contains(esPid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a session only where none exists. It builds a new EcmHandler on every call,
     * replacing any earlier one. A CasException is only printed, and the loop goes on to the next
     * entry.
     */
    protected void casSessionPrepare(int casUsage) {
        mDtvLog.i("with casUsage: %d", casUsage);
        if (mTargetCaSystemId == -1) {
            mDtvLog.w("no target ca system id cancel createTargetCasSession");
            return;
        }

        for (int i = 0; i < mCasInfoArray.size(); ++i) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (casInfo.caSystemId == mTargetCaSystemId) {
                try {
                    if (casInfo.casSession == null) {
                        casInfo.casSession = mCasConnection.createSession(casUsage, casInfo.scramblingMode);
                        mDtvLog.i("create casSession for ecm pid: 0x%x", casInfo.ecmPid);
                    } else {
                        mDtvLog.i("reuse casSession for ecm pid: 0x%x", casInfo.ecmPid);
                    }

                    if (casInfo.descrambler != null) {
                        mDtvLog.i("create ecmHandler");
                        casInfo.ecmHandler =
                                new EcmHandler(casInfo.casSession, casInfo.descrambler,
                                        casInfo.ecmPid, casInfo.privateData, mDtvLog,
                                        mCasConnection.isCasWrapperToHandleEcmFilters());
                        // In local mode, two repeating listeners are installed on the ECM pid, one
                        // per table id.
                        if (!mCasConnection.isCasWrapperToHandleEcmFilters()) {
                            // ECM table ids 0x80 and 0x81
                            AM_startEcmFilter(casInfo.ecmPid, 128);
                            AM_startEcmFilter(casInfo.ecmPid, 129);
                        }
                    }
                } catch (CasException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected boolean isSameScrambleMode(@NonNull CasInfo oldOne,
                                       @NonNull CasInfo newOne) {
        return (oldOne.scramblingMode == newOne.scramblingMode
                && oldOne.caSystemId == newOne.caSystemId);
    }

    /**
     * Example: old pids {0x100,0x101} with ECM 0x20, and new pids {0x100,0x101} with ECM 0x21 in
     * the same mode, match on the pid lists. Different pids with the same ECM pid also match. The
     * pid lists are compared element by element in iteration order.
     */
    protected boolean isReusableCasInfo(@NonNull CasInfo oldOne,
                                      @NonNull CasInfo newOne) {
        return (isSameScrambleMode(oldOne, newOne)
                && (Arrays.equals(oldOne.scrambledEsPids.toArray(), newOne.scrambledEsPids.toArray())
                    || oldOne.ecmPid == newOne.ecmPid));
    }

    protected boolean isReuseAble() {
        return mIsReuseAble;
    }

    /**
     * Merges input entries that share an ECM pid, then reconciles the result with the current
     * entries in one of three cases.
     */
    protected void updateCasInfoArray(@NonNull ArrayList<CasInfo> casInfoList, boolean esLevelEncryption, int targetSystemId) {
        SparseArray<CasInfo> targetCasInfoArray = new SparseArray<>();
        SparseArray<CasInfo> updatedCasInfoArray = new SparseArray<>();

        mIsReuseAble = true;

        // Runs against the old entries and the old target id, since both are replaced only further
        // down.
        resetEcmFilters(true);

        // Pick CA infos matching the target CA system Id as well
        // as track the scrambled ES pids for each CA info.
        for (CasInfo casInfo : casInfoList) {
            if (targetSystemId != casInfo.caSystemId) {
                continue;
            }

            if (esLevelEncryption && casInfo.isProgramLevel) {
                mDtvLog.i("es level encryption - skip program level");
                continue;
            }

            mDtvLog.i("find targeted ecmPid: 0x%x", casInfo.ecmPid);

            // Example: two inputs with ECM 0x30, carrying pids {0x100} and {0x101}, end up as one
            // copy holding both pids.
            CasInfo targetedCasInfo = targetCasInfoArray.get(casInfo.ecmPid);
            if (targetedCasInfo == null) {
                mDtvLog.i("to create new one");
                targetedCasInfo = new CasInfo(casInfo);
            } else {
                mDtvLog.i("find recorded casInfo");
            }
            targetedCasInfo.scrambledEsPids.addAll(casInfo.scrambledEsPids);
            targetCasInfoArray.put(targetedCasInfo.ecmPid, targetedCasInfo);
        }

        // Nothing held before, so nothing can be reused.
        if (mCasInfoArray.size() == 0) {
            mDtvLog.i("first pmt use targetedCasInfoArray size: %d", targetCasInfoArray.size());
            mCasInfoArray = targetCasInfoArray;
            mIsReuseAble = false;
        } else if (mCasInfoArray.size() == 1 && targetCasInfoArray.size() == 1) {
            CasInfo oldCasInfo = mCasInfoArray.valueAt(0);
            CasInfo newCasInfo = targetCasInfoArray.valueAt(0);

            if (isSameScrambleMode(oldCasInfo, newCasInfo)) {
                mDtvLog.i("find same scrambled mode reuse casSession and descrambler");
                mDtvLog.i("need to create ecm handler");
                CasInfo reuseCas = getReuseCasInfo(oldCasInfo, newCasInfo);
                updatedCasInfoArray.put(reuseCas.ecmPid, reuseCas);
            } else {
                mDtvLog.i("scramble mode is changed - to create a new casSession");
                // The old resources are closed and the new entry starts empty, so descrambler and
                // session setup must run again.
                clearCasInfo(oldCasInfo);
                updatedCasInfoArray.put(newCasInfo.ecmPid, newCasInfo);
                mIsReuseAble = false;
            }
            mCasInfoArray = updatedCasInfoArray;
        } else {
            /* multiple situation */
            for (int i = 0; i < mCasInfoArray.size(); i++) {
                CasInfo oldCasInfo = mCasInfoArray.valueAt(i);
                // Any match is removed from targetCasInfoArray, so the loop below adds only new
                // entries that nothing matched.
                CasInfo matchedCasInfo = getUpdatedCasInfo(oldCasInfo, targetCasInfoArray);
                if (matchedCasInfo == null) {
                    mDtvLog.i("multiple - no matched casInfo clear old casInfo");
                    clearCasInfo(oldCasInfo);
                    mIsReuseAble = false;
                } else {
                    mDtvLog.i("multiple - casInfo reuse casSession and descrambler");
                    updatedCasInfoArray.put(matchedCasInfo.ecmPid, matchedCasInfo);
                }
            }

            /* add the remaining unmatched new casInfos */
            for (int k = 0; k < targetCasInfoArray.size(); k++) {
                CasInfo newCasInfo = targetCasInfoArray.valueAt(k);
                updatedCasInfoArray.put(newCasInfo.ecmPid, newCasInfo);
            }

            mCasInfoArray = updatedCasInfoArray;
        }

        mDtvLog.i("set targeted system id to 0x%x", targetSystemId);
        // Set last, so the resetEcmFilters call at the start of the next update still sees this
        // value.
        mTargetCaSystemId = targetSystemId;
    }

    /**
     * Takes the first reusable new entry and removes it from the caller's array. It returns right
     * after removeAt, so the index shift does no harm. Returns null when nothing matches.
     */
    protected CasInfo getUpdatedCasInfo(@NonNull CasInfo oldOne,
                                      @NonNull SparseArray<CasInfo> newCasInfoArray) {

        for (int i = 0; i < newCasInfoArray.size(); i++) {
            CasInfo curNewCasInfo = newCasInfoArray.valueAt(i);

            if (isReusableCasInfo(oldOne, curNewCasInfo)) {
                newCasInfoArray.removeAt(i);
                return getReuseCasInfo(oldOne, curNewCasInfo);
            }
        }

        return null;

    }

    /**
     * Builds a fresh entry: session and descrambler from the old one, descriptive fields from the
     * new one. The ecmHandler and currentEcmTableId keep the defaults of the no-argument
     * constructor.
     */
    protected CasInfo getReuseCasInfo(@NonNull CasInfo oldOne, @NonNull CasInfo newOne) {
        CasInfo casInfo = new CasInfo();

        casInfo.casSession = oldOne.casSession;
        casInfo.descrambler = oldOne.descrambler;

        casInfo.scrambledEsPids = newOne.scrambledEsPids;
        casInfo.isProgramLevel = newOne.isProgramLevel;
        casInfo.isSupportedSystemId = newOne.isSupportedSystemId;
        casInfo.caSystemId = newOne.caSystemId;
        casInfo.ecmPid = newOne.ecmPid;
        casInfo.privateData = newOne.privateData;
        casInfo.scramblingMode = newOne.scramblingMode;
        /* the old ecmHandler is not carried over, nor are its own ECM filters */
        if (oldOne.ecmHandler != null && !mCasConnection.isCasWrapperToHandleEcmFilters()) {
            mExtractor.removeListenerByPid(oldOne.ecmPid);
        }

        return casInfo;
    }

    protected synchronized void dumpCasInfoArray() {
        Log.d("JCas", "Dump enabled casInfos, targetCaSystemId: " + mTargetCaSystemId);
        for (int i = 0; i < mCasInfoArray.size(); i++) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);

            Log.d("JCas", "===== casInfo-" + i);
            if (casInfo != null) {
                Log.d("JCas", "ecm pid: " + casInfo.ecmPid);
                Log.d("JCas", "scramble mode: " + casInfo.scramblingMode);

                Log.d("JCas", "systemId " + casInfo.caSystemId);
                Log.d("JCas", "isProgramLevel? " + casInfo.isProgramLevel);

                Log.d("JCas", "supportedSystemId? " + (casInfo.isSupportedSystemId ? "true" : "false"));

                for (Integer scrambledEsPid : casInfo.scrambledEsPids) {
                    Log.d("JCas", "scrambled for pid: " + scrambledEsPid);
                }
            }
            Log.d("JCas", "==================================");
        }
    }

    /**
     * Returns the session of the first entry with this ECM pid. This may be null if the entry has
     * no session yet, and it is also null when no entry matches.
     */
    protected synchronized CasSession AM_getCasSession(int ecmPid) {
        Log.d("JCas", "Find cas session with ecmPid: " + ecmPid);
        for (int i = 0; i < mCasInfoArray.size(); i++) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (casInfo != null) {
                if (casInfo.ecmPid == ecmPid) {
                    return casInfo.casSession;
                }
            }
        }

        return null;
    }

    /**
     * Acts only on target entries that have a handler. In wrapper mode it sends the wrapper a
     * reset command. In local mode it acts only once a table id has been recorded: it resets (all)
     * or flushes the handler, then reopens the two-table filter, which clears the id again.
     */
    protected void resetEcmFilters(boolean all) {
        for (int i = 0; i < mCasInfoArray.size(); ++i) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (mTargetCaSystemId == casInfo.caSystemId && casInfo.ecmHandler != null) {
                if (mCasConnection.isCasWrapperToHandleEcmFilters()) {
                    try {
                        mDtvLog.i("send ecm filter reset");
                        if (casInfo.casSession != null) {
                            casInfo.casSession.sendSessionCommand(CasEvent.COMMAND_REQUEST_ECM_RESET, -1, null);
                        }
                    } catch (CasException e) {
                        mDtvLog.e("error sending ecm reset command : " + e);
                    }
                } else {
                    if (casInfo.currentEcmTableId != null) {
                        if (all) {
                            casInfo.ecmHandler.reset();
                        } else {
                            casInfo.ecmHandler.flush();
                        }
                        startEcmFilter(casInfo.ecmPid);
                    }
                }
            }
        }
    }


    /**
     * Sections for pids with no entry, or whose entry has no handler, are dropped.
     */
    private void onEcm(Section s, long filterId, int requestId, int ecmPid, long keptTime) {
        // mCasInfoArray is keyed by ECM pid, so a section reaches a handler only when ecmPid
        // equals one of those pids.
        final CasInfo casInfo = mCasInfoArray.get(ecmPid);
        final byte[] data = s.getData();
        if (casInfo != null && casInfo.ecmHandler != null) {
            casInfo.ecmHandler.pushEcm(data);
        }
    }

    /**
     * One-byte filter that matches the table id exactly, with repeat on and ID_UNDEFINED as the
     * request id.
     */
    private void AM_startEcmFilter(int ecmPid, int tableId) {
        SectionFilter sectionFilter = new SectionFilter(1);

        sectionFilter.codes[0] = (byte)tableId;
        sectionFilter.masks[0] = (byte)0xFF;
        sectionFilter.modes[0] = 0;
        sectionFilter.repeat = true;

        mExtractor.setSectionListener(TunerTsExtractor.ID_UNDEFINED, ecmPid, sectionFilter,
                TunerTsExtractor.BUFFER_SIZE_SECTION_DEFAULT, this::onEcm);
    }


    /**
     * Removes the pid's current listener and clears the recorded table id before the wider filter
     * goes on.
     */
    private void startEcmFilter(int ecmPid) {
        mExtractor.removeListenerByPid(ecmPid);

        updateEcmTableId(ecmPid, null);
        SectionFilter sectionFilter = new SectionFilter(1);

        // match both ECM table ids 0x80 and 0x81
        sectionFilter.codes[0] = (byte)0x80;
        // The mask 0xFE ignores the lowest bit, so both 0x80 and 0x81 pass.
        sectionFilter.masks[0] = (byte)0xFE;
        sectionFilter.modes[0] = 0;

        mExtractor.setSectionListener(ecmPid, sectionFilter, TunerTsExtractor.BUFFER_SIZE_SECTION_DEFAULT, this::onEcm);
    }

    /**
     * Records the table id just seen and then listens only for the other one. Example: 0x80
     * records 128 and filters 0x81. The & 0xff keeps (byte)0x81, which is -127, as 129.
     */
    private void toggleEcmFilter(int ecmPid, byte tableId) {
        mExtractor.removeListenerByPid(ecmPid);

        updateEcmTableId(ecmPid, tableId & 0xff);

        SectionFilter sectionFilter = new SectionFilter(1);

        sectionFilter.codes[0] = (byte)(tableId ^ 1);/* toggle*/
        sectionFilter.masks[0] = (byte)0xFF;
        sectionFilter.modes[0] = 0;

        mExtractor.setSectionListener(ecmPid, sectionFilter, TunerTsExtractor.BUFFER_SIZE_SECTION_DEFAULT, this::onEcm);
    }

    /**
     * Used only in wrapper mode. The handler is flushed before the new filter starts, and the
     * event's code, mode and mask arrays go into the filter as they are.
     */
    public void handleEcmFilterStartEvent(CasEvent.EcmFilterEvent event) {
        if (!mCasConnection.isCasWrapperToHandleEcmFilters()) {
            mDtvLog.e("got EcmFilterEvent but the configuration was not set");
            return;
        }

        mDtvLog.i("ecm filter event pid: 0x%x", event.pid);
        flushEcmHandler(event.pid);

        if (event.removeExistFilterByPid) {
            mExtractor.removeListenerByPid(event.pid);
        }

        // Reads index 0, so the event arrays must hold at least one element.
        mDtvLog.d("code: 0x%x, mask: 0x%x", event.codes[0], event.masks[0]);

        SectionFilter sectionFilter = new SectionFilter(event.depth);
        sectionFilter.codes = event.codes;
        sectionFilter.modes = event.modes;
        sectionFilter.masks = event.masks;
        sectionFilter.repeat = event.repeat;

        mExtractor.setSectionListener(event.id, event.pid, sectionFilter,
                TunerTsExtractor.BUFFER_SIZE_SECTION_LARGE, this::onExternalEcm);
    }

    protected void handleCasEcmFilterStopEvent(CasEvent.EcmFiltersStopEvent event) {
            if (!mCasConnection.isCasWrapperToHandleEcmFilters()) {
            mDtvLog.e("got EcmFilterStopEvent but the configuration was not set");
            return;
            }

            if (mExtractor == null) {
            mDtvLog.e("invalid status, mExtractor not prepared..");
            return;
            }

            // A request id takes precedence over the pid. When both are INVALID_VALUE, nothing is
            // removed.
            if (event.id != CasConstants.INVALID_VALUE) {
                mExtractor.removeListenerByRequestId(event.id);
            } else if (event.pid != CasConstants.INVALID_VALUE) {
                mExtractor.removeListenerByPid(event.pid);
            }
    }

    /**
     * Passes the request id on, so the handler knows which wrapper request a section answers.
     */
    private void onExternalEcm(Section s, long filterId, int requestId, int ecmPid, long keptTime) {
        final CasInfo casInfo = mCasInfoArray.get(ecmPid);
        final byte[] data = s.getData();

        if (casInfo != null && casInfo.ecmHandler != null) {
            casInfo.ecmHandler.pushEcm(data, requestId);
        }
    }

    /**
     * A null tableId marks that no table has been seen yet, which resetEcmFilters reads as nothing
     * to reset.
     */
    public void updateEcmTableId(int ecmPid, Integer tableId) {
        CasInfo casInfo = mCasInfoArray.get(ecmPid);
        if (casInfo != null) {
            casInfo.currentEcmTableId = tableId;
        }
    }

    public void flushEcmHandler(int ecmPid) {
        CasInfo casInfo = mCasInfoArray.get(ecmPid);
        if (casInfo != null && casInfo.ecmHandler != null) {
            casInfo.ecmHandler.flush();
        }
    }

    /**
     * Lets each target entry's handler inject ECM data it is holding, where its own rules call for
     * it.
     */
    public void processEcm() {
        for (int i = 0; i < mCasInfoArray.size(); ++i) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            if (mTargetCaSystemId == casInfo.caSystemId && casInfo.ecmHandler != null) {
                casInfo.ecmHandler.injectIfNeeded();
            }
        }
    }

    /**
     * Closes the descrambler, then removes the ECM listener, then deletes the session. Each field
     * is nulled, so a second call does nothing.
     */
    protected void clearCasInfo(@NonNull CasInfo casInfo) {

        if (casInfo.descrambler != null) {
            mDtvLog.i("close descrambler");
            casInfo.descrambler.close();
            casInfo.descrambler = null;
        }

        if (casInfo.ecmHandler != null) {
            mDtvLog.i("close ecmHandler");
            mExtractor.removeListenerByPid(casInfo.ecmPid);
            casInfo.ecmHandler = null;
        }

        if (casInfo.casSession != null) {
            mDtvLog.i("close session");
            mCasConnection.deleteSession(casInfo.casSession);
            casInfo.casSession = null;
        }
    }

    /**
     * The target system id is kept. The next updateCasInfoArray finds an empty array and takes its
     * first-PMT branch.
     */
    public void clear() {
        if (mCasInfoArray == null || mCasInfoArray.size() == 0) {
            mDtvLog.i("already cleared");
            return;
        }

        mDtvLog.i("clear all CasInfoArray");
        for (int i = 0; i < mCasInfoArray.size(); i++) {
            CasInfo casInfo = mCasInfoArray.valueAt(i);
            clearCasInfo(casInfo);
        }

        mCasInfoArray.clear();
    }
}
