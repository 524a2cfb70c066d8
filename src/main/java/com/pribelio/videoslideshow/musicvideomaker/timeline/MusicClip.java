/*
 * Describes an audio clip as a media source whose path is the filePath field, read by getPath and
 * replaced by setPath, with media type fixed to MUSIC and zero width and height.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

/**
 * An audio clip.
 */
public class MusicClip extends Clip implements MediaSource {
    /**
     * The MIME type of this MusicClip.
     */
    @SerializedName("mime-type")
    public String mimeType;

    /**
     * Path of the audio file.
     */
    @SerializedName("filePath")
    public String filePath;

    public MusicClip() {
        // Set the clip as an audio clip.
        type = 4;
        filePath = null;
    }

    @Override
    public final String getPath() {
        return filePath;
    }

    @Override
    public final void setPath(final String path) {
        filePath = path;
    }

    /**
     * Because ProjectEditor.isLargeVideoClip only looks at VIDEO sources, returning MUSIC keeps
     * this clip out of its counts.
     */
    @Override
    public final MediaType getMediaType() {
        return MediaType.MUSIC;
    }

    @Override
    public final int getWidth() {
        return 0;
    }

    @Override
    public final int getHeight() {
        return 0;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final MusicClip copy() {
        MusicClip copy = null;
        try {
            // The shallow clone shares the mimeType and filePath strings, which are immutable;
            // null is returned if clone throws.
            copy = (MusicClip) clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

}
