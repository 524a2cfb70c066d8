package com.torletro.cesar.effect;

/**
 * One fade of a cut, in source time counted from the cut's in-point. A begin of -1 means no fade.
 */
public final class FadeRange {
	public final long begin;
	public final long end;

	public FadeRange(long begin, long end) {
		this.begin = begin;
		this.end = end;
	}

	@Override
	public final String toString() {
		return "[FadeRange " + begin + " ~ " + end + "]";
	}
}
