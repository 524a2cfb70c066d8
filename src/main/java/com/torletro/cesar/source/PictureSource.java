package com.torletro.cesar.source;

import com.torletro.cesar.media.FrameSource;

/**
 * A cut's pictures shown in turn (an animated sticker's frames), decoded by a FrameSource.
 */
public class PictureSource extends DataSource {
    public final FrameSource frames;

    public PictureSource(FrameSource frames) {
        this.frames = frames;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
