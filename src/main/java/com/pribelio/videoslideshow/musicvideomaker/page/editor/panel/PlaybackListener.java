/*
 * Callbacks that mark when playback starts and when it stops.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

public interface PlaybackListener {
    void onPlaybackStart();

    void onPlaybackStop();
}
