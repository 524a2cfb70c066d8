package com.torletro.cesar.media;

import android.media.MediaFormat;
import android.util.Log;

/**
 * Holds the target output settings. Video is fixed to AVC and audio to AAC at 128000 bps, and the
 * caller supplies size, frame rate, bitrate and audio parameters, with the audio parameters
 * clamped during construction.
 */
public final class ProductionFormat {
    public final String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
    public final int trackCount = 1;
    public final String audioMime = MediaFormat.MIMETYPE_AUDIO_AAC;
    public final int minSampleRate = 8000;
    public final int maxSampleRate = 48000;
    public final int audioBitrate = 128000;

    public int width;
    public int height;
    public int frameRate;
    public int sampleRate;
    public int channelCount;
    public String profile;
    public int videoBitrate;

    public final boolean hasAudio;

    public ProductionFormat(int width, int height,
                            int frameRate, int videoBitrateKbps,
                            int sampleRate, int channels,
                            String profile, boolean hasAudio) {
        // The sample rate is clamped to 8000 to 48000 Hz with a warning, so 96000 becomes 48000
        // and 4000 becomes 8000.
        if (sampleRate < 8000) {
            Log.w("ProductioNFormat", "Audio Sample rate is 8 to 48kHz");
            sampleRate = 8000;
        }
        if (sampleRate > 48000) {
            Log.w("ProductioNFormat", "Audio Sample rate is 8 to 48kHz");
            sampleRate = 48000;
        }
        // Only the upper bound is enforced: 6 becomes 2, while 0 or negative counts are kept as
        // given.
        if (channels > 2) {
            Log.w("ProductioNFormat", "Audio Channel count is 1 to 2 only");
            channels = 2;
        }

        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.sampleRate = sampleRate;
        this.channelCount = channels;
        this.profile = profile;
        this.videoBitrate = videoBitrateKbps;
        this.hasAudio = hasAudio;
    }

    @Override
    public final String toString() {
        return width + "x" + height + " " + frameRate + "FPS " + videoBitrate + "bps " +
            sampleRate + "Hz " + channelCount + "ch";
    }
}
