/*
 * Decodes PAT sections into a map from program_number to PMT PID plus the optional network PID.
 * The section end comes from the header; transport_stream_id and version are stored only from
 * section 0, and the 4-byte loop entries are read until the trailing CRC, with program 0 going to
 * setNitPid and the others to addProgram. parse walks every section of a PsiTable, so results
 * accumulate across calls. getPmtPid and getProgramNumbers read the map in ascending
 * program-number order, which SparseIntArray keeps.
 */
package com.zenvarel.jcas.sipsi.mpeg;

import android.util.Log;
import android.util.SparseIntArray;

import com.zenvarel.jcas.sipsi.BufferParser;
import com.zenvarel.jcas.sipsi.SiPsi;

public class Pat extends PsiTable {
    public int transportStreamId;
    public int versionNumber;

    // program_number -> program_map_PID
    private SparseIntArray mPrograms = new SparseIntArray();

    public Pat() {
        super();
    }

    public void parse(PsiTable table) {
        for (byte[] section : table.getSections()) {
            parseSection(section);
        }
    }

    public void parseSection(byte[] section) {
        BufferParser parser = new BufferParser();
        parser.setBytes(section, 0);

        parser.skip(8, "table_id");
        parser.skip(1, "section_syntax_indicator");
        parser.skip(1, "reserved_future_used");
        parser.skip(2, "reserved");
        int sectionLenghtInBytes = parser.readInt(12, "section_length");

        // With section_length 13 read at byte 3 this gives 16; the header ends at byte 8, so the
        // loop below reads one entry at bytes 8 to 11 and leaves 12 to 15 as the CRC.
        int posAfterSection = parser.getPosInBytes() + sectionLenghtInBytes;

        int transportStreamId = parser.readInt(16, "transport_stream_id");
        parser.skip(2, "reserved");
        int versionNumber = parser.readInt(5, "version_number");
        parser.skip(1, "current_next_indicator");

        int sectionNumber = parser.readInt(8, "section_number");
        parser.skip(8, "last_section_number");

        // Only the first section sets these, so later sections of a multi-section table cannot
        // overwrite them.
        if (sectionNumber == 0) {
            setInfo(transportStreamId, versionNumber);
        }

        // Each entry is 16 bits of program number, 3 reserved bits and a 13-bit PID; stopping 4
        // bytes early keeps the CRC out of the map.
        while (parser.getPosInBytes() + 4 < posAfterSection) {
            int programNumber = parser.readInt(16, "program_number");
            parser.skip(3, "reserved");
            // Program number 0 carries the network PID rather than a PMT PID; a second one
            // replaces the first after the warning.
            if (programNumber == 0) {
                if (hasNit()) {
                    Log.w(SiPsi.TAG, "Suspicious PAT, network PID already set");
                }
                setNitPid(parser.readInt(13, "network_PID"));
            } else {
                int pmtPid = parser.readInt(13, "program_map_PID");
                addProgram(programNumber, pmtPid);
            }
        }
    }

    public void setInfo(int transportStreamId, int versionNumber) {
        this.transportStreamId = transportStreamId;
        this.versionNumber = versionNumber;
    }

    public void addProgram(int programNumber, int pid) {
        // SparseIntArray.append keeps keys sorted and replaces the PID when the program number is
        // already present.
        mPrograms.append(programNumber, pid);
    }

    /** Shortcut for optional Nit section */
    public boolean hasNit() {
        // False until a program 0 entry has been parsed or setNitPid called.
        return hasNitPid;
    }

    /** Shortcut for optional Nit section */
    public boolean hasNitPid;
    public int nitPid;

    public void setNitPid(int pid) {
        nitPid = pid;
        hasNitPid = true;
    }

    /** Returns the program map signaled pid when the provided program
     * number is matching any. Returns -1 if not found.
     */
    public int getPmtPid(int programNumber) {
        // Keys are sorted, so -1 selects the PMT PID of the lowest program number, or -1 when the
        // map is empty.
        if (programNumber == -1) { //not defined by user, returns the first program
            return mPrograms.size() > 0 ? mPrograms.valueAt(0) : -1;
        }
        // Returns -1 for a program number absent from the map.
        return mPrograms.get(programNumber, -1);
    }

    /**
     * Numbers come out in ascending order, matching the index order of the sparse array.
     */
    public int[] getProgramNumbers() {
        int[] result = new int[mPrograms.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = mPrograms.keyAt(i);
        }

        return result;
    }

    @Override
    public String toString() {
        // Two programs and a NIT give a form such as PAT (ts=1,v=3) nit_pid=16
        // nb_progs=2[1:256,2:257,], with a trailing comma inside the brackets.
        StringBuilder sb = new StringBuilder();
        sb.append("PAT (ts=");
        sb.append(transportStreamId);
        sb.append(",v=");
        sb.append(versionNumber);
        sb.append(") ");

        if (hasNitPid) {
            sb.append("nit_pid=");
            sb.append(nitPid);
            sb.append(" ");
        }

        sb.append("nb_progs=");
        sb.append(mPrograms.size());
        sb.append("[");

        for (int i = 0; i < mPrograms.size(); i++) {
            sb.append(mPrograms.keyAt(i));
            sb.append(":");
            sb.append(mPrograms.valueAt(i));
            sb.append(",");
        }

        sb.append("]");

        return sb.toString();
    }
}
