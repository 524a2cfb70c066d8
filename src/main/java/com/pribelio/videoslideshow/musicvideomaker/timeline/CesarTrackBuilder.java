package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.torletro.cesar.effect.VolumeEffect;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.CutGroup;
import com.torletro.cesar.model.MediaAudio;
import com.torletro.cesar.model.ColorValue;
import com.torletro.cesar.model.MediaColorPattern;
import com.torletro.cesar.model.MediaDrawable;
import com.torletro.cesar.model.MediaImage;
import com.torletro.cesar.model.MediaItem2;
import com.torletro.cesar.model.MediaParticle;
import com.torletro.cesar.model.MediaTitle;
import com.torletro.cesar.model.MediaVideo;
import com.torletro.cesar.model.SegmentEffectItem;
import com.torletro.cesar.model.StreamContent;
import com.torletro.cesar.model.TextRenderer;
import com.torletro.cesar.model.TransitionCut;
import com.torletro.cesar.timeline.TimeMap;
import com.torletro.cesar.timing.CutTiming;

import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one track of a project into the cuts of one engine layer (StreamContent): the pictures of
 * a track for the video stream, or its sound for the audio stream.
 */
public final class CesarTrackBuilder {
    /**
     * A speed ramp (ease in / ease out) lasts this long on the timeline.
     */
    private static final long EASE_US = 1000000L;

    /**
     * What buildTrack makes of a track.
     */
    public static final class Params {
        /**
         * The sound of the track rather than its pictures.
         */
        final boolean audio;
        /**
         * The sound of the video clips of the main track (audio only).
         */
        final boolean mainTrack;
        /**
         * The frame size the titles are first drawn at; 0 until the renderer sizes them.
         */
        final int width;
        final int height;
        /**
         * false leaves the track out, as while the editor shows its clips itself.
         */
        final boolean enabled;

        Params(boolean audio, boolean mainTrack, int width, int height, boolean enabled) {
            this.audio = audio;
            this.mainTrack = mainTrack;
            this.width = width;
            this.height = height;
            this.enabled = enabled;
        }
    }

    /**
     * Pictures of the main track.
     */
    public static Params getDefaultTrackParams() {
        return new Params(false, false, 0, 0, true);
    }

    /**
     * Pictures of an overlay track (titles, stickers, watermark).
     */
    public static Params getTrackParams(int width, int height, boolean enabled) {
        return new Params(false, false, width, height, enabled);
    }

    /**
     * Sound of a track; isMainTrack for the main track's video clips.
     */
    public static Params getTrackListParams(boolean isMainTrack) {
        return new Params(true, isMainTrack, 0, 0, true);
    }

    /**
     * Returns null for a missing or disabled track and for a track with nothing to show or hear.
     */
    public StreamContent buildTrack(Track track, Params params) {
        if (track == null || !params.enabled) {
            return null;
        }
        final StreamContent content = new StreamContent();
        Cut previous = null;
        boolean previousOnTrack2 = false;
        for (int i = 0; i < track.getSegmentCount(); i++) {
            final TimelineEntry entry = track.getSegment(i);
            if (entry == null || !entry.valid || entry.clip == null) {
                continue;
            }
            final List<Cut> cuts = params.audio ? buildSound(entry, params) : buildPictures(entry, params);
            if (cuts.isEmpty()) {
                continue;
            }
            if (params.audio) {
                content.track1.cuts.addAll(cuts);
                continue;
            }
            // A transition leaving the previous clip overlaps it with this one: the two go on
            // different tracks and are joined by a group.
            final Cut first = cuts.get(0);
            final boolean joined = previous != null && previous.getTransitionCut() != null
                    && first.getStartTime() < previous.getEndTime();
            final boolean onTrack2 = joined && !previousOnTrack2;
            (onTrack2 ? content.track2 : content.track1).cuts.addAll(cuts);
            if (joined) {
                content.cutGroups.add(new CutGroup(previous, first));
            }
            previous = cuts.get(cuts.size() - 1);
            previousOnTrack2 = onTrack2;
        }
        return (content.track1.cuts.isEmpty() && content.track2.cuts.isEmpty()) ? null : content;
    }

