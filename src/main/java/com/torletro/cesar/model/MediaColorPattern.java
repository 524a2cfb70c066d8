/*
 * Media item holding a solid color; toString prints its value in hex, so color must be set first.
 */
package com.torletro.cesar.model;

public final class MediaColorPattern extends MediaItem2 {
	public ColorValue color;
	
	@Override
	public final String toString() {
		return String.format("[MediaColorPattern %d 0x%X]", this.hashCode(), this.color.value);
	}
}
