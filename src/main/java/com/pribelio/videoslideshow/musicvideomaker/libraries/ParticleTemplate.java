package com.pribelio.videoslideshow.musicvideomaker.libraries;

/**
 * A particle sticker: its folder (with the script TitleTemplate.xml), its preview picture, the
 * parameters its clip keeps (the store item it belongs to) and its length.
 */
public final class ParticleTemplate {
    public final String folderPath;
    public final String fileName;
    public final String parameters;
    public final long durationUs;

    public ParticleTemplate(String folderPath, String fileName, String parameters, long durationUs) {
        this.folderPath = folderPath;
        this.fileName = fileName;
        this.parameters = parameters;
        this.durationUs = durationUs;
    }
}
