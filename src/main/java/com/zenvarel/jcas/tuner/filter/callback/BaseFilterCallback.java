package com.zenvarel.jcas.tuner.filter.callback;

import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterCallback;
import android.media.tv.tuner.filter.FilterEvent;
import android.os.Handler;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;

/**
 * Gates delivery of filter events by state. Once stop() is called, no events are delivered and
 * reconfigure requests are ignored.
 */
public abstract class BaseFilterCallback implements FilterCallback {

    private static final String TAG = "BaseFilterCallback";

    private static final int STATE_CONFIGURED = 1;
    private static final int STATE_RECONFIGURING = 2;
    private static final int STATE_STOPPED = 3;
    /**
     * mState is volatile, so a stop() on another thread is seen by the event thread.
     */
    private volatile int mState = STATE_CONFIGURED;
    protected final Handler mCallbackHandler;
    private ReconfigureListener mReconfigureListener;

    public BaseFilterCallback(Handler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    /**
     * Stops generating data.
     */
    public void stop() {
        mState = STATE_STOPPED;
    }

    /**
     * Marks the callback as reconfiguring; the next event moves it back to configured. A stopped
     * callback stays stopped.
     */
    public void reConfigure() {
        if (mState != STATE_STOPPED) {
            mState = STATE_RECONFIGURING;
        }
    }

    /**
     * Check whether the stop method is called or not.
     */
    public boolean isStopped() {
        return mState == STATE_STOPPED;
    }

    @Override
    public void onFilterEvent(Filter filter, FilterEvent[] events) {
        // The first event after a reconfigure moves the state back to configured.
        if (mState == STATE_RECONFIGURING) {
            // A reconfigure only pauses delivery until the next event batch; that batch is
            // delivered.
            mState = STATE_CONFIGURED;
        }
        if (mState == STATE_CONFIGURED) {
            onFilterEventInternal(filter, events);
        }
    }

    public abstract void onFilterEventInternal(Filter filter, FilterEvent[] events);

    protected void requestReConfigure(Filter filter) {
        // After stop(), a failed read does not restart a filter that is being closed.
        if (!isStopped()) {
            DtvLog.w(TAG, "failed to read data from filter, reconfiguring..");
            if (mReconfigureListener != null) {
                mReconfigureListener.onReConfigureRequested(filter);
            }
        }
    }

    public void setReConfigureListener(ReconfigureListener listener) {
        mReconfigureListener = listener;
    }

    protected void dumpBytes(byte[] data) {
        if (data == null) {
            return;
        }

        dumpBytes(data, data.length);
    }

    /**
     * length must not exceed data.length, or indexing throws ArrayIndexOutOfBoundsException; a
     * length of zero logs an empty dump.
     */
    protected void dumpBytes(byte[] data, int length) {
        if (data == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format(" %02x", data[i]));
        }

        DtvLog.d(TAG, "dump: " + sb);
    }

    public interface ReconfigureListener {
        void onReConfigureRequested(Filter filter);
    }
}
