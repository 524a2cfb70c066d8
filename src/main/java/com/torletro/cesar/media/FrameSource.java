package com.torletro.cesar.media;

import com.torletro.cesar.render.FrameListener;

/**
 * Produces frames by playback time and passes them to the listener set by setListener.
 */
public interface FrameSource {

	void setListener(FrameListener listener);

	/**
	 * Return true for keep calling.
	 * Return false after got last frame.
	 */
	boolean requestFrame(long presentationTimeUs);

	void cancel();

	void release();

}
