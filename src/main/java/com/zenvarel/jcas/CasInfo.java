/*
 * Holds one CA descriptor's data for a program: system id, ECM pid, private bytes, scrambling
 * mode, level and the ES pids it scrambles. Package-private runtime state such as the ECM handler,
 * descrambler and session is filled in elsewhere in the package.
 */
package com.zenvarel.jcas;

import android.media.tv.tuner.Descrambler;

import java.util.HashSet;
import java.util.Set;

public class CasInfo {
    public Set<Integer> scrambledEsPids = new HashSet<>();
    public int caSystemId;
    public int ecmPid;
    public byte[] privateData;
    public int scramblingMode;
    public boolean isProgramLevel = false;
    boolean isSupportedSystemId = false;
    EcmHandler ecmHandler;
    Integer currentEcmTableId;
    Descrambler descrambler;
    CasSession casSession;

    public CasInfo() {
    }

    /**
     * Copies only the descriptor fields. The pid set starts empty, the private data array is
     * shared, and the runtime fields stay null.
     */
    public CasInfo(CasInfo cas) {
        this();
        this.caSystemId = cas.caSystemId;
        this.ecmPid = cas.ecmPid;
        this.privateData = cas.privateData;
        this.scramblingMode = cas.scramblingMode;
        this.isProgramLevel = cas.isProgramLevel;
        this.isSupportedSystemId = cas.isSupportedSystemId;
    }

    public void AM_addScrambledEsPid(int pid) {
        scrambledEsPids.add(pid);
    }

    public void AM_setPrivateData(byte[] data) {
        this.privateData = data;
    }

    /**
     * Pids come out in HashSet iteration order, which is not necessarily sorted.
     */
    public int[] AM_getScrambledEsPids() {
        return scrambledEsPids.stream().mapToInt(Integer::intValue).toArray();
    }
}
