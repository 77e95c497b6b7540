/*
 * Holds per-byte codes, masks and modes arrays, each depth long, which Section.consumePacket
 * passes to TsPacket.matchFilter.
 */
package com.zenvarel.jcas.sipsi.mpeg;

public class SectionFilter
{
    public byte[] codes;
    public byte[] masks;
    public byte[] modes;
    public int depth;
    public boolean repeat;

    public SectionFilter(int depth)
    {
        this.codes = new byte[depth];
        this.masks = new byte[depth];
        this.modes = new byte[depth];
        this.depth = depth;
    }
}
