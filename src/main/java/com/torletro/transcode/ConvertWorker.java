/*
 * Turns one video file into an H.264 MP4 on its own thread. run() calls work(), which by default
 * runs convert(), then records the status and elapsed time, deletes the output unless the job
 * succeeded, and tells the listener. convert() feeds extractor samples to a decoder and rescales
 * each decoded YUV 4:2:0 frame in encodeFrame() into the layout startEncoder() chose. It writes
 * the encoder output to a muxer, which starts only once the encoder reports its format. Audio
 * comes from a second extractor and is copied after all video is written.
 */
package com.torletro.transcode;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.torletro.media.CLMediaFormat;
import com.torletro.media.MediaCodecCompat;
import com.torletro.media.MediaMuxerWrapper;
import com.torletro.util.MathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Converts a video file into an MP4: decodes its first video track, scales each frame to the output
 * size and encodes it as H.264, and copies its first audio track unchanged. Runs as a thread; the
 * listener hears of the progress (0..100) and of the end (finished, status, elapsedMs).
 * Outputs larger than 1920 x 1088 need the premium licence.
 */
public class ConvertWorker extends Thread {
    private static final String TAG = ConvertWorker.class.getSimpleName();
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps checking for interruption and moves
     * between decoder and encoder even when one of them has nothing ready.
     */
    private static final long TIMEOUT_US = 10000L;

    public enum Status {
        STATUS_NONE,
        STATUS_SUCCESS,
        STATUS_ERROR,
        STATUS_ERROR_INSUFFICIENT_LICENSE,
        STATUS_ERROR_STORAGE_FULL,
        STATUS_CANCELLED
    }

    /**
     * onProgress runs on the worker thread with rising percentages. onStateChanged runs once at
     * the end of run(), after status, elapsedMs and finished are set.
     */
    public interface Listener {
        void onStateChanged(ConvertWorker worker);

        void onProgress(int progress);
    }

    /** The input, as a path or as a resource descriptor. */
    public String inputPath;
    /**
     * When set, this is read instead of inputPath; inputPath is still used in log and error
     * messages.
     */
    public AssetFileDescriptor input;
    /**
     * Deleted before writing and again after any outcome other than success.
     */
    public String outputPath;
    /** Frames a second of the output; 0 keeps the input's. */
    public int frameRate;
    /** A worker that is not enabled ends at once, cancelled. */
    public boolean enabled = true;
    /**
     * These fields are volatile so that the thread that started the worker sees the listener it
     * set, and sees finished and status as run() writes them.
     */
    public volatile Listener listener;
    public volatile boolean finished;
    public volatile Status status = Status.STATUS_NONE;
    /**
     * Written before the volatile finished, so a thread that reads finished as true also sees this
     * value.
     */
    public long elapsedMs;

