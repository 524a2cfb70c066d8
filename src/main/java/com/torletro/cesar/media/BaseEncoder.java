/*
 * Selects and drives a MediaCodecCompat encoder for a MIME type. The video subclass takes input
 * through an input surface, or before API 18 through byte buffers with a color converter; the
 * audio subclass only counts itself. Construction tries each encoder from MediaCodecUtil until one
 * configures, then start, the buffer calls and release go through synchronized methods. End of
 * stream is sent from dequeueOutputBuffer once the caller reports it, and is retried on each call
 * until queued.
 */
package com.torletro.cesar.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.exception.EncoderException;
import com.torletro.media.MediaCodecCompat;
import com.torletro.media.util.ColorFormatUtil;
import com.torletro.media.video.ColorConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

abstract class BaseEncoder {
    static final String tag = BaseEncoder.class.getSimpleName();

    /**
     * Live encoder counts, incremented by the subclass constructors, decremented by release and
     * reported in the no-encoder error.
     */
    static final AtomicInteger audioCount = new AtomicInteger(0);
    static final AtomicInteger videoCount = new AtomicInteger(0);

    private final String mimeType;
    final MediaCodecCompat codec;

    /**
     * Set by start and cleared by stop; release stops the codec only when this is set.
     */
    volatile boolean started = false;
    /**
     * True once the end-of-stream marker was accepted; start resets it.
     */
    private boolean eosQueued;

    static VideoEncoder createVideoEncoder(MediaFormat format) {
        return new VideoEncoder(format);
    }

    static AudioEncoder createAudioEncoder(MediaFormat format) {
        return new AudioEncoder(format);
    }

    /**
     * selectCodec calls the overridable adjustFormat before subclass fields exist; the video
     * override reads only a static flag.
     */
    private BaseEncoder(MediaFormat format) {
        mimeType = format.getString(MediaFormat.KEY_MIME);
        codec = selectCodec(format);
    }

    /**
     * Walks the encoders in list order: adjustFormat may rewrite format, then the codec is created
     * and configured for encoding. The first that configures is returned unstarted, and each
     * failure adds its name and error to codecs.
     */
    private MediaCodecCompat selectCodec(MediaFormat format) {
        final List<MediaCodecInfo> encoders = MediaCodecUtil.findEncoders(mimeType);
        MediaCodecCompat wrapper = null;
        final Set<String> codecs = new HashSet<>();
        for (MediaCodecInfo info : encoders) {
            String codecName = info.getName();
            try {
                adjustFormat(info, format);
                wrapper = MediaCodecCompat.createEncoderByName(info.getName());
                wrapper.configure(format, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                break; // Found an encoder, nothing to throw.
            } catch (Throwable e) {
                codecName = codecName +", e:"+ e.getLocalizedMessage();
                Log.w(getClass().getSimpleName(), "Failed to create encoder: " + info.getName() + ", format: " + format);
            }
            // Reached only after a failure; when creation worked but configure threw, the
            // half-made codec is released before the next candidate.
            if (wrapper != null) {
                wrapper.release();
                wrapper = null;
            }
            codecs.add(codecName);
        }
        if (wrapper == null) {
            // Thrown when the list is empty or every candidate failed.
            throw new EncoderException("No supported encoder: mime-type:"+ mimeType +", format:"+ format +", encoders:"+ codecs +", A/V:"+ audioCount.get() +"/"+ videoCount.get());
        }
        return wrapper;
    }

    /**
     * Leaves the format unchanged by default; VideoEncoder picks a color format when surfaces are
     * unavailable.
     */
    protected void adjustFormat(MediaCodecInfo info, MediaFormat format) {  }

    final static class VideoEncoder extends BaseEncoder {

        /**
         * Input surfaces need API 18 (JELLY_BEAN_MR2).
         */
        private static final boolean surfaceSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

        final com.torletro.media.video.ColorConverter colorConverter;
        final ByteBuffer conversionBuffer;
        final int colorFormat;

        Surface inputSurface = null;

        VideoEncoder(MediaFormat format) {
            super(format);
            videoCount.incrementAndGet();
            // Byte-buffer path: a converter from a fixed source layout to the color format chosen
            // during selection, plus a direct native-order buffer sized for one w by h frame in
            // that source layout.
            if (!surfaceSupported) {
                codec.bufferMode = 3;
                int w = format.getInteger(MediaFormat.KEY_WIDTH);
                int h = format.getInteger(MediaFormat.KEY_HEIGHT);
                int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                int srcFormat = 2130741384;
                int bufLen = ColorFormatUtil.getBufferSize(srcFormat, w, h);
                this.colorFormat = colorFormat;
                colorConverter = ColorConverter.create(srcFormat, colorFormat);
                conversionBuffer = ByteBuffer.allocateDirect(bufLen).order(ByteOrder.nativeOrder());
            } else {
                // A zero colorFormat and a null converter and buffer mark the surface path.
                this.colorFormat = 0;
                colorConverter = null;
                conversionBuffer = null;
            }
        }

        @Override
        protected final void adjustFormat(MediaCodecInfo info, MediaFormat format) {
            if (!surfaceSupported) {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME));
                // Takes the first planar or semi-planar YUV 4:2:0 format the encoder lists; if
                // none is listed, the key keeps whatever value the caller set.
                for(int colorFormat : caps.colorFormats) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                     || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        // Using first color format supported
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                        break;
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        final synchronized Surface getInputSurface() {
            if (surfaceSupported && inputSurface == null) {
                Surface surface = ((MediaCodecCompat.PlatformCodec) codec.backend).createInputSurface();
                codec.useInputSurface = true;
                inputSurface = surface;
            }
            return inputSurface;
        }

        @Override
        final synchronized void release() {
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null; // encoder input surface
            }
            if (colorConverter != null) {
                colorConverter.release();
            }
            super.release();
            videoCount.decrementAndGet();
        }

        @Override
        protected final boolean queueEndOfStream() {
            // Surface input has no input buffers, so end of stream is signalled on the platform
            // backend after setting a timeout on the surface source. Returning true stops further
            // retries.
            if (inputSurface != null) {
                // input comes from a surface
                if (codec.inputSource instanceof MediaCodecCompat.SurfaceInputSource) {
                    ((MediaCodecCompat.SurfaceInputSource) codec.inputSource).setTimeout(MediaCodecCompat.timeoutOf(2000000L));
                }
                if (surfaceSupported) ((MediaCodecCompat.PlatformCodec) codec.backend).signalEndOfInputStream();
                return true;
            } else {
                return super.queueEndOfStream();
            }
        }
    }