    private List<Cut> buildPictures(TimelineEntry entry, Params params) {
        final List<Cut> cuts = new ArrayList<>();
        final Clip clip = entry.clip;
        if (clip instanceof VideoClip) {
            buildVideoClip(entry, (VideoClip) clip, cuts);
        } else if (clip instanceof TextClip) {
            cuts.add(new Cut(buildTitle((TextClip) clip, params), entry.beginUs, entry.endUs, 0L, entry.getDurationUs()));
        } else if (clip instanceof MediaClip) {
            final MediaItem2 media = buildOverlay((MediaClip) clip);
            if (media != null) {
                final Cut cut = new Cut(media, entry.beginUs, entry.endUs, clip.inTimeUs, clip.inTimeUs + entry.getDurationUs());
                final Transform pip = ((MediaClip) clip).getFirstPip();
                cut.transform.rotation = (pip.rotation != null) ? normalizedRotation(pip.rotation) : 0;
                cuts.add(cut);
            }
        } else if (clip instanceof ParticleClip) {
            final MediaParticle particle = new MediaParticle();
            particle.setPath(((ParticleClip) clip).scriptFilePath);
            cuts.add(new Cut(particle, entry.beginUs, entry.endUs, 0L, entry.getDurationUs()));
        }
        return cuts;
    }

    /**
     * A video clip gives one cut per piece of its timing; the outer pieces reach half a transition
     * into the neighbour clip, so that both play while the transition runs.
     */
    private static void buildVideoClip(TimelineEntry entry, VideoClip clip, List<Cut> cuts) {
        final MediaItem2 media;
        if (clip.isVideo()) {
            media = new MediaVideo();
        } else if (clip.isPicture()) {
            media = new MediaImage();
        } else if (clip.isEnabled()) {
            final MediaColorPattern pattern = new MediaColorPattern();
            pattern.color = new ColorValue(clip.colorPattern.backgroundColor);
            media = pattern;
        } else {
            return;
        }
        if (clip.filePath != null) {
            media.setPath(clip.filePath);
        }
        media.setOrientation(orientationOf(clip.orientation));
        final long inHalfUs = (clip.inTransition != null && clip.inTransition.effect != null) ? clip.inTransition.durationUs / 2 : 0L;
        final long outHalfUs = (clip.outTransition != null && clip.outTransition.effect != null) ? clip.outTransition.durationUs / 2 : 0L;
        final TransitionCut transition = (outHalfUs > 0)
                ? new TransitionCut(clip.outTransition.effect, entry.endUs - outHalfUs, entry.endUs + outHalfUs) : null;
        final List<Piece> pieces = clip.isVideo() ? pieces(clip, clip.filePath) : single(clip.inTimeUs, clip.outTimeUs, clip.filePath);
        long startUs = entry.beginUs;
        for (int i = 0; i < pieces.size(); i++) {
            final Piece piece = pieces.get(i);
            final TimeMap timeMap = new TimeMap(piece.timing);
            long lengthUs = timeMap.mapTime(piece.outUs - piece.inUs);
            if (i == pieces.size() - 1) {
                lengthUs = entry.endUs - startUs;
            }
            final long headUs = (i == 0) ? inHalfUs : 0L;
            final long tailUs = (i == pieces.size() - 1) ? outHalfUs : 0L;
            final MediaItem2 pieceMedia = piece.path.equals(clip.filePath) || piece.path.isEmpty() ? media : copyOf(media, piece.path);
            final Cut cut = new Cut(pieceMedia, startUs - headUs, startUs + lengthUs + tailUs,
                    piece.inUs - timeMap.unmapTime(headUs), piece.inUs + timeMap.unmapTime(lengthUs + tailUs));
            cut.setTiming(piece.timing);
            cut.transform.rotation = normalizedRotation(entry.userRotate);
            // A user rotation ending in 2 (92, 182, ...) is mirrored as well, as the editor's flip
            // sets it.
            cut.transform.flip = entry.userRotate % 10 == 2 ? Cut.Transform.FLIP_HORIZONTAL : 0;
            cut.setTransitionCut(transition);
            if (clip.roi != null && clip.roi.type != 0 && clip.roi.beginROI != null && clip.roi.endROI != null) {
                cut.setMotion(new Cut.Motion(region(clip.roi.beginROI.toRectF()), region(clip.roi.endROI.toRectF())));
            }
            cut.setEffects(pictureEffects(clip, cut));
            cuts.add(cut);
            startUs += lengthUs;
        }
    }

