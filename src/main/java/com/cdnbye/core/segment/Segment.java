package com.cdnbye.core.segment;

/**
 * One media segment: its id, sequence number, quality level and data.
 */
public class Segment {

    private String segId;
    private long sn;
    private int level;
    private byte[] buffer;

    public Segment(String segId, long sn, int level, byte[] buffer) {
        this.segId = segId;
        this.sn = sn;
        this.level = level;
        this.buffer = buffer;
    }

    /**
     * Content type of a media segment (MPEG-TS).
     */
    public static String getDefaultContentType() {
        return "video/mp2t";
    }

    public String getSegId() {
        return segId;
    }

    public long getSN() {
        return sn;
    }

    public int getLevel() {
        return level;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
