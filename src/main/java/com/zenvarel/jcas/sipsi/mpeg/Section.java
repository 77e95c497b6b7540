/*
 * Assembles one PSI section from TS packet payloads and decodes its header. consumePacket() is the
 * entry point. A packet that matches the SectionFilter starts accumulation through
 * pushPsiStartPayload(), and packets with the next continuity counter append through
 * pushPsiPayload(). Both go through pushPayload(), which copies bytes into mData and marks the
 * section complete once the 3 header bytes plus section_length are present. parseHeader() then
 * reads the fields, and setData() lets an existing buffer be parsed the same way.
 */
package com.zenvarel.jcas.sipsi.mpeg;

import com.zenvarel.jcas.sipsi.BufferParser;

public class Section {
    public int tableId;
    public boolean sectionSyntaxIndicator;
    public int tableIdExtension;
    public int versionNumber;
    public int sectionNumber;
    public int lastSectionNumber;
    public boolean currentNextIndicator;

    /**
     * 4096 bytes holds the largest accepted section, which is 3 + 4093.
     */
    byte[] mData = new byte[4096];
    boolean mIsComplete;
    int mNbBytesCopied;

    boolean mAccumulating;
    int mLastContinuityCounter;

    /**
     * Stays 0 unless parseHeader finds a long-form section whose length fits in mData.
     */
    int crc32;

    /**
     * Copies only the data and header fields; progress, continuity state and crc32 start fresh in
     * the copy.
     */
    public Section duplicate() {
        Section ret = new Section();

        ret.mData = mData.clone();
        ret.tableId = tableId;
        ret.sectionSyntaxIndicator = sectionSyntaxIndicator;
        ret.tableIdExtension = tableIdExtension;
        ret.versionNumber = versionNumber;
        ret.sectionNumber = sectionNumber;
        ret.lastSectionNumber = lastSectionNumber;
        ret.currentNextIndicator = currentNextIndicator;

        return ret;
    }

    public void setData(byte[] bytes) {
        // The array is used as given, not copied, and the header fields stay cleared until
        // parseHeader runs.
        mData = bytes;

        tableId = -1;
        tableIdExtension = -1;
        sectionSyntaxIndicator = false;
        versionNumber = -1;
        sectionNumber = -1;
        lastSectionNumber = -1;
        currentNextIndicator = true;
        crc32 = 0;
    }

    public byte[] getData() {
        return mData;
    }

