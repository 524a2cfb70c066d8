package com.torletro.cesar.timeline;

import com.torletro.cesar.model.Cut;

public final class TimelineUtils {
	private TimelineUtils() {
	}

	/**
	 * Returns the source (media) time that a cut plays at a timeline time, through the cut's time
	 * map. init tells that the caller's track reads this cut for the first time; the mapping is the
	 * same either way. clampToIn keeps the result at or after the cut's in-point, clampToOut at or
	 * before its out-point.
	 */
	public static long toContinuousTime(Cut cut, long timelineUs, boolean init, boolean clampToIn, boolean clampToOut) {
		long sourceUs = cut.getInTime() + cut.getTimeMap().unmapTime(timelineUs - cut.getStartTime());
		if (clampToIn) {
			sourceUs = Math.max(sourceUs, cut.getInTime());
		}
		if (clampToOut) {
			sourceUs = Math.min(sourceUs, cut.getOutTime());
		}
		return sourceUs;
	}
}
