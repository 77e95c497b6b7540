/*
 * Stand-in for android.media.tv.tuner.Tuner (the device's tuner and demux): a broadcast that a test
 * or the example fills with sections per PID. openFilter gives a Filter (ShadowFilter) that is
 * delivered the matching sections of its PID; openDescrambler gives a Descrambler
 * (ShadowDescrambler) that records what it is told. The state is static: reset() clears it.
 */
package com.zenvarel.jcas.stubs;

import android.content.Context;
import android.media.tv.tuner.Descrambler;
import android.media.tv.tuner.Tuner;
import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(Tuner.class)
public class ShadowTuner {
    private static final Map<Integer, List<byte[]>> sSections = new HashMap<>();
    private static final List<ShadowFilter> sFilters = new ArrayList<>();
    private static final List<ShadowDescrambler> sDescramblers = new ArrayList<>();
    private static int sNextFilterId = 1;

    @Implementation
    protected void __constructor__(Context context, String tvInputSessionId, int useCase) {
    }

    /**
     * Ignores mainType, subType and bufferSize and never fails, while the real Tuner opens a
     * filter of that type and buffer size and gives null if it cannot.
     */
    @Implementation
    protected Filter openFilter(int mainType, int subType, long bufferSize, Executor executor,
                                FilterCallback callback) {
        int id;
        synchronized (ShadowTuner.class) {
            id = sNextFilterId++;
        }
        Filter filter = ReflectionHelpers.callConstructor(Filter.class,
                ClassParameter.from(long.class, (long) id));
        ShadowFilter shadow = Shadow.extract(filter);
        shadow.open(id, executor, callback);
        synchronized (ShadowTuner.class) {
            sFilters.add(shadow);
        }
        return filter;
    }

    /**
     * Always gives a descrambler here, while the real Tuner gives null when none can be opened.
     */
    @Implementation
    protected Descrambler openDescrambler() {
        Descrambler descrambler = ReflectionHelpers.callConstructor(Descrambler.class);
        synchronized (ShadowTuner.class) {
            sDescramblers.add(Shadow.extract(descrambler));
        }
        return descrambler;
    }

    /** Adds sections to what is broadcast on pid; started filters on pid get the matching ones. */
    public static void putSections(int pid, byte[]... sections) {
        synchronized (ShadowTuner.class) {
            sSections.computeIfAbsent(pid, p -> new ArrayList<>()).addAll(Arrays.asList(sections));
        }
        broadcast(pid, sections);
    }

    /** Replaces what is broadcast on pid (e.g. a new table version), delivered as by put. */
    public static void replaceSections(int pid, byte[]... sections) {
        synchronized (ShadowTuner.class) {
            sSections.put(pid, new ArrayList<>(Arrays.asList(sections)));
        }
        broadcast(pid, sections);
    }

    private static void broadcast(int pid, byte[]... sections) {
        for (ShadowFilter filter : openFilters(pid)) {
            for (byte[] section : sections) {
                filter.deliver(section);
            }
        }
    }

    static synchronized List<byte[]> sectionsOn(int pid) {
        List<byte[]> sections = sSections.get(pid);
        return sections != null ? new ArrayList<>(sections) : new ArrayList<>();
    }

    /** The filters configured on pid and not closed, in the order they were opened. */
    public static synchronized List<ShadowFilter> openFilters(int pid) {
        List<ShadowFilter> filters = new ArrayList<>();
        for (ShadowFilter filter : sFilters) {
            if (filter.getPid() == pid && !filter.isClosed()) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /** Every descrambler opened, in order. */
    public static synchronized List<ShadowDescrambler> descramblers() {
        return new ArrayList<>(sDescramblers);
    }

    /** Clears the broadcast, filters and descramblers; call it before each test. */
    public static synchronized void reset() {
        sSections.clear();
        sFilters.clear();
        sDescramblers.clear();
        sNextFilterId = 1;
    }

    /**
     * A long-form section: table_id, section_length, table_id_extension, current version, section 0
     * of 0, the body, then 4 CRC bytes left 0 (filters are opened with CRC checks off).
     */
    public static byte[] section(int tableId, int tableIdExt, int version, byte... body) {
        int length = 5 + body.length + 4;
        byte[] s = new byte[3 + length];
        s[0] = (byte) tableId;
        s[1] = (byte) (0xb0 | (length >> 8));
        s[2] = (byte) length;
        s[3] = (byte) (tableIdExt >> 8);
        s[4] = (byte) tableIdExt;
        s[5] = (byte) (0xc1 | ((version & 0x1f) << 1));
        System.arraycopy(body, 0, s, 8, body.length);
        return s;
    }
}
