/*
 * Playback position callbacks a panel registers through setProgressListener, with canSeek and
 * isEnabled as yes-or-no queries.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

public interface ProgressListener {
    boolean canSeek();
    void onSeekTo(long position, long duration);
    void onPlaybackUpdate(long position, long duration);
    void onProgressChanged(long position, long duration);
    void onTrackingStart();
    boolean isEnabled();
}
