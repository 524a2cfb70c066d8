/*
 * Wraps a MediaCodecCompat decoder behind synchronized buffer calls. The video subclass chooses
 * between a named platform codec and the "CL.FFmpeg.video" software decoder, and the audio
 * subclass opens a codec by name. Callers dequeue an input buffer, fill it and queue it; the index
 * of the last dequeued input buffer is shared state between those two calls. Output is read by
 * dequeueing an index, fetching its buffer and releasing it. Static counters track live codecs,
 * and the video counters decide whether later video decoders are forced to software.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.util.CodecPolicy;
import com.torletro.media.MediaCodecCompat;
import com.torletro.media.UnsupportedCodecException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MediaCodec wrapper
 *
 */
abstract class BaseCodecWrapper {

    /**
     * Both names are kept for logging; the video constructor also checks mediaPath for ".mov".
     */
    final String codecName;
    final String mediaPath;

    /**
     * The constructor is private, so only the nested subclasses can extend this class.
     */
    private BaseCodecWrapper(String mediaPath, String codecName) {
        this.mediaPath = mediaPath;
        this.codecName = codecName;
    }

    /**
     * Index from the most recent dequeueInputBuffer, which queueInputBuffer submits to. Each queue
     * must follow its own dequeue with no other dequeue in between; it holds a negative code when
     * no buffer was free.
     */
    private int bufferIndex;

    /**
     * Dequeues an input buffer of the codec, or returns null if none is available.
     */
    final synchronized ByteBuffer dequeueInputBuffer() {
        try {
            // Waits up to 1000 microseconds. A negative result (no free buffer) falls through to
            // null, and any error is logged and also yields null.
            bufferIndex = getCodec().dequeueInputBuffer(1000L);
            if (bufferIndex >= 0) return getCodec().inputBuffers[bufferIndex];
        } catch (Throwable e) {
            Log.w(getClass().getSimpleName(), "dequeueInputBuffer: error...", e);
        }
        return null;
    }

    /**
     * Feeds the codec with a single source unit of data.
     */
    final synchronized void queueInputBuffer(int size, long presentationTimeUs, int flags) {
        // Reuses the index saved by the preceding dequeueInputBuffer, so call this only after that
        // call returned a buffer.
        getCodec().queueInputBuffer(bufferIndex, 0, size, presentationTimeUs, flags);
    }

