/*
 * Immutable pair of a PID and a table id with keep-alive, repeat and CRC flags; the two-argument
 * constructor defaults the flags to false, true and true.
 */
package com.zenvarel.jcas.dtvfs;

/**
 * @hide
 */
public class TableFilter {
    public final int pid;
    public final int tableId;
    public final boolean isKeepAlive;
    public final boolean isRepeat;
    public final boolean isCheckCrc;

    public TableFilter(int pid, int tableId) {
        this(pid, tableId, false, true, true);
    }

    public TableFilter(int pid, int tableId, boolean isKeepAlive, boolean isRepeat, boolean isCheckCrc) {
        this.pid = pid;
        this.tableId = tableId;
        this.isKeepAlive = isKeepAlive;
        this.isRepeat = isRepeat;
        this.isCheckCrc = isCheckCrc;
    }
}
