/*
 * Pairs each media picker sort choice with the MediaStore column it sorts on and its default
 * direction. toString joins the two with a space into a sort clause that ends in ASC or DESC.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.sort;

import android.provider.MediaStore;

/**
 * Sort field of the media picker
 */
public enum SortField {
    PATH(MediaStore.Audio.Media.DATA, SortOrder.ASC),
    TITLE(MediaStore.Audio.Media.TITLE, SortOrder.ASC),
    /**
     * The COLLATE NOCASE suffix is part of the column string, so name matching elsewhere has to
     * allow for it.
     */
    NAME(MediaStore.Video.Media.DISPLAY_NAME + " COLLATE NOCASE", SortOrder.ASC),
    DATE_TAKEN(MediaStore.Video.Media.DATE_TAKEN, SortOrder.DESC),
    DURATION(MediaStore.Video.Media.DURATION, SortOrder.DESC),
    RESOLUTION(MediaStore.Video.Media.WIDTH, SortOrder.DESC),
    SIZE(MediaStore.Video.Media.SIZE, SortOrder.DESC);

    public final String column;
    public final SortOrder order;

    SortField(String column, SortOrder order) {
        this.column = column;
        this.order = order;
    }

    @Override
    public final String toString() {
        return column + " " + order;
    }
}
