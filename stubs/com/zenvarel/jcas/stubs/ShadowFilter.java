/*
 * Stand-in for android.media.tv.tuner.filter.Filter, a section filter of the tuner's demux, fed by
 * the ShadowTuner broadcast. configure records the TS PID and the section filter bits; start
 * delivers each section broadcast on the PID that matches, once per start (and later broadcasts
 * while started), as a SectionEvent through the executor given to openFilter; a filter that is
 * not repeating stops after its first section. read copies the delivered bytes in order; flush
 * drops those not read yet. A section matches as TsPacket.matchFilter says (filter byte i is
 * section byte i).
 */
package com.zenvarel.jcas.stubs;

import android.media.tv.tuner.Tuner;
import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterCallback;
import android.media.tv.tuner.filter.FilterConfiguration;
import android.media.tv.tuner.filter.FilterEvent;
import android.media.tv.tuner.filter.SectionEvent;
import android.media.tv.tuner.filter.SectionSettingsWithSectionBits;
import android.media.tv.tuner.filter.TsFilterConfiguration;

import com.zenvarel.jcas.sipsi.mpeg.SectionFilter;
import com.zenvarel.jcas.sipsi.mpeg.TsPacket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.concurrent.Executor;

@Implements(Filter.class)
public class ShadowFilter {
    @RealObject
    private Filter mFilter;
    private int mId;
    private Executor mExecutor;
    private FilterCallback mCallback;
    private int mPid = -1;
    private SectionFilter mSectionFilter;
    private boolean mRepeat;
    private boolean mStarted;
    private boolean mClosed;
    private byte[] mData = new byte[0];

    synchronized void open(int id, Executor executor, FilterCallback callback) {
        mId = id;
        mExecutor = executor;
        mCallback = callback;
    }

    @Implementation
    protected synchronized int getId() {
        return mId;
    }

    @Implementation
    protected synchronized int configure(FilterConfiguration config) {
        // Only TS section filters with section bits are handled here; any other configuration
        // throws ClassCastException, where the real Filter accepts it.
        TsFilterConfiguration tsConfig = (TsFilterConfiguration) config;
        SectionSettingsWithSectionBits settings =
                (SectionSettingsWithSectionBits) tsConfig.getSettings();
        mPid = tsConfig.getTpid();
        mSectionFilter = new SectionFilter(settings.getFilterBytes().length);
        mSectionFilter.codes = settings.getFilterBytes();
        mSectionFilter.masks = settings.getMask();
        mSectionFilter.modes = settings.getMode();
        mRepeat = settings.isRepeat();
        return Tuner.RESULT_SUCCESS;
    }

    @Implementation
    protected int start() {
        synchronized (this) {
            mStarted = true;
        }
        for (byte[] section : ShadowTuner.sectionsOn(mPid)) {
            deliver(section);
        }
        return Tuner.RESULT_SUCCESS;
    }

    @Implementation
    protected synchronized int stop() {
        mStarted = false;
        return Tuner.RESULT_SUCCESS;
    }

    @Implementation
    protected synchronized int flush() {
        mData = new byte[0];
        return Tuner.RESULT_SUCCESS;
    }

    @Implementation
    protected synchronized int read(byte[] buffer, long offset, long size) {
        int n = (int) Math.min(size, mData.length);
        System.arraycopy(mData, 0, buffer, (int) offset, n);
        mData = Arrays.copyOfRange(mData, n, mData.length);
        return n;
    }

    @Implementation
    protected synchronized void close() {
        mClosed = true;
        mStarted = false;
        mData = new byte[0];
    }

    synchronized void deliver(byte[] section) {
        if (!mStarted || !matches(section)) {
            return;
        }
        mData = Arrays.copyOf(mData, mData.length + section.length);
        System.arraycopy(section, 0, mData, mData.length - section.length, section.length);
        SectionEvent event = ReflectionHelpers.callConstructor(SectionEvent.class,
                ClassParameter.from(int.class, section[0] & 0xff),
                ClassParameter.from(int.class, section.length > 5 ? (section[5] >> 1) & 0x1f : 0),
                ClassParameter.from(int.class, section.length > 6 ? section[6] & 0xff : 0),
                ClassParameter.from(long.class, (long) section.length));
        mStarted = mRepeat;
        mExecutor.execute(() -> mCallback.onFilterEvent(mFilter, new FilterEvent[] {event}));
    }

    private boolean matches(byte[] section) {
        return matches(mSectionFilter, section);
    }

    /** The match rule of both device stand-ins (this one and DtvfsStandIn). */
    static boolean matches(SectionFilter filter, byte[] section) {
        // The section as the payload of one TS packet: payload_unit_start set, pointer_field 0.
        TsPacket packet = new TsPacket();
        packet.mBytes = new byte[5 + section.length];
        packet.mBytes[0] = 0x47;
        packet.mBytes[1] = 0x40;
        packet.mBytes[3] = 0x10;
        System.arraycopy(section, 0, packet.mBytes, 5, section.length);
        return packet.matchFilter(filter);
    }

    public synchronized int getPid() {
        return mPid;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }
}
