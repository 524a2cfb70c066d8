/*
 * Audio media item; create returns the music subclass when isMusic is true and a plain audio item
 * otherwise.
 */
package com.torletro.cesar.model;

public class MediaAudio extends MediaItem2 {
	public static MediaAudio create(boolean isMusic) {
		return (isMusic) ? new MediaAudioMusic() : new MediaAudio();
	}
	
	public static final class MediaAudioMusic extends MediaAudio {
		@Override
		public final String toString() {
			// Differs from the parent only in its label.
			return "[MediaAudio.Music " + this.hashCode() + " " + this.getPath() + "]";
		}
	}

	@Override
	public String toString() {
		return "[MediaAudio " + this.hashCode() + " " + this.getPath() + "]";
	}
}