    public void reset() {
        mIsComplete = false;
        mNbBytesCopied = 0;
        tableId = -1;
        tableIdExtension = -1;
        sectionSyntaxIndicator = false;
        versionNumber = -1;
        sectionNumber = -1;
        lastSectionNumber = -1;
        currentNextIndicator = true;
        mAccumulating = false;
        crc32 = 0;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public int getLength() {
        // Builds the 12-bit section_length from the low nibble of byte 1 and all of byte 2, e.g.
        // bytes 0xB0, 0x0D give 13.
        return ((mData[1] & 0xf) << 8) | (mData[2] & 0xff);
    }

    public void pushPayload(final TsPacket packet, final int upto) {
        // Offsets outside the packet buffer are ignored, and copying is also capped by the room
        // left in mData.
        if (upto < 0 || upto > packet.mBytes.length) {
            return;
        }

        // 188 = TS packet size
        final int maxLength = Math.min(packet.mOffset + TsPacket.SIZE, packet.mBytes.length) - upto;
        final int remaining = mData.length - mNbBytesCopied;
        final int available = Math.min(remaining, maxLength);
        if (available <= 0) {
            return;
        }

        System.arraycopy(packet.mBytes, upto, mData, mNbBytesCopied, available);
        mNbBytesCopied += available;

        /**
         * Certain sections like EPGs can be long - it is valid for an EPG
         * to have a section length of 4093 (0xFFD). So ignore these invalid
         * section lengths beyond 4093 = MAX Section Length - 3 byte table-id
         * - 2 byte section-len field.
         */
        if (mNbBytesCopied >= 3) {
            // Completion needs 3 + length bytes, so a length of 13 completes once 16 bytes are
            // copied; any further bytes from the same packet are copied too but lie past the
            // section.
            int sectionLength = getLength();
            if (sectionLength > 4093) {
                // A length above 4093 cannot fit in mData, so the partial section is dropped and
                // accumulation stops.
                reset();
            } else if (3 + sectionLength <= mNbBytesCopied) {
                mIsComplete = true;
            }
        }
    }

    public void pushPsiPayload(final TsPacket packet) {
        int upto = packet.getPsiPayloadPos();

        if (packet.isUnitStart()) {
            // On a unit-start packet, one more byte past getPsiPayloadPos is skipped before
            // copying.
            upto = upto + 1;
        }

        pushPayload(packet, upto);
    }

    public void pushPsiStartPayload(final TsPacket packet) {
        int upto = packet.getPsiStartPayloadPos();

        pushPayload(packet, upto);
    }

    public void parseHeader() {
        BufferParser parser = new BufferParser();
        parser.setBytes(mData, 0);

        tableId = parser.readInt(8, "table_id");
        sectionSyntaxIndicator = parser.readBool("section_syntax_indicator");
        parser.skip(1, "reserved_future_used");
        parser.skip(2, "reserved");

        int sectionLength = parser.readInt(12, "section_length");
        if (sectionSyntaxIndicator) {
            tableIdExtension = parser.readInt(16, "table_id_ext");
            parser.skip(2, "reserved");
            versionNumber = parser.readInt(5, "version_number");
            currentNextIndicator = parser.readBool("current_next_indicator");
            sectionNumber = parser.readInt(8, "section_number");
            lastSectionNumber = parser.readInt(8, "last_section_number");
            // The CRC is the last 4 bytes: after the 5 long-header bytes, section_length - 9 bytes
            // are skipped, so a length of 13 skips 4 and reads bytes 12 to 15.
            if (sectionLength >= 5 + 4 && 3 + sectionLength <= mData.length) {
                parser.skip((sectionLength - 5 - 4) * 8, "until crc32");
                crc32 = parser.readInt(32, "crc_32");
            }
        }
    }

    /**
     * Look for (another) packet in the section. Used when several sections are interleaved,
     * i.e. inter packet interleaving.
     *
     * @param packet
     * @param filter
     * @return : boolean : true if the section is complete with the incorporated packet;
     * false if the section is not yet complete.
     */
    public boolean consumePacket(final TsPacket packet, final SectionFilter filter) {
        final int lastCounter = mLastContinuityCounter;
        final int counter = packet.getContinuityCounter();
        // The counter is updated on every call, matched or not, so the next comparison is always
        // against the previous packet.
        mLastContinuityCounter = counter;

        if (mAccumulating) {
            // A repeated counter is treated as a duplicate packet and dropped.
            if (lastCounter == counter) {
                // Ignore multiple packets with same continuity counter
                return false;
            }
            // On a gap the partial section is discarded, and this packet may start a new one
            // below.
            if (!isNextContinuityCounter(lastCounter, counter)) {  // they probably skipped one
                reset();
                mAccumulating = false;

                // fall through processing to handle the new packet
            } else {
                // accumulate in this section
                pushPsiPayload(packet);
                if (isComplete()) {
                    return true;
                }
            }
        }

        // Only a matching packet starts a section; its payload is appended at mNbBytesCopied,
        // which only reset() sets back to 0.
        if (!mAccumulating && packet.matchFilter(filter)) {
            mAccumulating = true;

            pushPsiStartPayload(packet);
            if (isComplete()) {
                return true;
            }
        }
        return false;
    }

    boolean isNextContinuityCounter(int prevCounter, int counter) {
        // Counters wrap modulo 16, so 15 followed by 0 counts as in sequence.
        return (((prevCounter + 1) % 16) == counter);
    }
}
