/*
 * Drives MoviePlayer from start to finish under Robolectric. Public static helpers register fake
 * media tracks with the extractor shadow and build a two-clip project with a dissolve, a title and
 * music through ProjectEditor. await pumps the main looper until a condition holds, and the
 * service test imports it. Each test opens a player on a SurfaceTexture, loads the track-1
 * timeline and waits for onReady. One test checks play-to-end: progress, draws, audible sound and
 * final position. The other checks seek, then pause.
 */
package com.torletro.cesar.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MusicClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.torletro.cesar.glfx.GlfxManagerTest;
import com.torletro.cesar.glrender.GlesRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
    /**
     * One second in microseconds.
     */
    public static final long S = 1000000L;
    public static final String VIDEO = "/sdcard/DCIM/clip.mp4";
    public static final String MUSIC = "/sdcard/Music/song.wav";
    /** 100 ms of 44.1 kHz stereo 16-bit PCM. */
    public static final int PCM_SAMPLE = 17640;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static TimelineEntry entry(Clip clip, long beginUs, long endUs) {
        // Places a clip on the timeline between the given begin and end, in microseconds.
        TimelineEntry entry = new TimelineEntry();
        entry.clip = clip;
        entry.beginUs = beginUs;
        entry.endUs = endUs;
        return entry;
    }

    /** Registers a track of samples with the extractor shadow. */
    public static void addTrack(String path, MediaFormat format, int sampleSize, int samples) {
        // The largest input size is one sample, and the data holds sampleSize × samples bytes,
        // read back one sample at a time.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleSize);
        byte[] data = new byte[sampleSize * samples];
        for (int i = 0; i < data.length; i++) {
            // Values run 3 to 63 and are never zero, so any nonzero byte written to an AudioTrack
            // can come from this data, unlike silence.
            data[i] = (byte) (i % 61 + 3);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
    }

    public static MediaFormat pcm() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        // 44100 frames a second × 32 bits (two 16-bit channels).
        format.setInteger(MediaFormat.KEY_BIT_RATE, 44100 * 32);
        format.setInteger("bits-per-sample", 16);
        return format;
    }

    /** Registers the project's media under these paths: the video (1.5 s, with its sound) and 3 s of music. */
    public static void registerMedia(String videoPath, String musicPath) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // 512-byte samples at 10 a second; 15 of them make 1.5 s of video.
        video.setInteger(MediaFormat.KEY_BIT_RATE, 512 * 8 * 10);
        addTrack(videoPath, video, 512, 15);
        // 15 PCM samples of 100 ms each match the video's 1.5 s; the music's 30 give 3 s.
        addTrack(videoPath, pcm(), PCM_SAMPLE, 15);
        addTrack(musicPath, pcm(), PCM_SAMPLE, 30);
    }

    /**
     * Photo A (0-1.5 s) dissolves over 0.5 s into video B (1.5-3 s: 10 frames a second, with its
     * sound), a title runs over 0.5-2 s and the music under the whole 3 s.
     */
    public static ProjectEditor project(File folder, String music) throws Exception {
        return project(folder, VIDEO, music);
    }

    /** The same with the video's data at the given path. */
    public static ProjectEditor project(File folder, String videoPath, String music) throws Exception {
        // Waits for the dissolve definition to load, then gives the transition 0.5 s.
        Transition dissolve = new Transition(GlfxManagerTest.awaitEffect("Transition", "Dissolve"));
        dissolve.durationUs = S / 2;
        File photo = new File(folder, "a.png");
        // Writes a 64x36 solid-color PNG as photo A's file.
        Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFCC3300);
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        registerMedia(videoPath, MUSIC);

        ProjectEditor editor = new ProjectEditor();
        VideoClip a = new VideoClip(photo.getPath());
        a.mimeType = "image/png";
        a.outTimeUs = 3 * S / 2;
        // A's out transition and B's in transition are the same object, which joins them at 1.5 s.
        a.outTransition = dissolve;
        VideoClip b = new VideoClip(videoPath);
        b.mimeType = "video/mp4";
        b.outTimeUs = 3 * S / 2;
        b.inTransition = dissolve;
        // A then B go on track 0, the title on 1, the music on 2.
        editor.insertClip(0, -1, entry(a, 0, 3 * S / 2));
        editor.insertClip(0, -1, entry(b, 3 * S / 2, 3 * S));
        TextClip title = new TextClip(null);
        title.setText("Hello").setCoordinates(0.5f, 0.5f, 0f, 0f, 2, 2, 0).setNormFontSize(0.1f).setFontColor(0xFFFFFFFF);
        editor.insertClip(1, -1, entry(title, S / 2, 2 * S));
        MusicClip song = new MusicClip();
        song.setPath(music);
        song.outTimeUs = 3 * S;
        editor.insertClip(2, -1, entry(song, 0, 3 * S));
        return editor;
    }

    /** Runs the main looper until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 2000 rounds of idling plus 10 ms sleeps, about 20 s, before the test fails.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Counts ready, progress and completion callbacks in atomic counters that the await conditions
     * poll; buffering and stop events are ignored.
     */
    private static final class Events implements MoviePlayer.PlayerListener {
        final AtomicInteger ready = new AtomicInteger();
        final AtomicInteger progress = new AtomicInteger();
        final AtomicInteger completed = new AtomicInteger();

        @Override public void onReady() { ready.incrementAndGet(); }
        @Override public void onProgress() { progress.incrementAndGet(); }
        @Override public void onBuffering() { }
        @Override public void onCompletion() { completed.incrementAndGet(); }
        @Override public void onStopped() { }
    }

    /** A player on a preview surface, the project loaded at 0. */
    private MoviePlayer open(final Events events) throws Exception {
        ProjectEditor editor = project(folder.getRoot(), MUSIC);
        MoviePlayer player = new MoviePlayer(false);
        player.addListener(events);
        SurfaceTexture texture = new SurfaceTexture(false);
        // The surface and size are given before load.
        player.setSurface(texture, new Surface(texture));
        player.setSize(320, 180);
        player.load(editor.buildTimelineForTrack(ProjectEditor.TrackId.TRACK_1), 0);
        // The first onReady marks the load as done.
        await(() -> events.ready.get() > 0);
        return player;
    }

    @Test
    public void playReportsProgressAndCompletesAtTheEnd() throws Exception {
        final AtomicBoolean heard = new AtomicBoolean();
        // Flags any nonzero byte written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                for (byte b : data) {
                    if (b != 0) {
                        heard.set(true);
                    }
                }
            }
        });
        Events events = new Events();
        MoviePlayer player = open(events);
        // Takes the draw count before play, so the later check counts only frames drawn during
        // playback.
        int drawn = GlesRecorder.draws;
        player.play();
        await(() -> events.completed.get() > 0);
        // Duration is the 3 s timeline, and the position ends exactly there.
        assertEquals(3 * S, player.getDuration());
        assertEquals(3 * S, player.getCurrentPosition());
        // More than ten progress reports across the 3 s of playback.
        assertTrue(events.progress.get() > 10);
        assertTrue(GlesRecorder.draws > drawn);
        // the music reached the speaker
        assertTrue(heard.get());
        player.release();
    }

    @Test
    public void seekLandsWhereAskedAndPauseStopsTheClock() throws Exception {
        final Events events = new Events();
        MoviePlayer player = open(events);
        player.seek(2 * S, true);
        // The seek's completion is taken as a second onReady.
        await(() -> events.ready.get() > 1);
        assertEquals(2 * S, player.getCurrentPosition());

        player.play();
        await(() -> events.progress.get() > 3);
        player.pause();
        // Waits for anything in flight to settle, then requires the position to be past 2 s and
        // unchanged 300 ms later.
        Thread.sleep(100);
        long paused = player.getCurrentPosition();
        assertTrue(paused > 2 * S);
        Thread.sleep(300);
        assertEquals(paused, player.getCurrentPosition());
        // The 3 s end was never reached, so no completion may be reported.
        assertEquals(0, events.completed.get());
        player.release();
    }
}
