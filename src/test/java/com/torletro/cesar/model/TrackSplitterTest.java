/*
 * Builds a small movie model by hand and checks how TrackSplitter.splitTracks cuts its video and
 * audio streams into time segments. It also checks which cuts, transition effects, blendings and
 * volume effects end up in each segment, how a 2x cut maps timeline to source time,
 * MovieValidator's group check, and empty input. buildMovie fills the shared fields, and the
 * assertions compare the splitter's output to them by identity, so each movie test calls it first.
 * Cut times are (timeline start, timeline end, source start, source end) in microseconds.
 */
package com.torletro.cesar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.effect.VolumeEffect;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.timeline.TimeMap;
import com.torletro.cesar.timeline.TimelineUtils;
import com.torletro.cesar.timing.CutTiming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackSplitterTest {
    /**
     * One second in microseconds; every time in this test is a multiple of it.
     */
    private static final long S = 1000000L;

    private static EffectDefinition effect(String name) {
        // Only the name, used twice, and the final flag are set; each call makes a distinct
        // definition, which the assertSame checks rely on.
        return new EffectDefinition(name, name, null, null, null, null, null, null, null, null, true);
    }

    private static MediaImage image(String path) {
        final MediaImage image = new MediaImage();
        image.setPath(path);
        return image;
    }

    private static StreamItem item(StreamContent content) {
        final StreamItem item = new StreamItem();
        item.content = content;
        return item;
    }

    /**
     * Keeps the segment's stored order, so the index checks below depend on the order in which the
     * splitter adds cuts.
     */
    private static List<SegmentCut> cutsOf(Segment segment) {
        final List<SegmentCut> cuts = new ArrayList<>();
        for (SegmentItem item : segment.items) {
            if (item instanceof SegmentCut) cuts.add((SegmentCut) item);
        }
        return cuts;
    }

    /**
     * Filters by runtime type, so subclasses of the type are included.
     */
    private static <T> List<T> itemsOf(Segment segment, Class<T> type) {
        final List<T> items = new ArrayList<>();
        for (SegmentItem item : segment.items) {
            if (type.isInstance(item)) items.add(type.cast(item));
        }
        return items;
    }

    /**
     * Photo A (0-4 s) dissolves into a 2x video B (4-9 s) over 3-5 s, photo C follows at 9 s; a
     * title runs 4-10 s, a sticker 6-11 s; looped music plays 0-5, 5-10 and 10-12 s.
     */
    private Movie movie;
    /**
     * Assigned by buildMovie and compared by identity with what the splitter returns.
     */
    private Cut photoA, videoB, photoC, title, sticker, transition, musicB;
    private final EffectDefinition dissolve = effect("Dissolve");
    private final EffectDefinition blend = effect("Blend");
    /**
     * The music layer's volume item; the test expects it on every looped song cut and never on the
     * video's own sound.
     */
    private SegmentEffectItem musicVolume;

    private void buildMovie() {
        final StreamContent main = new StreamContent();
        // A spans 0-5 s on the timeline, so it overlaps B for the whole 3-5 s transition.
        photoA = new Cut(image("/a.jpg"), 0, 5 * S, 0, 5 * S);
        final MediaVideo video = new MediaVideo();
        video.setPath("/b.mp4");
        // At 2x, 6 s of timeline (3-9 s) plays 12 s of source (2-14 s).
        videoB = new Cut(video, 3 * S, 9 * S, 2 * S, 14 * S);
        videoB.setTiming(new CutTiming(2.0));
        photoC = new Cut(image("/c.jpg"), 9 * S, 12 * S, 0, 3 * S);
        // The transition covers exactly the 3-5 s overlap of A and B.
        transition = new TransitionCut(dissolve, 3 * S, 5 * S);
        photoA.setTransitionCut(transition);
        // A and C share track1 while B sits on track2, so the overlapping cuts are on separate
        // tracks; the group ties A to B.
        main.track1.cuts.addAll(Arrays.asList(photoA, photoC));
        main.track2.cuts.add(videoB);
        main.cutGroups.add(new CutGroup(photoA, videoB));

        final StreamContent titles = new StreamContent();
        final MediaTitle mediaTitle = new MediaTitle();
        title = new Cut(mediaTitle, 4 * S, 10 * S, 0, 6 * S);
        titles.track1.cuts.add(title);

        final StreamContent stickers = new StreamContent();
        final SegmentEffectItem pip = new SegmentEffectItem();
        pip.effect = effect("PInPEffect");
        // The sticker plays 6-11 s and carries its own effect item.
        sticker = new EffectCut(image("/sticker.png"), 6 * S, 11 * S, 0, 5 * S, pip);
        stickers.track1.cuts.add(sticker);
        final SegmentEffectItem layerBlend = new SegmentEffectItem();
        layerBlend.effect = blend;
        // The blend item spans the whole 12 s, yet the test expects it only in segments where the
        // sticker actually plays.
        layerBlend.startTime = 0;
        layerBlend.endTime = 12 * S;
        stickers.segments = Arrays.asList(layerBlend);

        final StreamContent videoSound = new StreamContent();
        final MediaAudio soundB = MediaAudio.create(false);
        soundB.setPath("/b.mp4");
        // Same timeline and source range as videoB; its layer has no segments, so no volume effect
        // should reach it.
        musicB = new Cut(soundB, 3 * S, 9 * S, 2 * S, 14 * S);
        videoSound.track1.cuts.add(musicB);

        final StreamContent music = new StreamContent();
        // Starts 0, 5 and 10 s; min caps the last end at 12 s, giving a 2 s cut that plays source
        // 0-2 s.
        for (long start = 0; start < 12 * S; start += 5 * S) {
            final MediaAudio song = MediaAudio.create(true);
            song.setPath("/song.mp3");
            final long end = Math.min(start + 5 * S, 12 * S);
            music.track1.cuts.add(new Cut(song, start, end, 0, end - start));
        }
        musicVolume = new SegmentEffectItem();
        musicVolume.volume = new VolumeEffect(0.5f, -1L, 0L, -1L, 0L);
        musicVolume.startTime = 0;
        musicVolume.endTime = 12 * S;
        music.segments = Arrays.asList(musicVolume);

        // Layer order matters: main, titles, stickers for video; the video's sound, then music for
        // audio.
        movie = new Movie(new MediaStream(Arrays.asList(item(main), item(titles), item(stickers))),
                new MediaStream(Arrays.asList(item(videoSound), item(music))));
    }

    private List<List<Segment>> split() {
        // Returns one segment list per input stream, in the order given: index 0 is video, index 1
        // is audio.
        return TrackSplitter.splitTracks(Arrays.asList(movie.videoStream, movie.audioStream));
    }

    @Test
    public void movieSplitsAtJoinsAndKeepsEachTransitionWhole() {
        buildMovie();
        assertTrue(MovieValidator.validate(movie.videoStream));
        final List<Segment> video = split().get(0);

        // Bounds 0, 3, 5, 6, 9, 10, 11, 12: the title's start at 4 s falls inside the transition.
        final long[] bounds = {0, 3, 5, 6, 9, 10, 11, 12};
        // Eight bounds make seven segments: the cut edges 0, 3, 5, 6, 9, 10, 11 and 12 s, without
        // 4.
        assertEquals(bounds.length - 1, video.size());
        for (int i = 0; i < video.size(); i++) {
            assertEquals(bounds[i] * S, video.get(i).startTime);
            assertEquals(bounds[i + 1] * S, video.get(i).endTime);
        }

        // The 0-3 s segment holds A alone.
        assertEquals(1, cutsOf(video.get(0)).size());
        assertSame(photoA, cutsOf(video.get(0)).get(0).cut);

        final Segment underTransition = video.get(1);
        final List<SegmentCut> cuts = cutsOf(underTransition);
        // The 3-5 s segment lists its cuts in layer and track order; the title is included
        // although it starts at 4 s, partway through.
        assertEquals(3, cuts.size());
        assertSame(photoA, cuts.get(0).cut);
        assertSame(videoB, cuts.get(1).cut);
        assertSame(title, cuts.get(2).cut);
        final List<SegmentEffect> transitions = itemsOf(underTransition, SegmentEffect.class);
        assertEquals(1, transitions.size());
        assertSame(dissolve, transitions.get(0).effect);
        // The dissolve refers to the same two segment cuts as the segment, A first and B second.
        assertEquals(Arrays.<SegmentItem>asList(cuts.get(0), cuts.get(1)), transitions.get(0).cuts);

        // After the join at 9 s C replaces B; no transition there.
        final Segment afterJoin = video.get(4);
        // Segment 4 is 9-10 s.
        assertSame(photoC, cutsOf(afterJoin).get(0).cut);
        assertTrue(itemsOf(afterJoin, SegmentEffect.class).isEmpty());

        // The sticker layer is blended wherever the sticker plays, and only there.
        final Segment withSticker = video.get(3);
        // Segment 3 is 6-9 s, inside the sticker's 6-11 s.
        final List<SegmentBlending> blends = itemsOf(withSticker, SegmentBlending.class);
        assertEquals(1, blends.size());
        assertSame(blend, blends.get(0).effect);
        // The blending wraps the sticker's segment cut as its first child.
        assertSame(sticker, ((SegmentCut) blends.get(0).children.get(0)).cut);
        // Segment 2 (5-6 s) lies before the sticker starts, so it has no blending.
        assertTrue(itemsOf(video.get(2), SegmentBlending.class).isEmpty());
    }

    @Test
    public void soundCutsCarryTheirLayerVolume() {
        buildMovie();
        final List<Segment> audio = split().get(1);
        // musicB's 3 and 9 s plus the songs' 0, 5, 10 and 12 s give five audio segments.
        final long[] bounds = {0, 3, 5, 9, 10, 12};
        assertEquals(bounds.length - 1, audio.size());
        for (Segment segment : audio) {
            for (SegmentCut cut : cutsOf(segment)) {
                // musicB is matched by identity; any other cut here is a song.
                if (cut.cut == musicB) {
                    assertTrue(cut.effects.isEmpty());
                } else {
                    assertEquals(Arrays.asList(musicVolume), cut.effects);
                }
            }
        }
        // Segment 2 (5-9 s) holds musicB and the second song.
        assertEquals(2, cutsOf(audio.get(2)).size());
    }

    @Test
    public void speedChangeMapsTimelineToSource() {
        buildMovie();
        // 2x from source 2 s at timeline 3 s: timeline 5 s plays source 6 s.
        assertEquals(6 * S, TimelineUtils.toContinuousTime(videoB, 5 * S, true, true, false));
        // A time before B's 3 s start gives its 2 s source start.
        assertEquals(2 * S, TimelineUtils.toContinuousTime(videoB, 2 * S, true, true, false));
        // The time map works on offsets within the cut: 4 s of source at 2x takes 2 s of timeline.
        assertEquals(2 * S, videoB.getTimeMap().mapTime(4 * S));

        // Ramp 1x -> 3x over 2 s of source (at 2x average: 1 s), 3x for 6 s (2 s), back to 1x over 2 s (1 s).
        final TimeMap ramps = new TimeMap(new CutTiming(3.0, 1.0, 2 * S, 6 * S, 2 * S, 1.0));
        // 2 s of ramp source gives 1 s; 8 s of source is the 1 s ramp plus 6 s at 3x (2 s), giving
        // 3 s; the closing ramp adds 1 s, giving 4 s.
        assertEquals(1 * S, ramps.mapTime(2 * S));
        assertEquals(3 * S, ramps.mapTime(8 * S));
        assertEquals(4 * S, ramps.mapTime(10 * S));
        // Timeline 2.5 s is 1.5 s into the 3x part: 2 + 1.5 × 3 = 6.5 s of source.
        assertEquals((long) (6.5 * S), ramps.unmapTime((long) (2.5 * S)));
    }

    @Test
    public void validatorRejectsAGroupCutOutsideTheLayerTracks() {
        buildMovie();
        final StreamContent main = movie.videoStream.items.get(0).content;
        // The stray cut belongs to no track of the layer, so grouping it with C must fail
        // validation.
        main.cutGroups.add(new CutGroup(photoC, new Cut(image("/stray.jpg"), 9 * S, 10 * S, 0, S)));
        assertFalse(MovieValidator.validate(movie.videoStream));
        // A null stream passes validation.
        assertTrue(MovieValidator.validate(null));
    }

    @Test
    public void emptyStreamsGiveNoSegments() {
        // A null stream and a default stream each still get an entry in the result, and both
        // entries are empty.
        final List<List<Segment>> tracks = TrackSplitter.splitTracks(Arrays.asList((MediaStream) null, new MediaStream()));
        assertEquals(2, tracks.size());
        assertTrue(tracks.get(0).isEmpty());
        assertTrue(tracks.get(1).isEmpty());
    }
}
