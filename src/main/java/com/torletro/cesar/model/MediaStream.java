/*
 * Wrapper around a list of stream items; the list is held as passed, not copied, the no-argument
 * form uses an empty list, and null is rejected.
 */
package com.torletro.cesar.model;

import java.util.Collections;
import java.util.List;

public final class MediaStream {
	final List<StreamItem> items;
	
	public MediaStream() {
		this(Collections.<StreamItem>emptyList());
	}
	
	public MediaStream(List<StreamItem> items) {
		if (items == null) {
			throw new NullPointerException("Argument could not be null.");
		}
		this.items = items;
	}
	
	@Override
	public final String toString() {
		return "[MediaStream " + this.hashCode() + " " + this.items + "]";
	}
}
