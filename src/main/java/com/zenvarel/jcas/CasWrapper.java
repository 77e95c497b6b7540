/*
 * Base class for a vendor-specific CAS wrapper. Subclasses implement the MediaCas operations:
 * init, commands, EMM and ECM handling, provisioning, sessions, and CAT, PMT and channel-URI
 * updates. The base class keeps the CA system id, config, TV input session id, priority hint,
 * channel id and a ready flag. All events flow to one EventListener. Wrapper-level events go
 * through notifyCasEvent to onCasEvent. Events from an inner Session go through its own
 * notifyCasEvent to onCasSessionEvent, with that session attached.
 */
package com.zenvarel.jcas;

import android.content.Context;
import android.media.MediaCas;
import android.media.MediaCasException;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CasWrapper {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CasUseCaseInTvInput {}

    protected static final int CAS_USE_CASE_BACKGROUND = 100;
    protected static final int CAS_USE_CASE_SCAN = 200;
    protected static final int CAS_USE_CASE_PLAYBACK = 300;
    protected static final int CAS_USE_CASE_LIVE = 400;
    protected static final int CAS_USE_CASE_RECORD = 500;
    /**
     * Sentinel channel id. mChannelId starts at 0, not this value, until setChannelId is called.
     */
    protected static final int IGNORE_CHANNEL_ID = -1;

    protected Context mContext;
    protected int mCaSystemId;
    protected String mConfig;
    /**
     * Single listener: setting a new one replaces the old, and while it is null both wrapper and
     * session events are dropped.
     */
    private EventListener mEventListener;

    protected String mTvInputServiceSessionId;
    protected int mPriorityHint;
    private int mChannelId;
    /**
     * Wrapper-level ready flag, separate from each Session's own flag. CasSession.isReady consults
     * only the session's flag.
     */
    protected boolean mReady;

    public CasWrapper(Context context, int caSystemId, @Nullable String config,
                      @Nullable String tvInputServiceSessionId, int priorityHint) {
        mContext = context;
        mCaSystemId = caSystemId;
        mConfig = config;
        mTvInputServiceSessionId = tvInputServiceSessionId;
        mPriorityHint = priorityHint;
    }

    public abstract void init(Bundle bundle) throws MediaCasException;
    public abstract void sendCommand(int event, int arg, byte[] data) throws MediaCasException;

    public abstract void setPrivateData(byte[] data) throws MediaCasException;
    public abstract void processEmm(byte[] data, int id) throws MediaCasException;
    public abstract void processEmm(byte[] data, int offset,int length) throws MediaCasException;
    public abstract void refreshEntitlements(int refreshType, @Nullable byte[] refreshData) throws MediaCasException;
    public abstract void close();

    public abstract Session openSession() throws MediaCasException;
    public abstract Session openSession(int usage, int mode) throws MediaCasException;

    public abstract void provision(String provisionString) throws MediaCasException;

    public int getCaSystemId() {
        return mCaSystemId;
    }

    public void setCasListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Events are discarded silently when no listener has been set.
     */
    public void notifyCasEvent(CasEvent casEvent) {
        if (mEventListener != null) {
            mEventListener.onCasEvent(casEvent);
        }
    }

    public void setCasReady(boolean ready) {
        mReady = ready;
    }

    public boolean isReady() {
        return mReady;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    public abstract void updateCat(Cat cat);
    public abstract void updatePmt(Pmt pmt);
    public abstract void updateChannelUri(Uri uri);
    /**
     * onCasSessionEvent receives events raised by a Session. onCasEvent receives events raised on
     * the wrapper itself, for example by CasSession when no session could be opened.
     */
    public interface EventListener {
        void onCasSessionEvent(Session session, CasEvent casEvent);
        void onCasEvent(CasEvent casEvent);
    }

    /**
     * A non-static inner class, so each Session belongs to the wrapper that created it and reads
     * that wrapper's listener at call time.
     */
    public abstract class Session {
        /**
         * Shadows the wrapper's mReady, so a session's readiness is tracked independently of the
         * wrapper's.
         */
        private boolean mReady;

        public abstract void sendSessionCommand(int event, int arg, byte[] data) throws MediaCasException;
        public abstract void processEcm(byte[] data) throws MediaCasException;
        public abstract void processEcm(byte[] data, int offset, int length) throws MediaCasException;
        public abstract void processEcm(int ecmPid, byte[] data, int id)throws MediaCasException;
        public abstract void setPrivateData(byte[] data) throws MediaCasException;
        public abstract MediaCas.Session getMediaCasSession();
        public abstract void close();
        public abstract byte[] getSessionId();

        public void setSessionReady(boolean ready) {
            mReady = ready;
        }

        public boolean isReady() {
            return mReady;
        }

        public void notifyCasEvent(CasEvent casEvent) {
            if (mEventListener != null) {
                mEventListener.onCasSessionEvent(this, casEvent);
            }
        }
    }
}
