package com.torletro.cesar.media;

import java.util.List;

public final class SampleSourceFactory {
    public static FrameSource create(List<String> paths, int maxSize, long frameDurationMs) {
        // Every source made here reads frames from the given image files.
        return new ImageFrameSource(paths, maxSize, frameDurationMs);
    }

    /** The type of a media sample. */
    public static enum SampleType {
        VIDEO,
        AUDIO,
    }
}
