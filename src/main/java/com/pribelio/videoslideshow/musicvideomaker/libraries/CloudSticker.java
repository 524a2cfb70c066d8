package com.pribelio.videoslideshow.musicvideomaker.libraries;

import com.pribelio.videoslideshow.musicvideomaker.SampleStorage;
import com.pribelio.videoslideshow.musicvideomaker.download.FileDownloadTask;
import com.pribelio.videoslideshow.musicvideomaker.page.sticker.CloudStickerViewHolder;
import com.torletro.util.MediaInfo;

import java.io.File;
import java.util.List;

/**
 * A sticker of the sticker store. It is downloaded into a folder named by its GUID in the sticker
 * folder of its orientation; once there, its metadata comes from that folder (setMediaInfo), and
 * the getters of its geometry, type and frames read it.
 */
public final class CloudSticker {
    public final String title;
    public final String url;
    public final String id;
    public final String thumbnailUrl;
    public long mkId;
    public CloudStickerViewHolder viewHolder;
    public FileDownloadTask downloadTask;
    private final String guid;
    private final String contentGuid;
    private final long durationUs;
    private final boolean portrait;
    private MediaInfo mediaInfo;

    public CloudSticker(String guid, String url, String id, long durationUs, String title, String contentGuid,
                        String thumbnailUrl, boolean portrait) {
        this.guid = guid;
        this.url = url;
        this.id = id;
        this.durationUs = durationUs;
        this.title = title;
        this.contentGuid = contentGuid;
        this.thumbnailUrl = thumbnailUrl;
        this.portrait = portrait;
    }

    /**
     * Whether its folder holds the unpacked sticker.
     */
    public boolean isDownloaded() {
        return MediaInfo.exists(new File(getLocalDir()));
    }

    public String getLocalDir() {
        return new File(SampleStorage.getStickerDirectory(portrait), guid).getAbsolutePath();
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public String getFileName() {
        return mediaInfo.fileName;
    }

    public int getWidth() {
        return mediaInfo.width;
    }

    public int getHeight() {
        return mediaInfo.height;
    }

    public float getScaleX() {
        return mediaInfo.scaleX;
    }

    public float getScaleY() {
        return mediaInfo.scaleY;
    }

    public float getOriginX() {
        return mediaInfo.originX;
    }

    public float getOriginY() {
        return mediaInfo.originY;
    }

    public List<String> getAnimationImages() {
        return mediaInfo.getAnimationImages();
    }

    public long getAnimationDurationMs() {
        return mediaInfo.animationDurationMs;
    }

    public int getMediaType() {
        return mediaInfo.mediaType;
    }

    public String getSku() {
        return mediaInfo.sku;
    }

    /**
     * The length its folder gives once it is downloaded, else the one it was listed with.
     */
    public long getDurationUs() {
        return mediaInfo != null ? mediaInfo.durationUs : durationUs;
    }

    public String getGuid() {
        return guid;
    }

    public String getUrl() {
        return url;
    }

    public String getContentGuid() {
        return contentGuid;
    }
}
