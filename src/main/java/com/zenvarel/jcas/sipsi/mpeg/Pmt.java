/*
 * Decodes one PMT section into the program number, version, PCR PID, program-level descriptors and
 * a list of elementary streams. parse() hands section 0 of a PsiTable to parseSection().
 * parseSection() walks the header bits with a BufferParser, calls parseDescriptors() for the
 * program info loop and again for each stream entry, and passes each entry to addProgramElement().
 * addProgramElement() first classifies a stream by stream_type and then lets known descriptor tags
 * override its codec and category. Results build up in public fields, and programElements is never
 * cleared, so parsing twice on one instance appends a second set of elements.
 */
package com.zenvarel.jcas.sipsi.mpeg;

import android.util.Log;

import com.zenvarel.jcas.sipsi.BufferParser;
import com.zenvarel.jcas.sipsi.Descriptor;
import com.zenvarel.jcas.sipsi.DescriptorFactory;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The Program Map Table (PMT) parsing helper class.
 *
 */
public class Pmt {
    private static final boolean DEBUG = false;
    public static final String TAG = "JCas_SiPsi";

    /**
     * programNumber, versionNumber and pcrPid are filled by parseSection through their setters,
     * and programDescriptors stays null until a section has been parsed.
     */
    public int programNumber;
    public int versionNumber;
    public int pcrPid;
    public ArrayList<Descriptor> programDescriptors;
    /**
     * Holds one entry per elementary-stream loop entry, in section order, and parsing again
     * appends to it rather than replacing it.
     */
    public ArrayList<ProgramElement> programElements = new ArrayList<ProgramElement>();

    /**
     * Values stored in ProgramElement.category; CATEGORY_OTHER is 0, which is also the default of
     * a new element, so any stream left unclassified ends up here.
     */
    public static final int CATEGORY_OTHER = 0;
    public static final int CATEGORY_VIDEO = 1;
    public static final int CATEGORY_AUDIO = 2;

    // Supported video codecs
    public static final String CODEC_VIDEO_MPEG = "mpeg-1";
    public static final String CODEC_VIDEO_MPEG2 = "mpeg-2";
    public static final String CODEC_VIDEO_MPEG4 = "mpeg-4";
    public static final String CODEC_VIDEO_AVC = "avc";
    public static final String CODEC_VIDEO_H264 = "h264";
    public static final String CODEC_VIDEO_H265 = "h265";

    // Supported audio codecs
    public static final String CODEC_AUDIO_MPEG = "mpeg-1";
    public static final String CODEC_AUDIO_MPEG2 = "mpeg-2";
    // MPEG-4 AAC
    public static final String CODEC_AUDIO_AAC_LATM = "aac-latm";    // AAC (with LATM wrapping)
    public static final String CODEC_AUDIO_AAC_ADTS = "aac-adts";    // AAC (with ADTS wrapping)
    // HE-AAC
    public static final String CODEC_AUDIO_HEAAC_LATM = "heaac-latm";  // HE-AAC (with LATM wrapping)
    public static final String CODEC_AUDIO_HEAAC_ADTS = "heaac-adts";  // HE-AAC (with ADTS wrapping)
    // HE-AAC v2
    public static final String CODEC_AUDIO_HEAAC_V2_LATM = "heaac-v2-latm"; // HE-AACv2 (with LATM wrapping)
    public static final String CODEC_AUDIO_HEAAC_V2_ADTS = "heaac-v2-adts"; // HE-AACv2 (with ADTS wrapping)
    public static final String CODEC_AUDIO_AC3 = "ac3";
    public static final String CODEC_AUDIO_AC3_ATSC = "ac3-atsc";           // AC3 (for ATSC)
    public static final String CODEC_AUDIO_EAC3 = "eac3";
    public static final String CODEC_AUDIO_EAC3_ATSC = "eac3-atsc";         // EAC3 ("used in ATSC")
    public static final String CODEC_AUDIO_DTS = "dts";

    /**
     * Builds a Descriptor for every tag met in any descriptor loop, and its result is used without
     * a null check.
     */
    DescriptorFactory mDescriptorFactory;

    public Pmt(DescriptorFactory factory) {
        mDescriptorFactory = factory;
    }

    /**
     * Unknown values print as ?n?, so 7 gives "?7?" instead of failing.
     */
    public static String categoryToString(int category) {
        switch (category) {
            case CATEGORY_OTHER: return "other";
            case CATEGORY_VIDEO: return "video";
            case CATEGORY_AUDIO: return "audio";
        }
        return String.format(Locale.US, "?%d?", category);
    }

    /**
     * Only section 0 of the table is read, so getSections() must be non-null and non-empty when
     * this is called.
     */
    public void parse(PsiTable table) {
        parseSection(table.getSections()[0]);
    }