    final static class AudioEncoder extends BaseEncoder {

        AudioEncoder(MediaFormat format) {
            super(format);
            audioCount.incrementAndGet();
        }

        @Override
        final synchronized void release() {
            super.release();
            audioCount.decrementAndGet();
        }
    }

    /**
     * eosQueued is reset on every call, even when already started, while the codec itself is
     * started only once.
     */
    final synchronized void start() {
        eosQueued = false;
        if (!started) {
            codec.start();
            started = true;
        }
    }

    final synchronized void stop() {
        codec.stop();
        started = false;
    }

    synchronized void release() {
        if (started) stop();
        codec.release();
    }

    /**
     * Queues an empty buffer flagged END_OF_STREAM. It returns false when no input buffer is free
     * in time, so the next dequeueOutputBuffer call tries again.
     */
    protected boolean queueEndOfStream() {
        ByteBuffer buffer = dequeueInputBuffer();
        if (buffer != null) {
            queueInputBuffer(0,0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        return false;
    }

    /**
     * Index from the last dequeueInputBuffer, reused by queueInputBuffer, so the two calls must be
     * paired in that order.
     */
    private int mInputBufferIndex;
    final synchronized ByteBuffer dequeueInputBuffer() {
        mInputBufferIndex = codec.dequeueInputBuffer(1000L);
        if (mInputBufferIndex >= 0) {
            return codec.inputBuffers[mInputBufferIndex];
        }
        return null;
    }

    final synchronized void queueInputBuffer(int length, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(mInputBufferIndex, 0/*offset*/, length, presentationTimeUs, flags);
    }

    final synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo mBufferInfo, boolean eosReceived) {
        // Example: eosReceived is true but no input buffer is free, so eosQueued stays false and
        // the next call retries. Once queued, it is not sent again until start.
        if (!eosQueued && eosReceived) {
            eosQueued = queueEndOfStream();
        }
        // Waits up to 1000 microseconds. All results, including INFO_* codes, are returned to the
        // caller.
        int bufferIndex = codec.dequeueOutputBuffer(mBufferInfo, 1000L);
        switch (bufferIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // not expected for an encoder
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // query the new output format
                codec.getOutputFormat();
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // no output available yet
                break;
            default:
                if (bufferIndex < 0) {
                    Log.w(tag, "unexpected result from encoder.dequeueOutputBuffer: " + bufferIndex);
                }
                break;
        }
        return bufferIndex;
    }

    final synchronized MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    final synchronized ByteBuffer getOutputBuffer(int outputIndex) {
        // Negative INFO_* codes map to null rather than indexing the buffer array.
        return outputIndex < 0
                ? null
                : codec.outputBuffers[outputIndex];
    }

    final synchronized void releaseOutputBuffer(int outputIndex) {
        // Negative codes are ignored, so the result of dequeueOutputBuffer can be passed straight
        // in.
        if (0 <= outputIndex) {
            codec.releaseOutputBuffer(outputIndex, false);
        }
    }
}
