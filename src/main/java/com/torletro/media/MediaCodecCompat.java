package com.torletro.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A codec of the device behind the buffer-array API. The FFmpeg software codecs do not exist here:
 * asking for one throws {@link UnsupportedCodecException} and callers fall back on the platform.
 * The codec keeps the name it was created under, since a host may not report one.
 */
public final class MediaCodecCompat {
    /** Input through buffers (the mode of encoders below API 18). */
    public int bufferMode;
    /** Set once the input comes from {@link PlatformCodec#createInputSurface()}. */
    public boolean useInputSurface;
    public final Object backend;
    /** Where the input comes from when no native input surface exists; null otherwise. */
    public Object inputSource;

    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;

    private final MediaCodec codec;
    private final String name;

    private MediaCodecCompat(MediaCodec codec, String name) {
        this.codec = codec;
        this.name = name;
        this.backend = new PlatformCodec();
    }

    /**
     * Creates the decoder of the given name, or the device's decoder for a MIME type when given
     * one ("video/avc"). Only platform decoders exist here, so software is not looked at.
     */
    public static MediaCodecCompat createDecoder(String nameOrMime, boolean software) throws IOException {
        if (nameOrMime.indexOf('/') > 0) {
            MediaCodec codec = MediaCodec.createDecoderByType(nameOrMime);
            return new MediaCodecCompat(codec, nameOf(codec, findDecoderName(nameOrMime, nameOrMime)));
        }
        return new MediaCodecCompat(MediaCodec.createByCodecName(nameOrMime), nameOrMime);
    }

    public static MediaCodecCompat createDecoderByName(String nameOrMime) throws IOException {
        return createDecoder(nameOrMime, false);
    }

    /** Software (FFmpeg) codecs are not on this device. */
    public static MediaCodecCompat createSoftwareDecoder(String name) throws UnsupportedCodecException {
        throw new UnsupportedCodecException("No software codec " + name);
    }

    public static MediaCodecCompat createEncoderByName(String name) throws IOException {
        return new MediaCodecCompat(MediaCodec.createByCodecName(name), name);
    }

    /** The wait, in ms, given to a surface input for its last frames before end of stream. */
    public static long timeoutOf(long timeoutUs) {
        return Math.max(0L, timeoutUs / 1000L);
    }

    private static String nameOf(MediaCodec codec, String fallback) {
        String name = null;
        try {
            name = codec.getName();
        } catch (RuntimeException e) {
            // the host does not tell the name
        }
        return name != null ? name : fallback;
    }

    private static String findDecoderName(String mime, String fallback) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) return info.getName();
            }
        }
        return fallback;
    }

    public String getName() {
        return name;
    }

    public void configure(MediaFormat format, Surface surface, int flags) {
        codec.configure(format, surface, null, flags);
    }

    public void start() {
        codec.start();
        // A codec fed by its native input surface has no input buffers to hand out.
        if (!useInputSurface || inputSource != null) {
            inputBuffers = codec.getInputBuffers();
        }
        outputBuffers = codec.getOutputBuffers();
    }

    public void stop() {
        codec.stop();
    }

    public void release() {
        if (inputSource instanceof SurfaceInputSource) {
            ((SurfaceInputSource) inputSource).release();
        }
        codec.release();
    }

    public void flush() {
        codec.flush();
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (inputSource instanceof SurfaceInputSource) {
            ((SurfaceInputSource) inputSource).feed();
        }
        int index = codec.dequeueOutputBuffer(info, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        }
        return index;
    }

    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    /** The platform codec's surface input. */
    public final class PlatformCodec {
        private PlatformCodec() {
        }

        /**
         * The codec's input surface. Where the device gives none, a {@link SurfaceInputSource}
         * stands for it.
         */
        public Surface createInputSurface() {
            Surface surface = null;
            try {
                surface = codec.createInputSurface();
            } catch (RuntimeException e) {
                // no native input surface
            }
            if (surface == null) {
                SurfaceInputSource source = new SurfaceInputSource(MediaCodecCompat.this);
                inputSource = source;
                surface = source.surface;
            }
            useInputSurface = true;
            return surface;
        }

        public void signalEndOfInputStream() {
            if (inputSource instanceof SurfaceInputSource) {
                ((SurfaceInputSource) inputSource).signalEndOfStream();
            } else {
                codec.signalEndOfInputStream();
            }
        }
    }

    /**
     * Stands for an encoder's input surface where the device gives none: each frame rendered into
     * {@link #surface} (reported through {@link #onFrameRendered}) becomes one input buffer with
     * its presentation time, and end of stream follows the last frame once signalled.
     */
    public static final class SurfaceInputSource {
        private static final Map<Surface, SurfaceInputSource> sources = new WeakHashMap<>();

        public final Surface surface;
        private final SurfaceTexture texture;
        private final MediaCodecCompat owner;
        private final ArrayDeque<Long> frames = new ArrayDeque<>();
        private boolean endOfStream;
        private boolean endQueued;
        private long lastTimeUs;
        private long timeoutMs;

        SurfaceInputSource(MediaCodecCompat owner) {
            this.owner = owner;
            this.texture = new SurfaceTexture(false);
            this.surface = new Surface(texture);
            synchronized (sources) {
                sources.put(surface, this);
            }
        }

        /**
         * Tells the source of the surface that a frame for presentationTimeUs has been rendered
         * into it (after the swap). Does nothing for surfaces of the device's own codecs.
         */
        public static void onFrameRendered(Surface surface, long presentationTimeUs) {
            SurfaceInputSource source;
            synchronized (sources) {
                source = sources.get(surface);
            }
            if (source != null) {
                source.frameRendered(presentationTimeUs);
            }
        }

        public synchronized void setTimeout(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        synchronized void frameRendered(long presentationTimeUs) {
            if (!endOfStream) {
                frames.add(presentationTimeUs);
            }
        }

        synchronized void signalEndOfStream() {
            endOfStream = true;
        }

        /** Queues the rendered frames, then end of stream, as far as input buffers are free. */
        synchronized void feed() {
            while (!frames.isEmpty()) {
                int index = owner.dequeueInputBuffer(0);
                if (index < 0) return;
                long pts = frames.poll();
                lastTimeUs = pts;
                ByteBuffer buffer = owner.inputBuffers[index];
                buffer.clear();
                buffer.putLong(pts);
                owner.queueInputBuffer(index, 0, buffer.position(), pts, 0);
            }
            if (endOfStream && !endQueued) {
                int index = owner.dequeueInputBuffer(timeoutMs * 1000L);
                if (index >= 0) {
                    owner.queueInputBuffer(index, 0, 0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endQueued = true;
                }
            }
        }

        synchronized void release() {
            synchronized (sources) {
                sources.remove(surface);
            }
            surface.release();
            texture.release();
        }
    }
}
