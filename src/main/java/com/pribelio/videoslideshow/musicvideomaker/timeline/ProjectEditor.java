package com.pribelio.videoslideshow.musicvideomaker.timeline;

import android.text.TextUtils;
import android.util.Log;

import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.effect.VolumeEffect;
import com.torletro.cesar.model.MediaStream;
import com.torletro.cesar.model.Movie;
import com.torletro.cesar.model.SegmentEffectItem;
import com.torletro.cesar.model.StreamContent;
import com.torletro.cesar.model.StreamItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pribelio.videoslideshow.musicvideomaker.project.adapter.EffectSerializer;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Provides modification methods for editing project data, such as adding/removing
 * tracks, segments, etc... This class also handles adding multiple tracks
 * to create a combined track for preview.
 */
public class ProjectEditor {
    private final static String TAG = ProjectEditor.class.getSimpleName();
    public int width;
    public int height;
    public final CesarTrackBuilder trackBuilder = new CesarTrackBuilder();
    /**
     * These count large media clips. Only insertClip, removeClipAt, removeClipFromTrack and
     * registerTrackClips change them; moveClip and clearTrack leave them as they are.
     */
    private volatile int videoClipCount = 0;
    private volatile int imageClipCount = 0;
    public ProjectData data = new ProjectData();

    /**
     * Creates list indices 0 to 3 with types 1, 2, 4 and 2. Other methods address tracks by index,
     * not by type, so this order matters.
     */
    public ProjectEditor() {
        data.addTrack(1);
        data.addTrack(2);
        data.addTrack(4);
        data.addTrack(2);
    }

    /**
     * Returns the duration of the longest track, ignoring tracks of type 4
     */
    public final synchronized long getDuration() {
        // Returns 0 when every counted track is empty.
        long duration = 0;
        for (int trackId = 0, trackCount = data.getTrackCount(); trackId < trackCount; ++trackId) {
            final Track t = data.getTrack(trackId);
            // In the default layout the type-4 track is index 2, which buildLoopedTrack stretches
            // to match the other tracks' end.
            if (t.type != 4) {
                duration = Math.max(duration, t.getEndUs());
            }
        }
        return duration;
    }

    /**
     * @return the duration of specific track
     */
    public final synchronized long getTrackDuration(int trackId) {
        final Track track = data.getTrack(trackId);
        // getTrack returns null for an index past the end of the list.
        if (track == null) {
            return 0;
        }
        return track.getEndUs();
    }

    /**
     * Clears track
     */
    public final synchronized void clearTrack(int trackId) {
        final Track t = data.getTrack(trackId);
        if (t != null) {
            t.clearSegments();
        }
    }

    /**
     * Check if the track at index 4 contains the specific clip
     */
    public final synchronized boolean containsClip(TimelineEntry clip) {
        // Index 4 exists only after a fifth track is added; without one this returns false.
        final Track track = data.getTrack(4);
        return track != null && clip != null && track.segments.contains(clip);
    }

    /**
     * Inserts a clip into a track.
     *
     * @param trackId   The specific track index
     * @param clipIndex A clip index of track, a negative index means to append at the end
     * @param clip      The clip to be inserted
     */
    public final synchronized void insertClip(int trackId, int clipIndex, TimelineEntry clip) {
        final Track t = data.getTrack(trackId);
        // A negative clipIndex appends. trackId must name an existing track, or this throws
        // NullPointerException. The clip is counted whether or not it is valid.
        t.insertSegment(clip, clipIndex >= 0 ? clipIndex : t.getSegmentCount());
        onClipAdded(clip.clip);
    }

    /**
     * Moves a clip to the new place on track 0
     *
     * @param fromIndex The original location of the clip to be moved
     * @param toIndex   The destination of the clip
     */
    public final synchronized void moveClip(int fromIndex, int toIndex) {
        // Only track 0 is affected, and the counts do not change. toIndex counts positions in the
        // list after the removal.
        final Track track = data.getTrack(0);
        TimelineEntry tmp = track.removeSegmentAt(fromIndex);
        track.insertSegment(tmp, toIndex);
    }

    /**
     * Removes the clip from specific track.
     *
     * @param trackId The specific track index
     * @param clipIndex   A clip index of track
     * @return The removed clip
     */
    public final synchronized TimelineEntry removeClipAt(int trackId, int clipIndex) {
        final Track track = data.getTrack(trackId);
        final TimelineEntry retVal = track.removeSegmentAt(clipIndex);
        // Counts go down only when a clip was actually removed.
        if (retVal != null) {
            onClipRemoved(retVal.clip);
        }
        return retVal;
    }

