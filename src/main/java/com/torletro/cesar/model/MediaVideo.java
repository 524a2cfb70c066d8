/*
 * Video media item that adds only a labeled string with its path.
 */
package com.torletro.cesar.model;

public final class MediaVideo extends MediaItem2 {
	@Override
	public final String toString() {
		return "[MediaVideo " + this.hashCode() + " " + this.getPath() + "]";
	}
}
