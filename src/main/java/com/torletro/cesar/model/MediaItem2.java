/*
 * Base for media items, keeping path and orientation as strings in one metadata map keyed by
 * "clmeta-" names; subclasses read that map through getMetaValue.
 */
package com.torletro.cesar.model;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaItem2 {
	public enum Orientation {
		ORIENTATION_0 (0),
		ORIENTATION_90 (90),
		ORIENTATION_180 (180),
		ORIENTATION_270 (270);
		
		final int degrees;
		
		Orientation(int degrees) {
			this.degrees = degrees;
		}
	}
	
	protected final Map<String, String> metadata = new HashMap<String, String>();
	
	public final String getPath() {
		return getMetaValue("clmeta-path");
	}
	
	public void setPath(String path) {
		this.metadata.put("clmeta-path", path);
	}
	
	/**
	 * Returns an empty string both for a missing key and for a key mapped to null, so callers
	 * never get null.
	 */
	protected final String getMetaValue(String metaKey) {
		if (!this.metadata.containsKey(metaKey)) {
			return "";
		}
		final String metaValue = this.metadata.get(metaKey);
		return (metaValue != null) ? metaValue : "";
	}
	
	public void setOrientation(Orientation orientation) {
		// Stored as the degree count, e.g. ORIENTATION_90 becomes "90".
		metadata.put("clmeta-orientation", Integer.toString(orientation.degrees));
	}
	
	public Orientation getOrientation() {
		Orientation orientation = Orientation.ORIENTATION_0;
		if (!metadata.containsKey("clmeta-orientation")) {
			return orientation;
		}
		// Any other number, such as 45, falls through to ORIENTATION_0; non-numeric text makes
		// parseInt throw NumberFormatException.
		switch (Integer.parseInt(metadata.get("clmeta-orientation"))) {
		case 0: orientation = Orientation.ORIENTATION_0; break;
		case 90: orientation = Orientation.ORIENTATION_90; break;
		case 180: orientation = Orientation.ORIENTATION_180; break;
		case 270: orientation = Orientation.ORIENTATION_270; break;
		}
		return orientation;
	}
	
	public void reset() {
	}
}
