/*
 * Parses the payload of descriptor tag 0x65 by reading its first byte as the scrambling mode;
 * DescriptorFactory can build it through the public single-int constructor.
 */
package com.zenvarel.jcas.sipsi.dvb;

import com.zenvarel.jcas.sipsi.BufferParser;
import com.zenvarel.jcas.sipsi.Descriptor;

public class ScramblingDescriptor extends Descriptor {
    public static final int TAG = 0x65;

    public int scramblingMode;

    public ScramblingDescriptor(int length) {
        super(TAG, length);
    }

    @Override
    public void parseContent(BufferParser parser) {
        scramblingMode = parser.readInt(8, "scrambling_mode");
    }
}
