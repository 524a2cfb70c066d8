package com.torletro.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Demuxes a media file. The FFmpeg extractor does not exist here: the platform extractor serves
 * both, and its video formats also carry the keys that the FFmpeg one gives ("rotation",
 * "display-width", "display-height"). Each read moves on to the next sample.
 */
public final class MediaExtractorWrapper {
    private final MediaExtractor extractor;
    private final boolean ffmpegKeys;
    private boolean endOfStream;

    private MediaExtractorWrapper(MediaExtractor extractor, boolean ffmpegKeys) {
        this.extractor = extractor;
        this.ffmpegKeys = ffmpegKeys;
    }

    public static MediaExtractorWrapper create(MediaSource source, boolean useFFmpeg) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(source.path);
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }
        return new MediaExtractorWrapper(extractor, useFFmpeg);
    }

    public int getTrackCount() {
        return extractor.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        MediaFormat format = extractor.getTrackFormat(index);
        if (ffmpegKeys && CLMediaFormat.isVideo(format)) {
            if (format.containsKey(MediaFormat.KEY_ROTATION) && !format.containsKey("rotation")) {
                format.setInteger("rotation", format.getInteger(MediaFormat.KEY_ROTATION));
            }
            if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)
                    && !format.containsKey("display-width")) {
                format.setInteger("display-width", format.getInteger(MediaFormat.KEY_WIDTH));
                format.setInteger("display-height", format.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }
        return format;
    }

    public void selectTrack(int index) {
        extractor.selectTrack(index);
        endOfStream = false;
    }

    public boolean isEndOfStream() {
        return endOfStream || extractor.getSampleTrackIndex() < 0;
    }

    /** Time of the next sample in µs, -1 at the end. */
    public long getSampleTime() {
        return isEndOfStream() ? -1 : extractor.getSampleTime();
    }

    /**
     * Reads the next sample into dst from its position and moves on to the following one. Returns
     * the size read, or -1 at the end.
     */
    public int readSampleData(ByteBuffer dst) {
        if (isEndOfStream()) {
            return -1;
        }
        int size = extractor.readSampleData(dst, dst.position());
        if (size < 0) {
            endOfStream = true;
        } else if (!extractor.advance()) {
            endOfStream = true;
        }
        return size;
    }

    public void seekTo(long timeUs, int mode) {
        extractor.seekTo(timeUs, mode);
        endOfStream = false;
    }

    public void release() {
        extractor.release();
    }
}
