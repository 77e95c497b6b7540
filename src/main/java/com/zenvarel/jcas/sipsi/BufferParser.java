/*
 * Reads big-endian bit fields of up to 32 bits from a byte array through one bit cursor. setBytes
 * places the cursor, and readInt, readBool and skip advance it; getPosInBytes reports it rounded
 * down to whole bytes.
 */
package com.zenvarel.jcas.sipsi;

/**
 * MSB-first bit reader over a byte array. Reading past the end throws IllegalStateException;
 * skip may move past the end.
 */
public class BufferParser {
    private byte[] mBytes;
    private long mPosInBits;

    public void setBytes(byte[] bytes, int offset) {
        mBytes = bytes;
        // The byte offset becomes a bit cursor, so offset 3 starts reading at bit 24.
        mPosInBits = (long) offset * 8;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public int getLength() {
        return mBytes.length;
    }

    public long getPosInBits() {
        return mPosInBits;
    }

    public void setPosInBits(long pos) {
        mPosInBits = pos;
    }

    public int getPosInBytes() {
        return (int) (mPosInBits / 8);
    }

    public int readInt(int bits, String name) {
        if (bits < 0 || bits > 32) {
            throw new IllegalArgumentException(name + ": cannot read " + bits + " bits");
        }
        // The bound is checked in long arithmetic before any bit is consumed, so a failed read
        // leaves the cursor where it was.
        if (mPosInBits + bits > (long) mBytes.length * 8) {
            throw new IllegalStateException(name + ": read past the end at bit " + mPosInBits);
        }
        long value = 0;
        for (int i = 0; i < bits; i++) {
            // The byte index is the cursor divided by 8, and the shift counts down from the high
            // bit; at cursor 10 this reads byte 1 with shift 5.
            int bit = (mBytes[(int) (mPosInBits >> 3)] >> (7 - (int) (mPosInBits & 7))) & 1;
            value = (value << 1) | bit;
            mPosInBits++;
        }
        return (int) value;
    }

    public boolean readBool(String name) {
        return readInt(1, name) == 1;
    }

    public void skip(int bits, String name) {
        mPosInBits += bits;
    }
}
