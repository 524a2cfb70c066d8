/*
 * Keeps an ordered list of timeline entries for one track type, along with a volume and an audio
 * gain. Within this class, every access to the list goes through a synchronized method.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Track {
    @SerializedName("type")
    public final int type;
    @SerializedName("volume")
    float volume;
    @SerializedName("timelineUnit")
    final ArrayList<TimelineEntry> segments;
    @SerializedName("valid")
    private boolean valid;
    @SerializedName("audioGain")
    private float audioGain;

    public Track(int type) {
        // Only the type codes 1, 2, 4 and 255 are accepted. Type 2 starts at half volume and half
        // gain, and the others start at full.
        if (!(type == 1 || type == 2 || type == 4 || type == 255)) {
            throw new IllegalArgumentException("type is unsupported");
        }
        this.type = type;
        this.volume = type == 2 ? 0.5f : 1.0f;
        this.audioGain = type == 2 ? 0.5f : 1.0f;
        this.valid = true;
        this.segments = new ArrayList();
    }

    public final void setVolume(float vol) {
        // Clamps to the range 0 to 1 and writes the same value to both volume and audioGain, so
        // 1.5 stores 1.0 in each.
        this.volume = (this.audioGain = Math.min(1.0f, Math.max(0.0f, vol)));
    }

    final synchronized void insertSegment(TimelineEntry timelineEntry, int index) {
        // Out-of-range indexes are clamped instead of throwing: -3 inserts at the front, and any
        // index past the end appends.
        this.segments.add(Math.min(Math.max(0, index), this.segments.size()), timelineEntry);
    }

    public final synchronized TimelineEntry getSegment(int index) {
        return (index < 0 || index >= this.segments.size()) ? null : this.segments.get(index);
    }

    final synchronized TimelineEntry removeSegmentAt(int index) {
        return (index < 0 || index >= this.segments.size()) ? null : this.segments.remove(index);
    }

    public final synchronized boolean removeSegment(TimelineEntry timelineEntry) {
        // TimelineEntry does not override equals, so this removes that exact instance, not an
        // entry that merely looks the same.
        return this.segments.remove(timelineEntry);
    }

    public final synchronized int getSegmentCount() {
        return this.segments.size();
    }

    final synchronized long getEndUs() {
        if (this.segments.size() > 0) {
            // Reads the last entry in list order, not the largest endUs, so the result depends on
            // entries being kept in time order.
            return this.segments.get(this.segments.size() - 1).endUs;
        }
        return 0;
    }

    final synchronized void clearSegments() {
        this.segments.clear();
    }
}
