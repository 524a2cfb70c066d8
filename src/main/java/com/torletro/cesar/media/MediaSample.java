/*
 * Wraps one media sample as codec buffer info plus a track index, in a video variant and an audio
 * variant that differ in how they hold the payload. The video variant keeps the given ByteBuffer,
 * and the audio variant copies the bytes into its own array. Factory methods pick the variant from
 * the sample type. End-of-stream samples share one info whose flags hold only the end-of-stream
 * bit. EMPTY has no info at all, so it reports neither a buffer nor end of stream.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** An abstraction for video and audio samples. */
public abstract class MediaSample {
    public final MediaCodec.BufferInfo info;
    public int trackIndex;

    /**
     * Private, so only the nested classes below can extend it.
     */
    private MediaSample(MediaCodec.BufferInfo info, int trackIndex) {
        this.info = info;
        this.trackIndex = trackIndex;
    }

    public abstract boolean hasData();

    public final boolean hasBuffer() {
        return this.info != null;
    }

    public final boolean isEndOfStream() {
        // This is false for EMPTY because its info is null, and true for every sample that
        // createEmpty returns.
        return hasBuffer() && (this.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    public static final class VideoSample extends MediaSample {
        public final ByteBuffer buffer;

        private VideoSample(MediaCodec.BufferInfo info, int trackIndex, ByteBuffer buffer) {
            super(info, trackIndex);
            this.buffer = buffer;
        }

        @Override
        public final boolean hasData() {
            return this.buffer != null;
        }
    }

    public static final class AudioSample extends MediaSample {
        public final byte[] data;
        public String label = null;

        private AudioSample(MediaCodec.BufferInfo info, int trackIndex, byte[] data) {
            super(info, trackIndex);
            this.data = data;
        }

        /**
         * Byte count of the copied audio payload, or 0 for end-of-stream samples that carry no
         * data.
         */
        final int size() {
            if (this.data == null)
                return 0;
            return this.data.length;
        }

        @Override
        public final boolean hasData() {
            return this.data != null;
        }
    }

    /** A sample without buffer info and data. */
    private static final class EmptySample extends MediaSample {
        EmptySample() {
            // A null info makes hasBuffer and isEndOfStream false; -10 is the same track index
            // that the end-of-stream samples use.
            super(null, -10);
        }

        @Override
        public final boolean hasData() {
            return false;
        }
    }
    static final MediaSample EMPTY = new EmptySample();
    /**
     * Every sample returned by createEmpty shares this one instance, so changing its fields
     * changes all of them.
     */
    private static final MediaCodec.BufferInfo emptyInfo = new MediaCodec.BufferInfo();
    static {
        // Offset, size and timestamp are -1, and the flags hold only end of stream, so
        // isEndOfStream is true while hasData stays false.
        emptyInfo.set(-1, -1, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
    /** Creates an end-of-stream sample of the given {@linkplain SampleSourceFactory.SampleType} without data */
    static MediaSample createEmpty(SampleSourceFactory.SampleType type) {
        switch (type) {
        case VIDEO:
            return new MediaSample.VideoSample(emptyInfo, -10, null);
        case AUDIO:
            return new MediaSample.AudioSample(emptyInfo, -10, null);
        default:
            throw new IllegalArgumentException("Unsupported sample type: " + type);
        }
    }
    /** Creates a sample with data */
    static MediaSample create(SampleSourceFactory.SampleType type, MediaCodec.BufferInfo info, int trackIndex, ByteBuffer data) {
        switch (type) {
        case VIDEO:
            return new MediaSample.VideoSample(info, trackIndex, data);
        case AUDIO:
            // Copies exactly info.size bytes from the buffer's current position and advances that
            // position; ByteBuffer.get throws BufferUnderflowException if fewer bytes remain.
            byte[] byteArray = new byte[info.size];
            data.get(byteArray, 0, info.size);
            return new MediaSample.AudioSample(info, trackIndex, byteArray);
        default:
            String msg = "Unsupported sample type: " + type;
            throw new IllegalArgumentException(msg);
        }
    }
}
