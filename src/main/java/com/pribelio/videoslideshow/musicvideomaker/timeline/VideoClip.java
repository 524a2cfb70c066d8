/*
 * Describes a video or picture clip on the timeline, with its transitions, GL effects, region of
 * interest, colour adjustment and a list of time shifts. Each ClipTiming marks a source range,
 * measured like the clip's inTimeUs, that plays back with a different timeline length.
 * getDuration, getTransitionOffset, getTimelinePosition and getSourceTime all walk that list in
 * order, measuring each gap from the previous shift's outTimeUs, or from inTimeUs for the first.
 * getTimelinePosition maps source positions forward, getSourceTime maps timeline positions back,
 * and canApplyTransition builds on getDuration or getTransitionOffset. clone replaces each nested
 * object with its copy.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoClip extends Clip implements Enableable, MediaSource {
    @SerializedName("filePath")
    public String filePath;
    @SerializedName("mime-type")
    public String mimeType;
    @SerializedName("roi")
    public RoiEffect roi;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("orientation")
    public int orientation;
    /**
     * When set, it changes the results of isPicture and isEnabled, but isVideo does not look at
     * it.
     */
    @SerializedName("colorPattern")
    public BackgroundColor colorPattern;
    @SerializedName("in-tx")
    public Transition inTransition;
    @SerializedName("out-tx")
    public Transition outTransition;
    @SerializedName("inTransitionDuration")
    private Transition inTransitionDuration;
    @SerializedName("OutTransitionDuration")
    private Transition outTransitionDuration;
    @SerializedName("audio-tx")
    private Transition audioTransition;
    @SerializedName("fx")
    public ArrayList<GlEffect> effects;
    /**
     * Expected in ascending source order, because the mapping methods below treat each entry's
     * inTimeUs minus the previous entry's outTimeUs as the plain gap between them.
     */
    @SerializedName("timeShift")
    public ArrayList<ClipTiming> timeShifts;
    @SerializedName("ColorAdj")
    public GlEffect colorAdjust;

    @Override
    public final String getPath() {
        return this.filePath;
    }

    @Override
    public final void setPath(String path) {
        this.filePath = path;
    }

    @Override
    public final MediaSource.MediaType getMediaType() {
        // Video is tested first and ignores the colour pattern, so a video MIME type with a
        // pattern is still VIDEO.
        return isVideo() ? MediaSource.MediaType.VIDEO : isPicture() ? MediaSource.MediaType.PICTURE : MediaSource.MediaType.OTHER;
    }

    public final boolean isVideo() {
        return this.mimeType != null && this.mimeType.startsWith("video/");
    }

    public final boolean isPicture() {
        return this.mimeType != null && this.mimeType.startsWith("image/") && this.colorPattern == null;
    }

    @Override
    public final boolean isEnabled() {
        // True for a colour-filled clip: a pattern is set and the MIME type is missing or an image
        // type.
        return this.colorPattern != null && (this.mimeType == null || this.mimeType.startsWith("image/"));
    }

    public VideoClip(String filePath) {
        this.audioTransition = null;
        // The effect and time-shift lists start empty, so clips built here never hand null to the
        // getters and loops below.
        this.effects = new ArrayList<>();
        this.timeShifts = new ArrayList<>();
        this.colorAdjust = null;
        this.type = 1;
        this.filePath = filePath;
    }

    public final void clearTransitions() {
        this.inTransition = null;
        this.outTransition = null;
    }

    public final GlEffect[] getEffectsArray() {
        GlEffect[] effectArray = new GlEffect[this.effects.size()];
        return this.effects.toArray(effectArray);
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    public final void addTimeShift(ClipTiming timeShift) {
        Iterator<ClipTiming> iterator = this.timeShifts.iterator();
        while (iterator.hasNext()) {
            ClipTiming clipTiming = iterator.next();
            // Rejects a shift that lies wholly inside an existing one, such as 3s to 4s when 2s to
            // 5s is already present. Accepted shifts are appended, so callers must add them in
            // time order.
            if (timeShift.inTimeUs >= clipTiming.inTimeUs && timeShift.outTimeUs <= clipTiming.outTimeUs)
                throw new IllegalArgumentException("Illegal TimeShift in/out time. Cannot add");
        }
        this.timeShifts.add(timeShift);
    }

    public final ClipTiming[] getTimeShiftsArray() {
        ClipTiming[] timeShiftArray = new ClipTiming[this.timeShifts.size()];
        return this.timeShifts.toArray(timeShiftArray);
    }

    public final boolean hasTimeShifts() {
        if (this.timeShifts.size() > 0)
            return true;
        return false;
    }

    @Override
    public final long getDuration() {
        long duration;
        // With no shifts, the base duration from Clip is used unchanged.
        if (!hasTimeShifts()) {
            duration = super.getDuration();
        } else {
            long totalDuration = 0L;
            long sourceDuration = 0L;
            for (ClipTiming timeShift : this.timeShifts) {
                sourceDuration += timeShift.getDuration();
                totalDuration = timeShift.getTotalDuration() + totalDuration;
            }
            // Each shifted region's source length is replaced by its total timeline length. For
            // example, a 10s base with one shift of 2s source and 6s total gives 10 - 2 + 6 = 14s.
            duration = super.getDuration() - sourceDuration + totalDuration;
        }
        return duration;
    }

    public final boolean canApplyTransition(Transition transition, boolean out) {
        long transitionDuration = transition.durationUs;
        // Without shifts: a clip shorter than half the transition is refused, a clip shorter than
        // the full transition is allowed only if that side has no transition yet, and any longer
        // clip is allowed. With a 4s transition, a 1.5s clip is refused, a 3s clip needs an empty
        // slot and a 5s clip passes.
        if (!hasTimeShifts()) {
            long duration = getDuration();
            if (duration >= transitionDuration / 2L) {
                if (duration < transitionDuration) {
                    if (out) {
                        if (this.outTransition == null)
                            return true;
                        return false;
                    }
                    if (this.inTransition == null)
                        return true;
                    return false;
                }
                return true;
            }
        } else if (getTransitionOffset(out) > transitionDuration / 2L) {
            return true;
        }
        return false;
    }

    public final long getTransitionOffset(boolean out) {
        if (!hasTimeShifts()) {
            Transition transition;
            if (out) {
                transition = this.outTransition;
            } else {
                transition = this.inTransition;
            }

            // Without shifts, the offset is the duration minus half of the transition already on
            // that side, or the full duration when there is none. For example, a 10s clip with a
            // 4s out transition gives 8s.
            return getDuration() - ((transition == null) ? 0L : (transition.durationUs / 2L));
        }
        // boundaries holds a timeline start and end for each shift; index 0 stays 0 and the last
        // slot holds the full duration.
        int count = this.timeShifts.size() + 1;
        long[] boundaries = new long[count * 2];
        boundaries[boundaries.length - 1] = getDuration();
        long previousOutUs = this.inTimeUs;
        long offset = 0L;
        for (int index = 0; index < count - 1; index++) {
            ClipTiming clipTiming = this.timeShifts.get(index);
            offset += clipTiming.inTimeUs - previousOutUs;
            boundaries[index * 2 + 1] = offset;
            boundaries[index * 2 + 2] = offset + clipTiming.getTotalDuration();
            offset = boundaries[index * 2 + 2];
            previousOutUs = clipTiming.outTimeUs;
        }
        // head is the plain span before the first shift, or the first shift's own length when it
        // starts at 0. tail is the plain span after the last shift, or that shift's length when it
        // runs to the end. With inTimeUs 0, one shift from 2s to 4s lasting 6s and a 14s duration,
        // boundaries are 0, 2, 8, 14, so head is 2s and tail is 6s.
        long head = boundaries[1] == 0L ? boundaries[2] : boundaries[1];
        long tail;
        if (boundaries[boundaries.length - 1] == boundaries[boundaries.length - 2]) {
            tail = boundaries[boundaries.length - 2] - boundaries[boundaries.length - 3];
        } else {
            tail = boundaries[boundaries.length - 1] - boundaries[boundaries.length - 2];
        }
        if (out)
            return head;
        return tail;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Each transition, effect, time shift, pattern, ROI and colour adjustment is replaced by
        // its copy, so the clone does not share these objects with this clip.
        VideoClip obj = (VideoClip) super.clone();
        if (this.inTransition != null) {
            obj.inTransition = this.inTransition.copy();
        }
        if (this.outTransition != null) {
            obj.outTransition = this.outTransition.copy();
        }
        if (this.inTransitionDuration != null) {
            obj.inTransitionDuration = this.inTransitionDuration.copy();
        }
        if (this.outTransitionDuration != null) {
            obj.outTransitionDuration = this.outTransitionDuration.copy();
        }
        if (this.audioTransition != null) {
            obj.audioTransition = this.audioTransition.copy();
        }
        if (this.effects != null) {
            obj.effects = new ArrayList(this.effects.size());
            for (GlEffect effect : this.effects) {
                obj.effects.add(effect.copy());
            }
        }
        if (this.timeShifts != null) {
            obj.timeShifts = new ArrayList(this.timeShifts.size());
            for (ClipTiming timeShift : this.timeShifts) {
                obj.timeShifts.add(timeShift.copy());
            }
        }
        if (this.colorPattern != null) {
            obj.colorPattern = this.colorPattern.copy();
        }
        if (this.roi != null) {
            obj.roi = this.roi.copy();
        }
        if (this.colorAdjust != null) {
            obj.colorAdjust = this.colorAdjust.copy();
        }
        return obj;
    }

    public final VideoClip copy() {
        // Returns null if cloning throws CloneNotSupportedException.
        VideoClip object = null;
        try {
            object = (VideoClip) clone();
        } catch (CloneNotSupportedException e) {
        }
        return object;
    }

    public final void setRoi(RoiEffect source) {
        RoiEffect roiEffect = null;
        // Stores the result of source.copy() rather than source itself; a null argument clears the
        // ROI.
        if (source != null) {
            roiEffect = source.copy();
        }
        this.roi = roiEffect;
    }

    // Maps a source position to its position on the timeline with the time shifts applied.
    public final long getTimelinePosition(long position) {
        // Positions are measured from the clip's inTimeUs, which is why inTimeUs is subtracted
        // from the shift bounds below.
        long timelineOffset = 0L;
        if (hasTimeShifts()) {
            Iterator<ClipTiming> iterator = this.timeShifts.iterator();
            int regionIndex = 0;
            // count the time shifts that end before the position
            while (iterator.hasNext() && position > iterator.next().outTimeUs - this.inTimeUs) {
                regionIndex++;
            }
            // Before or inside the first shift: positions before the shift pass through unchanged,
            // and later ones are scaled by shiftPosition from the shift's start.
            if (regionIndex == 0) {
                if (position >= this.timeShifts.get(0).inTimeUs - this.inTimeUs) {
                    position = shiftPosition(0, position, 0L + (this.timeShifts.get(0).inTimeUs - this.inTimeUs));
                }
            } else if (regionIndex > 0) {
                // Past at least one shift: the shifts and gaps already passed add their timeline
                // lengths to timelineOffset and their source lengths to sourceOffset.
                long sourceOffset = 0L;
                for (int i = 0; i < regionIndex; i++) {
                    long gap;
                    if (i == 0) {
                        gap = this.timeShifts.get(i).inTimeUs - this.inTimeUs;
                    } else {
                        gap = this.timeShifts.get(i).inTimeUs - this.timeShifts.get(i - 1).outTimeUs;
                    }
                    timelineOffset += this.timeShifts.get(i).getTotalDuration() + gap;
                    sourceOffset = this.timeShifts.get(i).getDuration() + gap + sourceOffset;
                }
                if (this.timeShifts.size() > regionIndex && position > this.timeShifts.get(regionIndex).inTimeUs - this.timeShifts.get(regionIndex - 1).outTimeUs + timelineOffset) {
                    position = shiftPosition(regionIndex, position, timelineOffset + (this.timeShifts.get(regionIndex).inTimeUs - this.timeShifts.get(regionIndex - 1).outTimeUs));
                } else {
                    // For example, take inTimeUs 0, one shift from 2s to 4s with a 6s total, and
                    // position 5s. regionIndex is 1, timelineOffset is 6 + 2 = 8s, sourceOffset is
                    // 2 + 2 = 4s, and the result is 5 - 4 + 8 = 9s.
                    position = position - sourceOffset + timelineOffset;
                }
            } else {
                position = 0L;
            }
        }
        return position;
    }

    private long shiftPosition(int index, long position, long timelineStart) {
        long result;

        // Single-play regions scale the offset into the region by adjustedDuration over the
        // region's source length, flipped when reversed. With a 2s region, an adjusted duration of
        // 4s and timelineStart 2s, position 2.5s gives 3s forward and 5s in reverse.
        if (this.timeShifts.get(index).plays <= 1) {

            if (timeShifts.get(index).reverse) {
                // reverse playback runs from the end of the region back to its start
                float ratio = 1.0f - 1.0f * (position - timelineStart) / (this.timeShifts.get(index).outTimeUs - this.timeShifts.get(index).inTimeUs);
                result = (long) (this.timeShifts.get(index).getAdjustedDuration() * ratio) + timelineStart;
            } else {
                float ratio = 1.0f * (position - timelineStart) / (this.timeShifts.get(index).outTimeUs - this.timeShifts.get(index).inTimeUs);
                result = (long) (this.timeShifts.get(index).getAdjustedDuration() * ratio) + timelineStart;
            }

        } else if (position == this.timeShifts.get(index).outTimeUs) {
            result = position - 40000L;
        } else {
            // A speed change on the first play, where speedAtLast is false, scales by
            // adjustedDuration; otherwise the region's plain source duration is used.
            if (this.timeShifts.get(index).isSpeedChanged() && !this.timeShifts.get(index).speedAtLast) {

                float ratio = 1.0f * (position - timelineStart) / (this.timeShifts.get(index).outTimeUs - this.timeShifts.get(index).inTimeUs);
                result = (long) (this.timeShifts.get(index).getAdjustedDuration() * ratio) + timelineStart;
            } else {
                float ratio = 1.0f * (position - timelineStart) / (this.timeShifts.get(index).outTimeUs - this.timeShifts.get(index).inTimeUs);
                result = (long) (this.timeShifts.get(index).getDuration() * ratio) + timelineStart;
            }
        }

        return result;
    }

    // Maps a timeline position back to the position in the source media.
    public final long getSourceTime(long oldPTS) {
        if (hasTimeShifts()) {
            int i = 0;
            long clipTimelineEndTINY = 0;
            long clipTimelineEnd = 0;
            long clipSrcEndTINY = 0;
            long clipSrcEnd = 0;
            for (ClipTiming timeShift : this.timeShifts) {
                long clipTimelineStartTINY;
                long clipSrcStartTINY;
                // Each pass works out this shift's timeline span and source span. Each start is
                // the previous shift's end plus the plain gap before this shift.
                if (i == 0) {
                    clipTimelineStartTINY = clipTimelineEndTINY + (timeShift.inTimeUs - this.inTimeUs);
                    clipSrcStartTINY = clipSrcEndTINY + (timeShift.inTimeUs - this.inTimeUs);
                } else {
                    clipTimelineStartTINY = clipTimelineEndTINY + (timeShift.inTimeUs - this.timeShifts.get(i - 1).outTimeUs);
                    clipSrcStartTINY = clipSrcEndTINY + (timeShift.inTimeUs - this.timeShifts.get(i - 1).outTimeUs);
                }
                clipTimelineEnd = timeShift.getTotalDuration() + clipTimelineStartTINY;
                clipSrcEnd = timeShift.getDuration() + clipSrcStartTINY;
                if (oldPTS >= clipTimelineStartTINY && oldPTS <= clipTimelineEnd) {
                    long clipDurationNew = clipTimelineEnd - clipTimelineStartTINY;
                    long clipSrcDurationNew = clipSrcEnd - clipSrcStartTINY;
                    // A single play maps the timeline span linearly onto the source span, counted
                    // back from the source end when reversed. With a timeline span of 2s to 6s and
                    // a source span of 2s to 4s, timeline 3s gives 2.5s forward and 3.5s in
                    // reverse.
                    if (timeShift.plays <= 1) {
                        if (timeShift.reverse) {
                            oldPTS = clipSrcEnd - (long) (1.0f * (oldPTS - clipTimelineStartTINY) / clipDurationNew * clipSrcDurationNew);
                        } else {
                            oldPTS = (long) (1.0f * (oldPTS - clipTimelineStartTINY) / clipDurationNew * clipSrcDurationNew) + clipSrcStartTINY;
                        }
                        return oldPTS;
                    }
                    // walk through the repeated plays of this region
                    for (int j = 0; j < timeShift.plays; j++) {
                        // A play lasts adjustedDuration when it carries the speed change, which is
                        // the first play if speedAtLast is false and the last play if it is true.
                        // Every other play lasts the plain source duration.
                        long playLength;
                        if (timeShift.isSpeedChanged() && !timeShift.speedAtLast && j == 0 || timeShift.isSpeedChanged() && timeShift.speedAtLast && j + 1 == timeShift.plays) {
                            playLength = timeShift.getAdjustedDuration();
                        } else {
                            playLength = timeShift.getDuration();
                        }
                        if (oldPTS >= clipTimelineStartTINY && oldPTS <= clipTimelineStartTINY + playLength) {
                            // Outside the speed-changed play, the offset into the play is added
                            // unchanged to the region's source start. Inside it, the offset is
                            // scaled by duration over adjustedDuration. When speedAtLast is set, j
                            // is advanced here to test whether this play is the last one.
                            if (!timeShift.isSpeedChanged() || timeShift.speedAtLast || j != 0) {
                                if (!timeShift.isSpeedChanged() || !timeShift.speedAtLast) {
                                    return (long) (1.0f * (oldPTS - clipTimelineStartTINY)) + clipSrcStartTINY;
                                }
                                j++;
                                if (j != timeShift.plays) {
                                    return (long) (1.0f * (oldPTS - clipTimelineStartTINY)) + clipSrcStartTINY;
                                }
                            }
                            float ratio = 1.0f * (oldPTS - clipTimelineStartTINY) / timeShift.getAdjustedDuration();
                            return (long) (timeShift.getDuration() * ratio) + clipSrcStartTINY;
                        }
                        // With replayWithReverse, each play is followed by a backward pass the
                        // length of the source duration, mapped from clipSrcEnd toward the start.
                        if (timeShift.replayWithReverse) {
                            playLength += timeShift.getDuration();
                        }
                        if (oldPTS >= clipTimelineStartTINY && oldPTS <= clipTimelineStartTINY + playLength) {
                            return clipSrcEnd - (long) ((oldPTS - (playLength - timeShift.getDuration() + clipTimelineStartTINY)) * 1.0f);
                        }
                        // Moves the start past this play, and its backward pass if any, before the
                        // next play is tested.
                        clipTimelineStartTINY += playLength;
                    }
                    // A position past every play of the region maps to 0.
                    return 0L;
                }
                // Positions in the plain gap before this shift map one to one, measured back from
                // the shift's source start.
                if (oldPTS < clipTimelineStartTINY && i != 0) {
                    return clipSrcStartTINY - (clipTimelineStartTINY - oldPTS);
                }
                // Before the first shift, the timeline position and the source position are the
                // same.
                if (oldPTS < clipTimelineStartTINY && i == 0) {
                    return oldPTS;
                }
                // After the last shift, the distance past its timeline end is added to its source
                // end.
                if (oldPTS > clipTimelineEnd && i == this.timeShifts.size() - 1) {
                    return clipSrcEnd + (oldPTS - clipTimelineEnd);
                }
                i++;
                clipTimelineEndTINY = clipTimelineEnd;
                clipSrcEndTINY = clipSrcEnd;
            }
            return oldPTS;
        }
        return oldPTS;
    }
}