    private static List<SegmentEffectItem> pictureEffects(VideoClip clip, Cut cut) {
        final List<SegmentEffectItem> effects = new ArrayList<>();
        final List<GlEffect> glEffects = new ArrayList<>();
        if (clip.effects != null) {
            glEffects.addAll(clip.effects);
        }
        if (clip.colorAdjust != null) {
            glEffects.add(clip.colorAdjust);
        }
        for (GlEffect glEffect : glEffects) {
            if (glEffect != null && glEffect.effect != null) {
                final SegmentEffectItem item = new SegmentEffectItem();
                item.effect = glEffect.effect;
                item.startTime = cut.getStartTime();
                item.endTime = cut.getEndTime();
                effects.add(item);
            }
        }
        return effects;
    }

    private static MediaTitle buildTitle(TextClip clip, Params params) {
        final MediaTitle title = new MediaTitle();
        title.setEffect(clip.glfx);
        final TextRenderer renderer = title.renderer;
        final TextClip.Coordinates crd = clip.coordinates;
        if (crd != null) {
            renderer.setCoordinates(crd.x, crd.y, crd.width, crd.height, crd.horizontalAlign, crd.verticalAlign, crd.rotateAngle);
        }
        renderer.setTextAlignment(clip.textAlignment);
        renderer.setFontAndSize(clip.fontName, clip.normFontSize, params.height, params.width);
        // Bit 1 of fontStyle is bold and bit 2 italic, as the title editor draws them.
        int style = (clip.fontStyle & 1) == 1 ? Typeface.BOLD : Typeface.NORMAL;
        style = (clip.fontStyle & 2) == 2 ? (style | Typeface.ITALIC) : style;
        renderer.setFontStyle(clip.fontColor, clip.fontColor, 2, 1, clip.typeface, style);
        renderer.setFaceOpacity(clip.faceOpacity * clip.opacity);
        renderer.setBorder(clip.borderWidth, clip.borderColor, clip.borderColor);
        renderer.setFaceEnabled(clip.faceEnabled);
        renderer.setBorderOpacity(clip.borderOpacity * clip.opacity);
        renderer.setBorderEnabled(clip.borderEnabled);
        renderer.setShadowEnabled(clip.shadowEnabled);
        if (clip.shadowEnabled) {
            renderer.setShadow(clip.shadowColor, clip.shadowDistance, clip.shadowFilled);
        }
        renderer.setShadowOpacity(clip.shadowOpacity * clip.opacity);
        renderer.setText(clip.text);
        if (params.width > 0 && params.height > 0) {
            title.setSize(params.width, params.height);
        }
        return title;
    }

    private static MediaItem2 buildOverlay(MediaClip clip) {
        final MediaItem2 media;
        if (clip.isSticker() || clip.isPicture()) {
            final MediaImage image = new MediaImage();
            image.setPath(clip.filePath);
            if (clip.animationImages != null && !clip.animationImages.isEmpty()) {
                for (int i = 0; i < clip.animationImages.size(); i++) {
                    image.setPathAt(i, clip.animationImages.get(i));
                }
                if (clip.animationDurationMs > 0) {
                    // The animation's whole length is shared out over its frames.
                    image.duration = clip.animationDurationMs * 1000L / image.count;
                }
            }
            media = image;
        } else if (clip.isVideo()) {
            media = new MediaVideo();
            media.setPath(clip.filePath);
        } else if (clip.isDrawable()) {
            media = new MediaDrawable();
            media.setPath(clip.filePath);
        } else if (clip.isEnabled()) {
            final MediaColorPattern pattern = new MediaColorPattern();
            pattern.color = new ColorValue(clip.colorPattern.backgroundColor);
            media = pattern;
        } else {
            return null;
        }
        media.setOrientation(orientationOf(clip.orientation));
        return media;
    }

