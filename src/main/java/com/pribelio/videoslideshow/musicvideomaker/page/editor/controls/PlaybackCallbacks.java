/*
 * Receives seek-bar drags and scrub gestures, each reported as a playback time.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

public abstract interface PlaybackCallbacks {
	public abstract void onSeekStart();

	public abstract void onSeekProgress(long time);

	public abstract void onSeekStop(long time);

	public abstract void onScrubStart();

	public abstract void onScrub(long time);

	public abstract void onSeekTo(long time);
}
