package com.zenvarel.jcas.sipsi;

public class Descriptor {
    public static final int UNDEFINED_PRIVATE_DATA_SPECIFIER = 0;

    public int tag;
    public int length;
    public byte[] rawData;
    public int pds = UNDEFINED_PRIVATE_DATA_SPECIFIER;

    public Descriptor(int tag, int length) {
        this.tag = tag;
        this.length = length;
    }

    /**
    * Based on data in a BufferParser, the implementations of parse
    * should handle specificaly their content and place correctly the
    * position in the parser for the next parsing.
    */
    public void parseContent(BufferParser parser) {
        // Raw bytes are kept only when the whole payload fits in the buffer; otherwise rawData
        // stays null. The parser is still advanced by length bytes either way.
        if (parser.getPosInBytes() + length <= parser.getLength()) {
            rawData = new byte[length];
            System.arraycopy(parser.getBytes(), parser.getPosInBytes(), rawData, 0, length);
        }

        // skip length bytes
        parser.skip(length * 8, "payload not yet handled");
    }
}
