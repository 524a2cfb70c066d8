/*
 * Image item that can hold several paths in metadata, with slot 0 sharing the key that getPath
 * reads.
 */
package com.torletro.cesar.model;

public final class MediaImage extends MediaItem2 {
	public int count = 0;
	public long duration = 100000;

	public final String getPathAt(int index) {
		return this.getMetaValue((index == 0) ? "clmeta-path" : "clmeta-path" + index);
	}
	
	public final void setPathAt(int index, String path) {
		final String metaKey = (index == 0) ? "clmeta-path" : "clmeta-path" + index;
		this.metadata.put(metaKey, path);
		// Count becomes the highest index plus one, e.g. setPathAt(3) on count 1 gives 4 while
		// slots 1 and 2 read as empty.
		if ((index + 1) > this.count) {
			count = index + 1;
		}
	}
	
	@Override
	public final String toString() {
		return "[MediaImage " + this.hashCode() + " " + this.getPath() + "]";
	}
}
