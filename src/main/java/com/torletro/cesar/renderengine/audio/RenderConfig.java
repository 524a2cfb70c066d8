/*
 * Immutable sample rate, channel count and bytes per sample, fixed at construction; RenderEngine
 * passes 48000, 2 and 2 for stereo 16-bit sound.
 */
package com.torletro.cesar.renderengine.audio;

/**
 * The PCM format that AudioRenderer produces.
 */
public final class RenderConfig {
    public final int sampleRate;
    public final int channelCount;
    public final int bytesPerSample;

    public RenderConfig(int sampleRate, int channelCount, int bytesPerSample) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bytesPerSample = bytesPerSample;
    }
}
