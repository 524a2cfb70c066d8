/*
 * Tests three audio parts. AudioSegmentRenderer must resample 44.1 kHz mono to 48 kHz stereo
 * across two consecutive input samples without a seam. AudMixer applies per-input volume, fades
 * and clipping. AudioRenderThread plays queued AudioBuffers until the end of the stream. Helpers
 * convert between little-endian 16-bit PCM bytes and short arrays and build audio samples through
 * a reflective call to MediaSample's static create.
 */
package com.torletro.cesar.renderengine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import com.torletro.audio.AudMixer;
import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.media.SampleSourceFactory;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.MediaAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioMixTest {

    private static short[] shorts(byte[] bytes, int size) {
        // Reads size / 2 shorts from the first size bytes; an odd trailing byte is dropped.
        short[] s = new short[size / 2];
        ByteBuffer.wrap(bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    private static byte[] bytes(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        return b.array();
    }

    private static MediaSample.AudioSample sample(byte[] pcm, int from, int to, long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size to - from, presentation time timeUs, no flags; the buffer wraps just that
        // byte range.
        info.set(0, to - from, timeUs, 0);
        return ReflectionHelpers.callStaticMethod(MediaSample.class, "create",
                ReflectionHelpers.ClassParameter.from(SampleSourceFactory.SampleType.class, SampleSourceFactory.SampleType.AUDIO),
                ReflectionHelpers.ClassParameter.from(MediaCodec.BufferInfo.class, info),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(pcm, from, to - from)));
    }

    @Test
    public void resamples441MonoTo48Stereo() {
        // A cut's track renderer, set up as AudioRenderer sets it up for a 44.1 kHz mono source
        // and a 48 kHz stereo output.
        AudioSegmentRenderer track = new AudioSegmentRenderer(new Cut(MediaAudio.create(true), 0L, 1000000L, 0L, 1000000L));
        // The fields are set directly, and configureResampler comes after them.
        track.inSampleRate = 44100;
        track.inChannels = 1;
        track.outSampleRate = 48000;
        track.outChannels = 2;
        track.resampler = new AudioResampler();
        track.configureResampler();

        // One second of a ramp, in two samples that must join without a seam.
        short[] ramp = new short[44100];
        // Values run from -22050 to 22049, so each input frame's value is known from its index.
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (i - 22050);
        byte[] in = bytes(ramp);
        // 44100 bytes are 22050 frames, i.e. 0.5 s, matching the second sample's 500000 µs time.
        int half = in.length / 2;
        short[] out = new short[0];
        for (MediaSample.AudioSample s : new MediaSample.AudioSample[]{sample(in, 0, half, 0L), sample(in, half, in.length, 500000L)}) {
            // Each sample renders into a fresh buffer, and the parts are appended; a seam would
            // show as a jump at the join.
            track.outBuffer = new AudioBuffer();
            track.setSample(s);
            track.renderSample();
            short[] part = shorts(track.outBuffer.data.array(), track.outBuffer.remaining());
            short[] joined = new short[out.length + part.length];
            System.arraycopy(out, 0, joined, 0, out.length);
            System.arraycopy(part, 0, joined, out.length, part.length);
            out = joined;
        }

        int frames = out.length / 2;
        // One second at 48 kHz is 48000 frames, with two frames of slack.
        assertTrue("frames " + frames, Math.abs(frames - 48000) <= 2);
        for (int f = 0; f < frames; f++) {
            // The mono input is copied to both channels.
            assertEquals(out[2 * f], out[2 * f + 1]);
            // Output frame f stands at input frame f * 44100 / 48000.
            double expected = f * 44100.0 / 48000.0 - 22050;
            // For example, frame 24000 is input frame 22050, value 0; within 1 either way.
            assertEquals("frame " + f, expected, out[2 * f], 1.0);
        }
        track.release();
    }

    @Test
    public void mixesTwoInputsWithVolumeAndFade() {
        AudMixer mixer = new AudMixer();
        mixer.setFormat(1000, 1, 16);       // 1 frame a millisecond
        mixer.setInputCount(2);
        // 100 leaves input 0 unchanged; its fade-out starts at 100 ms, past these 30 frames.
        mixer.setVolume(0, 100);
        mixer.setFadeIn(0, 0, 0);
        mixer.setFadeOut(0, 100, 100);
        mixer.setVolume(1, 50);
        mixer.setFadeIn(1, 10, 20);          // 0 before 10 ms, rising to full at 20 ms
        mixer.setFadeOut(1, 100, 100);

        short[] a = new short[30];
        short[] b = new short[30];
        java.util.Arrays.fill(a, (short) 1000);
        java.util.Arrays.fill(b, (short) 30000);
        // 30 frames from time 0 per input.
        mixer.input(0, ByteBuffer.wrap(bytes(a)), 30, 0);
        mixer.input(1, ByteBuffer.wrap(bytes(b)), 30, 0);
        ByteBuffer out = ByteBuffer.allocate(60);
        // Returns 30 frames, which are 60 bytes.
        assertEquals(30, mixer.output(out));
        short[] mixed = shorts(out.array(), 60);
        // At 5 ms input 1 is still silent; at 15 ms it is halfway up its 10-20 ms fade, 15000 ×
        // 0.5 = 7500; at 25 ms it adds its full 50% of 30000.
        assertEquals(1000, mixed[5]);
        assertEquals(1000 + 15000 / 2, mixed[15]);
        assertEquals(1000 + 15000, mixed[25]);

        // Past the clip limit the sum is clipped; an input counts for one round only.
        mixer.setVolume(1, 200);
        // At 200, input 1 becomes 60000; plus 1000 it clips to 32767.
        mixer.input(0, ByteBuffer.wrap(bytes(a)), 30, 50);
        mixer.input(1, ByteBuffer.wrap(bytes(b)), 30, 50);
        mixer.output(out);
        assertEquals(Short.MAX_VALUE, shorts(out.array(), 60)[0]);
        // Only input 0 is fed this round, so input 1's earlier data adds nothing.
        mixer.input(0, ByteBuffer.wrap(bytes(a)), 30, 80);
        mixer.output(out);
        assertEquals(1000, shorts(out.array(), 60)[0]);
    }

    @Test
    public void playsBuffersUntilTheEndMarker() throws Exception {
        final AtomicInteger played = new AtomicInteger();
        // Adds up the bytes written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.addAndGet(audioData.length));
        final CountDownLatch ended = new CountDownLatch(1);
        final AudioBuffer pcm = new AudioBuffer(1920);
        // 1920 - 640 leaves 1280 bytes past the cursor.
        pcm.position = 640;
        final AudioBuffer end = new AudioBuffer();
        end.mode = 4;
        // The PCM buffer comes first, the end buffer second.
        final AudioBuffer[] queue = {pcm, end};
        AudioRenderThread thread = new AudioRenderThread(new AudioBufferSource() {
            int next;

            @Override
            public synchronized AudioBuffer nextBuffer() {
                return next < queue.length ? queue[next++] : null;
            }

            @Override
            public void onEndOfStream() {
                ended.countDown();
            }
        });
        // The thread is started before playback is started, and the test waits up to 5 s for
        // onEndOfStream.
        thread.start();
        thread.startPlayback();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        thread.shutdown();
        // Only what lies past the buffer's cursor is played.
        assertEquals(1280, played.get());
    }
}
