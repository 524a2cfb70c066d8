/*
 * Feeds raw 16-bit PCM into an audio encoder and moves the encoded output of a video and an audio
 * encoder into one muxer. Each drain pass pulls at most one output buffer per enabled track. The
 * first output-format change of a track adds that track to the muxer, and the muxer starts only
 * once every enabled track has a format. Until then, a track whose format is set is not dequeued
 * again, so its output waits inside the codec. writeAudio and drainAudio share the audio codec
 * under the object monitor, and writeAudio drains output itself while it waits for a free input
 * buffer.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Writes the output of the video and audio encoders into a muxer. */
class MuxerWriter {
    private static final String TAG = MuxerWriter.class.getSimpleName();
    private final Object lock = new Object();
    final com.torletro.media.MediaMuxerWrapper   muxer;
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

    private MediaFormat audioFormat = null;
    private MediaFormat videoFormat = null;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean videoEos = false;
    private boolean audioEos = false;

    private long lastVideoTimeUs = -1;
    private long lastAudioTimeUs = -1;

    BaseEncoder.VideoEncoder videoCodec;
    BaseEncoder.AudioEncoder audioCodec;

    volatile boolean started;
    private volatile boolean videoFormatSet;
    private volatile boolean audioFormatSet;

    private boolean needsRotation;
    private int sampleRate;
    private int channelCount;

