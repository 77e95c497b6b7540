/*
 * Tracks whether the current program is scrambled and drives conditional-access handling for it on
 * top of a CasConnection and a TunerTsExtractor. A PMT arrives through parsePmtForCas, or
 * AM_parsePmtForCas for raw bytes, and its CA and scrambling descriptors become CasInfo records.
 * The status then becomes NO_SCRAMBLED, NOT_SUPPORTED_SCRAMBLED or SUPPORTED_SCRAMBLED; in the
 * supported case the connection is configured with a chosen system id and a descrambler is
 * created. CATs from the extractor are held by a CatHandler and injected in processCas, and
 * EMM/ECM filter events from the connection are routed to section listeners or the CasInfoHandler.
 * Callers run prepare, then the PMT parse, AM_createCasSession and processCas, because each later
 * step checks flags set by the earlier ones.
 */
package com.zenvarel.jcas;

import android.media.tv.tuner.filter.Filter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.zenvarel.jcas.dtvcommon.log.DtvLogger;
import com.zenvarel.jcas.sipsi.Descriptor;
import com.zenvarel.jcas.sipsi.dvb.ScramblingDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.CaDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;
import com.zenvarel.jcas.sipsi.mpeg.PsiTable;
import com.zenvarel.jcas.sipsi.mpeg.Section;
import com.zenvarel.jcas.sipsi.mpeg.SectionFilter;
import com.zenvarel.jcas.tuner.TunerTsExtractor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class CasExtractor {

    /** @hide */
    @IntDef(flag = true, value = {
            UNDEFINED,
            NO_SCRAMBLED,
            SUPPORTED_SCRAMBLED,
            NOT_SUPPORTED_SCRAMBLED
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScrambledStatus {
    }

    /**
     * Un-distinguished status
     */
    public static final int UNDEFINED = -1;

    /**
     * Not scrambled status
     */
    public static final int NO_SCRAMBLED = 0;

    /**
     * Supported scrambled status
     */
    public static final int SUPPORTED_SCRAMBLED = 1;

    /**
     * Not supported scrambled status
     */
    public static final int NOT_SUPPORTED_SCRAMBLED = 2;

    /**
     * Only this value counts as a healthy source in setSourceStatus; any other value forces an ECM
     * filter reset while the status is SUPPORTED_SCRAMBLED.
     */
    private static final int STATUS_SOURCE_OK = 0;

    /**
     * Starts as UNDEFINED and prepare sets it back to UNDEFINED. parsePmtForCas moves it to one of
     * the other three values, and processCas, isPidScrambled, the pid add/remove methods and
     * setSourceStatus all gate on it.
     */
    private int mScrambledStatus = UNDEFINED;

    private final DtvLogger mDtvLog;

    private final CasConnection mCasConnection;

    private static final int CAT_PID = 1;

    final private CasInfoHandler mCasInfoHandler;

    final private CasExtractorCasEventListener casEventListener;
    final private TunerTsExtractor mTunerTsExtractor;

    /**
     * Created on the first CAT and null until then, so every user checks it before use.
     */
    private CatHandler mCatHandler;

    /**
     * Keeps createDescrambler to one target descrambler until clearStatus resets it for the next
     * PMT or a reset.
     */
    private boolean mDescramblerCreated;

    /**
     * Set only after a descrambler exists; ECM processing and AM_getCasSession do nothing until it
     * is true.
     */
    private boolean mCasSessionPrepared;

    /**
     * Usage value stored by prepare and handed to casSessionPrepare when the session is created.
     */
    private int mCasUsage;

    /**
     * True when the CasInfoHandler says the previous descrambler cannot be reused, so callers
     * reading getNeedAddPids know to add their ES pids again.
     */
    private boolean mNeedAddPids;

    /**
     * Records given through AM_addCasInfo and AM_removeCasInfo. This list is separate from the one
     * parsePmtForCas builds, and neither reset nor clear empties it.
     */
    private ArrayList<CasInfo> mCasInfoList;

    public CasExtractor(@NonNull final CasConnection casConnection,
                        @NonNull final TunerTsExtractor tunerTsExtractor) {
        mCasConnection = casConnection;

        mDtvLog = new DtvLogger("JCas");
        // Every log line is prefixed with the connection id, so output from several extractors can
        // be told apart.
        mDtvLog.setHeader("[" + mCasConnection.getConnectionId() + "] - ");

        mTunerTsExtractor = tunerTsExtractor;

        // The handler gets the same logger, so its lines carry the same connection header.
        mCasInfoHandler = new CasInfoHandler(mCasConnection, mTunerTsExtractor, mDtvLog);

        casEventListener = new CasExtractorCasEventListener();
        // Events flow from construction onward; clear is the only method that unregisters this
        // listener.
        mCasConnection.addListener(casEventListener);

        mNeedAddPids = false;

        mCasInfoList = new ArrayList<>();

        mDtvLog.i("CasExtractor ctor");
    }

    /**
     * Stores the usage, resets the status to UNDEFINED and hooks handleCat to the extractor, so
     * each CAT received afterwards reaches this class.
     */
    public void prepare(int usage) {
        mCasUsage = usage;

        setScrambleStatus(UNDEFINED);

        if (mTunerTsExtractor != null) {
            mTunerTsExtractor.setCatListener(this::handleCat);
        }
    }

    /**
     * Sets the scramble status
     *
     * @param status {@link ScrambledStatus}
     */
    public void setScrambleStatus(@ScrambledStatus int status) {
        mDtvLog.i("set status:%d", status);
        mScrambledStatus = status;
    }

    /**
     * Each CAT is pushed into the CatHandler for later injection, and on a clear program it may
     * also pick the CAS system to configure.
     */
    private void handleCat(final Cat cat) {
        if (mCatHandler == null) {
            mCatHandler = new CatHandler(mCasConnection);
        }

        mCatHandler.pushCat(cat);

        /* try to create casWrapper with the CAT */
        parseCatAndCreateCasWrapper(cat);
    }

    private void parseCatAndCreateCasWrapper(final Cat cat) {
        mDtvLog.i("clear channel - try to create casWrapper wit the CAT");
        /* try to create casWrapper with the CAT */
        if ((mScrambledStatus == NO_SCRAMBLED) &&
                !mCasConnection.isConfigured() &&
                cat != null) {
            int systemId = getSupportedSystemIdFromCat(cat);
            // -1 is the no-match result of getSupportedSystemIdFromCat.
            if (systemId != -1) {
                mDtvLog.i("find supported systemId from CAT, id: %d", systemId);
                try {
                    mCasConnection.configure(systemId);
                } catch (CasException e) {
                    // A failed configure is only printed; the scrambled status is left as it was.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the first system id, in CAT order, that the connection supports. For example,
     * descriptors with ids 0x1234 (unsupported) then 0x5678 (supported) yield 0x5678. It returns
     * -1 when none match, including for a CAT with no CA descriptors.
     */
    private int getSupportedSystemIdFromCat(final Cat cat) {
        for (CaDescriptor caDescriptor : cat.caDescriptors) {
            if (mCasConnection.isSystemIdSupported(caDescriptor.caSystemId)) {
                mDtvLog.i("supported system id : 0x%x", caDescriptor.caSystemId);
                return caDescriptor.caSystemId;
            }
        }
        return -1;
    }

    /**
     * Wraps the raw bytes as the single section of a fresh PsiTable and lets the extractor parse
     * it. It then reads the extractor's current Pmt back for the CAS parse, and resets the local
     * table at the end.
     */
    public void AM_parsePmtForCas(final byte[] pmtRawData) {
        PsiTable pmTable = new PsiTable();
        Section pmSection = new Section();
        pmSection.setData(pmtRawData);
        pmSection.parseHeader();
        pmTable.pushSection(pmSection);

        mTunerTsExtractor.AM_handlePmt(pmTable);
        parsePmtForCas(mTunerTsExtractor.getPmt());

        pmTable.reset();
    }

    /**
     * Rebuilds the whole CA picture from this PMT, so an update replaces earlier results.
     * Program-level CA descriptors are parsed with esPid UNDEFINED, which marks them as
     * program-wide.
     */
    public void parsePmtForCas(final Pmt pmt) {
        mDtvLog.i("pmt updated");
        int esLevelCasInfoCount = 0;
        boolean hasEsLevelEncryption = false;

        /* 1. clear previous status */
        clearStatus();

        /* 2. parse scramblingDescriptor */
        int scramblingMode = parseScramblingDescriptor(pmt.programDescriptors);

        /* 3. whether the program level is in encrypted? */
        ArrayList<CasInfo> casInfo = new ArrayList<>();
        parseCaDescriptor(pmt.programDescriptors, casInfo, scramblingMode, UNDEFINED);

        // Only video and audio elements are examined; other categories get neither ES-level CA
        // info nor program-level pids.
        for (Pmt.ProgramElement elem : pmt.programElements) {
            switch (elem.category) {
                case Pmt.CATEGORY_VIDEO:
                case Pmt.CATEGORY_AUDIO:
                    /* whether the es is in program level encrypted? */
                    if (!casInfo.isEmpty()) {
                        // Each program-level entry collects every video and audio pid. For
                        // example, two program CA descriptors and pids 0x100 and 0x101 leave both
                        // entries with {0x100, 0x101}.
                        for (CasInfo search : casInfo) {
                            if (search.isProgramLevel) {
                                mDtvLog.d("found program level, add pid: 0x%x", elem.pid);
                                search.scrambledEsPids.add(elem.pid);
                            }
                        }
                    }

                    /* 4. parse pmt for es CaDescriptor */
                    esLevelCasInfoCount += parseCaDescriptor(elem.descriptors, casInfo, scramblingMode,
                            elem.pid);
                    break;
                default:
                    break;
            }
        }

        if (esLevelCasInfoCount > 0) {
            hasEsLevelEncryption = true;
        }

        /* 5. current program is clear? */
        if (casInfo.isEmpty()) {
            mDtvLog.i("not scrambled program");
            setScrambleStatus(NO_SCRAMBLED);
            // The held CAT is taken before reset() flushes the CatHandler.
            Cat cat = mCatHandler != null ? mCatHandler.getCat() : null;
            /* set NO-SCRAMBLED, so reset the wrapper-status */
            reset();

            // The CAT is examined again now that the status is NO_SCRAMBLED, the condition
            // parseCatAndCreateCasWrapper requires.
            if (cat != null) {
                parseCatAndCreateCasWrapper(cat);
            }

            return;
        }

        dump(casInfo);

        mDtvLog.i("include scrambled program, esLevelEncryption: %s",
                hasEsLevelEncryption ? "yes" : "no");

        /* 6. parse CaDescriptors, find SUPPORTED algo!!! */
        final int targetCaSystemId = getTargetSystemId(casInfo, hasEsLevelEncryption);
        // getTargetSystemId returns UNDEFINED (-1) when no supported id remains.
        if (targetCaSystemId == UNDEFINED) {
            // The connection is told every system id found, and reset then drops any handler state
            // left from an earlier PMT.
            setScrambleStatus(NOT_SUPPORTED_SCRAMBLED);

            /* get the all caSystemId that is not supported */
            mCasConnection.notifyNotSupported(getAllCaSystemIdsString(casInfo));

            mDtvLog.w("scrambled but not supported clearing all of casInfo");
            /* set SCRAMBLED, but not supported, so reset the wrapper-status */
            reset();

            return;
        }

        setScrambleStatus(SUPPORTED_SCRAMBLED);

        /* 7. update somethings and dump */
        mCasInfoHandler.updateCasInfoArray(casInfo, hasEsLevelEncryption, targetCaSystemId);

        // The reuse check runs right after updateCasInfoArray, because it reflects the array just
        // stored.
        mNeedAddPids = !mCasInfoHandler.isReuseAble();
        mCasInfoHandler.dumpCasInfoArray();

        /* 8. configure the connection with the target system id and pmt */
        try {
            // configure runs before updatePmt, and both run before createDescrambler. If either
            // throws, no descrambler is created, yet the status stays SUPPORTED_SCRAMBLED.
            mCasConnection.configure(targetCaSystemId);
            mCasConnection.updatePmt(pmt);

            /* create pre descrambler */
            createDescrambler();
        } catch (CasException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first DVB scrambling_descriptor in the loop counts; without one the connection's
     * default mode is returned.
     */
    private int parseScramblingDescriptor(final ArrayList<Descriptor> descriptors) {
        for (Descriptor desc : descriptors) {
            /* DVB scrambling_descriptor */
            if (desc.tag == ScramblingDescriptor.TAG) {
                ScramblingDescriptor scramblingDesc =
                        (ScramblingDescriptor) desc;
                return scramblingDesc.scramblingMode;
            }
        }

        return CasConnection.SCRAMBLING_MODE_DEFAULT;
    }

    /**
     * Hands the whole accumulated list to the handler, but the ES-level flag and system id come
     * from the newest entry alone. For example, adding a program-level entry with id 0x1234 calls
     * updateCasInfoArray(list, false, 0x1234).
     */
    public void AM_addCasInfo(CasInfo casInfo) {
        if (casInfo != null) {
            mCasInfoList.add(casInfo);
            mCasInfoHandler.updateCasInfoArray(mCasInfoList, !casInfo.isProgramLevel, casInfo.caSystemId);
        } else {
            mDtvLog.i("casInfo is null!");
        }
    }

    /**
     * The removed entry still sets the flag and system id of the update, though it is no longer in
     * the list. CasInfo does not override equals, so remove matches only the same instance.
     */
    public void AM_removeCasInfo(CasInfo casInfo) {
        if (casInfo != null) {
            mCasInfoList.remove(casInfo);
            mCasInfoHandler.updateCasInfoArray(mCasInfoList, !casInfo.isProgramLevel, casInfo.caSystemId);
        } else {
            mDtvLog.i("casInfo is null!");
        }
    }

    /**
     * Builds one CasInfo per MPEG CA_descriptor and clones the private bytes, so the record does
     * not share the descriptor's array. An esPid of UNDEFINED marks the record program level;
     * otherwise that pid becomes its scrambled pid. Returns how many records were added.
     */
    private int parseCaDescriptor(final ArrayList<Descriptor> descriptors, final ArrayList<CasInfo> outCasInfo,
                                  int scrambledMode, int esPid) {
        int count = 0;

        for (Descriptor desc : descriptors) {
            /* MPEG CA_descriptor */
            if (desc.tag == CaDescriptor.TAG) {
                CaDescriptor caDesc = (CaDescriptor) desc;

                CasInfo info = new CasInfo();
                info.caSystemId = caDesc.caSystemId;
                info.ecmPid = caDesc.caPid;
                if (caDesc.privateDataByte != null) {
                    info.privateData = caDesc.privateDataByte.clone();
                }
                info.scramblingMode = scrambledMode;

                if (esPid == UNDEFINED) {
                    info.isProgramLevel = true;
                } else {
                    info.scrambledEsPids.add(esPid);
                }

                if (mCasConnection.isSystemIdSupported(info.caSystemId)) {
                    mDtvLog.i("system id supported 0x%x", info.caSystemId);
                    info.isSupportedSystemId = true;
                }

                outCasInfo.add(info);
                ++count;
            }
        }
        return count;
    }

    /**
     * Collects supported ids in list order and drops program-level ones when ES-level encryption
     * exists. With more than one candidate, the first dynamic id that matches wins, so the dynamic
     * list's order decides; otherwise the first candidate is used. For example, candidates
     * [0x1234, 0x5678] with dynamic ids [0x5678] give 0x5678, and give 0x1234 with no dynamic
     * list.
     */
    protected int getTargetSystemId(final ArrayList<CasInfo> casInfos, boolean hasEsLevelEncryption) {
        /* store supported systemId for easy find */
        ArrayList<Integer> supportedCasSystemId = new ArrayList<>();

        for (CasInfo cas : casInfos) {
            if (cas.isSupportedSystemId) {
                if (hasEsLevelEncryption && cas.isProgramLevel) {
                    // if have pid level encryption skip program level
                    mDtvLog.i("exist es level encryption, skip program level");
                    continue;
                }
                mDtvLog.i("supported systemId:0x%x", cas.caSystemId);
                supportedCasSystemId.add(cas.caSystemId);
            }
        }

        if (supportedCasSystemId.isEmpty()) {
            /* can't find */
            mDtvLog.w("no supported cas info - set targetSystemId to INVALID_VALUE");
            return UNDEFINED;
        }

        /* several candidates - prefer one from the dynamic system id list */
        if (supportedCasSystemId.size() > 1 && mCasConnection.getDynamicSystemIds() != null) {
            for (int dynamicId : mCasConnection.getDynamicSystemIds()) {
                mDtvLog.i("== to check caSystemId: 0x%x", dynamicId);

                for (int casId : supportedCasSystemId) {
                    if (dynamicId == casId) {
                        mDtvLog.i("find targeted systemId with dynamic: 0x%x", dynamicId);
                        return dynamicId;
                    }
                }
            }
        }

        mDtvLog.w("set target systemId: 0x%x", supportedCasSystemId.get(0));
        /* otherwise select the first */
        return supportedCasSystemId.get(0);
    }

    /**
     * Logs each parsed record field by field; the private data is only reported as present, and
     * its bytes are not printed.
     */
    protected synchronized void dump(final ArrayList<CasInfo> casInfos) {
        mDtvLog.d("Original casInfo list size: %d", casInfos.size());

        for (CasInfo cas : casInfos) {
            mDtvLog.i("===== ori casInfo =====");
            mDtvLog.i("ecm pid: 0x%x", cas.ecmPid);
            mDtvLog.i("scramble mode: %d", cas.scramblingMode);
            mDtvLog.i("systemId: 0x%x", cas.caSystemId);
            mDtvLog.i("isProgramLevel? %s", cas.isProgramLevel ? "true" : "false");
            mDtvLog.i("supportedSystemId? %s", cas.isSupportedSystemId ? "true" : "false");
            if (cas.privateData != null) {
                mDtvLog.i("has a privateData");
            }
            for (int pid : cas.scrambledEsPids) {
                mDtvLog.i("scrambled for pid: 0x%x", pid);
            }
            mDtvLog.i("==================================");
        }
    }

    /**
     * Whether the pids need to be added again, because the previous descrambler can't be reused
     */
    public boolean getNeedAddPids() {
        mDtvLog.i("mNeedAddPids: %b", mNeedAddPids);
        return mNeedAddPids;
    }

    /**
     * Joins the ids in decimal, each followed by a comma and space. For example, ids 0x1234 and
     * 0x5678 give "4660, 22136, ".
     */
    protected String getAllCaSystemIdsString(final ArrayList<CasInfo> casInfos) {
        StringBuilder result = new StringBuilder();
        for (CasInfo cas : casInfos) {
            result.append(cas.caSystemId);
            result.append(", ");
        }

        return result.toString();
    }

    /**
     * Every status other than NO_SCRAMBLED, UNDEFINED included, defers to the handler. Before any
     * PMT is parsed, the answer therefore depends on whatever records the handler holds.
     */
    public boolean isPidScrambled(int pid) {
        if (mScrambledStatus == NO_SCRAMBLED) {
            return false;
        } else {
            /* double check the status for more exact result */
            boolean isScrambled = mCasInfoHandler.isPidScrambled(pid);
            if (!isScrambled) {
                mDtvLog.d("scrambled status but es pid is not scrambled: 0x%x", pid);
                return false;
            } else {
                return true;
            }
        }
    }

   /**
    * Create a descrambler for descrambling the ES stream generated from this resource
    */
    public void createDescrambler() {
        /* create descrambler */
        if (!mDescramblerCreated) {
            // The flag is set after the call, so repeated calls for the same PMT do not create a
            // second descrambler.
            mCasInfoHandler.createTargetDescrambler();
            mDescramblerCreated = true;
        }
    }

    /**
     * Does nothing until a descrambler exists, then prepares the session once using the usage
     * saved by prepare.
     */
    public void AM_createCasSession() {
        if (mDescramblerCreated && !mCasSessionPrepared) {
            mCasInfoHandler.casSessionPrepare(mCasUsage);
            mCasSessionPrepared = true;
        }
    }

    /**
     * Returns null until AM_createCasSession has prepared the session.
     */
    public CasSession AM_getCasSession(int ecmPid) {
        if (mCasSessionPrepared) {
            return mCasInfoHandler.AM_getCasSession(ecmPid);
        }

        return null;
    }

    /**
     * CAT injection runs once a CAT has arrived, unless the connection filters EMMs in background
     * mode. ECMs are processed only for a supported scrambled program whose connection is ready
     * and whose session is prepared.
     */
    public void processCas() {
        /* 1. inject the CAT */
        if (mCatHandler != null) {
            if (!mCasConnection.isBackgroundEmmFilterMode()) {
                mCatHandler.injectIfNeeded();
            }
        }

        /* 2. handle ecm */
        if ((mScrambledStatus == SUPPORTED_SCRAMBLED) && mCasConnection.isReady()) {
            if (mCasSessionPrepared) {
                mCasInfoHandler.processEcm();
            }
        } else {
            mDtvLog.i("mScrambledStatus: 0x%x", mScrambledStatus);
        }
    }

    /**
     * update the descrambler
     *
     * @param esPid es PID
     */
    public void removeDescramblerPid(int esPid) {
        mDtvLog.i("player/recorder called - remove pid 0x%x", esPid);
        // Pid changes reach the handler only for a supported scrambled program; in every other
        // status the call just logs.
        if (mScrambledStatus == SUPPORTED_SCRAMBLED) {
            removeDescramblerPidInCasInfo(esPid);
        }
    }

    /**
     * Looks up the extractor's filter for the pid and passes it with the pid to the handler.
     */
    private void removeDescramblerPidInCasInfo(int esPid) {
        Filter esFilter = mTunerTsExtractor.getFilter(esPid);
        mCasInfoHandler.removeDescramblerPid(esPid, esFilter);
    }

    /**
     * @param esPid es PID
     *
     */
    public void addDescramblerPid(int esPid) {
        mDtvLog.i("handleSelectTrack called - add pid 0x%x", esPid);
        // As with removal, the pid is ignored unless the status is SUPPORTED_SCRAMBLED.
        if (mScrambledStatus == SUPPORTED_SCRAMBLED) {
            addDescramblerPidInCasInfo(esPid);
        }
    }

    private void addDescramblerPidInCasInfo(int esPid) {
        Filter esFilter = mTunerTsExtractor.getFilter(esPid);
        mCasInfoHandler.addDescramblerPid(esPid, esFilter);
    }    

    public void resetEcmFilters(boolean force) {
        mCasInfoHandler.resetEcmFilters(force);
    }

    /**
     * Writes each byte as two uppercase hex digits plus a space, so {0x0A, 0xFF} gives "0A FF ". A
     * negative byte still prints as two digits, because %X formats a Byte as its unsigned value.
     */
    public static String byteArrayToHexaString(final byte[] codes) {
        StringBuilder res = new StringBuilder();
        for (byte b: codes) {
            res.append(String.format("%02X ", b));
        }
        return res.toString();
    }

    /**
     * Turns the CAS's filter request into a repeating section filter on the requested pid, keyed
     * by the event id. Every matching section then reaches onEmmSection until a stop event removes
     * the listener.
     */
    protected void handleCasEmmFilterEvent(final CasEvent.EmmFilterEvent event) {
        mDtvLog.i("new emm filter - id: %d", event.getId());
        mDtvLog.i("EmmFilterEvent pid: 0x%x, code:%s", event.pid, byteArrayToHexaString(event.codes));

        if (mTunerTsExtractor == null) {
            mDtvLog.e("invalid status, TunerTsExtractor not prepared..");
            return;
        }

        SectionFilter filter = new SectionFilter(event.depth);
        filter.codes = event.codes;
        filter.modes = event.modes;
        filter.masks = event.masks;
        filter.repeat = true;
        mTunerTsExtractor.setSectionListener(event.id, event.pid, filter,
                TunerTsExtractor.BUFFER_SIZE_SECTION_LARGE, this::onEmmSection);
    }

    protected void handleCasEmmFilterStopEvent(final CasEvent.EmmFiltersStopEvent event) {
        mDtvLog.i("EmmFiltersStopEvent pid: 0x%x", event.pid);

        if (mTunerTsExtractor == null) {
            mDtvLog.e("invalid status, TunerTsExtractor not prepared..");
            return;
        }

        // A request id takes priority; the pid is used only when no id is given. With both
        // INVALID_VALUE nothing is removed.
        if (event.id != CasConstants.INVALID_VALUE) {
            mTunerTsExtractor.removeListenerByRequestId(event.id);
        } else if (event.pid != CasConstants.INVALID_VALUE) {
            mTunerTsExtractor.removeListenerByPid(event.pid);
        }
    }

    /**
     * Forwards each section's bytes with the request id, so the CAS can match the section to its
     * filter; failures are only printed.
     */
    private void onEmmSection(final Section section, long filterId, int requestId,
                              int pid, long keptTime) {
        try {
            mCasConnection.processEmm(section.getData(), requestId);
        } catch (CasException e) {
            e.printStackTrace();
        }
    }

    public int getScrambledStatus() {
        return mScrambledStatus;
    }

    public void setSourceStatus(int status) {
        // Source errors matter only while a supported scrambled program is being descrambled.
        if (mScrambledStatus != SUPPORTED_SCRAMBLED) {
            /* nothing to do */
            return;
        }

        if (status != STATUS_SOURCE_OK) {
            /* force reset all of ecm filter */
            mDtvLog.w("source status changed to error:%d, forced reset ecm filters", status);
            resetEcmFilters(true);
        } else {
            mDtvLog.i("source status changed to ok");
        }
    }

    /**
     * Reset the source, but not disconnect the connect with the CAS.
     * just clean tuner resources
     */
    public void reset() {
        if (mCatHandler != null) {
            mCatHandler.flush();
        }

        mCasInfoHandler.clear();

        clearStatus();
    }

    /**
     * Clears only the per-PMT flags; the status and the handlers are untouched.
     */
    private void clearStatus() {
        mDtvLog.i("clear status");
        mDescramblerCreated = false;
        mCasSessionPrepared = false;
        mNeedAddPids = false;
    }

    /**
     * Does what reset does and also unregisters the listener, after which no CAS events reach this
     * extractor.
     */
    public void clear() {
        if (mCatHandler != null) {
            mCatHandler.flush();
        }

        /* stop listen cas event */
        mCasConnection.removeListener(casEventListener);

        mCasInfoHandler.clear();

        clearStatus();
    }


    /**
     * Dispatches connection events by type. EMM filter start and stop act on the extractor, ECM
     * filter start and stop go to the CasInfoHandler, and ResetEcmFilterEvent forces a reset;
     * other types are ignored.
     */
    class CasExtractorCasEventListener implements CasConnection.CasEventListener {
        @Override
        public void onCasEvent(final CasConnection connection, final CasEvent casEvent) {
            if (casEvent instanceof CasEvent.EmmFilterEvent) {
                handleCasEmmFilterEvent((CasEvent.EmmFilterEvent) casEvent);
            } else if (casEvent instanceof CasEvent.EmmFiltersStopEvent) {
                handleCasEmmFilterStopEvent((CasEvent.EmmFiltersStopEvent) casEvent);
            } else if (casEvent instanceof CasEvent.ResetEcmFilterEvent) {
                resetEcmFilters(true);
            } else if (casEvent instanceof CasEvent.EcmFilterEvent) {
                mCasInfoHandler.handleEcmFilterStartEvent((CasEvent.EcmFilterEvent) casEvent);
            } else if (casEvent instanceof CasEvent.EcmFiltersStopEvent) {
                mCasInfoHandler.handleCasEcmFilterStopEvent((CasEvent.EcmFiltersStopEvent) casEvent);
            }
        }

        /**
         * Session-scoped events handle only ECM filter start and stop, using the same handler
         * calls as the connection-level ones.
         */
        @Override
        public void onCasSessionEvent(final CasConnection connection, final CasSession session,
                                      final CasEvent casEvent) {
            if (casEvent instanceof CasEvent.EcmFilterEvent) {
                mCasInfoHandler.handleEcmFilterStartEvent((CasEvent.EcmFilterEvent) casEvent);
            } else if (casEvent instanceof CasEvent.EcmFiltersStopEvent) {
                mCasInfoHandler.handleCasEcmFilterStopEvent((CasEvent.EcmFiltersStopEvent) casEvent);
            }
        }
    }
}
