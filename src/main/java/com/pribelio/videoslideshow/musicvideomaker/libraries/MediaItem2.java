package com.pribelio.videoslideshow.musicvideomaker.libraries;

import android.net.Uri;

import com.torletro.util.MediaInfo;

import java.io.File;

/**
 * A sticker of the sticker panel's list, a bundled sample or a download, built from its folder.
 */
public class MediaItem2 {
    public final MediaInfo mediaInfo;
    /**
     * Its length when it is added to a project.
     */
    public long durationUs;
    /**
     * The sticker's folder, whose name is the sample's name or the downloaded item's GUID.
     */
    public Uri contentUrl;

    public MediaItem2(File folder) {
        this.mediaInfo = new MediaInfo(folder);
        this.durationUs = this.mediaInfo.durationUs;
        this.contentUrl = Uri.fromFile(folder);
    }
}
