package com.torletro.cesar.timing;

/**
 * Play speed of a cut. The speed ramps from rampInStartSpeed up to speed over the first
 * rampInDurationUs of the source, stays at speed for constantDurationUs, then ramps to
 * rampOutEndSpeed over the last rampOutDurationUs. All durations are source time; the constant
 * part starts constantStartUs after the cut's in-point, which is where the ramp-in ends.
 */
public final class CutTiming {
	public final double speed;
	public final long rampInDurationUs;
	public final long rampOutDurationUs;
	public final long constantStartUs;
	public final long constantDurationUs;
	public final double rampInStartSpeed;
	public final double rampOutEndSpeed;

	/**
	 * Normal speed, no ramps.
	 */
	public CutTiming() {
		this(1.0);
	}

	/**
	 * A constant speed, no ramps: 2.0 plays twice as fast.
	 */
	public CutTiming(double speed) {
		this(speed, speed, 0L, 0L, 0L, speed);
	}

	public CutTiming(double speed, double rampInStartSpeed, long rampInDurationUs, long constantDurationUs,
			long rampOutDurationUs, double rampOutEndSpeed) {
		this.speed = speed;
		this.rampInStartSpeed = rampInStartSpeed;
		this.rampInDurationUs = rampInDurationUs;
		this.constantStartUs = rampInDurationUs;
		this.constantDurationUs = constantDurationUs;
		this.rampOutDurationUs = rampOutDurationUs;
		this.rampOutEndSpeed = rampOutEndSpeed;
	}

	@Override
	public final String toString() {
		return "[CutTiming speed " + speed + ", ramp in " + rampInDurationUs + " from " + rampInStartSpeed
				+ ", constant " + constantDurationUs + ", ramp out " + rampOutDurationUs + " to " + rampOutEndSpeed + "]";
	}
}
