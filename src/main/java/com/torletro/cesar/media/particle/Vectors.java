/*
 * Small mutable float triples: Vector3 carries directions and offsets, and Position carries
 * locations. Every operation changes the receiver in place rather than returning a new object.
 */
package com.torletro.cesar.media.particle;

public final class Vectors {

    public static final class Vector3 {
        public float x;
        public float y;
        public float z;

        public Vector3(float ix, float iy, float iz) {
            x = ix;
            y = iy;
            z = iz;
        }

        public Vector3(Vector3 v) {
            x = v.x;
            y = v.y;
            z = v.z;
        }

        /**
         * Scales only y; x and z keep their values.
         */
        public final void scaleY(float d) {
            x *= 1f;
            y *= d;
            z *= 1f;
        }

        public final void scale(float d) {
            x *= d;
            y *= d;
            z *= d;
        }

        public final void add(Vector3 pos) {
            x += pos.x;
            y += pos.y;
            z += pos.z;
        }
    }   // end of class Vector3.

    public static final class Position {
        public float x;
        public float y;
        public float z;

        public Position() {
            // Default location (0.5, 0.5, 0), the middle of a unit square.
            x = 0.5f;
            y = 0.5f;
            z = 0.0f;
        }

        public Position(Position pos) {
            x = pos.x;
            y = pos.y;
            z = pos.z;
        }

        /**
         * Shifts x and y only; z is left unchanged.
         */
        public final void offset(float ix, float iy) {
            x += ix;
            y += iy;
            z += 0f;
        }

        public final void add(Vector3 v) {
            x += v.x;
            y += v.y;
            z += v.z;
        }
    }   // end of class Position.

}   // end of class Vectors.
