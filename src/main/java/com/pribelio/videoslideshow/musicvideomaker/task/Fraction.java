/*
 * Holds a numerator and denominator exactly as given, without reducing them, and toString prints
 * them as "n/d", so 3 and 4 give "3/4".
 */
package com.pribelio.videoslideshow.musicvideomaker.task;

public final class Fraction {
    public final long numerator;
    public final long denominator;

    public Fraction(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public final String toString() {
        return numerator + "/" + denominator;
    }
}
