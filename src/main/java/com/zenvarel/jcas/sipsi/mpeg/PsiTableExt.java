/*
 * Gathers the sections of one table, identified by table_id_extension and version, keeps one copy
 * per section number and reports when every slot is filled. Each pushSection() call parses the
 * header and rejects bad input. It then drops the stored sections when the extension (if it may
 * change), the section count or the version changes, stores the section and recomputes
 * completeness. clear() empties the table for reuse.
 */
package com.zenvarel.jcas.sipsi.mpeg;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class to parse a sequence of sections.
 *
 */
public class PsiTableExt {
    static final String TAG = "PsiTableExt";

    /**
     * Lies outside the 5-bit version range, so the first accepted section always triggers the
     * version reset.
     */
    static final int INVALID_VERSION = 0x7fffffff;

    int mTableId = 0;
    int mTableIdExt;
    boolean mTableIdExtSet;
    /**
     * Set only by the int constructor; with it, a section carrying another extension is rejected
     * instead of restarting the table.
     */
    private final boolean mTableIdExtUnchangeable;

    byte[][] mSections;
    boolean mComplete;
    int mVersion;
    int mSection0Crc32;

    public PsiTableExt(int tableIdExt) {
        mTableIdExt = tableIdExt;
        mTableIdExtSet = true;
        mTableIdExtUnchangeable = true;
        mSections = new byte[1][];
        mVersion = INVALID_VERSION;
        mSection0Crc32 = 0;
    }

    public PsiTableExt() {
        mTableIdExt = 0;
        mTableIdExtSet = false;
        mTableIdExtUnchangeable = false;
        mSections = new byte[1][];
        mVersion = INVALID_VERSION;
        mSection0Crc32 = 0;
    }

    /**
     * Feeds each buffer through pushSection in list order, so rejected buffers are simply skipped.
     */
    public PsiTableExt(ArrayList<byte[]> sections) {
        mTableIdExt = 0;
        mTableIdExtSet = false;
        mTableIdExtUnchangeable = false;
        mSections = new byte[1][];
        mVersion = INVALID_VERSION;
        mSection0Crc32 = 0;

        for (byte[] sectionBuffer : sections) {
            pushSection(sectionBuffer);
        }
    }

    public int getTableId() { return mTableId; }
    public int getTableIdExt() { return mTableIdExt; }
    public int getTableVersion() { return mVersion; }
    public byte[][] getSections() {
        return mSections;
    }

    public boolean pushSection(byte[] sectionBuffer) {
        Section section = new Section();
        section.setData(sectionBuffer);
        section.parseHeader();

        // Check for bad sections
        if (!section.sectionSyntaxIndicator) {
            Log.e(TAG, "bad section, not extension");
            return false;
        }
        if (section.sectionNumber > section.lastSectionNumber) {
            Log.e(TAG, String.format("bad section, sectionNumber=%d greater than "
                            + "lastSectionNumber=%d",
                    section.sectionNumber, section.lastSectionNumber));
            return false;
        }
        if (mTableIdExtSet && mTableIdExt != section.tableIdExtension) {
            if (mTableIdExtUnchangeable) {
                Log.w(TAG, String.format("bad section, tableidext expected (%d) : acquired (%d)",
                mTableIdExt, section.tableIdExtension));
                return false;
            } else {
                // allow for tableIdExtension to change, and reset sections
                if (mSections != null) {
                    // Sections stored under the previous extension are dropped even when the
                    // version number matches.
                    Arrays.fill(mSections, null);
                }
            }
        }
        mTableId = section.tableId;
        mTableIdExt = section.tableIdExtension;
        mTableIdExtSet = true;

        // Allocate for a new table, if reqd
        if (mSections == null || mSections.length != section.lastSectionNumber + 1) {
            // A change in last_section_number reallocates the array, which also discards every
            // stored section.
            mSections = new byte[section.lastSectionNumber + 1][];
        }

        // Check if it is the next version of the table, if so reset the sections
        if (mVersion != section.versionNumber) {
            // new version -- reset sections
            Arrays.fill(mSections, null);
            // A version change drops every stored section, so version 3 followed by version 4
            // starts again from an empty table.
            mVersion = section.versionNumber;
        }

        // Copy the current section, ignoring duplicates.
        int currentSectionNumber = section.sectionNumber;
        if (section.sectionNumber == 0) {
            // Taken from the latest section 0 pushed, whether or not its bytes changed.
            mSection0Crc32 = section.crc32;
        }
        if (mSections[currentSectionNumber] == null
                || !java.util.Arrays.equals(mSections[currentSectionNumber], sectionBuffer)) {
            // Stored as a copy, so the caller may reuse sectionBuffer after the call.
            mSections[currentSectionNumber] = java.util.Arrays.copyOf(sectionBuffer, sectionBuffer.length);
        }

        // Compute if this section completes this PsiTableExt
        mComplete = true;
        for (byte[] mSection : mSections) {
            if (mSection == null) {
                // With extension 0 a missing section does not clear the flag, so the table counts
                // as complete after any accepted section.
                if (mTableIdExt != 0) {
                    mComplete = false;
                }
                break;
            }
        }
        return mComplete;
    }

    public boolean isComplete() {
        return mComplete;
    }

    public void clear() {
        Arrays.fill(mSections, null);

        mComplete = false;
        mVersion = INVALID_VERSION;
        // A fixed extension survives clear(); an open one is forgotten, so the next section sets
        // it again.
        if (!mTableIdExtUnchangeable) {
            mTableIdExt = 0;
            mTableIdExtSet = false;
        }
    }

    public int getSection0Crc32() { return mSection0Crc32; }
}
