/*
 * Wraps a MediaMetadataRetriever over one file. prepare() opens the file and reads its duration.
 * getFrameAt() decodes a frame near a time, fits it inside width x height while keeping its aspect
 * ratio, then turns it into the asked bitmap config. release() closes the retriever. Frames can
 * only be read between prepare() and release().
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Grabs still frames of a video file at given times, scaled to fit the asked size when scaling is
 * on.
 */
public final class FrameGrabber {

    /**
     * Each mode passes its own retriever option to getFrameAtTime. CLOSEST may return a frame that
     * lies between key frames; the other three return a key (sync) frame.
     */
    public enum SeekMode {
        CLOSEST(MediaMetadataRetriever.OPTION_CLOSEST),
        CLOSEST_SYNC(MediaMetadataRetriever.OPTION_CLOSEST_SYNC),
        PREVIOUS_SYNC(MediaMetadataRetriever.OPTION_PREVIOUS_SYNC),
        NEXT_SYNC(MediaMetadataRetriever.OPTION_NEXT_SYNC);

        final int option;

        SeekMode(int option) {
            this.option = option;
        }
    }

    private final String path;
    private final boolean scaleEnabled;
    private final int width;
    private final int height;
    private final Bitmap.Config config;
    private MediaMetadataRetriever retriever;
    private long durationUs;

    private FrameGrabber(Builder builder) {
        this.path = builder.path;
        this.scaleEnabled = builder.scaleEnabled;
        this.width = builder.width;
        this.height = builder.height;
        this.config = builder.config;
    }

    /** Opens the file; throws when it cannot be read. */
    public void prepare() {
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever gives the duration as text in milliseconds, so "12345" becomes 12,345,000
        // µs.
        durationUs = duration == null ? 0L : Long.parseLong(duration) * 1000L;
    }

    /** Duration in µs, 0 when the file does not tell it. */
    public long getDuration() {
        return durationUs;
    }

    /** The frame at timeUs, or null when there is none. */
    public Bitmap getFrameAt(long timeUs, SeekMode mode) {
        if (retriever == null) {
            throw new IllegalStateException("FrameGrabber is not prepared");
        }
        Bitmap frame = retriever.getFrameAtTime(timeUs, mode.option);
        if (frame == null) {
            return null;
        }
        Bitmap result = frame;
        // Scaling is skipped unless both sizes are positive. The smaller of the two ratios fits
        // the frame inside the box, and it also enlarges a frame smaller than the box. A 1920 x
        // 1080 frame into 320 x 320 uses 320 / 1920 and becomes 320 x 180. Each side is at least 1
        // pixel.
        if (scaleEnabled && width > 0 && height > 0) {
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            int w = Math.max(1, Math.round(frame.getWidth() * scale));
            int h = Math.max(1, Math.round(frame.getHeight() * scale));
            if (w != frame.getWidth() || h != frame.getHeight()) {
                result = Bitmap.createScaledBitmap(frame, w, h, true);
            }
        }
        // A null config keeps the frame's own config. When a copy is made, it is immutable.
        if (config != null && result.getConfig() != config) {
            result = result.copy(config, false);
        }
        return result;
    }

    /** Throws IllegalStateException when the retriever fails to close. */
    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                // The retriever is cleared even when closing fails, so a later release() does
                // nothing and getFrameAt() throws.
                retriever = null;
            }
        }
    }

    public static final class Builder {
        private final String path;
        public boolean scaleEnabled;
        public int width;
        public int height;
        /**
         * Frames come as ARGB_8888 unless this is changed. A width or height of 0 turns scaling
         * off even when scaleEnabled is set.
         */
        public Bitmap.Config config = Bitmap.Config.ARGB_8888;

        public Builder(String path) {
            this.path = path;
        }

        public FrameGrabber build() {
            return new FrameGrabber(this);
        }
    }
}
