package com.torletro.audio;

import com.torletro.util.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mixes several 16-bit PCM inputs of one format into one output. Each input has a volume in
 * percent, a fade-in (gain rising from 0 to 1 between its begin and end, in ms of the timeline)
 * and a fade-out (falling from 1 to 0). An input given for a round counts in the next output only.
 */
public class AudMixer {
    private int sampleRate = 48000;
    private int channels = 2;
    private Input[] inputs = new Input[0];

    private static final class Input {
        int volume = 100;
        int fadeInBegin = Integer.MIN_VALUE;
        int fadeInEnd = Integer.MIN_VALUE;
        int fadeOutBegin = Integer.MAX_VALUE;
        int fadeOutEnd = Integer.MAX_VALUE;
        ByteBuffer pcm;
        int frames;
        int timeMs;

        /** Gain at time t (ms): volume times the fades. */
        double gain(double t) {
            double gain = volume / 100.0;
            if (t < fadeInBegin) {
                gain = 0;
            } else if (t < fadeInEnd) {
                gain *= (t - fadeInBegin) / (fadeInEnd - fadeInBegin);
            }
            if (t >= fadeOutEnd) {
                gain = 0;
            } else if (t > fadeOutBegin) {
                gain *= (fadeOutEnd - t) / (fadeOutEnd - fadeOutBegin);
            }
            return gain;
        }
    }

    /** Only 16 bits a sample are mixed. */
    public void setFormat(int sampleRate, int channels, int bitsPerSample) {
        if (bitsPerSample != 16) {
            throw new IllegalArgumentException("Unsupported bits per sample: " + bitsPerSample);
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /** Sets the number of inputs; each starts at full volume without fades. */
    public void setInputCount(int count) {
        inputs = new Input[count];
        for (int i = 0; i < count; i++) {
            inputs[i] = new Input();
        }
    }

    public void setVolume(int input, int percent) {
        inputs[input].volume = percent;
    }

    public void setFadeIn(int input, int beginMs, int endMs) {
        inputs[input].fadeInBegin = beginMs;
        inputs[input].fadeInEnd = endMs;
    }

    public void setFadeOut(int input, int beginMs, int endMs) {
        inputs[input].fadeOutBegin = beginMs;
        inputs[input].fadeOutEnd = endMs;
    }

    /** frames of pcm (from index 0) for this round, the first of them at timeMs. */
    public void input(int input, ByteBuffer pcm, int frames, int timeMs) {
        Input in = inputs[input];
        in.pcm = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.frames = Math.min(frames, pcm.capacity() / (2 * channels));
        in.timeMs = timeMs;
    }

    /**
     * Writes the sum of this round's inputs into out from index 0, clipped to 16 bits, and clears
     * them. Returns the frames written: the most that an input gave, within what out holds.
     */
    public int output(ByteBuffer out) {
        int frames = 0;
        for (Input in : inputs) {
            if (in.pcm != null) frames = Math.max(frames, in.frames);
        }
        frames = Math.min(frames, out.capacity() / (2 * channels));
        ByteBuffer dst = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                double sum = 0;
                for (Input in : inputs) {
                    if (in.pcm != null && f < in.frames) {
                        double t = in.timeMs + f * 1000.0 / sampleRate;
                        sum += in.pcm.getShort((f * channels + c) * 2) * in.gain(t);
                    }
                }
                long value = Math.round(sum);
                dst.putShort((f * channels + c) * 2, (short) MathUtils.clamp(value, Short.MIN_VALUE, Short.MAX_VALUE));
            }
        }
        for (Input in : inputs) {
            in.pcm = null;
        }
        return frames;
    }
}