    /**
     * Reads a size-bit loop length, then consumes descriptors until that many bytes are used up.
     * Each descriptor costs its length plus 2 header bytes, so a loop length of 10 holding two
     * descriptors of length 3 ends with 10 - 5 - 5 = 0. If the lengths do not add up exactly,
     * remaining goes negative and the loop still stops.
     */
    public ArrayList<Descriptor> parseDescriptors(BufferParser bp, int size, String name) {
        ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();
        int remaining = bp.readInt(size, name);

        while (remaining > 0) {
            int descTag = bp.readInt(8, "descriptor_tag");
            int descSize = bp.readInt(8, "descriptor_length");

            // The end is fixed before the optional extension byte is read, so descEnd always lies
            // descSize bytes after the length field, however much parseContent consumes.
            long descEnd = bp.getPosInBits() + descSize * 8;

            // Extension descriptor: the real tag continues in the next byte
            if (descTag == 127) {
                int extTag = bp.readInt(8, "descriptor_tag_extension");
                // Tag 127 is combined with the next byte into one value, e.g. extension byte 6
                // gives 127 * 256 + 6 = 32518, and that value is passed to the factory.
                descTag = (descTag << 8) + extTag;
            }

            final Descriptor desc = mDescriptorFactory.create(descTag, descSize);
            desc.parseContent(bp);

            descriptors.add(desc);

            // Jumping to descEnd means a descriptor parser that reads too little or too much
            // cannot shift the start of the next tag.
            bp.setPosInBits(descEnd);

            // Counts the 2 header bytes as well; an extension byte is already inside descSize, so
            // it is not subtracted again.
            remaining -= descSize + 2;
        }

        return descriptors;
    }

    public void parseSection(byte[] section) {
        BufferParser bp = new BufferParser();
        bp.setBytes(section, 0);

        bp.skip(8, "table_id");
        bp.skip(1, "section_syntax_indicator");
        bp.skip(1, "reserved_future_used");
        bp.skip(2, "reserved");
        // section_length counts the bytes after this 12-bit field, so posAfterSection is the byte
        // offset just past the section, CRC included; e.g. a length of 23 read at offset 3 gives
        // 26.
        int length = bp.readInt(12, "section_length");
        int posAfterSection = bp.getPosInBytes() + length;

        // Program number
        setProgramNumber(bp.readInt(16, "program_number"));

        // skip reserved
        bp.skip(2, "reserved");

        setVersionNumber(bp.readInt(5, "version_number"));

        // current / next
        bp.skip(1, "current_next_indicator");

        bp.skip(8, "section_number");
        bp.skip(8, "last_section_number");

        // PCR_PID
        bp.skip(3, "reserved");
        int pid = bp.readInt(13, "PCR_PID");
        setPcrPid(pid);

        // program descriptors, including length
        bp.skip(4, "reserved");

        // The four reserved bits plus the 12-bit program_info_length fill two bytes, and the
        // program-level descriptors follow them.
        programDescriptors = parseDescriptors(bp, 12, "program_info_length");

        // Parsing done, now loop over the program elements (bits similar to descriptors)
        while (bp.getPosInBytes() + 4 < posAfterSection) {
            int streamType = bp.readInt(8, "stream_type");
            bp.skip(3, "reserved");
            pid = bp.readInt(13, "elementary_PID");
            bp.skip(4, "reserved");
            // Each entry has 5 fixed bytes (type, PID, ES_info_length) followed by its own
            // descriptor loop, which parseDescriptors consumes in full.
            ArrayList<Descriptor> descriptors = parseDescriptors(bp, 12, "ES_info_length");
            // and create a program element with the pid / type / descriptors
            addProgramElement(streamType, pid, descriptors);
        }
    }

    public void setProgramNumber(int number) {
        programNumber = number;
    }

    public void setVersionNumber(int number) {
        versionNumber = number;
    }

    public void setPcrPid(int pid) {
        pcrPid = pid;
    }

