package com.pribelio.videoslideshow.musicvideomaker.libraries;

/**
 * Base clip holding a source and a fixed duration.
 */

public abstract class BaseClip {

    public final long duration;
    String source;

    protected BaseClip(String source) {
        this.source = source;
        // Every clip gets the same fixed duration of 5000000 whatever its source.
        this.duration = 5000000L;
    }
}
