package com.pribelio.videoslideshow.musicvideomaker.page.storyboard;

import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.prefs.SlideshowPrefs;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaSource;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.MediaInfoUtils;

import java.io.File;

/**
 * One clip of the picker's storyboard: a timeline entry holding a VideoClip of a photo or a video.
 * Its times start at 0; the project lays the clips end to end when they are saved into it.
 */
public final class TimelineClip {
    public final TimelineEntry entry;
    /**
     * The picked item, or null for a clip read back from a saved project.
     */
    public final MediaItem mediaItem;

    private TimelineClip(TimelineEntry entry, MediaItem mediaItem) {
        this.entry = entry;
        this.mediaItem = mediaItem;
    }

    /**
     * A clip of the whole video, or of the photo for the photo duration of the settings. The
     * orientation flag is the storyboard's, read as MediaItem.isLandscape and
     * TimelineEntry.isRotatedSideways read it: an item standing the other way is turned a quarter,
     * so that every clip of the storyboard has one orientation.
     */
    public static TimelineClip create(MediaItem item, boolean landscape) {
        boolean video = item.kind == MediaItem.MediaKind.VIDEO;
        VideoClip clip = new VideoClip(item.title);
        // path holds the item's MIME type.
        String prefix = video ? "video/" : "image/";
        clip.mimeType = item.path != null && item.path.startsWith(prefix) ? item.path : prefix + "*";
        clip.width = item.width;
        clip.height = item.height;
        clip.orientation = item.rotation;
        long durationUs = item.dateTaken;
        // The store may not know the size (or a video's length): the file tells them.
        if (clip.width <= 0 || clip.height <= 0 || (video && durationUs <= 0)) {
            MediaInfoUtils.MediaInfo info = MediaInfoUtils.getMediaInfo(new File(item.title),
                    video ? MediaInfoUtils.MediaType.VIDEO : MediaInfoUtils.MediaType.IMAGE);
            clip.width = info.getSize().width;
            clip.height = info.getSize().height;
            clip.orientation = info.orientation;
            durationUs = info.duration;
        }
        if (!video) {
            durationUs = new SlideshowPrefs().getPhotoDuration();
        }
        clip.inTimeUs = 0;
        clip.outTimeUs = durationUs;
        clip.originalDurationUs = video ? durationUs : -1;

        TimelineEntry entry = new TimelineEntry();
        entry.clip = clip;
        entry.beginUs = 0;
        entry.endUs = durationUs;
        if (entry.isRotatedSideways() != landscape) {
            entry.setUserRotate(90);
        }
        return new TimelineClip(entry, item);
    }

    /**
     * The storyboard clip of a project's entry, or null when the entry holds no photo or video
     * (a colour clip, for one).
     */
    public static TimelineClip create(TimelineEntry entry) {
        if (!(entry.clip instanceof VideoClip)) {
            return null;
        }
        MediaSource.MediaType type = ((VideoClip) entry.clip).getMediaType();
        if (type != MediaSource.MediaType.VIDEO && type != MediaSource.MediaType.PICTURE) {
            return null;
        }
        return new TimelineClip(entry, null);
    }
}
