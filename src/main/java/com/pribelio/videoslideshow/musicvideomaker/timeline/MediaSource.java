package com.pribelio.videoslideshow.musicvideomaker.timeline;

/**
 * Indicate which clips contain media file
 */
public interface MediaSource {

    enum MediaType {
        MUSIC,
        VIDEO,
        PICTURE,
        STICKER,
        DRAWABLE,
        PARTICLE,
        OTHER
    }

    String getPath();

    void setPath(String path);

    /**
     * Clip's final getters supply these for clips, so the times are the clip's in and out points
     * in microseconds.
     */
    long getInTimeUs();

    long getOutTimeUs();

    int getWidth();

    int getHeight();

    /**
     * Get the source media type
     */
    MediaType getMediaType();
}
