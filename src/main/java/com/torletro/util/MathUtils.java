package com.torletro.util;

/**
 * Clamping of values into a range; the arguments are (value, min, max).
 */
public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Limits value to [min, max]. If min is above max, min wins.
     */
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Limits value to [min, max]. If min is above max, min wins.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