    /**
     * Dequeues an output buffer of the codec.
     *
     * @param bufferInfo receives the metadata of the dequeued buffer
     * @return Return >= 0 index of the available output mediaCodec buffer, negative values are the MediaCodec INFO_* codes.
     */
    final synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo) {
        int bufferIndex;
        try {
            // Waits up to 2000 microseconds and returns the result unchanged, so INFO_* codes
            // reach the caller and an IllegalStateException propagates.
            bufferIndex = getCodec().dequeueOutputBuffer(bufferInfo, 2000L);
        } catch (IllegalStateException e) {
            throw e;
        }
        return bufferIndex;
    }

    final synchronized ByteBuffer getOutputBuffer(int bufferIndex) {
        final ByteBuffer ret;
        // Negative values are INFO_* codes rather than buffer indices, so they map to null.
        if (bufferIndex < 0) {
            ret = null;
        } else {
            ret = getCodec().outputBuffers[bufferIndex];
        }
        return ret;
    }

    final synchronized void discardOutputBuffer(int bufferIndex) {
        releaseOutputBuffer(bufferIndex, false);
    }

    final synchronized void releaseOutputBuffer(int bufferIndex, boolean render) {
        // Negative indices are ignored, so callers can pass dequeueOutputBuffer's result straight
        // through.
        if (0 <= bufferIndex) {
            getCodec().releaseOutputBuffer(bufferIndex, render);
        }
    }

    final synchronized MediaFormat getOutputFormat() {
        return getCodec().getOutputFormat();
    }

    final synchronized boolean flush() {
        boolean ret = false;
        try {
            // flush every frame buffers on both side of the encoder or decoder, and the MediaCodec transitions from the Running state to the Flushed state,
            // with an immediate transition to the Running sub-state .
            // Any outstanding previously dequeued buffer indices or unreleased previously queued buffers are automatically reclaimed and their use will cause
            // the MediaCodec to raise an IllegalStateException from now on
            getCodec().flush();
            ret = true;
        } catch (IllegalStateException e) {
            // A codec in the wrong state reports false instead of throwing.
            Log.w(getClass().getSimpleName(), "flush: error...", e);
        }
        return ret;
    }

    /**
     * Each subclass returns the codec it built in its constructor, and every buffer method above
     * goes through it.
     */
    protected abstract MediaCodecCompat getCodec();

    synchronized void release() {
        releaseCodec(getCodec());
    }

    /**
     * Stop and release are wrapped separately, so an IllegalStateException from stop does not
     * prevent release.
     */
    static void releaseCodec(final MediaCodecCompat codec) {
        try {
            // Stops the MediaCodec instance, and the MediaCodec instance
            // returns to the Uninitialized state again
            codec.stop();
        } catch (IllegalStateException e) { /* don't care */ }
        try {
            // Finally, releases any resources associated with the MediaCodec instance
            codec.release();
        } catch (IllegalStateException e) { /* don't care */ }
    }

    /**
     * Video decoder. The constructor decides whether to force software, then writes to the
     * caller's policy flag and the static counters which kind of codec it actually got.
     */
    final static class VideoCodecWrapper extends BaseCodecWrapper {

        /**
         * Number of live video wrappers on the FFmpeg decoder; the constructor increments it and
         * release decrements it.
         */
        private static final AtomicInteger softwareCodecCount = new AtomicInteger(0);
        /**
         * Number of live video wrappers on a non-FFmpeg codec.
         */
        private static final AtomicInteger hardwareCodecCount = new AtomicInteger(0);
        /**
         * Highest number of hardware video codecs ever live at once; it only grows.
         */
        private static final AtomicInteger maxHardwareCodecCount = new AtomicInteger(0);
        /**
         * Set when hardware was allowed, the named codec failed and FFmpeg was used after at least
         * one hardware codec had existed. Nothing clears it, so later decoders go straight to
         * software whenever the live hardware count has reached the peak.
         */
        private static boolean fallbacked = false;

        /**
         * True unless the created codec is the FFmpeg software decoder.
         */
        final boolean hardware;
        private final MediaCodecCompat codec;
        VideoCodecWrapper(MediaFormat format, String mediaPath, String codecName, Surface surface, AtomicBoolean hardwareCodecPolicy, boolean production) throws IOException {
            super(mediaPath, codecName);
            // A path containing ".mov" past its first character, whose format carries an "ffmpeg"
            // key, skips the policy and forces software.
            if (mediaPath.toLowerCase().indexOf(".mov") > 0 && format.containsKey("ffmpeg")) {
                codec = createCodec(format, codecName, surface, true/*forceSoftware*/, production); // .mov carrying the "ffmpeg" key always uses the software codec
            } else {
                final boolean forceSoftwareByPolicy;
                // In production the previous decision in hardwareCodecPolicy is reused as is;
                // otherwise CodecPolicy decides from the format and that previous value.
                if (production) {
                    forceSoftwareByPolicy = hardwareCodecPolicy.get(); // based on previous policy decision
                } else {
                    forceSoftwareByPolicy = CodecPolicy.shouldUseSoftware(format, hardwareCodecPolicy.get());
                }
                // check with the current performance
                final boolean forceSoftware = forceSoftwareByPolicy
                        ? true
                        : (fallbacked
                                && hardwareCodecCount.get() >= maxHardwareCodecCount.get())
                                ? true
                                : forceSoftwareByPolicy;
                codec = createCodec(format, codecName, surface, forceSoftware, production);
            }
            hardware = !(codec != null && "CL.FFmpeg.video".equalsIgnoreCase(codec.getName()));
            // The flag is overwritten with the actual result, so with production true the next
            // decoder repeats this choice.
            hardwareCodecPolicy.set(!hardware); // keep decision
            if (hardware) {
                int count = hardwareCodecCount.incrementAndGet();
                // The compare and the set happen under one lock, so concurrent constructors cannot
                // overwrite a larger peak with a smaller count.
                synchronized (maxHardwareCodecCount) {
                    if (count > maxHardwareCodecCount.get()) maxHardwareCodecCount.set(count);
                }
            } else {
                softwareCodecCount.incrementAndGet();
            }
            Log.i(getClass().getSimpleName(), " > "+ mediaPath +" ["+ codecName +"]: SW["+ (hardware ? "false" : "true") +"]");
        }

        /**
         * Thrown by createFFmpegCodec when FFmpeg cannot handle the format, sending createCodec to
         * the named platform codec instead.
         */
        private static class FallbackException extends RuntimeException {
            private FallbackException(Throwable t) {
                super(t);
            }
        }

        /**
         * Tries up to three strategies: the named codec unless software is forced, then FFmpeg,
         * then the named codec again if FFmpeg rejected the format. That third step runs even when
         * forceSoftware is true. hint collects each step's codec names and errors for the final
         * IOException.
         */
        private static MediaCodecCompat createCodec(MediaFormat format, String codecName, Surface surface, boolean forceSoftware, boolean production) throws IOException {
            MediaCodecCompat ret = null;
            StringBuilder hint = new StringBuilder();
            boolean skip = false;
            try {
                // Primary strategy, use MediaCodec if possible
                if (!forceSoftware) {
                    ret = createNamedCodec(hint, format, codecName, surface);
                    if (ret != null) {
                        String realCodecName = ret.getName();
                        hint.append(" c1:").append(realCodecName);
                        // These names are software H.264 decoders, so they are released and FFmpeg
                        // is tried; skip keeps this from counting as a hardware fallback.
                        if (realCodecName.equalsIgnoreCase("OMX.google.h264.decoder") || realCodecName.equalsIgnoreCase("OMX.ffmpeg.h264.decoder")) {
                            // skip the software H.264 decoders, FFmpeg is tried instead
                            releaseCodec(ret);
                            ret = null;
                            skip = true;
                        }
                    }
                }
                if (ret == null) {
                    try {
                        // Second strategy, use FFmpeg
                        ret = createFFmpegCodec(hint, format);
                        if (ret != null) {
                            hint.append(" c2:").append(ret.getName());
                            if (!forceSoftware) {
                                // A fallback is recorded only when the named codec failed for a
                                // reason other than skip and at least one hardware codec had been
                                // created before.
                                if (!skip && maxHardwareCodecCount.get() > 0) {
                                    fallbacked = true;
                                }
                            }
                        }
                    } catch (FallbackException e) {
                        // Third strategy, use MediaCodec
                        ret = createNamedCodec(hint, format, codecName, surface);
                        if (ret != null) {
                            String realCodecName = ret.getName();
                            hint.append(" c3:").append(realCodecName);
                        }
                    }
                }
                // fall through if throwable is not caught
            } catch (Throwable e) {
                // Errors that escape the strategies go into the hint; an IllegalArgumentException
                // also records surface validity and the format.
                hint.append(", eT:").append(e.getLocalizedMessage());
                if (e instanceof IllegalArgumentException) {
                    if (surface != null) hint.append(", surface:").append(surface.isValid());
                    hint.append(", format:").append(format);
                }
                // A partly set up codec is released so that only a fully started codec is
                // returned.
                if (ret != null) {
                    ret.release();
                    ret = null;
                }
            }
            // Every failure ends here. The message carries the hint and the counters, e.g. "2/3,
            // 1" means two live hardware codecs, a peak of three and one live software codec.
            if (ret == null) {
                throw new IOException("Cannot create and configure MediaCodec for video, format:"+ format +", hint:"+ hint +", sw:"+ forceSoftware +", production:"+ production +", "+ hardwareCodecCount.get() +"/"+ maxHardwareCodecCount.get() +", "+ softwareCodecCount.get());
            }
            return ret;
        }

        /**
         * Creates, configures and starts the codec named codecName, rendering to surface. On any
         * exception it appends ", eS:", releases the codec and returns null.
         */
        private static MediaCodecCompat createNamedCodec(StringBuilder hint, MediaFormat format, String codecName, Surface surface) {
            MediaCodecCompat ret = null;
            try {
                ret = MediaCodecCompat.createDecoder(codecName, false);
                ret.configure(format, surface, 0);
                ret.start();
            } catch (Exception e) {
                hint.append(", eS:").append(e.getLocalizedMessage());
                if (ret != null) {
                    releaseCodec(ret);
                    ret = null;
                }
            }
            return ret;
        }

        /**
         * Opens the FFmpeg decoder with no output surface. Unsupported-codec and
         * unsupported-operation errors become FallbackException; any other exception returns null,
         * which makes createCodec throw.
         */
        private static MediaCodecCompat createFFmpegCodec(StringBuilder hint, MediaFormat format) throws FallbackException {
            MediaCodecCompat ret = null;
            MediaCodecCompat temp = null;
            try {
                temp = MediaCodecCompat.createSoftwareDecoder("CL.FFmpeg.video");
                temp.configure(format, null, 0);
                temp.start();
                ret = temp;
            } catch (Exception e) {
                hint.append(", eF:").append(e.getLocalizedMessage());
                if (temp != null) {
                    releaseCodec(temp);
                }
                if ( e instanceof UnsupportedCodecException ||
                     e instanceof UnsupportedOperationException ) {
                    throw new FallbackException(e);
                }
            }
            return ret;
        }

        @Override
        protected final synchronized MediaCodecCompat getCodec() {
            return codec;
        }

        @Override
        final synchronized void release() {
            super.release();
            if (hardware) {
                hardwareCodecCount.decrementAndGet();
            } else {
                softwareCodecCount.decrementAndGet();
            }
        }
    }

    /**
     * Audio decoder opened by name with no surface. There is no software fallback, so any failure
     * becomes an IOException.
     */
    final static class AudioCodecWrapper extends BaseCodecWrapper {

        /**
         * Number of live audio wrappers, reported in the failure message.
         */
        private static final AtomicInteger codecLifecycle = new AtomicInteger(0);
        private final MediaCodecCompat codec;

        AudioCodecWrapper(MediaFormat format, String mediaPath, String codecName, boolean production) throws IOException {
            super(mediaPath, codecName);
            codec = createCodec(format, codecName, production);
            codecLifecycle.incrementAndGet();
        }

        private static MediaCodecCompat createCodec(MediaFormat format, String codecName, boolean production) throws IOException {
            MediaCodecCompat ret = null;
            String hint = "";
            try {
                ret = MediaCodecCompat.createDecoderByName(codecName);
                // hint is set as soon as the codec exists, so a configure or start failure still
                // names it.
                hint = ret.getName();
                ret.configure(format, null, 0);
                ret.start();
                // fall through if throwable is not caught
            } catch (Throwable e) {
                hint = hint +", e:"+ e.getLocalizedMessage();
                if (e instanceof IllegalArgumentException) {
                    hint = hint + ", format:"+ format;
                }
                if (ret != null) {
                    releaseCodec(ret);
                    ret = null;
                }
            }
            if (ret == null) {
                throw new IOException("Cannot create and configure MediaCodec for audio, hint:"+ hint +", production:"+ production +", "+ codecLifecycle.get());
            }
            return ret;
        }

        @Override
        protected final synchronized MediaCodecCompat getCodec() {
            return codec;
        }

        @Override
        final synchronized void release() {
            super.release();
            codecLifecycle.decrementAndGet();
        }
    }
}
