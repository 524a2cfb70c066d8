/*
 * ProgressListener base whose callbacks do nothing and whose queries return true, so a subclass
 * overrides only what it handles.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

public abstract class SimpleProgressListener implements ProgressListener {

    @Override
    public void onProgressChanged(long position, long duration) {};

    @Override
    public void onPlaybackUpdate(long position, long duration) {};

    @Override
    public void onTrackingStart() {};

    @Override
    public void onSeekTo(long position, long duration) {}

    /**
     * By default, seeking is allowed and the listener counts as enabled.
     */
    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
