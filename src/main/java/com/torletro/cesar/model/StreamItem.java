package com.torletro.cesar.model;

/**
 * One layer of a MediaStream; the first item is drawn lowest.
 */
public final class StreamItem {
	public StreamContent content;

	@Override
	public final String toString() {
		return "[StreamItem " + hashCode() + "]";
	}
}
