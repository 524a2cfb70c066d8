/*
 * Points are added with addPoint, and finish then sorts them by position. evaluate expects that
 * order: it finds the first point past t, interpolates from the point before it, and rounds the
 * result for INTEGER and LONG kinds.
 */
package com.torletro.cesar.media.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A value over time 0..1 given by points (pos, value), linear between points and held before the
 * first and after the last. Without points it gives the caller's default.
 */
public final class Curve<T> {
    public enum CurveKind {
        INTEGER,
        FLOAT,
        LONG
    }

    public static final class Point {
        public final float pos;
        public final float value;

        Point(float pos, float value) {
            this.pos = pos;
            this.value = value;
        }
    }

    private final CurveKind kind;
    public final List<Point> points = new ArrayList<Point>();

    private Curve(CurveKind kind) {
        this.kind = kind;
    }

    public static <T> Curve<T> create(CurveKind kind) {
        return new Curve<T>(kind);
    }

    public void addPoint(float pos, float value) {
        points.add(new Point(pos, value));
    }

    /**
     * Orders the points by position, once all are added.
     */
    public void finish() {
        // Collections.sort is stable, so points at the same position keep the order in which they
        // were added.
        Collections.sort(points, new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                return Float.compare(a.pos, b.pos);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public T evaluate(float t, T defaultValue) {
        if (points.isEmpty()) {
            return defaultValue;
        }
        // Starting from the first point's value is what holds that value for any t at or before
        // its position.
        Point a = points.get(0);
        float value = a.value;
        for (int i = 1; i < points.size(); i++) {
            Point b = points.get(i);
            if (t < b.pos) {
                // For points (0, 10) and (1, 20) at t = 0.25, the value is 10 + 10 * 0.25 / 1 =
                // 12.5, and an INTEGER curve rounds it to 13.
                if (t > a.pos) {
                    value = a.value + (b.value - a.value) * (t - a.pos) / (b.pos - a.pos);
                }
                break;
            }
            // If t reaches every point, the loop ends holding the last point's value.
            a = b;
            value = b.value;
        }
        // The cast is unchecked, so kind must match T. An INTEGER kind on a Curve<Float> fails
        // with a ClassCastException only where the caller reads the result.
        switch (kind) {
            case INTEGER:
                return (T) Integer.valueOf(Math.round(value));
            case LONG:
                return (T) Long.valueOf(Math.round(value));
            default:
                return (T) Float.valueOf(value);
        }
    }
}
