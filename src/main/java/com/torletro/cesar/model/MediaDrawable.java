/*
 * Drawable media item that adds only a labeled string with its path.
 */
package com.torletro.cesar.model;

public final class MediaDrawable extends MediaItem2 {
	@Override
	public final String toString() {
		return "[MediaDrawable " + this.hashCode() + " " + this.getPath() + "]";
	}
}