    /**
     * Removes the clip from specific track.
     *
     * @param trackId The specific track index
     * @param clip   the clip to be removed
     * @return True if removed successful
     */
    public final synchronized boolean removeClipFromTrack(int trackId, TimelineEntry clip) {
        final Track track = data.getTrack(trackId);
        final boolean retVal = track.removeSegment(clip);
        if (retVal) {
            onClipRemoved(clip.clip);
        }
        return retVal;
    }

    /**
     * Gets the clip at the specified clip index and track index.
     *
     * @param trackId The specific track index
     * @param clipIndex   A clip index of track
     * @return A clip at the given clip index or null if not existed
     */
    public final synchronized TimelineEntry getClipAt(int trackId, int clipIndex) {
        // A missing track throws NullPointerException here, while getTrackDuration returns 0 for
        // one.
        return data.getTrack(trackId).getSegment(clipIndex);
    }

    /**
     * @return The count of clip of specific track
     */
    public final synchronized int getClipCount(int trackId) {
        // A missing track throws NullPointerException.
        return data.getTrack(trackId).getSegmentCount();
    }

    /**
     * Set Project Name
     */
    public final synchronized void setProjectName(String value) {
        data.projectName = value;
    }

    /**
     * Get Project Name
     */
    public final synchronized String getProjectName() {
        return data.projectName;
    }

    /**
     * Set Project Created Time
     */
    public final synchronized void setCreated(long value) {
        data.created = value;
    }

    /**
     * Get Project Created Time
     */
    public final synchronized long getCreated() {
        return data.created;
    }

    /**
     * @param ratio An integer indicate for the aspect ratio value
     */
    public final synchronized void setAspectRatio(int ratio) {
        data.aspectRatio = ratio;
    }

    /**
     * @return an integer representing an valid aspect ratio value
     */
    public final synchronized int getAspectRatio() {
        // Only 0 to 3 are valid. Anything else, including the -1 of a fresh ProjectData, is read
        // as 0, which the log calls 16:9.
        final int retVal = data.aspectRatio;
        switch (retVal) {
            case 0:
            case 1:
            case 2:
            case 3:
                return retVal;
        }
        Log.w(TAG, "Unexpected aspect ratio value(" + retVal + "), return 16:9 as default");
        return 0;
    }

    public final boolean isNotWideAspect() {
        return !isWideAspect();
    }

    /**
     * This reads the raw field, so an unset -1 is not wide, which agrees with getAspectRatio's
     * fallback to 0.
     */
    public final boolean isWideAspect() {
        return data.aspectRatio == 2 || data.aspectRatio == 3;
    }

    /**
     * Build the main timeline of Cesar
     */
    public final synchronized Movie buildMainTimeline() {
        // With TRACK_1 as the selector, the overlay and secondary tracks stay on in the group, and
        // the full track list is attached.
        return new Movie(buildTrackGroup(TrackId.TRACK_1), buildTrackList());
    }

    /**
     * Build Cesar time-line for a particular track.
     * @param trackId The specific track index
     * @return The movie object of specific track
     */
    public final synchronized Movie buildTimelineForTrack(int trackId) {
        final MediaStream group = buildTrackGroup(trackId);
        MediaStream list;
        // For TRACK_2 to TRACK_4 the list is empty, so only the group is built. Any other id gets
        // the full list.
        switch (trackId) {
            case TrackId.TRACK_2:
            case TrackId.TRACK_3:
            case TrackId.TRACK_4:
                list = new MediaStream();
                break;
            default:
                list = buildTrackList();
                break;
        }
        return new Movie(group, list);
    }

    /**
     * Build a track list of main timeline
     */
    private MediaStream buildTrackList() {
        // Stream items are added in this order. Tracks that build to null are skipped, so a
        // position in the result need not equal a track index.
        final int tracks[] = {0, 2, 1, 3};
        final ArrayList<StreamItem> trackList = new ArrayList<>(tracks.length);
        for (final int trackId : tracks) {

            final Track track = data.getTrack(trackId);
            TimelineEntry loopedClip = null;
            // Track 2 is expanded to loop copies before it is built, and it is restored below.
            if (2 == trackId) {
                // main timeline looped track clip list
                loopedClip = buildLoopedTrack();
            }

            StreamItem streamItem = null;
            final StreamContent retTrack = trackBuilder.buildTrack(track, CesarTrackBuilder.getTrackListParams(trackId == 0));
            if (retTrack != null) {
                // Set the audio level
                List<SegmentEffectItem> listVolume = new ArrayList<>();
                SegmentEffectItem segment = new SegmentEffectItem();
                segment.startTime = 0;
                // A single volume segment spans the whole track, from 0 to its end.
                segment.endTime = track.getEndUs();
                // The volume is clamped to the range 0 to 1. For example, 1.5 becomes 1 and -0.2
                // becomes 0.
                float v = Math.min(1f, Math.max(0f, track.volume));
                segment.volume = new VolumeEffect(v, -1L, 0L, -1L, 0L);
                listVolume.add(segment);
                retTrack.segments = listVolume;

                streamItem = new StreamItem();
                streamItem.content = retTrack;
            }
            // Clean loop track to restore items.
            if (2 == trackId && loopedClip != null) {
                // Track 2 is put back to its single source clip, so saving and later builds see
                // the unexpanded track. This happens even when the build returned null.
                clearTrack(2);
                insertClip(2, -1, loopedClip);
            }

            if (streamItem != null) {
                trackList.add(streamItem);
            }

        }
        return new MediaStream(trackList);
    }

