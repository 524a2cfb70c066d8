package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

/**
 * The base class for a clip. The Clip class maintains the attributes of a
 * media clip without specification of its content.
 */
public abstract class Clip implements Cloneable {
    /** The in-time of the source in microseconds. */
    @SerializedName("inTimeUs")
    public long inTimeUs;

    /** The out-time of the source in microseconds. */
    @SerializedName("outTimeUs")
    public long outTimeUs;

    @SerializedName("originalDurationUs")
    public long originalDurationUs;

    /**
     * Set by subclass constructors: 4 for MusicClip and 16 for ParticleClip.
     */
    @SerializedName("type")
    int type;

    public final long getInTimeUs() {
        return inTimeUs;
    }

    public final long getOutTimeUs() {
        return outTimeUs;
    }

    /**
     * Negative if outTimeUs is before inTimeUs. buildLoopedTrack uses this value as its step.
     */
    public long getDuration() {
        return outTimeUs - inTimeUs;
    }

    /**
     * Protected access lets subclasses and same-package code such as ClipCopier clone.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
