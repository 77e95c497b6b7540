package com.zenvarel.jcas.sipsi.mpeg;

import android.util.Log;

import java.util.Arrays;

/**
 * Class to parse a sequence of sections.
 *
 * PsiTable eliminates duplicate sections, and stores when the sequence of sections
 * has been completed and parsed.
 *
 */
public class PsiTable {
    final static String TAG = "JCas_SiPsi";

    int mTableIdExt;
    boolean mTableIdExtSet;
    byte[][] mSections;
    boolean mIsComplete;
    /**
     * -1 means no version yet. reset() restores it, so the next accepted section is treated as a
     * new version and clears the slots.
     */
    int mVersion = -1;

    public PsiTable() {
    }

    public PsiTable(int tableIdExt) {
        mTableIdExt = tableIdExt;
        mTableIdExtSet = true;
    }

    /**
     * Keeps the table id extension and the slot count, and clears only the section contents and
     * the version.
     */
    public void reset() {
        mIsComplete = false;
        if (mSections != null) {
            Arrays.fill(mSections, null);
        }
        mVersion = -1;
    }

    public byte[][] getSections() {
        return mSections;
    }

    public boolean pushSection(Section section) {
        section.parseHeader();

        // Check for bad sections
        if (!section.sectionSyntaxIndicator) {
            Log.w(TAG, "bad section, not extension");
            return false;
        }
        if (!section.currentNextIndicator) {
            Log.w(TAG, "section, not yet applicable");
            return false;
        }
        if (section.sectionNumber > section.lastSectionNumber) {
            Log.w(TAG, String.format("bad section, sectionNumber=%d greater than "
                            + "lastSectionNumber=%d",
                    section.sectionNumber, section.lastSectionNumber));
            return false;
        }
        // Once the extension is fixed, by the constructor or by the first accepted section,
        // sections with another extension are rejected. reset() does not unfix it.
        if (mTableIdExtSet && mTableIdExt != section.tableIdExtension) {
            return false;
        }
        mTableIdExt = section.tableIdExtension;
        mTableIdExtSet = true;

        // Allocate for a new table, if reqd
        if (mSections == null || mSections.length != section.lastSectionNumber + 1) {
            mSections = new byte[section.lastSectionNumber + 1][];
        }

        // Check if it is the next version of the table, if so reset the sections
        if (mVersion != section.versionNumber) {
            // new version -- reset sections
            Arrays.fill(mSections, null);
            mVersion = section.versionNumber;
        }

        // Copy the current section, ignoring duplicates.
        int currentSectionNumber = section.sectionNumber;
        // Stores a copy, so later changes to the section's buffer do not reach the table.
        if ( mSections[currentSectionNumber] == null ||
             !java.util.Arrays.equals(mSections[currentSectionNumber], section.mData)) {
            mSections[currentSectionNumber] = java.util.Arrays.copyOf(section.mData, section.mData.length);
        }

        // Compute if this section completes this PsiTable
        mIsComplete = true;
        // Complete only when every slot is filled, except that with extension 0 any accepted
        // section marks the table complete.
        for (byte[] mSection : mSections) {
            if (mSection == null) {
                if (mTableIdExt != 0) {
                    mIsComplete = false;
                }
                break;
            }
        }
        return mIsComplete;
    }

    public int getVersion() {
        return mVersion;
    }

    public boolean isComplete() {
        return mIsComplete;
    }
}
