/*
 * Builds a CAT view from PSI sections. Each section's header is skipped up to version_number, then
 * descriptors are read until the 4-byte CRC, created through the shared DescriptorFactory and
 * sorted into CA descriptors or the other descriptors. Calls accumulate, so parsing several
 * sections or tables appends to the same lists, while versionNumber keeps the value of the last
 * section parsed.
 */
package com.zenvarel.jcas.sipsi.mpeg;

import com.zenvarel.jcas.sipsi.BufferParser;
import com.zenvarel.jcas.sipsi.Descriptor;
import com.zenvarel.jcas.sipsi.DescriptorFactory;
import com.zenvarel.jcas.sipsi.SiPsi;

import java.util.ArrayList;

public class Cat {
    public static final String TAG = SiPsi.TAG;

    /**
     * Created empty in the constructor; privateDescriptors stays null until a descriptor with a
     * tag other than 0x9 is met.
     */
    public ArrayList<CaDescriptor> caDescriptors;
    public ArrayList<Descriptor> privateDescriptors;
    public int versionNumber;

    DescriptorFactory mDescriptorFactory;

    public Cat(DescriptorFactory factory) {
        mDescriptorFactory = factory;
        caDescriptors = new ArrayList<>();
        // Stays -1 until a section has been parsed.
        versionNumber = -1; //undefined
    }

    /**
     * Accumulates information from one or more CAT's sections
     */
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
        parser.skip(1, "0");
        parser.skip(2, "reserved");
        int sectionLenghtInBytes = parser.readInt(12, "section_length");

        // Byte offset of the section end, CRC included, since section_length counts the bytes
        // after its own field; a length of 15 read at byte 3 gives 18.
        int posAfterSection = parser.getPosInBytes() + sectionLenghtInBytes;

        parser.skip(18, "reserved");
        this.versionNumber = parser.readInt(5, "version_number");
        parser.skip(1, "current_next_indicator");
        parser.skip(8, "section_number");
        parser.skip(8, "last_section_number");

        // Descriptors follow until the last 4 bytes of the section
        while (parser.getPosInBytes() + 4 < posAfterSection) {
            int tag = parser.readInt(8, "descriptor_tag");
            int length = parser.readInt(8, "descriptor_length");
            // Taken before any tag extension is read, so the reset after parsing lands on the
            // descriptor end however many bits parseContent consumed.
            long endOfDescriptorInBits = parser.getPosInBits() + 8 * length;

            //There are only one byte-long extension to the descriptors
            if (tag == 0x7f) {
                int tagExtension = parser.readInt(8, "descriptor_tag_extension");
                // Tag 0x7f with extension 0x05 becomes 0x7f05 (32517), and that combined value is
                // what the factory looks up; it stays below 0xffff, so create does not return null
                // here.
                tag = (tag << 8) + tagExtension;
            }

            Descriptor descriptor = mDescriptorFactory.create(tag, length);
            descriptor.parseContent(parser);

            switch (tag) {
            // The cast needs the factory to produce a CaDescriptor for tag 0x9; a plain Descriptor
            // here would raise ClassCastException.
            case CaDescriptor.TAG:
                this.caDescriptors.add((CaDescriptor) descriptor);
                break;
            default:
                if (privateDescriptors == null) {
                    privateDescriptors = new ArrayList<>();
                }
                privateDescriptors.add(descriptor);
                break;
            }

            parser.setPosInBits(endOfDescriptorInBits);
        }
    }
}
