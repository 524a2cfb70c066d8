/*
 * Places one clip on a track between beginUs and endUs, in microseconds, together with its fade
 * lengths, volume, mute flag and a user rotation. isRotatedSideways combines the video's stored
 * size and orientation with that rotation. copy clones the entry along with its clip.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

public class TimelineEntry implements Cloneable {
    private static final String TAG = TimelineEntry.class.getSimpleName();
    @SerializedName("beginUs")
    public long beginUs;
    @SerializedName("endUs")
    public long endUs;
    @SerializedName("timelineClip")
    public Clip clip;
    @SerializedName("valid")
    public boolean valid;
    @SerializedName("fadeInDurationUs")
    public long fadeInDurationUs; //in u seconds
    @SerializedName("fadeOutDurationUs")
    public long fadeOutDurationUs;//in u seconds
    @SerializedName("volume")
    public float volume;
    @SerializedName("isMute")
    public boolean mute;
    @SerializedName("UserRotate")
    public int userRotate;

    public TimelineEntry() {
        this.valid = true;
        this.volume = 1.0f;
        this.mute = false;
        this.fadeInDurationUs = 0;
        this.fadeOutDurationUs = 0;
        this.userRotate = 0;
    }

    public final void setVolume(float volume) {
        // Clamps to the range 0 to 2, so 2.5 is stored as 2.0 and -1 as 0.
        this.volume = Math.max(0.0f, Math.min(volume, 2.0f));
    }

    public final long getDurationUs() {
        // There is no order check: if endUs is before beginUs, the result is negative.
        return this.endUs - this.beginUs;
    }

    public final void setUserRotate(int rotate) {
        // Reduces the rotation to less than one full turn, so 450 becomes 90. Java's remainder
        // keeps the sign, so -90 stays -90.
        this.userRotate = rotate % 360;
    }

    public final boolean isRotatedSideways() {
        boolean sideways = false;
        Clip clip = this.clip;
        // Clips that are not VideoClip, and a null clip, are never sideways.
        if (clip instanceof VideoClip) {
            VideoClip videoClip = (VideoClip) clip;
            int width = videoClip.width;
            int height = videoClip.height;
            // Integer division truncates to a multiple of 10, so a user rotation of 95 counts as
            // 90.
            int rotation = (this.userRotate / 10) * 10;
            // A stored orientation of 90 or 270 means the frame displays turned, so width greater
            // than height then means upright. For example, 1920x1080 with orientation 90 is
            // portrait, and with a user rotation of 90 it is not sideways.
            boolean portrait = videoClip.orientation == 270 || videoClip.orientation == 90 ? width > height : height > width;
            if (rotation == 90 || rotation == 270) {
                sideways = !portrait;
            } else {
                sideways = portrait;
            }
        }
        return sideways;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        TimelineEntry timelineEntry = (TimelineEntry) super.clone();
        if (this.clip != null) {
            // The clip is cloned so both entries can be edited separately; the remaining fields
            // are primitives.
            timelineEntry.clip = (Clip) this.clip.clone();
        }
        return timelineEntry;
    }

    /**
     * Returns null if cloning throws CloneNotSupportedException.
     */
    public final TimelineEntry copy() {
        TimelineEntry timelineEntry = null;
        try {
            timelineEntry = (TimelineEntry) clone();
        } catch (CloneNotSupportedException e) {
        }
        return timelineEntry;
    }
}