    /**
     * The sound of a music clip, of a video clip of the main track, or of a video overlay; its
     * first effect holds the entry's volume and fades. A muted entry gives nothing.
     */
    private static List<Cut> buildSound(TimelineEntry entry, Params params) {
        final List<Cut> cuts = new ArrayList<>();
        final Clip clip = entry.clip;
        final List<Piece> pieces;
        final boolean music;
        if (clip instanceof MusicClip) {
            pieces = single(clip.inTimeUs, clip.outTimeUs, ((MusicClip) clip).filePath);
            music = true;
        } else if (clip instanceof VideoClip && params.mainTrack && ((VideoClip) clip).isVideo()) {
            pieces = pieces((VideoClip) clip, ((VideoClip) clip).filePath);
            music = false;
        } else if (clip instanceof MediaClip && ((MediaClip) clip).isVideo()) {
            pieces = single(clip.inTimeUs, clip.inTimeUs + entry.getDurationUs(), ((MediaClip) clip).filePath);
            music = false;
        } else {
            return cuts;
        }
        if (entry.mute) {
            return cuts;
        }
        long startUs = entry.beginUs;
        for (int i = 0; i < pieces.size(); i++) {
            final Piece piece = pieces.get(i);
            final TimeMap timeMap = new TimeMap(piece.timing);
            final long lengthUs = (i == pieces.size() - 1) ? entry.endUs - startUs : timeMap.mapTime(piece.outUs - piece.inUs);
            final MediaAudio sound = MediaAudio.create(music);
            sound.setPath(piece.path);
            final Cut cut = new Cut(sound, startUs, startUs + lengthUs, piece.inUs, piece.inUs + timeMap.unmapTime(lengthUs));
            cut.setTiming(piece.timing);
            // Fades are source times from the piece's in-point: the fade-in on the first piece,
            // the fade-out on the last.
            long fadeInBegin = -1L, fadeInEnd = 0L, fadeOutBegin = -1L, fadeOutEnd = 0L;
            if (i == 0 && entry.fadeInDurationUs > 0) {
                fadeInBegin = 0L;
                fadeInEnd = timeMap.unmapTime(Math.min(entry.fadeInDurationUs, lengthUs));
            }
            if (i == pieces.size() - 1 && entry.fadeOutDurationUs > 0) {
                fadeOutBegin = timeMap.unmapTime(Math.max(0L, lengthUs - entry.fadeOutDurationUs));
                fadeOutEnd = timeMap.unmapTime(lengthUs);
            }
            final SegmentEffectItem volume = new SegmentEffectItem();
            volume.volume = new VolumeEffect(entry.volume, fadeInBegin, fadeInEnd, fadeOutBegin, fadeOutEnd);
            volume.startTime = cut.getStartTime();
            volume.endTime = cut.getEndTime();
            final List<SegmentEffectItem> effects = new ArrayList<>();
            effects.add(volume);
            cut.setEffects(effects);
            cuts.add(cut);
            startUs += lengthUs;
        }
        return cuts;
    }

    /**
     * A source range of one file played at one timing.
     */
    private static final class Piece {
        final String path;
        final long inUs;
        final long outUs;
        final CutTiming timing;

        Piece(String path, long inUs, long outUs, CutTiming timing) {
            this.path = (path != null) ? path : "";
            this.inUs = inUs;
            this.outUs = outUs;
            this.timing = timing;
        }
    }

    private static List<Piece> single(long inUs, long outUs, String path) {
        final List<Piece> pieces = new ArrayList<>();
        pieces.add(new Piece(path, inUs, outUs, new CutTiming()));
        return pieces;
    }

