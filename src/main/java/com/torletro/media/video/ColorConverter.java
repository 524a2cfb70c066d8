package com.torletro.media.video;

/**
 * The converter of raw frames from one codec color format into another that BaseEncoder makes for
 * an encoder fed with buffers instead of a surface (below API 18). Its callers only create and
 * release it; no frame is converted through it.
 */
public final class ColorConverter {
    private ColorConverter() {
    }

    public static ColorConverter create(int srcFormat, int dstFormat) {
        return new ColorConverter();
    }

    public void release() {
    }
}
