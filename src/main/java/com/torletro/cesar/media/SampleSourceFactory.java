package com.torletro.cesar.media;

import java.util.List;

public final class SampleSourceFactory {
    public static FrameSource create(List<String> transitionFiles, int frameRate, long frameCountPerTransition) {
        // Every source made here reads frames from the given transition files.
        return new ImageFrameSource(transitionFiles, frameRate, frameCountPerTransition);
    }

    /** The type of a media sample. */
    public static enum SampleType {
        VIDEO,
        AUDIO,
    }
}
