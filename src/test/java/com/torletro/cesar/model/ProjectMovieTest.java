/*
 * Builds projects with ProjectEditor and checks the Movie it produces. Each project is a set of
 * clips placed on numbered tracks as TimelineEntry items with begin and end times. The checks
 * cover each cut's start, end, in and out times, transitions and cut groups, speed shifts split
 * into pieces, music looped to the end, muted clips, and the segments TrackSplitter cuts. Times
 * are in microseconds, and S is one second.
 */
package com.torletro.cesar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipTiming;
import com.pribelio.videoslideshow.musicvideomaker.timeline.GlEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MusicClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.timeline.TimelineUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
/**
 * A project through ProjectEditor and CesarTrackBuilder into a Movie.
 */
public class ProjectMovieTest {
    private static final long S = 1000000L;

    private static EffectDefinition effect(String name) {
        // Only the two name fields and the final flag are set. The tests compare these objects by
        // identity with assertSame.
        return new EffectDefinition(name, name, null, null, null, null, null, null, null, null, true);
    }

    private static TimelineEntry entry(Clip clip, long beginUs, long endUs) {
        final TimelineEntry entry = new TimelineEntry();
        entry.clip = clip;
        entry.beginUs = beginUs;
        entry.endUs = endUs;
        return entry;
    }

    private static VideoClip clip(String path, String mime, long inUs, long outUs) {
        final VideoClip clip = new VideoClip(path);
        clip.mimeType = mime;
        clip.inTimeUs = inUs;
        clip.outTimeUs = outUs;
        return clip;
    }

    private static StreamContent layer(Movie movie, boolean video, int index) {
        // Index 0 of a stream is the main track's content, and later indexes follow the other
        // tracks.
        return (video ? movie.videoStream : movie.audioStream).items.get(index).content;
    }

    private static long[] times(Cut cut) {
        // The order is start, end, in, out, matching the expected arrays below.
        return new long[] {cut.getStartTime(), cut.getEndTime(), cut.getInTime(), cut.getOutTime()};
    }

