package com.torletro.cesar.param;

/**
 * A point of a {@link KeyframeListParam}: its time, its value (x, y) and the in and out handles of
 * the curve through it.
 */
public final class Keyframe {
    public float time;
    public float x;
    public float y;
    public float inX;
    public float inY;
    public float outX;
    public float outY;

    public Keyframe(float time, float x, float y) {
        this.time = time;
        this.x = x;
        this.y = y;
    }

    public Keyframe(Keyframe other) {
        this.time = other.time;
        this.x = other.x;
        this.y = other.y;
        this.inX = other.inX;
        this.inY = other.inY;
        this.outX = other.outX;
        this.outY = other.outY;
    }
}
