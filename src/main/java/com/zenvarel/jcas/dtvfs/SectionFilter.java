/*
 * Immutable description of a section filter: a PID, parallel value, mask and mode byte arrays, and
 * three flags. The short constructor defaults the flags to no keep-alive, repeating and
 * CRC-checked, and the arrays are stored by reference.
 */
package com.zenvarel.jcas.dtvfs;

/**
 * @hide
 */
public class SectionFilter {
    public final int pid;
    public final byte[] values;
    public final byte[] masks;
    public final byte[] modes;
    public final boolean isKeepAlive;
    public final boolean isRepeat;
    public final boolean isCheckCrc;

    public SectionFilter(int pid, byte[] values, byte[] masks, byte[] modes) {
        this(pid, values, masks, modes, false, true, true);
    }

    public SectionFilter(int pid, byte[] values, byte[] masks, byte[] modes,
                                boolean isKeepAlive, boolean isRepeat, boolean isCheckCrc) {
        this.pid = pid;
        this.values = values;
        this.masks = masks;
        this.modes = modes;

        this.isKeepAlive = isKeepAlive;
        this.isRepeat = isRepeat;
        this.isCheckCrc = isCheckCrc;
    }
}
