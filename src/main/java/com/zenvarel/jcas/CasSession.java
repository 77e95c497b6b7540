/*
 * Wraps one CasWrapper.Session opened for a given usage and scrambling mode, plus an optional
 * MediaDescrambler bound to that session's MediaCas session. The constructor opens the session.
 * createMediaDescrambler must run before descramble, and close releases the descrambler before the
 * session. Each operation routes failures through notifyCasException. That method logs the
 * failure, posts an exception CasEvent to the session's listener, or to the wrapper's listener
 * when no session exists, and then passes the exception to CasException.throwCasException.
 */
package com.zenvarel.jcas;

import android.media.MediaCasException;
import android.media.MediaCodec;
import android.media.MediaDescrambler;

import com.zenvarel.jcas.dtvcommon.log.DtvLogger;

import java.nio.ByteBuffer;

public class CasSession {
    private final DtvLogger mDtvLog;
    private final CasWrapper mCasWrapper;
    private final int mUsage;
    private final int mScramblingMode;
    /**
     * Null when openSession failed or after close; every session-dependent method checks it before
     * use.
     */
    private CasWrapper.Session mSession;
    /**
     * Set only by a successful createMediaDescrambler and cleared by deleteMediaDescrambler or
     * close.
     */
    private MediaDescrambler mMediaDescrambler;

    public CasSession(CasWrapper casWrapper, int usage, int scramblingMode) throws CasException {
        mCasWrapper = casWrapper;
        mUsage = usage;
        mScramblingMode = scramblingMode;

        mDtvLog = new DtvLogger("JCas");
        // The logger header is the usage value, so log lines from sessions with different usages
        // can be told apart.
        mDtvLog.setHeader(String.valueOf(mUsage));

        try {
            // On failure mSession stays null and the failure is reported, so isReady returns false
            // for this instance.
            mSession = casWrapper.openSession(mUsage, mScramblingMode);
        } catch (MediaCasException | IllegalStateException e) {
            mDtvLog.e("can't create CasWrapper's session");
            notifyCasException(e);
        }
    }

    /**
     * The event target depends on whether a session exists: session events reach the listener's
     * onCasSessionEvent, wrapper events reach onCasEvent. Both events carry the wrapper's current
     * channel id.
     */
    private void notifyCasException(Exception e) throws CasException {
        mDtvLog.e("%s", e);
        if (mSession != null) {
            mSession.notifyCasEvent(CasEvent.createException(mCasWrapper.getChannelId(), e));
        } else {
            mCasWrapper.notifyCasEvent(CasEvent.createException(mCasWrapper.getChannelId(), e));
        }
        // Callers such as descramble and getSessionId keep a fallback return after this call for
        // the case where it returns without throwing.
        CasException.throwCasException(e);
    }

    public boolean isReady() {
        // Readiness needs both an open session and that session's own flag, which is set through
        // setSessionReady.
        return mSession != null && mSession.isReady();
    }

