/*
 * Pairs a video stream with an audio stream; either may be null, as in EMPTY, where both are.
 */
package com.torletro.cesar.model;

public final class Movie {
	public static final Movie EMPTY = new Movie(null, null);
	
	public final MediaStream videoStream;
	public final MediaStream audioStream;
	
	public Movie(MediaStream videoStream, MediaStream audioStream) {
		this.videoStream = videoStream;
		this.audioStream = audioStream;
	}
	
	@Override
	public final String toString() {
		return "[Movie " + this.hashCode() + "]";
	}
}
