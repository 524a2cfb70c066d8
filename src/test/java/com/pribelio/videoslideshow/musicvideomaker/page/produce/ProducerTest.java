/*
 * Runs a Producer on a test project with fake AVC and AAC encoders registered, then checks what
 * reaches the muxer, the output file and a recording listener. Each test calls produce, waits
 * through await for an end state, asserts, and releases the producer. The listener is called from
 * the producer's side and read from the test thread, so its state uses a copy-on-write list and
 * volatile fields.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import static com.torletro.cesar.player.MoviePlayerTest.S;
import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Looper;

import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.torletro.cesar.media.MuxerWriterTest;
import com.torletro.cesar.media.Producer;
import com.torletro.cesar.media.SampleMuxer;
import com.torletro.cesar.player.MoviePlayerTest;
import com.torletro.cesar.renderengine.RenderErrorReporter;
import com.torletro.util.Size;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The project of MoviePlayerTest produced as the produce page asks for it: 480p at 10 frames a
 * second.
 */
@RunWith(RobolectricTestRunner.class)
public class ProducerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File output;
    private final Producer producer = new Producer();
    private final Listener listener = new Listener();

    /** Records what it is told, and whether on the main thread. */
    private static final class Listener implements Producer.ProducerListener {
        /**
         * Progress is stored as its bare number, so "100" and "3" can be searched for like the
         * lifecycle names.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        volatile RenderErrorReporter.RenderError error;
        volatile boolean offMain;

        private void told(String event) {
            // Sticky flag: one callback off the main looper sets it for good, so the assertFalse
            // below proves every callback came on the main thread.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            events.add(event);
        }

        @Override public void onStart() { told("start"); }
        @Override public void onPrepared() { told("prepared"); }
        @Override public void onProgress(int percent) { told(String.valueOf(percent)); }
        @Override public void onComplete() { told("complete"); }
        @Override public void onError(RenderErrorReporter.RenderError error) {
            // Stored before "error" is recorded, so a test that sees the event also sees the
            // error.
            this.error = error;
            told("error");
        }
    }

    @Before
    public void setUp() {
        // Fake encoders, so the producer finds an AVC encoder at 848x480 and a stereo 44100 Hz AAC
        // encoder.
        MuxerWriterTest.addEncoder("OMX.test.avc.encoder", MediaFormat.createVideoFormat("video/avc", 848, 480));
        MuxerWriterTest.addEncoder("OMX.test.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        output = new File(folder.getRoot(), "movie.mp4");
    }

    private void produce(String music) throws Exception {
        ProjectEditor editor = MoviePlayerTest.project(folder.getRoot(), music);
        VideoProfile profile = VideoProfileLandscape._480P;
        producer.start(editor, profile, 10, profile.getBitrate(BitrateQuality.MEDIUM, 10), new Size(0, 0),
                false, false, output, listener);
    }

    @Test
    public void everyFrameAndTheSoundGoIntoTheFile() throws Exception {
        produce(MoviePlayerTest.MUSIC);
        // Waits for either end, so a failing run also stops the wait and is caught by assertNull.
        await(() -> listener.events.contains("complete") || listener.error != null);
        assertNull(listener.error);
        assertEquals("start", listener.events.get(0));
        assertEquals("prepared", listener.events.get(1));
        // The second-to-last event is "100", so exactly one event follows it, which with no error
        // is "complete".
        assertEquals("100", listener.events.get(listener.events.size() - 2));
        assertFalse(listener.offMain);

        List<Long> video = SampleMuxer.samples.get("video/avc");
        // At 10 frames a second one frame lasts 100000 µs, so frame i is stamped i * 100000: 0,
        // 100000, up to 2900000 for frame 29.
        assertEquals(30, video.size());
        for (int i = 0; i < 30; i++) {
            assertEquals(i * 100000L, (long) video.get(i));
        }
        List<Long> audio = SampleMuxer.samples.get("audio/mp4a-latm");
        assertEquals(0L, (long) audio.get(0));
        long last = audio.get(audio.size() - 1);
        // Audio starts at 0, and its last sample lies within the 30000 just below 3 * S.
        assertTrue(last >= 3 * S - 30000L && last < 3 * S);
        assertTrue(output.length() > 0);
        assertTrue(producer.finished);
        producer.release();
    }

    @Test
    public void missingMediaFileIsReportedNotFound() throws Exception {
        // A path with no file behind it; the error must name this same path as mediaInfo, and no
        // output file may be left.
        produce("/sdcard/Music/gone.wav");
        await(() -> listener.error != null);
        assertEquals(RenderErrorReporter.RenderErrorCode.MEDIA_NOT_FOUND, listener.error.code);
        assertEquals("/sdcard/Music/gone.wav", listener.error.mediaInfo);
        assertFalse(listener.events.contains("complete"));
        assertFalse(output.exists());
        producer.release();
    }

    @Test
    public void cancelEndsWithoutCompleting() throws Exception {
        produce(MoviePlayerTest.MUSIC);
        // Cancels once progress has reported 3 percent, while frames are still being written.
        await(() -> listener.events.contains("3"));
        producer.cancel();
        await(() -> producer.finished);
        // Gives any callback still on its way after finished time to arrive, so the missing
        // complete and error below mean something.
        Thread.sleep(200);
        await(() -> true);
        assertFalse(listener.events.contains("complete"));
        assertNull(listener.error);
        assertFalse(output.exists());
        producer.release();
    }
}
