package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

/**
 * Timing-control data of a clip.
 */
public class ClipTiming implements Cloneable {
    public final long getDuration() {
        return outTimeUs - inTimeUs;
    }

    /**
     * Extra plays use the raw, unadjusted duration. For example, with adjusted duration A, raw 3
     * s, plays 3 and replayWithReverse set, the result is A + 2*2*3 s = A + 12 s. plays of 1 or
     * less adds nothing.
     */
    public final long getTotalDuration() {
        long v = getAdjustedDuration();
        long durationWithoutPlayTimes = getDuration();
        long oneMorePlay = Math.max(plays - 1, 0) * (replayWithReverse ? 2 : 1) * durationWithoutPlayTimes;
        return v + oneMorePlay;
    }

    public final long getAdjustedDuration() {
        // Each enabled ease spans a fixed 1,000,000 µs (1 s).
        final com.torletro.cesar.util.TimeRemap remap = new com.torletro.cesar.util.TimeRemap(inTimeUs, outTimeUs, easeIn, easeOut);
        remap.speed = speed;
        remap.easeInUs = remap.easeIn ? 1000000L : 0L;
        remap.easeOutUs = remap.easeOut ? 1000000L : 0L;
        remap.compute();
        return remap.getResult();
    }

    public final boolean isSpeedChanged() {
        // Exact comparison: any speed other than exactly 1.0 counts as changed.
        return speed != 1.0;
    }

    /**
     * A multiplier for media speed, such as video or voice-over.
     */
    @SerializedName("speed")
    public double speed = 1.0;
    /**
     * Indicates if the ease-in function is applied.
     */
    @SerializedName("easeIn")
    public boolean easeIn = false;
    /**
     * Indicates if the ease-out function is applied.
     */
    @SerializedName("easeOut")
    public boolean easeOut = false;
    @SerializedName("speedAtLast")
    public boolean speedAtLast = true;


    /**
     * If <code>true</code>, reverse the video while playing.
     */
    @SerializedName("reverse")
    public boolean reverse = false;

    /**
     * Plays specific number of times for this clip, "1" means no loop.
     */
    @SerializedName("plays")
    public int plays = 1;

    /**
     * Whether a reverse smooth loop should be played after a forward loop.
     */
    @SerializedName("replayWithReverse")
    public boolean replayWithReverse = false;

    private static final String TAG = ClipTiming.class.getSimpleName();

    @Override
    public boolean equals(Object o) {
        boolean retVal = false;
        if (o instanceof ClipTiming) {
            ClipTiming clipTiming = (ClipTiming) o;
            // In and out times, speedAtLast, replayWithReverse and reverseVideoPath are not
            // compared.
            if (speed == clipTiming.speed
                    && easeIn == clipTiming.easeIn
                    && easeOut == clipTiming.easeOut
                    && plays == clipTiming.plays
                    && reverse == clipTiming.reverse) {
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A shallow clone suffices because the fields are primitives or a String. Returns null if
     * cloning fails.
     */
    public final ClipTiming copy() {
        ClipTiming copy = null;
        try {
            copy = (ClipTiming) clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

    /**
     * This variable is in micro seconds, actual play range in the source.
     */
    @SerializedName("inTimeUs")
    public long inTimeUs;

    /**
     * This variable is in micro seconds, actual end point of play range in the source.
     */
    @SerializedName("outTimeUs")
    public long outTimeUs;

    /**
     * Reverse video for reverse playback
     */
    @SerializedName("reverseVideoPath")
    public String reverseVideoPath;
}