    /**
     * Replaces track 2 with back-to-back copies of its first clip, from 0 to the latest end of
     * tracks 0, 1 and 3, and returns that first clip for the caller to restore. Returns null and
     * leaves the track untouched when track 2 is empty. Tracks 0 to 3 must exist.
     */
    private TimelineEntry buildLoopedTrack() {
        TimelineEntry result = null;
        final TimelineEntry src = getClipAt(2, 0);
        if (src == null) {
            return result;
        }
        clearTrack(2);
        TimelineEntry timelineEntry;
        // Looped track loops to the end of the longest of tracks 0, 1 and 3.
        final long mainTrackEndUs = data.getTrack(0).getEndUs();
        final long stickerTrackEndUs = data.getTrack(1).getEndUs();
        final long secondaryTrackEndUs = data.getTrack(3).getEndUs();
        final long endUs = Math.max(mainTrackEndUs, Math.max(stickerTrackEndUs, secondaryTrackEndUs));
        long beginUs = 0;
        final long duration = src.clip.getDuration();
        // When tracks 0, 1 and 3 are all empty, endUs is 0 and track 2 stays empty. duration must
        // be positive, or beginUs never advances.
        while (beginUs < endUs) {
            timelineEntry = src.copy();    // Make a clone for track-2 clip adjustment
            final Clip clip = timelineEntry.clip;

            // For example, with a 4 s clip and endUs of 10 s, copies cover 0-4, 4-8 and 8-10. The
            // last copy's outTimeUs becomes inTimeUs plus 2 s.
            long adjustedOutTime = beginUs + duration;
            // Shrink last clip to fit the end
            if (adjustedOutTime > endUs) {
                clip.outTimeUs = endUs - beginUs + clip.inTimeUs;
                adjustedOutTime = endUs;
            }

            timelineEntry.beginUs = beginUs;
            timelineEntry.endUs = adjustedOutTime;
            insertClip(2, -1, timelineEntry);

            beginUs = adjustedOutTime;
        }
        result = src;
        return result;
    }

    /**
     * Returns the track-group of tracks 0, 1, 3 and 4
     */
    private MediaStream buildTrackGroup(int trackId) {
        final ArrayList<StreamItem> groups = new ArrayList<>();
        // TRACK_3 turns off the track at index 1 and TRACK_4 turns off the track at index 3. Any
        // other id leaves both on.
        final boolean isOverlayOn = (TrackId.TRACK_3 != trackId);
        final boolean isSecondaryOn = (TrackId.TRACK_4 != trackId);

        // The group holds indices 0, 1, 3 and 4 in that order. Only index 0 is built without the
        // width and height.
        final StreamContent retTrack1 = trackBuilder.buildTrack(data.getTrack(0), CesarTrackBuilder.getDefaultTrackParams());
        if (retTrack1 != null) {
            final StreamItem trackItem1 = new StreamItem();
            trackItem1.content = retTrack1;
            groups.add(trackItem1);
        }

        final StreamContent retTrack2 = trackBuilder.buildTrack(data.getTrack(1), CesarTrackBuilder.getTrackParams(width, height, isOverlayOn));
        if (retTrack2 != null) {
            final StreamItem trackItem2 = new StreamItem();
            trackItem2.content = retTrack2;
            groups.add(trackItem2);
        }

        final StreamContent retTrack4 = trackBuilder.buildTrack(data.getTrack(3), CesarTrackBuilder.getTrackParams(width, height, isSecondaryOn));
        if (retTrack4 != null) {
            final StreamItem trackItem4 = new StreamItem();
            trackItem4.content = retTrack4;
            groups.add(trackItem4);
        }

        final StreamContent retTrack5 = trackBuilder.buildTrack(data.getTrack(4), CesarTrackBuilder.getTrackParams(width, height, true));
        if (retTrack5 != null) {
            final StreamItem trackItem5 = new StreamItem();
            trackItem5.content = retTrack5;
            groups.add(trackItem5);
        }

        // Returns null rather than an empty stream when no track was built.
        return (groups.size() > 0) ? new MediaStream(groups) : null;
    }

