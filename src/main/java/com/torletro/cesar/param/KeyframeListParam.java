/*
 * Keeps a time-ordered list of keyframes and evaluates it at any time, either along a straight
 * line or along a cubic Bezier through each pair's control points. Keyframes come in through
 * addKeyframe, which keeps the list sorted, and interpolateAt walks the list to find the pair
 * around a given time. The list has no shader uniform, so createBinding returns null and callers
 * must allow for that. copy builds a new list with a new Keyframe for each entry.
 */
package com.torletro.cesar.param;

import java.util.ArrayList;
import java.util.List;

public final class KeyframeListParam extends Param {
    public static final class Interpolation {
        public final static int LINEAR;
        public final static int BEZIER;

        /**
         * All values.
         */
        private final static int VALUES[];

        static {
            LINEAR = 1;
            BEZIER = LINEAR + 1;

            // VALUES lists both codes: LINEAR is 1 and BEZIER is 2.
            VALUES = new int[]{LINEAR, BEZIER};
        }

        protected Interpolation() {
        }

    }

    /**
     * Sorted by ascending time as long as entries are added only through addKeyframe.
     */
    List<Keyframe> keyframes;

    /**
     * Interpolation type.
     *
     * @see Interpolation
     */
    int interpolation;

    @Override
    public Param copy() {
        Param a = new KeyframeListParam(this);
        return a;
    }

    public KeyframeListParam() {
        super(ParamType.KEYFRAMELIST.typeCode);
        keyframes = new ArrayList<Keyframe>();
        // Starts as LINEAR; any value other than the two codes makes interpolateAt return null for
        // times between two keyframes.
        interpolation = Interpolation.LINEAR;
    }

    private KeyframeListParam(KeyframeListParam other) {
        super(other);
        this.keyframes = new ArrayList<Keyframe>();
        this.interpolation = other.interpolation;
        // Each entry is wrapped in a new Keyframe, so the two lists do not share element objects.
        for (int i = 0; i < other.keyframes.size(); i++) {
            this.keyframes.add(new Keyframe(other.keyframes.get(i)));
        }
    }

    @Override
    public ParamType getType() {
        return ParamType.KEYFRAMELIST;
    }

    @Override
    public ProgramHandler createBinding() {
        // keyframe lists have no uniform binding
        return null;
    }

    /**
     * Add Keyframe in chronological order.
     *
     * @param keyframe the keyframe
     */
    public final void addKeyframe(Keyframe keyframe) {
        // insert after the latest keyframe that is older
        for (int n = keyframes.size() - 1; n >= 0; n--) {
            // Scans from the newest end and inserts after the last entry with a strictly smaller
            // time: with times 0, 5 and 10, adding another 5 gives 0, 5 (new), 5, 10.
            Keyframe k = keyframes.get(n);
            if (keyframe.time > k.time) {
                keyframes.add(n + 1, keyframe);
                return;
            }
        }
        // insert at start
        keyframes.add(0, keyframe);
        // Reached for an empty list, or when no entry is older; for example, adding time 0 ahead
        // of an existing 0.
        return;
    }

    /**
     * Interpolate at.
     *
     * @param time the time
     * @return the keyframe
     */
    public final Keyframe interpolateAt(float time) {
        Keyframe result = null;

        // An empty list leaves result null, so the method returns null.
        int count = keyframes.size();
        if (count > 0) {
            // If we find that exact time or a later one, use this
            // search interval is [n, n + 1)
            Keyframe last = keyframes.get(0);
            Keyframe current = last;
            for (int n = 0; n < count; n++) {
                current = keyframes.get(n);
                // The first keyframe at or after the time ends the search; a time at or before the
                // first keyframe returns a copy of that keyframe.
                if (current.time >= time) {
                    if (n == 0) {
                        // starting time
                        result = new Keyframe(current);
                    }
                    else {
                        // Here last.time < time <= current.time, so pos lies in (0, 1] and the
                        // division is never by zero; keyframes at 0 and 10 with time 4 give pos
                        // 0.4.
                        float pos = (time - last.time) / (current.time - last.time);
                        // With x 100 at time 0 and x 200 at time 10, time 4 gives 100 + 0.4 * 100
                        // = 140.
                        if (interpolation == Interpolation.LINEAR) {
                            // simply interpolate linear
                            float x = last.x + (pos * (current.x - last.x));
                            float y = last.y + (pos * (current.y - last.y));
                            result = new Keyframe(time, x, y);
                        }
                        else if (interpolation == Interpolation.BEZIER) {
                            // use the control points to set the "out" of
                            // the previous one and the "in" of this one
                            float x1 = last.x;
                            float y1 = last.y;
                            // The previous keyframe's out handle and this keyframe's in handle
                            // serve as the two inner control points.
                            float c1x = last.outX;
                            float c1y = last.outY;
                            float c2x = current.inX;
                            float c2y = current.inY;
                            float x2 = current.x;
                            float y2 = current.y;

                            float t = pos;
                            float t2 = t * t;
                            float t3 = t2 * t;
                            float oneminust = 1 - pos;
                            float oneminust2 = oneminust * oneminust;
                            float oneminust3 = oneminust2 * oneminust;

                            // B(t) = (1 - t)^3*P0 + 3*(1-t)^2*t*P1 + 3*(1-t)*t^2*P2 + t^3*P3 ,

                            float cx = t3 * x2 + (oneminust3 * x1 +
                                    c1x * (3 * oneminust2 * t) +
                                    3 * oneminust * t2 * c2x);

                            float cy = t3 * y2 + (oneminust3 * y1 +
                                    c1y * (3 * oneminust2 * t) +
                                    3 * oneminust * t2 * c2y);

                            // Built with t as its time, then overwritten, so the returned keyframe
                            // carries the requested time.
                            result = new Keyframe(t, cx, cy);
                            result.time = time;
                        }
                    }
                    break;
                }
                last = current;
            }
            // True only when the loop ran to the end without a match, so any time after the last
            // keyframe returns a copy of it.
            if (current.time < time) {
                // the latest keyframe
                result = new Keyframe(current);
            }
        }

        return result;
    }

    @Override
    public String describe() {
        String result = "";
        int space = 2;
        while (space-- > 0) {
            result += ".";
        }
        result += "[GLFXParamKeyframeList(" + glfxType + ") " + name + "]";
        return result;
    }
}
