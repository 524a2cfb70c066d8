package com.torletro.cesar.timeline;

import com.torletro.cesar.timing.CutTiming;

/**
 * Maps a cut's source time to its timeline time, both counted from the cut's start. Each ramp of
 * the timing plays at the average of its two speeds, as the audio renderer resamples it; the last
 * part runs on past its length.
 */
public final class TimeMap {
	private final long[] sourceLengths;
	private final double[] speeds;

	public TimeMap(CutTiming timing) {
		final boolean rampIn = timing.rampInDurationUs > 0;
		final boolean rampOut = timing.rampOutDurationUs > 0;
		final int count = 1 + (rampIn ? 1 : 0) + (rampOut ? 1 : 0);
		sourceLengths = new long[count];
		speeds = new double[count];
		int i = 0;
		if (rampIn) {
			sourceLengths[i] = timing.rampInDurationUs;
			speeds[i++] = (timing.rampInStartSpeed + timing.speed) / 2.0;
		}
		sourceLengths[i] = timing.constantDurationUs;
		speeds[i++] = timing.speed;
		if (rampOut) {
			sourceLengths[i] = timing.rampOutDurationUs;
			speeds[i] = (timing.speed + timing.rampOutEndSpeed) / 2.0;
		}
	}

	/**
	 * Source offset to timeline offset: at speed 2.0, 3 s of source take 1.5 s.
	 */
	public final long mapTime(long sourceUs) {
		double timelineUs = 0;
		long rest = sourceUs;
		for (int i = 0; i < speeds.length; i++) {
			if (i == speeds.length - 1 || rest <= sourceLengths[i]) {
				return Math.round(timelineUs + rest / speeds[i]);
			}
			timelineUs += sourceLengths[i] / speeds[i];
			rest -= sourceLengths[i];
		}
		return Math.round(timelineUs);
	}

	/**
	 * Timeline offset to source offset, the inverse of mapTime.
	 */
	public final long unmapTime(long timelineUs) {
		double sourceUs = 0;
		double rest = timelineUs;
		for (int i = 0; i < speeds.length; i++) {
			final double partUs = sourceLengths[i] / speeds[i];
			if (i == speeds.length - 1 || rest <= partUs) {
				return Math.round(sourceUs + rest * speeds[i]);
			}
			sourceUs += sourceLengths[i];
			rest -= partUs;
		}
		return Math.round(sourceUs);
	}
}