    public void close() {
        // The descrambler is closed first, while the session it was bound to in
        // createMediaDescrambler is still open.
        deleteMediaDescrambler();

        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    public void createMediaDescrambler() throws CasException {
        MediaDescrambler descrambler = null;

        try {
            if (mSession == null) {
                // Throwing here sends the missing-session case through the same catch and
                // notification as descrambler failures.
                throw new IllegalStateException("session not created");
            }

            // The descrambler is created for the wrapper's CA system id and bound to this session.
            // It is stored only after both steps succeed.
            descrambler = new MediaDescrambler(mCasWrapper.getCaSystemId());
            descrambler.setMediaCasSession(mSession.getMediaCasSession());

            mMediaDescrambler = descrambler;
        } catch (MediaCasException.UnsupportedCasException | IllegalStateException e) {
            if (descrambler != null) {
                // A descrambler built but not bound is closed here. mMediaDescrambler keeps
                // whatever value it held before.
                descrambler.close();
            }

            notifyCasException(e);
        }
    }

    public void deleteMediaDescrambler() {
        if (mMediaDescrambler != null) {
            mMediaDescrambler.close();
            mMediaDescrambler = null;
        }
    }

    protected boolean match(CasWrapper.Session session) {
        // A null argument never matches, and after close, when mSession is null, no session
        // matches.
        return session != null && session.equals(mSession);
    }

    public MediaDescrambler getMediaDescrambler() {
        return mMediaDescrambler;
    }

    /**
     * Returns 0 only if notifyCasException returns without throwing; a missing descrambler and
     * MediaCasStateException (an IllegalStateException) from the descrambler are both reported.
     */
    public int descramble(ByteBuffer input, ByteBuffer output, MediaCodec.CryptoInfo cryptoInfo) throws CasException {
        try {
            if (mMediaDescrambler == null) {
                throw new IllegalStateException("descrambler not created");
            }

            return mMediaDescrambler.descramble(input, output, cryptoInfo);
        } catch (IllegalStateException | IllegalArgumentException e) {
            notifyCasException(e);
        }

        return 0;
    }

    public void setPrivateData(byte[] privateData) throws CasException {
        try {
            if (mSession != null) {
                mSession.setPrivateData(privateData);
            } else {
                // A missing session is reported through the same path as session errors, so
                // listeners see an exception event either way.
                notifyCasException(new IllegalStateException("session is null"));
            }
        } catch (MediaCasException | IllegalStateException e) {
            notifyCasException(e);
        }
    }

    public void processEcm(byte[] ecm) throws CasException {
        try {
            if (mSession != null) {
                mSession.processEcm(ecm);
            } else {
                notifyCasException(new IllegalStateException("session is null"));
            }
        } catch (MediaCasException | IllegalStateException e) {
            notifyCasException(e);
        }
    }

    public void processEcm(int pid, byte[] ecm, int id) throws CasException {
        try {
            if (mSession != null) {
                // This variant forwards the ECM PID and an id together with the data to the
                // session unchanged.
                mSession.processEcm(pid, ecm, id);
            } else {
                notifyCasException(new IllegalStateException("session is null"));
            }
        } catch (MediaCasException | IllegalStateException e) {
            notifyCasException(e);
        }
    }

    public void AM_provision(String pssh) throws CasException {
        try {
            if (mCasWrapper == null) {
                notifyCasException(new IllegalStateException("cas wrapper is null"));
                throw (new IllegalStateException("cas wrapper not created"));
            }

            // Provisioning happens only for CA system id 0x4ad4. Any other id just logs a warning
            // and returns.
            if (mCasWrapper.getCaSystemId() == 0x4ad4) {
                String mProvisionTestPssh = null;
                byte[] GOOGLE_TEST_PSSH = {
                        0x1a, 0x0d, 0x77, 0x69, 0x64, 0x65, 0x76, 0x69, 0x6e,
                        0x65, 0x5f, 0x74, 0x65, 0x73, 0x74, 0x22, 0x09, 0x43,
                        0x61, 0x73, 0x54, 0x73, 0x46, 0x61, 0x6b, 0x65, 0x58,
                        0x02 };

                try {
                    // If decoding fails it is only printed, and the null mProvisionTestPssh is
                    // what reaches provision when pssh is also null.
                    mProvisionTestPssh = new String(GOOGLE_TEST_PSSH, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mDtvLog.i("No private data, forced to use test pssh for wvcas");
                // A caller-supplied pssh takes precedence; the built-in table is used only when
                // pssh is null.
                mCasWrapper.provision(pssh != null ? pssh : mProvisionTestPssh);
            } else {
                mDtvLog.w("Not support test pssh for CA ID %d!", mCasWrapper.getCaSystemId());
            }
        } catch (MediaCasException | IllegalStateException e) {
            notifyCasException(e);
        }
    }

    /**
     * A MediaCasException from the session command is reported as a CAS event and rethrown.
     */
    public void sendSessionCommand(int event, int arg, byte[] data)throws CasException {
        if (mSession != null) {
            try {
                mDtvLog.d("sendSessionCommand event:%d arg:%d",event,arg);
                if (data != null)
                    mDtvLog.d("sendSessionCommand data:%s",new String(data));
                mSession.sendSessionCommand(event,arg,data);
            } catch (MediaCasException e) {
                notifyCasException(e);
            }
        } else {
            notifyCasException(new IllegalStateException("session is null"));
        }
    }

    public byte[] getSessionId() throws CasException {
        // Stays null if the session is missing and notifyCasException returns without throwing.
        byte[] sessionId = null;

        try {
            if (mSession == null) {
                throw new IllegalStateException("session not created");
            }

            sessionId = mSession.getSessionId();
        } catch (IllegalStateException e) {
            notifyCasException(e);
        }

        return sessionId;
    }

    public int getUsage() {
        return mUsage;
    }

    public int getScramblingMode() {
        return mScramblingMode;
    }
}