    /**
     * Photo A (0-4 s, Ken Burns, a colour preset) dissolves over 2 s into video B (4-12 s, its
     * source 2-6 s at double speed), photo C follows at 12 s; a title runs 1-6 s, a sticker 2-7 s,
     * a 6 s song loops under the whole 15 s.
     */
    @Test
    public void projectBecomesMovieOfItsClips() {
        final ProjectEditor editor = new ProjectEditor();
        final EffectDefinition dissolve = effect("Dissolve");
        final EffectDefinition preset = effect("ColorPreset_Food_Cake");
        final Transition transition = new Transition(dissolve);
        transition.durationUs = 2 * S;

        final VideoClip photoA = clip("/a.jpg", "image/jpeg", 0, 4 * S);
        photoA.outTransition = transition;
        // The Ken Burns motion goes from the top-left quarter to the bottom-right quarter. Its end
        // rect's left of 0.5 is checked later.
        photoA.roi = new RoiEffect(2, new RoiEffect.RoiRect(new RectF(0f, 0f, 0.5f, 0.5f)), new RoiEffect.RoiRect(new RectF(0.5f, 0.5f, 1f, 1f)));
        photoA.effects.add(new GlEffect(preset));
        final VideoClip videoB = clip("/b.mp4", "video/mp4", 0, 10 * S);
        videoB.inTransition = transition;
        final ClipTiming shift = new ClipTiming();
        shift.speed = 2.0;
        shift.inTimeUs = 2 * S;
        shift.outTimeUs = 6 * S;
        // Source 0–2 s plays in 2 s, source 2–6 s at 2x plays in 2 s, and source 6–10 s plays in 4
        // s, which gives the 8 s checked next.
        videoB.addTimeShift(shift);
        assertEquals(8 * S, videoB.getDuration());
        final VideoClip photoC = clip("/c.jpg", "image/jpeg", 0, 3 * S);
        // Track 0 takes the three pictures back to back, filling 0–15 s.
        editor.insertClip(0, -1, entry(photoA, 0, 4 * S));
        editor.insertClip(0, -1, entry(videoB, 4 * S, 12 * S));
        editor.insertClip(0, -1, entry(photoC, 12 * S, 15 * S));

        final TextClip text = new TextClip(null);
        text.setText("Hello").setCoordinates(0.5f, 0.5f, 0f, 0f, 2, 2, 0).setNormFontSize(0.1f).setFontColor(0xFFFFFFFF);
        editor.insertClip(1, -1, entry(text, 1 * S, 6 * S));
        final MediaClip sticker = new MediaClip("/sticker.png", "image/sticker", 100, 100, 0, 0.5f, 0.5f, 0.5f, 0.5f);
        editor.insertClip(3, -1, entry(sticker, 2 * S, 7 * S));
        final MusicClip song = new MusicClip();
        song.setPath("/song.mp3");
        song.outTimeUs = 6 * S;
        // The song is only 6 s long, so the Movie has to loop it under the 15 s picture.
        editor.insertClip(2, -1, entry(song, 0, 6 * S));

        final Movie movie = editor.buildMainTimeline();
        assertTrue(MovieValidator.validate(movie.videoStream));
        // The music track still holds one clip after the build. The looping exists only in the
        // Movie.
        assertEquals(1, editor.getClipCount(2));

        // Pictures: the main track with A and C on one track and B's three pieces on the other.
        assertEquals(3, movie.videoStream.items.size());
        final StreamContent main = layer(movie, true, 0);
        assertEquals(2, main.track1.cuts.size());
        assertEquals(3, main.track2.cuts.size());
        final Cut a = main.track1.cuts.get(0);
        final Cut c = main.track1.cuts.get(1);
        final List<Cut> b = main.track2.cuts;
        assertTrue(a.getMediaItem() instanceof MediaImage);
        assertEquals("/a.jpg", a.getMediaItem().getPath());
        // The 2 s dissolve is centred on the 4 s cut, so A runs on to 5 s. B starts at 3 s with
        // its source in 1 s before zero.
        assertTrue(Arrays.equals(new long[] {0, 5 * S, 0, 5 * S}, times(a)));
        assertTrue(Arrays.equals(new long[] {3 * S, 6 * S, -1 * S, 2 * S}, times(b.get(0))));
        // The middle piece covers 2 s of timeline for source 2–6 s, which is the 2x shift.
        assertTrue(Arrays.equals(new long[] {6 * S, 8 * S, 2 * S, 6 * S}, times(b.get(1))));
        assertTrue(Arrays.equals(new long[] {8 * S, 12 * S, 6 * S, 10 * S}, times(b.get(2))));
        assertTrue(Arrays.equals(new long[] {12 * S, 15 * S, 0, 3 * S}, times(c)));
        assertTrue(b.get(1).getMediaItem() instanceof MediaVideo);
        assertEquals(2.0, b.get(1).getTiming().speed, 0.0);
        // 7 s is 1 s into the piece that starts at 6 s. At 2x that covers 2 s of source past the
        // piece's in of 2 s, giving 4 s.
        assertEquals(4 * S, TimelineUtils.toContinuousTime(b.get(1), 7 * S, false, true, false));
        assertEquals(0.5f, a.getMotion().end.left, 0f);
        assertSame(preset, a.getEffects().get(0).effect);

        final TransitionCut dissolveCut = (TransitionCut) a.getTransitionCut();
        assertSame(dissolve, dissolveCut.effect);
        assertEquals(3 * S, dissolveCut.getStartTime());
        // The dissolve spans exactly the 3–5 s overlap of A and B.
        assertEquals(5 * S, dissolveCut.getEndTime());
        assertEquals(1, main.cutGroups.size());
        // A and B's first piece form the one group joined by the transition.
        assertEquals(Arrays.asList(a, b.get(0)), main.cutGroups.get(0).cuts);
        // C starts right after B with no transition.
        assertNull(c.getTransitionCut());

        final Cut title = layer(movie, true, 1).track1.cuts.get(0);
        assertTrue(title.getMediaItem() instanceof MediaTitle);
        assertEquals(1 * S, title.getStartTime());
        final Cut stickerCut = layer(movie, true, 2).track1.cuts.get(0);
        assertEquals("/sticker.png", stickerCut.getMediaItem().getPath());
        assertEquals(7 * S, stickerCut.getEndTime());

        // Sound: B's pieces at their speeds, then the song looped to the movie's end.
        assertEquals(2, movie.audioStream.items.size());
        final List<Cut> sound = layer(movie, false, 0).track1.cuts;
        assertEquals(3, sound.size());
        // B's sound starts at 4 s with source 0. It has no 1 s lead-in like its picture.
        assertTrue(Arrays.equals(new long[] {4 * S, 6 * S, 0, 2 * S}, times(sound.get(0))));
        // The 2x piece keeps its volume at 1.0.
        assertEquals(1.0, sound.get(1).getEffects().get(0).volume.value, 0.0);
        final StreamContent music = layer(movie, false, 1);
        assertEquals(3, music.track1.cuts.size());
        // The 6 s song is repeated as 0–6 s and 6–12 s, then cut to 12–15 s using its first 3 s.
        assertTrue(Arrays.equals(new long[] {12 * S, 15 * S, 0, 3 * S}, times(music.track1.cuts.get(2))));
        assertTrue(music.track1.cuts.get(0).getMediaItem() instanceof MediaAudio.MediaAudioMusic);
        assertEquals(15 * S, music.segments.get(0).endTime);

        // The split dissolves A into B over 3-5 s in one segment.
        final List<Segment> video = TrackSplitter.splitTracks(Arrays.asList(movie.videoStream, movie.audioStream)).get(0);
        Segment underTransition = null;
        for (Segment segment : video) {
            if (segment.startTime == 3 * S) underTransition = segment;
        }
        assertEquals(5 * S, underTransition.endTime);
        int transitions = 0;
        for (SegmentItem item : underTransition.items) {
            if (item instanceof SegmentEffect) {
                assertSame(dissolve, ((SegmentEffect) item).effect);
                transitions++;
            }
        }
        // Exactly one effect item appears in the 3–5 s segment, and it is the dissolve.
        assertEquals(1, transitions);
    }

