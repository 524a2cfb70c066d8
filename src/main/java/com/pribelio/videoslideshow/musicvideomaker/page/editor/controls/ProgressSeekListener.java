/*
 * Turns SeekBar positions into playback times and forwards drag start, progress and stop to
 * PlaybackCallbacks. progressTime keeps the last converted time so the stop event can report it.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.widget.SeekBar;

public class ProgressSeekListener
		implements SeekBar.OnSeekBarChangeListener {
	private long duration;
	private boolean ready;
	public long progressTime;
	private PlaybackCallbacks callback;

	public ProgressSeekListener(PlaybackCallbacks callback, long duration) {
		this.callback = callback;
		this.duration = duration;
		this.ready = ((callback != null) && (duration > 0L));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Scales progress by duration over the bar's max, e.g. duration 10,000,000, max 1000 and
		// progress 250 give 2,500,000.
		this.progressTime = Math.round(1.0D * this.duration * progress / seekBar.getMax());
		// Programmatic progress updates refresh progressTime without notifying the callback.
		if (fromUser) {
			this.callback.onSeekProgress(this.progressTime);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.callback.onSeekStart();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.callback.onSeekStop(this.progressTime);
	}
}