    /**
     * Writes session into json file
     */
    public final synchronized void writeJson(Writer writer) {
        // The track at index 4 is dropped before writing, so it is never saved.
        removeExtraTrack();
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(EffectDefinition.class, new EffectSerializer())
                .serializeSpecialFloatingPointValues()
                .create();
        // serializeSpecialFloatingPointValues lets Gson write NaN and Infinity floats instead of
        // throwing. The caller owns the writer; it is neither flushed nor closed here.
        gson.toJson(data, writer);
    }

    /**
     * Removes the track at index 4, if there is one.
     */
    public final void removeExtraTrack() {
        synchronized (data) {
            if (data.getTrackCount() > 4) {
                final Track lastTrack = data.tracks.get(4);
                if (lastTrack != null) {
                    data.tracks.remove(lastTrack);
                }
            }
        }
    }

    /**
     * Register all valid clips in the given track for counting.
     */
    public final void registerTrackClips(final Track track) {
        // Counts only valid entries, unlike insertClip, which counts every clip it inserts.
        if (track != null && track.getSegmentCount() > 0) {
            TimelineEntry entry = null;
            for (int segmentIndex = 0; segmentIndex < track.getSegmentCount(); segmentIndex++) {
                entry = track.getSegment(segmentIndex);
                if (entry != null && entry.valid) {
                    onClipAdded(entry.clip);
                }
            }
        }
    }

    /**
     * Call to indicate that a clip is added for counting
     */
    private void onClipAdded(final Clip clip) {
        // A large VideoClip adds to videoClipCount; any other large clip adds to imageClipCount.
        if (ProjectEditor.isLargeVideoClip(clip)) {
            if (clip instanceof VideoClip) {
                ++videoClipCount;
            } else {
                ++imageClipCount;
            }
        }
    }

    /**
     * Call to indicate that a clip is removed for counting
     */
    private void onClipRemoved(final Clip clip) {
        // This mirrors onClipAdded. A clip's size or type must not change between add and remove,
        // or the counts drift.
        if (ProjectEditor.isLargeVideoClip(clip)) {
            if (clip instanceof VideoClip) {
                --videoClipCount;
            } else {
                --imageClipCount;
            }
        }
    }

    /**
     * @return true if the clip is a large sized video clip
     */
    private static boolean isLargeVideoClip(final Clip clip) {
        // Only MediaSource clips that report MediaType.VIDEO can qualify.
        boolean retVal = false;
        if (clip instanceof MediaSource) {
            final MediaSource mc = (MediaSource) clip;
            if (mc.getMediaType() == MediaSource.MediaType.VIDEO) {
                final int videoSize = mc.getWidth() * mc.getHeight();
                // A VideoClip needs more than 2088960 pixels: 1920x1080 = 2073600 does not count,
                // while 2560x1440 = 3686400 does. A MediaClip needs only a positive area.
                retVal = (clip instanceof VideoClip && videoSize > 2088960) ||
                        (clip instanceof MediaClip && videoSize > 0);
            }
        }
        return retVal;
    }

    /**
     * Get missing file paths
     */
    public final ArrayList<String> getMissingFilePaths() {
        // Each path is checked once. The result is sorted and holds no duplicates.
        final HashSet<String> filePaths = new HashSet<>();
        final ArrayList<String> missingFilePaths = new ArrayList<>();
        for (int trackIndex = 0, pathTrackCount = data.getTrackCount(); trackIndex < pathTrackCount; ++trackIndex) {
            final Track track = data.getTrack(trackIndex);
            TimelineEntry entry = null;
            String path = null;
            Clip clip = null;
            for (int clipIndex = 0, clipCount = track.getSegmentCount(); clipIndex < clipCount; ++clipIndex) {
                entry = track.getSegment(clipIndex);
                path = null;
                // Invalid entries and clips that are not a MediaSource are skipped. Null or empty
                // paths are ignored.
                if (entry != null && entry.valid) {
                    clip = entry.clip;
                    if (clip instanceof MediaSource) {
                        path = ((MediaSource) clip).getPath();
                    }
                }
                if (!TextUtils.isEmpty(path) && !filePaths.contains(path)) {
                    final File file = new File(path);
                    // A directory at the path also counts as missing.
                    if (!file.isFile() || !file.exists()) {
                        missingFilePaths.add(path);
                    }
                    filePaths.add(path);
                }
            }
        }
        Collections.sort(missingFilePaths);
        return missingFilePaths;
    }

    /**
     * Define which track has which track id.
     */
    public static final class TrackId {
        /**
         * These are selector values for buildTimelineForTrack and buildTrackGroup, not track list
         * indices.
         */
        public static final int TRACK_1 = 1;
        public static final int TRACK_2 = 2;
        public static final int TRACK_3 = 3;
        public static final int TRACK_4 = 4;
        private static final int[] VALUES = {TRACK_1, TRACK_2, TRACK_3, TRACK_4};

        /**
         * Returns a copy so callers cannot change VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected TrackId() {
        }
    }

}
