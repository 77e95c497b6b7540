/*
 * Stand-in for android.media.tv.tuner.Descrambler, the tuner's descrambler: records the PIDs added
 * and removed, the key token set and close, for a test or the example to read.
 */
package com.zenvarel.jcas.stubs;

import android.media.tv.tuner.Descrambler;
import android.media.tv.tuner.Tuner;
import android.media.tv.tuner.filter.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashSet;
import java.util.Set;

@Implements(Descrambler.class)
public class ShadowDescrambler {
    private final Set<Integer> mPids = new LinkedHashSet<>();
    private byte[] mKeyToken;
    private boolean mClosed;

    /**
     * pidType and filter are ignored and this always succeeds; the real descrambler can return an
     * error.
     */
    @Implementation
    protected synchronized int addPid(int pidType, int pid, Filter filter) {
        mPids.add(pid);
        return Tuner.RESULT_SUCCESS;
    }

    @Implementation
    protected synchronized int removePid(int pidType, int pid, Filter filter) {
        mPids.remove(pid);
        return Tuner.RESULT_SUCCESS;
    }

    @Implementation
    protected synchronized int setKeyToken(byte[] keyToken) {
        mKeyToken = keyToken.clone();
        return Tuner.RESULT_SUCCESS;
    }

    @Implementation
    protected synchronized void close() {
        mClosed = true;
    }

    /** The PIDs added and not removed since, in the order added. */
    public synchronized Set<Integer> getPids() {
        return new LinkedHashSet<>(mPids);
    }

    public synchronized byte[] getKeyToken() {
        return mKeyToken;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }
}
