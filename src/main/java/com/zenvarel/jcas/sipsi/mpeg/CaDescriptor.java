/*
 * Parses the CA descriptor (tag 0x9): a 16-bit CA system id, 3 reserved bits and a 13-bit CA PID,
 * then copies any remaining payload bytes as private data.
 */
package com.zenvarel.jcas.sipsi.mpeg;

import com.zenvarel.jcas.sipsi.BufferParser;
import com.zenvarel.jcas.sipsi.Descriptor;

public class CaDescriptor extends Descriptor {
    public static final int TAG = 0x9;

    public int caSystemId;
    public int caPid;
    public byte[] privateDataByte;

    public CaDescriptor(int length) {
        super(TAG, length);
    }

    @Override
    public void parseContent(BufferParser parser) {
        caSystemId = parser.readInt(16, "CA_system_ID");
        parser.skip(3, "reserved");
        caPid = parser.readInt(13, "CA_PID");
        // The fixed fields fill 4 payload bytes, so length 6 leaves 2 private bytes. If the buffer
        // ends too early the copy is skipped, but the parser still advances past them.
        int remaining = length - 4;
        if (remaining <= 0) {
            return;
        }
        if (parser.getPosInBytes() + remaining <= parser.getLength()) {
            privateDataByte = new byte[remaining];
            System.arraycopy(parser.getBytes(), parser.getPosInBytes(), privateDataByte, 0, remaining);
        }
        parser.skip(remaining * 8, "private_data_byte");
    }
}
