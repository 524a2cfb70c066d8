package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.sort;

/**
 * Sort order of the media picker
 */
public enum SortOrder {
    /* Ascending order */
    ASC,
    /* Descending order */
    DESC;
}
