package com.zenvarel.jcas.sipsi.mpeg;

/**
 * One 188-byte MPEG-TS packet at mOffset in mBytes.
 */
public class TsPacket {
    public static final int SIZE = 188;

    public byte[] mBytes;
    public int mOffset;

    public int getContinuityCounter() {
        // The low nibble of byte 3 runs 0 to 15.
        return mBytes[mOffset + 3] & 0x0f;
    }

    public boolean isUnitStart() {
        return (mBytes[mOffset + 1] & 0x40) != 0;
    }

    /** First payload byte after any adaptation field, or -1 if there is no payload. */
    public int getPsiPayloadPos() {
        // Bits 4-5 of byte 3 are adaptation_field_control. Bit 0 means a payload follows, bit 1 an
        // adaptation field.
        int control = (mBytes[mOffset + 3] >> 4) & 0x3;
        if ((control & 0x1) == 0) {
            return -1;
        }
        int pos = mOffset + 4;
        if ((control & 0x2) != 0) {
            // Skip the length byte and the field it counts. For example, a length of 7 puts the
            // payload at mOffset + 12.
            pos += 1 + (mBytes[pos] & 0xff);
        }
        return pos < mOffset + SIZE ? pos : -1;
    }

    /** The byte after the pointer_field, or -1 unless the packet starts a unit with a payload. */
    public int getPsiStartPayloadPos() {
        int pos = getPsiPayloadPos();
        if (pos < 0 || !isUnitStart()) {
            return -1;
        }
        return pos + 1 + (mBytes[pos] & 0xff);
    }

    /**
     * For each filter byte i (section byte i), the masked bits whose mode bit is 0 must be equal
     * and, if any masked mode bits are 1, they must differ.
     */
    public boolean matchFilter(SectionFilter filter) {
        int start = getPsiStartPayloadPos();
        if (start < 0) {
            return false;
        }
        boolean hasNotMatch = false;
        boolean notMatchDiffers = false;
        for (int i = 0; i < filter.depth; i++) {
            int mask = filter.masks[i] & 0xff;
            if (mask == 0) {
                continue;
            }
            // Only masked bytes are read, so a short buffer fails only when a masked byte lies
            // past its end.
            if (start + i >= mBytes.length) {
                return false;
            }
            int diff = (mBytes[start + i] ^ filter.codes[i]) & mask;
            int notMatchBits = filter.modes[i] & mask;
            if ((diff & ~notMatchBits) != 0) {
                return false;
            }
            if (notMatchBits != 0) {
                hasNotMatch = true;
                notMatchDiffers |= (diff & notMatchBits) != 0;
            }
        }
        return !hasNotMatch || notMatchDiffers;
    }
}