    /**
     * A null format disables its track by marking it both format-set and at end of stream. That
     * way startIfReady waits only for enabled tracks, and draining skips the disabled ones.
     */
    MuxerWriter(String saveTo, MediaFormat videoFormat, boolean needsRotation, MediaFormat audioFormat, boolean forceClMuxer) {
        // muxer
        this.needsRotation = needsRotation;

        // video encoder
        if (videoFormat != null) {
            this.videoFormatSet = false;
            this.videoCodec = BaseEncoder.createVideoEncoder(videoFormat);
        } else {
            this.videoFormatSet = true;
            this.videoEos = true; // disabled track
        }

        // audio encoder
        if (audioFormat != null) {
            this.audioFormatSet = false;
            // Kept so that writeAudio can turn byte counts into timestamps.
            this.sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            this.channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            this.audioCodec = BaseEncoder.createAudioEncoder(audioFormat);
        } else {
            this.audioFormatSet = true;
            this.audioEos = true; // disabled track
        }

        // create muxer
        com.torletro.media.MediaMuxerWrapper tmpMuxer = null;
        try {
            // Throwing here lands in the catch below, so forceClMuxer always takes the
            // software-muxer path.
            if (forceClMuxer) throw new IllegalStateException("Use CLMediaMuxer forcibly");
            tmpMuxer = com.torletro.media.MediaMuxerWrapper.create(saveTo);

        } catch (IllegalStateException e) {
            // Reached when the platform-backed create throws IllegalStateException; any other
            // exception leaves the constructor.
            tmpMuxer = com.torletro.media.MediaMuxerWrapper.createSoftware(saveTo);
            Log.i(TAG, "Create backup software muxer successfully");
        }

        this.muxer = tmpMuxer;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    final void release() {
        // Both codecs are stopped before either one is released. The fields are then nulled, so a
        // second call, for example from finalize, does nothing.
        if (videoCodec != null)
            videoCodec.stop();
        if (audioCodec != null)
            audioCodec.stop();
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
    }

    public final boolean drain(long startTime, long endTime, boolean isLastVideo) {
        try {
            // Delegates to drainAudio, which drains video as well as audio in one synchronized
            // pass and returns true while either track still has work.
            return drainAudio(isLastVideo);
        } finally {
        }
    }

    // Returns true while a track has not yet reached its end of stream
    private synchronized boolean drainAudio(boolean isLastVideo) {
        boolean newData = false;

        // Video is drained first, and its result is only ORed into the return value.
        if (!videoEos) {
            boolean dataVideo = drainVideo(isLastVideo);
            newData |= dataVideo;
        }

        if (!audioEos) {
            boolean encoded = true;
            // Before the muxer starts, output is dequeued only until the format-change event
            // arrives. After that nothing is pulled until started is set, so no encoded sample is
            // dequeued without a muxer track to receive it.
            if (started || !audioFormatSet) {
                int outputBufferIndex = audioCodec.dequeueOutputBuffer(audioInfo, isLastVideo);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (this.audioFormatSet) {
                        throw new RuntimeException("format changed twice");
                    }
                    audioFormat = audioCodec.getOutputFormat();
                    audioTrack = muxer.addTrack(audioFormat);
                    audioFormatSet = true;
                    startIfReady();

                } else if (outputBufferIndex >= 0) {
                    // Codec-config buffers get size 0, so they are released without being written
                    // as samples.
                    if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        audioInfo.size = 0;
                    }

                    if (audioInfo.size > 0) {
                        // Only strictly increasing timestamps are written. For example, with
                        // lastAudioTimeUs at 23219, a buffer stamped 23219 or earlier is released
                        // without being muxed.
                        if (audioInfo.presentationTimeUs > lastAudioTimeUs) {
                            lastAudioTimeUs = audioInfo.presentationTimeUs;
                            ByteBuffer encodedData = audioCodec.getOutputBuffer(outputBufferIndex);
                            ((Buffer) encodedData).limit(audioInfo.offset + audioInfo.size).position(audioInfo.offset);
                            muxer.writeSampleData(audioTrack, encodedData, audioInfo);

                        }
                    }
                    audioCodec.releaseOutputBuffer(outputBufferIndex);
                    // Reaching end of stream stops audio draining, and encoded becomes false so
                    // audio no longer counts as pending work.
                    if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        if (isLastVideo) {
                            audioInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        }
                        audioEos = true;
                        encoded = false;
                    }
                }
            }
            // encoded stays true while audio is held back before start, so the caller keeps
            // looping.
            newData |= encoded;
        }
        return newData;
    }

    private boolean drainVideo(boolean isLastVideo) {
        // Starts true and turns false only when the end-of-stream buffer is seen, so video counts
        // as pending until then.
        boolean newData = true;
        if (started || !videoFormatSet) {
            int outputBufferIndex = videoCodec.dequeueOutputBuffer(videoInfo, isLastVideo);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (videoFormatSet) {
                    throw new RuntimeException("format changed twice");
                }

                videoFormat = videoCodec.getOutputFormat(); // add the new format - should be only once
                Object [] args = {videoFormat.getInteger(MediaFormat.KEY_WIDTH), videoFormat.getInteger(MediaFormat.KEY_HEIGHT)};
                videoTrack = muxer.addTrack(videoFormat);
                // The orientation hint must be set before the muxer starts, which holds because
                // startIfReady runs only after this point.
                if (needsRotation) {
                    muxer.mediaMuxer.setOrientationHint(90);
                }
                videoFormatSet = true;
                startIfReady();
            } else {
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    videoInfo.size = 0;
                }

                if (outputBufferIndex >= 0 && (videoInfo.size > 0 || videoEos)) {
                    ByteBuffer encodedData = videoCodec.getOutputBuffer(outputBufferIndex);
                    ((Buffer) encodedData).limit(videoInfo.offset + videoInfo.size).position(videoInfo.offset);
                    // lastVideoTimeUs is guarded by a separate lock, not by the object monitor
                    // that drainAudio holds.
                    synchronized (lock) {
                        lastVideoTimeUs = videoInfo.presentationTimeUs;
                    }
                    muxer.writeSampleData(videoTrack, encodedData, videoInfo);
                }
                videoCodec.releaseOutputBuffer(outputBufferIndex);
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    videoEos = true;
                    newData = false;
                }
            }
        }

        return newData;
    }

    final synchronized void writeAudio(byte[] data, int offset, MediaCodec.BufferInfo targetInfo) {
        int written = 0;
        ByteBuffer dstBuf;
        long lastParsedTime;
        int validSize;
        int currentWrite;

        // Assumes interleaved 16-bit PCM; for example, 2 channels give 4 bytes per frame.
        int bytesPerSample = this.channelCount * 2; // 16bit(2bytes) per channel
        // Splits one PCM chunk across as many encoder input buffers as it needs, and each piece is
        // queued with its own timestamp.
        do {
            dstBuf = audioCodec.dequeueInputBuffer();
            long startTime = System.nanoTime() / 1000;
            // While no input buffer is free, encoder output is drained to make room. The loop
            // gives up with an exception after 10 seconds, which is 10,000,000 µs.
            while (dstBuf == null) {
                drainAudio(false);
                dstBuf = audioCodec.dequeueInputBuffer();
                if (System.nanoTime() / 1000 - startTime >= 10 * 1000 * 1000) {
                    throw new RuntimeException("AudioEncoder failed! InputBuffer is unavailable");
                }
            }

            // Null data marks the end of input: an empty end-of-stream buffer is queued and the
            // method returns.
            if (data == null) {
                audioCodec.queueInputBuffer(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }

            validSize = targetInfo.size;
            currentWrite = Math.min(dstBuf.remaining(), validSize - written);
            assert currentWrite % bytesPerSample == 0;
            dstBuf.put(data, offset + written, currentWrite);
            // This is the timestamp of the piece's first frame. With 2 channels at 44100 Hz and
            // 8192 bytes already written, 8192 / 4 gives 2048 frames, and 2048 * 1000000 / 44100
            // gives 46439 µs, which is added to the chunk's start time.
            lastParsedTime = written / bytesPerSample * 1000000L / this.sampleRate; // frames written, in microseconds
            lastParsedTime += targetInfo.presentationTimeUs;
            // Every piece is queued with the flags of the whole chunk.
            audioCodec.queueInputBuffer(currentWrite, lastParsedTime, targetInfo.flags);
            written += currentWrite;
        } while (written < validSize);
    }

    private void startIfReady() {
        // Runs after each format change; when both tracks are enabled, the muxer starts on the
        // second change.
        if (!started && videoFormatSet && audioFormatSet) {
            try {
                muxer.mediaMuxer.start();
            } catch (IllegalStateException e) {
                // Rethrows with both formats in the message, so a failed muxer start shows which
                // formats were added.
                String info = "A/V format:" + audioFormat + ", " + videoFormat;
                throw new IllegalStateException(info, e);
            }
            started = true;
        }
    }
}
