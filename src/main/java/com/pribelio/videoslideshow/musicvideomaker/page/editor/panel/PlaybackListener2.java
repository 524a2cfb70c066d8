/*
 * Lets callers reset the movie seek bar to zero or rebuild it from the host's duration and
 * position.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

public interface PlaybackListener2 {

    void resetSeekBar();

    void refreshMovieUi();
}
