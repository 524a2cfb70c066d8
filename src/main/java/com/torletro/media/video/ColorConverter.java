package com.torletro.media.video;

/**
 * Converts raw frames from one codec color format into another, for encoders fed with buffers
 * instead of a surface (below API 18).
 */
public final class ColorConverter {
    public final int srcFormat;
    public final int dstFormat;

    private ColorConverter(int srcFormat, int dstFormat) {
        this.srcFormat = srcFormat;
        this.dstFormat = dstFormat;
    }

    public static ColorConverter create(int srcFormat, int dstFormat) {
        return new ColorConverter(srcFormat, dstFormat);
    }

    public void release() {
    }
}
