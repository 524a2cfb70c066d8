package com.torletro.cesar.renderengine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.audio.AudMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioMixTest {

    private static short[] shorts(byte[] bytes, int size) {
        short[] s = new short[size / 2];
        ByteBuffer.wrap(bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    private static byte[] bytes(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        return b.array();
    }

    @Test
    public void resamples441MonoTo48Stereo() {
        AudioResampler resampler = new AudioResampler();
        long h = resampler.mInstance;
        resampler.nativeSetInFreq(h, 44100);
        resampler.nativeSetInCh(h, 1);
        resampler.nativeSetInByPS(h, 2);
        resampler.nativeSetOutFreq(h, 48000);
        resampler.nativeSetOutCh(h, 2);
        resampler.nativeSetOutByPS(h, 2);
        resampler.nativeInit(h);

        // One second of a ramp, in two chunks that must join without a seam.
        short[] ramp = new short[44100];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (i - 22050);
        byte[] in = bytes(ramp);
        int half = in.length / 2;
        byte[] first = new byte[half];
        byte[] second = new byte[in.length - half];
        System.arraycopy(in, 0, first, 0, half);
        System.arraycopy(in, half, second, 0, second.length);

        byte[] out1 = new byte[resampler.estimateOutputSize(first.length)];
        int size1 = resampler.resample(first, first.length, out1);
        byte[] out2 = new byte[resampler.estimateOutputSize(second.length)];
        int size2 = resampler.resample(second, second.length, out2);
        short[] a = shorts(out1, size1);
        short[] b = shorts(out2, size2);
        short[] out = new short[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);

        int frames = out.length / 2;
        assertTrue("frames " + frames, Math.abs(frames - 48000) <= 2);
        for (int f = 0; f < frames; f++) {
            assertEquals(out[2 * f], out[2 * f + 1]);
            // Output frame f stands at input frame f * 44100 / 48000.
            double expected = f * 44100.0 / 48000.0 - 22050;
            assertEquals("frame " + f, expected, out[2 * f], 1.0);
        }
        resampler.nativeRelease(h);
    }

    @Test
    public void mixesTwoInputsWithVolumeAndFade() {
        AudMixer mixer = new AudMixer();
        mixer.setFormat(1000, 1, 16);       // 1 frame a millisecond
        mixer.setInputCount(2);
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
        mixer.input(0, ByteBuffer.wrap(bytes(a)), 30, 0);
        mixer.input(1, ByteBuffer.wrap(bytes(b)), 30, 0);
        ByteBuffer out = ByteBuffer.allocate(60);
        assertEquals(30, mixer.output(out));
        short[] mixed = shorts(out.array(), 60);
        assertEquals(1000, mixed[5]);
        assertEquals(1000 + 15000 / 2, mixed[15]);
        assertEquals(1000 + 15000, mixed[25]);

        // Past the clip limit the sum is clipped; an input counts for one round only.
        mixer.setVolume(1, 200);
        mixer.input(0, ByteBuffer.wrap(bytes(a)), 30, 50);
        mixer.input(1, ByteBuffer.wrap(bytes(b)), 30, 50);
        mixer.output(out);
        assertEquals(Short.MAX_VALUE, shorts(out.array(), 60)[0]);
        mixer.input(0, ByteBuffer.wrap(bytes(a)), 30, 80);
        mixer.output(out);
        assertEquals(1000, shorts(out.array(), 60)[0]);
    }

    @Test
    public void playsBuffersUntilTheEndMarker() throws Exception {
        final AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.addAndGet(audioData.length));
        final CountDownLatch ended = new CountDownLatch(1);
        final AudioBuffer pcm = new AudioBuffer(1920);
        pcm.position = 640;
        final AudioBuffer end = new AudioBuffer();
        end.mode = 4;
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
        thread.start();
        thread.startPlayback();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        thread.shutdown();
        // Only what lies past the buffer's cursor is played.
        assertEquals(1280, played.get());
    }
}