    private int outputWidth;
    private int outputHeight;
    /**
     * Without premium, outputs above 1920 x 1088 pixels (2,088,960) end with
     * STATUS_ERROR_INSUFFICIENT_LICENSE.
     */
    boolean premium;
    private boolean verbose;
    /**
     * Holds the last reported percentage. It starts at -1 so that the first 0% is reported too.
     */
    private int progress = -1;
    /** Whether the encoder takes NV12 (else I420). */
    boolean encoderSemiPlanar;

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** 0 keeps the input's size. */
    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    @Override
    public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
            // A worker that is not enabled never opens its input.
            status = enabled ? work() : Status.STATUS_CANCELLED;
        } catch (InterruptedException e) {
            status = Status.STATUS_CANCELLED;
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", so contains() cannot throw. A
            // message naming ENOSPC or No space left maps to STATUS_ERROR_STORAGE_FULL.
            String message = String.valueOf(e.getMessage());
            status = message.contains("ENOSPC") || message.contains("No space left")
                    ? Status.STATUS_ERROR_STORAGE_FULL : Status.STATUS_ERROR;
            Log.w(TAG, getClass().getSimpleName() + " failed: " + inputPath, e);
        } catch (RuntimeException e) {
            // A runtime failure counts as a cancel when the thread has been interrupted, and as an
            // error otherwise.
            status = isInterrupted() ? Status.STATUS_CANCELLED : Status.STATUS_ERROR;
            Log.w(TAG, getClass().getSimpleName() + " failed: " + inputPath, e);
        }
        elapsedMs = SystemClock.elapsedRealtime() - start;
        finished = true;
        // The failed or partial output is deleted before the listener hears of the end.
        if (status != Status.STATUS_SUCCESS && outputPath != null) {
            new File(outputPath).delete();
        }
        notifyStateChanged();
    }

    /** The job run() does and ends with its status: the conversion here. */
    Status work() throws IOException, InterruptedException {
        return convert();
    }

    /** Tells the listener of the end. */
    void notifyStateChanged() {
        // The listener is read once into a local, so one cleared by another thread between the
        // check and the call is not called as null.
        Listener l = listener;
        if (l != null) {
            l.onStateChanged(this);
        }
    }

    MediaExtractor openInput() throws IOException {
        // Each call makes a new extractor over the same input, so video and audio are read with
        // separate positions.
        MediaExtractor extractor = new MediaExtractor();
        if (input != null) {
            extractor.setDataSource(input.getFileDescriptor(), input.getStartOffset(), input.getLength());
        } else {
            extractor.setDataSource(inputPath);
        }
        return extractor;
    }

    /**
     * Returns the index of the first track that CLMediaFormat's video or audio test accepts, or -1
     * when there is none.
     */
    static int findTrack(MediaExtractor extractor, boolean video) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (video ? CLMediaFormat.isVideo(format) : CLMediaFormat.isAudio(format)) return i;
        }
        return -1;
    }

    private Status convert() throws IOException, InterruptedException {
        MediaExtractor videoIn = openInput();
        MediaExtractor audioIn = null;
        MediaCodecCompat decoder = null;
        MediaCodecCompat encoder = null;
        MediaMuxerWrapper muxer = null;
        boolean muxerStarted = false;
        try {
            int videoIndex = findTrack(videoIn, true);
            if (videoIndex < 0) throw new IOException("No video track: " + inputPath);
            MediaFormat inFormat = videoIn.getTrackFormat(videoIndex);
            int width = outputWidth > 0 ? outputWidth : inFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = outputHeight > 0 ? outputHeight : inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Sizes are rounded down to even numbers, since 4:2:0 chroma halves each dimension:
            // 1281 x 721 becomes 1280 x 720.
            width &= ~1;
            height &= ~1;
            // The pixel count is compared as a long. 3840 x 2160 is 8,294,400, above 2,088,960, so
            // without premium the job ends before any codec is made.
            if (!premium && (long) width * height > 1920L * 1088L) {
                return Status.STATUS_ERROR_INSUFFICIENT_LICENSE;
            }
            // Without a duration, progress stays at 0 until the final 100. Without a frame rate
            // from the worker or the track, the encoder is set to 30.
            long durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0L;
            int fps = frameRate > 0 ? frameRate
                    : inFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;

            encoder = startEncoder(width, height, fps);
            decoder = MediaCodecCompat.createDecoder(inFormat.getString(MediaFormat.KEY_MIME), false);
            // No surface is given, so decoded frames arrive as raw YUV bytes in output buffers,
            // which encodeFrame reads.
            decoder.configure(inFormat, null, 0);
            decoder.start();

            // Any earlier file at the output path is removed before the muxer creates it.
            new File(outputPath).delete();
            muxer = MediaMuxerWrapper.create(outputPath);
            int audioTrack = -1;
            audioIn = openInput();
            int audioIndex = findTrack(audioIn, false);
            if (audioIndex >= 0) {
                audioIn.selectTrack(audioIndex);
                // The audio track has to be added before the muxer starts, which happens later,
                // when the encoder reports its format.
                audioTrack = muxer.addTrack(audioIn.getTrackFormat(audioIndex));
            }
            videoIn.selectTrack(videoIndex);

            // Starts as the track format and is replaced by the decoder's output format, which
            // gives encodeFrame the colour format, stride and slice height.
            MediaFormat frameFormat = inFormat;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
            boolean inputDone = false, decodeDone = false, encodeDone = false;
            int videoTrack = -1;
            long nextFrameUs = -1;
            while (!encodeDone) {
                // Each pass feeds at most one sample, takes at most one decoded frame and drains
                // at most one encoded buffer. An interrupt becomes InterruptedException, which
                // run() maps to cancelled.
                if (isInterrupted()) throw new InterruptedException();
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.inputBuffers[index];
                        buffer.clear();
                        int size = videoIn.readSampleData(buffer, 0);
                        // A negative size means the track has no more samples, so an empty buffer
                        // flagged end of stream makes the decoder flush.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, videoIn.getSampleTime(), 0);
                            videoIn.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        frameFormat = decoder.getOutputFormat();
                    } else if (index >= 0) {
                        // Empty buffers are skipped. With frameRate set, a frame is kept only when
                        // it reaches the next step. At 15 fps the step is 66,666 µs, so of frames
                        // at 0, 33,333 and 66,666 µs the first and third are kept.
                        if (info.size > 0 && (frameRate <= 0 || info.presentationTimeUs >= nextFrameUs)) {
                            encodeFrame(encoder, decoder.outputBuffers[index], info, frameFormat, width, height);
                            // A lower frame rate keeps the first frame of each of its steps.
                            if (frameRate > 0) nextFrameUs = (nextFrameUs < 0 ? info.presentationTimeUs : nextFrameUs) + 1000000L / frameRate;
                            reportProgress(durationUs, info.presentationTimeUs);
                        }
                        // Released with render false, since there is no surface.
                        decoder.releaseOutputBuffer(index, false);
                        // The decoder's end of stream is passed to the encoder as an empty buffer
                        // with the last timestamp, so the encoder flushes and ends its own output.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            int in = waitInput(encoder);
                            encoder.queueInputBuffer(in, 0, 0, info.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decodeDone = true;
                        }
                    }
                }
                // The encoder is drained on every pass so that its output buffers are freed and it
                // can keep taking input.
                int index = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer starts here with the encoder's format and any audio track added
                    // earlier.
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.mediaMuxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    // Codec config buffers are not written as samples.
                    if ((encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) encoded.size = 0;
                    // Output that comes before the muxer starts is dropped.
                    if (encoded.size > 0 && muxerStarted) {
                        ByteBuffer data = encoder.outputBuffers[index];
                        data.limit(encoded.offset + encoded.size).position(encoded.offset);
                        muxer.writeSampleData(videoTrack, data, encoded);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    encodeDone = (encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Audio is copied only after all video, and only when the muxer has started.
            if (audioTrack >= 0 && muxerStarted) {
                copyAudio(audioIn, audioIndex, muxer, audioTrack);
            }
            // Reports 100 as the last progress, whatever the duration.
            reportProgress(1, 1);
            return Status.STATUS_SUCCESS;
        } finally {
            videoIn.release();
            if (audioIn != null) audioIn.release();
            if (decoder != null) release(decoder);
            if (encoder != null) release(encoder);
            if (muxer != null) {
                try {
                    if (muxerStarted) muxer.stop();
                } finally {
                    muxer.release();
                }
            }
        }
    }

    /** The first encoder of the device for the MIME type. */
    static MediaCodecInfo findEncoder(String mime) {
        // Codecs listed first are preferred, and the MIME type is compared without regard to case.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) return info;
            }
        }
        return null;
    }

    /** NV12 unless the encoder lists I420 first. */
    static boolean isSemiPlanar(MediaCodecInfo.CodecCapabilities caps) {
        // Formats listed before the first of these two are skipped. An encoder that lists neither
        // gets NV12.
        for (int format : caps.colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) return true;
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) return false;
        }
        return true;
    }

    int waitInput(MediaCodecCompat encoder) throws InterruptedException, IOException {
        // Tries up to 1000 times with 10 ms waits, about 10 s, checking for a cancel before each
        // try. An encoder that never frees an input fails the job with IOException.
        for (int tries = 0; tries < 1000; tries++) {
            if (isInterrupted()) throw new InterruptedException();
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) return index;
        }
        throw new IOException("Encoder input timed out");
    }

    /**
     * Scales one decoded YUV 4:2:0 frame (planar or semi-planar, with the decoder's stride and
     * slice height) to width x height by the nearest pixel, into an encoder input buffer.
     */
    void encodeFrame(MediaCodecCompat encoder, ByteBuffer frame, MediaCodec.BufferInfo info,
                             MediaFormat format, int width, int height) throws InterruptedException, IOException {
        // Without a colour format, I420 is assumed. The vendor semi-planar format is read like
        // NV12, and any other layout fails the job.
        int color = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        boolean srcSemi;
        if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || color == MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar) {
            srcSemi = true;
        } else if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            srcSemi = false;
        } else {
            throw new IOException("Unsupported decoder color format: " + color);
        }
        int sw = format.getInteger(MediaFormat.KEY_WIDTH);
        int sh = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Stride and slice height default to the width and height. Chroma starts after stride *
        // slice luma bytes.
        int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : sw;
        int slice = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : sh;
        // A 1920 x 1080 frame with stride 1920 and slice height 1088 needs at least 1920 * 1088 *
        // 3 / 2 = 3,133,440 bytes.
        if (info.size < stride * slice * 3 / 2) {
            throw new IOException("Short frame: " + info.size + " bytes for " + sw + "x" + sh);
        }
        int index = waitInput(encoder);
        ByteBuffer dst = encoder.inputBuffers[index];
        int frameBytes = width * height * 3 / 2;
        // The encoder buffer must hold width * height * 3 / 2 bytes, which is 1,382,400 at 1280 x
        // 720.
        if (dst.capacity() < frameBytes) {
            throw new IOException("Encoder buffer too small: " + dst.capacity());
        }
        int base = info.offset;
        int chroma = base + stride * slice;
        // The puts below use absolute indexes and never move the position; clear() only resets the
        // limit to the capacity.
        dst.clear();
        for (int y = 0; y < height; y++) {
            // Uses the nearest pixel: output row y reads source row y * sh / height, and column x
            // reads x * sw / width. Scaling 1920 down to 1280 maps x = 1 to 1 and x = 2 to 3.
            // Output luma rows are packed at width bytes each.
            int row = base + (y * sh / height) * stride;
            for (int x = 0; x < width; x++) {
                dst.put(y * width + x, frame.get(row + x * sw / width));
            }
        }
        int cw = width / 2, ch = height / 2;
        for (int y = 0; y < ch; y++) {
            // Chroma is half size both ways and is sampled the same way from the source's
            // half-size planes.
            int sy = y * (sh / 2) / ch;
            for (int x = 0; x < cw; x++) {
                int sx = x * (sw / 2) / cw;
                byte u, v;
                // In an NV12 source, U and V interleave in rows of stride bytes. In an I420
                // source, U rows are stride / 2 bytes, and the V plane follows after (stride / 2)
                // * (slice / 2) bytes.
                if (srcSemi) {
                    u = frame.get(chroma + sy * stride + 2 * sx);
                    v = frame.get(chroma + sy * stride + 2 * sx + 1);
                } else {
                    u = frame.get(chroma + sy * (stride / 2) + sx);
                    v = frame.get(chroma + (stride / 2) * (slice / 2) + sy * (stride / 2) + sx);
                }
                int out = width * height;
                // Output chroma starts after width * height luma bytes. NV12 interleaves U and V
                // in rows of width bytes; I420 puts a cw * ch U plane before the V plane.
                if (encoderSemiPlanar) {
                    dst.put(out + y * width + 2 * x, u);
                    dst.put(out + y * width + 2 * x + 1, v);
                } else {
                    dst.put(out + y * cw + x, u);
                    dst.put(out + cw * ch + y * cw + x, v);
                }
            }
        }
        encoder.queueInputBuffer(index, 0, frameBytes, info.presentationTimeUs, 0);
    }

    private void copyAudio(MediaExtractor audioIn, int audioIndex, MediaMuxerWrapper muxer, int track) throws InterruptedException {
        MediaFormat format = audioIn.getTrackFormat(audioIndex);
        // The buffer is sized for the track's largest sample, or 256 KiB when the track does not
        // give that size.
        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int read;
        while ((read = audioIn.readSampleData(buffer, 0)) >= 0) {
            if (isInterrupted()) throw new InterruptedException();
            // Sync samples from the extractor become key-frame samples for the muxer. Each sample
            // is read at offset 0, and the buffer is cleared after it is written.
            int flags = (audioIn.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, read, audioIn.getSampleTime(), flags);
            muxer.writeSampleData(track, buffer, info);
            buffer.clear();
            if (!audioIn.advance()) break;
        }
    }

    private void reportProgress(long durationUs, long timeUs) {
        // For example, 2,500,000 µs into a 10,000,000 µs track gives 25. Only a higher percentage
        // than the last is passed on, so progress never moves back.
        int percent = durationUs <= 0 ? 0 : (int) MathUtils.clamp(timeUs * 100 / durationUs, 0L, 100L);
        if (percent > progress) {
            progress = percent;
            if (verbose) Log.v(TAG, getName() + ": " + percent + "%");
            Listener l = listener;
            if (l != null) l.onProgress(percent);
        }
    }

    /**
     * An H.264 encoder of width x height at fps, started, in the colour format it takes
     * (encoderSemiPlanar).
     */
    MediaCodecCompat startEncoder(int width, int height, int fps) throws IOException {
        MediaFormat outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The bit rate is width * height * fps / 5, with a floor of 500,000; 1280 x 720 at 30 fps
        // gives 5,529,600.
        outFormat.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(500000, width * height * fps / 5));
        outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Asks for a key frame every second.
        outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodecInfo encoderInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (encoderInfo == null) throw new IOException("No encoder for " + outFormat);
        MediaCodecCompat encoder = MediaCodecCompat.createEncoderByName(encoderInfo.getName());
        try {
            // encoderSemiPlanar is set here and read by encodeFrame, so this must run before any
            // frame is encoded. The colour format requested matches it.
            encoderSemiPlanar = isSemiPlanar(encoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC));
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderSemiPlanar
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            encoder.configure(outFormat, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            return encoder;
        } catch (RuntimeException e) {
            release(encoder);
            throw e;
        }
    }

    static void release(MediaCodecCompat codec) {
        // stop() throws IllegalStateException on a codec that never started; release() runs either
        // way.
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            // not started
        }
        codec.release();
    }
}
