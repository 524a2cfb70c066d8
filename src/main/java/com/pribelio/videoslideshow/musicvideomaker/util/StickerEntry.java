package com.pribelio.videoslideshow.musicvideomaker.util;

/**
 * One item of the server's item lists (the sticker store's pages, a GUID lookup), as
 * ItemListResponse reads it. refGuid names the same sticker made for the other orientation.
 */
public final class StickerEntry {
    public String guid;
    public String refGuid;
    public String name;
    public String downloadUrl;
    public String thumbnailUrl;
    public long mkId;
    public String iapItemId;
    public boolean animate;
}
