package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded tracks into an MP4 file through the platform muxer. The software muxer for files
 * past 4 GiB does not exist here: {@link #createSoftware} gives the platform one as well.
 */
public final class MediaMuxerWrapper {
    public final MediaMuxer mediaMuxer;

    private MediaMuxerWrapper(MediaMuxer mediaMuxer) {
        this.mediaMuxer = mediaMuxer;
    }

    /** Throws IllegalStateException when the file cannot be opened for writing. */
    public static MediaMuxerWrapper create(String path) {
        try {
            return new MediaMuxerWrapper(new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot create muxer for " + path, e);
        }
    }

    public static MediaMuxerWrapper createSoftware(String path) {
        return create(path);
    }

    public int addTrack(MediaFormat format) {
        return mediaMuxer.addTrack(format);
    }

    public void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        mediaMuxer.writeSampleData(track, data, info);
    }

    public void stop() {
        mediaMuxer.stop();
    }

    public void release() {
        mediaMuxer.release();
    }
}