    /**
     * Two plays of an eased 2x shift with a reversed replay between them: the speed change goes to
     * the last play (speedAtLast), and its ramps take as long as the project counts them.
     */
    @Test
    public void shiftPlaysBecomePiecesOfTheClipsLength() {
        final ProjectEditor editor = new ProjectEditor();
        final VideoClip video = clip("/v.mp4", "video/mp4", 0, 8 * S);
        final ClipTiming shift = new ClipTiming();
        shift.speed = 2.0;
        shift.easeIn = true;
        shift.easeOut = true;
        shift.plays = 2;
        shift.replayWithReverse = true;
        shift.reverseVideoPath = "/v_reversed.mp4";
        shift.inTimeUs = 0;
        shift.outTimeUs = 8 * S;
        video.addTimeShift(shift);
        final long durationUs = video.getDuration();
        // 8 s forward, 8 s reversed, then the last play at 2x. That play takes 4 s plus 0.5 s
        // added for its eased ramps.
        assertEquals((long) (20.5 * S), durationUs);
        editor.insertClip(0, -1, entry(video, 0, durationUs));

        final List<Cut> cuts = layer(editor.buildMainTimeline(), true, 0).track1.cuts;
        assertEquals(3, cuts.size());
        // The first play runs at normal speed over the whole 8 s source.
        assertTrue(Arrays.equals(new long[] {0, 8 * S, 0, 8 * S}, times(cuts.get(0))));
        assertEquals("/v_reversed.mp4", cuts.get(1).getMediaItem().getPath());
        // The reversed replay reads the reverse file, still over source 0–8 s.
        assertTrue(Arrays.equals(new long[] {8 * S, 16 * S, 0, 8 * S}, times(cuts.get(1))));
        final Cut eased = cuts.get(2);
        assertEquals(2.0, eased.getTiming().speed, 0.0);
        assertEquals(durationUs, eased.getEndTime());
        // The time map stretches the 8 s source span to the last cut's 4.5 s length.
        assertEquals(eased.getEndTime() - eased.getStartTime(), eased.getTimeMap().mapTime(eased.getOutTime() - eased.getInTime()));
    }

    @Test
    public void mutedOrDisabledTracksBuildNothing() {
        final ProjectEditor editor = new ProjectEditor();
        final TimelineEntry muted = entry(clip("/b.mp4", "video/mp4", 0, 4 * S), 0, 4 * S);
        // The muted clip still places its picture, but it must add no audio item.
        muted.mute = true;
        editor.insertClip(0, -1, muted);
        final TextClip text = new TextClip(null);
        text.setText("Hi");
        editor.insertClip(1, -1, entry(text, 0, 2 * S));

        // Building this one track gives a single video item, and the muted clip gives no audio
        // item. The full build adds the title as a second video item.
        final Movie titlesHidden = editor.buildTimelineForTrack(ProjectEditor.TrackId.TRACK_3);
        assertEquals(1, titlesHidden.videoStream.items.size());
        assertEquals(0, titlesHidden.audioStream.items.size());
        assertEquals(2, editor.buildMainTimeline().videoStream.items.size());
    }
}
