/*
 * Checks the PSI parsers and the section assembler on sections built byte by byte. Small static
 * helpers build them: section wraps a body in a long-form header and a fixed CRC, loop, element
 * and caDescriptor emit length-prefixed fields with their reserved bits set, and pmtSection
 * combines them. PAT, PMT and CAT results are checked field by field. Descriptors are resolved
 * through a DescriptorFactory that knows only the CA and scrambling tags. A second group cuts
 * sections across two TS packets and drives Section.consumePacket through a SectionFilter to check
 * assembly, masks and modes, and continuity counters. The last tests cover replacing a failed
 * factory registration and the error a truncated section raises.
 */
package com.zenvarel.jcas.sipsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenvarel.jcas.sipsi.dvb.ScramblingDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.CaDescriptor;
import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.sipsi.mpeg.Pat;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;
import com.zenvarel.jcas.sipsi.mpeg.PsiTable;
import com.zenvarel.jcas.sipsi.mpeg.Section;
import com.zenvarel.jcas.sipsi.mpeg.SectionFilter;
import com.zenvarel.jcas.sipsi.mpeg.TsPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PsiTest {
    /**
     * Any other tag, such as 0x7a below, comes out as a plain Descriptor.
     */
    private final DescriptorFactory mFactory = new DescriptorFactory()
            .registerDescriptor(CaDescriptor.TAG, CaDescriptor.class)
            .registerDescriptor(ScramblingDescriptor.TAG, ScramblingDescriptor.class);

    /** A long-form section: 8 header bytes, body, 4 CRC bytes (not checked by the parsers). */
    static byte[] section(int tableId, int ext, int version, byte[] body) {
        // section_length counts the bytes after the first three: the five remaining header bytes,
        // the body and the CRC. A 12-byte body gives 21, and the array is 24 bytes.
        int length = 5 + body.length + 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Byte 1 sets the syntax and reserved bits above the length's high bits. Byte 5 puts the
        // version in bits 1 to 5, with the reserved bits and current_next set, so version 3 gives
        // 0xc7. The section number and last section number are both 0.
        out.writeBytes(new byte[] {(byte) tableId, (byte) (0xb0 | (length >> 8)), (byte) length,
                (byte) (ext >> 8), (byte) ext, (byte) (0xc1 | (version << 1)), 0, 0});
        out.writeBytes(body);
        out.writeBytes(new byte[] {0x12, 0x34, 0x56, 0x78});
        return out.toByteArray();
    }

    /**
     * Each int keeps only its low eight bits, so callers pass systemId >> 8 and systemId without
     * masking.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[] caDescriptor(int systemId, int pid, int... privateBytes) {
        // Tag 9, a length of four plus the private bytes, the system id in two bytes, then the PID
        // under three set reserved bits: caDescriptor(0x4ad4, 0x80, 0xaa, 0xbb) gives 09 06 4a d4
        // e0 80 aa bb.
        return concat(bytes(0x09, 4 + privateBytes.length, systemId >> 8, systemId,
                0xe0 | (pid >> 8), pid), bytes(privateBytes));
    }

    static byte[] loop(int prefix, byte[] descriptors) {
        // A 12-bit length under a 4-bit prefix; prefix 0xf fills the reserved bits, so an 8-byte
        // loop starts f0 08.
        return concat(bytes((prefix << 4) | (descriptors.length >> 8), descriptors.length), descriptors);
    }

    static byte[] pmtSection(int programNumber, byte[] programDescriptors, byte[]... elements) {
        // Table id 2, the programme number as table id extension and version 3; the body opens
        // with e1 00, which the parser reads as PCR PID 0x100.
        return section(0x02, programNumber, 3,
                concat(bytes(0xe1, 0x00), loop(0xf, programDescriptors), concat(elements)));
    }

    static byte[] element(int streamType, int pid, byte[] descriptors) {
        // Stream type, then the elementary PID under reserved bits, then the element's own
        // descriptor loop.
        return concat(bytes(streamType, 0xe0 | (pid >> 8), pid), loop(0xf, descriptors));
    }

    private static PsiTable table(byte[] sectionBytes) {
        Section section = new Section();
        section.setData(sectionBytes);
        PsiTable table = new PsiTable();
        // With section number and last section number both 0, the one section must be accepted as
        // the whole table.
        assertTrue(table.pushSection(section));
        return table;
    }

    @Test
    public void patWithTwoProgrammesAndNit() {
        // Three entries of programme number and PID: programme 0 gives the NIT PID 0x10, and
        // programmes 1 and 2 give PMT PIDs 0x100 and 0x200.
        byte[] body = bytes(0x00, 0x00, 0xe0, 0x10, 0x00, 0x01, 0xe1, 0x00, 0x00, 0x02, 0xe2, 0x00);
        Pat pat = new Pat();
        pat.parse(table(section(0x00, 0x0abc, 7, body)));

        assertEquals(0x0abc, pat.transportStreamId);
        assertEquals(7, pat.versionNumber);
        assertTrue(pat.hasNit());
        assertEquals(0x10, pat.nitPid);
        // Programme 0 is kept out of the programme list.
        assertArrayEquals(new int[] {1, 2}, pat.getProgramNumbers());
        assertEquals(0x200, pat.getPmtPid(2));
        // -1 returns the first programme's PMT PID; an absent programme number gives -1.
        assertEquals(0x100, pat.getPmtPid(-1));
        assertEquals(-1, pat.getPmtPid(3));
    }

    @Test
    public void pmtWithCaAndScramblingDescriptorsAtBothLevels() {
        // A CA descriptor with two private bytes, then a one-byte descriptor with tag 0x65, which
        // the cast below shows is parsed as a ScramblingDescriptor.
        byte[] programDescriptors = concat(caDescriptor(0x4ad4, 0x80, 0xaa, 0xbb),
                bytes(0x65, 1, 0x01));
        // Stream types 0x1b, 0x0f, 0x06 and 0x05: video, audio, one element with an unregistered
        // descriptor and one with no MIME type.
        byte[] sectionBytes = pmtSection(0x101, programDescriptors,
                element(0x1b, 0x200, concat(caDescriptor(0x4ad4, 0x81), bytes(0x65, 2, 0x10, 0xff))),
                element(0x0f, 0x201, new byte[0]),
                element(0x06, 0x202, bytes(0x7a, 0)),
                element(0x05, 0x203, new byte[0]));
        Pmt pmt = new Pmt(mFactory);
        pmt.parse(table(sectionBytes));

        assertEquals(0x101, pmt.programNumber);
        assertEquals(3, pmt.versionNumber);
        assertEquals(0x100, pmt.pcrPid);
        CaDescriptor programCa = (CaDescriptor) pmt.programDescriptors.get(0);
        assertEquals(0x4ad4, programCa.caSystemId);
        assertEquals(0x80, programCa.caPid);
        assertArrayEquals(bytes(0xaa, 0xbb), programCa.privateDataByte);
        assertEquals(1, ((ScramblingDescriptor) pmt.programDescriptors.get(1)).scramblingMode);

        assertEquals(4, pmt.programElements.size());
        Pmt.ProgramElement video = pmt.programElements.get(0);
        assertEquals(Pmt.CATEGORY_VIDEO, video.category);
        assertEquals("video/avc", video.mimeType);
        assertEquals(0x81, ((CaDescriptor) video.descriptors.get(0)).caPid);
        // With no bytes after the PID, privateDataByte is null rather than an empty array.
        assertNull(((CaDescriptor) video.descriptors.get(0)).privateDataByte);
        // Only the first byte of a longer scrambling descriptor is read; the next element still
        // starts at the declared end.
        assertEquals(0x10, ((ScramblingDescriptor) video.descriptors.get(1)).scramblingMode);
        assertEquals(Pmt.CATEGORY_AUDIO, pmt.programElements.get(1).category);
        assertEquals("audio/mp4a-latm", pmt.programElements.get(1).mimeType);
        // An unregistered tag becomes a plain Descriptor.
        assertEquals(0x7a, pmt.programElements.get(2).descriptors.get(0).tag);
        assertEquals(Pmt.CATEGORY_OTHER, pmt.programElements.get(3).category);
        assertNull(pmt.programElements.get(3).mimeType);
    }

    @Test
    public void catWithCaDescriptor() {
        Cat cat = new Cat(mFactory);
        // After the CA descriptor comes tag 0x88 with one payload byte; the asserts show it kept
        // in privateDescriptors, with rawData holding only the payload.
        cat.parse(table(section(0x01, 0xffff, 5,
                concat(caDescriptor(0x4ad4, 0x90, 0x01), bytes(0x88, 1, 0x42)))));

        assertEquals(5, cat.versionNumber);
        assertEquals(1, cat.caDescriptors.size());
        assertEquals(0x4ad4, cat.caDescriptors.get(0).caSystemId);
        assertEquals(0x90, cat.caDescriptors.get(0).caPid);
        assertArrayEquals(bytes(0x42), cat.privateDescriptors.get(0).rawData);
    }

    private static TsPacket packet(int pid, boolean unitStart, int counter, byte[] payload) {
        byte[] bytes = new byte[TsPacket.SIZE];
        // Bytes past the payload stay 0xff, the usual stuffing value.
        Arrays.fill(bytes, (byte) 0xff);
        bytes[0] = 0x47;
        // 0x40 is the payload unit start flag; the PID's top bits share this byte.
        bytes[1] = (byte) ((unitStart ? 0x40 : 0) | (pid >> 8));
        bytes[2] = (byte) pid;
        // 0x10 marks payload only, and the counter is ORed in unmasked: 16 sets the bit that is
        // already set and reads as 0.
        bytes[3] = (byte) (0x10 | counter);
        // The payload is clipped to the packet size minus the four-byte header.
        System.arraycopy(payload, 0, bytes, 4, Math.min(payload.length, TsPacket.SIZE - 4));
        TsPacket packet = new TsPacket();
        packet.mBytes = bytes;
        return packet;
    }

    /** Splits a section over two TS packets: pointer field, then 183 bytes, then the rest. */
    private static TsPacket[] split(byte[] sectionBytes, int counter) {
        return new TsPacket[] {
                packet(0x100, true, counter, concat(bytes(0), sectionBytes)),
                packet(0x100, false, counter + 1,
                        Arrays.copyOfRange(sectionBytes, 183, sectionBytes.length))};
    }

    private static SectionFilter pmtFilter(int programNumber) {
        // The six filter bytes cover the header up to the version byte. Byte 0 must be table id 2
        // and bytes 3 and 4 the programme number, while the length bytes, masked 0, are free.
        SectionFilter filter = new SectionFilter(6);
        filter.codes[0] = 0x02;
        filter.masks[0] = (byte) 0xff;
        filter.codes[3] = (byte) (programNumber >> 8);
        filter.codes[4] = (byte) programNumber;
        filter.masks[3] = filter.masks[4] = (byte) 0xff;
        return filter;
    }

    @Test
    public void sectionSplitOverTwoPacketsIsAssembled() {
        // 8 header + 184 body + 4 CRC bytes make 196, more than the 183 the first packet holds, so
        // the section spans both packets.
        byte[] sectionBytes = pmtSection(0x101, new byte[0],
                element(0x02, 0x200, new byte[170]), element(0x03, 0x201, new byte[0]));
        TsPacket[] packets = split(sectionBytes, 4);

        Section section = new Section();
        // The first packet only starts the section, so false is reported until the rest arrives.
        assertFalse(section.consumePacket(packets[0], pmtFilter(0x101)));
        assertTrue(section.consumePacket(packets[1], pmtFilter(0x101)));

        Pmt pmt = new Pmt(mFactory);
        // Parses the assembled bytes directly, without a PsiTable.
        pmt.parseSection(section.getData());
        assertEquals(2, pmt.programElements.size());
        assertEquals(0x201, pmt.programElements.get(1).pid);
        // Stream type 0x03 gives audio/mpeg; this element lies wholly in the second packet.
        assertEquals("audio/mpeg", pmt.programElements.get(1).mimeType);
    }

    @Test
    public void sectionEndingJustPastThePacketWaitsForItsLastBytes() {
        // 185 bytes: the first packet carries 183, the CRC's last two bytes come next.
        byte[] sectionBytes = pmtSection(0x101, new byte[0], element(0x02, 0x200, new byte[164]));
        assertEquals(185, sectionBytes.length);
        // Counter 15 is followed by 16, which packet() writes as 0, so this also covers the
        // counter wrapping.
        TsPacket[] packets = split(sectionBytes, 15);

        Section section = new Section();
        assertFalse(section.consumePacket(packets[0], pmtFilter(0x101)));
        assertTrue(section.consumePacket(packets[1], pmtFilter(0x101)));
        // Only the first 185 bytes are compared, so anything getData holds past the section is not
        // checked.
        assertArrayEquals(sectionBytes, Arrays.copyOf(section.getData(), 185));
    }

    @Test
    public void sectionFilterAndContinuityRules() {
        byte[] sectionBytes = pmtSection(0x101, new byte[0],
                element(0x02, 0x200, new byte[170]), element(0x03, 0x201, new byte[0]));
        TsPacket[] packets = split(sectionBytes, 0);

        // Another programme number does not match.
        assertFalse(new Section().consumePacket(packets[0], pmtFilter(0x102)));

        // A not-match mode bit on the version: version 3 differs from 4, so it matches...
        SectionFilter versionFilter = pmtFilter(0x101);
        // The section's byte 5 is 0xc7; under mask 0x3e that is 0x06, against 0x08 for version 4.
        versionFilter.codes[5] = 4 << 1;
        versionFilter.masks[5] = 0x3e;
        // Mode bits on the masked positions make the filter pass when those bits differ.
        versionFilter.modes[5] = 0x3e;
        Section section = new Section();
        section.consumePacket(packets[0], versionFilter);
        assertTrue(section.consumePacket(packets[1], versionFilter));
        // ...and not when the version is the same.
        versionFilter.codes[5] = 3 << 1;
        assertFalse(new Section().consumePacket(packets[0], versionFilter));

        // A skipped continuity counter drops the partial section.
        Section broken = new Section();
        broken.consumePacket(packets[0], pmtFilter(0x101));
        // This second packet carries counter 2 after the first packet's 0, so one count is
        // missing.
        TsPacket late = split(sectionBytes, 1)[1];
        assertFalse(broken.consumePacket(late, pmtFilter(0x101)));
        assertFalse(broken.isComplete());

        // A repeated packet is ignored: it does not complete the section.
        Section repeated = new Section();
        repeated.consumePacket(packets[0], pmtFilter(0x101));
        // Same counter as the packet already taken, so it is skipped as a repeat.
        assertFalse(repeated.consumePacket(packets[0], pmtFilter(0x101)));
        assertTrue(repeated.consumePacket(packets[1], pmtFilter(0x101)));
    }

    @Test
    public void validClassReplacesAFailedRegistration() {
        // Descriptor has no public (int length) constructor, so its registration stores no entry.
        DescriptorFactory factory = new DescriptorFactory()
                .registerDescriptor(0x50, 7, Descriptor.class)
                .registerDescriptor(0x50, 7, CaDescriptor.class);
        // The lookup uses the tag and the same extra key 7 as the registrations, and returns the
        // registered class even though 0x50 is not the CA tag.
        assertTrue(factory.create(0x50, 4, 7) instanceof CaDescriptor);
    }

    @Test
    public void truncatedSectionThrowsIllegalState() {
        byte[] sectionBytes = pmtSection(0x101, caDescriptor(0x4ad4, 0x80),
                element(0x1b, 0x200, caDescriptor(0x4ad4, 0x81)));
        // Bytes 0 to 17 hold the header, the PCR PID, the loop length and the six-byte CA
        // descriptor, and byte 18 is the element's stream type. Cutting at 20 leaves its PID half
        // read while section_length still claims the full section.
        byte[] truncated = Arrays.copyOf(sectionBytes, 20);

        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new Pmt(mFactory).parseSection(truncated));
        // The message check ties the failure to the reader's end-of-data check, not to some other
        // illegal state.
        assertTrue(e.getMessage(), e.getMessage().contains("read past the end"));
    }
}
