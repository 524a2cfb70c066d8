/*
 * Drives TrackFrameDecoder through DecoderSource into a recording sink. The tracks are cut into
 * 512-byte samples, and a constant KEY_BIT_RATE times them, so sample n starts at n × 512 × 8 /
 * bitrate seconds. The video test requests every frame in order and then jumps back into the
 * middle of a frame. The audio test advances to end-of-stream and then seeks into the middle of
 * one sample.
 */
package com.torletro.cesar.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.Surface;

import com.torletro.cesar.frame.FrameRequest;
import com.torletro.cesar.media.SampleSourceFactory.SampleType;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.source.DecoderSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TrackFrameDecoderTest {
    private static final String PATH = "/sdcard/DCIM/clip.mp4";
    /**
     * Stored as KEY_MAX_INPUT_SIZE by register. Together with the bit rate it fixes each sample's
     * length and time.
     */
    private static final int SAMPLE_SIZE = 512;

    /** Records what the decoder writes; stop() is its "frame rendered". */
    private static final class Sink implements SampleSink {
        final List<MediaSample> samples = new ArrayList<MediaSample>();
        MediaFormat format;
        int rendered;

        @Override public void start() { }
        @Override public void setFormat(MediaFormat format) { this.format = format; }
        @Override public Surface getSurface() { return null; }
        @Override public void writeSample(MediaSample sample) { samples.add(sample); }
        /**
         * Called once for each frame the decoder finishes, so rendered counts frames.
         */
        @Override public void stop() { rendered++; }
        @Override public void setListener(Cut listener) { }
        @Override public Cut getListener() { return null; }

        long lastUs() {
            // Presentation time of the newest written sample. It fails if nothing has been
            // written.
            return samples.get(samples.size() - 1).info.presentationTimeUs;
        }
    }

    /** Registers count samples of SAMPLE_SIZE bytes, byte i of the track holding i / 2. */
    private static byte[] register(MediaFormat format, int count) {
        // Every registered track gets this sample size, so reads come one 512-byte sample at a
        // time.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE_SIZE);
        byte[] data = new byte[count * SAMPLE_SIZE];
        // Byte i holds i / 2, so samples differ from one another and a byte shows which offset it
        // came from.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i / 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, data);
        return data;
    }

    @Test
    public void decodesEveryFrameInOrderAndSeeksToTheFrameAtOrAfterTheTime() throws Exception {
        // 20 frames at 10 fps; sync frames at 0 s and 1 s.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // 512 × 8 × 10 = 40960 bit/s. A 4096-bit sample then lasts 0.1 s, which gives 10 fps and 2
        // s for 20 frames.
        video.setInteger(MediaFormat.KEY_BIT_RATE, SAMPLE_SIZE * 8 * 10);
        // Sync frames every whole second: sample 0 at 0 s and sample 10 at 1 s.
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // A 4-sample audio track is registered first. SampleType.VIDEO must still select the video
        // track.
        register(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 4);
        register(video, 20);
        // The 0 to 2,000,000 µs range spans all 20 frames.
        TrackFrameDecoder decoder = new TrackFrameDecoder(PATH, 0, 2000000, SampleType.VIDEO, false, 1.0);
        DecoderSource source = new DecoderSource(decoder);
        Sink sink = new Sink();
        source.start(sink, new AtomicBoolean(false));
        assertTrue(source.isReady());
        assertEquals("video/avc", sink.format.getString(MediaFormat.KEY_MIME));

        for (int i = 0; i < 20; i++) {
            // The window from i × 0.1 s to (i + 1) × 0.1 s holds exactly one frame, so each
            // request adds one sample timed i × 100000.
            assertTrue(decoder.requestFrame(FrameRequest.create(i * 100000L, (i + 1) * 100000L, false, true)));
            assertEquals(i + 1, sink.samples.size());
            assertEquals(i * 100000L, sink.lastUs());
        }
        assertEquals(20, sink.rendered);

        // Back to 0.55 s: from the sync frame at 0 s, the frames before the time are dropped.
        decoder.requestFrame(FrameRequest.create(550000, 650000, false, true));
        assertEquals(21, sink.samples.size());
        // The frame at 0.5 s lies before 0.55 s and is dropped, so the one new sample is the frame
        // at 0.6 s.
        assertEquals(600000, sink.lastUs());
        decoder.release();
    }

    @Test
    public void audioIsDecodedSampleBySampleAndASeekTrimsTheFirstSampleToTheTime() throws Exception {
        // 16-bit mono PCM at 8 kHz: 512 bytes are 32 ms.
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1);
        // 128000 bit/s: a 512-byte sample is 4096 bits, which is 32 ms, and sample i starts at i ×
        // 32000 µs.
        audio.setInteger(MediaFormat.KEY_BIT_RATE, 8000 * 16);
        audio.setInteger("bits-per-sample", 16);
        byte[] data = register(audio, 5);
        // The 160000 µs end equals 5 samples × 32 ms.
        TrackFrameDecoder decoder = new TrackFrameDecoder(PATH, 0, 160000, SampleType.AUDIO, false, 1.0);
        Sink sink = new Sink();
        new DecoderSource(decoder).start(sink, new AtomicBoolean(false));

        // Advances until the decoder reports no more samples.
        while (decoder.advanceSample()) {
        }
        // Five data samples, then one end-of-stream marker.
        assertEquals(6, sink.samples.size());
        for (int i = 0; i < 5; i++) {
            MediaSample.AudioSample sample = (MediaSample.AudioSample) sink.samples.get(i);
            assertEquals(i * 32000L, sample.info.presentationTimeUs);
            // Byte 1 of sample i matches track byte i × 512 + 1, so each sample carries its own
            // slice of the track.
            assertEquals(data[i * SAMPLE_SIZE + 1], sample.data[1]);
        }
        assertTrue(sink.samples.get(5).isEndOfStream());

        // 100 ms lies 4 ms (32 frames, 64 bytes) into the sample at 96 ms.
        decoder.seekToAudioSample(100000);
        MediaSample.AudioSample first = (MediaSample.AudioSample) sink.samples.get(6);
        assertEquals(100000, first.info.presentationTimeUs);
        // Sample 3 starts at 96 ms. Skipping 64 bytes moves the start to 100 ms, so 512 − 64 = 448
        // bytes are left.
        assertEquals(64, first.info.offset);
        assertEquals(SAMPLE_SIZE - 64, first.info.size);
        assertEquals(data[3 * SAMPLE_SIZE + 64], first.data[first.info.offset]);
        // The next advance gives sample 4 at 128 ms. It is still inside the 160 ms range, so it is
        // not end-of-stream.
        assertTrue(decoder.advanceSample());
        assertEquals(128000, sink.lastUs());
        assertFalse(sink.samples.get(7).isEndOfStream());
        decoder.release();
    }
}