    /**
     * The pieces of a video clip in play order: normal speed between its time shifts, and for
     * each shift its plays. The speed change applies to the first play, or to the last with
     * speedAtLast; with replayWithReverse a reversed play follows every play but the last, and a
     * single reversed play runs backwards. Reversed plays read the shift's reversed video, which
     * holds the shift's range from its end.
     */
    private static List<Piece> pieces(VideoClip clip, String path) {
        final List<Piece> pieces = new ArrayList<>();
        long positionUs = clip.inTimeUs;
        if (clip.timeShifts != null) {
            for (ClipTiming shift : clip.timeShifts) {
                if (shift.inTimeUs > positionUs) {
                    pieces.add(new Piece(path, positionUs, shift.inTimeUs, new CutTiming()));
                }
                final long lengthUs = shift.getDuration();
                final String reversePath = (shift.reverseVideoPath != null) ? shift.reverseVideoPath : path;
                final long reverseInUs = (shift.reverseVideoPath != null) ? 0L : shift.inTimeUs;
                final int plays = Math.max(1, shift.plays);
                for (int play = 0; play < plays; play++) {
                    final boolean speedPlay = shift.isSpeedChanged() && (shift.speedAtLast ? play == plays - 1 : play == 0);
                    final CutTiming timing = speedPlay ? timingOf(shift) : new CutTiming();
                    if (shift.reverse && shift.plays <= 1) {
                        pieces.add(new Piece(reversePath, reverseInUs, reverseInUs + lengthUs, timing));
                    } else {
                        pieces.add(new Piece(path, shift.inTimeUs, shift.outTimeUs, timing));
                    }
                    if (shift.replayWithReverse && play < shift.plays - 1) {
                        pieces.add(new Piece(reversePath, reverseInUs, reverseInUs + lengthUs, new CutTiming()));
                    }
                }
                positionUs = shift.outTimeUs;
            }
        }
        if (clip.outTimeUs > positionUs || pieces.isEmpty()) {
            pieces.add(new Piece(path, positionUs, clip.outTimeUs, new CutTiming()));
        }
        return pieces;
    }

    /**
     * The shift's speed with its one-second ramps from and to normal speed, shortened in
     * proportion when they would take more source than the shift has (as TimeRemap counts them).
     */
    private static CutTiming timingOf(ClipTiming shift) {
        final long sourceUs = shift.getDuration();
        final double rampSourceUs = EASE_US * (1.0 + shift.speed) / 2.0;
        double rampInUs = shift.easeIn ? rampSourceUs : 0.0;
        double rampOutUs = shift.easeOut ? rampSourceUs : 0.0;
        if (rampInUs + rampOutUs > sourceUs) {
            final double scale = sourceUs / (rampInUs + rampOutUs);
            rampInUs *= scale;
            rampOutUs *= scale;
        }
        final long rampIn = Math.round(rampInUs);
        final long rampOut = Math.round(rampOutUs);
        return new CutTiming(shift.speed, 1.0, rampIn, sourceUs - rampIn - rampOut, rampOut, 1.0);
    }

    private static MediaItem2 copyOf(MediaItem2 media, String path) {
        final MediaVideo video = new MediaVideo();
        video.setPath(path);
        video.setOrientation(media.getOrientation());
        return video;
    }

    private static Cut.Motion.Region region(RectF rect) {
        return new Cut.Motion.Region(rect.left, rect.top, rect.right, rect.bottom);
    }

    private static int normalizedRotation(int degrees) {
        return (((degrees / 90) * 90) % 360 + 360) % 360;
    }

    private static MediaItem2.Orientation orientationOf(int degrees) {
        switch (normalizedRotation(degrees)) {
            case 90:
                return MediaItem2.Orientation.ORIENTATION_90;
            case 180:
                return MediaItem2.Orientation.ORIENTATION_180;
            case 270:
                return MediaItem2.Orientation.ORIENTATION_270;
            default:
                return MediaItem2.Orientation.ORIENTATION_0;
        }
    }
}
