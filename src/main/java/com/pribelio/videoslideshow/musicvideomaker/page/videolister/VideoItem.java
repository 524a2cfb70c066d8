/*
 * Wraps one video File; copy returns a new wrapper around the same File object.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.videolister;

import java.io.File;

public final class VideoItem {
    public final File file;

    VideoItem(File filePath) {
        this.file = filePath;
    }

    public final VideoItem copy() {
        return new VideoItem(this.file);
    }
}
