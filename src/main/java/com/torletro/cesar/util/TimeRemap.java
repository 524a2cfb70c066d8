package com.torletro.cesar.util;

/**
 * Played length of a speed-changed source region [inUs, outUs]. The region plays at speed; an
 * ease-in ramp first takes the speed from 1 to speed over easeInUs of played time, and an ease-out
 * ramp takes it back to 1 over easeOutUs at the end. Ramps that would cover more source than the
 * region holds are shortened in proportion.
 */
public final class TimeRemap {
    public double speed = 1.0;
    public boolean easeIn;
    public boolean easeOut;
    public long easeInUs;
    public long easeOutUs;
    private final long inUs;
    private final long outUs;
    private long result;

    public TimeRemap(long inUs, long outUs, boolean easeIn, boolean easeOut) {
        this.inUs = inUs;
        this.outUs = outUs;
        this.easeIn = easeIn;
        this.easeOut = easeOut;
    }

    public void compute() {
        long sourceUs = outUs - inUs;
        if (speed <= 0.0 || sourceUs <= 0L) {
            result = Math.max(sourceUs, 0L);
            return;
        }
        double rampUs = (easeIn ? easeInUs : 0L) + (easeOut ? easeOutUs : 0L);
        // A linear ramp between speed 1 and speed covers its played time times the mean speed.
        double rampSourceUs = rampUs * (1.0 + speed) / 2.0;
        if (rampSourceUs > sourceUs) {
            result = Math.round(rampUs * sourceUs / rampSourceUs);
        } else {
            result = Math.round(rampUs + (sourceUs - rampSourceUs) / speed);
        }
    }

    public long getResult() {
        return result;
    }
}
