/*
 * Maps playback positions onto a SeekBar: the progress, playback and seek callbacks all scale
 * position/duration to the bar's max, set it, and keep the value in the public progress field.
 * With a null bar, every update does nothing. Tracking start is a no-op, and seeking and enabled
 * state are always reported true.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.widget.SeekBar;

public class SeekBarProgressListener implements ProgressListener {

    public int progress;

    private SeekBar seekBar;

    private boolean hasSeekBar;

    public SeekBarProgressListener(SeekBar seekBar) {
        this.seekBar = seekBar;
        hasSeekBar = seekBar != null;
    }

    @Override
    public void onProgressChanged(long position, long duration) {
        updateProgress(position, duration);
    }

    @Override
    public void onPlaybackUpdate(long position, long duration) {
        updateProgress(position, duration);
    }

    private void updateProgress(long position, long duration) {
        if (hasSeekBar) {
            // Position 30,000 of duration 120,000 with max 1000 gives round(250.0) = 250;
            // Math.round(double) returns long, hence the int cast.
            progress = (int) Math.round(1.0D * position / duration * seekBar.getMax());
            seekBar.setProgress(progress);
        }
    }

    @Override
    public final void onTrackingStart() {
    }

    @Override
    public void onSeekTo(long position, long duration) {
        updateProgress(position, duration);
    }

    @Override
    public final boolean canSeek() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }
}