    public void addProgramElement(int streamType,
                                  int pid,
                                  ArrayList<Descriptor>descriptors) {
        ProgramElement e = new ProgramElement();
        e.pid = pid; e.streamType = streamType;
        // Stores a shallow copy of the list, so later changes to the caller's list do not reach
        // the element, but the Descriptor objects themselves are shared.
        e.descriptors = (ArrayList<Descriptor>)descriptors.clone();

        // The first pass sets category, codec and MIME type from stream_type alone; unlisted types
        // keep CATEGORY_OTHER with a null codec and mimeType.
        switch (streamType) {
            case 0x01:  // MPEG-1 Video
                e.category = CATEGORY_VIDEO; e.codec = CODEC_VIDEO_MPEG; e.mimeType  = "video/mpeg2";
                break;
            case 0x02:  // MPEG-2 Video
                e.category = CATEGORY_VIDEO; e.codec = CODEC_VIDEO_MPEG2; e.mimeType  = "video/mpeg2";
                break;
            case 0x10:  // MPEG-4 video (MPEG-4 Part 2) (ISO/IEC14496-2)
                e.category = CATEGORY_VIDEO; e.codec = CODEC_VIDEO_MPEG4; e.mimeType  = "video/mp4v-es";
                break;
            case 0x1b:   // H.264 / AVC
                e.category = CATEGORY_VIDEO; e.codec = CODEC_VIDEO_AVC; e.mimeType  = "video/avc";
                break;
            case 0x24:   // H-265 / HEVC
                e.category = CATEGORY_VIDEO; e.codec = CODEC_VIDEO_H265; e.mimeType  = "video/hevc";
                break;
            // MPEG-2 Audio
            case 0x03:
                e.category = CATEGORY_AUDIO; e.codec = CODEC_AUDIO_MPEG; e.mimeType  = "audio/mpeg";
                break;
            case 0x04:
                e.category = CATEGORY_AUDIO; e.codec = CODEC_AUDIO_MPEG2; e.mimeType  = "audio/mpeg";
                break;
            // ISO/IEC 13818-7 ADTS AAC (MPEG-2 lower bit-rate audio)
            case 0xf:
                e.category = CATEGORY_AUDIO; e.codec = CODEC_AUDIO_AAC_ADTS; e.mimeType  = "audio/mp4a-latm";
                break;
            // ISO/IEC 14496-3 AAC (MPEG-4 audio) - aac inside a loas/latm wrapper,
            case 0x11:
                e.category = CATEGORY_AUDIO; e.codec = CODEC_AUDIO_AAC_LATM; e.mimeType  = "audio/mp4a-latm";
                break;
            // A53 AC3/EAC3 - this is ATSC/ US specific.
            case 0x81:
                e.category = CATEGORY_AUDIO; e.codec = CODEC_AUDIO_AC3_ATSC; e.mimeType  = "audio/ac3";
                break;
            case 0x87:
                e.category = CATEGORY_AUDIO; e.codec = CODEC_AUDIO_EAC3_ATSC; e.mimeType  = "audio/eac3";
                break;
            // Other types treated as video, without codec
            case 0x9:
            case 0x42:
            case 0xD1:
                // These types are marked as video, but codec and mimeType stay null.
                e.category = CATEGORY_VIDEO;
                break;
            default:
                break;
        }

        // The second pass lets descriptors refine the element, and each later match overwrites
        // codec and mimeType. For example, an unlisted stream_type carrying tag 129 moves from
        // other to audio with ac3-atsc.
        for (Descriptor d : descriptors) {
            switch (d.tag) {
                case 129:   // AC3
                    // checkAndSetCategory keeps an existing video category and only logs, but the
                    // codec and MIME type below are still overwritten.
                    e.checkAndSetCategory(CATEGORY_AUDIO);
                    e.codec = Pmt.CODEC_AUDIO_AC3_ATSC;
                    e.mimeType = "audio/ac3";
                    break;
                case 135:   // EAC3
                    e.checkAndSetCategory(CATEGORY_AUDIO);
                    e.codec = Pmt.CODEC_AUDIO_EAC3_ATSC;
                    e.mimeType = "audio/eac3";
                    break;
                case 123:   // DTS
                    e.checkAndSetCategory(CATEGORY_AUDIO);
                    // mimeType keeps whatever the stream_type pass set.
                    e.codec = Pmt.CODEC_AUDIO_DTS;
                    break;
                default:
                    // Any other tag leaves the element unchanged apart from this warning.
                    Log.w(TAG, String.format("Pmt : tag not yet handled : %d", d.tag));
                    break;
            }
        }

        programElements.add(e);
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("PMT (id=").append(programNumber).append(", v=").append(versionNumber).append(") :");
        info.append(" elts=").append(programElements.size()).append("[\n");
        for (ProgramElement e : programElements) {
            switch (e.category) {
                case CATEGORY_VIDEO:
                    info.append("  (video, stream=").append(e.streamType).append(":pid=").append(e.pid);
                    info.append(":codec=").append(e.codec);
                    break;
                case CATEGORY_AUDIO:
                    info.append("  (audio, stream=").append(e.streamType).append(":pid=").append(e.pid);
                    info.append(":codec=").append(e.codec);
                    break;
                case CATEGORY_OTHER:
                    info.append("  (other, stream=").append(e.streamType).append(":pid=").append(e.pid);
                    break;
            }
            info.append(")\n");
        }
        info.append("]");
        return info.toString();
    }


    /**
     * A plain holder filled by addProgramElement; its package-private constructor keeps creation
     * inside this package.
     */
    public static class ProgramElement {
        public int streamType;
        public int pid;
        public int category;
        public String codec;
        public String mimeType;
        public ArrayList<Descriptor> descriptors;

        ProgramElement() {}

        /**
         * Takes the new category only if the current one is CATEGORY_OTHER or already equal;
         * otherwise it keeps the old value and logs both.
         */
        void checkAndSetCategory(int category) {
            if (this.category != CATEGORY_OTHER && this.category != category) {
                Log.w(TAG, String.format("Incompatible category:%s (vs:%s)",
                        Pmt.categoryToString(category), Pmt.categoryToString(this.category)));
            } else {
                this.category = category;
            }
        }

        /**
         * Only logs a mismatch and never changes streamType.
         */
        void checkStreamType(int streamType) {
            if (this.streamType != streamType) {
                Log.w(TAG, String.format("Incompatible stream type:%d (vs:%d)",
                        streamType, this.streamType));
            }
        }
    }  // ProgramElement
}
