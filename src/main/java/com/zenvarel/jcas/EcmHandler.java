/*
 * Feeds ECMs for one PID into a CAS session and links that session to a descrambler. A caller
 * pushes an ECM, and injectIfNeeded, holding mLockInjecting, returns early until the session is
 * ready. It then configures the session once (pending private data or a one-time provisioning,
 * then setKeyToken with the session id), applies any later private data, and processes the held
 * ECM. In CasWrapper mode that stored path skips processing, and the requestId overload sends ECMs
 * straight to the session once configured.
 */
package com.zenvarel.jcas;

import android.media.tv.tuner.Descrambler;

import com.zenvarel.jcas.dtvcommon.log.DtvLogger;

import java.util.Arrays;

public class EcmHandler {
    final private CasSession mCasSession;
    final private Descrambler mDescrambler;
    final private int mPid;
    private boolean mHandleByCasWrapper;

    private boolean mIsConfigured;
    private boolean mIsProvisioned;
    private final Object mLockInjecting;

    private byte[] mPrivateData;

    private byte[] mEcm;
    private byte[] mLastPushedEcm;
    DtvLogger mDtvLog;

    public EcmHandler(CasSession casSession, Descrambler descrambler, int pid, byte[] privateData, DtvLogger dtvLog, boolean enableEcmHandlingByCasWrapper) {
        mCasSession = casSession;
        mDescrambler = descrambler;
        mPid = pid;
        mPrivateData = privateData;
        mIsConfigured = false;
        mIsProvisioned = false;
        mLockInjecting = new Object();
        mDtvLog = dtvLog;
        mHandleByCasWrapper = enableEcmHandlingByCasWrapper;
    }

    public void pushEcm(byte[] ecm) {
        // ecm must be non-null with at least one byte, because the log reads ecm[0].
        mDtvLog.d("pushEcm 0x%02x ", ecm[0]);
        // Compares contents, so a repeat of the last processed ECM is dropped; mLastPushedEcm is
        // set only on the non-wrapper path, so in CasWrapper mode every ECM passes this check.
        if (!Arrays.equals(mLastPushedEcm, ecm)) {
            // Set under the lock, so a pass in progress clears only the ECM it processed.
            synchronized (mLockInjecting) {
                mEcm = ecm;
            }
            injectIfNeeded();
        }
    }

    public void pushEcm(byte[] ecm, int requestId) {
        mDtvLog.d("handle ecm by CasWrapper - pushEcm with pid: 0x%x, ecm[0]: 0x%02x, id:%d", mPid, ecm[0], requestId);
        // Nothing is queued here: an ECM that arrives before the session is ready and configured
        // is discarded.
        if (mCasSession.isReady() && mIsConfigured) {
            if (mHandleByCasWrapper) {
                try {
                    mCasSession.processEcm(mPid, ecm, requestId);
                }catch (Exception e) {
                    mDtvLog.e("processEcm error, CasException: %s", e.getMessage());
                }
            }
        }
    }

    public void updatePrivateData(byte[] privateData) {
        synchronized (mLockInjecting) {
            // Only a reference check, and null is ignored, so pending private data can't be
            // cleared through this method.
            if (privateData != null && mPrivateData != privateData) {
                mPrivateData = privateData;
            }
        }
    }

    public void injectIfNeeded() {
        synchronized (mLockInjecting) {
            if (!mCasSession.isReady()) {
                mDtvLog.i("need to wait for casSession is ready");
                return;
            }

            /* Initial configuration is required before processing the first ECM. */
            if (!mIsConfigured) {
                mDtvLog.i("ecm injectIfNeeded configuration");
                try {
                    if (mPrivateData != null) {
                        mCasSession.setPrivateData(mPrivateData);
                        mPrivateData = null;
                    } else {
                        if (!mIsProvisioned) {
                            // mIsProvisioned stops a retry after a failed setKeyToken from
                            // provisioning a second time.
                            mCasSession.AM_provision(null);
                            mIsProvisioned = true;
                        }
                    }
                    mDescrambler.setKeyToken(mCasSession.getSessionId());
                    // Marked configured only once setup succeeded, so a failed setup is retried.
                    mIsConfigured = true;
                } catch (CasException e) {
                    e.printStackTrace();
                }
            }

            /* update private data before processing ECM */
            if (mPrivateData != null) {
                try {
                    mCasSession.setPrivateData(mPrivateData);
                    mPrivateData = null;
                } catch (CasException e) {
                    e.printStackTrace();
                }
            }
            // If processing throws, mEcm stays set, so the next call retries the same ECM.
            if (mEcm != null) {
                if (!mHandleByCasWrapper) {
                    try {
                        mDtvLog.i("processEcm 0x%02x ", mEcm[0]);
                        mCasSession.processEcm(mEcm);
                        mLastPushedEcm = mEcm;
                        mEcm = null;
                    } catch (Exception e) {
                        mDtvLog.e("processEcm error, CasException: %s", e.getMessage());
                    }
                }
            }
            mLockInjecting.notifyAll();
        }
    }

    public void flush() {
        mEcm = null;
    }

    /**
     * Clearing mLastPushedEcm lets an ECM equal to the previous one be processed again.
     */
    public void reset() {
        mEcm = null;
        mLastPushedEcm = null;
    }

}
