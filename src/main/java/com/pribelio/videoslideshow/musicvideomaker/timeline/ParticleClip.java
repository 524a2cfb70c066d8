/*
 * Describes a particle clip as a media source whose path is the filePath field, alongside a script
 * file path and an SKU set by the constructor, with media type PARTICLE and zero width and height.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

public class ParticleClip extends Clip implements MediaSource {
    @SerializedName("scriptFilePath")
    String scriptFilePath;
    @SerializedName("filePath")
    public String filePath;
    @SerializedName("SKU")
    private String sku;
    public ParticleClip(final String scriptFilePath, final String filePath, final String sku) {
        // Records the clip kind in the serialized type field, as MusicClip does with 4.
        type = 16;
        this.scriptFilePath = scriptFilePath;
        this.filePath = filePath;
        this.sku = sku;
    }

    @Override
    public final String getPath() {
        return filePath;
    }

    @Override
    public final void setPath(final String path) {
        filePath = path;
    }

    @Override
    public final MediaType getMediaType() {
        return MediaType.PARTICLE;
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
        // Shallow clone: the copy shares the three string fields, which are immutable.
        return super.clone();
    }
}
